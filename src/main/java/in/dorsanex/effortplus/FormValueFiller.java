/*
 * Copies the values of form fields, linked records and formulas into a HashMap that the caller
 * passes in and that is keyed by field selector. Most fillers put a value when the field is
 * visible and has data, and remove the key otherwise, so no value from an earlier fill survives.
 * Fields inside a section view add a "[rowNumber]" suffix to every key they write, while other
 * fields use the bare selector. Record-backed fillers put the record's local id under the field's
 * key, then send each non-layout field of the record's extra form to putTypedFieldValue under a
 * "selector_childSelector" key. putDependentFieldValues also collects a formula's names with
 * parseExpressionNames, gathers their values in a separate map and runs evaluateExpression over
 * it.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import in.dorsanex.effortplus.a4.ExprLexer;
import in.dorsanex.effortplus.a4.ExprNameCollector;
import in.dorsanex.effortplus.a4.ExprParser;
import in.dorsanex.effortplus.a4.ExpressionEvaluator;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.EmployeeGroupDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.EntityFieldSpecDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkReassignmentStore;
import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.CustomEntityDto;
import in.dorsanex.effortplus.model.CustomerFieldConfig2;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntityFieldSpec;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormField2;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionViewField;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Has only static methods and no fields, so nothing carries over between calls; every method works
 * on the map and Context it is handed and fetches DAO singletons from that Context.
 */
public class FormValueFiller {


    //for filling value of a form field under the given key
    public static void putTypedFieldValue(FormField2 formField2,
                                        FieldSpec fieldSpec,
                                        String key,
                                        FormField formField,
                                        HashMap<String, Object> fieldBundle,
                                        Context context){
        // Writes one field's value under key, or removes key. Lookup types 15, 7, 14 and 17 store
        // the local id string, but only when the referenced row passes a membership check. Every
        // other type stores the remote value, as a Double when the type is 11. The record fillers
        // and lookup helpers below call this once per extra-form field, so each call adds or
        // deletes exactly one bundle entry.
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        EntityDao entityDao = EntityDao.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        WorkReassignmentStore workReassignmentStore = WorkReassignmentStore.getInstance(context);
        EmployeeGroupDao employeeGroupDao = EmployeeGroupDao.getInstance(context);
        // The under-ids setting is read here but only the type 15 branch uses it, where the
        // employee id's text is searched for inside it.
        String employeeUnderIdsStr = settingsStore.getString("employeeUnderId");
        // These four types are handled as lookups whose local value holds a row id; all other
        // types fall to the remote-value branch at the end.
        if (fieldSpec.getFieldType() == 15
                || fieldSpec.getFieldType() == 7
                || fieldSpec.getFieldType() == 14
                || fieldSpec.getFieldType() == 17){
            //lookups
            if (!formField2.isItVisibleByCriteria() || (formField != null && TextUtils.isEmpty(formField.getLocalValue())) || formField == null){
                // A hidden field, a missing field or an empty local value removes the key, so a
                // value left from an earlier fill of the same bundle does not remain.
                fieldBundle.remove(key);
            } else if(formField != null) {
                //put local id
                if (fieldSpec.getFieldType() == 15){
                    // The local value is parsed as a row id and mapped to an employee id; a
                    // non-numeric local value makes Long.parseLong throw NumberFormatException out
                    // of this method.
                    Long empId = employeeDao.findEmpIdForRow(Long.parseLong(formField.getLocalValue()));
                    // One of three id sources for the acceptance test below; the employee passes
                    // if its id text appears in this string, the group string or the under-ids
                    // setting.
                    String reassignmentEmpIds = workReassignmentStore.getGroupIdsString();
                    // The group restriction is read from the cached spec for formField2's own spec
                    // id, not from the fieldSpec argument.
                    FieldSpec formattedFieldSpec = fieldSpecDao.getCachedFieldSpec(formField2.getFieldSpecId());
                    // Stays empty when the spec names no groups, so the group test can then only
                    // pass through the other two sources.
                    String groupEmpIds = "";
                    if(!TextUtils.isEmpty(formattedFieldSpec.getPickEmployeesFromGroupIds())){
                        groupEmpIds = employeeGroupDao.getEmployeeIds(formattedFieldSpec.getPickEmployeesFromGroupIds());
                    }
                    // Membership is a text search: the employee id is turned into a string and
                    // looked for inside each id string. For id 42, any of the three strings whose
                    // text contains "42" lets the local id through; otherwise the key is removed.
                    if (groupEmpIds.contains(empId+"") || reassignmentEmpIds.contains(empId+"") || employeeUnderIdsStr.contains("" + empId)){
                        fieldBundle.put(key, formField.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                } else if (fieldSpec.getFieldType() == 14){
                    // The spec's extra value is parsed as a parent id and the entity DAO is asked
                    // whether the picked row belongs to it; both parses throw on non-numeric text.
                    boolean under = entityDao.containsEntity(Long.parseLong(fieldSpec.getFieldTypeExtra()), Long.parseLong(formField.getLocalValue()));
                    if (under) {
                        fieldBundle.put(key, formField.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                } else if (fieldSpec.getFieldType() == 17){
                    // Type 17 has no membership check and stores the local value as given.
                    fieldBundle.put(key, formField.getLocalValue());
                } else if (fieldSpec.getFieldType() == 7){
                    // Type 7 keeps the local id only when the customer repository reports a mapped
                    // customer for that id.
                    boolean hasMapped = customerRepository.hasMappedCustomer(Long.parseLong(formField.getLocalValue()));
                    if (hasMapped) {
                        //put local id
                        fieldBundle.put(key, formField.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                } else if (fieldSpec.getFieldType() == 32){
                    fieldBundle.put(key, formField.getLocalValue());
                }
            }
        } else {
            //non lookups
            if (!formField2.isItVisibleByCriteria() || (formField == null || TextUtils.isEmpty(formField.getRemoteValue())) || formField == null){
                // Non-lookup fields are judged by the remote value instead of the local one;
                // hidden, missing or empty removes the key.
                fieldBundle.remove(key);
            } else if (formField != null){
                // Type 11 is stored as a Double built from AppUtils.parseNumber's result, so a
                // number rather than text reaches the bundle.
                if (fieldSpec.getFieldType() == 11){
                    fieldBundle.put(key, Double.valueOf((AppUtils.parseNumber(formField.getRemoteValue()))));
                } else {
                    // Every other non-lookup type keeps the remote value as a String.
                    fieldBundle.put(key, formField.getRemoteValue());
                }
            }
        }
    }

    //for filling child field values of an entity
    public static void putTypedChildValue(FormField2 formField2,
                                        EntityFieldSpec entityFieldSpec,
                                        String key,
                                        AssignmentRecord assignmentRecord,
                                        HashMap<String, Object> fieldBundle,
                                        boolean allDescendants,
                                        Context context){
        // Same filling rules as putTypedFieldValue, but for a child field of an entity, read from
        // an AssignmentRecord. For type 15, membership is tested against a list of employee ids
        // instead of the under-ids setting. The group restriction comes from a computed field
        // found by form spec and key rather than from the field's own spec.
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        EntityDao entityDao = EntityDao.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        EntityFieldSpecDao entityFieldSpecDao = EntityFieldSpecDao.getInstance(context);
        WorkReassignmentStore workReassignmentStore = WorkReassignmentStore.getInstance(context);
        // allDescendants selects getVisibleEmpIds, otherwise getUnderEmpIds; the chosen list is
        // used only by the type 15 check below.
        List<Long> employeeIds;
        if (allDescendants){
            employeeIds = employeeDao.getVisibleEmpIds();
        } else {
            employeeIds = employeeDao.getUnderEmpIds();
        }
        // Same lookup type set as the form-field filler; lookup values are taken from the record's
        // local value.
        if (entityFieldSpec.getFieldType() == 15
                || entityFieldSpec.getFieldType() == 7
                || entityFieldSpec.getFieldType() == 14
                || entityFieldSpec.getFieldType() == 17){
            //lookups
            if (!formField2.isItVisibleByCriteria() || (assignmentRecord == null || TextUtils.isEmpty(assignmentRecord.getLocalValue())) || assignmentRecord == null){
                // A hidden field, a missing record or an empty local value removes the key.
                fieldBundle.remove(key);
            } else if(assignmentRecord != null) {
                //put local id
                if (entityFieldSpec.getFieldType() == 15){
                    // The record's local value is a row id; it is parsed and mapped to an employee
                    // id, and non-numeric text throws NumberFormatException.
                    Long empId = employeeDao.findEmpIdForRow(Long.parseLong(assignmentRecord.getLocalValue()));
                    EmployeeGroupDao groupDao = EmployeeGroupDao.getInstance(context);
                    FieldSpecDao fieldSpecDao =FieldSpecDao.getInstance(context);
                    // The spec that holds the group restriction is found by this form spec and the
                    // key; it may be null, and then no group ids are used.
                    FieldSpec fieldSpec = fieldSpecDao.getComputedFieldByFormula(formField2.getFormSpecId(), key);
                    String reassignmentEmpIds = workReassignmentStore.getGroupIdsString();
                    String groupEmpIds = "";
                    if (fieldSpec != null && !TextUtils.isEmpty(fieldSpec.getPickEmployeesFromGroupIds())){
                        groupEmpIds = groupDao.getEmployeeIds(fieldSpec.getPickEmployeesFromGroupIds());
                    }
                    // Accepted when the id's text appears in the group or reassignment strings, or
                    // when AppUtils.indexOf finds the id in the chosen employee list.
                    if (groupEmpIds.contains(empId+"") || reassignmentEmpIds.contains(empId+"") || AppUtils.indexOf(employeeIds, empId) != -1){
                        fieldBundle.put(key, assignmentRecord.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                } else if (entityFieldSpec.getFieldType() == 14){
                    // The spec's extra value is the parent id and the record's local value is the
                    // child id; both are parsed as longs before the containment check.
                    boolean under = entityDao.containsEntity(Long.parseLong(entityFieldSpec.getFieldTypeExtra()), Long.parseLong(assignmentRecord.getLocalValue()));
                    if (under) {
                        fieldBundle.put(key, assignmentRecord.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                } else if (entityFieldSpec.getFieldType() == 7){
                    // The customer lookup keeps the local id only when a mapped customer exists
                    // for it.
                    boolean hasMapped = customerRepository.hasMappedCustomer(Long.parseLong(assignmentRecord.getLocalValue()));
                    if (hasMapped) {
                        fieldBundle.put(key, assignmentRecord.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                }
            }
        } else {
            //non lookups
            if (!formField2.isItVisibleByCriteria() || (assignmentRecord == null || TextUtils.isEmpty(assignmentRecord.getRemoteValue())) || assignmentRecord == null){
                // Non-lookup children use the remote value; hidden, missing or empty removes the
                // key.
                fieldBundle.remove(key);
            } else if (assignmentRecord != null){
                // Type 11 becomes a Double from AppUtils.parseNumber; other types keep the remote
                // value as a String.
                if (entityFieldSpec.getFieldType() == 11){
                    fieldBundle.put(key, Double.valueOf((AppUtils.parseNumber(assignmentRecord.getRemoteValue()))));
                } else {
                    fieldBundle.put(key, assignmentRecord.getRemoteValue());
                }
            }
        }
    }

    //for filling value under field of a type extra form
    public static void putTypedUnderValue(FormField2 formField2,
                                        FieldSpec fieldSpec,
                                        String key,
                                        FormField formField,
                                        HashMap<String, Object> fieldBundle,
                                        Context context){
        // Variant of putTypedFieldValue for extra-form fields reached through calculated formulas.
        // Type 15 is checked only against the under-ids setting, with no group or reassignment
        // sources. Types 14 and 7 use the same entity and customer checks as above.
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        EntityDao entityDao = EntityDao.getInstance(context);
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        // Only the type 15 check reads this setting string.
        String employeeUnderIdsStr = settingsStore.getString("employeeUnderId");
        if (fieldSpec.getFieldType() == 15
                || fieldSpec.getFieldType() == 7
                || fieldSpec.getFieldType() == 14
                || fieldSpec.getFieldType() == 17){
            //lookups
            if (!formField2.isItVisibleByCriteria() || (formField == null || TextUtils.isEmpty(formField.getLocalValue())) || formField == null){
                // A hidden field, a missing field or an empty local value removes the key before
                // any type check.
                fieldBundle.remove(key);
            } else if(formField != null) {
                //put local id
                if (fieldSpec.getFieldType() == 15){
                    Long empId = employeeDao.findEmpIdForRow(Long.parseLong(formField.getLocalValue()));
                    // Text search of the employee id inside the under-ids setting; a match keeps
                    // the local id, otherwise the key is removed.
                    if (employeeUnderIdsStr.contains(""+empId)) {
                        fieldBundle.put(key, formField.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                } else if (fieldSpec.getFieldType() == 14){
                    // Parent id from the spec's extra value and child id from the local value,
                    // both parsed as longs.
                    boolean under = entityDao.containsEntity(Long.parseLong(fieldSpec.getFieldTypeExtra()), Long.parseLong(formField.getLocalValue()));
                    if (under) {
                        fieldBundle.put(key, formField.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                } else if (fieldSpec.getFieldType() == 7){
                    // The customer must have a mapping for the parsed local id before its id is
                    // kept.
                    boolean hasMapped = customerRepository.hasMappedCustomer(Long.parseLong(formField.getLocalValue()));
                    if (hasMapped) {
                        //put local id
                        fieldBundle.put(key, formField.getLocalValue());
                    } else {
                        fieldBundle.remove(key);
                    }
                }
            }
        } else {
            //non lookups
            if (!formField2.isItVisibleByCriteria() || (formField == null || TextUtils.isEmpty(formField.getRemoteValue())) || formField == null){
                // Non-lookup fields rely on the remote value, removing the key when it is hidden,
                // missing or empty.
                fieldBundle.remove(key);
            } else if (formField != null){
                // Type 11 is converted to a Double; any other type keeps its remote text.
                if (fieldSpec.getFieldType() == 11){
                    fieldBundle.put(key, Double.valueOf((AppUtils.parseNumber(formField.getRemoteValue()))));
                } else {
                    fieldBundle.put(key, formField.getRemoteValue());
                }
            }
        }
    }

    //form type field
    //filling type extra form field values
    public static void putNumberedRecordValues(FormField2 formField2,
                                            int rowNumber,
                                            HashMap<String, Object> fieldBundle,
                                            Context context) {
        // Resolves formField2's local value to a custom entity. When one is found, the entity's
        // local id goes under the field's key and each non-layout field of the entity's client
        // form is copied under selector_fieldSelector. An empty local value or a missing entity
        // writes and removes nothing, so older keys remain.
        CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormRepository formRepo = FormRepository.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        if(!TextUtils.isEmpty(formField2.getLocalValue())) {
            // The local value must be a numeric id; Long.parseLong throws NumberFormatException
            // otherwise.
            CustomEntityDto entityDto = customEntityDao.findEntity(Long.parseLong(formField2.getLocalValue()));
            if(entityDto != null) {
                // Section fields repeat once per row, so every key in this branch ends in
                // "[rowNumber]"; selector S and row 2 give "S[2]".
                if (formField2 instanceof SectionViewField) {
                    FormField2 sectionViewField = (SectionViewField) formField2;
                    String sectionViewFieldSelector = sectionViewField.getSelector();
                    if (!sectionViewField.isItVisibleByCriteria()) {
                        // A hidden row removes only its own key; child keys such as "S_F[2]"
                        // written by an earlier fill are left as they were.
                        fieldBundle.remove(sectionViewField.getSelector() + "[" + rowNumber + "]");
                    } else {
                        String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                        // The entity's local id is stored as the field's value, not the raw local
                        // value string.
                        fieldBundle.put(key, entityDto.getLocalId());
                        Long clientFormId = entityDto.getClientFormId();
                        // A null or zero client form id means there is no extra form to expand, so
                        // only the id entry is written.
                        if (null != clientFormId && 0 != clientFormId) {
                            // Maps the client form id to its form spec so that spec's field list
                            // can be loaded.
                            Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                            if (null != formSpecId) {
                                // Layout-only fields are excluded, so only fields that can hold a
                                // value are expanded.
                                List<FieldSpec> fieldSpecs = fieldSpecDao.getNonLayoutFields(formSpecId);
                                if (null != fieldSpecs && fieldSpecs.size() > 0) {
                                    // One query builds a map from field unique id to stored field
                                    // for this client form. A spec with no entry yields null from
                                    // get, which putTypedFieldValue turns into a removal.
                                    HashMap<String, FormField> formFieldMap = fieldsDao.getFieldMap(clientFormId, fieldSpecs);
                                    for (FieldSpec fieldSpec : fieldSpecs) {
                                        // Section field selector S, field selector F and row 3
                                        // give the key "S_F[3]".
                                        String underKey = sectionViewField.getSelector() + "_" + fieldSpec.getSelector() + "[" + rowNumber + "]";
                                        //putting field value under the lookup selector in fieldbundle
                                        FormField formField = formFieldMap.get(fieldSpec.getUniqueId());
                                        // The section field itself is passed, so its visibility
                                        // criteria govern every child value written for the row.
                                        putTypedFieldValue(sectionViewField, fieldSpec, underKey, formField, fieldBundle, context);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Non-section fields follow the same steps with keys that have no row suffix.
                    if (!formField2.isItVisibleByCriteria()) {
                        fieldBundle.remove(formField2.getSelector());
                    } else {
                        String key = formField2.getSelector();
                        // The entity's local id goes under the bare selector.
                        fieldBundle.put(key, entityDto.getLocalId());
                        Long clientFormId = entityDto.getClientFormId();
                        if (null != clientFormId && 0 != clientFormId) {
                            Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                            if (null != formSpecId) {
                                List<FieldSpec> fieldSpecs = fieldSpecDao.getNonLayoutFields(formSpecId);
                                if (null != fieldSpecs && fieldSpecs.size() > 0) {
                                    HashMap<String, FormField> formFieldMap = fieldsDao.getFieldMap(clientFormId, fieldSpecs);
                                    for (FieldSpec fieldSpec : fieldSpecs) {
                                        // Selector L and field selector F give "L_F".
                                        String underKey = formField2.getSelector() + "_" + fieldSpec.getSelector();
                                        //putting field value under the lookup selector in fieldbundle
                                        FormField formField = formFieldMap.get(fieldSpec.getUniqueId());
                                        // The outer field's visibility decides whether each
                                        // extra-form value is kept or removed.
                                        putTypedFieldValue(formField2, fieldSpec, underKey, formField, fieldBundle, context);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    //filling type = customer/type extra customer field values
    public static void putRecordValuesWithCaptions(FormField2 formField2,
                                                int rowNumber,
                                                HashMap<String, Object> fieldBundle,
                                                Context context) {
        // Same expansion as the entity filler, for a customer found by the field's local value. It
        // also writes one caption entry per id in CustomerFieldConfig2.FIELD_IDS under selector_C
        // plus that id. Nothing happens when the local value is empty or the customer is missing.
        CustomerRepository customerRepo = CustomerRepository.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormRepository formRepo = FormRepository.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        if(!TextUtils.isEmpty(formField2.getLocalValue())) {
            // The local value is parsed as the customer id; non-numeric text throws
            // NumberFormatException.
            Customer customer = customerRepo.getCustomerById(Long.parseLong(formField2.getLocalValue()));
            if(customer != null) {
                if (formField2 instanceof SectionViewField) {
                    FormField2 sectionViewField = (SectionViewField) formField2;
                    String sectionViewFieldSelector = sectionViewField.getSelector();
                    if (!sectionViewField.isItVisibleByCriteria()) {
                        // Hiding removes only the row key; caption and extra-form keys for the row
                        // stay.
                        fieldBundle.remove(sectionViewField.getSelector() + "[" + rowNumber + "]");
                    } else {
                        String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                        // The customer's local id is the value stored for the row.
                        fieldBundle.put(key, customer.getLocalId());
                        //filling value of captions
                        for (int captionField : CustomerFieldConfig2.FIELD_IDS) {
                            // AppUtils derives each caption text from the customer and repository;
                            // empty text removes that caption key, so only captions with values
                            // stay in the bundle.
                            String value = AppUtils.getCustomerCaptionValue(captionField, customer, customerRepo);
                            if (!TextUtils.isEmpty(value)) {
                                // Selector S, caption id 5 and row 1 give "S_C5[1]"; the key
                                // variable is reused for each caption.
                                key = sectionViewFieldSelector + "_C" + captionField + "[" + rowNumber + "]";
                                fieldBundle.put(key, value);
                            } else {
                                // The removal key is rebuilt in the same form, so it matches what
                                // an earlier fill may have written.
                                fieldBundle.remove(sectionViewFieldSelector + "_C" + captionField + "[" + rowNumber + "]");
                            }
                        }
                        //filling values for typeExtraForm
                        Long clientFormId = customer.getClientFormId();
                        // Extra-form values are added only for a non-null, non-zero client form
                        // id.
                        if (null != clientFormId && 0 != clientFormId) {
                            Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                            if (null != formSpecId) {
                                List<FieldSpec> fieldSpecs = fieldSpecDao.getNonLayoutFields(formSpecId);
                                if (null != fieldSpecs && fieldSpecs.size() > 0) {
                                    HashMap<String, FormField> formFieldMap = fieldsDao.getFieldMap(clientFormId, fieldSpecs);
                                    for (FieldSpec fieldSpec : fieldSpecs) {
                                        // Child keys follow the same "selector_field[row]" pattern
                                        // as the entity filler.
                                        String underKey = sectionViewField.getSelector() + "_" + fieldSpec.getSelector() + "[" + rowNumber + "]";
                                        //putting field value under the lookup selector in fieldbundle
                                        FormField formField = formFieldMap.get(fieldSpec.getUniqueId());
                                        putTypedFieldValue(sectionViewField, fieldSpec, underKey, formField, fieldBundle, context);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A hidden non-section field removes only its bare selector key.
                    if (!formField2.isItVisibleByCriteria()) {
                        fieldBundle.remove(formField2.getSelector());
                    } else {
                        //filling customer's localid
                        String key = formField2.getSelector();
                        fieldBundle.put(key, customer.getLocalId());
                        //filling value of captions
                        for (int captionField : CustomerFieldConfig2.FIELD_IDS) {
                            String value = AppUtils.getCustomerCaptionValue(captionField, customer, customerRepo);
                            if (!TextUtils.isEmpty(value)) {
                                // Selector L with caption id 5 gives "L_C5".
                                key = formField2.getSelector() + "_C" + captionField;
                                fieldBundle.put(key, value);
                            } else {
                                // Empty captions are removed under the same key form, so none
                                // linger from a previous fill.
                                fieldBundle.remove(formField2.getSelector() + "_C" + captionField);
                            }
                        }
                        //filling values for typeExtraForm
                        Long clientFormId = customer.getClientFormId();
                        // Same client-form expansion as the section branch, without the row
                        // suffix.
                        if (null != clientFormId && 0 != clientFormId) {
                            Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                            if (null != formSpecId) {
                                List<FieldSpec> fieldSpecs = fieldSpecDao.getNonLayoutFields(formSpecId);
                                if (null != fieldSpecs && fieldSpecs.size() > 0) {
                                    HashMap<String, FormField> formFieldMap = fieldsDao.getFieldMap(clientFormId, fieldSpecs);
                                    for (FieldSpec fieldSpec : fieldSpecs) {
                                        // Extra-form child key is selector_fieldSelector.
                                        String underKey = formField2.getSelector() + "_" + fieldSpec.getSelector();
                                        //putting field value under the lookup selector in fieldbundle
                                        FormField formField = formFieldMap.get(fieldSpec.getUniqueId());
                                        putTypedFieldValue(formField2, fieldSpec, underKey, formField, fieldBundle, context);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the field's remote value under its key, or removes the key when the remote value is
     * empty. For a section field the whole step is skipped when the local value is empty, leaving
     * the row key as it was; a non-section field has no such guard.
     */
    public static void putCaptionValue(int rowNumber,
                                        FormField2 formField2,
                                        HashMap<String, Object> fieldBundle,
                                        Context context) {
        if (formField2 instanceof SectionViewField) {
            FormField2 sectionViewField = (SectionViewField) formField2;
            String sectionViewFieldSelector = sectionViewField.getSelector();

            // A section field with an empty local value is left untouched, whatever its remote
            // value.
            if(!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                //filling remote value
                if (!TextUtils.isEmpty(sectionViewField.getRemoteValue())) {
                    // The remote value is stored, not the local one.
                    fieldBundle.put(key, sectionViewField.getRemoteValue());
                } else {
                    fieldBundle.remove(key);
                }
            }
        } else {
            // Non-section fields depend only on the remote value.
            String key = formField2.getSelector();
            //filling remote value
            if (!TextUtils.isEmpty(formField2.getRemoteValue())) {
                fieldBundle.put(key, formField2.getRemoteValue());
            } else {
                fieldBundle.remove(key);
            }
        }
    }

    //filling employee id field values
    public static void putEntryValues(FormField2 formField2,
                                        int rowNumber,
                                        HashMap<String, Object> fieldBundle,
                                        Context context) {
        // Fills an employee lookup: the employee is found by the row id in the local value, its
        // local id and its non-empty captions go into the bundle, and then its client form's
        // fields are expanded. Caption keys use "_E" plus the caption id. Extra-form fields are
        // fetched one at a time with findFieldBySpecId instead of a single map.
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormRepository formRepo = FormRepository.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        if(!TextUtils.isEmpty(formField2.getLocalValue())) {
            // Non-numeric local value throws NumberFormatException from Long.parseLong.
            Employee employee = employeeDao.getEmployeeByRowId(Long.parseLong(formField2.getLocalValue()));
            if(employee != null) {
                // Section rows get "[rowNumber]" on the id, caption and extra-form keys.
                if (formField2 instanceof SectionViewField) {
                    FormField2 sectionViewField = (SectionViewField) formField2;
                    String sectionViewFieldSelector = sectionViewField.getSelector();
                    if (!sectionViewField.isItVisibleByCriteria()) {
                        fieldBundle.remove(sectionViewField.getSelector() + "[" + rowNumber + "]");
                    } else {
                        String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                        // The employee's local id is the stored value for the row.
                        fieldBundle.put(key, employee.getLocalId());
                        //filling value of captions
                        for (int captionField : Employee.CAPTION_FIELD_IDS) {
                            // Every id in Employee.CAPTION_FIELD_IDS is tried; empty caption text
                            // removes its key.
                            String value = AppUtils.getEmployeeCaptionValue(captionField, employee);
                            if (!TextUtils.isEmpty(value)) {
                                // Selector S, caption id 3 and row 0 give "S_E3[0]".
                                key = sectionViewFieldSelector + "_E" + captionField + "[" + rowNumber + "]";
                                fieldBundle.put(key, value);
                            } else {
                                fieldBundle.remove(sectionViewFieldSelector + "_E" + captionField + "[" + rowNumber + "]");
                            }
                        }
                        //filling values for typeExtraForm
                        Long clientFormId = employee.getClientFormId();
                        // Without a non-zero client form id the extra-form step is skipped.
                        if (null != clientFormId && 0 != clientFormId) {
                            Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                            if (null != formSpecId) {
                                List<FieldSpec> fieldSpecs = fieldSpecDao.getNonLayoutFields(formSpecId);
                                if (null != fieldSpecs && fieldSpecs.size() > 0) {
                                    // Each non-layout field is looked up by client form and spec
                                    // id; a null result is passed on and removes the key inside
                                    // putTypedFieldValue.
                                    for (FieldSpec fieldSpec : fieldSpecs) {
                                        String underKey = sectionViewField.getSelector() + "_" + fieldSpec.getSelector() + "[" + rowNumber + "]";
                                        //putting field value under the lookup selector in fieldbundle
                                        FormField formField = fieldsDao.findFieldBySpecId(clientFormId, fieldSpec.getFieldSpecId());
                                        // The section field's visibility applies to each
                                        // extra-form value.
                                        putTypedFieldValue(sectionViewField, fieldSpec, underKey, formField, fieldBundle, context);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (!formField2.isItVisibleByCriteria()) {
                        fieldBundle.remove(formField2.getSelector());
                    } else {
                        String key = formField2.getSelector();
                        // Non-section employee id goes under the bare selector.
                        fieldBundle.put(key, employee.getLocalId());
                        //filling value of captions
                        for (int captionField : Employee.CAPTION_FIELD_IDS) {
                            String value = AppUtils.getEmployeeCaptionValue(captionField, employee);
                            if (!TextUtils.isEmpty(value)) {
                                // Selector L with caption id 3 gives "L_E3".
                                key = formField2.getSelector() + "_E" + captionField;
                                fieldBundle.put(key, value);
                            } else {
                                fieldBundle.remove(formField2.getSelector() + "_E" + captionField);
                            }
                        }
                        //filling values for typeExtraForm
                        Long clientFormId = employee.getClientFormId();
                        // Same extra-form expansion with unsuffixed keys.
                        if (null != clientFormId && 0 != clientFormId) {
                            Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                            if (null != formSpecId) {
                                List<FieldSpec> fieldSpecs = fieldSpecDao.getNonLayoutFields(formSpecId);
                                if (null != fieldSpecs && fieldSpecs.size() > 0) {
                                    // Child keys are selector_fieldSelector.
                                    for (FieldSpec fieldSpec : fieldSpecs) {
                                        String underKey = formField2.getSelector() + "_" + fieldSpec.getSelector();
                                        //putting field value under the lookup selector in fieldbundle
                                        FormField formField = fieldsDao.findFieldBySpecId(clientFormId, fieldSpec.getFieldSpecId());
                                        putTypedFieldValue(formField2, fieldSpec, underKey, formField, fieldBundle, context);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //filling values of dependent lookups
    //filling employee id field values of dependent lookups
    public static void putDependentFieldValues(ArrayList<FormField2> formfieldListCopy,
                                        FormField2 formField2,
                                        int rowNumber,
                                        HashMap<String, Object> fieldBundle,
                                        Context context) {
        // Fills a field from the employee whose id SettingsStore.getEmployeeId returns, not from
        // the field's own value. Section fields get the same id, caption and extra-form entries as
        // putEntryValues. Other fields get the id and, when a formula is set, either a computed
        // result under selector_X or a single looked-up value. formfieldListCopy is searched for
        // lookup fields named in the formula.
        EmployeeDao employeeDao = EmployeeDao.getInstance(context);
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormRepository formRepo = FormRepository.getInstance(context);
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);

        // The settings employee id is turned into a row id, which then loads the full employee.
        Long rowId = employeeDao.getRowIdByEmpId(settingsStore.getEmployeeId());
        Employee employee = employeeDao.getEmployeeByRowId(rowId);
        // When no employee is found, nothing is written or removed.
        if(employee != null) {
            if (formField2 instanceof SectionViewField) {
                FormField2 sectionViewField = (SectionViewField) formField2;
                String sectionViewFieldSelector = sectionViewField.getSelector();
                if (!sectionViewField.isItVisibleByCriteria()) {
                    // Hiding removes only the row key.
                    fieldBundle.remove(sectionViewField.getSelector() + "[" + rowNumber + "]");
                } else {
                    String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                    // Section rows store the employee's local id under "selector[row]".
                    fieldBundle.put(key, employee.getLocalId());
                    //filling value of captions
                    for (int captionField : Employee.CAPTION_FIELD_IDS) {
                        String value = AppUtils.getEmployeeCaptionValue(captionField, employee);
                        if (!TextUtils.isEmpty(value)) {
                            key = sectionViewFieldSelector + "_E" + captionField + "[" + rowNumber + "]";
                            fieldBundle.put(key, value);
                        } else {
                            fieldBundle.remove(sectionViewFieldSelector + "_E" + captionField + "[" + rowNumber + "]");
                        }
                    }
                    //filling values for typeExtraForm
                    Long clientFormId = employee.getClientFormId();
                    // Extra-form expansion is skipped when the client form id is null or zero.
                    if (null != clientFormId && 0 != clientFormId) {
                        Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                        if (null != formSpecId) {
                            List<FieldSpec> fieldSpecs = fieldSpecDao.getNonLayoutFields(formSpecId);
                            if (null != fieldSpecs && fieldSpecs.size() > 0) {
                                for (FieldSpec fieldSpec : fieldSpecs) {
                                    String underKey = sectionViewField.getSelector() + "_" + fieldSpec.getSelector() + "[" + rowNumber + "]";
                                    //putting field value under the lookup selector in fieldbundle
                                    FormField formField = fieldsDao.findFieldBySpecId(clientFormId, fieldSpec.getFieldSpecId());
                                    putTypedFieldValue(sectionViewField, fieldSpec, underKey, formField, fieldBundle, context);
                                }
                            }
                        }
                    }
                }
            } else {
                // A hidden non-section field removes its selector key and skips formula handling.
                if (!formField2.isItVisibleByCriteria()) {
                    fieldBundle.remove(formField2.getSelector());
                } else {
                    String key = formField2.getSelector();
                    // The employee's local id is written before any formula work.
                    fieldBundle.put(key, employee.getLocalId());
                    // Without a formula only the employee's local id is written.
                    if (formField2.getFormula() != null){
                        // Names referenced by the formula are collected with the ANTLR visitor;
                        // more than one name leads to evaluation, a single name to a direct
                        // lookup.
                        ArrayList<String> names = new ArrayList<>(FormValueFiller.parseExpressionNames(formField2.getFormula()));
                        if (names.size() > 1){
                            // A fresh map holds only the formula's inputs; the shared bundle gets
                            // just the result under selector_X.
                            HashMap<String, Object> customFieldBundleMap = new HashMap<>();
                            for (String selector: names){
                                // Names that contain this text are resolved against the current
                                // employee.
                                if (selector.contains("E1009")){
                                    // Each such name must contain an underscore, since parts[1] is
                                    // read; the second piece starting with E selects a caption,
                                    // otherwise an extra-form field.
                                    String parts[] = selector.split("_");
                                    String part = parts[1];
                                    boolean type = part.startsWith("E");
                                    // The employee is loaded again by row id, and the value lands
                                    // in the input map under the full name.
                                    putLookupValueByKey(context,employeeDao.getEmployeeByRowId(rowId), customFieldBundleMap, fieldSpecDao, formRepo, fieldsDao, formField2, type, part ,selector);
                                } else {
                                    // Names already in the bundle are copied as they are, so
                                    // values filled earlier by other fillers are reused.
                                    if(fieldBundle.containsKey(selector)){
                                        customFieldBundleMap.put(selector, fieldBundle.get(selector));
                                    } else {
                                        // Otherwise the name is read as lookupSelector_part;
                                        // "L_E3" gives lookup selector L and part E3. It must
                                        // contain an underscore, since parts[1] is read.
                                        String parts[] = selector.split("_");
                                        String selectorKey = parts[0];
                                        String part = parts[1];
                                        // Every copied form field whose selector equals the lookup
                                        // selector is examined.
                                        for (FormField2 lookupField: formfieldListCopy){
                                            if(TextUtils.equals(selectorKey, lookupField.getSelector())) {
                                                // Only type 15 lookup fields are followed, and their
                                                // local value is read as the picked employee's row
                                                // id.
                                                if (lookupField.getType() == 15) {
                                                    Employee pickedEmployee = employeeDao.getEmployeeByRowId(Long.parseLong(lookupField.getLocalValue()));
                                                    // Fills the input map for this name from the picked
                                                    // employee, either a caption or an extra-form value
                                                    // depending on the leading E.
                                                    putLookupValueByKey(context, pickedEmployee, customFieldBundleMap, fieldSpecDao, formRepo, fieldsDao, lookupField, part.startsWith("E"), part, selector);
                                                }
                                            }
                                        }
                                    }
                                }
                                // The test sits inside the loop, so evaluation runs once the map
                                // holds at least as many entries as there are names, and again on
                                // each later name.
                                if (customFieldBundleMap.size() >= names.size()){
                                    // evaluateExpression returns null on any parse or evaluation
                                    // failure, which skips both the bundle write and the view
                                    // update.
                                    Object evaluatedValue = FormValueFiller.evaluateExpression(customFieldBundleMap, formField2);
                                    if (evaluatedValue != null){
                                        // The result goes under selector_X; selector T gives
                                        // "T_X".
                                        fieldBundle.put(formField2.getSelector()+"_X", evaluateExpression(customFieldBundleMap, formField2));
                                        // A field without a view gets only the bundle entry.
                                        View view = formField2.getView();
                                        if (view != null){
                                            // The view is cast to EditText without a check, so it
                                            // must be one when present.
                                            EditText et = (EditText)view;
                                            // The result is shown as text built by string
                                            // concatenation.
                                            et.setText(""+evaluateExpression(customFieldBundleMap, formField2));
                                        }
                                    }
                                }
                            }
                        } else {
                            // With a single name the formula itself is read as
                            // lookupSelector_part, and it must contain an underscore for parts[1].
                            String stringUnderLookup = formField2.getFormula();
                            String parts[] = stringUnderLookup.split("_");
                            String underLookup = parts[1];
                            // A second piece starting with E means a caption lookup; otherwise it
                            // is an extra-form field selector.
                            boolean type = underLookup.startsWith("E");
                            // putLookupValue reads the formula again on its own, so only the flag
                            // computed here carries over.
                            putLookupValue(context, employee, fieldBundle, fieldSpecDao, formRepo, fieldsDao, formField2, type);
                        }
                    }
                }
            }
        }
    }

    //dependent field in form type field
    //filling type = child field values
    public static void putChildFieldValues(int rowNumber,
                                       FormField2 formField2,
                                       HashMap<String, Object> fieldBundle,
                                       Context context,
                                       boolean allDescendants) {
        // Loads the entity named by the field's local value. It writes the entity id under the
        // field key when the entity's spec has an identifier field, then fills each display field
        // of that spec through putTypedChildValue. An empty local value skips everything, and a
        // missing entity or spec id makes both steps do nothing.
        EntityDao entityDao = EntityDao.getInstance(context);
        EntityFieldSpecDao entityFieldSpecDao = EntityFieldSpecDao.getInstance(context);
        // Stays null unless the entity and its spec id are found, which skips the display-field
        // loop.
        List<EntityFieldSpec> displayFieldSpec = null;
        if (formField2 instanceof SectionViewField) {
            FormField2 sectionViewField = (SectionViewField) formField2;
            if(!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                // Non-numeric local value throws NumberFormatException from Long.parseLong.
                EntityRecord entityRecord = entityDao.getEntityById(Long.parseLong(sectionViewField.getLocalValue()));
                EntityFieldSpec entityFieldSpec = null;
                if(entityRecord != null) {
                    if (entityRecord.getEntitySpecId() != null) {
                        // The identifier field only decides whether the id entry is written; its
                        // own value is not used.
                        entityFieldSpec = entityFieldSpecDao.getIdentifierField(entityRecord.getEntitySpecId());
                    }
                }
                if (entityFieldSpec != null) {
                    String entityFieldSpecKey = sectionViewField.getSelector() + "[" + rowNumber + "]";
                    // Stores the entity's own id, not the local value string.
                    fieldBundle.put(entityFieldSpecKey, entityRecord.getEntityId());
                }
                if(entityRecord != null) {
                    if (entityRecord.getEntitySpecId() != null) {
                        // Display fields of the entity's spec are the children expanded below.
                        displayFieldSpec = entityFieldSpecDao.getDisplayFields(entityRecord.getEntitySpecId());
                    }
                }

                if (null != displayFieldSpec) {
                    for (EntityFieldSpec childFieldSpec : displayFieldSpec) {
                        // Child key pattern is "selector_childSelector[row]".
                        String underKey = sectionViewField.getSelector() + "_" + childFieldSpec.getSelector() + "[" + rowNumber + "]";
                        //putting field value under the child field selector in fieldbundle
                        AssignmentRecord assignmentRecord = EntityFieldDao.getInstance(context).getEntityField(entityRecord.getEntityId(), childFieldSpec.getFieldSpecId());
                        // Each child value comes from the entity-field DAO for this entity and
                        // field spec; a null record removes the key inside putTypedChildValue.
                        putTypedChildValue(sectionViewField, childFieldSpec, underKey, assignmentRecord, fieldBundle, allDescendants, context);
                    }
                }
            }
        } else {
            // Non-section fields follow the same steps with bare keys.
            if(!TextUtils.isEmpty(formField2.getLocalValue())) {
                EntityRecord entityRecord = entityDao.getEntityById(Long.parseLong(formField2.getLocalValue()));
                EntityFieldSpec entityFieldSpec = null;
                if(entityRecord != null) {
                    if (entityRecord.getEntitySpecId() != null) {
                        entityFieldSpec = entityFieldSpecDao.getIdentifierField(entityRecord.getEntitySpecId());
                    }
                }
                if (entityFieldSpec != null) {
                    String entityFieldSpecKey = formField2.getSelector();
                    // The entity id goes under the bare selector when an identifier field exists.
                    fieldBundle.put(entityFieldSpecKey, entityRecord.getEntityId());
                }
                if(entityRecord != null) {
                    if (entityRecord.getEntitySpecId() != null) {
                        displayFieldSpec = entityFieldSpecDao.getDisplayFields(entityRecord.getEntitySpecId());
                    }
                }

                if (null != displayFieldSpec) {
                    for (EntityFieldSpec childFieldSpec : displayFieldSpec) {
                        // Child key is selector_childSelector.
                        String underKey = formField2.getSelector() + "_" + childFieldSpec.getSelector();
                        //putting field value under the child field selector in fieldbundle
                        AssignmentRecord assignmentRecord = EntityFieldDao.getInstance(context).getEntityField(entityRecord.getEntityId(), childFieldSpec.getFieldSpecId());
                        // allDescendants is passed on to choose which employee list validates type
                        // 15 children.
                        putTypedChildValue(formField2, childFieldSpec, underKey, assignmentRecord, fieldBundle, allDescendants, context);
                    }
                }
            }
        }
    }


    //fill calculated values
    public static void putCalculatedValues(int rowNumber,
                                        FormField2 formField2,
                                        HashMap<String, Object> fieldBundle,
                                        Context context) {
        // Puts the field's local value under its key. When the field has an extra form, it then
        // finds form fields and section fields whose formula mentions this selector and fills each
        // extra-form field named in those formulas through putTypedUnderValue. Formulas that do
        // not start with the selector are skipped. An empty local value writes and removes
        // nothing.
        FieldSpecDao fieldSpecDao = FieldSpecDao.getInstance(context);
        FieldsDao fieldsDao = FieldsDao.getInstance(context);
        FormSpecDao formSpecDao = FormSpecDao.getInstance(context);
        SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(context);
        if (formField2 instanceof SectionViewField) {
            FormField2 sectionViewField = (SectionViewField) formField2;
            //filling local id of this field's value
            if(!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                String sectionViewFieldSelector = sectionViewField.getSelector();
                String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                // The raw local value is stored as the field's value.
                fieldBundle.put(key, sectionViewField.getLocalValue());
                //filling values for typeExtraForm
                if (!TextUtils.isEmpty(sectionViewField.getTypeExtraForm())) {
                    // Form-level specs of the same form spec whose formula contains the selector
                    // text.
                    List<FieldSpec> calculatedFields = fieldSpecDao.getFieldSpecsWithFormulaContaining(sectionViewField.getFormSpecId(), sectionViewField.getSelector());
                    if (null != calculatedFields && calculatedFields.size() > 0) {
                        for (FieldSpec fieldSpec : calculatedFields) {
                            //divide in parts based on arithmetical symbols
                            String partsArithmetical[] = null;
                            String parts[] = null;
                            // Only formulas that begin with this field's selector are parsed.
                            if (!TextUtils.isEmpty(fieldSpec.getFormula()) && fieldSpec.getFormula().startsWith(sectionViewField.getSelector())) {
                                // The regex splits at each + - * / and keeps the operators as
                                // their own pieces, so "S_A+S_B" becomes "S_A", "+" and "S_B".
                                partsArithmetical = fieldSpec.getFormula().split("(?<=[+*/-])|(?=[+*/-])");
                                for (int i = 0; i < partsArithmetical.length; i++) {
                                    // "S_A" splits into S and A and the selector A is looked up,
                                    // while a piece like "+" has one part and is looked up as a
                                    // selector itself.
                                    parts = partsArithmetical[i].split("_");
                                    // The extra form's spec id is resolved from the field's
                                    // unique-id string for every piece; a null or non-positive id
                                    // skips the piece.
                                    Long formSpecId = formSpecDao.getIdByUniqueId(sectionViewField.getTypeExtraForm());
                                    if (formSpecId != null && formSpecId > 0) {
                                        FieldSpec typeExtraFieldSpec = null;
                                        if (parts.length > 1) {
                                            typeExtraFieldSpec = fieldSpecDao.findBySelector(formSpecId, parts[1]);
                                        } else {
                                            typeExtraFieldSpec = fieldSpecDao.findBySelector(formSpecId, parts[0]);
                                        }
                                        // Pieces that match no field in the extra form write
                                        // nothing.
                                        if (typeExtraFieldSpec != null) {
                                            // The local value is parsed as a long and passed with
                                            // the selector and spec id to fetch the stored
                                            // extra-form field; non-numeric text throws.
                                            FormField typeExtraField = fieldsDao.getFieldWithFormattedValue(Long.parseLong(sectionViewField.getLocalValue()), typeExtraFieldSpec.getSelector(), typeExtraFieldSpec.getFormSpecId());
                                            if (typeExtraField != null) {
                                                //putting field value under the lookup selector in fieldbundle
                                                String underKey = sectionViewField.getSelector() + "_" + typeExtraFieldSpec.getSelector() + "[" + rowNumber + "]";
                                                // The key uses the matched spec's selector, so S
                                                // with field A and row 2 gives "S_A[2]".
                                                putTypedUnderValue(sectionViewField, typeExtraFieldSpec, underKey, typeExtraField, fieldBundle, context);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Section field specs returned by getFieldSpecsByFormulaLike for this selector
                    // go through the same parsing, but the extra form is resolved to a FormSpec
                    // object instead of an id.
                    List<SectionFieldSpec> calculatedSectionFields = sectionFieldDao.getFieldSpecsByFormulaLike(sectionViewField.getFormSpecId(), sectionViewField.getSelector());
                    if (null != calculatedSectionFields && calculatedSectionFields.size() > 0) {
                        for (SectionFieldSpec fieldSpec : calculatedSectionFields) {
                            //fill the values under fields' key if in section field
                            //divide in parts based on arithmetical symbols
                            String partsArithmetical[] = null;
                            String parts[] = null;
                            if (!TextUtils.isEmpty(fieldSpec.getFormula()) && fieldSpec.getFormula().startsWith(sectionViewField.getSelector())) {
                                // Same operator-preserving split as for form-level specs.
                                partsArithmetical = fieldSpec.getFormula().split("(?<=[+*/-])|(?=[+*/-])");
                                for (int i = 0; i < partsArithmetical.length; i++) {
                                    parts = partsArithmetical[i].split("_");
                                    FormSpec formSpec = formSpecDao.findByUniqueId(sectionViewField.getTypeExtraForm());
                                    // A null form spec or non-positive spec id skips the piece.
                                    if (formSpec != null && formSpec.getFormSpecId() > 0) {
                                        FieldSpec typeExtraFieldSpec = null;
                                        if (parts.length > 1) {
                                            typeExtraFieldSpec = fieldSpecDao.findBySelector(formSpec.getFormSpecId(), parts[1]);
                                        } else {
                                            typeExtraFieldSpec = fieldSpecDao.findBySelector(formSpec.getFormSpecId(), parts[0]);
                                        }
                                        if (typeExtraFieldSpec != null) {
                                            // Fetches the extra-form field for the parsed local
                                            // value and the matched selector.
                                            FormField typeExtraField = fieldsDao.getFieldWithFormattedValue(Long.parseLong(sectionViewField.getLocalValue()), typeExtraFieldSpec.getSelector(), typeExtraFieldSpec.getFormSpecId());
                                            if (typeExtraField != null) {
                                                //putting field value under the lookup selector in fieldbundle
                                                String underKey = sectionViewField.getSelector() + "_" + typeExtraFieldSpec.getSelector() + "[" + rowNumber + "]";
                                                // Written under the same row-suffixed key form as
                                                // the form-level loop.
                                                putTypedUnderValue(sectionViewField, typeExtraFieldSpec, underKey, typeExtraField, fieldBundle, context);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {
            //filling local id of this field's value
            if(!TextUtils.isEmpty(formField2.getLocalValue())) {
                String key = formField2.getSelector();
                // Non-section key is the bare selector, holding the raw local value.
                fieldBundle.put(key, formField2.getLocalValue());
                //filling values for typeExtraForm
                if (!TextUtils.isEmpty(formField2.getTypeExtraForm())) {
                    // Form-level specs whose formula contains this selector.
                    List<FieldSpec> calculatedFields = fieldSpecDao.getFieldSpecsWithFormulaContaining(formField2.getFormSpecId(), formField2.getSelector());
                    if (null != calculatedFields && calculatedFields.size() > 0) {
                        for (FieldSpec fieldSpec : calculatedFields) {
                            //divide in parts based on arithmetical symbols
                            String partsArithmetical[] = null;
                            String parts[] = null;
                            // Only formulas starting with the selector are expanded.
                            if (!TextUtils.isEmpty(fieldSpec.getFormula()) && fieldSpec.getFormula().startsWith(formField2.getSelector())) {
                                partsArithmetical = fieldSpec.getFormula().split("(?<=[+*/-])|(?=[+*/-])");
                                for (int i = 0; i < partsArithmetical.length; i++) {
                                    parts = partsArithmetical[i].split("_");
                                    // Extra form id comes from the field's unique-id string; it
                                    // must be positive to continue.
                                    Long formSpecId = formSpecDao.getIdByUniqueId(formField2.getTypeExtraForm());
                                    if (formSpecId != null && formSpecId > 0) {
                                        FieldSpec typeExtraFieldSpec = null;
                                        if (parts.length > 1) {
                                            typeExtraFieldSpec = fieldSpecDao.findBySelector(formSpecId, parts[1]);
                                        } else {
                                            typeExtraFieldSpec = fieldSpecDao.findBySelector(formSpecId, parts[0]);
                                        }
                                        if (typeExtraFieldSpec != null) {
                                            // A non-numeric local value throws
                                            // NumberFormatException here.
                                            FormField typeExtraField = fieldsDao.getFieldWithFormattedValue(Long.parseLong(formField2.getLocalValue()), typeExtraFieldSpec.getSelector(), typeExtraFieldSpec.getFormSpecId());
                                            if (typeExtraField != null) {
                                                //putting field value under the lookup selector in fieldbundle
                                                String underKey = formField2.getSelector() + "_" + typeExtraFieldSpec.getSelector();
                                                // Key is selector_fieldSelector with no row suffix.
                                                putTypedUnderValue(formField2, typeExtraFieldSpec, underKey, typeExtraField, fieldBundle, context);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Section specs are matched the same way, again with unsuffixed keys.
                    List<SectionFieldSpec> calculatedSectionFields = sectionFieldDao.getFieldSpecsByFormulaLike(formField2.getFormSpecId(), formField2.getSelector());
                    if (null != calculatedSectionFields && calculatedSectionFields.size() > 0) {
                        for (SectionFieldSpec fieldSpec : calculatedSectionFields) {
                            //fill the values under fields' key if in section field
                            //divide in parts based on arithmetical symbols
                            String partsArithmetical[] = null;
                            String parts[] = null;
                            if (!TextUtils.isEmpty(fieldSpec.getFormula()) && fieldSpec.getFormula().startsWith(formField2.getSelector())) {
                                partsArithmetical = fieldSpec.getFormula().split("(?<=[+*/-])|(?=[+*/-])");
                                for (int i = 0; i < partsArithmetical.length; i++) {
                                    parts = partsArithmetical[i].split("_");
                                    FormSpec formSpec = formSpecDao.findByUniqueId(formField2.getTypeExtraForm());
                                    if (formSpec != null && formSpec.getFormSpecId() > 0) {
                                        FieldSpec typeExtraFieldSpec = null;
                                        if (parts.length > 1) {
                                            typeExtraFieldSpec = fieldSpecDao.findBySelector(formSpec.getFormSpecId(), parts[1]);
                                        } else {
                                            typeExtraFieldSpec = fieldSpecDao.findBySelector(formSpec.getFormSpecId(), parts[0]);
                                        }
                                        if (typeExtraFieldSpec != null) {
                                            FormField typeExtraField = fieldsDao.getFieldWithFormattedValue(Long.parseLong(formField2.getLocalValue()), typeExtraFieldSpec.getSelector(), typeExtraFieldSpec.getFormSpecId());
                                            if (typeExtraField != null) {
                                                //putting field value under the lookup selector in fieldbundle
                                                String underKey = formField2.getSelector() + "_" + typeExtraFieldSpec.getSelector();
                                                // Section-spec values also go through
                                                // putTypedUnderValue under selector_fieldSelector.
                                                putTypedUnderValue(formField2, typeExtraFieldSpec, underKey, typeExtraField, fieldBundle, context);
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
    }

    /**
     * Copies the field's local value as it is under its key. A section field with an empty local
     * value is left alone, so an existing row key stays; a non-section field's key is removed when
     * the value is empty.
     */
    public static void putTextValue(int rowNumber,
                                        FormField2 formField2,
                                        HashMap<String, Object> fieldBundle,
                                        Context context) {
        if (formField2 instanceof SectionViewField) {
            FormField2 sectionViewField = (SectionViewField) formField2;
            String sectionViewFieldSelector = sectionViewField.getSelector();
            // The outer check already requires a non-empty local value, so the put below runs
            // whenever this block is entered.
            if(!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                    fieldBundle.put(key, sectionViewField.getLocalValue());
                } else {
                    fieldBundle.remove(key);
                }
            }

        } else {
            String key = formField2.getSelector();
            // Non-section fields store the local value, or remove the key when it is empty.
            if (!TextUtils.isEmpty(formField2.getLocalValue())) {
                fieldBundle.put(key, formField2.getLocalValue());
            } else {
                fieldBundle.remove(key);
            }
        }
    }

    /**
     * Same behaviour as putTextValue: the local value goes under the key, with a row suffix for
     * section fields.
     */
    public static void putPlainTextValue(int rowNumber,
                                    FormField2 formField2,
                                    HashMap<String, Object> fieldBundle,
                                    Context context) {
        if (formField2 instanceof SectionViewField) {
            FormField2 sectionViewField = (SectionViewField) formField2;
            String sectionViewFieldSelector = sectionViewField.getSelector();
            // Section fields with an empty local value leave the bundle unchanged.
            if(!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                if (!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                    fieldBundle.put(key, sectionViewField.getLocalValue());
                } else {
                    fieldBundle.remove(key);
                }
            }

        } else {
            // Non-section key is the bare selector; an empty local value removes it.
            String key = formField2.getSelector();
            if (!TextUtils.isEmpty(formField2.getLocalValue())) {
                fieldBundle.put(key, formField2.getLocalValue());
            } else {
                fieldBundle.remove(key);
            }
        }
    }

    /**
     * Same steps as putCaptionValue: the remote value is stored, and the local value only decides
     * whether a section field is handled at all.
     */
    public static void putCaptionOrRemove(int rowNumber,
                                    FormField2 formField2,
                                    HashMap<String, Object> fieldBundle,
                                    Context context) {
        if (formField2 instanceof SectionViewField) {
            FormField2 sectionViewField = (SectionViewField) formField2;
            String sectionViewFieldSelector = sectionViewField.getSelector();
            if(!TextUtils.isEmpty(sectionViewField.getLocalValue())) {
                String key = sectionViewFieldSelector + "[" + rowNumber + "]";
                // The remote value decides between put and remove for the row key.
                if (!TextUtils.isEmpty(sectionViewField.getRemoteValue())) {
                    fieldBundle.put(key, sectionViewField.getRemoteValue());
                } else {
                    fieldBundle.remove(key);
                }
            }

        } else {
            // Non-section fields are keyed by the bare selector.
            String key = formField2.getSelector();
            if (!TextUtils.isEmpty(formField2.getRemoteValue())) {
                fieldBundle.put(key, formField2.getRemoteValue());
            } else {
                fieldBundle.remove(key);
            }
        }
    }

    /**
     * Fills one value for a field whose formula names a single employee lookup. With type set, the
     * formula's second underscore piece minus its first character is a caption id, so "L_E4" gives
     * 4 and the key selector_E4. Otherwise that piece is read as a field selector in the
     * employee's client form.
     */
    private static void putLookupValue(Context context, Employee employee, HashMap<String, Object> fieldBundle, FieldSpecDao fieldSpecDao, FormRepository formRepo, FieldsDao fieldsDao, FormField2 formField2, boolean type) {
        if (type){
            String parts[] = null;
            String underLookup = "";
            // An empty formula returns without touching the bundle.
            if (TextUtils.isEmpty(formField2.getFormula())){
                return;
            } else if (!TextUtils.isEmpty(formField2.getFormula())){
                parts = formField2.getFormula().split("_");
                // The formula must contain an underscore for parts[1]; substring(1) drops the
                // leading letter.
                underLookup = parts[1].substring(1);
            }
            // A piece of just one letter leaves nothing to parse, so the method returns.
            if (TextUtils.isEmpty(underLookup)){
                return;
            }
            // The rest must parse as an int, or Integer.parseInt throws NumberFormatException.
            int captionFieldInt = Integer.parseInt(underLookup);
            String value = AppUtils.getEmployeeCaptionValue(captionFieldInt, employee);
            if (!TextUtils.isEmpty(value)) {
                // The key is built from the field's own selector, not from the formula's lookup
                // selector.
                String key = formField2.getSelector() + "_E" + captionFieldInt;
                fieldBundle.put(key, value);
            } else {
                // Empty caption text removes the key rather than storing an empty string.
                fieldBundle.remove(formField2.getSelector() + "_E" + captionFieldInt);
            }
        } else {
            //filling values for typeExtraForm fields
            Long clientFormId = employee.getClientFormId();
            // No client form id means there is no extra form, and nothing is written.
            if (null != clientFormId && 0 != clientFormId) {
                Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                if (null != formSpecId) {
                    // The field selector is the formula's second underscore piece, looked up in
                    // the client form's spec.
                    FieldSpec fieldSpec = fieldSpecDao.getFieldBySelector(formSpecId, formField2.getFormula().split("_")[1]);
                    if (fieldSpec != null) {
                        // Key is the field's selector plus the matched spec's selector.
                        String underKey = formField2.getSelector() + "_" +  fieldSpec.getSelector();
                        //putting field value under the lookup selector in fieldbundle
                        FormField formField = fieldsDao.findFieldBySpecId(clientFormId, fieldSpec.getFieldSpecId());
                        // A found field goes through the usual visibility and type rules.
                        if (formField != null){
                            putTypedFieldValue(formField2, fieldSpec, underKey, formField, fieldBundle, context);
                        } else {
                            // A missing stored field writes the Integer 0 instead of removing the
                            // key.
                            fieldBundle.put(underKey, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Like putLookupValue, but the caller gives the part and the destination key, which lets
     * putDependentFieldValues put each formula name into its own map. Empty caption values are
     * stored as "" rather than removed, so every caption name still counts toward the size test
     * that triggers evaluation.
     */
    private static void putLookupValueByKey(Context context, Employee employee, HashMap<String, Object> fieldBundle, FieldSpecDao fieldSpecDao, FormRepository formRepo, FieldsDao fieldsDao, FormField2 formField2, boolean type, String part, String key) {
        if (type){
            String underLookup = "";
            // A part such as "E7" drops its leading letter to give caption id 7.
            underLookup = part.substring(1);
            if (TextUtils.isEmpty(underLookup)){
                return;
            }
            // Non-numeric text after the letter throws NumberFormatException from
            // Integer.parseInt.
            int captionFieldInt = Integer.parseInt(underLookup);
            String value = AppUtils.getEmployeeCaptionValue(captionFieldInt, employee);
            if (!TextUtils.isEmpty(value)) {
                fieldBundle.put(key, value);
            } else {
                // An empty string keeps the key present, so the caller's entry count still grows.
                fieldBundle.put(key, "");
            }
        } else {
            //filling values for typeExtraForm fields
            Long clientFormId = employee.getClientFormId();
            // Without a non-zero client form id nothing is written, so this name does not count
            // toward evaluation.
            if (null != clientFormId && 0 != clientFormId) {
                Long formSpecId = formRepo.getFormSpecIdByFormId(clientFormId);
                if (null != formSpecId) {
                    // The part itself is used as the field selector, with no letter removed.
                    FieldSpec fieldSpec = fieldSpecDao.getFieldBySelector(formSpecId, part);
                    if (fieldSpec != null) {
                        //putting field value under the given key in fieldbundle
                        FormField formField = fieldsDao.findFieldBySpecId(clientFormId, fieldSpec.getFieldSpecId());
                        if (formField != null){
                            // putTypedFieldValue may still remove the key when formField2 is
                            // hidden or the value is empty.
                            putTypedFieldValue(formField2, fieldSpec, key, formField, fieldBundle, context);
                        } else {
                            // A missing stored field is written as the Integer 0.
                            fieldBundle.put(key, 0);
                        }
                        // As a side effect formField2's remote value is set to the looked-up
                        // remote value, and this runs for each extra-form name processed.
                        if (formField != null && formField.getRemoteValue() != null && !TextUtils.isEmpty(formField.getRemoteValue()) ){
                            formField2.setRemoteValue(formField.getRemoteValue());
                        } else {
                            // Without a value, the remote value is cleared to an empty string.
                            formField2.setRemoteValue("");
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses formField's formula with the generated ExprLexer and ExprParser, starting from the
     * expression rule, and visits the tree with an ExpressionEvaluator bound to the given map. An
     * IOException from reading the formula, or any exception during the visit, is swallowed and
     * null is returned, so callers must treat null as no result.
     */
    public static Object evaluateExpression(HashMap<String, Object> fieldBundle, FormField2 formField){
        Object result = null;
        // The evaluator takes its variable values from the map passed in; in
        // putDependentFieldValues that is the separate input map.
        ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator(fieldBundle, -1);
        ANTLRInputStream inputStream;
        try {
            // The formula is read through a StringReader because this ANTLRInputStream constructor
            // declares IOException.
            StringReader stringReader = new StringReader(formField.getFormula());
            inputStream = new ANTLRInputStream(stringReader);
            ExprLexer lexer = new ExprLexer(inputStream);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            ExprParser parser = new ExprParser(tokens);

            // ANTLR's default error handling reports syntax errors and recovers, so a malformed
            // formula can still reach the visitor.
            ParseTree tree = parser.expression();
            try {
                // Only exceptions raised while visiting are caught here, leaving result null.
                result = expressionEvaluator.visit(tree);
            } catch (Exception e) {
            }
        } catch (IOException e) {
        }
        // Null means a read failure, a visit failure or an evaluator that returned null.
        return result;
    }

    /**
     * Parses the expression with the same lexer and parser as evaluateExpression and returns the
     * set of names that ExprNameCollector finds. putDependentFieldValues uses the set's size to
     * choose between evaluating and a single lookup. No exceptions are caught here.
     */
    public static Set<String> parseExpressionNames(String expression) {
        Set<String> endResult = null;
        // The String constructor reads the text directly, so no IOException handling is needed.
        ANTLRInputStream inputStream = new ANTLRInputStream(expression);
        ExprLexer lexer = new ExprLexer(inputStream);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ExprParser parser = new ExprParser(tokens);

        ParseTree tree = parser.expression();
        ExprNameCollector exprNameCollector = new ExprNameCollector();
        // The set comes straight from the visitor; the caller copies it into a list.
        endResult = exprNameCollector.visit(tree);
        return endResult;
    }
}
