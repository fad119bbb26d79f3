/*
 * Describes how one quick link is configured for an activity type and an app, with a visibility
 * value and a display order, built from JSON by fromJson and written out as column values by
 * toContentValues. Visibility is kept as an Integer rather than a Boolean and moves from the JSON
 * key "visibile" to the column "visible".
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class QuickLinksConfiguration implements Serializable {

    private Long id;
    private Long activityType;
    private Long quickLinkId;
    private Long appId;
    private Integer visibile;
    private Integer visibleOrder;

    public Long getQuickLinkId() {
        return quickLinkId;
    }

    public static QuickLinksConfiguration fromJson(JSONObject jsonObject, Context context) {
        // A null JSON object gives a null result instead of an empty configuration, so callers
        // must check for null before using it.
        if (jsonObject == null) return null;
        QuickLinksConfiguration quickLinksConfigurations = new QuickLinksConfiguration();
        quickLinksConfigurations.id = AppUtils.optLong(jsonObject, "id");
        quickLinksConfigurations.activityType = AppUtils.optLong(jsonObject, "activityType");
        quickLinksConfigurations.quickLinkId = AppUtils.optLong(jsonObject, "quickLinkId");
        quickLinksConfigurations.appId = AppUtils.optLong(jsonObject, "appId");
        quickLinksConfigurations.visibile = AppUtils.optInteger(jsonObject, "visibile");
        quickLinksConfigurations.visibleOrder = AppUtils.optInteger(jsonObject, "visibleOrder");
        return quickLinksConfigurations;
    }

    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null) contentValues = new ContentValues();
        // The id goes in directly under "id", not "_id", and only when it is set; a null id leaves
        // the key out entirely.
        if (id != null) contentValues.put("id", id);
        AppUtils.putLong(contentValues, "activity_type", activityType);
        AppUtils.putLong(contentValues, "quick_link_id", quickLinkId);
        AppUtils.putLong(contentValues, "app_id", appId);
        // Stored as an integer, taken as-is from the JSON key "visibile".
        AppUtils.putInteger(contentValues, "visible", visibile);
        AppUtils.putInteger(contentValues, "visible_order", visibleOrder);
        return contentValues;
    }

    @Override
    public String toString() {
        return "QuickLinksConfigurations{" +
                " id=" + id +
                ", activityType=" + activityType +
                ", quickLinkId=" + quickLinkId +
                ", appId=" + appId +
                ", visible='" + visibile + ", visibleOrder='" + visibleOrder + "}";
    }
}
