/*
 * Describes one form section spec: its title, owning form, entry limits, page, grouping categories
 * and display flags. The spec arrives from the server as JSON through fromJson, is written to the
 * local database with toContentValues, and is read back with readFromCursor. readFromCursor's
 * column positions must match the query that produced the cursor. Helpers turn groupByCategories
 * into SQL concatenation expressions for group ids and names. isHorizontalOrientation consults the
 * section field store and the app settings each time it is called.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateParser;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import java.text.ParseException;
import lombok.SneakyThrows;

public class SectionSpec implements Serializable {
    private Long sectionSpecId;
    private String sectionTitle;
    private Long formSpecId;
    private Integer displayOrder;
    private Integer minEntries;
    private Integer maxEntries;
    private Integer pageId;
    private Long initialFormSectionSpecId;
    private Long skeletonFormSectionSpecId;
    private Boolean instanceNumbering;
    private String autoCreateFieldTypeExtra;
    private Boolean autoCreateSectionInstance;
    private Boolean sectionOrientationHorizontal;
    private String groupByCategories;
    private Boolean manualSelection;
    private Integer visible;
    private Date modifiedTime;
    private Integer selectionTypeInDevice;
    private String sectionSpecUniqueId;

    // Joins "<prefix>_<category>" for every group category into one SQL concatenation expression
    private String buildGroupExpression(String groupName) {
        // Splits on commas without trimming, so spaces around a category stay inside the column
        // name. For example, groupByCategories "a,b" with groupName "group_id" gives group_id_a ||
        // '-' || group_id_b, which SQLite evaluates as the two values joined by a hyphen. The
        // method is only reached when groupByCategories is non-empty.
        String[] groups = groupByCategories.split(",");
        List<String> items = new ArrayList<>(groups.length);
        for (String group : groups) {
            items.add(groupName + "_" + group);
        }
        return TextUtils.join(" || '-' || ", items);
    }

    /**
     * Lets a ParseException from DateParser escape unchecked without being declared, so a
     * malformed modifiedTime string aborts the whole parse.
     */
    @SneakyThrows(ParseException.class)
    public static SectionSpec fromJson(JSONObject dto, Context context) throws JSONException {
        SectionSpec sectionSpec = new SectionSpec();

        sectionSpec.sectionSpecId = AppUtils.optLong(dto, "sectionSpecId");
        sectionSpec.sectionTitle = AppUtils.optString(dto, "sectionTitle");
        sectionSpec.formSpecId = AppUtils.optLong(dto, "formSpecId");
        sectionSpec.displayOrder = AppUtils.optInteger(dto, "displayOrder");
        sectionSpec.minEntries = AppUtils.optInteger(dto, "minEntries");
        sectionSpec.maxEntries = AppUtils.optInteger(dto, "maxEntries");
        sectionSpec.pageId = AppUtils.optInteger(dto, "pageId");
        sectionSpec.initialFormSectionSpecId = AppUtils.optLong(dto, "initialFormSectionSpecId");
        sectionSpec.skeletonFormSectionSpecId = AppUtils.optLong(dto, "skeletonFormSectionSpecId");
        // A null from optBoolean and a false value both become false, so this field is never null
        // after fromJson. autoCreateSectionInstance and manualSelection below follow the same
        // rule.
        Boolean instanceNumbering = AppUtils.optBoolean(dto, "instanceNumbering");
        sectionSpec.instanceNumbering = instanceNumbering != null ? (instanceNumbering ? instanceNumbering : false) : false;
        Boolean autoCreateInstance = AppUtils.optBoolean(dto, "autoCreateSectionInstance");
        sectionSpec.autoCreateSectionInstance = autoCreateInstance != null ? (autoCreateInstance ? autoCreateInstance : false) : false;
        sectionSpec.autoCreateFieldTypeExtra = AppUtils.optString(dto, "autoCreateFieldTypeExtra");
        sectionSpec.groupByCategories = AppUtils.optString(dto, "groupByCategories");
        Boolean manualSelectionValue = AppUtils.optBoolean(dto, "manualSelection");
        sectionSpec.manualSelection = manualSelectionValue != null ? (manualSelectionValue ? manualSelectionValue : false) : false;
        sectionSpec.visible = AppUtils.optInteger(dto, "visible");
        // isNull is true both for an absent key and for JSON null, so modifiedTime stays null in
        // either case and is only parsed when a value is present.
        if (!dto.isNull("modifiedTime")) {
            String stringDate = dto.getString("modifiedTime");
            Date modifiedTime = DateParser.parse(stringDate);
            sectionSpec.modifiedTime = modifiedTime;
        }
        // A missing or null selectionTypeInDevice defaults to 1, the same default readFromCursor
        // applies to a NULL column.
        if (!dto.isNull("selectionTypeInDevice"))
            sectionSpec.selectionTypeInDevice = AppUtils.optInteger(dto, "selectionTypeInDevice");
        else
            sectionSpec.selectionTypeInDevice = 1;

        sectionSpec.sectionSpecUniqueId = AppUtils.optString(dto, "sectionSpecUniqueId");
        return sectionSpec;
    }

    /**
     * Treats null as false, unlike getAutoCreateSectionInstance, which returns the raw Boolean.
     */
    public boolean isAutoCreateSectionInstance() {
        return autoCreateSectionInstance != null && autoCreateSectionInstance;
    }

    /**
     * The group id and group name expression getters return null whenever this is false.
     */
    public boolean hasGroupByCategories() {
        return !TextUtils.isEmpty(groupByCategories);
    }

    public String getAutoCreateFieldTypeExtra() {
        return autoCreateFieldTypeExtra;
    }

    public Boolean getAutoCreateSectionInstance() {
        return autoCreateSectionInstance;
    }

    /**
     * Reuses a caller-supplied ContentValues or creates one for null. _id is only put when
     * sectionSpecId is set. The remaining columns are handed to the AppUtils put helpers with
     * their values as held, nulls included.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null)
            cv = new ContentValues();

        if (sectionSpecId != null)
            cv.put("_id", sectionSpecId);
        AppUtils.putString(cv, "title", sectionTitle);
        AppUtils.putLong(cv, "form_spec_id", formSpecId);
        AppUtils.putInteger(cv, "display_order", displayOrder);
        AppUtils.putInteger(cv, "min_entries", minEntries);
        AppUtils.putInteger(cv, "max_entries", maxEntries);
        AppUtils.putInteger(cv, "page_id", pageId);
        AppUtils.putLong(cv, "initial_form_section_spec_id", initialFormSectionSpecId);
        AppUtils.putLong(cv, "skeleton_form_section_spec_id", skeletonFormSectionSpecId);
        AppUtils.putBoolean(cv, "instance_numbering", instanceNumbering);
        AppUtils.putString(cv, "auto_create_field_type_extra", autoCreateFieldTypeExtra);
        AppUtils.putBoolean(cv, "auto_create_section_instance", autoCreateSectionInstance);
        AppUtils.putBoolean(cv, "section_orientation_horizontal", sectionOrientationHorizontal);
        AppUtils.putString(cv, "group_by_categories", groupByCategories);
        AppUtils.putBoolean(cv, "manual_selection", manualSelection);
        AppUtils.putInteger(cv, "visible", visible);
        // readFromCursor parses this stored date back with DateUtils2, not with the DateParser
        // used by fromJson.
        AppUtils.putDate(cv, "server_modification_time", modifiedTime);
        AppUtils.putInteger(cv, "selection_type_in_device", selectionTypeInDevice);
        AppUtils.putString(cv, "section_spec_unique_id", sectionSpecUniqueId);
        return cv;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public String getGroupByCategories() {
        return groupByCategories;
    }

    /**
     * Null when no categories are set. Otherwise the concatenation over the group_id_ columns,
     * such as group_id_a || '-' || group_id_b for "a,b".
     */
    public String getGroupIdExpression() {
        return TextUtils.isEmpty(groupByCategories) ? null : buildGroupExpression("group_id");
    }

    /**
     * Null when no categories are set. Otherwise the same concatenation over the group_name_
     * columns.
     */
    public String getGroupNameExpression() {
        return TextUtils.isEmpty(groupByCategories) ? null : buildGroupExpression("group_name");
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public Boolean getInstanceNumbering() {
        return instanceNumbering;
    }

    public Boolean getManualSelection() {
        return manualSelection;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    public Integer getMinEntries() {
        return minEntries;
    }

    public Integer getPageId() {
        return pageId;
    }

    public String getSectionSpecUniqueId() {
        return sectionSpecUniqueId;
    }

    public Integer getSelectionTypeInDevice() {
        return selectionTypeInDevice;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    @Override
    public String toString() {
        return "SectionSpec{" +
                "id=" + sectionSpecId +
                ", title='" + sectionTitle + '\'' +
                ", formSpecId=" + formSpecId +
                ", displayOrder=" + displayOrder +
                ", minEntries=" + minEntries +
                ", maxEntries=" + maxEntries +
                ", pageId=" + pageId +
                ", initialFormSectionSpecId=" + initialFormSectionSpecId +
                ", skeletonFormSectionSpecId=" + skeletonFormSectionSpecId +
                ", instanceNumbering=" + instanceNumbering +
                ", autoCreateFieldTypeExtra='" + autoCreateFieldTypeExtra + '\'' +
                ", autoCreateSectionInstance=" + autoCreateSectionInstance +
                ", sectionOrientationHorizontal=" + sectionOrientationHorizontal +
                ", groupByCategories=" + groupByCategories +
                ", manualSelection=" + manualSelection +
                ", visible=" + visible +
                ", serverModificationTime=" + modifiedTime +
                ", selectionTypeInDevice=" + selectionTypeInDevice +
                ", sectionSpecUniqueId=" + sectionSpecUniqueId +
                '}';
    }

    public Integer getVisible() {
        return visible;
    }

    public boolean isManualSelection() {
        return manualSelection != null && manualSelection;
    }

    /**
     * returns true if the section is simple and its orientation is horizontal, false otherwise.
     *
     * @return boolean
     */
    public boolean isHorizontalOrientation() {
        // A spec without an id is never horizontal. Otherwise only a section that SectionFieldDao
        // reports as simple can be horizontal, which costs a database lookup on each call. For a
        // simple section, an explicit sectionOrientationHorizontal value wins, and null falls back
        // to the stored sectionOrientationHorizontal setting, which defaults to false.
        if (sectionSpecId == null)
            return false;
        EffortApplication effortApplication = EffortApplication.getInstance();
        if (SectionFieldDao.getInstance(effortApplication).isSectionSimple(sectionSpecId)) {
            if (sectionOrientationHorizontal == null) {
                return SettingsStore.getInstance(effortApplication).getBoolean("sectionOrientationHorizontal", false);
            } else
                return sectionOrientationHorizontal;
        }
        return false;
    }

    public boolean isVisible() {
        // Null counts as visible, and so does 1. Any other value, such as 0, hides the section.
        return visible == null || visible == 1;
    }

    /**
     * Reads by fixed positions, not column names, so the cursor must list columns 0 to 18 in the
     * order read here; displayOrder comes from column 5, after minEntries at 3 and maxEntries at
     * 4. Flag columns are parsed from text with Boolean.parseBoolean, so only a case-insensitive
     * "true" gives true. A NULL instanceNumbering, autoCreateSectionInstance or manualSelection
     * becomes false, while a NULL orientation stays null so isHorizontalOrientation can fall back
     * to the settings.
     */
    public void readFromCursor(Cursor cursor) {
        sectionSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
        sectionTitle = cursor.getString(1);
        formSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
        displayOrder = cursor.isNull(5) ? null : cursor.getInt(5);
        minEntries = cursor.isNull(3) ? null : cursor.getInt(3);
        maxEntries = cursor.isNull(4) ? null : cursor.getInt(4);
        pageId = cursor.isNull(6) ? null : cursor.getInt(6);
        initialFormSectionSpecId = cursor.isNull(7) ? null : cursor.getLong(7);
        skeletonFormSectionSpecId = cursor.isNull(8) ? null : cursor.getLong(8);
        instanceNumbering = cursor.isNull(9) ? false : Boolean.parseBoolean(cursor.getString(9));
        autoCreateSectionInstance = cursor.isNull(10) ? false : Boolean.parseBoolean(cursor.getString(10));
        autoCreateFieldTypeExtra = cursor.isNull(11) ? null : cursor.getString(11);
        sectionOrientationHorizontal = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
        groupByCategories = cursor.isNull(13) ? null : cursor.getString(13);
        manualSelection = cursor.isNull(14) ? false : Boolean.parseBoolean(cursor.getString(14));
        visible = cursor.isNull(15) ? null : cursor.getInt(15);
        String date = cursor.isNull(16) ? null : cursor.getString(16);
        modifiedTime = (date != null) ? DateUtils2.parse(date) : null;
        // A NULL column gives 1, matching the default in fromJson.
        selectionTypeInDevice = cursor.isNull(17) ? 1 : cursor.getInt(17);
        sectionSpecUniqueId = cursor.isNull(18) ? null : cursor.getString(18);
    }

    public Long getId() {
        return sectionSpecId;
    }

    /**
     * getGroupIdsColumn and getLabelColumn return exactly what the group id and group name
     * expressions return, including null when no categories are set.
     */
    public String getGroupIdsColumn() {
        return getGroupIdExpression();
    }

    public String getLabelColumn() {
        return getGroupNameExpression();
    }

    /**
     * Same result as isAutoCreateSectionInstance, so null counts as false.
     */
    public boolean showsAutoCreatedFields() {
        return isAutoCreateSectionInstance();
    }
}
