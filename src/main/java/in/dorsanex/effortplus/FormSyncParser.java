/*
 * Reads one sync payload as a JSON object and writes each of its sections into a local store
 * through the AppUtils import helpers, in a fixed order inside loadFormSpecs: form, page and
 * field-group specs; entities and their fields; criteria, territories, stock, offline-list and
 * data-source settings; the spec visibility map; fields, sections and follow-ups; workflow specs
 * and data; form filters and clean-up rules; and finally form records, form fields, customers,
 * tags and anniversaries. The constructor fetches each store once from its getInstance(context).
 * The forms, formFields and entities lists are instance state: import helpers fill them, the two
 * contains helpers check against them, and getForms returns forms.
 */
package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.model.AssignmentRecord;
import in.dorsanex.effortplus.model.EntityRecord;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.dao.AnniversaryRepository;
import in.dorsanex.effortplus.dao.CustomEntityFilterDao;
import in.dorsanex.effortplus.dao.CustomerFilterStore;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.CustomerTagDao;
import in.dorsanex.effortplus.dao.ColorDependencyDao;
import in.dorsanex.effortplus.dao.DataSourceFormSpecDao;
import in.dorsanex.effortplus.dao.DataSourceRequestHeaderDao;
import in.dorsanex.effortplus.dao.DataSourceRequestParamDao;
import in.dorsanex.effortplus.dao.DataSourceResponseMappingDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.EntityFieldDao;
import in.dorsanex.effortplus.dao.FieldSpecDao;
import in.dorsanex.effortplus.dao.FieldValidationCriteriaDao;
import in.dorsanex.effortplus.dao.FieldValueSpecDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FollowUpFieldMappingStore;
import in.dorsanex.effortplus.dao.FormCleanUpRuleDao;
import in.dorsanex.effortplus.dao.FormFieldGroupStore;
import in.dorsanex.effortplus.dao.FormFilteringDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.ListFilteringCriteriaDao;
import in.dorsanex.effortplus.dao.OfflineListUpdateDao;
import in.dorsanex.effortplus.dao.PageSpecStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionFieldValueStore;
import in.dorsanex.effortplus.dao.SectionSpecDao;
import in.dorsanex.effortplus.dao.StockFilterDao;
import in.dorsanex.effortplus.dao.TagDao;
import in.dorsanex.effortplus.dao.TerritoryDao;
import in.dorsanex.effortplus.dao.VisibilityCriteriaStore;
import in.dorsanex.effortplus.dao.WorkFlowEntityMappingDao;
import in.dorsanex.effortplus.dao.WorkFlowHistoryDao;
import in.dorsanex.effortplus.dao.WorkFlowSpecDao;
import in.dorsanex.effortplus.dao.WorkFlowStageDao;
import in.dorsanex.effortplus.dao.WorkFlowStatusDao;
import in.dorsanex.effortplus.dao.WorkSpecFormSpecFollowUpDao;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FormSyncParser {
    /**
     * Store handles, one per payload section or related table; each is set once in the constructor
     * and passed to the import helper that writes its section.
     */
    private Context context;
    private CustomerRepository customerRepository;
    private CustomerTagDao customerTagRepository;
    private TagDao tagRepository;
    private FieldsDao fieldsDao;
    private FormRepository formRepository;
    private AnniversaryRepository anniversaryRepository;
    private FormSpecDao formSpecRepository;
    private PageSpecStore pageSpecStore;
    private DataSourceFormSpecDao dataSourceRepository;
    private DataSourceRequestHeaderDao requestHeaderRepository;
    private DataSourceRequestParamDao requestParamRepository;
    private DataSourceResponseMappingDao responseMappingRepository;
    private WorkSpecFormSpecFollowUpDao followUpRepository;
    private FieldValidationCriteriaDao fieldValidationRepository;
    private StockFilterDao stockFilterDao;
    private ListFilteringCriteriaDao listFilterRepository;
    private FormFilteringDao formFilterRepository;
    private FormCleanUpRuleDao formCleanupRepository;
    private OfflineListUpdateDao offlineListRepository;
    private FieldSpecDao fieldRepository;
    private FieldValueSpecDao fieldValueRepository;
    private TerritoryDao territoryRepository;
    private FormFieldGroupStore formFieldGroupRepository;
    private WorkFlowSpecDao workflowRepository;
    private VisibilityCriteriaStore visibilityCriteriaStore;
    private ColorDependencyDao colorDependencyDao;
    private CustomerFilterStore customerFilterRuleRepository;
    private FollowUpFieldMappingStore followUpFieldMappingStore;
    private WorkFlowEntityMappingDao workflowEntityRepository;
    private WorkFlowStageDao workflowStageRepository;
    private WorkFlowStatusDao workFlowStatusDao;
    private WorkFlowHistoryDao workflowHistoryRepository;
    private SectionSpecDao sectionRepository;
    private SectionFieldDao sectionFieldRepository;
    private SectionFieldValueStore sectionFieldValueRepository;
    private EntityDao entityRepository;
    private EntityFieldDao entityFieldRepository;
    private CustomEntityFilterDao customEntityFilterRepository;
    /**
     * Filled from both forms/data/added and forms/data/modified and then saved one by one; it is
     * also the list that containsMatchingField checks form fields against, so it decides which
     * fields get saved.
     */
    List<Form> forms = new ArrayList<>();
    /**
     * Receives every parsed form field row; only rows whose remote form id matches a form in forms
     * are passed on to fieldsDao.
     */
    List<FormField> formFields = new ArrayList<>();
    /**
     * Filled by importEntities when the payload holds an entities array; besides being saved, it
     * is the list that entity fields are matched against.
     */
    private List<EntityRecord> entities = new ArrayList<>();

    /**
     * The context is kept because most import helpers take it alongside their store.
     */
    public FormSyncParser(Context context) {
        this.context = context;
        customerRepository = CustomerRepository.getInstance(context);
        formRepository = FormRepository.getInstance(context);
        customerTagRepository = CustomerTagDao.getInstance(context);
        tagRepository = TagDao.getInstance(context);
        fieldsDao = FieldsDao.getInstance(context);
        anniversaryRepository = AnniversaryRepository.getInstance(context);
        formSpecRepository = FormSpecDao.getInstance(context);
        pageSpecStore = PageSpecStore.getInstance(context);
        dataSourceRepository = DataSourceFormSpecDao.getInstance(context);
        requestHeaderRepository = DataSourceRequestHeaderDao.getInstance(context);
        requestParamRepository = DataSourceRequestParamDao.getInstance(context);
        responseMappingRepository = DataSourceResponseMappingDao.getInstance(context);
        followUpRepository = WorkSpecFormSpecFollowUpDao.getInstance(context);
        fieldValidationRepository = FieldValidationCriteriaDao.getInstance(context);
        stockFilterDao = StockFilterDao.getInstance(context);
        listFilterRepository = ListFilteringCriteriaDao.getInstance(context);
        formFilterRepository = FormFilteringDao.getInstance(context);
        formCleanupRepository = FormCleanUpRuleDao.getInstance(context);
        offlineListRepository = OfflineListUpdateDao.getInstance(context);
        fieldRepository = FieldSpecDao.getInstance(context);
        fieldValueRepository = FieldValueSpecDao.getInstance(context);
        territoryRepository = TerritoryDao.getInstance(context);
        formFieldGroupRepository = FormFieldGroupStore.getInstance(context);
        workflowRepository = WorkFlowSpecDao.getInstance(context);
        visibilityCriteriaStore = VisibilityCriteriaStore.getInstance(context);
        colorDependencyDao = ColorDependencyDao.getInstance(context);
        customerFilterRuleRepository = CustomerFilterStore.getInstance(context);
        followUpFieldMappingStore = FollowUpFieldMappingStore.getInstance(context);
        workflowEntityRepository = WorkFlowEntityMappingDao.getInstance(context);
        workflowStageRepository = WorkFlowStageDao.getInstance(context);
        workFlowStatusDao = WorkFlowStatusDao.getInstance(context);
        workflowHistoryRepository = WorkFlowHistoryDao.getInstance(context);
        sectionRepository = SectionSpecDao.getInstance(context);
        sectionFieldRepository = SectionFieldDao.getInstance(context);
        sectionFieldValueRepository = SectionFieldValueStore.getInstance(context);
        entityRepository = EntityDao.getInstance(context);
        entityFieldRepository = EntityFieldDao.getInstance(context);
        customEntityFilterRepository = CustomEntityFilterDao.getInstance(context);
    }

    /**
     * Scans the list and returns true at the first entity whose remote id matches the field's
     * entity id by AppUtils.valuesMatch. A null or empty list, or a null field, gives false.
     * Example: entities with remote ids 7 and 9 and a field whose entity id is 9 return true on
     * the second element.
     */
    private boolean containsMatchingEntity(List<EntityRecord> list, AssignmentRecord entityRamField) {
        EntityRecord tempEntityRam;
        if (list != null && list.size() > 0) {
            Iterator<EntityRecord> iterator = list.iterator();
            while(iterator.hasNext()) {
                tempEntityRam = iterator.next();
                if (entityRamField != null &&  AppUtils.valuesMatch(entityRamField.getEntityId(), tempEntityRam.getRemoteId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as containsMatchingEntity, but it matches a form field's remote form id against
     * each form's remote id; a null or empty list or a null field gives false.
     */
    private boolean containsMatchingField(List<Form> array, FormField formField) {
        Form tempForm;
        if(array!=null && array.size()>0) {
            Iterator<Form> itr = array.iterator();
            while (itr.hasNext()) {
                tempForm = itr.next();
                if (formField != null && AppUtils.valuesMatch(formField.getRemoteFormId(), tempForm.getRemoteId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The forms read by loadFormSpecs, in the order the payload lists them. */
    public List<Form> getForms() {
        return forms;
    }

    /**
     * Returns false when the payload is not a JSON object or when a JSONException or
     * ParseException occurs; sections already imported by then stay saved. Forms that carry no
     * cached flag are saved with the given one.
     */
    public boolean loadFormSpecs(String jsonString, boolean cached) {
        try {
            // nextValue yields the payload's first value; a top-level array, string or number ends
            // the call with false before any store is touched, while text that is not JSON at all
            // raises JSONException, which also yields false.
            Object json = new JSONTokener(jsonString).nextValue();
            if(!(json instanceof JSONObject)) return false;
            JSONObject jsonObject = (JSONObject)json;
            {
                // Form specs come first; besides the spec store this helper is handed the page,
                // data-source, request header, request param, response-mapping, follow-up,
                // validation, stock, list-filter, form-filter, clean-up, offline-list and
                // custom-entity-filter stores.
                AppUtils.importFormSpecs(AppUtils.getJsonSection(jsonObject, "forms/specs/formSpecs"), formSpecRepository,
                        pageSpecStore, dataSourceRepository, requestHeaderRepository, requestParamRepository,
                        responseMappingRepository, followUpRepository, context, fieldValidationRepository, stockFilterDao,
                        listFilterRepository,formFilterRepository,formCleanupRepository,offlineListRepository,
                        customEntityFilterRepository);
                AppUtils.importPageSpecs(AppUtils.getJsonSection(jsonObject, "forms/specs/pageSpecs"), pageSpecStore, context);
                AppUtils.importFormFieldGroups(AppUtils.getJsonSection(jsonObject, "forms/specs/formFieldGroupSpecs"),
                        formFieldGroupRepository, context);
                // Passed to upsertEntityFieldDefault for each matching field; whatever the list
                // holds afterwards is saved with saveEntityFieldDefault in the second pass below.
                List<AssignmentRecord> tempEntityRamFieldList = new ArrayList<>();
                // opt returns null for a missing key, so the instanceof test skips the import when
                // entities is absent or not an array; the entities list then keeps whatever it
                // already holds.
                if (jsonObject.opt("entities") instanceof JSONArray) {
                    AppUtils.importEntities(AppUtils.getJsonSection(jsonObject, "entities"), context, true, entityRepository,
                            entities);
                }
                // Saves every entity in the list, not only those this payload added.
                for (EntityRecord entity : entities) {
                    entityRepository.saveEntity(entity, null);
                }
                List<AssignmentRecord> entityFieldList = new ArrayList<>();
                // Same guard as for entities: only a JSON array under entityFields is imported
                // into entityFieldList.
                if (jsonObject.opt("entityFields") instanceof JSONArray) {
                    AppUtils.importEntityFields(AppUtils.getJsonSection(jsonObject, "entityFields"), context, entityFieldRepository,
                            entityFieldList);
                }
                // Entity fields whose entity id matches none of the listed entities are dropped,
                // so a payload that carries entity fields but no entities saves none of them.
                for (AssignmentRecord tempEntityRamField : entityFieldList) {
                    if (containsMatchingEntity(entities, tempEntityRamField)) {
                        entityFieldRepository.upsertEntityFieldDefault(tempEntityRamField, tempEntityRamFieldList);
                    }
                }
                if (tempEntityRamFieldList != null && tempEntityRamFieldList.size() > 0) {
                    // Second pass: each record collected during the upsert pass is saved here.
                    Iterator iterator = tempEntityRamFieldList.iterator();
                    while (iterator.hasNext()) {
                        entityFieldRepository.saveEntityFieldDefault((AssignmentRecord) iterator.next());
                    }
                }
                // Visibility, color, customer-filter, validation, list-filter and
                // custom-entity-filter criteria follow, each read from its own section under
                // forms/specs.
                AppUtils.importVisibilityCriteria(AppUtils.getJsonSection(jsonObject,
                        "forms/specs/visibilityDependencyCriterias"), visibilityCriteriaStore, context);
                AppUtils.importColorCriteria(AppUtils.getJsonSection(jsonObject,
                        "forms/specs/formFieldColorDependencyCriterias"), colorDependencyDao, context);
                AppUtils.importCustomerFilters(AppUtils.getJsonSection(jsonObject,
                        "forms/specs/customerFilteringCriterias"), customerFilterRuleRepository, context);
                AppUtils.importFieldValidations(AppUtils.getJsonSection(jsonObject,
                        "forms/specs/fieldValidationCritirias"), fieldValidationRepository, context);
                AppUtils.importListFilters(AppUtils.getJsonSection(jsonObject, "forms/specs/listFilteringCriterias"),listFilterRepository,context);
                AppUtils.importCustomEntityFilters(AppUtils.getJsonSection(jsonObject, "forms/specs/customEntityFilteringCriterias"),customEntityFilterRepository,context);
                // Territories come from the top-level territories section rather than from under
                // forms/specs.
                AppUtils.importTerritories(AppUtils.getJsonSection(jsonObject, "territories"), context, territoryRepository);
                AppUtils.importStockConfigs(AppUtils.getJsonSection(jsonObject,"forms/specs/stockFormConfigurations"),
                        stockFilterDao, context);
                AppUtils.importOfflineListConfigs(AppUtils.getJsonSection(jsonObject,"forms/specs/offlineListUpdateConfigurations"),
                        offlineListRepository, context);
                // Data-source settings, request headers, request params and response mappings are
                // imported in that order, after the form specs whose helper received the same
                // stores above.
                AppUtils.importFormSpecDataSources(AppUtils.getJsonSection(jsonObject,"forms/specs/formSpecDataSource"),
                        dataSourceRepository, context);
                AppUtils.importRequestHeaders(AppUtils.getJsonSection(jsonObject,"forms/specs/dataSourceRequestHeaders"),
                        requestHeaderRepository, context);
                AppUtils.importRequestParams(AppUtils.getJsonSection(jsonObject, "forms/specs/dataSourceRequestParams"),
                        requestParamRepository, context);
                AppUtils.importResponseMappings(AppUtils.getJsonSection(jsonObject,"forms/specs/dataSourceResponseMappings"),
                        responseMappingRepository, context);
                // Keys of this object are spec ids as decimal text and its values are booleans.
                // Example: {"12": true, "15": false} gives visibleForms [12] and hiddenForms [15].
                // A key that is not a number makes Long.parseLong throw NumberFormatException,
                // which neither catch clause handles; a value that is not a boolean makes
                // getBoolean throw JSONException, and the call returns false.
                JSONObject visibilityObj = AppUtils.getJsonObject(jsonObject,"forms/specs/formSpecsVisibilityMap");
                Iterator<String> itr=visibilityObj.keys();
                // Go through all the keys and check whether is true or false.
                List<Long> visibleForms = new ArrayList<>();
                List<Long> hiddenForms = new ArrayList<>();
                while (itr.hasNext()) {
                    String key = itr.next();
                    long specId = Long.parseLong(key);
                    boolean statusValue=visibilityObj.getBoolean(key);
                    if(statusValue) visibleForms.add(specId); else hiddenForms.add(specId);
                }
                // Both lists go to the spec store after the loop, visible first, even when one of
                // them is empty.
                formSpecRepository.markVisible(visibleForms); formSpecRepository.markHidden(hiddenForms);


                // Field definitions and their valid values are imported first, then sections,
                // section fields and section field valid values.
                AppUtils.importFields(AppUtils.getJsonSection(jsonObject, "forms/specs/fields"),fieldRepository, context);
                AppUtils.importFieldValidValues(AppUtils.getJsonSection(jsonObject, "forms/specs/fieldValidValues"),
                        fieldValueRepository, context);
                AppUtils.importSections(AppUtils.getJsonSection(jsonObject, "forms/specs/sections"), sectionRepository, context);
                AppUtils.importSectionFields(AppUtils.getJsonSection(jsonObject, "forms/specs/sectionFields"), sectionFieldRepository, context);
                AppUtils.importSectionFieldValidValues(AppUtils.getJsonSection(jsonObject, "forms/specs/sectionFieldValidValues"),
                        sectionFieldValueRepository, context);
                // Follow-ups and the work form field map share followUpFieldMappingStore;
                // follow-ups are imported first.
                AppUtils.importFollowUps(AppUtils.getJsonSection(jsonObject, "forms/specs/workSpecFormSpecFollowUp"), context, followUpRepository,
                        followUpFieldMappingStore);
                AppUtils.importFormFieldMaps(AppUtils.getJsonSection(jsonObject, "forms/specs/workFormFieldMap"), context,
                        followUpFieldMappingStore);
                // Workflow specs (workflows, entity map, stages) come from workflow/specs before
                // the form status and status history from workflow/data;
                // importWorkflowFormStatuses gets null as its last argument.
                AppUtils.importWorkflows(AppUtils.getJsonSection(jsonObject, "workflow/specs/workflows"), context, workflowRepository);
                AppUtils.importWorkflowEntityMaps(AppUtils.getJsonSection(jsonObject, "workflow/specs/workflowEntityMap"), context,
                        workflowEntityRepository);
                AppUtils.importWorkflowStages(AppUtils.getJsonSection(jsonObject, "workflow/specs/workflowStages"),
                        context, workflowStageRepository);
                AppUtils.importWorkflowFormStatuses(AppUtils.getJsonSection(jsonObject, "workflow/data/workflowFormStatus"), context,
                        workFlowStatusDao, null);
                AppUtils.importWorkflowHistory(AppUtils.getJsonSection(jsonObject, "workflow/data/workflowFormStatusHistory"), context,
                        workflowHistoryRepository);
                // Form filtering criteria and clean-up rules go into stores that importFormSpecs
                // also received.
                AppUtils.importFormFilters(AppUtils.getJsonSection(jsonObject, "forms/specs/formFilteringCriterias"),context,formFilterRepository);
                AppUtils.importFormCleanUpRules(AppUtils.getJsonSection(jsonObject, "forms/specs/formCleanUpRules"),formCleanupRepository,context);

                // Added and modified forms are both appended to the same forms list, each call
                // passing false for the same flag.
                AppUtils.importForms(AppUtils.getJsonSection(jsonObject, "forms/data/added"), forms, context, false, formRepository);
                AppUtils.importForms(AppUtils.getJsonSection(jsonObject, "forms/data/modified"), forms, context, false, formRepository);
                // Every form in the list is saved with saveForm(record, false, null), including
                // any form still held from an earlier call on this instance.
                Iterator formIterator = forms.iterator();
                while (formIterator.hasNext()) {
                    Form formRecord = (Form) formIterator.next();
                    // A form with no cached flag takes the caller's; an explicit value is kept.
                    if (formRecord.getCached() == null) {
                        formRecord.setCached(cached);
                    }
                    formRepository.saveForm(formRecord, false, null);
                }
                // Parsed form field rows are appended to formFields.
                AppUtils.importFormFields(AppUtils.getJsonSection(jsonObject, "forms/data/fields"), formFields, context);
                List<FormField> formFieldList = formFields;
                Iterator iterator = formFieldList.iterator();
                while (iterator.hasNext()) {
                    FormField tempField = (FormField) iterator.next();
                    // A field is saved only when its remote form id matches a form in forms, so
                    // its form must be in forms/data/added, forms/data/modified or already in the
                    // list.
                    if (containsMatchingField(forms, tempField)) {
                        fieldsDao.saveField(tempField);
                    }
                }
                // Customers are imported with the customer-tag and anniversary stores as well; the
                // customerTags, tags and anniversaryEvents sections follow.
                AppUtils.importCustomers(AppUtils.getJsonSection(jsonObject, "customers"), customerRepository, context, true, false,
                        customerTagRepository, true, null,anniversaryRepository);
                AppUtils.importCustomerTags(AppUtils.getJsonSection(jsonObject, "customerTags"), context, customerTagRepository);
                AppUtils.importTags(AppUtils.getJsonSection(jsonObject, "tags"), context, tagRepository);
                AppUtils.importAnniversaries(AppUtils.getJsonSection(jsonObject, "anniversaryEvents"), context, anniversaryRepository);
            }
            // Reached only when every step above has run without a JSONException or
            // ParseException.
            return true;
        } catch (JSONException e) {
            return false;
        } catch (ParseException e) {
            return false;
        }
    }
}
