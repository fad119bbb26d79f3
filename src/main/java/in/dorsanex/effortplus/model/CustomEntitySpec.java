/*
 * Holds one custom entity specification and moves it between three forms: a server JSON object
 * read by fromJson, a ContentValues row written by toContentValues, and a database cursor row read
 * back by position in loadFromCursor. Each stored field has a camelCase JSON key, a snake_case
 * column key and a fixed cursor index, and these three lists have to be changed together when a
 * field is added, removed or moved. The unSyncedItems count is in none of the three paths. It only
 * gets a value through its setter and is otherwise shown only by toString. Wrapper types such as
 * Integer and Boolean let an absent value stay null through every path.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class CustomEntitySpec implements Serializable {

    private String description;
    private Integer count;
    private String copiedFromTitle;
    private Integer rejectionFormSpecId;
    private Boolean createRejectionFormSpec;
    private String rejectionFormSpecTitle;
    private Integer purpose;
    private String formSpecUniqueId;
    private Long formSpecId;
    private String title;
    private Boolean deleted;
    private Integer isSystemDefined;
    private Integer productId;
    private Date createdTime;
    private Date modifiedTime;
    private Long createdBy;
    private Long modifiedBy;
    /**
     * Also serves as the row key: toContentValues writes it both as _id and as
     * custom_entity_spec_id, and loadFromCursor restores it from index 18.
     */
    private Long customEntitySpecId;
    private Boolean enableAssignActions;
    private Boolean globalSearch;
    private Long rejectionFormSpecUniqueId;
    private Integer copiedFrom;
    private String mobileLayout;
    private Boolean removeBlankLines;
    private Boolean captureRejectionReasons;
    private Boolean enableCustomEntityCheckIn;
    private Long skeletonCustomEntitySpecId;
    private Long externalCustomEntitySpecId;
    private Boolean importCustomEntity;
    private Boolean customEntitySharing;
    private Boolean canRejectCustomEntity;
    private Boolean enableCustomEntityOwnerToPerformActions;
    /**
     * Kept as the raw string from JSON and from the text column; nothing in this class parses it.
     */
    private String syncIncompletedCustomEntitiesForMobile;
    private Boolean canRejectCustomEntityInvitation;
    private Boolean visibleOnlyManagerCustomEntities;
    /**
     * Stored and restored as one opaque string; nothing here splits it into separate ids.
     */
    private String eligibleEmployeeIdsForCustomEntitySync;
    /**
     * A primitive int, so it starts at 0, not null. No JSON key, column or cursor index fills it;
     * only setUnSyncedItems changes it.
     */
    private int unSyncedItems;
    private Boolean customEntitySpecVisibility;
    private Boolean dayPlanAllowed;

    /**
     * Builds a new instance from a server payload by reading each field with the matching AppUtils
     * getter for its type. The string literal, not the field name, decides which JSON value lands
     * in each field. unSyncedItems is not read, so it stays 0 on the result.
     */
    public static CustomEntitySpec fromJson(JSONObject jsonObject, Context context) {
        CustomEntitySpec customEntitySpec = new CustomEntitySpec();
        customEntitySpec.description = AppUtils.getJsonString(jsonObject, "description");
        customEntitySpec.count = AppUtils.getJsonInteger(jsonObject, "count");
        customEntitySpec.copiedFromTitle = AppUtils.getJsonString(jsonObject, "copiedFromTitle");
        customEntitySpec.rejectionFormSpecId = AppUtils.getJsonInteger(jsonObject, "rejectionFormSpecId");
        customEntitySpec.createRejectionFormSpec = AppUtils.getJsonBoolean(jsonObject, "createRejectionFormSpec");
        customEntitySpec.rejectionFormSpecTitle = AppUtils.getJsonString(jsonObject, "rejectionFormSpecTitle");
        customEntitySpec.purpose = AppUtils.getJsonInteger(jsonObject, "purpose");
        customEntitySpec.formSpecUniqueId = AppUtils.getJsonString(jsonObject, "formSpecUniqueId");
        customEntitySpec.formSpecId = AppUtils.getJsonLong(jsonObject, "formSpecId");
        customEntitySpec.title = AppUtils.getJsonString(jsonObject, "title");
        customEntitySpec.deleted = AppUtils.getJsonBoolean(jsonObject, "deleted");
        customEntitySpec.isSystemDefined = AppUtils.getJsonInteger(jsonObject, "isSystemDefined");
        customEntitySpec.productId = AppUtils.getJsonInteger(jsonObject, "productId");
        customEntitySpec.createdTime = AppUtils.getJsonDate(jsonObject, "createdTime");
        customEntitySpec.modifiedTime = AppUtils.getJsonDate(jsonObject, "modifiedTime");
        customEntitySpec.createdBy = AppUtils.getJsonLong(jsonObject, "createdBy");
        customEntitySpec.modifiedBy = AppUtils.getJsonLong(jsonObject, "modifiedBy");
        customEntitySpec.customEntitySpecId = AppUtils.getJsonLong(jsonObject, "customEntitySpecId");
        customEntitySpec.enableAssignActions = AppUtils.getJsonBoolean(jsonObject, "enableAssignActions");
        customEntitySpec.globalSearch = AppUtils.getJsonBoolean(jsonObject, "globalSearch");
        customEntitySpec.rejectionFormSpecUniqueId = AppUtils.getJsonLong(jsonObject, "rejectionFormSpecUniqueId");
        customEntitySpec.copiedFrom = AppUtils.getJsonInteger(jsonObject, "copiedFrom");
        customEntitySpec.mobileLayout = AppUtils.getJsonString(jsonObject, "mobileLayout");
        customEntitySpec.removeBlankLines = AppUtils.getJsonBoolean(jsonObject, "removeBlankLines");
        customEntitySpec.captureRejectionReasons = AppUtils.getJsonBoolean(jsonObject, "captureRejectionReasons");
        customEntitySpec.enableCustomEntityCheckIn = AppUtils.getJsonBoolean(jsonObject, "enableCustomEntityCheckIn");
        customEntitySpec.skeletonCustomEntitySpecId = AppUtils.getJsonLong(jsonObject, "skeletonCustomEntitySpecId");
        customEntitySpec.externalCustomEntitySpecId = AppUtils.getJsonLong(jsonObject, "externalCustomEntitySpecId");
        customEntitySpec.importCustomEntity = AppUtils.getJsonBoolean(jsonObject, "importCustomEntity");
        customEntitySpec.customEntitySharing = AppUtils.getJsonBoolean(jsonObject, "customEntitySharing");
        customEntitySpec.canRejectCustomEntity = AppUtils.getJsonBoolean(jsonObject, "canRejectCustomEntity");
        customEntitySpec.enableCustomEntityOwnerToPerformActions = AppUtils.getJsonBoolean(jsonObject, "enableCustomEntityOwnerToPerformActions");
        // The key read here is "syncIncompletedCustomEntitysForMobile", which is spelled
        // differently from the field. Changing the literal changes which JSON value is picked up.
        customEntitySpec.syncIncompletedCustomEntitiesForMobile = AppUtils.getJsonString(jsonObject, "syncIncompletedCustomEntitysForMobile");
        customEntitySpec.canRejectCustomEntityInvitation = AppUtils.getJsonBoolean(jsonObject, "canRejectCustomEntityInvitation");
        // Reads the key "visibleOnlyManagerCustomEntitys" as written, not the field's spelling.
        customEntitySpec.visibleOnlyManagerCustomEntities = AppUtils.getJsonBoolean(jsonObject, "visibleOnlyManagerCustomEntitys");
        customEntitySpec.eligibleEmployeeIdsForCustomEntitySync = AppUtils.getJsonString(jsonObject, "eligibleEmployeeIdsForCustomEntitySync");
        customEntitySpec.customEntitySpecVisibility = AppUtils.getJsonBoolean(jsonObject, "customEntitySpecVisibility");
        // Reads the key "dayPlanAllowd" exactly as written. The field and the column use
        // "dayPlanAllowed" and "day_plan_allowed" instead.
        customEntitySpec.dayPlanAllowed = AppUtils.getJsonBoolean(jsonObject, "dayPlanAllowd");
        return customEntitySpec;
    }

    /**
     * Fills the caller's ContentValues, or a new one when the argument is null, and returns that
     * same object so the call can be chained. All keys are snake_case column names; unSyncedItems
     * is never written.
     */
    public ContentValues toContentValues(ContentValues contentValues) {
        if (contentValues == null)
            contentValues = new ContentValues();
        // _id is added only when the id is known, so a spec without an id carries no _id key at
        // all, rather than one set to null.
        if (customEntitySpecId != null) {
            contentValues.put("_id", customEntitySpecId);
        }
        AppUtils.putString(contentValues, "description", description);
        AppUtils.putInteger(contentValues, "count", count);
        AppUtils.putString(contentValues, "copied_from_title", copiedFromTitle);
        AppUtils.putInteger(contentValues, "rejection_form_spec_id", rejectionFormSpecId);
        AppUtils.putBoolean(contentValues, "create_rejection_form_spec", createRejectionFormSpec);
        AppUtils.putString(contentValues, "rejection_form_spec_title", rejectionFormSpecTitle);
        AppUtils.putInteger(contentValues, "purpose", purpose);
        AppUtils.putString(contentValues, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putLong(contentValues, "form_spec_id", formSpecId);
        AppUtils.putString(contentValues, "title", title);
        AppUtils.putBoolean(contentValues, "deleted", deleted);
        AppUtils.putInteger(contentValues, "is_system_defined", isSystemDefined);
        AppUtils.putInteger(contentValues, "product_id", productId);
        AppUtils.putDate(contentValues, "created_time", createdTime);
        AppUtils.putDate(contentValues, "modified_time", modifiedTime);
        AppUtils.putLong(contentValues, "created_by", createdBy);
        AppUtils.putLong(contentValues, "modified_by", modifiedBy);
        // Same value as _id above, written again under its own column. For example, id 42 gives
        // both _id=42 and custom_entity_spec_id=42.
        AppUtils.putLong(contentValues, "custom_entity_spec_id", customEntitySpecId);
        AppUtils.putBoolean(contentValues, "enable_assign_actions", enableAssignActions);
        AppUtils.putBoolean(contentValues, "global_search", globalSearch);
        AppUtils.putLong(contentValues, "rejection_form_spec_unique_id", rejectionFormSpecUniqueId);
        AppUtils.putInteger(contentValues, "copied_from", copiedFrom);
        AppUtils.putString(contentValues, "mobile_layout", mobileLayout);
        AppUtils.putBoolean(contentValues, "remove_blank_lines", removeBlankLines);
        AppUtils.putBoolean(contentValues, "capture_rejection_reasons", captureRejectionReasons);
        AppUtils.putBoolean(contentValues, "enable_custom_entity_checkin", enableCustomEntityCheckIn);
        AppUtils.putLong(contentValues, "skeleton_custom_entity_spec_id", skeletonCustomEntitySpecId);
        AppUtils.putLong(contentValues, "external_custom_entity_spec_id", externalCustomEntitySpecId);
        AppUtils.putBoolean(contentValues, "import_custom_entity", importCustomEntity);
        AppUtils.putBoolean(contentValues, "custom_entity_sharing", customEntitySharing);
        AppUtils.putBoolean(contentValues, "can_reject_custom_entity", canRejectCustomEntity);
        // The column key is the literal "enable_custom_entiity_owner_to_perform_actions" as
        // written. loadFromCursor reads this field back from index 32, whatever the column is
        // called.
        AppUtils.putBoolean(contentValues, "enable_custom_entiity_owner_to_perform_actions", enableCustomEntityOwnerToPerformActions);
        AppUtils.putString(contentValues, "sync_incompleted_custom_entities_for_mobile", syncIncompletedCustomEntitiesForMobile);
        AppUtils.putBoolean(contentValues, "can_reject_custom_entity_invitation", canRejectCustomEntityInvitation);
        AppUtils.putBoolean(contentValues, "visible_only_manager_custom_entities", visibleOnlyManagerCustomEntities);
        AppUtils.putString(contentValues, "eligible_employee_ids_for_custom_entity_sync", eligibleEmployeeIdsForCustomEntitySync);
        AppUtils.putBoolean(contentValues, "custom_entity_spec_visibility", customEntitySpecVisibility);
        AppUtils.putBoolean(contentValues, "day_plan_allowed", dayPlanAllowed);
        return contentValues;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Long getCustomEntitySpecId() {
        return customEntitySpecId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the in-memory count only: 0 unless setUnSyncedItems was called, because no load path
     * fills it.
     */
    public int getUnSyncedItems() {
        return unSyncedItems;
    }

    /**
     * Overwrites the fields from the cursor's current row by fixed position, indexes 1 through 38,
     * so the query has to return its columns in exactly this order, and the cursor must already
     * sit on a row. Column 0 is not read; the id comes from index 18. unSyncedItems is left
     * untouched.
     */
    public void loadFromCursor(Cursor cursor) {
        description = cursor.isNull(1) ? null: cursor.getString(1);
        // The isNull check is what lets a NULL column become a null Integer, instead of whatever
        // getInt returns for NULL.
        count = cursor.isNull(2) ? null : cursor.getInt(2);
        copiedFromTitle = cursor.isNull(3) ? null : cursor.getString(3);
        rejectionFormSpecId = cursor.isNull(4) ? null : cursor.getInt(4);
        // Boolean columns are read as text. Boolean.parseBoolean gives true only for "true" in any
        // letter case, so "TRUE" becomes true, while "1" or "yes" become false rather than null.
        createRejectionFormSpec = cursor.isNull(5) ? null : Boolean.parseBoolean(cursor.getString(5));
        rejectionFormSpecTitle = cursor.isNull(6) ? null : cursor.getString(6);
        purpose = cursor.isNull(7) ? null : cursor.getInt(7);
        formSpecUniqueId = cursor.isNull(8) ? null : cursor.getString(8);
        formSpecId = cursor.isNull(9) ? null : cursor.getLong(9);
        title = cursor.isNull(10) ? null : cursor.getString(10);
        deleted = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));
        isSystemDefined = cursor.isNull(12) ? null : cursor.getInt(12);
        productId = cursor.isNull(13) ? null : cursor.getInt(13);
        // Both timestamps are read as text and turned into a Date by DateUtils2.parseDate, so the
        // stored text has to be in a form that parser accepts.
        createdTime = cursor.isNull(14) ? null : DateUtils2.parseDate(cursor.getString(14));
        modifiedTime = cursor.isNull(15) ? null : DateUtils2.parseDate(cursor.getString(15));
        createdBy = cursor.isNull(16) ? null : cursor.getLong(16);
        modifiedBy = cursor.isNull(17) ? null : cursor.getLong(17);
        customEntitySpecId = cursor.isNull(18) ? null : cursor.getLong(18);
        enableAssignActions = cursor.isNull(19) ? null : Boolean.parseBoolean(cursor.getString(19));
        globalSearch = cursor.isNull(20) ? null : Boolean.parseBoolean(cursor.getString(20));
        rejectionFormSpecUniqueId = cursor.isNull(21) ? null : cursor.getLong(21);
        copiedFrom = cursor.isNull(22) ? null : cursor.getInt(22);
        mobileLayout = cursor.isNull(23) ? null : cursor.getString(23);
        removeBlankLines = cursor.isNull(24) ? null : Boolean.parseBoolean(cursor.getString(24));
        captureRejectionReasons = cursor.isNull(25) ? null : Boolean.parseBoolean(cursor.getString(25));
        enableCustomEntityCheckIn = cursor.isNull(26) ? null : Boolean.parseBoolean(cursor.getString(26));
        skeletonCustomEntitySpecId = cursor.isNull(27) ? null : cursor.getLong(27);
        externalCustomEntitySpecId = cursor.isNull(28) ? null : cursor.getLong(28);
        importCustomEntity = cursor.isNull(29) ? null : Boolean.parseBoolean(cursor.getString(29));
        customEntitySharing = cursor.isNull(30) ? null : Boolean.parseBoolean(cursor.getString(30));
        canRejectCustomEntity = cursor.isNull(31) ? null : Boolean.parseBoolean(cursor.getString(31));
        enableCustomEntityOwnerToPerformActions = cursor.isNull(32) ? null : Boolean.parseBoolean(cursor.getString(32));
        syncIncompletedCustomEntitiesForMobile = cursor.isNull(33) ? null : cursor.getString(33);
        canRejectCustomEntityInvitation = cursor.isNull(34) ? null : Boolean.parseBoolean(cursor.getString(34));
        visibleOnlyManagerCustomEntities = cursor.isNull(35) ? null : Boolean.parseBoolean(cursor.getString(35));
        eligibleEmployeeIdsForCustomEntitySync = cursor.isNull(36) ? null : cursor.getString(36);
        customEntitySpecVisibility = cursor.isNull(37) ? null : Boolean.parseBoolean(cursor.getString(37));
        dayPlanAllowed = cursor.isNull(38) ? null : Boolean.parseBoolean(cursor.getString(38));
    }

    /**
     * Changing the id also changes both the _id and the custom_entity_spec_id values that the next
     * toContentValues call writes.
     */
    public void setCustomEntitySpecId(Long customEntitySpecId) {
        this.customEntitySpecId = customEntitySpecId;
    }

    /**
     * The count lives only in memory. It is not written by toContentValues and is lost on any
     * reload from JSON or from the cursor.
     */
    public void setUnSyncedItems(int unSyncedItems) {
        this.unSyncedItems = unSyncedItems;
    }

    /**
     * Lists every field for logging, unSyncedItems included. Most labels follow the field names,
     * but the id appears as "id", the day plan flag as "isDayPlanAllowed", and two labels use the
     * JSON key spellings.
     */
    @Override
    public String toString() {
        return "CustomEntitySpec{" +
                "description='" + description + '\'' +
                ", count=" + count +
                ", copiedFromTitle='" + copiedFromTitle + '\'' +
                ", rejectionFormSpecId=" + rejectionFormSpecId +
                ", createRejectionFormSpec=" + createRejectionFormSpec +
                ", rejectionFormSpecTitle='" + rejectionFormSpecTitle + '\'' +
                ", purpose=" + purpose +
                ", formSpecUniqueId='" + formSpecUniqueId + '\'' +
                ", formSpecId=" + formSpecId +
                ", title='" + title + '\'' +
                ", deleted=" + deleted +
                ", isSystemDefined=" + isSystemDefined +
                ", productId=" + productId +
                ", createdTime=" + createdTime +
                ", modifiedTime=" + modifiedTime +
                ", createdBy=" + createdBy +
                ", modifiedBy=" + modifiedBy +
                ", id=" + customEntitySpecId +
                ", enableAssignActions=" + enableAssignActions +
                ", globalSearch=" + globalSearch +
                ", rejectionFormSpecUniqueId=" + rejectionFormSpecUniqueId +
                ", copiedFrom=" + copiedFrom +
                ", mobileLayout='" + mobileLayout + '\'' +
                ", removeBlankLines=" + removeBlankLines +
                ", captureRejectionReasons=" + captureRejectionReasons +
                ", enableCustomEntityCheckIn=" + enableCustomEntityCheckIn +
                ", skeletonCustomEntitySpecId=" + skeletonCustomEntitySpecId +
                ", externalCustomEntitySpecId=" + externalCustomEntitySpecId +
                ", importCustomEntity=" + importCustomEntity +
                ", customEntitySharing=" + customEntitySharing +
                ", canRejectCustomEntity=" + canRejectCustomEntity +
                ", enableCustomEntityOwnerToPerformActions=" + enableCustomEntityOwnerToPerformActions +
                ", syncIncompletedCustomEntitysForMobile='" + syncIncompletedCustomEntitiesForMobile + '\'' +
                ", canRejectCustomEntityInvitation=" + canRejectCustomEntityInvitation +
                ", visibleOnlyManagerCustomEntitys=" + visibleOnlyManagerCustomEntities +
                ", eligibleEmployeeIdsForCustomEntitySync='" + eligibleEmployeeIdsForCustomEntitySync + '\'' +
                ", unSyncedItems=" + unSyncedItems +
                ", customEntitySpecVisibility=" + customEntitySpecVisibility +
                ", isDayPlanAllowed=" + dayPlanAllowed +
                '}';
    }

    /**
     * Returns the title, the same value as getTitle; there is no separate name field.
     */
    public String getName() {
        return title;
    }
}
