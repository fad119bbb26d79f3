/*
 * Describes one section of a form layout, with its title, owning entity spec, display order, entry
 * limits, page and several flags. It builds a section from server JSON, writes it into
 * ContentValues for a local row, and reads it back from a Cursor. fromJson turns a missing or
 * false flag into false and always sets sectionOrientationHorizontal to false; populateFromCursor
 * likewise reads a NULL flag column as false. The cursor path reads fixed column positions, so the
 * query must select columns in the order that method expects.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Every field is boxed, so null marks a value the JSON or row lacked; the four boolean flags are
 * the exception and are never null after fromJson or populateFromCursor.
 */
public class SectionSpec2 implements Serializable {

    private Long sectionSpecId;
    private String sectionTitle;
    private Long entitySpecId;
    private Integer displayOrder;
    private Integer minEntries;
    private Integer maxEntries;
    private Integer pageId;
    private Long initialEntitySectionSpecId;
    private Long skeletonEntitySectionSpecId;
    private Boolean instanceNumbering;
    private String autoCreateFieldTypeExtra;
    private Boolean autoCreateSectionInstance;
    private Boolean sectionOrientationHorizontal;
    private String groupByCategories;
    private Boolean manualSelection;
    private Integer visible;

    public static SectionSpec2 fromJson(JSONObject jsonObject, Context applicationContext) {
        SectionSpec2 sectionSpec = new SectionSpec2();
        sectionSpec.sectionSpecId = AppUtils.getLongOrNull(jsonObject, "sectionSpecId");
        sectionSpec.sectionTitle = AppUtils.getStringOrNull(jsonObject, "sectionTitle");
        sectionSpec.entitySpecId = AppUtils.getLongOrNull(jsonObject, "entitySpecId");

        sectionSpec.displayOrder = AppUtils.getIntegerOrNull(jsonObject, "displayOrder");
        // The minimum and maximum entry counts come from the JSON keys minEntrys and maxEntrys.
        sectionSpec.minEntries = AppUtils.getIntegerOrNull(jsonObject, "minEntrys");
        sectionSpec.maxEntries = AppUtils.getIntegerOrNull(jsonObject, "maxEntrys");

        sectionSpec.pageId = AppUtils.getIntegerOrNull(jsonObject, "pageId");
        sectionSpec.initialEntitySectionSpecId = AppUtils.getLongOrNull(jsonObject, "initialEntitySectionSpecId");
        sectionSpec.skeletonEntitySectionSpecId = AppUtils.getLongOrNull(jsonObject, "skeletonEntitySectionSpecId");
        // The ternary maps null to false and keeps true: an object with no instanceNumbering key
        // yields false, and {"instanceNumbering":true} yields true. The same pattern is used for
        // autoCreateSectionInstance and manualSelection.
        Boolean instanceNumbering = AppUtils.getBooleanOrNull(jsonObject, "instanceNumbering");
        sectionSpec.instanceNumbering = instanceNumbering != null && instanceNumbering ? instanceNumbering : false;
        Boolean autoCreateSectionInstance = AppUtils.getBooleanOrNull(jsonObject, "autoCreateSectionInstance");
        sectionSpec.autoCreateSectionInstance = autoCreateSectionInstance != null && autoCreateSectionInstance ? autoCreateSectionInstance : false;
        sectionSpec.autoCreateFieldTypeExtra = AppUtils.getStringOrNull(jsonObject, "autoCreateFieldTypeExtra");
        // Not read from JSON: a spec built here always has this flag false, and only
        // populateFromCursor can set it true.
        sectionSpec.sectionOrientationHorizontal = false;
        sectionSpec.groupByCategories = AppUtils.getStringOrNull(jsonObject, "groupByCategories");
        Boolean manualSelection = AppUtils.getBooleanOrNull(jsonObject, "manualSelection");
        sectionSpec.manualSelection = manualSelection != null && manualSelection ? manualSelection : false;
        // Unlike the flags, visible stays null when the key is absent.
        sectionSpec.visible = AppUtils.getIntegerOrNull(jsonObject, "visible");
        return sectionSpec;
    }

    public String getAutoCreateFieldTypeExtra() {
        return autoCreateFieldTypeExtra;
    }

    public Boolean getAutoCreateSectionInstance() {
        return autoCreateSectionInstance;
    }

    /**
     * Fills the given ContentValues, or a new one when it is null. _id is put only when
     * sectionSpecId is known, so a spec without an id yields values with no _id entry. Column
     * names differ from the JSON keys; for example, sectionTitle is stored as title.
     */
    public ContentValues toContentValues(ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues();
        }
        if (sectionSpecId != null) {
            cv.put("_id", sectionSpecId);
        }
        AppUtils.putStringValue(cv, "title", sectionTitle);
        AppUtils.putLongValue(cv, "entity_spec_id", entitySpecId);
        AppUtils.putIntegerValue(cv, "display_order", displayOrder);
        AppUtils.putIntegerValue(cv, "min_entries", minEntries);
        AppUtils.putIntegerValue(cv, "max_entries", maxEntries);
        AppUtils.putIntegerValue(cv, "page_id", pageId);
        AppUtils.putLongValue(cv, "initial_entity_section_spec_id", initialEntitySectionSpecId);
        AppUtils.putLongValue(cv, "skeleton_entity_section_spec_id", skeletonEntitySectionSpecId);
        // Boolean flags are written through putBooleanValue, and populateFromCursor reads them
        // back with Boolean.parseBoolean on the column text.
        AppUtils.putBooleanValue(cv, "instance_numbering", instanceNumbering);
        AppUtils.putStringValue(cv, "auto_create_field_type_extra", autoCreateFieldTypeExtra);
        AppUtils.putBooleanValue(cv, "auto_create_section_instance", autoCreateSectionInstance);
        AppUtils.putBooleanValue(cv, "section_orientation_horizontal", sectionOrientationHorizontal);
        AppUtils.putStringValue(cv, "group_by_categories", groupByCategories);
        AppUtils.putBooleanValue(cv, "manual_selection", manualSelection);
        AppUtils.putIntegerValue(cv, "visible", visible);
        return cv;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public Long getEntitySpecId() {
        return entitySpecId;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public Boolean getInstanceNumbering() {
        return instanceNumbering;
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

    public String getSectionTitle() {
        return sectionTitle;
    }

    public Integer getVisible() {
        return visible;
    }

    /**
     * Column positions: 0 id, 1 title, 2 entity spec id, 3 minimum entries, 4 maximum entries, 5
     * display order, 6 page id, 7 and 8 the initial and skeleton section spec ids, 9 to 15 the
     * flags, auto-create extra text, group-by categories and visible. The cursor must already be
     * positioned on a row.
     */
    public void populateFromCursor(Cursor c) {
        sectionSpecId = c.isNull(0) ? null : c.getLong(0);
        sectionTitle = c.getString(1);
        entitySpecId = c.isNull(2) ? null : c.getLong(2);
        displayOrder = c.isNull(5) ? null : c.getInt(5);
        minEntries = c.isNull(3) ? null : c.getInt(3);
        maxEntries = c.isNull(4) ? null : c.getInt(4);
        pageId = c.isNull(6) ? null : c.getInt(6);
        initialEntitySectionSpecId = c.isNull(7) ? null : c.getLong(7);
        skeletonEntitySectionSpecId = c.isNull(8) ? null : c.getLong(8);
        // Flag columns are read as text: NULL gives false, and Boolean.parseBoolean returns true
        // only for "true" in any letter case, so a stored "1" reads as false.
        instanceNumbering = c.isNull(9) ? false : Boolean.parseBoolean(c.getString(9));
        autoCreateSectionInstance = c.isNull(10) ? false : Boolean.parseBoolean(c.getString(10));
        autoCreateFieldTypeExtra = c.isNull(11) ? null : c.getString(11);
        sectionOrientationHorizontal = c.isNull(12) ? false : Boolean.parseBoolean(c.getString(12));
        groupByCategories = c.isNull(13) ? null : c.getString(13);
        manualSelection = c.isNull(14) ? false : Boolean.parseBoolean(c.getString(14));
        visible = c.isNull(15) ? null : c.getInt(15);
    }

    /**
     * Only title and autoCreateFieldTypeExtra are quoted; all other values print bare, with null
     * as the word null.
     */
    @Override
    public String toString() {
        return "SectionSpec{" +
                "id=" + sectionSpecId +
                ", title='" + sectionTitle + '\'' +
                ", entitySpecId=" + entitySpecId +
                ", displayOrder=" + displayOrder +
                ", minEntries=" + minEntries +
                ", maxEntries=" + maxEntries +
                ", pageId=" + pageId +
                ", initialEntitySectionSpecId=" + initialEntitySectionSpecId +
                ", skeletonEntitySectionSpecId=" + skeletonEntitySectionSpecId +
                ", instanceNumbering=" + instanceNumbering +
                ", autoCreateFieldTypeExtra='" + autoCreateFieldTypeExtra + '\'' +
                ", autoCreateSectionInstance=" + autoCreateSectionInstance +
                ", sectionOrientationHorizontal=" + sectionOrientationHorizontal +
                ", groupByCategories=" + groupByCategories +
                ", manualSelection=" + manualSelection +
                ", visible=" + visible +
                '}';
    }
}
