/*
 * Models one row of the form_items SQLite table and holds the static queries that build, search,
 * count and delete those rows while a form is filled in. Rows come in kinds told apart by
 * item_type; the builders here create 5 as group headers, 6 as section instances and 7 as section
 * fields, each linked to its parent through view ids. saveItem writes through toContentValues and
 * loadFromCursor reads back in COLUMNS order, so both must follow createTable's columns. Formula
 * inputs flow buildValueMap → putFormulaValues → putFormulaValue → getLinkedFieldValue, with specs
 * cached on the FormController, while matchesCriteria, evaluateVisibility and
 * computeBackgroundColor derive visibility and colour from criteria.
 */
package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.LocalizeFormFieldDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeGroupDao;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.HomeScreenIconDao;
import in.dorsanex.effortplus.dao.LocationsDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.AutoFillMappingStore;
import in.dorsanex.effortplus.dao.AutoFillSpecDao;
import in.dorsanex.effortplus.dao.PromotionFormSpecDao;
import in.dorsanex.effortplus.dao.RichTextFieldDao;
import in.dorsanex.effortplus.dao.RichTextFieldStore;
import in.dorsanex.effortplus.dao.FormAutoFillFieldDao;
import in.dorsanex.effortplus.dao.FormAutoFillSectionDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkFormAutoFillMappingStore;
import in.dorsanex.effortplus.dao.WorkFormAutoFillSpecStore;
import in.dorsanex.effortplus.dao.WorkReassignmentStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.a4.ExprLexer;
import in.dorsanex.effortplus.a4.ExprNameCollector;
import in.dorsanex.effortplus.a4.ExprParser;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.model.FormFieldColorDependencyCriteria;
import in.dorsanex.effortplus.model.CustomEntityDto;
import in.dorsanex.effortplus.model.LocalizeFormFieldsConfiguration;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.effortplus.model.JobFormAutoFillFieldMapping;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.JobFormAutoFillSpecDto;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec2;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpec;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.StringFieldsHolder;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.StartWorkStopWorkLocation;
import in.dorsanex.effortplus.model.TabItem;
import in.dorsanex.effortplus.model.VisibilityCriteria;
import in.dorsanex.effortplus.model.WorkFormAutoFillFieldMappingSpecDto;
import in.dorsanex.effortplus.model.WorkFormAutoFillSpecDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

public class FormItem {
    /**
     * Projection used by each query here that loads whole rows. loadFromCursor reads by position,
     * so index 0 is view_id, 19 display_order, 44 dirty and 58 section_autocopy_field; a column
     * added or moved here must be added or moved there too. The order differs from createTable in
     * the two dependency columns, which does not matter because a cursor follows this projection,
     * not the table layout.
     */
    private static final String[] COLUMNS = {"view_id", "form_item_view_id", "section_group_view_id", "instance_view_id",
            "item_type", "field_spec_id", "section_spec_id", "group_spec_id", "page_spec_id", "local_value",
            "remote_value", "display_value", "proposed_media_path", "mime_type", "orientation", "is_captured",
            "page_id", "section_group_ids", "section_instance_id", "display_order", "is_expanded",
            "is_editable_through_spec", "is_visible_through_spec", "is_mandatory_through_spec",
            "has_dependency_criteria", "dependency_type", "is_visible_through_dependency",
            "is_editable_through_dependency", "is_mandatory_through_dependency", "selector", "type",
            "can_pick_from_gallery", "is_phone_number_verified", "has_direct_background_color_criteria",
            "has_indirect_background_color_criteria", "background_color_selector", "background_color",
            "value_when_background_color_was_evaluated", "is_remote_field", "affects_remote_fields",
            "field_spec_unique_id", "is_read_only", "is_auto_create_entity_field", "error", "dirty",
            "target_field_expression_1", "target_field_expression_2", "label_font_spec_id", "field_font_spec_id",
            "pick_emps_from_groups", "computed", "default_field", "function_field", "function_name", "formula",
            "dependent_on_selectors", "custom_field_label_name", "is_static_field", "section_autocopy_field"};
    /**
     * Dependency type copied from the first visibility criterion by loadDependencyCriteria.
     */
    private Integer dependencyType;
    /**
     * Selector by which formulas and criteria address this field. Selectors starting with S belong
     * to section fields and are looked up together with a section instance id (findItemBySelector,
     * updateBackgroundColor).
     */
    private String selector;
    /**
     * Field type code that most dispatch in this class switches on; null on rows that are not
     * fields, which isEditableItem treats as editable.
     */
    private Integer type;
    private String backgroundColorSelector;
    private String backgroundColor;
    /**
     * Snapshot of remoteValue taken by computeBackgroundColor; isRemoteValueChanged compares
     * against it to tell whether the current colour is stale.
     */
    private String valueWhenBackgroundColorWasEvaluated;
    /**
     * Selectors of the two fields a direct colour criterion may read its bounds from, set by
     * loadBackgroundColorCriteria; getItemsByExpressionSelector matches rows through these
     * columns.
     */
    private String targetFieldExpression1;
    private String targetFieldExpression2;
    private Long labelFontSpecId;
    private Long fieldFontSpecId;
    private String pickEmpsFromGroups;
    private Boolean computed;
    private Integer viewId;
    private Boolean defaultField;
    private Integer formItemViewId;
    private Boolean functionField;
    private Integer sectionGroupViewId;
    private String functionName;
    private Integer instanceViewId;
    private String formula;
    /**
     * Kind of row; every query filters on it and applyViewTags throws for values outside 0 to 7.
     */
    private int itemType;
    /**
     * Quoted, comma-joined selectors this item's visibility depends on, built by
     * loadDependencyCriteria and searched as quoted text by getDependentItems.
     */
    private String dependentOnSelectors;
    private Long fieldSpecId;
    private String customFieldLabelName;
    private String fieldSpecUniqueId;
    private Boolean staticField;
    /**
     * Spec cached by getFieldSpec. toTypedValue and putFormulaValue read this field directly, so
     * getFieldSpec must have run on this item before them.
     */
    private FieldSpec fieldSpec;
    private Boolean sectionAutocopyField;
    private Long sectionSpecId;
    private int displayOrder;
    /**
     * Spec cached by getSectionSpec; it is overwritten from the controller cache on every call,
     * not only when null.
     */
    private SectionSpec sectionSpec;
    private String error;
    private Long groupSpecId;
    /**
     * Position index kept only in memory; it is not in COLUMNS, so saving, loading and the
     * saveState/restoreState round trip all drop it.
     */
    private int fieldIndex;
    private FormField groupSpec;
    private Long pageSpecId;
    /**
     * Names referenced by the formula, filled once by getFieldsUsedInFormula and reused
     * afterwards.
     */
    private Set<String> fieldsUsedInFormula;
    private TabItem pageSpec;
    /**
     * Id-typed fields keep the referenced local record id here (see createFieldValue and
     * toTypedValue), while other fields keep their text in remoteValue.
     */
    private String localValue;
    private String remoteValue;
    private String displayValue;
    private String proposedMediaPath;
    private String mimeType;
    private String orientation;
    private boolean captured;
    private int pageId;
    /**
     * Group key text shared by a group header row and its instance and field rows; the group
     * queries match it as exact text.
     */
    private String sectionGroupIds;
    private Integer sectionInstanceId;
    /**
     * Defaults for a fresh item. loadFromCursor uses its own defaults for NULL columns, which
     * differ for is_mandatory_through_spec (false there) and has_dependency_criteria (true there).
     */
    private boolean expanded = true;
    private boolean editableThroughSpec = true;
    private boolean visibleThroughSpec = true;
    private boolean mandatoryThroughSpec = true;
    private boolean hasDependencyCriteria = false;
    private boolean visibleThroughDependency = true;
    private boolean editableThroughDependency = true;
    private boolean mandatoryThroughDependency = false;
    private boolean canPickFromGallery = false;
    private boolean phoneNumberVerified = false;
    private boolean hasDirectBackgroundColorCriteria = false;
    private boolean hasIndirectBackgroundColorCriteria = false;
    private boolean remoteField = false;
    private boolean affectsRemoteFields = false;
    private boolean readOnly = false;
    private boolean autoCreateEntityField = false;
    /**
     * Written to the NOT NULL dirty column, so every saved row carries a value; like the other
     * flags it is read back with Boolean.parseBoolean.
     */
    private boolean dirty = false;

    /**
     * Reads a field of the employee with local id employeeId. Selectors starting with E name an
     * employee field by number, so E6 reads field 6; any other selector is read from the customer
     * the employee's customer key resolves to. Returns null when the employee or the customer is
     * missing, and a non-numeric suffix after E makes Integer.parseInt throw
     * NumberFormatException.
     */
    private Object getEmployeeFieldValue(FormController controller, long employeeId, String selector) {
        EmployeeDao employeesDao = EmployeeDao.getInstance(controller.getApplicationContext());
        CustomerRepository customersDao = CustomerRepository.getInstance(controller.getApplicationContext());
        Employee employee = employeesDao.getEmployee(employeeId);
        if (employee == null) {
            return null;
        }
        if (selector.startsWith("E")) {
            int fieldNumber = Integer.parseInt(selector.substring(1));
            // Field 6 holds another employee's id, so that employee's name is returned instead of
            // the raw id.
            if (fieldNumber == 6) {
                return employeesDao.getEmployeeNameById(employee.getFieldValue(fieldNumber));
            }
            // Field 25 ignores the employee passed in and returns the name of the employee whose
            // id SettingsStore holds.
            if (fieldNumber == 25) {
                return employeesDao.getEmployeeNameById(String.valueOf(
                        SettingsStore.getInstance(EffortApplication.getInstance().getApplicationContext()).getEmployeeId()));
            }
            return employee.getFieldValue(fieldNumber);
        }
        // Non-E selectors go through the employee's customer key; with no matching customer the
        // result is null.
        Long customerId = customersDao.findCustomerId(employee.getCustomerKey());
        if (customerId != null) {
            return getCustomerFieldValue(controller, customerId, selector);
        }
        return null;
    }

    /**
     * Returns the first section field row (item type 7) of the section whose local_value equals
     * localValue, or null. The sort order decides which row wins when several instances hold the
     * same value: by upper-cased display value or by instance number. A null localValue becomes
     * the text null through String.valueOf and so matches only that literal.
     */
    public static FormItem findSectionItemByLocalValue(SQLiteDatabase database, long sectionSpecId,
                                                       boolean orderByDisplayValue, String localValue) {
        String orderBy = orderByDisplayValue ? "UPPER(display_value)" : "section_instance_id";
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND local_value = ?",
                new String[]{String.valueOf(localValue)}, null, null, orderBy);
        FormItem item;
        if (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        } else {
            item = null;
        }
        cursor.close();
        return item;
    }

    /**
     * Tests one visibility criterion against a field value. The actual value is overrideValue when
     * non-empty, otherwise the field's remote value; id-typed fields are then replaced by names,
     * and both sides are compared lower-cased. The criterion's field type picks a comparison
     * family and its condition number the test; any pair not handled returns false, as does a null
     * criterion or, apart from the emptiness conditions 23 and 24, an empty side.
     */
    public static boolean matchesCriteria(int itemType, int fieldType, FormField fieldValue, VisibilityCriteria criteria,
                                          String overrideValue) {
        FieldValueSpecDao optionsDao = FieldValueSpecDao.getInstance(EffortApplication.getInstance());
        SectionFieldValueStore sectionFieldValueStore = SectionFieldValueStore.getInstance(EffortApplication.getInstance());
        if (criteria == null) {
            return false;
        }
        String expected = criteria.getValue();
        String actual;
        // An empty override counts as absent, so the stored remote value is used instead.
        if (!TextUtils.isEmpty(overrideValue)) {
            actual = overrideValue;
        } else if (fieldValue != null) {
            actual = fieldValue.getRemoteValue();
        } else {
            actual = null;
        }
        // Id-based values are compared by their names
        if (fieldValue != null && !TextUtils.isEmpty(fieldValue.getLocalValue())) {
            // Type 7 and 14 resolve one id through EntityDao, 17 holds several ids whose names are
            // joined with a comma and space, and 15 resolves an employee name; the "" + prefix
            // turns a missing name into the text null, which is then compared like any other
            // value.
            if (fieldType != 7) {
                if (fieldType != 17) {
                    if (fieldType != 14) {
                        if (fieldType == 15) {
                            actual = "" + EmployeeDao.getInstance(EffortApplication.getInstance())
                                    .getEmployeeName(Long.parseLong(fieldValue.getLocalValue()));
                        }
                    } else {
                        actual = "" + EntityDao.getInstance(EffortApplication.getInstance())
                                .getName(Long.parseLong(fieldValue.getLocalValue()));
                    }
                } else {
                    actual = TextUtils.join(", ", EntityDao.getInstance(EffortApplication.getInstance())
                            .getNames(fieldValue.getLocalValue()));
                }
            } else {
                actual = "" + EntityDao.getInstance(EffortApplication.getInstance())
                        .getEntityName(Long.parseLong(fieldValue.getLocalValue()));
            }
        }
        // Conditions 23 and 24 are emptiness tests honoured here only for field types 5, 6, 7, 14,
        // 15 and 17: 23 matches when the actual value is empty, 24 when it is not. Every other
        // combination needs both sides non-empty to continue, so a blank field never matches a
        // numeric or text test.
        int criteriaFieldType = criteria.getFieldType();
        if (criteriaFieldType != 5 && criteriaFieldType != 6 && criteriaFieldType != 7 && criteriaFieldType != 14
                && criteriaFieldType != 15 && criteriaFieldType != 17
                || criteria.getCondition().intValue() != 23 && criteria.getCondition().intValue() != 24) {
            if (TextUtils.isEmpty(actual) || TextUtils.isEmpty(expected)) {
                return false;
            }
        } else {
            if (criteria.getCondition().intValue() == 23) {
                return TextUtils.isEmpty(actual);
            }
            if (criteria.getCondition().intValue() == 24) {
                return !TextUtils.isEmpty(actual);
            }
        }
        Locale locale = Locale.ENGLISH;
        String actualLower = actual.toLowerCase(locale);
        String expectedLower = expected.toLowerCase(locale);
        // The nested negated tests below pick the family by criteria field type: text types 1, 8,
        // 9 and 10 at the very end, numbers 2 and 16, dates 3 and 11, comma lists 5, 6, 7, 14, 15,
        // 17 and 24, and type 4 with conditions 19 and 20; any other type returns false.
        if (criteriaFieldType != 1 && criteriaFieldType != 8 && criteriaFieldType != 9 && criteriaFieldType != 10) {
            if (criteriaFieldType != 2 && criteriaFieldType != 16) {
                if (criteriaFieldType != 3 && criteriaFieldType != 11) {
                    if (criteriaFieldType != 5 && criteriaFieldType != 6 && criteriaFieldType != 7
                            && criteriaFieldType != 14 && criteriaFieldType != 15 && criteriaFieldType != 17
                            && criteriaFieldType != 24) {
                        // Type 4 matches condition 19 when the actual text is true and condition
                        // 20 when it is false, ignoring case; every other type or condition
                        // reaching this test returns false.
                        if (criteriaFieldType != 4 || (criteria.getCondition().intValue() == 19
                                ? !actualLower.equalsIgnoreCase("True")
                                : criteria.getCondition().intValue() != 20 || !actualLower.equalsIgnoreCase("False"))) {
                            return false;
                        }
                    } else {
                        // Both sides are comma lists. For types 5 and 6 each part is an option id
                        // that is turned into a name first, taken from the section value store for
                        // section item types or from FieldValueSpecDao otherwise.
                        String[] expectedParts = expectedLower.split(",");
                        ArrayList expectedItems = new ArrayList<>();
                        String[] actualParts = actualLower.split(",");
                        ArrayList actualItems = new ArrayList<>();
                        for (int index = 0; index < expectedParts.length; index++) {
                            if (criteriaFieldType != 5 && criteriaFieldType != 6) {
                                expectedItems.add(expectedParts[index]);
                            } else if (itemType != 1 && itemType != 3 && itemType != 4) {
                                expectedItems.add(sectionFieldValueStore.getName(Long.parseLong(expectedParts[index].trim())));
                            } else {
                                expectedItems.add(optionsDao.getName(Long.valueOf(Long.parseLong(expectedParts[index].trim()))));
                            }
                        }
                        for (int index = 0; index < actualParts.length; index++) {
                            if (criteriaFieldType != 5 && criteriaFieldType != 6) {
                                actualItems.add(actualParts[index]);
                            } else if (itemType != 1 && itemType != 3 && itemType != 4) {
                                actualItems.add(sectionFieldValueStore.getName(Long.parseLong(actualParts[index].trim())));
                            } else {
                                actualItems.add(optionsDao.getName(Long.valueOf(Long.parseLong(actualParts[index].trim()))));
                            }
                        }
                        // Counts every equal pair after trimming, so expected red, blue against
                        // actual Blue gives one match; duplicate entries on either side can add
                        // more than one.
                        int matches = 0;
                        for (int actualIndex = 0; actualIndex < actualItems.size(); actualIndex++) {
                            for (int expectedIndex = 0; expectedIndex < expectedItems.size(); expectedIndex++) {
                                if (((String) actualItems.get(actualIndex)).trim()
                                        .equalsIgnoreCase(((String) expectedItems.get(expectedIndex)).trim())) {
                                    matches++;
                                }
                            }
                        }
                        // Condition 21 matches when at least one pair matched, 22 when none did;
                        // for any other condition matched stays false.
                        boolean matched = criteria.getCondition().intValue() == 21 ? matches > 0
                                : criteria.getCondition().intValue() == 22 && matches == 0;
                        // Conditions other than 21 and 22 end here with matched, which is false,
                        // except that 23 with at least one match and 24 with none fall through to
                        // return true. Only type 24 reaches this point with 23 or 24, since the
                        // other list types settled those conditions earlier.
                        if (criteria.getCondition().intValue() == 23 ? matches <= 0
                                : criteria.getCondition().intValue() != 24 || matches != 0) {
                            return matched;
                        }
                    }
                } else if (criteria.getCondition().intValue() != 12 && criteria.getCondition().intValue() != 13
                        && criteria.getCondition().intValue() != 15 && criteria.getCondition().intValue() != 16) {
                    // Condition 14 is an inclusive range: the expected text holds the from and to
                    // values separated by a comma, parsed as dates for type 3 or date-times for
                    // type 11, and the actual value must lie between them with both bounds
                    // included.
                    if (criteria.getCondition().intValue() != 14) {
                        return false;
                    }
                    Date actualDate;
                    Date fromDate;
                    Date toDate;
                    if (criteriaFieldType == 3) {
                        actualDate = AppUtils.parseDate(actualLower);
                        String[] range = expectedLower.split(",");
                        fromDate = AppUtils.parseDate(range[0]);
                        toDate = AppUtils.parseDate(range[1]);
                    } else if (criteriaFieldType == 11) {
                        actualDate = AppUtils.parseDateTime(actualLower);
                        String[] range = expectedLower.split(",");
                        fromDate = AppUtils.parseDateTime(range[0]);
                        toDate = AppUtils.parseDateTime(range[1]);
                    } else {
                        toDate = null;
                        fromDate = null;
                        actualDate = null;
                    }
                    if (actualDate.compareTo(fromDate) < 0 || actualDate.compareTo(toDate) > 0) {
                        return false;
                    }
                } else {
                    // Conditions 12, 13, 15 and 16 compare one parsed date: 12 matches when the
                    // actual value is after the expected one, 13 when before, 15 when equal and 16
                    // when different.
                    Date actualDate;
                    Date expectedDate;
                    if (criteriaFieldType == 3) {
                        actualDate = AppUtils.parseDate(actualLower);
                        expectedDate = AppUtils.parseDate(expectedLower);
                    } else if (criteriaFieldType == 11) {
                        actualDate = AppUtils.parseDateTime(actualLower);
                        expectedDate = AppUtils.parseDateTime(expectedLower);
                    } else {
                        expectedDate = null;
                        actualDate = null;
                    }
                    if (criteria.getCondition().intValue() == 12 ? !actualDate.after(expectedDate)
                            : criteria.getCondition().intValue() == 13 ? !actualDate.before(expectedDate)
                            : criteria.getCondition().intValue() == 15 ? !actualDate.equals(expectedDate)
                            : criteria.getCondition().intValue() != 16 || actualDate.equals(expectedDate)) {
                        return false;
                    }
                }
            } else if (criteria.getCondition().intValue() == 6
                    ? !(Double.parseDouble(actualLower) < Double.parseDouble(expectedLower))
                    : criteria.getCondition().intValue() == 7
                    ? !(Double.parseDouble(actualLower) >= Double.parseDouble(expectedLower))
                    : criteria.getCondition().intValue() == 8
                    ? !(Double.parseDouble(actualLower) <= Double.parseDouble(expectedLower))
                    : criteria.getCondition().intValue() == 9
                    ? Double.parseDouble(actualLower) != Double.parseDouble(expectedLower)
                    : criteria.getCondition().intValue() == 10
                    ? Double.parseDouble(actualLower) == Double.parseDouble(expectedLower)
                    : criteria.getCondition().intValue() != 11
                    || !(Double.parseDouble(actualLower) > Double.parseDouble(expectedLower))) {
                return false;
            }
        } else if (criteria.getCondition().intValue() == 1 ? !actualLower.equalsIgnoreCase(expectedLower)
                : criteria.getCondition().intValue() == 2 ? actualLower.indexOf(expectedLower) == -1
                : criteria.getCondition().intValue() == 3 ? actualLower.indexOf(expectedLower) != -1
                : criteria.getCondition().intValue() == 4 ? !actualLower.startsWith(expectedLower)
                : criteria.getCondition().intValue() != 5 || !actualLower.endsWith(expectedLower)) {
            return false;
        }
        // Reached only when the test chosen above passed.
        return true;
    }

    /**
     * Reads the field addressed by selector from list item listItemId and caches the result on the
     * controller under the id and selector. A cached null reads the same as a miss, so items
     * without a value are fetched again on every call. Returns null when the list item or its
     * stored field is missing.
     */
    private Object getListItemFieldValue(FormController controller, long listItemId, String selector) {
        Object cached = controller.getFieldValue(listItemId, selector);
        if (cached != null) {
            return cached;
        }
        EntityRecord listItem = EntityDao.getInstance(controller.getApplicationContext()).getListItem(listItemId);
        if (listItem == null) {
            return null;
        }
        // The list item's own entity spec is needed to turn the selector into a field spec id and
        // a field type.
        EntityFieldSpec itemFieldSpec = controller.getFieldInfo(listItem.getEntitySpecId(), selector);
        AssignmentRecord itemField = EntityFieldDao.getInstance(controller.getApplicationContext())
                .getField(listItemId, itemFieldSpec.getFieldSpecId());
        if (itemField == null) {
            return null;
        }
        // The stored local/remote pair is converted by toTypedValue according to the list field's
        // type.
        Object value = toTypedValue(itemFieldSpec.getType(), itemField.getLocalValue(), itemField.getRemoteValue());
        controller.putValue(listItemId, selector, value);
        return value;
    }

    /**
     * Builds one StringFieldsHolder per section instance from three fields whose unique ids are
     * map entries 14, 15 and 16: entry 14 fills the first text with its local value, entry 15 the
     * third text with its remote value, and any other returned row the second text with its local
     * value. Instances are visited by number from 1 to the count of instance rows, so numbers are
     * expected to run without gaps; an instance without these fields still adds an empty holder,
     * keeping list positions aligned with instance numbers.
     */
    public static List<StringFieldsHolder> getMappedPrimaryRows(HashMap<Integer, String> map, SQLiteDatabase database,
                                                        long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN (?, ?, ?)",
                    new String[]{String.valueOf(map.get(14)), String.valueOf(map.get(15)), String.valueOf(map.get(16))},
                    null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals(map.get(14))) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals(map.get(15))) {
                    row.setThirdText(item.getRemoteValue());
                    continue;
                }
                row.setSecondText(item.getLocalValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * Same per-instance building as getMappedPrimaryRows with three fixed unique ids: the first
     * listed fills the first text from its local value, the second the third text from its remote
     * value, and the remaining one the second text from its local value.
     */
    public static List<StringFieldsHolder> getStandardRows(SQLiteDatabase database, long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN ('110de3a5-2b3d-46bc-aa05-53821f2222d8', '7574d995-ba4b-4443-a6e6-86abcdb6186b', 'ca869d28-2cdd-4f60-a72f-76539c016105')",
                    null, null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals("110de3a5-2b3d-46bc-aa05-53821f2222d8")) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("7574d995-ba4b-4443-a6e6-86abcdb6186b")) {
                    row.setThirdText(item.getRemoteValue());
                    continue;
                }
                row.setSecondText(item.getLocalValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * Writes color to every row whose indirect colour criterion points at selector
     * (background_color_selector, set by loadBackgroundColorCriteria) and then to the field
     * itself. Only the second update is limited to sectionInstanceId, and only for section
     * selectors starting with S; a form-level selector updates all rows carrying it.
     */
    public static void updateBackgroundColor(FormController controller, String selector, String color,
                                             Integer sectionInstanceId) {
        SQLiteDatabase database = controller.getDatabase();
        database.execSQL("UPDATE form_items SET background_color = ? WHERE background_color_selector = ?",
                new String[]{color, selector});
        if (selector.startsWith("S")) {
            database.execSQL("UPDATE form_items SET background_color = ? WHERE selector = ? AND section_instance_id = ?",
                    new String[]{color, selector, String.valueOf(sectionInstanceId)});
        } else {
            database.execSQL("UPDATE form_items SET background_color = ? WHERE selector = ?",
                    new String[]{color, selector});
        }
    }

    /**
     * Same row layout as getStandardRows over a different fixed set of three unique ids.
     */
    public static List<StringFieldsHolder> getAlternateRows(SQLiteDatabase database, long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN ('98e87053-cfeb-4422-ba5e-4c895012a872', '50d46eb2-ea0f-461b-bad5-51ad5040483a', 'e8e51bef-26e1-4939-83f4-b6b17870f0da')",
                    null, null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals("98e87053-cfeb-4422-ba5e-4c895012a872")) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("50d46eb2-ea0f-461b-bad5-51ad5040483a")) {
                    row.setThirdText(item.getRemoteValue());
                    continue;
                }
                row.setSecondText(item.getLocalValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * Compares local and remote values only; TextUtils.equals treats two nulls as equal, so two
     * empty items match. copyValues copies exactly these two values.
     */
    public static boolean haveSameValues(FormItem first, FormItem second) {
        return TextUtils.equals(first.getLocalValue(), second.getLocalValue())
                && TextUtils.equals(first.getRemoteValue(), second.getRemoteValue());
    }

    /**
     * Per-instance rows like getStandardRows with another layout: the first fixed id fills the
     * first text and the second fills the second text, both from local values, and the remaining
     * id fills the third text from its remote value.
     */
    public static List<StringFieldsHolder> loadRecordsByFixedIdSetC(SQLiteDatabase database, long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN ('45fa6a04-68fa-42bf-89c3-a8f8a5847a38', '8525250a-0d5f-468f-965f-64a69c6a7ae3', 'ae606607-3eb8-4666-8b48-9f473fcc6a80')",
                    null, null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals("45fa6a04-68fa-42bf-89c3-a8f8a5847a38")) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("8525250a-0d5f-468f-965f-64a69c6a7ae3")) {
                    row.setSecondText(item.getLocalValue());
                    continue;
                }
                row.setThirdText(item.getRemoteValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * Produces the text shown for other's value, choosing the lookup by other's field type. Types
     * 3, 4, 11 and 19 return the remote value as is; types 7, 14, 15, 17, 25 and 32 resolve local
     * ids to names and return null when the local value is empty or item's type does not qualify;
     * any other type returns other's display value. Returns null when other is null.
     */
    public static String formatDisplayValue(FormController controller, FormItem item, FormItem other, String uniqueId,
                                            Long listFieldSpecId) {
        if (other == null) {
            return null;
        }
        int otherType = other.getType();
        if (otherType != 3 && otherType != 4) {
            if (otherType == 7) {
                if (!TextUtils.isEmpty(other.getLocalValue())) {
                    return String.valueOf(EntityDao.getInstance(controller.getApplicationContext())
                            .getEntityName(Long.valueOf(Long.parseLong(other.getLocalValue()))));
                }
                return null;
            }
            if (otherType != 11) {
                if (otherType == 17) {
                    if (!TextUtils.isEmpty(other.getLocalValue())) {
                        // Type 17 can hold several ids: an item of type 25 gets all names joined;
                        // items of type 14 or 17 get them only when the list field spec
                        // listFieldSpecId is itself type 14 or 17, and other's display value
                        // otherwise; any other item type gets null.
                        if (item.getType().intValue() == 25) {
                            return EntityDao.getInstance(controller.getApplicationContext())
                                    .getJoinedNames(other.getLocalValue());
                        }
                        if (item.getType().intValue() == 14 || item.getType().intValue() == 17) {
                            EntityFieldSpec listFieldSpec = EntityFieldSpecDao
                                    .getInstance(controller.getApplicationContext()).getFieldSpec(listFieldSpecId);
                            if (listFieldSpec.getType().intValue() != 14 && listFieldSpec.getType().intValue() != 17) {
                                return other.getDisplayValue();
                            }
                            return EntityDao.getInstance(controller.getApplicationContext())
                                    .getJoinedNames(other.getLocalValue());
                        }
                    }
                    return null;
                }
                if (otherType != 19) {
                    if (otherType != 25) {
                        if (otherType != 32) {
                            if (otherType != 14) {
                                if (otherType != 15) {
                                    return other.getDisplayValue();
                                }
                                if (!TextUtils.isEmpty(other.getLocalValue())) {
                                    return String.valueOf(EmployeeDao.getInstance(controller.getApplicationContext())
                                            .getEmployeeName(Long.parseLong(other.getLocalValue())));
                                }
                            } else if (!TextUtils.isEmpty(other.getLocalValue())) {
                                // Type 14 follows the same item-type rules as type 17 above but
                                // resolves a single id with getName.
                                if (item.getType().intValue() == 25) {
                                    return String.valueOf(EntityDao.getInstance(controller.getApplicationContext())
                                            .getName(Long.valueOf(Long.parseLong(other.getLocalValue()))));
                                }
                                if (item.getType().intValue() == 14 || item.getType().intValue() == 17) {
                                    EntityFieldSpec listFieldSpec = EntityFieldSpecDao
                                            .getInstance(controller.getApplicationContext()).getFieldSpec(listFieldSpecId);
                                    if (listFieldSpec.getType().intValue() != 14 && listFieldSpec.getType().intValue() != 17) {
                                        return other.getDisplayValue();
                                    }
                                    return String.valueOf(EntityDao.getInstance(controller.getApplicationContext())
                                            .getName(Long.valueOf(Long.parseLong(other.getLocalValue()))));
                                }
                            }
                        } else if (!TextUtils.isEmpty(other.getLocalValue())) {
                            return String.valueOf(CustomEntityDao.getInstance(controller.getApplicationContext())
                                    .getName(Long.valueOf(Long.parseLong(other.getLocalValue()))));
                        }
                    } else {
                        // For type 25 a customer name is returned only when both the spec found by
                        // uniqueId and item are type 25; every other outcome of this branch ends
                        // in null.
                        FieldSpec spec = FieldSpecDao.getInstance(controller.getApplicationContext())
                                .getFieldSpecByUniqueId(uniqueId);
                        if (!TextUtils.isEmpty(other.getLocalValue())) {
                            if (spec.getType().intValue() == 25 && item.getType().intValue() == 25) {
                                return String.valueOf(CustomerRepository.getInstance(controller.getApplicationContext())
                                        .getCustomerName(Long.valueOf(Long.parseLong(other.getLocalValue()))));
                            }
                            other.getDisplayValue();
                        }
                    }
                    return null;
                }
            }
        }
        return other.getRemoteValue();
    }

    /**
     * Loads every row flagged affects_remote_fields, in table order since no sort is given; the
     * flag is compared as the text true, the form in which boolean columns are read back.
     */
    public static List<FormItem> findAffectsRemoteFields(SQLiteDatabase database) {
        List<FormItem> items = new ArrayList<>();
        Cursor cursor = database.query("form_items", COLUMNS, "affects_remote_fields = ?", new String[]{"true"}, null,
                null, null);
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Counts section field rows (type 7) and section rows (type 2) of the section that carry an
     * error. The SQL tests IS NOT NULL, so an empty error text counts here although hasError
     * treats it as no error.
     */
    public static int countErrorsInSection(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM form_items WHERE (item_type = 7 OR item_type = 2) AND section_spec_id = "
                + sectionSpecId + " AND error IS NOT NULL", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * The field spec unique ids of the section's fields, each once.
     */
    public static List<String> getFieldUniqueIds(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.rawQuery("SELECT DISTINCT field_spec_unique_id FROM form_items WHERE item_type = ? AND section_spec_id = ?",
                new String[]{String.valueOf(7), String.valueOf(sectionSpecId)});
        List<String> uniqueIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            uniqueIds.add(cursor.getString(0));
        }
        cursor.close();
        return uniqueIds;
    }

    /**
     * Distinct selectors of the section's field rows, one per field however many instances exist;
     * the order is whatever SQLite returns.
     */
    public static List<String> getSectionSelectors(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.rawQuery("SELECT DISTINCT selector FROM form_items WHERE item_type = ? AND section_spec_id = ?",
                new String[]{String.valueOf(7), String.valueOf(sectionSpecId)});
        List<String> selectors = new ArrayList<>();
        while (cursor.moveToNext()) {
            selectors.add(cursor.getString(0));
        }
        cursor.close();
        return selectors;
    }

    /**
     * Finds rows of item types 1, 4, 7 and 2 whose dependency criteria mention item's selector, in
     * display order. A non-null sectionInstanceId keeps only rows of that instance, which leaves
     * out rows without an instance id; null searches every row.
     */
    public static List<FormItem> getDependentItems(SQLiteDatabase database, Integer sectionInstanceId, FormItem item) {
        String instanceClause = sectionInstanceId != null ? " AND section_instance_id = " + sectionInstanceId : "";
        String selectorClause;
        String selectorArg;
        if (Build.VERSION.SDK_INT < 21) {
            // Older platform versions match with LIKE on the bare selector.
            selectorClause = " AND dependent_on_selectors LIKE ?";
            selectorArg = "%" + item.getSelector() + "%";
        } else {
            // selectors are stored quoted, so the quoted selector is searched
            selectorClause = " AND INSTR (dependent_on_selectors,?) > 0";
            // Example: for selector S1 the argument is 'S1', which is not found inside a stored
            // list such as 'S12', 'F3'.
            selectorArg = "'" + item.getSelector() + "'";
        }
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type IN (1,4,7,2) AND has_dependency_criteria = 'true'" + selectorClause + instanceClause,
                new String[]{selectorArg}, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem dependent = new FormItem();
            dependent.loadFromCursor(cursor);
            items.add(dependent);
        }
        cursor.close();
        return items;
    }

    /**
     * Section field rows with this selector in one instance. A null sectionInstanceId puts
     * section_instance_id = null into the SQL, which is never true, so the list is then empty.
     */
    public static List<FormItem> getSectionItemsBySelector(SQLiteDatabase database, String selector,
                                                           Integer sectionInstanceId) {
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type = 7 AND selector = ? AND section_instance_id = " + sectionInstanceId,
                new String[]{String.valueOf(selector)}, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Only item types 1 and 4; section field rows (type 7) are left out, unlike getAllFields.
     */
    public static List<FormItem> getFieldsAndGroups(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type IN (1,4)", null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Joins the local values of one section field across all instances with commas. The instances
     * of one field share a display order, so their order in the result is not fixed, and a null
     * local value appears as the text null, e.g. A,null,C.
     */
    public static String joinFieldValues(SQLiteDatabase database, long sectionSpecId, String fieldSpecUniqueId) {
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND field_spec_unique_id = ?",
                new String[]{String.valueOf(fieldSpecUniqueId)}, null, null, "display_order");
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            values.add(item.getLocalValue());
        }
        cursor.close();
        return TextUtils.join(",", values);
    }

    /**
     * Reads the customer field addressed by selector for customerId: the customer's type and the
     * selector give the field spec through the controller, and FieldsDao gives the stored value by
     * that spec's unique id. Returns null when the customer, the spec or the stored value is
     * missing.
     */
    private Object getCustomerFieldValue(FormController controller, long customerId, String selector) {
        Customer customer = CustomerRepository.getInstance(controller.getApplicationContext()).getCustomer(customerId);
        if (customer == null) {
            return null;
        }
        FieldsDao fieldValuesDao = FieldsDao.getInstance(controller.getApplicationContext());
        FieldSpec customerFieldSpec = controller.findEntity(customer.getCustomerTypeId(), selector);
        if (customerFieldSpec == null) {
            return null;
        }
        FormField value = fieldValuesDao.getValue(customerId, customerFieldSpec.getUniqueId());
        if (value == null) {
            return null;
        }
        // For type 15 the stored local employee id is mapped to its remote id, which is then
        // searched as text in three id lists: the members of the groups this item picks employees
        // from, the reassigned employees and the employeeUnderId setting. If none contains it the
        // value is dropped.
        if (customerFieldSpec.getType().intValue() == 15) {
            EmployeeDao employeesDao = EmployeeDao.getInstance(controller.getApplicationContext());
            String employeesUnder = SettingsStore.getInstance(controller.getApplicationContext()).getString("employeeUnderId");
            EmployeeGroupDao employeeGroupsDao = EmployeeGroupDao.getInstance(controller.getApplicationContext());
            String reassignedEmployees = WorkReassignmentStore.getInstance(controller.getApplicationContext()).getEmployeeIds();
            Long employeeRemoteId = 0L;
            // employeeRemoteId stays 0 when the stored value has no local id.
            if (value.getLocalValue() != null) {
                employeeRemoteId = employeesDao.getRemoteId(Long.parseLong(value.getLocalValue()));
            }
            FieldSpec ownSpec = getFieldSpec(controller);
            // only employees visible to the current user are resolved
            if (!(!TextUtils.isEmpty(ownSpec.getPickEmpsFromGroups())
                    ? employeeGroupsDao.getEmployeeIds(ownSpec.getPickEmpsFromGroups()) : "").contains("" + employeeRemoteId)
                    && !reassignedEmployees.contains("" + employeeRemoteId)
                    && !employeesUnder.contains("" + employeeRemoteId)) {
                return null;
            }
            return toTypedValue(customerFieldSpec.getType(), value.getLocalValue(), value.getRemoteValue());
        }
        return toTypedValue(customerFieldSpec.getType(), value.getLocalValue(), value.getRemoteValue());
    }

    /**
     * Section field rows of one field type across every section and instance.
     */
    public static List<FormItem> getSectionItemsByType(SQLiteDatabase database, int type) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = ? AND type = ?",
                new String[]{String.valueOf(7), String.valueOf(type)}, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Every section field row of the section, all instances together, sorted by display order
     * only.
     */
    public static List<FormItem> findSectionItems(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = 7 AND section_spec_id = " + sectionSpecId, null,
                null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Rows of item types 1, 3 and 2 for one page, or for all pages when pageId is null; equal
     * display orders are broken by item type.
     */
    public static List<FormItem> findPageItems(SQLiteDatabase database, Integer pageId) {
        Cursor cursor = database.query("form_items", COLUMNS,
                new StringBuilder().append("item_type IN(1, 3, 2)")
                .append(pageId == null ? "" : " AND page_id = " + pageId).toString(), null, null, null,
                "display_order, item_type");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Rows of one type-14 section field in the instances whose view ids are listed.
     * instanceViewIds is inserted into IN(...) as is, so it must already be a comma-separated list
     * of numbers such as 12,15.
     */
    public static List<FormItem> findInstanceItems(SQLiteDatabase database, long sectionSpecId, String fieldSpecUniqueId,
                                                    String instanceViewIds) {
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND instance_view_id IN(" + instanceViewIds
                + ") AND type = 14 AND field_spec_unique_id = ?", new String[]{String.valueOf(fieldSpecUniqueId)}, null,
                null, "section_instance_id");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Returns the local value of the first row among item types 1, 3 and 2 with this selector,
     * falling back to its remote value when the local one is NULL, and an empty string when no row
     * exists. An empty but non-null local value is returned as is.
     */
    public static String findDisplayValueBySelector(FormController controller, String selector) {
        Cursor cursor = controller.getDatabase()
                .query("form_items", new String[]{"local_value", "remote_value"},
                "item_type IN (1, 3, 2)  AND selector = ?", new String[]{String.valueOf(selector)}, null, null,
                "display_order, item_type");
        String value = cursor.moveToNext() ? cursor.getString(0) != null ? cursor.getString(0) : cursor.getString(1) : "";
        cursor.close();
        return value;
    }

    /**
     * Section field rows (type 7) of one field across instances, matched on field_spec_unique_id
     * and sorted by display order.
     */
    public static List<FormItem> findItemsByFieldSpecId(SQLiteDatabase database, String fieldSpecUniqueId) {
        List<FormItem> items = new ArrayList<>();
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = ? AND field_spec_unique_id = ?",
                new String[]{String.valueOf(7), fieldSpecUniqueId}, null, null, "display_order");
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Parses formula with ExprLexer and ExprParser on the ANTLR runtime, starting at the
     * expression rule, then lets ExprNameCollector walk the tree and collect the names it
     * references. putFormulaValues is later called once per name in this set.
     */
    public static Set<String> parseFieldsUsedInFormula(String formula) {
        ANTLRInputStream stream = new ANTLRInputStream(formula);
        ExprLexer lexer = new ExprLexer(stream);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ExprParser.ExpressionContext context = new ExprParser(tokens).expression();
        return (Set) new ExprNameCollector().visit(context);
    }

    /**
     * Counts section field rows with an error inside one group of the section, matching
     * section_group_ids as exact text.
     */
    public static int countErrorsInGroup(SQLiteDatabase database, long sectionSpecId, String sectionGroupIds) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM form_items WHERE item_type = 7 AND section_spec_id = ? AND section_group_ids = ? AND error IS NOT NULL",
                new String[]{String.valueOf(sectionSpecId), sectionGroupIds});
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Rows of item type 4 belonging to the group spec, in display order.
     */
    public static List<FormItem> findItemsByGroupSpec(SQLiteDatabase database, long groupSpecId) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = 4 AND group_spec_id = " + groupSpecId, null, null,
                null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Group-ids values (column 1 of getAvailableGroupColumn's query) for allowed groups that have
     * no header row yet.
     */
    public static List<String> getGroupValues(FormController controller, SectionSpec sectionSpec) {
        return getAvailableGroupColumn(controller, sectionSpec, 1);
    }

    /**
     * Instance rows (type 6) of one group, sorted by display value ignoring case.
     */
    public static List<FormItem> findItemsByGroupIds(SQLiteDatabase database, long sectionSpecId,
                                                          String sectionGroupIds) {
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type = 6 AND section_spec_id = " + sectionSpecId + " AND section_group_ids = ?",
                new String[]{String.valueOf(sectionGroupIds)}, null, null, "UPPER(display_value)");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * View id of the type 3 row for a group spec; 0 when there is none.
     */
    public static int findGroupViewId(SQLiteDatabase database, long groupSpecId) {
        Cursor cursor = database.rawQuery("SELECT view_id FROM form_items WHERE item_type = 3 AND group_spec_id = "
                + groupSpecId, null);
        int groupViewId = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return groupViewId;
    }

    /**
     * Label column values (column 0 of getAvailableGroupColumn's query) for allowed groups that
     * have no header row yet.
     */
    public static List<String> getGroupKeys(FormController controller, SectionSpec sectionSpec) {
        return getAvailableGroupColumn(controller, sectionSpec, 0);
    }

    /**
     * Returns the remote value of the last row read that matches the selector among item types 1,
     * 4 and 7, limited to one instance when sectionInstanceId is given. With no match the fresh
     * FormItem's null remote value comes back; without an instance id a section selector matches
     * its rows in every instance and the last one read wins.
     */
    public static String getRemoteValueBySelector(SQLiteDatabase database, String selector, Integer sectionInstanceId) {
        String instanceClause = sectionInstanceId != null ? " AND section_instance_id = " + sectionInstanceId : "";
        Cursor cursor = database.query("form_items", COLUMNS, "item_type IN (1,4,7) AND selector = ?" + instanceClause,
                new String[]{String.valueOf(selector)}, null, null, null);
        FormItem item = new FormItem();
        while (cursor.moveToNext()) {
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item.getRemoteValue();
    }

    /**
     * View id of the group header row (type 5) with these group ids in the section, or 0; instance
     * and field rows of that group store it as sectionGroupViewId.
     */
    public static int findSectionGroupViewId(SQLiteDatabase database, long sectionSpecId, String sectionGroupIds) {
        Cursor cursor = database.rawQuery("SELECT view_id FROM form_items WHERE item_type = 5 AND section_spec_id = "
                + sectionSpecId + " AND section_group_ids = ?", new String[]{String.valueOf(sectionGroupIds)});
        int groupViewId = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return groupViewId;
    }

    /**
     * Every field row, types 1 and 4 plus section fields (7), in display order.
     */
    public static List<FormItem> getAllFields(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type IN (1,4,7)", null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Finds rows that are computed, default or function fields, the last only when a function name
     * is set. With sectionInstanceId it keeps rows of that instance plus any row whose formula
     * text contains selector, so rows in other instances or outside sections whose formula
     * mentions it are included; without an instance every such row is returned and selector is
     * ignored.
     */
    public static List<FormItem> getComputedItems(SQLiteDatabase database, Integer sectionInstanceId, String selector) {
        String clause = sectionInstanceId != null
                ? " AND (computed = 'true' OR default_field = 'true' OR (function_field = 'true' AND function_name IS NOT NULL )) AND (section_instance_id = "
                + sectionInstanceId + " OR (formula IS NOT NULL AND formula LIKE ?))"
                : " AND (computed = 'true' OR default_field = 'true' OR (function_field = 'true' AND function_name IS NOT NULL ))";
        String[] args = sectionInstanceId != null ? new String[]{"%" + selector + "%"} : null;
        Cursor cursor = database.query("form_items", COLUMNS, "item_type IN (1,4,7)" + clause, args, null, null,
                "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Group header rows (type 5) of the section, sorted by display value ignoring case.
     */
    public static List<FormItem> findGroupHeaderItems(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = 5 AND section_spec_id = " + sectionSpecId, null,
                null, null, "UPPER(display_value)");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Field rows whose colour depends on selector, either through background_color_selector
     * (indirect) or as one of the two bound expressions (direct).
     */
    public static List<FormItem> getItemsByExpressionSelector(SQLiteDatabase database, String selector) {
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type IN (1,4,7) AND (background_color_selector = ? OR target_field_expression_1 =? OR target_field_expression_2 =?)",
                new String[]{selector, selector, selector}, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Lists one column of the groups_<section id> table for groups the user may pick that have no
     * header row yet: columnIndex 0 reads the section's label column, 1 its group-ids expression.
     * A throwaway type-14 item for the section's type-14 field lets EntityPickerField decide which
     * entity ids are allowed; a null answer yields an empty list.
     */
    private static List<String> getAvailableGroupColumn(FormController controller, SectionSpec sectionSpec,
                                                        int columnIndex) {
        // This item is never saved; it only carries the section, field spec and type the picker
        // needs.
        FormItem groupField = new FormItem();
        groupField.setSectionSpecId(sectionSpec.getId());
        groupField.setFieldSpecId(SectionFieldDao.getInstance(controller.getApplicationContext())
                .getFieldSpecIdByType(sectionSpec.getId(), 14, sectionSpec.getFormSpecId()).longValue());
        groupField.setType(14);
        List<Long> groupIds = EntityPickerField.findMatchingEntityIds(controller, groupField);
        Iterator<FormItem> iterator = findGroupHeaderItems(controller.getDatabase(), sectionSpec.getId()).iterator();
        // Starting with '0' keeps NOT IN valid when no header exists; with headers A and B the
        // list becomes '0', 'A', 'B'.
        String addedGroupIds = "'0'";
        while (iterator.hasNext()) {
            addedGroupIds = addedGroupIds + ", '" + iterator.next().getSectionGroupIds() + "'";
        }
        List<String> values = new ArrayList<>();
        if (groupIds == null) {
            return values;
        }
        // The label and group-ids column names come from the section spec and are spliced into the
        // SQL as is, as is the table name groups_ plus the section id.
        Cursor cursor = controller.getDatabase()
                .rawQuery("SELECT DISTINCT " + sectionSpec.getLabelColumn() + ", (" + sectionSpec.getGroupIdsColumn()
                + ") AS section_group_ids FROM groups_" + sectionSpec.getId()
                + " WHERE section_group_ids NOT IN (" + addedGroupIds + ") AND _id IN (" + TextUtils.join(",", groupIds)
                + ")", null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(columnIndex));
        }
        cursor.close();
        return values;
    }

    public static List<FormItem> getItemsByFieldSpecId(SQLiteDatabase database, long fieldSpecId) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type IN (1,4,7) AND field_spec_id = " + fieldSpecId,
                null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Like getAvailableGroupColumn, but the candidate ids can be supplied: groupIdStrings are
     * parsed as longs, and when null the picker's ids are used, returning an empty list if it has
     * none. Ids that already have an instance row (isGroupAdded) are dropped before the query.
     */
    public static List<String> queryGroupValuesForIds(FormController controller, SectionSpec sectionSpec, int columnIndex,
                                                 List<String> groupIdStrings) {
        FormItem groupField = new FormItem();
        groupField.setSectionSpecId(sectionSpec.getId());
        groupField.setFieldSpecId(SectionFieldDao.getInstance(controller.getApplicationContext())
                .getFieldSpecIdByType(sectionSpec.getId(), 14, sectionSpec.getFormSpecId()).longValue());
        groupField.setType(14);
        new ArrayList<>();
        List<Long> groupIds = new ArrayList<>();
        List<Long> newGroupIds = new ArrayList<>();
        // Long.valueOf throws NumberFormatException on a non-numeric id string.
        if (groupIdStrings != null) {
            for (String groupId : groupIdStrings) {
                groupIds.add(Long.valueOf(groupId));
            }
        }
        if (groupIdStrings == null) {
            groupIds = EntityPickerField.findMatchingEntityIds(controller, groupField);
            if (groupIds == null) {
                return new ArrayList<>();
            }
        }
        for (int index = 0; index < groupIds.size(); index++) {
            if (!isGroupAdded(controller.getDatabase(), sectionSpec.getId(), groupIds.get(index).longValue())) {
                newGroupIds.add(groupIds.get(index));
            }
        }
        Iterator<FormItem> iterator = findGroupHeaderItems(controller.getDatabase(), sectionSpec.getId()).iterator();
        String addedGroupIds = "'0'";
        while (iterator.hasNext()) {
            addedGroupIds = addedGroupIds + ", '" + iterator.next().getSectionGroupIds() + "'";
        }
        List<String> values = new ArrayList<>();
        Cursor cursor = controller.getDatabase()
                .rawQuery("SELECT DISTINCT " + sectionSpec.getLabelColumn() + ", (" + sectionSpec.getGroupIdsColumn()
                + ") AS section_group_ids FROM groups_" + sectionSpec.getId()
                + " WHERE  _id IN (" + TextUtils.join(",", newGroupIds) + ")", null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(columnIndex));
        }
        cursor.close();
        return values;
    }

    /**
     * Creates an instance row with the given instanceId as is and then its field rows, unlike
     * addSectionGroup, which renumbers in edit mode. The instance is labelled with the list item's
     * display name when listId and listItemId are both set, otherwise with its number as text.
     */
    public static void addSectionGroupForEdit(FormController controller, long sectionSpecId, Long listId, Long listItemId,
                                            String sectionGroupIds, Integer sectionGroupViewId, Long groupFieldSpecId,
                                            int instanceId) {
        String instanceLabel = listId != null && listItemId != null
                ? EntityDao.getInstance(controller.getApplicationContext()).getDisplayName(listItemId.longValue())
                : String.valueOf(instanceId);
        FormItem instance = new FormItem();
        instance.setItemType(6);
        if (listItemId != null) {
            instance.setLocalValue(String.valueOf(listItemId));
        }
        instance.setDisplayValue(instanceLabel);
        instance.setSectionSpecId(sectionSpecId);
        instance.setSectionInstanceId(instanceId);
        // The instance refers to the section row (type 2) through form_item_view_id; 0 is stored
        // when that row does not exist.
        instance.setFormItemViewId(findSectionViewId(controller.getDatabase(), sectionSpecId));
        instance.setSectionGroupIds(sectionGroupIds);
        instance.setSectionGroupViewId(sectionGroupViewId);
        instance.setExpanded(true);
        // Saving first gives the instance its viewId, which addSectionField copies into every
        // field row as instance_view_id.
        instance.saveItem(controller.getDatabase());
        addSectionFields(controller, instance, listId, listItemId, sectionGroupIds, sectionGroupViewId, groupFieldSpecId);
    }

    /**
     * Field rows for any of the given spec ids; the ids are joined into IN( ... ) as numbers
     * without binding, in display order.
     */
    public static List<FormItem> findItemsByFieldSpecIds(SQLiteDatabase database, List<Long> fieldSpecIds) {
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type IN (1,4,7) AND field_spec_id IN( " + TextUtils.join(",", fieldSpecIds) + " ) ", null, null,
                null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Appends an instance at the next free number, without a customer to prefill.
     */
    public static void addSectionGroupAppended(FormController controller, long sectionSpecId, Long listId, Long listItemId,
                                          String sectionGroupIds, Integer sectionGroupViewId, Long groupFieldSpecId) {
        addSectionGroupAtNextIndex(controller, sectionSpecId, listId, listItemId, sectionGroupIds, sectionGroupViewId,
                groupFieldSpecId, null);
    }

    /**
     * Field rows of types 1, 4 and 7 with the given field type whose local value is exactly
     * localValue.
     */
    public static List<FormItem> getItemsByTypeAndLocalValue(SQLiteDatabase database, int type, String localValue) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type IN (1,4,7) AND type = ? AND local_value = ?",
                new String[]{String.valueOf(type), localValue}, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Creates an instance row and its field rows. In edit mode the caller's instanceId is replaced
     * by one more than the section's highest instance id, so a section holding instances 1 to 3
     * gets 4; outside edit mode instanceId is used as given.
     */
    public static void addSectionGroup(FormController controller, long sectionSpecId, Long listId, Long listItemId,
                                             String sectionGroupIds, Integer sectionGroupViewId, Long groupFieldSpecId,
                                             int instanceId) {
        if (controller.isInEditMode()) {
            instanceId = getMaxSectionInstanceId(controller.getDatabase(), sectionSpecId) + 1;
        }
        String instanceLabel = listId != null && listItemId != null
                ? EntityDao.getInstance(controller.getApplicationContext()).getDisplayName(listItemId.longValue())
                : String.valueOf(instanceId);
        FormItem instance = new FormItem();
        instance.setItemType(6);
        if (listItemId != null) {
            instance.setLocalValue(String.valueOf(listItemId));
        }
        instance.setDisplayValue(instanceLabel);
        instance.setSectionSpecId(sectionSpecId);
        instance.setSectionInstanceId(instanceId);
        instance.setFormItemViewId(findSectionViewId(controller.getDatabase(), sectionSpecId));
        instance.setSectionGroupIds(sectionGroupIds);
        instance.setSectionGroupViewId(sectionGroupViewId);
        instance.setExpanded(true);
        instance.saveItem(controller.getDatabase());
        addSectionFields(controller, instance, listId, listItemId, sectionGroupIds, sectionGroupViewId, groupFieldSpecId);
    }

    /**
     * Number of instance rows (type 6) in the section; the row builders above use it as the
     * highest instance number.
     */
    public static int countSectionInstances(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM form_items WHERE item_type = 6 AND section_spec_id = "
                + sectionSpecId, null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Always numbers the new instance one above the highest, and passes customerId on so a type-25
     * field in the new instance is prefilled with that customer in edit mode.
     */
    public static void addSectionGroupAtNextIndex(FormController controller, long sectionSpecId, Long listId, Long listItemId,
                                          String sectionGroupIds, Integer sectionGroupViewId, Long groupFieldSpecId,
                                          Long customerId) {
        // getMaxSectionInstanceId covers every row of the section, field rows included, and
        // returns 0 for an empty section, so the first instance gets 1.
        int instanceId = getMaxSectionInstanceId(controller.getDatabase(), sectionSpecId) + 1;
        String instanceLabel = listId != null && listItemId != null
                ? EntityDao.getInstance(controller.getApplicationContext()).getDisplayName(listItemId.longValue())
                : String.valueOf(instanceId);
        FormItem instance = new FormItem();
        instance.setItemType(6);
        if (listItemId != null) {
            instance.setLocalValue(String.valueOf(listItemId));
        }
        instance.setDisplayValue(instanceLabel);
        instance.setSectionSpecId(sectionSpecId);
        instance.setSectionInstanceId(instanceId);
        instance.setFormItemViewId(findSectionViewId(controller.getDatabase(), sectionSpecId));
        instance.setSectionGroupIds(sectionGroupIds);
        instance.setSectionGroupViewId(sectionGroupViewId);
        instance.setExpanded(true);
        instance.saveItem(controller.getDatabase());
        addSectionFields(controller, instance, listId, listItemId, sectionGroupIds, sectionGroupViewId, groupFieldSpecId,
                customerId);
    }

    /**
     * Counts section field rows with an error in one instance of the section.
     */
    public static int countErrorsInInstance(SQLiteDatabase database, long sectionSpecId, int sectionInstanceId) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM form_items WHERE item_type = 7 AND section_spec_id = ? AND section_instance_id = ? AND error IS NOT NULL",
                new String[]{String.valueOf(sectionSpecId), String.valueOf(sectionInstanceId)});
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * View id of the section's type 2 row, or 0 when it is missing; new instance and group header
     * rows store it as form_item_view_id to refer to that section row.
     */
    public static int findSectionViewId(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.rawQuery("SELECT view_id FROM form_items WHERE item_type = 2 AND section_spec_id = "
                + sectionSpecId, null);
        int sectionViewId = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return sectionViewId;
    }

    private static void addSectionField(FormController controller, FormItem instance, SectionFieldSpec sectionFieldSpec,
                                        Long listId, Long listItemId, String sectionGroupIds, Integer sectionGroupViewId,
                                        Long groupFieldSpecId, Long customerId) {
        SectionFieldStore sectionFieldStore = SectionFieldStore.getInstance(controller.getApplicationContext());
        LocalizeFormFieldDao customFieldLabelsDao = LocalizeFormFieldDao.getInstance(controller.getApplicationContext());
        HomeScreenIconDao localeSettings = HomeScreenIconDao.getInstance(controller.getApplicationContext());
        FormItem item = new FormItem();
        item.setItemType(7);
        item.setSectionSpecId(instance.getSectionSpecId());
        item.setFieldSpecId(sectionFieldSpec.getId());
        item.setFieldSpecUniqueId(sectionFieldSpec.getUniqueId());
        // type must be set before applyPrefill, applyWorkFormAutoFill and applyFieldValue run,
        // since they read it.
        item.setType(sectionFieldSpec.getType());
        controller.refreshItem(item);
        item.setSelector(sectionFieldSpec.getSelector());
        item.setRemoteField(sectionFieldSpec.isRemoteField());
        controller.updateAffectsRemoteFields(item);
        item.setReadOnly(sectionFieldSpec.isReadOnly());
        item.setMandatoryThroughSpec(sectionFieldSpec.isMandatory());
        item.setDisplayOrder(sectionFieldSpec.getDisplayOrder());
        item.setVisibleThroughSpec(sectionFieldSpec.isVisible());
        item.setEditableThroughSpec(sectionFieldSpec.isEditable());
        // Parent links: the instance number, the section row's view id and the instance row's view
        // id, which deleteItemsByInstanceView later uses to remove these rows with their instance.
        item.setSectionInstanceId(instance.getSectionInstanceId());
        item.setFormItemViewId(instance.getFormItemViewId());
        item.setInstanceViewId(instance.getViewId());
        item.setSectionGroupIds(sectionGroupIds);
        item.setSectionGroupViewId(sectionGroupViewId);
        // Needs itemType 7 and sectionSpecId already set, because getDependencyLevel then returns
        // 2 and criteria are looked up at section-field level.
        item.loadDependencyCriteria(controller, sectionFieldSpec.getFormSpecId());
        item.setComputed(sectionFieldSpec.isComputed());
        item.setDefaultField(sectionFieldSpec.isDefaultField());
        item.setFunctionField(sectionFieldSpec.isFunctionField());
        item.setFunctionName(sectionFieldSpec.getFunctionName());
        item.setFormula(sectionFieldSpec.getFormula());
        // Uses the custom label when set and falls back to the configured label name; no entry
        // leaves customFieldLabelName null.
        LocalizeFormFieldsConfiguration customLabel = customFieldLabelsDao.getLabel(controller.getFormUuid(),
                sectionFieldSpec.getUniqueId(), localeSettings.getAppId());
        if (customLabel != null) {
            String label = customLabel.getCustomLabelName();
            item.setCustomFieldLabelName(TextUtils.isEmpty(label) ? customLabel.getLabelName() : label);
        }
        // Job prefill runs only in edit mode with a job; its mapping can also lock or unlock the
        // field.
        if (controller.isInEditMode() && controller.getJob() != null) {
            item.applyPrefill(controller, controller.getJob(), sectionFieldSpec.getType());
        }
        // keepExisting false lets the work-form auto-fill overwrite the job prefill.
        if (controller.isInEditMode() && controller.getCurrentId() != null && controller.getLocalWorkId() != null) {
            item.applyWorkFormAutoFill(controller, false);
        }
        // Section auto-fill is skipped for instance number 0; it reads the same instance number in
        // the source form.
        if (controller.getCurrentId() != null && controller.getFormUuid() != null && controller.getLocalWorkId() != null
                && instance.getSectionInstanceId().intValue() != 0) {
            item.applySectionAutoFill(item, controller, false);
        }
        // A spec default for types 4 and 5 applies only when it is non-empty and not -1, and only
        // when there is no earlier form (lastId) or that form stored nothing for this field in
        // this instance.
        if (controller.isInEditMode() && (item.getType().intValue() == 4 || item.getType().intValue() == 5)
                && !TextUtils.isEmpty(sectionFieldSpec.getDefaultValue())
                && !TextUtils.equals("-1", sectionFieldSpec.getDefaultValue())) {
            if (controller.getLastId() == null) {
                item.setRemoteValue(sectionFieldSpec.getDefaultValue());
            } else if (sectionFieldStore.getValue(controller.getLastId(), sectionFieldSpec.getUniqueId(),
                    item.getSectionInstanceId()) == null) {
                item.setRemoteValue(sectionFieldSpec.getDefaultValue());
            }
        }
        int groupValueApplied;
        // When this field is the section's group field and its typeExtra names listId, it becomes
        // the auto-created entity field; in edit mode it is also set to the list item, and
        // groupValueApplied = 1 stops the copy from earlier forms below from overwriting it.
        if (listId != null && listItemId != null && AppUtils.isSameId(sectionFieldSpec.getId(), groupFieldSpecId)
                && String.valueOf(listId).equalsIgnoreCase(sectionFieldSpec.getTypeExtra())) {
            if (controller.isInEditMode()) {
                EntityDao listItemsDao = EntityDao.getInstance(controller.getApplicationContext());
                item.setLocalValue(String.valueOf(listItemId));
                item.setDisplayValue(listItemsDao.getDisplayName(listItemId));
                groupValueApplied = 1;
            } else {
                groupValueApplied = 0;
            }
            // Set in both modes, so isVisibleAndEditable reports the field only when its section
            // shows auto-created fields.
            item.setAutoCreateEntityField(true);
        } else {
            groupValueApplied = 0;
        }
        // A customer handed to addSectionGroupAtNextIndex fills type-25 fields in edit mode,
        // replacing any value set above.
        if (controller.isInEditMode() && sectionFieldSpec.getType().intValue() == 25 && customerId != null) {
            CustomerRepository customersDao = CustomerRepository.getInstance(controller.getApplicationContext());
            item.setLocalValue(String.valueOf(customerId));
            item.setDisplayValue(customersDao.getCustomerDisplayName(customerId));
        }
        // A locked type-25 field stays read-only even when the spec allows editing.
        if (controller.isInEditMode() && sectionFieldSpec.getType().intValue() == 25
                && FieldRules.isLocked(controller.getApplicationContext(), sectionFieldSpec.getLockKey())) {
            item.setEditableThroughSpec(false);
        }
        // A non-selectable type-7 field takes the controller's pending id and a type-32 field the
        // local custom entity id; without a job either one is locked.
        if (controller.isInEditMode() && sectionFieldSpec.getType().intValue() == 7 && !sectionFieldSpec.isSelectable()
                && controller.getPendingId() != null) {
            item.setLocalValue(String.valueOf(controller.getPendingId()));
            if (controller.getJob() == null) {
                item.setEditableThroughSpec(false);
            }
        } else if (controller.isInEditMode() && sectionFieldSpec.getType().intValue() == 32
                && controller.getLocalCustomEntityId() != null) {
            item.setLocalValue(String.valueOf(controller.getLocalCustomEntityId()));
            if (controller.getJob() == null) {
                item.setEditableThroughSpec(false);
            }
        }
        if (groupValueApplied == 0) {
            if (controller.getLastId() != null) {
                // With an earlier form (lastId) the value is copied from the matching instance
                // there: grouped sections find the instance whose group field held the same list
                // item, so values follow the list item even if instance numbers differ; ungrouped
                // ones use the same instance number. A null source instance leaves the value as it
                // is.
                Integer sourceInstanceId;
                if (listId != null && listItemId != null) {
                    sourceInstanceId = sectionFieldStore.getInstanceIdForValue(controller.getLastId(),
                            groupFieldSpecId, listItemId);
                } else {
                    sourceInstanceId = instance.getSectionInstanceId();
                }
                if (sourceInstanceId != null) {
                    item.applySectionFieldValue(controller, sectionFieldStore.getValue(controller.getLastId(),
                            sectionFieldSpec.getUniqueId(), sourceInstanceId));
                }
            } else if (controller.isInEditMode() && sectionFieldSpec.getType().intValue() == 7
                    && !sectionFieldSpec.isSelectable() && controller.getPendingId() != null) {
                item.setLocalValue(String.valueOf(controller.getPendingId()));
                if (controller.getJob() == null) {
                    item.setEditableThroughSpec(false);
                }
            } else if (controller.isInEditMode() && sectionFieldSpec.getType().intValue() == 32
                    && controller.getLocalCustomEntityId() != null) {
                item.setLocalValue(String.valueOf(controller.getLocalCustomEntityId()));
                if (controller.getJob() == null) {
                    item.setEditableThroughSpec(false);
                }
            } else if (controller.isInEditMode() && controller.getLocalFormId() != null) {
                Integer sourceInstanceId;
                if (listId != null && listItemId != null) {
                    sourceInstanceId = sectionFieldStore.getInstanceIdForValue(controller.getLocalFormId(),
                            groupFieldSpecId, listItemId);
                } else {
                    sourceInstanceId = instance.getSectionInstanceId();
                }
                if (sourceInstanceId != null) {
                    item.applySectionFieldValue(controller, sectionFieldStore.getValue(controller.getLocalFormId(),
                            sectionFieldSpec.getUniqueId(), sourceInstanceId));
                }
            }
        }
        if (sectionFieldSpec.getType().intValue() == 1 && sectionFieldSpec.isAutoGenerated()) {
            Integer sourceInstanceId;
            if (listId != null && listItemId != null) {
                sourceInstanceId = sectionFieldStore.getInstanceIdForValue(controller.getLocalFormId(),
                        groupFieldSpecId, listItemId);
            } else {
                sourceInstanceId = instance.getSectionInstanceId();
            }
            if (controller.getLastId() != null && sourceInstanceId != null) {
                item.applySectionFieldValue(controller, sectionFieldStore.getValue(controller.getLastId(),
                        sectionFieldSpec.getUniqueId(), sourceInstanceId));
            } else {
                item.setRemoteValue(UUID.randomUUID().toString());
            }
            item.setEditableThroughSpec(false);
        }
        controller.linkEntity(sectionFieldSpec, item, controller);
        // Loaded after every value step because a direct colour criterion computes the colour from
        // remoteValue right away.
        item.loadBackgroundColorCriteria(controller, sectionFieldSpec.getFormSpecId());
        item.setLabelFontSpecId(sectionFieldSpec.getLabelFontSpecId());
        item.setFieldFontSpecId(sectionFieldSpec.getFieldFontSpecId());
        item.setPickEmpsFromGroups(sectionFieldSpec.getPickEmpsFromGroups());
        // saveItem assigns the field row its viewId.
        item.saveItem(controller.getDatabase());
    }

    /**
     * Field rows of one instance in display order; a null sectionInstanceId matches nothing, as
     * the SQL then compares with null.
     */
    public static List<FormItem> findItemsByInstance(SQLiteDatabase database, long sectionSpecId, Integer sectionInstanceId) {
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + sectionInstanceId,
                null, null, null, "display_order");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    public static List<FormItem> getAllSectionHeaders(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = 2", null, null, null,
                "display_order, item_type");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * True when the section's type 2 row has is_visible_through_dependency stored as the text
     * true.
     */
    public static boolean hasDependencyVisiblePage(SQLiteDatabase database, Long sectionSpecId) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM form_items WHERE item_type = 2 AND section_spec_id = "
                + sectionSpecId + " AND is_visible_through_dependency = 'true'", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count > 0;
    }

    /**
     * Overload without a customer to prefill.
     */
    private static void addSectionFields(FormController controller, FormItem instance, Long listId, Long listItemId,
                                         String sectionGroupIds, Integer sectionGroupViewId, Long groupFieldSpecId) {
        addSectionFields(controller, instance, listId, listItemId, sectionGroupIds, sectionGroupViewId, groupFieldSpecId,
                null);
    }

    /**
     * Adds one field row per section field spec of the current form and section, in the order
     * SectionFieldDao returns them; each row reads the instance's view id, so the instance must be
     * saved before this runs.
     */
    private static void addSectionFields(FormController controller, FormItem instance, Long listId, Long listItemId,
                                         String sectionGroupIds, Integer sectionGroupViewId, Long groupFieldSpecId,
                                         Long customerId) {
        for (SectionFieldSpec sectionFieldSpec : SectionFieldDao.getInstance(controller.getApplicationContext())
                .getFieldSpecsForSection(controller.getFormId(), instance.getSectionSpecId(), false)) {
            addSectionField(controller, instance, sectionFieldSpec, listId, listItemId, sectionGroupIds,
                    sectionGroupViewId, groupFieldSpecId, customerId);
        }
    }

    /**
     * The instance row with that number in the section, or null; a null sectionInstanceId yields =
     * null in the SQL and therefore null.
     */
    public static FormItem findSectionInstance(SQLiteDatabase database, long sectionSpecId, Integer sectionInstanceId,
                                               boolean orderByDisplayValue) {
        String orderBy = orderByDisplayValue ? "UPPER(display_value)" : "section_instance_id";
        Cursor cursor = database.query("form_items", COLUMNS,
                "item_type = 6 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + sectionInstanceId,
                null, null, null, orderBy);
        FormItem item;
        if (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        } else {
            item = null;
        }
        cursor.close();
        return item;
    }

    /**
     * Creates a group header row (type 5) and then its instances. The header is saved first
     * because addGroupInstances passes its new viewId on as the instances' sectionGroupViewId.
     */
    public static void createGroupFormItem(FormController controller, SectionSpec sectionSpec, String displayValue,
                                       String sectionGroupIds, long listId, long groupFieldSpecId, boolean onlyCopied) {
        FormItem group = new FormItem();
        group.setItemType(5);
        group.setDisplayValue(displayValue);
        group.setSectionGroupIds(sectionGroupIds);
        group.setSectionSpecId(sectionSpec.getId());
        group.setFormItemViewId(findSectionViewId(controller.getDatabase(), sectionSpec.getId()));
        group.setExpanded(true);
        group.setDirty(false);
        group.saveItem(controller.getDatabase());
        addGroupInstances(controller, group, listId, groupFieldSpecId, onlyCopied);
    }

    /**
     * Every instance row (type 6) of the section, by instance number or by display value;
     * putFormulaValues walks this list to build one formula value per instance.
     */
    public static List<FormItem> findSectionGroupItems(SQLiteDatabase database, long sectionSpecId,
                                                     boolean orderByDisplayValue) {
        String orderBy = orderByDisplayValue ? "UPPER(display_value)" : "section_instance_id";
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = 6 AND section_spec_id = " + sectionSpecId, null,
                null, null, orderBy);
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Four-field variant of getMappedPrimaryRows: entry 17 fills the first text and entry 18 the
     * second, both from local values, entry 19 the third text from its remote value, and any other
     * row (entry 20) the fourth text from its remote value.
     */
    public static List<StringFieldsHolder> getMappedExtendedRows(HashMap<Integer, String> map, SQLiteDatabase database,
                                                         long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN (?, ?, ?, ?)",
                    new String[]{String.valueOf(map.get(17)), String.valueOf(map.get(19)), String.valueOf(map.get(18)),
                            String.valueOf(map.get(20))}, null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals(map.get(17))) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals(map.get(19))) {
                    row.setThirdText(item.getRemoteValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals(map.get(18))) {
                    row.setSecondText(item.getLocalValue());
                    continue;
                }
                row.setFourthText(item.getRemoteValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * Creates one instance per row of groups_<section id> whose group-ids column equals the
     * header's group ids. In edit mode without onlyCopied every row gets an instance; otherwise
     * only rows for which the earlier form (lastId) has an instance holding that row id in the
     * group field.
     */
    public static void addGroupInstances(FormController controller, FormItem group, long listId, long groupFieldSpecId,
                                         boolean onlyCopied) {
        // Edit mode leaves out rows flagged deleted, the flag being compared as the text false.
        String deletedClause = controller.isInEditMode() ? " AND deleted = 'false'" : "";
        Cursor cursor = controller.getDatabase()
                .rawQuery("SELECT _id FROM groups_" + group.getSectionSpecId() + " WHERE "
                + group.getSectionSpec(controller).getGroupIdsColumn() + " = ?" + deletedClause,
                new String[]{String.valueOf(group.getSectionGroupIds())});
        while (cursor.moveToNext()) {
            long rowId = cursor.getLong(0);
            // && binds tighter than ||, so the test reads: edit mode and not onlyCopied, or the
            // earlier form has a matching instance.
            if (controller.isInEditMode() && !onlyCopied || SectionFieldStore.getInstance(controller.getApplicationContext())
                    .getInstanceIdForValue(controller.getLastId(), groupFieldSpecId, rowId) != null) {
                // Each instance is appended at the next number and tied to the header through the
                // header's viewId.
                addSectionGroupAppended(controller, group.getSectionSpecId(), listId, rowId, group.getSectionGroupIds(),
                        group.getViewId(), groupFieldSpecId);
            }
        }
        cursor.close();
    }

    /**
     * Row by primary key, or null.
     */
    public static FormItem findItemByViewId(SQLiteDatabase database, int viewId) {
        Cursor cursor = database.query("form_items", COLUMNS, "view_id = " + viewId, null, null, null, "display_order");
        FormItem item;
        if (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        } else {
            item = null;
        }
        cursor.close();
        return item;
    }

    /**
     * Fixed-id four-field rows: the first id fills the first text (local), the second the third
     * text (remote), the third the second text (local) and anything else the fourth text (remote).
     */
    public static List<StringFieldsHolder> getExtendedRows(SQLiteDatabase database, long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN ('bf3f71a8-760c-4509-8057-1a3740f00d74', 'a7cf2d72-ac6f-4796-8f09-1d431260a053', 'ff0fe132-2d24-4c46-9203-5a0c430afe0f', '60118ddb-6680-4f54-ba76-fb9b940cf16f')",
                    null, null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals("bf3f71a8-760c-4509-8057-1a3740f00d74")) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("a7cf2d72-ac6f-4796-8f09-1d431260a053")) {
                    row.setThirdText(item.getRemoteValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("ff0fe132-2d24-4c46-9203-5a0c430afe0f")) {
                    row.setSecondText(item.getLocalValue());
                    continue;
                }
                row.setFourthText(item.getRemoteValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * First row of any item type for the field spec id by display order, or null; for a section
     * field with several instances it is one of them.
     */
    public static FormItem findByFieldSpecId(Long fieldSpecId, SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", COLUMNS, "field_spec_id = " + fieldSpecId, null, null, null,
                "display_order");
        FormItem item;
        if (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        } else {
            item = null;
        }
        cursor.close();
        return item;
    }

    /**
     * Same four-field layout as getExtendedRows over a different fixed id set.
     */
    public static List<StringFieldsHolder> getAlternateExtendedRows(SQLiteDatabase database, long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN ('38eb6606-be2a-4946-95f5-3823e1cdd022', 'f8bd84ee-1869-4ce7-bb40-a12d22cca94e', '7c711ecf-28f3-4781-a373-e26f8ea57693', '076d3fc1-47ba-4d53-9221-ca6593de4f27')",
                    null, null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals("38eb6606-be2a-4946-95f5-3823e1cdd022")) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("f8bd84ee-1869-4ce7-bb40-a12d22cca94e")) {
                    row.setThirdText(item.getRemoteValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("7c711ecf-28f3-4781-a373-e26f8ea57693")) {
                    row.setSecondText(item.getLocalValue());
                    continue;
                }
                row.setFourthText(item.getRemoteValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * Reloads rows written by saveState: the bundle holds only a long handle under form_items,
     * Utils.readSavedState turns it back into JSON text, and Gson rebuilds the items. replace
     * overwrites rows with the same view_id rather than duplicating them, rows not in the saved
     * state stay in place, and an empty text restores nothing.
     */
    public static void restoreState(Context context, SQLiteDatabase database, Bundle bundle) {
        String json = Utils.readSavedState(context, bundle.getLong("form_items"));
        if (!json.isEmpty()) {
            for (FormItem item : (ArrayList<FormItem>) new Gson().fromJson(json,
                    new TypeToken<ArrayList<FormItem>>() {}.getType())) {
                database.replace("form_items", null, item.toContentValues());
            }
        }
    }

    public static List<FormItem> getSectionHeaders(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = 2 AND section_spec_id = " + sectionSpecId, null,
                null, null, "display_order, item_type");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Finds a field by unique id: among item types 1 and 4 when sectionInstanceId is null,
     * otherwise among the section field rows of that instance. Every matching row is loaded and
     * the last in display order is returned; null when none matches.
     */
    public static FormItem findItemByFieldUniqueIdOrInstance(SQLiteDatabase database, String fieldSpecUniqueId, Integer sectionInstanceId) {
        FormItem item = null;
        Cursor cursor;
        if (sectionInstanceId == null) {
            cursor = database.query("form_items", COLUMNS, "item_type IN (1, 4) AND field_spec_unique_id = ?",
                    new String[]{fieldSpecUniqueId}, null, null, "display_order");
        } else {
            cursor = database.query("form_items", COLUMNS,
                    "item_type = ? AND field_spec_unique_id = ? AND section_instance_id = ?",
                    new String[]{String.valueOf(7), fieldSpecUniqueId, String.valueOf(sectionInstanceId)}, null, null,
                    "display_order");
        }
        while (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Deletes a group: first every row whose section_group_view_id is viewId, then the row with
     * that view id itself.
     */
    public static void deleteItemsByView(SQLiteDatabase database, int viewId) {
        database.delete("form_items", "section_group_view_id = " + viewId, null);
        database.delete("form_items", "view_id = " + viewId, null);
    }

    /**
     * Schema for form_items. view_id is an INTEGER PRIMARY KEY and so aliases the SQLite rowid,
     * which is how saveItem learns it from replace; flags live in TEXT columns and are read with
     * Boolean.parseBoolean. item_type, display_order and dirty are NOT NULL, so toContentValues
     * must always supply them.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE form_items(view_id INTEGER NOT NULL PRIMARY KEY, form_item_view_id INTEGER, section_group_view_id INTEGER, instance_view_id INTEGER, item_type INTEGER NOT NULL, field_spec_id INTEGER, section_spec_id INTEGER, group_spec_id INTEGER, page_spec_id INTEGER, local_value TEXT, remote_value TEXT, display_value TEXT, proposed_media_path TEXT, mime_type TEXT, orientation TEXT, is_captured TEXT, page_id INTEGER, section_group_ids TEXT, section_instance_id INTEGER, display_order INTEGER NOT NULL, is_expanded TEXT, is_editable_through_spec TEXT, is_visible_through_spec TEXT, is_mandatory_through_spec TEXT, has_dependency_criteria TEXT, dependency_type TEXT, is_editable_through_dependency TEXT, is_visible_through_dependency TEXT, is_mandatory_through_dependency TEXT, selector TEXT, type INTEGER, can_pick_from_gallery TEXT, is_phone_number_verified TEXT, has_direct_background_color_criteria TEXT, has_indirect_background_color_criteria TEXT, background_color_selector TEXT, background_color TEXT, value_when_background_color_was_evaluated TEXT, is_remote_field TEXT, affects_remote_fields TEXT, field_spec_unique_id TEXT, is_read_only TEXT, is_auto_create_entity_field TEXT, error TEXT, dirty TEXT NOT NULL, target_field_expression_1 TEXT, target_field_expression_2 TEXT, label_font_spec_id INTEGER, field_font_spec_id INTEGER, pick_emps_from_groups TEXT, computed TEXT, default_field TEXT  , function_field TEXT, function_name TEXT, formula TEXT, dependent_on_selectors TEXT ,custom_field_label_name TEXT ,is_static_field TEXT, section_autocopy_field TEXT)");
    }

    /**
     * As findItemByFieldUniqueIdOrInstance, but the search without an instance also admits
     * extraItemType beside 1 and 4; the last row in display order wins.
     */
    public static FormItem findByUniqueId(SQLiteDatabase database, String fieldSpecUniqueId, Integer sectionInstanceId,
                                          int extraItemType) {
        FormItem item = null;
        Cursor cursor;
        if (sectionInstanceId == null) {
            cursor = database.query("form_items", COLUMNS,
                    "item_type IN (1, 4, " + extraItemType + ") AND field_spec_unique_id = ?",
                    new String[]{fieldSpecUniqueId}, null, null, "display_order");
        } else {
            cursor = database.query("form_items", COLUMNS,
                    "item_type = ? AND field_spec_unique_id = ? AND section_instance_id = ?",
                    new String[]{String.valueOf(7), fieldSpecUniqueId, String.valueOf(sectionInstanceId)}, null, null,
                    "display_order");
        }
        while (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Deletes an instance's field rows (matched by instance_view_id) and then the instance row
     * itself.
     */
    public static void deleteItemsByInstanceView(SQLiteDatabase database, int viewId) {
        database.delete("form_items", "instance_view_id = " + viewId, null);
        database.delete("form_items", "view_id = " + viewId, null);
    }

    /**
     * Without an instance id any item type matches, section rows included; with one, only that
     * instance's field rows. The last row in display order wins.
     */
    public static FormItem findAnyByUniqueId(SQLiteDatabase database, String fieldSpecUniqueId,
                                             Integer sectionInstanceId) {
        FormItem item = null;
        Cursor cursor;
        if (sectionInstanceId == null) {
            cursor = database.query("form_items", COLUMNS, "field_spec_unique_id = ?", new String[]{fieldSpecUniqueId},
                    null, null, "display_order");
        } else {
            cursor = database.query("form_items", COLUMNS,
                    "item_type = ? AND field_spec_unique_id = ? AND section_instance_id = ?",
                    new String[]{String.valueOf(7), fieldSpecUniqueId, String.valueOf(sectionInstanceId)}, null, null,
                    "display_order");
        }
        while (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Finds a field by selector and returns the first row by display order. Section selectors
     * (starting with S) need the instance, and a null sectionInstanceId is sent as the text null
     * and finds nothing; other selectors search item types 1 and 4. Returns null for an empty
     * selector.
     */
    public static FormItem findItemBySelector(SQLiteDatabase database, String selector, Integer sectionInstanceId) {
        boolean empty = TextUtils.isEmpty(selector);
        FormItem item = null;
        if (empty) {
            return null;
        }
        Cursor cursor;
        if (selector.startsWith("S")) {
            cursor = database.query("form_items", COLUMNS, "item_type = ? AND selector = ? AND section_instance_id = ?",
                    new String[]{String.valueOf(7), selector, String.valueOf(sectionInstanceId)}, null, null,
                    "display_order");
        } else {
            cursor = database.query("form_items", COLUMNS, "item_type IN (1, 4) AND selector = ?",
                    new String[]{selector}, null, null, "display_order");
        }
        if (cursor.moveToNext()) {
            item = new FormItem();
            item.loadFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    private String getSectionSpecUniqueId(FormController controller, Long sectionSpecId) {
        return SectionSpecDao.getInstance(controller.getApplicationContext()).getUniqueId(sectionSpecId);
    }

    /**
     * Wraps a prefill text as a FormField of the given type: id types carry it as the local value,
     * all others as the remote value, the same split toTypedValue reads back.
     */
    private FormField createFieldValue(FormController controller, int type, String value) {
        WorksDao worksDao = WorksDao.getInstance(controller.getApplicationContext());
        EmployeeDao.getInstance(controller.getApplicationContext());
        worksDao.getAssignedEmployeeId(controller.getLocalWorkId());
        FormField fieldValue = new FormField();
        if (FieldSpec.isIdType(type)) {
            fieldValue.setLocalValue(value);
        } else {
            fieldValue.setRemoteValue(value);
        }
        fieldValue.setType(type);
        return fieldValue;
    }

    /**
     * Serialises every row, in display order, to JSON with Gson, hands the text to Utils.saveState
     * and keeps only the returned long in the bundle under form_items; restoreState reverses this.
     */
    public static void saveState(Context context, SQLiteDatabase database, Bundle bundle) {
        Cursor cursor = database.query("form_items", COLUMNS, null, null, null, null, "display_order");
        ArrayList<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        bundle.putLong("form_items", Utils.saveState(context, new Gson().toJson(items)));
    }

    /**
     * Dispatches on the field type of the item that holds id: 7 reads an entity, 25 a customer, 32
     * a custom entity, 14 a list item and 15 an employee; any other type gives null. Entities,
     * custom entities and employees may in turn read the field from their customer.
     */
    private Object getLinkedFieldValue(FormController controller, int type, long id, String selector) {
        if (type != 7) {
            if (type != 25) {
                if (type != 32) {
                    if (type != 14) {
                        if (type != 15) {
                            return null;
                        }
                        return getEmployeeFieldValue(controller, id, selector);
                    }
                    return getListItemFieldValue(controller, id, selector);
                }
                return getCustomEntityFieldValue(controller, id, selector);
            }
            return getCustomerFieldValue(controller, id, selector);
        }
        return getEntityFieldValue(controller, id, selector);
    }

    /**
     * Turns a stored local/remote pair into the value placed in formula maps. Text types return
     * the remote text; id types return the local id as a Long, except that when this item's own
     * spec is type 17 the local text is returned unparsed; otherwise the remote text, and null
     * when nothing is stored. Example: an id field with local 42 yields 42L. It reads this item's
     * cached fieldSpec, so getFieldSpec must have run before an id branch is reached.
     */
    private Object toTypedValue(int type, String local, String remote) {
        if (TextUtils.isEmpty(local) && TextUtils.isEmpty(remote)) {
            return null;
        }
        if (FieldSpec.isTextType(type) && !TextUtils.isEmpty(remote)) {
            return remote;
        }
        if (FieldSpec.isIdType(type) && !TextUtils.isEmpty(local)) {
            if (fieldSpec.getType().intValue() == 17) {
                return local;
            }
            return Long.parseLong(local);
        }
        if (!TextUtils.isEmpty(remote)) {
            return remote;
        }
        return null;
    }

    /**
     * Keys must match the column names in createTable and COLUMNS; saveItem() and restoreState() both
     * write through this map.
     */
    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        AppUtils.putInt(values, "view_id", viewId);
        AppUtils.putInt(values, "form_item_view_id", formItemViewId);
        AppUtils.putInt(values, "section_group_view_id", sectionGroupViewId);
        AppUtils.putInt(values, "instance_view_id", instanceViewId);
        AppUtils.putInt(values, "item_type", itemType);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putLong(values, "section_spec_id", sectionSpecId);
        AppUtils.putLong(values, "group_spec_id", groupSpecId);
        AppUtils.putLong(values, "page_spec_id", pageSpecId);
        AppUtils.putString(values, "local_value", localValue);
        AppUtils.putString(values, "remote_value", remoteValue);
        AppUtils.putString(values, "display_value", displayValue);
        AppUtils.putString(values, "proposed_media_path", proposedMediaPath);
        AppUtils.putString(values, "mime_type", mimeType);
        AppUtils.putString(values, "orientation", orientation);
        AppUtils.putBoolean(values, "is_captured", captured);
        AppUtils.putInt(values, "page_id", pageId);
        AppUtils.putString(values, "section_group_ids", sectionGroupIds);
        AppUtils.putInt(values, "section_instance_id", sectionInstanceId);
        AppUtils.putInt(values, "display_order", displayOrder);
        AppUtils.putBoolean(values, "is_expanded", expanded);
        AppUtils.putBoolean(values, "is_editable_through_spec", editableThroughSpec);
        AppUtils.putBoolean(values, "is_visible_through_spec", visibleThroughSpec);
        AppUtils.putBoolean(values, "is_mandatory_through_spec", mandatoryThroughSpec);
        AppUtils.putBoolean(values, "has_dependency_criteria", hasDependencyCriteria);
        AppUtils.putInt(values, "dependency_type", dependencyType);
        AppUtils.putBoolean(values, "is_visible_through_dependency", visibleThroughDependency);
        AppUtils.putBoolean(values, "is_editable_through_dependency", editableThroughDependency);
        AppUtils.putBoolean(values, "is_mandatory_through_dependency", mandatoryThroughDependency);
        AppUtils.putString(values, "selector", selector);
        AppUtils.putInt(values, "type", type);
        AppUtils.putBoolean(values, "can_pick_from_gallery", canPickFromGallery);
        AppUtils.putBoolean(values, "is_phone_number_verified", phoneNumberVerified);
        AppUtils.putBoolean(values, "has_direct_background_color_criteria", hasDirectBackgroundColorCriteria);
        AppUtils.putBoolean(values, "has_indirect_background_color_criteria", hasIndirectBackgroundColorCriteria);
        AppUtils.putString(values, "background_color_selector", backgroundColorSelector);
        AppUtils.putString(values, "background_color", backgroundColor);
        AppUtils.putString(values, "value_when_background_color_was_evaluated", valueWhenBackgroundColorWasEvaluated);
        AppUtils.putBoolean(values, "is_remote_field", remoteField);
        AppUtils.putBoolean(values, "affects_remote_fields", affectsRemoteFields);
        AppUtils.putString(values, "field_spec_unique_id", fieldSpecUniqueId);
        AppUtils.putBoolean(values, "is_read_only", readOnly);
        AppUtils.putBoolean(values, "is_auto_create_entity_field", autoCreateEntityField);
        AppUtils.putString(values, "error", error);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putString(values, "target_field_expression_1", targetFieldExpression1);
        AppUtils.putString(values, "target_field_expression_2", targetFieldExpression2);
        AppUtils.putLong(values, "label_font_spec_id", labelFontSpecId);
        AppUtils.putLong(values, "field_font_spec_id", fieldFontSpecId);
        AppUtils.putString(values, "pick_emps_from_groups", pickEmpsFromGroups);
        AppUtils.putBoolean(values, "computed", computed);
        AppUtils.putBoolean(values, "default_field", defaultField);
        AppUtils.putBoolean(values, "function_field", functionField);
        AppUtils.putString(values, "function_name", functionName);
        AppUtils.putString(values, "formula", formula);
        AppUtils.putString(values, "dependent_on_selectors", dependentOnSelectors);
        AppUtils.putString(values, "custom_field_label_name", customFieldLabelName);
        AppUtils.putBoolean(values, "is_static_field", staticField);
        AppUtils.putBoolean(values, "section_autocopy_field", sectionAutocopyField);
        return values;
    }

    /**
     * Reads the selector's field from the customer linked to a custom entity: the entity's client
     * form id leads through FieldsDao to a customer id. Null when the entity or that link is
     * missing.
     */
    private Object getCustomEntityFieldValue(FormController controller, long customEntityId, String selector) {
        CustomEntityDto customEntity = CustomEntityDao.getInstance(controller.getApplicationContext())
                .getCustomEntity(customEntityId);
        if (customEntity == null) {
            return null;
        }
        Long customerId = FieldsDao.getInstance(controller.getApplicationContext()).getCustomerId(customEntity.getClientFormId());
        if (customerId != null) {
            return getCustomerFieldValue(controller, customerId, selector);
        }
        return null;
    }

    /**
     * Highest section_instance_id among all rows of the section, instances and field rows alike; 0
     * when there are none, because MAX then yields NULL.
     */
    public static int getMaxSectionInstanceId(SQLiteDatabase database, long sectionSpecId) {
        Cursor cursor = database.rawQuery("SELECT MAX(section_instance_id) FROM form_items WHERE section_spec_id = "
                + sectionSpecId, null);
        int maxId = cursor.moveToNext() && !cursor.isNull(0) ? cursor.getInt(0) : 0;
        cursor.close();
        return maxId;
    }

    /**
     * Builds an employee (type 15) value for the employee assigned to the current work: the remote
     * id goes into the remote value and, if that employee exists locally, the local id and name
     * fill the local and display values. A missing assignment gives the remote text null, which
     * isRemoteValueEmpty treats as empty.
     */
    private FormField createAssignedEmployeeValue(FormController controller) {
        WorksDao worksDao = WorksDao.getInstance(controller.getApplicationContext());
        EmployeeDao employeesDao = EmployeeDao.getInstance(controller.getApplicationContext());
        Long employeeRemoteId = worksDao.getAssignedEmployeeId(controller.getLocalWorkId());
        FormField fieldValue = new FormField();
        fieldValue.setRemoteValue(String.valueOf(employeeRemoteId));
        fieldValue.setType(15);
        Employee employee = employeesDao.getEmployeeByRemoteId(employeeRemoteId);
        if (employee != null) {
            fieldValue.setLocalValue(String.valueOf(employee.getId()));
            fieldValue.setDisplayValue(employee.getName());
        }
        return fieldValue;
    }

    /**
     * Number of distinct group-ids values in the section's groups table.
     */
    public static int countDistinctGroupIds(SQLiteDatabase database, SectionSpec sectionSpec) {
        Cursor cursor = database.rawQuery("SELECT COUNT(DISTINCT " + sectionSpec.getGroupIdsColumn() + ") FROM groups_"
                + sectionSpec.getId(), null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Adds the value or values for one formula name to values. A name may carry a sub-selector
     * after an underscore, so S4_C2 reads field C2 of the record chosen in S4; only the first two
     * parts of the split are used. Section names produce one entry per instance, narrowed to the
     * current instance in the own-section case below.
     */
    private void putFormulaValues(FormController controller, HashMap<String, Object> values, String formulaField) {
        System.currentTimeMillis();
        String fieldSelector;
        String subSelector;
        if (formulaField.contains("_")) {
            String[] parts = formulaField.split("_");
            fieldSelector = parts[0];
            subSelector = parts[1];
        } else {
            subSelector = null;
            fieldSelector = formulaField;
        }
        if (formulaField.startsWith("S")) {
            System.currentTimeMillis();
            // getOrCreateRecordId maps the selector to its section spec id; 0 skips the
            // own-section test.
            long selectorSectionSpecId = controller.getOrCreateRecordId(controller.getFormId(), fieldSelector,
                    getFieldSpecId());
            // getDependencyLevel returns 2 only for section fields, so formulas outside sections
            // always take every instance.
            if (getDependencyLevel() == 2 && selectorSectionSpecId != 0L) {
                Long ownSectionSpecId = this.sectionSpecId;
                // within the own section only the current instance is used
                if (ownSectionSpecId != null && selectorSectionSpecId == ownSectionSpecId.longValue()) {
                    FormItem instance = findSectionInstance(controller.getDatabase(), selectorSectionSpecId,
                            sectionInstanceId, false);
                    if (instance != null) {
                        System.currentTimeMillis();
                        putFormulaValue(controller, values, fieldSelector, subSelector, instance.getSectionInstanceId());
                    }
                    return;
                }
            }
            // Example: a formula over S4 with instances 1 to 3 gets the keys S4[1], S4[2] and
            // S4[3].
            for (FormItem instance : findSectionGroupItems(controller.getDatabase(), selectorSectionSpecId, false)) {
                System.currentTimeMillis();
                putFormulaValue(controller, values, fieldSelector, subSelector, instance.getSectionInstanceId());
            }
        } else {
            putFormulaValue(controller, values, fieldSelector, subSelector, null);
        }
    }

    /**
     * Reads from an entity: selectors starting with C are read from the entity record itself
     * through getListItemFieldValue, any other selector from the customer the entity is linked to.
     * Null when the entity or its customer is missing.
     */
    private Object getEntityFieldValue(FormController controller, long entityId, String selector) {
        EntityDao entitiesDao = EntityDao.getInstance(controller.getApplicationContext());
        EntityRecord entity = entitiesDao.getEntity(entityId);
        if (entity == null) {
            return null;
        }
        if (selector.startsWith("C")) {
            return getListItemFieldValue(controller, entityId, selector);
        }
        Long customerId = entitiesDao.getCustomerId(entityId);
        if (customerId != null) {
            return getCustomerFieldValue(controller, customerId, selector);
        }
        return null;
    }

    /**
     * Stores one formula input under a key built from the selector, _sub-selector if present and
     * [instance] for section fields, e.g. S4_C2[3]. Special names depend on this item's own spec
     * type: TODAY for type 3 and NOW for types 11 and 19 give the current date, date-time or time.
     * Otherwise the named field's value is read, following ids into linked records when a
     * sub-selector is given; a name that finds no field leaves its key out.
     */
    private void putFormulaValue(FormController controller, HashMap<String, Object> values, String selector,
                                 String subSelector, Integer sectionInstanceId) {
        // Called for its side effect: it loads this.fieldSpec, which the type checks below and
        // toTypedValue dereference.
        getFieldSpec(controller);
        EmployeeDao employeesDao = EmployeeDao.getInstance(controller.getApplicationContext());
        SettingsStore settings = SettingsStore.getInstance(controller.getApplicationContext());
        PromotionFormSpecDao promotionFormSpecDao = PromotionFormSpecDao.getInstance(controller.getApplicationContext());
        String key = sectionInstanceId == null
                ? new StringBuilder().append(selector).append(subSelector == null ? "" : "_" + subSelector).toString()
                : new StringBuilder().append(selector).append(subSelector == null ? "" : "_" + subSelector).append("[")
                .append(sectionInstanceId).append("]").toString();
        // Only these three pairs of own type and name are special; TODAY on a field of another
        // type falls through to a normal selector lookup.
        if (fieldSpec.getType().intValue() == 3) {
            if ("TODAY".equals(selector)) {
                values.put(key, DateField.todayIso(fieldSpec));
                return;
            }
        } else if (fieldSpec.getType().intValue() == 11) {
            if ("NOW".equals(selector)) {
                values.put(key, DateTimeInputHelper.nowValue(fieldSpec));
                return;
            }
        } else if (fieldSpec.getType().intValue() == 19 && "NOW".equals(selector)) {
            values.put(key, TimeField.formatNowTime(fieldSpec));
            return;
        }
        FormItem item = findItemBySelector(controller.getDatabase(), selector, sectionInstanceId);
        if (item == null) {
            // E1009 needs no form field: it reads the sub-selector field of the employee whose id
            // SettingsStore holds, resolved to a local id first.
            if (selector.equals("E1009")) {
                values.put(key, getLinkedFieldValue(controller, 15, employeesDao.getLocalId(settings.getEmployeeId()),
                        subSelector));
            }
            return;
        }
        int itemFieldType = item.getType();
        // An id-typed field with a local id yields either the id itself (no sub-selector) or the
        // addressed field of the linked record; when this item's own spec is type 17 the code
        // further down runs instead and the promotion step is skipped.
        if (item.hasLocalValue() && item.isIdType()) {
            if (fieldSpec.getType().intValue() != 17) {
                // Long.parseLong requires the stored local id to be numeric.
                long linkedId = Long.parseLong(item.getLocalValue());
                if (TextUtils.isEmpty(subSelector)) {
                    values.put(key, linkedId);
                } else {
                    values.put(key, getLinkedFieldValue(controller, itemFieldType, linkedId, subSelector));
                }
                String formSpecUniqueId = controller.getFormUuid();
                // Promotion settings for the form, keyed by integer: entry 4 is translated into a
                // selector, 5 is compared with this field's unique id, 7 gives a section spec id
                // through lookupId and 8 names the field read in the found instance. An empty map
                // skips the step.
                HashMap promotionFields = promotionFormSpecDao.getFieldMap(formSpecUniqueId, 1, 4);
                String promotionSelector = promotionFields.size() > 0
                        ? controller.translate((String) promotionFields.get(Integer.valueOf(4))) : "";
                FormItem promotionItem = findItemBySelector(controller.getDatabase(), promotionSelector, sectionInstanceId);
                // The value is scaled only for the field whose unique id equals entry 5, once a
                // value is stored and the entry-4 field holds a local value that formatValue turns
                // into a threshold.
                if (promotionFields.size() > 0 && fieldSpec.getUniqueId().equalsIgnoreCase((String) promotionFields.get(5))
                        && values.get(key) != null && promotionItem != null && promotionItem.getLocalValue() != null
                        && controller.formatValue(formSpecUniqueId, promotionItem.getLocalValue()) != null) {
                    String threshold = controller.formatValue(formSpecUniqueId, promotionItem.getLocalValue());
                    String promotionKey = controller.resolveText(formSpecUniqueId, promotionItem.getLocalValue());
                    // The instance of the entry-7 section whose local value equals the resolved
                    // text supplies the entry-8 field.
                    FormItem promotionInstance = findSectionItemByLocalValue(controller.getDatabase(),
                            controller.lookupId((String) promotionFields.get(7)), false,
                            "" + promotionKey);
                    if (promotionInstance != null && promotionInstance.getSectionInstanceId() != null) {
                        FormItem quantityItem = findItemByFieldUniqueIdOrInstance(controller.getDatabase(), (String) promotionFields.get(8),
                                promotionInstance.getSectionInstanceId());
                        // When that field's number exceeds the threshold the value is multiplied
                        // by the whole number of thresholds it contains: 25, threshold 10 and
                        // value 3 give floor(2.5) * 3 = 6.0, and the stored value becomes a
                        // Double.
                        if (quantityItem != null
                                && Double.parseDouble(quantityItem.getRemoteValue()) > Double.parseDouble(threshold)) {
                            values.put(key,
                                    Math.floor(Double.parseDouble(quantityItem.getRemoteValue()) / Double.parseDouble(threshold))
                                    * Double.parseDouble(String.valueOf(values.get(key))));
                        }
                    }
                }
                return;
            }
            // Reached for type-17 own specs: without a sub-selector the value goes through
            // toTypedValue, which keeps the id as text; with one the local id is parsed and
            // followed.
            if (TextUtils.isEmpty(subSelector)) {
                values.put(key, toTypedValue(itemFieldType, item.getLocalValue(), item.getRemoteValue()));
            } else {
                values.put(key, getLinkedFieldValue(controller, itemFieldType, Long.parseLong(item.getLocalValue()),
                        subSelector));
            }
        } else {
            // Fields without a local value, or not id-typed, store their typed value directly.
            values.put(key, toTypedValue(itemFieldType, item.getLocalValue(), item.getRemoteValue()));
        }
    }

    /**
     * Guesses a MIME type from the path's extension through MimeTypeMap; null for an empty path or
     * an extension it does not know, while a path ending in .jpg yields image/jpeg.
     */
    public static String getMimeTypeFromUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
    }

    /**
     * Three-field rows from map entries 7, 8 and 9: entry 7 fills the first text and entry 9 the
     * second, both from local values, and any other row (entry 8) the third text from its remote
     * value.
     */
    public static List<StringFieldsHolder> loadRecordsByMappedIds7To9(HashMap<Integer, String> map, SQLiteDatabase database,
                                                          long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN (?, ?, ?)",
                    new String[]{String.valueOf(map.get(7)), String.valueOf(map.get(9)), String.valueOf(map.get(8))},
                    null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals(map.get(7))) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals(map.get(9))) {
                    row.setSecondText(item.getLocalValue());
                    continue;
                }
                row.setThirdText(item.getRemoteValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * Layout of loadRecordsByFixedIdSetC over a different fixed id set: the first id fills the
     * first text and the second the second text from local values, the remaining one the third
     * text from its remote value.
     */
    public static List<StringFieldsHolder> loadRecordsByFixedIdSetF(SQLiteDatabase database, long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN ('317fdc09-152f-411c-af6c-125f9137e38d', 'a3e1ba36-50ca-40d9-8440-7fac82fc4a24', 'ad985f1e-510c-4ef9-b76c-2a34c8cbd11a')",
                    null, null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals("317fdc09-152f-411c-af6c-125f9137e38d")) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("a3e1ba36-50ca-40d9-8440-7fac82fc4a24")) {
                    row.setSecondText(item.getLocalValue());
                    continue;
                }
                row.setThirdText(item.getRemoteValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    /**
     * Points the item at a stored media file: the local path is kept only if the file still exists
     * on disk, the remote id becomes the remote value and the MIME type is copied. Both values are
     * cleared first, so a null mediaFile leaves the item empty while its MIME type stays.
     */
    private void applyMediaFile(MediaValue mediaFile) {
        localValue = null;
        remoteValue = null;
        if (mediaFile != null) {
            String localPath = mediaFile.getLocalPath();
            if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                localValue = localPath;
            }
            if (mediaFile.getRemoteId() != null) {
                remoteValue = String.valueOf(mediaFile.getRemoteId());
            } else {
                remoteValue = null;
            }
            this.mimeType = mediaFile.getMimeType();
        }
    }

    /**
     * Same ids and layout as loadRecordsByFixedIdSetF.
     */
    public static List<StringFieldsHolder> loadRecordsByFixedIdSetG(SQLiteDatabase database, long sectionSpecId) {
        int instanceCount = countSectionInstances(database, sectionSpecId);
        List<StringFieldsHolder> rows = new ArrayList<>();
        for (int i = 1; i <= instanceCount; i++) {
            Cursor cursor = database.query("form_items", COLUMNS,
                    "item_type = 7 AND section_spec_id = " + sectionSpecId + " AND section_instance_id = " + i
                    + " AND field_spec_unique_id IN ('317fdc09-152f-411c-af6c-125f9137e38d', 'a3e1ba36-50ca-40d9-8440-7fac82fc4a24', 'ad985f1e-510c-4ef9-b76c-2a34c8cbd11a')",
                    null, null, null, "display_order");
            StringFieldsHolder row = new StringFieldsHolder();
            while (cursor.moveToNext()) {
                FormItem item = new FormItem();
                item.loadFromCursor(cursor);
                if (item.getFieldSpecUniqueId().equals("317fdc09-152f-411c-af6c-125f9137e38d")) {
                    row.setFirstText(item.getLocalValue());
                    continue;
                }
                if (item.getFieldSpecUniqueId().equals("a3e1ba36-50ca-40d9-8440-7fac82fc4a24")) {
                    row.setSecondText(item.getLocalValue());
                    continue;
                }
                row.setThirdText(item.getRemoteValue());
            }
            rows.add(row);
            cursor.close();
        }
        return rows;
    }

    public static List<FormItem> getRootItems(SQLiteDatabase database) {
        Cursor cursor = database.query("form_items", COLUMNS, "item_type = 0", null, null, null,
                "display_order, item_type");
        List<FormItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            FormItem item = new FormItem();
            item.loadFromCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * True when an instance row of the section holds groupId as its local value, which is how the
     * addSectionGroup methods record the list item an instance was created for.
     */
    public static boolean isGroupAdded(SQLiteDatabase database, long sectionSpecId, long groupId) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM form_items WHERE item_type = 6 AND section_spec_id = "
                + sectionSpecId + " AND local_value = '" + groupId + "'", null);
        int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
        cursor.close();
        return count > 0;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Fills this field from every mapping whose sign-out unique id equals uniqueId, ignoring case,
     * so with several matches the last one wins. Special negative source keys take start/stop work
     * data; other keys copy the customer's stored field value and take editability from the
     * mapping's canEdit.
     */
    public void applyAutoFillMappings(FormController controller, ArrayList<AutoFillSignOutFromSignInForm> mappings, String uniqueId,
                                      LocationRecord currentLocation) {
        FieldsDao fieldValuesDao = FieldsDao.getInstance(controller.getApplicationContext());
        CustomerRepository customersDao = CustomerRepository.getInstance(controller.getApplicationContext());
        FormRepository idMappingsDao = FormRepository.getInstance(controller.getApplicationContext());
        FieldSpecDao fieldSpecsDao = FieldSpecDao.getInstance(controller.getApplicationContext());
        StartWorkStopWorkDao startWorkStopWorkDao = StartWorkStopWorkDao.getInstance(controller.getApplicationContext());
        SettingsStore settings = SettingsStore.getInstance(controller.getApplicationContext());
        LocationsDao locationsDao = LocationsDao.getInstance(controller.getApplicationContext());
        Long sourceFieldSpecId = 0L;
        for (AutoFillSignOutFromSignInForm mapping : mappings) {
            if (mapping != null && mapping.getSignOutFieldSpecUniqueId().equalsIgnoreCase(uniqueId)) {
                // The mapping's remote id leads through FormRepository to a local id and then to
                // the customer whose fields supply ordinary keys.
                Long localId = idMappingsDao.getLocalId(mapping.getRemoteId());
                Long customerId = customersDao.getLocalCustomerId(localId);
                // negative source keys stand for work start/stop data instead of a customer field
                resolveSource: {
                    // -199, -197 and -198 format the start time of the latest start-work record as
                    // date, time and date-time; without such a record the field is left unchanged
                    // and editable.
                    if (TextUtils.equals("-199", mapping.getSignInFieldSpecUniqueId())) {
                        StartWorkStopWorkLocation startWork = startWorkStopWorkDao.getLatest();
                        if (startWork != null) {
                            remoteValue = "" + DateUtils2.format(startWork.getStartTime());
                            displayValue = "" + DateUtils2.format(startWork.getStartTime());
                            editableThroughSpec = false;
                        }
                    } else if (TextUtils.equals("-197", mapping.getSignInFieldSpecUniqueId())) {
                        StartWorkStopWorkLocation startWork = startWorkStopWorkDao.getLatest();
                        if (startWork != null) {
                            remoteValue = "" + Utils.formatTime(startWork.getStartTime());
                            displayValue = "" + Utils.formatTime(startWork.getStartTime());
                            editableThroughSpec = false;
                        }
                    } else if (TextUtils.equals("-198", mapping.getSignInFieldSpecUniqueId())) {
                        StartWorkStopWorkLocation startWork = startWorkStopWorkDao.getLatest();
                        if (startWork != null) {
                            remoteValue = "" + AppUtils.formatDateTime(startWork.getStartTime());
                            displayValue = "" + AppUtils.formatDateTime(startWork.getStartTime());
                            editableThroughSpec = false;
                        }
                    } else if (TextUtils.equals("-212", mapping.getSignInFieldSpecUniqueId())) {
                        StartWorkStopWorkLocation startWork = startWorkStopWorkDao
                                .getById(settings.getLong("startWorkForId", 0L));
                        if (startWork != null && startWork.getStopTime() != null) {
                            remoteValue = "" + DateUtils2.format(startWork.getStopTime());
                            displayValue = "" + DateUtils2.format(startWork.getStopTime());
                        } else {
                            remoteValue = "" + DateUtils2.format(new Date());
                            displayValue = "" + DateUtils2.format(new Date());
                        }
                        editableThroughSpec = false;
                    } else if (TextUtils.equals("-210", mapping.getSignInFieldSpecUniqueId())) {
                        StartWorkStopWorkLocation startWork = startWorkStopWorkDao
                                .getById(settings.getLong("startWorkForId", 0L));
                        if (startWork != null && startWork.getStopTime() != null) {
                            remoteValue = "" + Utils.formatTime(startWork.getStopTime());
                            displayValue = "" + Utils.formatTime(startWork.getStopTime());
                        } else {
                            remoteValue = "" + Utils.formatTime(new Date());
                            displayValue = "" + Utils.formatTime(new Date());
                        }
                        editableThroughSpec = false;
                    } else if (TextUtils.equals("-211", mapping.getSignInFieldSpecUniqueId())) {
                        StartWorkStopWorkLocation startWork = startWorkStopWorkDao
                                .getById(settings.getLong("startWorkForId", 0L));
                        if (startWork != null && startWork.getStopTime() != null) {
                            remoteValue = "" + AppUtils.formatDateTime(startWork.getStopTime());
                            displayValue = "" + AppUtils.formatDateTime(startWork.getStopTime());
                        } else {
                            remoteValue = "" + AppUtils.formatDateTime(new Date());
                            displayValue = "" + AppUtils.formatDateTime(new Date());
                        }
                        editableThroughSpec = false;
                    } else if (TextUtils.equals("-200", mapping.getSignInFieldSpecUniqueId())) {
                        StartWorkStopWorkLocation startWork = startWorkStopWorkDao
                                .getById(settings.getLong("startWorkForId", 0L));
                        if (startWork != null) {
                            LocationRecord record = locationsDao.getLatestPurpose50(startWork.getId());
                            if (record != null) {
                                Location location = record.getLocation();
                                remoteValue = location != null ? location.getLatitude() + "," + location.getLongitude() : "";
                                displayValue = location != null ? location.getLatitude() + "," + location.getLongitude() : "";
                            }
                            editableThroughSpec = false;
                        }
                    } else {
                        // Any key other than -213 leaves the block here with sourceFieldSpecId
                        // still non-null, which lets the customer-field step below run; for -1 the
                        // spec lookup is skipped and the previous value kept.
                        if (!TextUtils.equals("-213", mapping.getSignInFieldSpecUniqueId())) {
                            if (!TextUtils.equals("-1", mapping.getSignInFieldSpecUniqueId())) {
                                sourceFieldSpecId = fieldSpecsDao.getFieldSpecId(mapping.getSignInFieldSpecUniqueId(), localId);
                            }
                            break resolveSource;
                        }
                        // -213 takes the location from getLatestPurpose60 once the work has a stop
                        // time, and the caller's currentLocation before that.
                        StartWorkStopWorkLocation startWork = startWorkStopWorkDao
                                .getById(settings.getLong("startWorkForId", 0L));
                        if (startWork != null && startWork.getStopTime() != null) {
                            LocationRecord record = locationsDao.getLatestPurpose60(startWork.getId());
                            if (record != null) {
                                Location location = record.getLocation();
                                remoteValue = location != null ? location.getLatitude() + "," + location.getLongitude() : "";
                                displayValue = location != null ? location.getLatitude() + "," + location.getLongitude() : "";
                            }
                            editableThroughSpec = false;
                        } else {
                            Location location = currentLocation.getLocation();
                            remoteValue = location != null ? location.getLatitude() + "," + location.getLongitude() : "";
                            displayValue = location != null ? location.getLatitude() + "," + location.getLongitude() : "";
                            editableThroughSpec = false;
                        }
                    }
                    // Clearing it stops the customer-field step for every special key handled
                    // above.
                    sourceFieldSpecId = null;
                }
                if (sourceFieldSpecId != null) {
                    // The value is looked up on the customer by the sign-in unique id;
                    // sourceFieldSpecId only acts as a flag here.
                    FormField value = fieldValuesDao.getValueByKey(customerId, mapping.getSignInFieldSpecUniqueId());
                    if (value != null) {
                        applyFieldValue(controller, value);
                        // Only a found value changes editability; a missing one leaves the field
                        // as it was.
                        editableThroughSpec = Boolean.TRUE.equals(mapping.getCanEdit());
                    }
                }
            }
        }
    }

    /**
     * Unlike isRemoteValueEmpty, the text null counts as a value here.
     */
    public boolean hasRemoteValue() {
        return !TextUtils.isEmpty(remoteValue);
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Applies the enabled work-form auto-fill mapping for this field, if any. Source type 1 reads
     * from the work's customer, or for source -15 builds the assigned employee's value; source
     * type 2 reads the same field from the latest form id the work's status history holds for the
     * source action. keepExisting true applies the value only to an empty item.
     */
    public void applyWorkFormAutoFill(FormController controller, boolean keepExisting) {
        FieldsDao fieldValuesDao = FieldsDao.getInstance(controller.getApplicationContext());
        WorkFormAutoFillSpecDto autoFillSpec = WorkFormAutoFillSpecStore.getInstance(controller.getApplicationContext())
                .findEnabledAutoFill(controller.getFormUuid(), controller.getCurrentId());
        if (autoFillSpec != null) {
            WorkFormAutoFillFieldMappingSpecDto mapping = WorkFormAutoFillMappingStore
                    .getInstance(controller.getApplicationContext())
                    .getMapping(autoFillSpec.getId(), getFieldSpec(controller).getUniqueId());
            if (mapping != null) {
                if (mapping.getSourceType().intValue() == 1) {
                    FormField value;
                    if (mapping.getSourceSpecUniqueId().equals("-15")) {
                        value = createAssignedEmployeeValue(controller);
                    } else {
                        value = fieldValuesDao.getValue(controller.getCustomerId(), mapping.getSourceSpecUniqueId());
                    }
                    if (!keepExisting || !hasValue()) {
                        applyFieldValue(controller, value);
                    }
                    List<VisibilityCriteria> criteria = VisibilityCriteriaStore.getInstance(controller.getApplicationContext())
                            .getVisibilityCriteria(fieldSpecId, controller.getFormId(), type, getDependencyLevel());
                    // For type 14 fields with criteria, visibleThroughSpec is recomputed from the
                    // value just read; evaluateVisibility needs a non-empty list.
                    if (type.intValue() == 14 && criteria != null) {
                        visibleThroughSpec = evaluateVisibility(itemType, type, value, criteria);
                    }
                    // For source type 1 editability follows the mapping even when the customer had
                    // no stored value.
                    this.editableThroughSpec = mapping.isEditable();
                } else if (mapping.getSourceType().intValue() == 2) {
                    WorkStatusHistoryDao historyDao = WorkStatusHistoryDao.getInstance(controller.getApplicationContext());
                    VisibilityCriteriaStore criteriaStore = VisibilityCriteriaStore.getInstance(controller.getApplicationContext());
                    Long sourceFormId = historyDao.getLatestFormIdByActions(controller.getLocalWorkId(), "" + mapping.getSourceSpecId());
                    // Without a form for that action nothing changes, editability included.
                    if (sourceFormId != null) {
                        FormField value = fieldValuesDao.getValue(sourceFormId, mapping.getSourceSpecUniqueId());
                        if (!keepExisting || !hasValue()) {
                            applyFieldValue(controller, value);
                        }
                        List<VisibilityCriteria> criteria = criteriaStore.getVisibilityCriteria(fieldSpecId,
                                controller.getFormId(), type, getDependencyLevel());
                        if (type.intValue() == 14 && criteria != null) {
                            visibleThroughSpec = evaluateVisibility(itemType, type, value, criteria);
                        }
                        this.editableThroughSpec = mapping.isEditable();
                    }
                }
            }
        }
    }

    public String getError() {
        return error;
    }

    /**
     * True when either value is non-empty; unlike isBlankRemoteAndLocal, a remote value of the
     * text null counts as a value.
     */
    public boolean hasValue() {
        return !TextUtils.isEmpty(remoteValue) || !TextUtils.isEmpty(localValue);
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public Long getFieldFontSpecId() {
        return fieldFontSpecId;
    }

    public void setEditableThroughDependency(boolean editable) {
        editableThroughDependency = editable;
    }

    // 1 for form fields, 2 for section fields, 3 for sections
    public int getDependencyLevel() {
        // Item type 2 is tested first, so a section row is level 3 even though it carries a
        // sectionSpecId.
        if (itemType == 2) {
            return 3;
        }
        if (sectionSpecId == null) {
            return 1;
        }
        return 2;
    }

    /**
     * True once remoteValue differs from the value the current background colour was computed
     * from, including null against non-null.
     */
    public boolean isRemoteValueChanged() {
        return !TextUtils.equals(remoteValue, valueWhenBackgroundColorWasEvaluated);
    }

    public void setEditableThroughSpec(boolean editable) {
        this.editableThroughSpec = editable;
    }

    /**
     * Returns this field's spec through three cache levels: the item's own field, the controller's
     * cache (form fields and section fields kept apart by whether sectionSpecId is set), then
     * FieldSpecDao or SectionFieldDao, whose result is also stored in the controller. Null when
     * fieldSpecId is null.
     */
    public FieldSpec getFieldSpec(FormController controller) {
        Long fieldSpecId = this.fieldSpecId;
        if (fieldSpecId == null) {
            return null;
        }
        FieldSpec cachedSpec = this.fieldSpec;
        if (cachedSpec != null) {
            return cachedSpec;
        }
        if (sectionSpecId == null) {
            this.fieldSpec = controller.getEntity(fieldSpecId);
        } else {
            this.fieldSpec = controller.getCachedSectionFieldSpec(fieldSpecId);
        }
        FieldSpec loadedSpec = this.fieldSpec;
        if (loadedSpec != null) {
            return loadedSpec;
        }
        Context applicationContext = EffortApplication.getInstance().getApplicationContext();
        if (sectionSpecId == null) {
            this.fieldSpec = FieldSpecDao.getInstance(applicationContext).getFieldSpec(this.fieldSpecId);
            controller.cacheFieldSpec(this.fieldSpecId, this.fieldSpec);
            return this.fieldSpec;
        }
        this.fieldSpec = SectionFieldDao.getInstance(applicationContext).getSectionFieldSpec(this.fieldSpecId);
        controller.cacheSectionFieldSpec(this.fieldSpecId, (SectionFieldSpec) this.fieldSpec);
        return this.fieldSpec;
    }

    public String getProposedMediaPath() {
        return proposedMediaPath;
    }

    public boolean isCaptured() {
        return captured;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public boolean isSpecComputed(FormController controller) {
        return getFieldSpec(controller).isComputed();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getFieldSpecUniqueId() {
        return fieldSpecUniqueId;
    }

    public String getRemoteValue() {
        return remoteValue;
    }

    public boolean isComputed() {
        Boolean value = computed;
        return value != null && value;
    }

    public void setFieldFontSpecId(Long fieldFontSpecId) {
        this.fieldFontSpecId = fieldFontSpecId;
    }

    public boolean isDefaultField() {
        Boolean value = this.defaultField;
        return value != null && value;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    /**
     * Parses the spec's formula once and reuses the set; the item's own formula column is not
     * consulted. Null for an empty formula, which buildValueMap treats as no inputs.
     */
    public Set<String> getFieldsUsedInFormula(FormController controller) {
        String formulaText = getFieldSpec(controller).getFormula();
        if (TextUtils.isEmpty(formulaText)) {
            return null;
        }
        if (fieldsUsedInFormula == null) {
            fieldsUsedInFormula = parseFieldsUsedInFormula(formulaText);
        }
        return fieldsUsedInFormula;
    }

    /**
     * An item without a field type counts as editable. Type 28 and remote fields never are;
     * otherwise spec and dependency must both allow editing and the item must not be read-only.
     */
    public boolean isEditableItem() {
        Integer fieldType = type;
        if (fieldType == null) {
            return true;
        }
        if (fieldType.intValue() != 28 && !isRemoteField()) {
            return isEditableThroughSpec() && isEditableThroughDependency() && !isReadOnly();
        }
        return false;
    }

    public void setFieldSpecUniqueId(String fieldSpecUniqueId) {
        this.fieldSpecUniqueId = fieldSpecUniqueId;
    }

    public boolean isEditableThroughDependency() {
        return editableThroughDependency;
    }

    public void setFormItemViewId(Integer formItemViewId) {
        this.formItemViewId = formItemViewId;
    }

    public boolean isEditableThroughSpec() {
        return editableThroughSpec;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * Uses isRemoteValueEmpty, so a remote value of the text null counts as blank.
     */
    public boolean isBlankRemoteAndLocal() {
        return isRemoteValueEmpty() && isLocalValueEmpty();
    }

    public void setFunctionField(Boolean functionField) {
        this.functionField = functionField;
    }

    public Integer getFormItemViewId() {
        return formItemViewId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public boolean hasNoSectionSpec() {
        return sectionSpecId == null;
    }

    public void setGroupSpecId(Long groupSpecId) {
        this.groupSpecId = groupSpecId;
    }

    public boolean isFunctionField() {
        Boolean value = this.functionField;
        return value != null && value;
    }

    public void setInstanceViewId(Integer instanceViewId) {
        this.instanceViewId = instanceViewId;
    }

    public boolean isType29() {
        Integer fieldType = type;
        return fieldType != null && fieldType.intValue() == 29;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getSectionGroupIds() {
        return sectionGroupIds;
    }

    public boolean isLocalValueEmpty() {
        return TextUtils.isEmpty(localValue);
    }

    public void setLabelFontSpecId(Long labelFontSpecId) {
        this.labelFontSpecId = labelFontSpecId;
    }

    public boolean isIdType() {
        return FieldSpec.isIdType(type);
    }

    public void setLocalValue(String localValue) {
        this.localValue = localValue;
    }

    public Long getGroupSpecId() {
        return groupSpecId;
    }

    /**
     * Mandatory when either the spec or a dependency requires it; a dependency cannot lift a spec
     * requirement.
     */
    public boolean isMandatory() {
        return isMandatoryThroughSpec() || isMandatoryThroughDependency();
    }

    public void setMandatoryThroughDependency(boolean mandatory) {
        mandatoryThroughDependency = mandatory;
    }

    public boolean isMandatoryThroughDependency() {
        return mandatoryThroughDependency;
    }

    public void setMandatoryThroughSpec(boolean mandatory) {
        mandatoryThroughSpec = mandatory;
    }

    public boolean isMandatoryThroughSpec() {
        return mandatoryThroughSpec;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Integer getSectionGroupViewId() {
        return sectionGroupViewId;
    }

    public boolean isMediaType() {
        return FieldSpec.isMediaType(type);
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public boolean isPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setPageSpecId(Long pageSpecId) {
        this.pageSpecId = pageSpecId;
    }

    public boolean isRemoteField() {
        return remoteField;
    }

    public void setPhoneNumberVerified(boolean verified) {
        phoneNumberVerified = verified;
    }

    public Integer getSectionInstanceId() {
        return sectionInstanceId;
    }

    /**
     * The literal text null counts as empty because String.valueOf on a null id produces it, as in
     * createAssignedEmployeeValue.
     */
    public boolean isRemoteValueEmpty() {
        return TextUtils.isEmpty(remoteValue) || remoteValue.equals("null");
    }

    public void setPickEmpsFromGroups(String pickEmpsFromGroups) {
        this.pickEmpsFromGroups = pickEmpsFromGroups;
    }

    /**
     * Returns the section spec, preferring the controller's cache and otherwise loading it from
     * SectionSpecDao and caching it there; null for items outside a section.
     */
    public SectionSpec getSectionSpec(FormController controller) {
        Long sectionSpecId = this.sectionSpecId;
        if (sectionSpecId == null) {
            return null;
        }
        SectionSpec cachedSpec = controller.getCachedSectionSpec(sectionSpecId);
        sectionSpec = cachedSpec;
        if (cachedSpec != null) {
            return cachedSpec;
        }
        sectionSpec = SectionSpecDao.getInstance(EffortApplication.getInstance().getApplicationContext())
                .getSectionSpec(this.sectionSpecId);
        controller.cacheSectionSpec(this.sectionSpecId, sectionSpec);
        return sectionSpec;
    }

    public boolean isSectionAutocopyField() {
        Boolean value = this.sectionAutocopyField;
        return value == null ? false : value.booleanValue();
    }

    public void setProposedMediaPath(String proposedMediaPath) {
        this.proposedMediaPath = proposedMediaPath;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public boolean hasSectionSpec() {
        return sectionSpecId != null;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * False for items outside a section.
     */
    public boolean showsAutoCreatedFields(FormController controller) {
        return getSectionSpec(controller) != null && getSectionSpec(controller).showsAutoCreatedFields();
    }

    /**
     * True when the item's section lays its fields out in one horizontal row per instance.
     */
    public boolean isHorizontalSection(FormController controller) {
        return getSectionSpec(controller) != null && getSectionSpec(controller).isHorizontalOrientation();
    }

    public void setRemoteField(boolean remoteField) {
        this.remoteField = remoteField;
    }

    public void setRemoteValue(String remoteValue) {
        this.remoteValue = remoteValue;
    }

    public Integer getInstanceViewId() {
        return instanceViewId;
    }

    public String getSelector() {
        return selector;
    }

    /**
     * Checks visibility only: spec and dependency flags must both allow it, and an auto-created
     * entity field also needs its section to show auto-created fields.
     */
    public boolean isVisibleAndEditable(FormController controller) {
        return (!autoCreateEntityField || showsAutoCreatedFields(controller)) && isVisibleThroughSpec()
                && isVisibleThroughDependency();
    }

    public void setSectionAutocopyField(Boolean sectionAutocopyField) {
        this.sectionAutocopyField = sectionAutocopyField;
    }

    /**
     * Returns a boxed Boolean that is never null.
     */
    public Boolean isStaticField() {
        Boolean value = this.staticField;
        return value == null ? false : value.booleanValue();
    }

    public boolean isVisibleThroughDependency() {
        return visibleThroughDependency;
    }

    public void setSectionGroupIds(String sectionGroupIds) {
        this.sectionGroupIds = sectionGroupIds;
    }

    public boolean isVisibleThroughSpec() {
        return visibleThroughSpec;
    }

    public void setSectionGroupViewId(Integer sectionGroupViewId) {
        this.sectionGroupViewId = sectionGroupViewId;
    }

    /**
     * Fills every persisted field by position from a cursor built with COLUMNS. NULL integer
     * columns become null references, NULL flag columns fall back to the defaults written inline,
     * and flags are parsed with Boolean.parseBoolean, so any text other than true, in any case,
     * reads as false.
     */
    public void loadFromCursor(Cursor cursor) {
        viewId = cursor.getInt(0);
        formItemViewId = cursor.isNull(1) ? null : Integer.valueOf(cursor.getInt(1));
        sectionGroupViewId = cursor.isNull(2) ? null : Integer.valueOf(cursor.getInt(2));
        instanceViewId = cursor.isNull(3) ? null : Integer.valueOf(cursor.getInt(3));
        itemType = cursor.getInt(4);
        fieldSpecId = cursor.isNull(5) ? null : Long.valueOf(cursor.getLong(5));
        sectionSpecId = cursor.isNull(6) ? null : Long.valueOf(cursor.getLong(6));
        groupSpecId = cursor.isNull(7) ? null : Long.valueOf(cursor.getLong(7));
        pageSpecId = cursor.isNull(8) ? null : Long.valueOf(cursor.getLong(8));
        localValue = cursor.getString(9);
        remoteValue = cursor.getString(10);
        displayValue = cursor.getString(11);
        proposedMediaPath = cursor.getString(12);
        this.mimeType = cursor.getString(13);
        orientation = cursor.getString(14);
        captured = cursor.isNull(15) ? false : Boolean.parseBoolean(cursor.getString(15));
        pageId = cursor.getInt(16);
        sectionGroupIds = cursor.getString(17);
        sectionInstanceId = cursor.isNull(18) ? null : Integer.valueOf(cursor.getInt(18));
        expanded = cursor.isNull(20) ? true : Boolean.parseBoolean(cursor.getString(20));
        this.editableThroughSpec = cursor.isNull(21) ? true : Boolean.parseBoolean(cursor.getString(21));
        visibleThroughSpec = cursor.isNull(22) ? true : Boolean.parseBoolean(cursor.getString(22));
        mandatoryThroughSpec = cursor.isNull(23) ? false : Boolean.parseBoolean(cursor.getString(23));
        hasDependencyCriteria = cursor.isNull(24) ? true : Boolean.parseBoolean(cursor.getString(24));
        dependencyType = cursor.isNull(25) ? null : Integer.valueOf(cursor.getInt(25));
        visibleThroughDependency = cursor.isNull(26) ? true : Boolean.parseBoolean(cursor.getString(26));
        editableThroughDependency = cursor.isNull(27) ? true : Boolean.parseBoolean(cursor.getString(27));
        mandatoryThroughDependency = cursor.isNull(28) ? false : Boolean.parseBoolean(cursor.getString(28));
        selector = cursor.getString(29);
        type = cursor.isNull(30) ? null : Integer.valueOf(cursor.getInt(30));
        canPickFromGallery = cursor.isNull(31) ? false : Boolean.parseBoolean(cursor.getString(31));
        phoneNumberVerified = cursor.isNull(32) ? false : Boolean.parseBoolean(cursor.getString(32));
        hasDirectBackgroundColorCriteria = cursor.isNull(33) ? false : Boolean.parseBoolean(cursor.getString(33));
        hasIndirectBackgroundColorCriteria = cursor.isNull(34) ? false : Boolean.parseBoolean(cursor.getString(34));
        backgroundColorSelector = cursor.getString(35);
        backgroundColor = cursor.getString(36);
        valueWhenBackgroundColorWasEvaluated = cursor.getString(37);
        remoteField = cursor.isNull(38) ? false : Boolean.parseBoolean(cursor.getString(38));
        affectsRemoteFields = cursor.isNull(39) ? false : Boolean.parseBoolean(cursor.getString(39));
        fieldSpecUniqueId = cursor.getString(40);
        readOnly = cursor.isNull(41) ? false : Boolean.parseBoolean(cursor.getString(41));
        autoCreateEntityField = cursor.isNull(42) ? false : Boolean.parseBoolean(cursor.getString(42));
        // Index 19 is display_order; only the index matters, not where in this sequence it is
        // read.
        displayOrder = cursor.getInt(19);
        error = cursor.getString(43);
        dirty = cursor.isNull(44) ? false : Boolean.parseBoolean(cursor.getString(44));
        targetFieldExpression1 = cursor.getString(45);
        targetFieldExpression2 = cursor.getString(46);
        labelFontSpecId = cursor.isNull(47) ? null : Long.valueOf(cursor.getLong(47));
        fieldFontSpecId = cursor.isNull(48) ? null : Long.valueOf(cursor.getLong(48));
        pickEmpsFromGroups = cursor.isNull(49) ? null : cursor.getString(49);
        computed = cursor.isNull(50) ? false : Boolean.parseBoolean(cursor.getString(50));
        defaultField = cursor.isNull(51) ? false : Boolean.parseBoolean(cursor.getString(51));
        functionField = cursor.isNull(52) ? false : Boolean.parseBoolean(cursor.getString(52));
        functionName = cursor.isNull(53) ? null : cursor.getString(53);
        formula = cursor.isNull(54) ? null : cursor.getString(54);
        dependentOnSelectors = cursor.isNull(55) ? null : cursor.getString(55);
        customFieldLabelName = cursor.isNull(56) ? null : cursor.getString(56);
        staticField = cursor.isNull(57) ? false : Boolean.parseBoolean(cursor.getString(57));
        sectionAutocopyField = cursor.isNull(58) ? false : Boolean.parseBoolean(cursor.getString(58));
    }

    public void setSectionInstanceId(Integer sectionInstanceId) {
        this.sectionInstanceId = sectionInstanceId;
    }

    public boolean affectsRemoteFields() {
        return affectsRemoteFields;
    }

    public void setSectionSpecId(Long sectionSpecId) {
        this.sectionSpecId = sectionSpecId;
    }

    public boolean isCanPickFromGallery() {
        return canPickFromGallery;
    }

    public int getItemType() {
        return itemType;
    }

    /**
     * Copy holding only the local and remote values, the two fields haveSameValues compares;
     * everything else keeps constructor defaults.
     */
    public FormItem copyValues() {
        FormItem copy = new FormItem();
        copy.localValue = localValue;
        copy.remoteValue = remoteValue;
        return copy;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    /**
     * Clears local, remote and display values and writes the row; MIME type and media path are
     * kept.
     */
    public void clearValuesAndSave(SQLiteDatabase database) {
        localValue = null;
        remoteValue = null;
        displayValue = null;
        saveItem(database);
    }

    public String getTargetFieldExpression1() {
        return targetFieldExpression1;
    }

    public void setStaticField(Boolean staticField) {
        this.staticField = staticField;
    }

    public String getTargetFieldExpression2() {
        return targetFieldExpression2;
    }

    /**
     * Tags the view with the plain tag plus keyed tags for item type and view id, then the parent
     * links the item type needs: 4 and 5 the form item view id, 6 also the group view id when set,
     * 7 additionally the instance view id. Types 0 to 3 get only the first tags, and any other
     * type throws RuntimeException.
     */
    public void applyViewTags(View view, String tag) {
        view.setTag(tag);
        view.setTag(in.dorsanex.siemens.R.id.tag_item_type, Integer.valueOf(itemType));
        view.setTag(in.dorsanex.siemens.R.id.tag_view_id, viewId);
        switch (itemType) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                view.setTag(in.dorsanex.siemens.R.id.tag_form_item_view_id, formItemViewId);
                break;
            case 6:
                {
                    view.setTag(in.dorsanex.siemens.R.id.tag_form_item_view_id, formItemViewId);
                    Integer groupViewId = sectionGroupViewId;
                    if (groupViewId != null) {
                        view.setTag(in.dorsanex.siemens.R.id.tag_section_group_view_id, groupViewId);
                    }
                    break;
                }
            case 7:
                {
                    view.setTag(in.dorsanex.siemens.R.id.tag_form_item_view_id, formItemViewId);
                    Integer groupViewId = sectionGroupViewId;
                    if (groupViewId != null) {
                        view.setTag(in.dorsanex.siemens.R.id.tag_section_group_view_id, groupViewId);
                    }
                    view.setTag(in.dorsanex.siemens.R.id.tag_instance_view_id, instanceViewId);
                    break;
                }
            default:
                throw new RuntimeException("setTags not implemented for item type " + itemType);
        }
    }

    /**
     * Sets backgroundColor from the field's colour criteria, tried in order; the first match wins
     * and no match clears the colour. An empty remote value clears it at once, and a non-numeric
     * one makes every criterion fail. Example: remote 75 against a condition 14 criterion with
     * bounds 50 and 100 takes that criterion's colour.
     */
    public void computeBackgroundColor(FormController controller) {
        // The snapshot is taken before the early return, so an empty value also counts as
        // evaluated.
        valueWhenBackgroundColorWasEvaluated = remoteValue;
        if (isRemoteValueEmpty()) {
            backgroundColor = null;
            return;
        }
        for (FormFieldColorDependencyCriteria criterion : ColorDependencyDao.getInstance(controller.getApplicationContext())
                .getCriteria(controller.getFormId(), fieldSpecId, getDependencyLevel())) {
            // A NumberFormatException from any parse in this body skips just this criterion.
            try {
                double value = Double.parseDouble(remoteValue);
                String lowerBound = criterion.getValue();
                String upperBound = criterion.getOtherValue();
                // without fixed values the bounds come from other fields
                if (lowerBound == null) {
                    lowerBound = getRemoteValueBySelector(controller.getDatabase(), criterion.getFirstSelector(),
                            sectionInstanceId);
                    upperBound = getRemoteValueBySelector(controller.getDatabase(), criterion.getSecondSelector(),
                            sectionInstanceId);
                }
                // A lower bound still missing after the field lookup is taken as 0, so condition
                // 11 then matches every positive value.
                double lowerValue;
                if (lowerBound != null) {
                    lowerValue = Double.parseDouble(lowerBound);
                } else {
                    lowerValue = 0.0;
                }
                int condition = criterion.getCondition();
                // Conditions 6 to 11 compare with the lower bound only: 6 <, 7 >=, 8 <=, 9 ==, 10
                // !=, 11 >; unknown conditions skip the criterion.
                if (condition != 14) {
                    switch (condition) {
                        case 6:
                            if (value < lowerValue) {
                                backgroundColor = criterion.getBackgroundColor();
                                return;
                            }
                            continue;
                        case 7:
                            if (value >= lowerValue) {
                                backgroundColor = criterion.getBackgroundColor();
                                return;
                            }
                            continue;
                        case 8:
                            if (value <= lowerValue) {
                                backgroundColor = criterion.getBackgroundColor();
                                return;
                            }
                            continue;
                        case 9:
                            if (value == lowerValue) {
                                backgroundColor = criterion.getBackgroundColor();
                                return;
                            }
                            continue;
                        case 10:
                            if (value != lowerValue) {
                                backgroundColor = criterion.getBackgroundColor();
                                return;
                            }
                            continue;
                        case 11:
                            if (value > lowerValue) {
                                backgroundColor = criterion.getBackgroundColor();
                                return;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
                // Condition 14 is an inclusive range and needs an upper bound; a criterion without
                // one is skipped.
                if (upperBound == null) {
                    continue;
                }
                double upperValue = Double.parseDouble(upperBound);
                if (value >= lowerValue && value <= upperValue) {
                    backgroundColor = criterion.getBackgroundColor();
                    return;
                }
            } catch (NumberFormatException ignored) {}
        }
        backgroundColor = null;
    }

    public Integer getType() {
        return type;
    }

    /**
     * True only for a positive maximum count; null or 0 gives false.
     */
    public boolean hasSpecInstances(FormController controller) {
        Integer maxCount = getFieldSpec(controller).getMaxCount();
        return maxCount != null && maxCount.intValue() > 0;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Inserts or replaces the row and stores the returned rowid as viewId; view_id is the table's
     * INTEGER PRIMARY KEY, so the rowid is the view id, and rows saved later can refer to this one
     * through it.
     */
    public void saveItem(SQLiteDatabase database) {
        viewId = (int) database.replace("form_items", null, toContentValues());
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public String getBackgroundColorSelector() {
        return backgroundColorSelector;
    }

    /**
     * Builds the name-to-value map a formula is evaluated with, one putFormulaValues call per
     * referenced name. Names that resolve to no field are missing from the map, and an item
     * without a formula gets an empty map.
     */
    public HashMap<String, Object> buildValueMap(FormController controller) {
        HashMap<String, Object> values = new HashMap<>();
        Set<String> fields = getFieldsUsedInFormula(controller);
        if (fields != null && fields.size() > 0) {
            for (String field : fields) {
                putFormulaValues(controller, values, field);
            }
        }
        return values;
    }

    public void setVisibleThroughDependency(boolean visible) {
        visibleThroughDependency = visible;
    }

    public Long getLabelFontSpecId() {
        return labelFontSpecId;
    }

    public void setAffectsRemoteFields(boolean affects) {
        affectsRemoteFields = affects;
    }

    public void setVisibleThroughSpec(boolean visible) {
        visibleThroughSpec = visible;
    }

    public String getLocalValue() {
        return localValue;
    }

    public int getViewId() {
        return viewId;
    }

    public void setAutoCreateEntityField(boolean autoCreated) {
        autoCreateEntityField = autoCreated;
    }

    /**
     * Combines matchesCriteria over the criteria naming this item's selector and returns the
     * negation of the combined result. The running value starts as the neutral element of the
     * first criterion's join, false for join 0 and true otherwise; with two join-0 criteria of
     * which one matches, the combined value is true and the method returns false. criteriaList
     * must not be empty, since get(0) is read first.
     */
    public boolean evaluateVisibility(int itemType, int fieldType, FormField value, List<VisibilityCriteria> criteriaList) {
        boolean hidden;
        if (criteriaList.get(0).getJoin().intValue() == 0) {
            hidden = false;
        } else {
            hidden = true;
        }
        for (VisibilityCriteria criteria : criteriaList) {
            String criteriaSelector = criteria.getSelector();
            // Criteria for other selectors are skipped without affecting the result.
            if (!selector.equalsIgnoreCase(criteriaSelector)) {
                continue;
            }
            boolean matched = matchesCriteria(itemType, fieldType, value, criteria, null);
            // join 0 combines with OR, anything else with AND
            if (criteria.getJoin().intValue() == 0 ? hidden || matched : hidden && matched) {
                hidden = true;
                continue;
            }
            hidden = false;
        }
        return !hidden;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public String getCustomFieldLabelName() {
        return customFieldLabelName;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setCanPickFromGallery(boolean canPick) {
        canPickFromGallery = canPick;
    }

    @Override
    public String toString() {
        return "FormItem{mViewId=" + viewId + ", mFormItemViewId=" + formItemViewId + ", mSectionGroupViewId="
                + sectionGroupViewId + ", mInstanceViewId=" + instanceViewId + ", mItemType=" + itemType
                + ", mFieldSpecId=" + fieldSpecId + ", mFieldSpecUniqueId='" + fieldSpecUniqueId + "', mFieldSpec="
                + fieldSpec + ", mSectionSpecId=" + sectionSpecId + ", mSectionSpec=" + sectionSpec + ", mGroupSpecId="
                + groupSpecId + ", mGroupSpec=" + groupSpec + ", mPageSpecId=" + pageSpecId + ", mPageSpec=" + pageSpec
                + ", mLocalValue='" + localValue + "', mRemoteValue='" + remoteValue + "', mDisplayValue='"
                + displayValue + "', mProposedMediaPath='" + proposedMediaPath + "', mMimeType='" + mimeType
                + "', mOrientation='" + orientation + "', mCaptured=" + captured + ", mPageId=" + pageId
                + ", mSectionGroupIds='" + sectionGroupIds + "', mSectionInstanceId=" + sectionInstanceId
                + ", mExpanded=" + expanded + ", mEditableThroughSpec=" + editableThroughSpec + ", mVisibleThroughSpec="
                + visibleThroughSpec + ", mMandatoryThroughSpec=" + mandatoryThroughSpec + ", mHasDependencyCriteria="
                + hasDependencyCriteria + ", mDependencyType=" + dependencyType + ", mVisibleThroughDependency="
                + visibleThroughDependency + ", mEditableThroughDependency=" + editableThroughDependency
                + ", mMandatoryThroughDependency=" + mandatoryThroughDependency + ", mSelector='" + selector
                + "', mType=" + type + ", mCanPickFromGallery=" + canPickFromGallery + ", mPhoneNumberVerified="
                + phoneNumberVerified + ", mHasDirectBackgroundColorCriteria=" + hasDirectBackgroundColorCriteria
                + ", mHasIndirectBackgroundColorCriteria=" + hasIndirectBackgroundColorCriteria
                + ", mBackgroundColorSelector='" + backgroundColorSelector + "', mBackgroundColor='" + backgroundColor
                + "', mValueWhenBackgroundColorWasEvaluated='" + valueWhenBackgroundColorWasEvaluated
                + "', mRemoteField=" + remoteField + ", mAffectsRemoteFields=" + affectsRemoteFields
                + ", mDisplayOrder=" + displayOrder + ", mError='" + error + "', mDirty=" + dirty
                + ", mFieldsUsedInFormula=" + fieldsUsedInFormula + ", mLabelFontSpecId=" + labelFontSpecId
                + ", mFieldFontSpecId=" + fieldFontSpecId + ", pickEmpsFromGroups=" + pickEmpsFromGroups
                + ", isComputed=" + computed + ", isDefaultField=" + defaultField + ", isFunctionField="
                + functionField + ", functionName=" + functionName + ", formula=" + formula + ", customFieldLabelName="
                + customFieldLabelName + ", isStaticField=" + staticField + ", sectionAutoCopyField="
                + sectionAutocopyField + "}";
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean hasDependencyCriteria() {
        return hasDependencyCriteria;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public Integer getDependencyType() {
        return dependencyType;
    }

    public boolean hasDirectBackgroundColorCriteria() {
        return hasDirectBackgroundColorCriteria;
    }

    /**
     * Reads the colour criteria for this field and records how its colour is driven, judged by the
     * first criterion only. Dependency type 1 keeps the two bound selectors and computes the
     * colour at once; any other type stores the target field expression in
     * backgroundColorSelector, the column updateBackgroundColor and getItemsByExpressionSelector
     * match, with hasIndirectBackgroundColorCriteria set only for type 2. No criteria clear both
     * flags and the selector.
     */
    public void loadBackgroundColorCriteria(FormController controller, long formSpecId) {
        List<FormFieldColorDependencyCriteria> criteria = ColorDependencyDao.getInstance(controller.getApplicationContext())
                .getCriteria(formSpecId, fieldSpecId, getDependencyLevel());
        if (criteria.isEmpty()) {
            hasDirectBackgroundColorCriteria = false;
            hasIndirectBackgroundColorCriteria = false;
            backgroundColorSelector = null;
        } else {
            FormFieldColorDependencyCriteria criterion = criteria.get(0);
            hasDirectBackgroundColorCriteria = criterion.getDependencyType().intValue() == 1;
            hasIndirectBackgroundColorCriteria = criterion.getDependencyType().intValue() == 2;
            if (hasDirectBackgroundColorCriteria) {
                targetFieldExpression1 = criterion.getFirstSelector();
                targetFieldExpression2 = criterion.getSecondSelector();
                computeBackgroundColor(controller);
            } else {
                backgroundColorSelector = criterion.getTargetFieldExpression();
            }
        }
    }

    /**
     * Copies a stored FormField into this item by field type: media fields load their file record
     * (form-level repository or section store, the latter keyed by this item's instance), type 35
     * reads both values from RichTextFieldStore, and every other type copies local and remote
     * directly. The display value comes from the source when it has one, otherwise from the type's
     * input helper when the source asks for it. Null is ignored; any applied value marks the phone
     * number as verified.
     */
    public void applyFieldValue(FormController controller, FormField value) {
        if (value == null) {
            return;
        }
        phoneNumberVerified = true;
        if (isMediaType()) {
            if (hasNoSectionSpec()) {
                FormFileRepository formFilesDao = FormFileRepository.getInstance(controller.getApplicationContext());
                // A value without a media id leaves the media item unchanged.
                if (value.getMediaId() != null) {
                    applyMediaFile(formFilesDao.getMediaFile(value.getId(), value.getMediaId()));
                }
            } else {
                SectionFileStore sectionFileStore = SectionFileStore.getInstance(controller.getApplicationContext());
                if (value.getMediaId() != null) {
                    applyMediaFile(sectionFileStore.getMediaFile(value.getId(), value.getMediaId(), this.sectionInstanceId));
                }
            }
        } else if (getType().intValue() == 35) {
            RichTextFieldStore richTextFieldStore = RichTextFieldStore.getInstance(controller.getApplicationContext());
            // Rich text is read by media id and value id rather than copied from the FormField.
            localValue = richTextFieldStore.getLocalValue(value.getMediaId(), value.getId());
            remoteValue = richTextFieldStore.getRemoteValue(value.getMediaId(), value.getId());
            if (value.hasDisplayValue()) {
                displayValue = value.getDisplayValue();
            } else if (value.needsDisplayValue()) {
                displayValue = InputHelperFactory.createHelper(controller.getContext(), controller, this).getValue();
            }
        } else {
            localValue = value.getLocalValue();
            remoteValue = value.getRemoteValue();
            if (value.hasDisplayValue()) {
                displayValue = value.getDisplayValue();
            } else if (value.needsDisplayValue()) {
                // The input helper reads this item, so local and remote values must already be set
                // here.
                displayValue = InputHelperFactory.createHelper(controller.getContext(), controller, this).getValue();
            }
        }
    }

    public String getOrientation() {
        return orientation;
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public void setComputed(Boolean computed) {
        this.computed = computed;
    }

    /**
     * Section-answer counterpart of applyFieldValue: section media files are looked up by the
     * answer's own instance id, rich text (type 35) comes from RichTextFieldDao keyed with that
     * instance, and the display value is only ever rebuilt by the input helper, never copied.
     */
    public void applySectionFieldValue(FormController controller, Answer value) {
        if (value == null) {
            return;
        }
        phoneNumberVerified = true;
        if (isMediaType()) {
            if (hasNoSectionSpec()) {
                FormFileRepository formFilesDao = FormFileRepository.getInstance(controller.getApplicationContext());
                if (value.getMediaId() != null) {
                    applyMediaFile(formFilesDao.getMediaFile(value.getId(), value.getMediaId()));
                }
            } else {
                SectionFileStore sectionFileStore = SectionFileStore.getInstance(controller.getApplicationContext());
                if (value.getMediaId() != null) {
                    applyMediaFile(sectionFileStore.getMediaFile(value.getId(), value.getMediaId(),
                            value.getSectionInstanceId()));
                }
            }
        } else if (getType().intValue() == 35) {
            RichTextFieldDao richTextFieldDao = RichTextFieldDao.getInstance(controller.getApplicationContext());
            localValue = richTextFieldDao.getLocalValue(value.getMediaId(), value.getId());
            remoteValue = richTextFieldDao.getRemoteValue(value.getMediaId(), value.getId(),
                    (long) value.getSectionInstanceId().intValue());
            if (value.needsDisplayValue()) {
                displayValue = InputHelperFactory.createHelper(controller.getContext(), controller, this).getValue();
            }
        } else {
            localValue = value.getLocalValue();
            remoteValue = value.getRemoteValue();
            if (value.needsDisplayValue()) {
                displayValue = InputHelperFactory.createHelper(controller.getContext(), controller, this).getValue();
            }
        }
    }

    public int getPageId() {
        return pageId;
    }

    public boolean hasIndirectBackgroundColorCriteria() {
        return hasIndirectBackgroundColorCriteria;
    }

    public void setCustomFieldLabelName(String customFieldLabelName) {
        this.customFieldLabelName = customFieldLabelName;
    }

    public void setDefaultField(Boolean defaultField) {
        this.defaultField = defaultField;
    }

    /**
     * Applies the job auto-fill mapping for this field when the spec for the form and job state is
     * enabled. The value comes from Utils.getPrefillValue and is wrapped by createFieldValue;
     * source key -15 skips the value but still sets editability, which follows the mapping's
     * editable flag with 1 meaning editable.
     */
    public void applyPrefill(FormController controller, Job source, int fieldType) {
        FieldsDao.getInstance(controller.getApplicationContext());
        JobFormAutoFillSpecDto prefillSpec = AutoFillSpecDao.getInstance(controller.getApplicationContext())
                .getSpec(controller.getFormUuid(), controller.getJobStateId());
        if (prefillSpec != null && Boolean.TRUE.equals(prefillSpec.getEnable())) {
            JobFormAutoFillFieldMapping prefillField = AutoFillMappingStore.getInstance(controller.getApplicationContext())
                    .getField(prefillSpec.getId(), getFieldSpecUniqueId());
            if (prefillField != null) {
                if (!prefillField.getSourceKey().equals("-15")) {
                    String value = Utils.getPrefillValue(controller, fieldType, source, prefillField,
                            getFieldSpec(controller).getUniqueId());
                    if (value != null) {
                        applyFieldValue(controller, createFieldValue(controller, fieldType, value));
                    }
                }
                if (prefillField.getEditable().intValue() == 1) {
                    this.editableThroughSpec = true;
                } else {
                    this.editableThroughSpec = false;
                }
            }
        }
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getPickEmpsFromGroups() {
        return pickEmpsFromGroups;
    }

    public boolean hasLocalValue() {
        return !TextUtils.isEmpty(localValue);
    }

    /**
     * Loads the visibility criteria this item depends on: section rows (item type 2) by section
     * spec id, every other row by field spec id, at the level getDependencyLevel gives. With
     * criteria it records their selectors and the first criterion's dependency type; null or an
     * empty list clears only the flag.
     */
    public void loadDependencyCriteria(FormController controller, long formSpecId) {
        VisibilityCriteriaStore criteriaStore = VisibilityCriteriaStore.getInstance(controller.getApplicationContext());
        List<VisibilityCriteria> criteria;
        if (itemType == 2) {
            criteria = criteriaStore.getDependencyCriteria(formSpecId, sectionSpecId, getDependencyLevel());
        } else {
            criteria = criteriaStore.getDependencyCriteria(formSpecId, fieldSpecId, getDependencyLevel());
        }
        if (criteria != null && (criteria == null || !criteria.isEmpty())) {
            hasDependencyCriteria = true;
            List<String> quotedSelectors = new ArrayList<>();
            Iterator<VisibilityCriteria> iterator = criteria.iterator();
            while (iterator.hasNext()) {
                quotedSelectors.add("'" + iterator.next().getSelector() + "'");
            }
            // Joined with a comma and space, so criteria on S1 and F3 give 'S1', 'F3';
            // getDependentItems searches for exactly such a quoted selector.
            dependentOnSelectors = TextUtils.join(", ", quotedSelectors);
            dependencyType = criteria.get(0).getDependencyType();
        } else {
            hasDependencyCriteria = false;
        }
    }

    /**
     * Copies a value from an earlier form into target. The section auto-fill spec for the form and
     * current id, the configuration for this item's section and the mapping for this item's field
     * lead to a source field, read in target's instance number from the latest form id the work's
     * status history holds for the configured source action. Specs are looked up through this
     * item, while the value, editability and the autocopy mark go to target.
     */
    public void applySectionAutoFill(FormItem target, FormController controller, boolean keepExisting) {
        WorkFormAutoFillSpecDto autoFillSpec = WorkFormAutoFillSpecStore.getInstance(controller.getApplicationContext())
                .findAutoFillForSection(controller.getFormUuid(), controller.getCurrentId());
        if (autoFillSpec != null) {
            FormAutoFillSectionDao sectionAutoFillSpecsDao = FormAutoFillSectionDao
                    .getInstance(controller.getApplicationContext());
            // Without a unique id for this section nothing is copied.
            String sectionUniqueId = getSectionSpecUniqueId(controller, getSectionSpecId());
            if (sectionUniqueId != null) {
                WorkFormAutoFillSpec sectionAutoFillSpec = sectionAutoFillSpecsDao.getSpec(autoFillSpec.getId(),
                        sectionUniqueId);
                if (sectionAutoFillSpec != null) {
                    Long sourceSectionSpecId = sectionAutoFillSpec.getFormAutoFillSectionConfigurationId();
                    String uniqueId = getFieldSpec(controller).getUniqueId();
                    if (sourceSectionSpecId != null && !TextUtils.isEmpty(uniqueId)) {
                        WorkFormAutoFillSpec2 autoFillField = FormAutoFillFieldDao
                                .getInstance(controller.getApplicationContext()).getField(sourceSectionSpecId, uniqueId);
                        if (autoFillField != null) {
                            // pickAnother 1 makes the copied field editable, any other value locks
                            // it.
                            int editable = autoFillField.getPickAnother();
                            String sourceUniqueId = autoFillField.getSourceFieldSpecUniqueId();
                            if (sourceUniqueId != null) {
                                SectionFieldStore sectionFieldStore = SectionFieldStore
                                        .getInstance(controller.getApplicationContext());
                                Long sourceFormId = WorkStatusHistoryDao.getInstance(controller.getApplicationContext())
                                        .getLatestFormIdByActions(controller.getLocalWorkId(), "" + sectionAutoFillSpec.getSourceActionSpecId());
                                if (sourceFormId != null) {
                                    // The same instance number is read in the source form, so
                                    // instance 2 copies from instance 2.
                                    Answer value = sectionFieldStore.getValue(sourceFormId, sourceUniqueId,
                                            target.getSectionInstanceId());
                                    if (value != null) {
                                        if (editable == 1) {
                                            target.setEditableThroughSpec(true);
                                        } else {
                                            target.setEditableThroughSpec(false);
                                        }
                                        target.applySectionFieldValue(controller, value);
                                        // Marks the field as filled by section auto-copy; the flag
                                        // is saved in section_autocopy_field.
                                        target.setSectionAutocopyField(Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
