/*
 * Groups items under a name and an id for display. It holds the group's item values, a count, the
 * layout that renders the group, and the instance ids tied to its sections and items. It is a
 * plain holder filled through setters. The setters keep the given list and map references as they
 * are, so later changes made by the caller show through the getters.
 */
package in.dorsanex.effortplus.model;

import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class EntityGroup implements Serializable {

    private String entityGroupName;
    private ArrayList<String> groupItems;
    private String entityGroupIDs;

    private int groupItemCount;
    private int groupID;
    /**
     * Marked transient, as is sectionInstanceIds, so both are left out of Java serialization and
     * are null after an EntityGroup is deserialized. itemInstanceIdsMap and the other fields are
     * kept.
     */
    private transient LinearLayout groupLayout;
    private transient ArrayList<Integer> sectionInstanceIds;
    private HashMap<String, Integer> itemInstanceIdsMap;


    public String getEntityGroupIDs() {
        return entityGroupIDs;
    }

    public String getEntityGroupName() {
        return entityGroupName;
    }

    public int getGroupID() {
        return groupID;
    }

    public int getGroupItemCount() {
        return groupItemCount;
    }

    public ArrayList<String> getGroupItems() {
        return groupItems;
    }

    public LinearLayout getGroupLayout() {
        return groupLayout;
    }

    public HashMap<String, Integer> getItemInstanceIdsMap() {
        return itemInstanceIdsMap;
    }

    public ArrayList<Integer> getSectionInstanceIds() {
        return sectionInstanceIds;
    }

    public void setEntityGroupIDs(String entityGroupIDs) {
        this.entityGroupIDs = entityGroupIDs;
    }

    public void setEntityGroupName(String entityGroupName) {
        this.entityGroupName = entityGroupName;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    /**
     * The count is stored exactly as passed and is not derived from or checked against groupItems.
     */
    public void setGroupItemCount(int childCount) {
        this.groupItemCount = childCount;
    }

    public void setGroupItems(ArrayList<String> groupBasisValues) {
        this.groupItems = groupBasisValues;
    }

    public void setGroupLayout(LinearLayout groupLayout) {
        this.groupLayout = groupLayout;
    }

    public void setItemInstanceIdsMap(HashMap<String, Integer> itemInstanceIdsMap) {
        this.itemInstanceIdsMap = itemInstanceIdsMap;
    }

    public void setSectionInstanceIds(ArrayList<Integer> sectionInstanceIds) {
        this.sectionInstanceIds = sectionInstanceIds;
    }

    /**
     * Includes the layout's own toString output, so the result also describes the view object and
     * the transient fields.
     */
    @Override
    public String toString() {
        return "EntityGroup{" +
                "entityGroupName='" + entityGroupName + '\'' +
                ", groupItems=" + groupItems +
                ", entityGroupIDs='" + entityGroupIDs + '\'' +
                ", groupItemCount=" + groupItemCount +
                ", groupID=" + groupID +
                ", groupLayout=" + groupLayout +
                ", sectionInstanceIds=" + sectionInstanceIds +
                ", itemInstanceIdsMap=" + itemInstanceIdsMap +
                '}';
    }
}
