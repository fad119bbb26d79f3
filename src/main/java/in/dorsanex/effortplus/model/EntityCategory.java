/*
 * Plain holder for a named category with a list of item ids and a list of item names, filled
 * through setters and read through getters.
 */
package in.dorsanex.effortplus.model;

import java.io.Serializable;
import java.util.ArrayList;

public class EntityCategory implements Serializable {
    private String categoryName;
    private String categoryId;
    private ArrayList<String> itemIds;
    private ArrayList<String> itemNames;

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes show up in this
     * object. The same holds for getItemNames and for the lists handed to the setters.
     */
    public ArrayList<String> getItemIds() {
        return itemIds;
    }

    public ArrayList<String> getItemNames() {
        return itemNames;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setItemIds(ArrayList<String> itemIds) {
        this.itemIds = itemIds;
    }

    public void setItemNames(ArrayList<String> itemNames) {
        this.itemNames = itemNames;
    }

    @Override
    public String toString() {
        return "EntityCategory{" +
                "categoryName='" + categoryName + '\'' +
                ", categoryId='" + categoryId + '\'' +
                ", itemIds=" + itemIds +
                ", itemNames=" + itemNames +
                '}';
    }
}
