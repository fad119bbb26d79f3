/*
 * Holds one favourite mapping (item id, display order, favourite flag, type and local id), which
 * is filled through its setters and written out as ContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;

import java.io.Serializable;

import in.dorsanex.effortplus.AppUtils;

public class FavouriteMappingsDto implements Serializable {

    /**
     * The item is identified by a string, unlike the numeric ids in the other fields.
     */
    private String itemId;
    private Integer dispOrder;
    private Integer favourite;
    private Integer type;
    private Long localId;

    /**
     * The field names differ from the column names: favourite goes to "favorite" and dispOrder to
     * "disporder". The local id goes through AppUtils.putLong as "_id", like the other fields,
     * without a separate null check.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) cv = new ContentValues();
        AppUtils.putString(cv, "item_id", itemId);
        AppUtils.putInteger(cv, "disporder", dispOrder);
        AppUtils.putInteger(cv, "favorite", favourite);
        AppUtils.putLong(cv, "_id", localId);
        AppUtils.putInteger(cv, "type", type);
        return cv;
    }

    public Long getLocalId() {
        return localId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setFavourite(Integer favourite) {
        this.favourite = favourite;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "FavouriteMappingsDto{" +
                "itemId='" + itemId + '\'' +
                ", dispOrder=" + dispOrder +
                ", favourite=" + favourite +
                ", type=" + type +
                ", id=" + localId +
                '}';
    }
}
