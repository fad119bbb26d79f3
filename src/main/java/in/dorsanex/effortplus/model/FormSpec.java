/*
 * Holds one form specification's settings and converts it between three shapes: a server JSON
 * object (fromJson), a ContentValues row for the local database (toContentValues), and a Cursor
 * row read back by position (fromCursor). The JSON path fills in defaults for most flags when a
 * key is missing or null, so those flags come out non-null. visible is filled only by fromCursor,
 * and unSyncedFormCount only by its setter. The local modification time is written from the
 * argument to toContentValues rather than from the field; fromCursor reads it back into the field,
 * which no getter here exposes.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import java.text.ParseException;
import lombok.SneakyThrows;

/**
 * Every field except unSyncedFormCount is a boxed type, String or Date, so null means "not known".
 * Callers of the Boolean getters must allow for null unless the value came through a path that
 * sets a default.
 */
public class FormSpec implements Serializable {


    private Long formSpecId;
    private String title;
    private Boolean withdrawn;
    /**
     * fromJson leaves this null; only fromCursor fills it.
     */
    private Boolean visible; // for local db
    private String uniqueId;
    private String printTemplate; // mobilePrintTemplate in json
    private Boolean isOnlineForm;
    private Long initialFormSpecId; // initialFormSpecId in json
    private Long skeletonFormSpecId; // skeletonFormSpecId in json
    private Long isSystemDefined;
    private Long purpose;
    /**
     * Neither persisted by toContentValues nor read by fromCursor, so it stays 0 until
     * setUnSyncedFormCount is called.
     */
    private int unSyncedFormCount;
    private Integer stockForm;
    private Date serverModificationTime;
    private Boolean updateListOnFormApproval;
    private Boolean captureTurnAroundTime;
    /**
     * Filled only by fromCursor; toContentValues writes its argument instead of this field.
     */
    private Date localModificationTime;
    private Boolean enableDataSourceInOfflineMode;
    private Integer draftLocationEnabled;
    private Boolean enableSaveAndNew;
    private Boolean enableOnlineApiForm;
    private Boolean draftSyncable;
    private String showHelpText;
    private Boolean updateCEOnFormApproval;
    private Boolean enableWebPrintOnMobile;
    /**
     * Comes from the JSON key printTemplatePdfSaveNameFieldUniqueId and is null when that key is
     * missing or null.
     */
    private String webPrintTemplateName;


    /**
     * Lombok rethrows a ParseException from DateParser.parse unchecked, so a malformed
     * modifiedTime escapes without being declared. JSONException can come from json.getString.
     */
    @SneakyThrows(ParseException.class)
    public static FormSpec fromJson(JSONObject json, Context context) throws JSONException {
        // Each key is read on its own. The isNull checks below only add defaults when a key is
        // missing or JSON null.
        FormSpec formSpec = new FormSpec();
        formSpec.formSpecId = AppUtils.getNullableLong(json, "formSpecId");
        formSpec.title = AppUtils.getNullableString(json, "formTitle");
        formSpec.withdrawn = AppUtils.getNullableBoolean(json, "deleted");
        formSpec.uniqueId = AppUtils.getNullableString(json, "uniqueId");
        formSpec.printTemplate = AppUtils.getNullableString(json, "mobilePrintTemplate");
        formSpec.initialFormSpecId = AppUtils.getNullableLong(json, "initialFormSpecId");
        formSpec.skeletonFormSpecId = AppUtils.getNullableLong(json, "skeletonFormSpecId");
        formSpec.isSystemDefined = AppUtils.getNullableLong(json, "isSystemDefined");
        formSpec.purpose = AppUtils.getNullableLong(json, "purpose");
        Boolean isOnlineForm = AppUtils.getNullableBoolean(json, "isOnlineForm");
        // Normalised so the field is never null: null and false both give false, and true stays
        // true.
        formSpec.isOnlineForm = (isOnlineForm == null || !isOnlineForm) ? false : isOnlineForm;
        formSpec.stockForm = AppUtils.getNullableInteger(json, "stockForm");

        // JSONObject.isNull is true both for a missing key and for an explicit null, so either
        // case takes the default false.
        if (!json.isNull("updateOnFormApproval")) {
            formSpec.updateListOnFormApproval = AppUtils.getNullableBoolean(json, "updateOnFormApproval");
        } else {
            formSpec.updateListOnFormApproval = false;
        }

        // Without modifiedTime the server time stays null, and toContentValues passes that null to
        // AppUtils.putDate.
        if (!json.isNull("modifiedTime")) {
            formSpec.serverModificationTime = DateParser.parse(json.getString("modifiedTime"));
        }

        if (!json.isNull("captureTurnAroundTime")) {
            formSpec.captureTurnAroundTime = AppUtils.getNullableBoolean(json, "captureTurnAroundTime");
        } else {
            formSpec.captureTurnAroundTime = false;
        }
        if (!json.isNull("enableDataSourceInOfflineMode")) {
            formSpec.enableDataSourceInOfflineMode = AppUtils.getNullableBoolean(json, "enableDataSourceInOfflineMode");
        } else {
            formSpec.enableDataSourceInOfflineMode = false;
        }
        // draftLocationEnabled and draftSyncable get no default here and can stay null.
        formSpec.draftLocationEnabled = AppUtils.getNullableInteger(json, "draftLocationEnabled");
        formSpec.draftSyncable = AppUtils.getNullableBoolean(json, "sendDraftFormsInSync");
        if (!json.isNull("enableOnlineApiForm")) {
            formSpec.enableOnlineApiForm = AppUtils.getNullableBoolean(json, "enableOnlineApiForm");
        } else {
            formSpec.enableOnlineApiForm = false;
        }
        if (!json.isNull("enableSaveAndNew")) {
            formSpec.enableSaveAndNew = AppUtils.getNullableBoolean(json, "enableSaveAndNew");
        } else {
            // Unlike the other flags, save-and-new defaults to true when the server omits it.
            formSpec.enableSaveAndNew = true;
        }
        formSpec.showHelpText = AppUtils.getNullableString(json, "showHelpText");
        if (!json.isNull("offlineCustomEntityUpdateOnApproval")) {
            formSpec.updateCEOnFormApproval = AppUtils.getNullableBoolean(json, "offlineCustomEntityUpdateOnApproval");
        } else {
            formSpec.updateCEOnFormApproval = false;
        }
        if (!json.isNull("enableWebPrintOnMobile")) {
            formSpec.enableWebPrintOnMobile = AppUtils.getNullableBoolean(json, "enableWebPrintOnMobile");
        } else {
            formSpec.enableWebPrintOnMobile = false;
        }
        if (!json.isNull("printTemplatePdfSaveNameFieldUniqueId")) {
            formSpec.webPrintTemplateName = AppUtils.getNullableString(json, "printTemplatePdfSaveNameFieldUniqueId");
        } else {
            formSpec.webPrintTemplateName = null;
        }
        return formSpec;
    }

    public Boolean getCaptureTurnAroundTime() {
        return captureTurnAroundTime;
    }

    /**
     * Writes every persisted field into values, creating a new ContentValues when null is passed,
     * so a caller can pre-fill other columns and reuse the object. _id is added only when
     * formSpecId is known. Column names mix snake_case and camelCase (draftLocationEnabled,
     * enableOnlineApiForm, enableSaveAndNew, showHelpText) and must match the table exactly as
     * written.
     */
    public ContentValues toContentValues(ContentValues values, Date localModifiedTime) {
        if (values == null) {
            values = new ContentValues();
        }
        if (formSpecId != null) {
            values.put("_id", formSpecId);
        }
        AppUtils.putString(values, "title", title);
        AppUtils.putBoolean(values, "withdrawn", withdrawn);
        AppUtils.putBoolean(values, "visible", visible);
        AppUtils.putString(values, "unique_id", uniqueId);
        AppUtils.putString(values, "print_template", printTemplate);
        AppUtils.putLong(values, "initial_form_spec_id", initialFormSpecId);
        AppUtils.putLong(values, "skeleton_form_spec_id", skeletonFormSpecId);
        AppUtils.putLong(values, "is_system_defined", isSystemDefined);
        AppUtils.putLong(values, "purpose", purpose);
        AppUtils.putBoolean(values, "is_online_form", isOnlineForm);
        AppUtils.putInteger(values, "stock_form", stockForm);
        AppUtils.putDate(values, "server_modification_time", serverModificationTime);
        AppUtils.putBoolean(values, "list_update_on_form_approval", updateListOnFormApproval);
        AppUtils.putBoolean(values, "capture_turn_around_time", captureTurnAroundTime);
        // Uses the argument, not the localModificationTime field, so a round trip through
        // fromCursor keeps the old value only if the caller passes it back in.
        AppUtils.putDate(values, "local_modification_time", localModifiedTime);
        AppUtils.putBoolean(values, "enable_data_source_in_offline_mode", enableDataSourceInOfflineMode);
        AppUtils.putInteger(values, "draftLocationEnabled", draftLocationEnabled);
        AppUtils.putBoolean(values, "enableOnlineApiForm", enableOnlineApiForm);
        AppUtils.putBoolean(values, "draft_syncable", draftSyncable);
        AppUtils.putBoolean(values, "enableSaveAndNew", enableSaveAndNew);
        AppUtils.putString(values, "showHelpText", showHelpText);
        AppUtils.putBoolean(values, "ce_update_on_form_approval", updateCEOnFormApproval);
        AppUtils.putBoolean(values, "enable_webprint_on_mobile", enableWebPrintOnMobile);
        AppUtils.putString(values, "web_printTemplate_name", webPrintTemplateName);
        return values;
    }

    public Boolean getEnableDataSourceInOfflineMode() {
        return enableDataSourceInOfflineMode;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public Boolean getIsOnlineForm() {
        return isOnlineForm;
    }

    public Date getServerModificationTime() {
        return serverModificationTime;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 0 for any object built by fromJson or fromCursor until the setter runs.
     */
    public int getUnSyncedFormCount() {
        return unSyncedFormCount;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getWithdrawn() {
        return withdrawn;
    }


    /**
     * Reads a row by column position, so the query's projection must list columns in exactly this
     * index order, 0 through 24. Boolean columns are read as text and passed to
     * Boolean.parseBoolean, which gives true only for the string "true" in any letter case; any
     * other text gives false.
     */
    public void fromCursor(Cursor cursor) {
        formSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
        title = cursor.getString(1);
        withdrawn = cursor.isNull(2) ? null : Boolean.parseBoolean(cursor.getString(2));
        visible = cursor.isNull(3) ? null : Boolean.parseBoolean(cursor.getString(3));
        uniqueId = cursor.getString(4);
        printTemplate = cursor.getString(5);
        initialFormSpecId = cursor.isNull(6) ? null : cursor.getLong(6);
        skeletonFormSpecId = cursor.isNull(7) ? null : cursor.getLong(7);
        isSystemDefined = cursor.isNull(8) ? null : cursor.getLong(8);
        purpose = cursor.isNull(9) ? null : cursor.getLong(9);
        // On a NULL column most flags become false, while withdrawn and visible stay null.
        isOnlineForm = cursor.isNull(10) ? false : Boolean.parseBoolean(cursor.getString(10));
        stockForm = cursor.isNull(11) ? null : cursor.getInt(11);
        serverModificationTime = cursor.isNull(12) ? null : DateUtils2.parseDate(cursor.getString(12));
        updateListOnFormApproval = cursor.isNull(13) ? false : Boolean.parseBoolean(cursor.getString(13));
        captureTurnAroundTime = cursor.isNull(14) ? false : Boolean.parseBoolean(cursor.getString(14));
        localModificationTime = cursor.isNull(15) ? null : DateUtils2.parseDate(cursor.getString(15));
        enableDataSourceInOfflineMode = cursor.isNull(16) ? false : Boolean.parseBoolean(cursor.getString(16));
        draftLocationEnabled = cursor.isNull(17) ? null : cursor.getInt(17);
        // Indices are read out of sequence here: 19 is enableOnlineApiForm, 20 is draftSyncable
        // and 18 is enableSaveAndNew. Columns 18 to 20 must therefore sit at those positions in
        // the projection.
        enableOnlineApiForm = cursor.isNull(19) ? false : Boolean.parseBoolean(cursor.getString(19));
        draftSyncable = cursor.isNull(20) ? false : Boolean.parseBoolean(cursor.getString(20));
        // A NULL column gives false here, whereas fromJson defaults a missing enableSaveAndNew to
        // true.
        enableSaveAndNew = cursor.isNull(18) ? false : Boolean.parseBoolean(cursor.getString(18));
        showHelpText = cursor.getString(21);
        updateCEOnFormApproval = cursor.isNull(22) ? false : Boolean.parseBoolean(cursor.getString(22));
        enableWebPrintOnMobile = cursor.isNull(23) ? false : Boolean.parseBoolean(cursor.getString(23));
        webPrintTemplateName = cursor.isNull(24) ? null : cursor.getString(24);

    }

    public void setUnSyncedFormCount(int unSyncedFormCount) {
        this.unSyncedFormCount = unSyncedFormCount;
    }


    @Override
    public String toString() {
        return "FormSpec{" +
                "id=" + formSpecId +
                ", title='" + title + '\'' +
                ", withdrawn=" + withdrawn +
                ", visible=" + visible +
                ", uniqueId='" + uniqueId + '\'' +
                ", printTemplate='" + printTemplate + '\'' +
                ", isOnlineForm=" + isOnlineForm +
                ", initialFormSpecId=" + initialFormSpecId +
                ", skeletonFormSpecId=" + skeletonFormSpecId +
                ", isSystemDefined=" + isSystemDefined +
                ", purpose=" + purpose +
                ", unSyncedFormCount=" + unSyncedFormCount +
                ", stockForm=" + stockForm +
                ", serverModificationTime=" + serverModificationTime +
                ", updateListOnFormApproval=" + updateListOnFormApproval +
                ", captureTurnAroundTime=" + captureTurnAroundTime +
                ", localModificationTime=" + localModificationTime +
                ", enableDataSourceInOfflineMode=" + enableDataSourceInOfflineMode +
                ", draftLocationEnabled=" + draftLocationEnabled +
                ", enableOnlineApiForm=" + enableOnlineApiForm +
                ", draftSyncable=" + draftSyncable +
                ", enableSaveAndNew=" + enableSaveAndNew +
                ", showHelpText=" + showHelpText +
                ", updateCEOnFormApproval=" + updateCEOnFormApproval +
                ", enableWebPrintOnMobile=" + enableWebPrintOnMobile +
                ", webPrintTemplateName=" + webPrintTemplateName +
                '}';
    }

    /**
     * Returns the same value as getFormSpecId.
     */
    public Long getId() {
        return formSpecId;
    }

    /** Forms of online specs are committed to the server. */
    public Boolean getCommitted() {
        return isOnlineForm;
    }
}
