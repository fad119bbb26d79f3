/*
 * Represents one home-screen icon entry that can come from a JSON object through fromJson or from
 * a stored row through fillFromCursor, and goes back to storage through toContentValues. Both
 * loaders fill the same ten fields, and toContentValues writes nine of them, adding id only when
 * it is set. localMediaPath and favourite are set only through their setters and are never stored
 * or loaded by these methods. Several accessors are second names for the same fields: getIconType
 * and getItemType both return itemType, getLabel returns itemLabel and getValue returns itemId.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class HomeScreenIconDto implements Serializable{

    private String itemId;
    private Integer displayOrder;
    private Long id;
    private Integer itemType;
    private String itemLabel;
    private Integer appId;
    private Boolean visibility;
    private String localMediaPath;
    private Boolean favourite;
    private Boolean subMenuEnabled;
    private String defaultAction;
    private Long mediaId;

    public String getDefaultAction() {
        return defaultAction;
    }

    public Long getId() {
        return id;
    }

    public Boolean getFavourite() {
        return favourite;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public String getLocalMediaPath() {
        return localMediaPath;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public Boolean getSubMenuEnabled() {
        return subMenuEnabled;
    }

    public Integer getItemType() {
        return itemType;
    }

    // Icons are visible unless explicitly configured otherwise
    public Boolean getVisibility() {
        return visibility==null?true:visibility;
    }

    /**
     * Reads columns by fixed position, so the query must select 0 _id, 1 item id, 2 display order,
     * 3 type, 4 label, 5 visibility, 6 app id, 7 sub-menu flag, 8 default action and 9 media id in
     * that order. The flags at 5 and 7 are read as text with Boolean.parseBoolean, which gives
     * true only for "true" in any case, so any other text such as "1" reads as false. A null
     * column leaves the field null, and getVisibility then treats that as visible.
     */
    public void fillFromCursor(Cursor cursor) {
        id = cursor.isNull(0) ? null : cursor.getLong(0);
        itemId = cursor.isNull(1) ? null : cursor.getString(1);
        displayOrder = cursor.isNull(2) ? null : cursor.getInt(2);
        itemType = cursor.isNull(3) ? null : cursor.getInt(3);
        itemLabel = cursor.isNull(4) ? null : cursor.getString(4);
        appId = cursor.isNull(6) ? null : cursor.getInt(6);
        visibility = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        defaultAction = cursor.isNull(8) ? null : cursor.getString(8);
        subMenuEnabled = cursor.isNull(7) ? null : Boolean.parseBoolean(cursor.getString(7));
        mediaId = cursor.isNull(9) ? null : cursor.getLong(9);
    }


    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setFavourite(Boolean favourite) {
        this.favourite = favourite;
    }

    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    public void setLocalMediaPath(String localMediaPath) {
        this.localMediaPath = localMediaPath;
    }

    public void setItemType(Integer itemType) {
        this.itemType = itemType;
    }


    @Override
    public String toString() {
        return "HomeScreenIconDto [id=" + id + ", itemId=" + itemId + ", display_order=" + displayOrder
                + ", type=" + itemType + ", label=" + itemLabel + ", visible=" + visibility
                + ", appId=" + appId + ", localMediaPath="+localMediaPath +
                ", isFavourite=" + favourite + ", " +
                "subMenuEnabled=" + subMenuEnabled + ", defaultAction=" + defaultAction + ", mediaId=" + mediaId + "]";
    }
    /**
     * Fills the same fields as fillFromCursor, from keys named like the fields; localMediaPath and
     * favourite stay null.
     */
    public static HomeScreenIconDto fromJson(JSONObject jsonObject, Context context){
        HomeScreenIconDto homeScreenIconDto = new HomeScreenIconDto();

        homeScreenIconDto.id = AppUtils.optLong(jsonObject,"id");
        homeScreenIconDto.itemId = AppUtils.optString(jsonObject,"itemId");
        homeScreenIconDto.displayOrder = AppUtils.optInteger(jsonObject,"displayOrder");
        homeScreenIconDto.itemType = AppUtils.optInteger(jsonObject,"itemType");
        homeScreenIconDto.itemLabel = AppUtils.optString(jsonObject,"itemLabel");
        homeScreenIconDto.visibility = AppUtils.optBoolean(jsonObject,"visibility");
        homeScreenIconDto.appId = AppUtils.optInteger(jsonObject,"appId");
        homeScreenIconDto.subMenuEnabled = AppUtils.optBoolean(jsonObject,"subMenuEnabled");
        homeScreenIconDto.defaultAction = AppUtils.optString(jsonObject,"defaultAction");
        homeScreenIconDto.mediaId = AppUtils.optLong(jsonObject,"mediaId");
        return homeScreenIconDto;
    }
    public ContentValues toContentValues(ContentValues contentValues) {
        if(contentValues == null)
            contentValues = new ContentValues();
        // _id goes in only for an icon that already has an id, so the values for a new icon carry
        // no _id at all.
        if(id != null) {
            AppUtils.putLong(contentValues,"_id", id);
        }
        AppUtils.putString(contentValues,"item_id", itemId);
        AppUtils.putInteger(contentValues,"display_order", displayOrder);
        AppUtils.putInteger(contentValues,"type", itemType);
        AppUtils.putString(contentValues,"item_label", itemLabel);
        AppUtils.putBoolean(contentValues,"visible", visibility);
        AppUtils.putInteger(contentValues,"app_id", appId);
        AppUtils.putBoolean(contentValues,"sub_menu_enabled", subMenuEnabled);
        AppUtils.putString(contentValues,"default_action", defaultAction);
        AppUtils.putLong(contentValues,"media_id",mediaId);
        return contentValues;
    }

    /**
     * Same field as getItemType and setItemType; a change through either pair shows in the other.
     */
    public Integer getIconType() {
        return itemType;
    }

    public void setIconType(Integer itemType) {
        this.itemType = itemType;
    }

    public String getLabel() {
        return itemLabel;
    }

    public void setLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    /**
     * Returns the item id under another name.
     */
    public String getValue() {
        return itemId;
    }

    /**
     * Primitive form of getVisibility: null gives true, Boolean.FALSE gives false, Boolean.TRUE
     * gives true.
     */
    public boolean isVisible() {
        return visibility == null || visibility;
    }
}
