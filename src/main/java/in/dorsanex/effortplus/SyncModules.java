package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.CheckInLocationDao;
import in.dorsanex.effortplus.dao.CheckInOutLocationDao;
import in.dorsanex.effortplus.dao.CustomEntityDao;
import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.DayPlannerDao;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.LeaveStore;
import in.dorsanex.effortplus.dao.MarkedLocationDao;
import in.dorsanex.effortplus.dao.MonthPlanDao;
import in.dorsanex.effortplus.dao.NamedLocationStore;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.StartWorkStopWorkDao;
import in.dorsanex.effortplus.dao.WorkActionInvitationDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.DayPlanner;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.effortplus.model.WorkStatusHistoryDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One sync request: the records that changed on the device since the last sync, as the body the
 * sync call posts, and the ids of what was sent, so that applying the response does not overwrite
 * them with the server's older copy.
 */
public class SyncModules {

    public static final int MODULE_CUSTOMERS = 1;
    public static final int MODULE_FORMS = 2;
    public static final int MODULE_WORKS = 3;

    /** The modules a failed sync is counted against (see SyncFailureDao). */
    public static final List<Integer> MODULE_IDS = Collections.unmodifiableList(
            Arrays.asList(MODULE_CUSTOMERS, MODULE_FORMS, MODULE_WORKS));

    private final Context context;

    private final List<Long> customerIds = new ArrayList<>();
    private final List<Long> additionalCustomerIds = new ArrayList<>();
    private final List<Long> exemptFormIds = new ArrayList<>();
    private final List<Long> extraExemptFormIds = new ArrayList<>();
    private final List<Long> addedIds = new ArrayList<>();
    private final List<Long> deletedIds = new ArrayList<>();
    private final List<Work> newWorks = new ArrayList<>();
    private final List<Work> modifiedWorks = new ArrayList<>();
    private final List<WorkStatusDto> workStatuses = new ArrayList<>();
    private final List<Long> workStatusHistories = new ArrayList<>();
    private final List<Long> dayPlanners = new ArrayList<>();
    private final List<Long> entityIds = new ArrayList<>();
    private final List<Long> deletedEntityIds = new ArrayList<>();
    private final List<Long> unassignedEntityIds = new ArrayList<>();
    private final List<Long> spIds = new ArrayList<>();

    public SyncModules(Context context) {
        this.context = context;
    }

    /**
     * The body of a sync: the new and the modified forms with their field values, works, their
     * statuses and status histories, day plans, customers, leaves, named locations, check-ins,
     * jobs, work action invitations and the other records that the device marks for the server,
     * each as its model writes itself for the server, plus the time of the last sync.
     */
    public String buildSyncPayload() throws JSONException {
        String now = DateUtils2.getNow();
        JSONObject payload = new JSONObject();
        payload.put("lastSyncTime", SettingsStore.getInstance(context).getString("remoteSyncTime"));

        FormRepository formRepository = FormRepository.getInstance(context);
        JSONObject forms = new JSONObject();
        JSONArray fields = new JSONArray();
        JSONArray sectionFields = new JSONArray();
        forms.put("added", formsToJson(formRepository.getUnsyncedNewForms(now, false), exemptFormIds, addedIds, fields, sectionFields));
        forms.put("modified", formsToJson(formRepository.getDirtyForms(now, false), extraExemptFormIds, null, fields, sectionFields));
        forms.put("fields", fields);
        forms.put("sectionFields", sectionFields);
        payload.put("forms", forms);

        WorksDao worksDao = WorksDao.getInstance(context);
        JSONObject works = new JSONObject();
        works.put("added", worksToJson(worksDao.getUnsyncedWorks(now), newWorks));
        works.put("modified", worksToJson(worksDao.getDirtyWorksModifiedBefore(now), modifiedWorks));
        payload.put("works", works);

        // the works' statuses that changed on the device (an action taken), without a form or
        // with one the server has; kept so that applying the response keeps what the server took
        WorkStatusStore statusStore = WorkStatusStore.getInstance(context);
        List<WorkStatusDto> statuses = new ArrayList<>(orNone(statusStore.getPendingUploads(now)));
        statuses.addAll(orNone(statusStore.getPendingFormUploads(now)));
        payload.put("workStatuses", toJson(statuses, this::statusToJson));

        JSONArray histories = new JSONArray();
        WorkStatusHistoryDao historyDao = WorkStatusHistoryDao.getInstance(context);
        addHistories(historyDao.getDirtyForSync(now), histories);
        addHistories(historyDao.getUnsyncedNewForms(now), histories);
        payload.put("workStatusHistories", histories);

        JSONArray plans = new JSONArray();
        List<DayPlanner> dirtyPlans = DayPlannerDao.getInstance(context).getDirtyDayPlanners(now);
        if (dirtyPlans != null) {
            for (DayPlanner plan : dirtyPlans) {
                plans.put(plan.toJson(context));
                dayPlanners.add(plan.getLocalId());
            }
        }
        payload.put("dayPlanners", plans);

        // customers added or changed on the device, kept as their local ids so that applying the
        // response keeps what the server took (SyncResponseDao.processPendingForms)
        CustomerRepository customerRepository = CustomerRepository.getInstance(context);
        payload.put("customers", addedAndModified(
                toJson(customerRepository.getUnsyncedCustomers(now), customer -> {
                    customerIds.add(customer.getLocalId());
                    return customer.toJson(context);
                }),
                toJson(customerRepository.getDirtyCustomersModifiedBefore(now), customer -> {
                    additionalCustomerIds.add(customer.getLocalId());
                    return customer.toJson(context);
                })));
        LeaveStore leaveStore = LeaveStore.getInstance(context);
        JSONObject leaves = addedAndModified(toJson(leaveStore.getPendingCreates(now), leave -> leave.toJson(context)),
                toJson(leaveStore.getDirtyBefore(now), leave -> leave.toJson(context)));
        leaves.put("deleted", new JSONArray(orNone(leaveStore.getPendingDeletionRemoteIds(now))));
        payload.put("leaves", leaves);
        NamedLocationStore namedLocationStore = NamedLocationStore.getInstance(context);
        payload.put("namedLocations", addedAndModified(toJson(namedLocationStore.listUnsyncedBefore(now), location -> location.toJson(context)),
                toJson(namedLocationStore.listDirtyBefore(now), location -> location.toJson(context))));
        // check-ins and check-outs, and the other records that the device keeps until the server
        // has them; each writes its local id as "clientSideId" until it has a server id
        payload.put("checkInCheckOutLocations", toJson(CheckInLocationDao.getInstance(context).getUnsyncedLocations(now),
                checkIn -> checkIn.toJson(context)));
        payload.put("workCheckInLocations", toJson(CheckInOutLocationDao.getInstance(context).findUnsynced(now),
                checkIn -> checkIn.toJson(context)));
        payload.put("markMyLocations", toJson(MarkedLocationDao.getInstance(context).getDirtyModifiedBefore(now),
                location -> location.toJson(context)));
        payload.put("startWorkStopWorkLocations", toJson(StartWorkStopWorkDao.getInstance(context).getDirtyReadyRecords(now),
                startStop -> startStop.toJson(context)));
        payload.put("monthPlans", toJson(MonthPlanDao.getInstance(context).getDirtyPlansModifiedBefore(now), plan -> plan.toJson(context)));
        // jobs made or changed on the device, and the work action invitations answered on it (an
        // invitation of a work the server does not have yet waits: it writes no JSON)
        JobsDao jobsDao = JobsDao.getInstance(context);
        payload.put("jobs", addedAndModified(toJson(jobsDao.getUnsyncedJobs(now), job -> job.toJson(context)),
                toJson(jobsDao.getDirtyJobs(now), job -> job.toJson(context))));
        payload.put("workActionInvitations", toJson(WorkActionInvitationDao.getInstance(context).getDirtyInvitationsModifiedBefore(now),
                invitation -> invitation.toJson(context)));
        // custom entities made or changed on the device (one whose form has no server id yet writes no JSON)
        CustomEntityDao customEntityDao = CustomEntityDao.getInstance(context);
        payload.put("customEntities", addedAndModified(toJson(customEntityDao.findUnsynced(now), entity -> entity.toJson(context)),
                toJson(customEntityDao.findDirtyModifiedBefore(now), entity -> entity.toJson(context))));
        return payload.toString();
    }

    /**
     * The body of a fetch from the cloud: it sends nothing, so the response replaces the local
     * data whole.
     */
    public String buildFetchPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("fetch", true);
        return payload.toString();
    }

    /**
     * The forms as they write themselves, and into fields and sectionFields the values of each
     * (a field that writes no JSON, as one with no value, is left out).
     */
    private JSONArray formsToJson(List<Form> forms, List<Long> sentIds, List<Long> newIds,
                                  JSONArray fields, JSONArray sectionFields) {
        JSONArray array = new JSONArray();
        if (forms != null) {
            for (Form form : forms) {
                array.put(form.toJson(context));
                sentIds.add(form.getLocalId());
                if (newIds != null) {
                    newIds.add(form.getLocalId());
                }
                List<FormField> formFields = FieldsDao.getInstance(context).getFieldsForForm(form.getLocalId());
                if (formFields != null) {
                    for (FormField field : formFields) {
                        JSONObject json = field.toJson(context, false);
                        if (json != null) {
                            fields.put(json);
                        }
                    }
                }
                List<Answer> answers = SectionFieldStore.getInstance(context).getFormFields(form.getLocalId());
                if (answers != null) {
                    for (Answer answer : answers) {
                        JSONObject json = answer.toJson(context);
                        if (json != null) {
                            sectionFields.put(json);
                        }
                    }
                }
            }
        }
        return array;
    }

    private JSONArray worksToJson(List<Work> works, List<Work> sent) {
        JSONArray array = new JSONArray();
        if (works != null) {
            for (Work work : works) {
                array.put(work.toJson(context));
                sent.add(work);
            }
        }
        return array;
    }

    private void addHistories(List<WorkStatusHistoryDto> histories, JSONArray array) {
        if (histories != null) {
            for (WorkStatusHistoryDto history : histories) {
                array.put(history.toJson(context));
                workStatusHistories.add(history.getLocalId());
            }
        }
    }

    /** A status as it writes itself for the server, kept as sent; null (not sent yet) if it writes none. */
    private JSONObject statusToJson(WorkStatusDto status) {
        JSONObject json = status.toJson(context);
        if (json != null) {
            workStatuses.add(status);
        }
        return json;
    }

    /** How one kind of record writes itself for the server (null: not to be sent now). */
    private interface JsonWriter<T> {
        JSONObject write(T record) throws JSONException;
    }

    /** The records as they write themselves; a DAO's null is none. */
    private static <T> JSONArray toJson(List<T> records, JsonWriter<T> writer) throws JSONException {
        JSONArray array = new JSONArray();
        for (T record : orNone(records)) {
            JSONObject json = writer.write(record);
            if (json != null) {
                array.put(json);
            }
        }
        return array;
    }

    private static JSONObject addedAndModified(JSONArray added, JSONArray modified) throws JSONException {
        JSONObject records = new JSONObject();
        records.put("added", added);
        records.put("modified", modified);
        return records;
    }

    /** The records a DAO selected, or none when it gives null for none. */
    private static <T> List<T> orNone(List<T> records) {
        return records != null ? records : Collections.<T>emptyList();
    }

    public List<Long> getCustomerIds() {
        return customerIds;
    }

    public List<Long> getAdditionalCustomerIds() {
        return additionalCustomerIds;
    }

    public List<Long> getExemptFormIds() {
        return exemptFormIds;
    }

    public List<Long> getExtraExemptFormIds() {
        return extraExemptFormIds;
    }

    public List<Long> getAddedIds() {
        return addedIds;
    }

    public List<Long> getDeletedIds() {
        return deletedIds;
    }

    public List<Work> getNewWorks() {
        return newWorks;
    }

    public List<Work> getModifiedWorks() {
        return modifiedWorks;
    }

    public List<WorkStatusDto> getWorkStatuses() {
        return workStatuses;
    }

    public List<Long> getWorkStatusHistories() {
        return workStatusHistories;
    }

    public List<Long> getDayPlanners() {
        return dayPlanners;
    }

    public List<Long> getEntityIds() {
        return entityIds;
    }

    public List<Long> getDeletedEntityIds() {
        return deletedEntityIds;
    }

    public List<Long> getUnassignedEntityIds() {
        return unassignedEntityIds;
    }

    public List<Long> getSpIds() {
        return spIds;
    }
}
