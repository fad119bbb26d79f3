/*
 * Robolectric tests that open single-item screens (employee, entity, job, day plan, message,
 * customer, work and invitations) over rows inserted straight into the helper's database or stored
 * through the sync parsers and DAOs. Most read the texts shown through ScreenTexts.texts. The work
 * tests press buttons, menu items and dialogs, then check what SyncModules.buildSyncPayload would
 * send. setUp resets the singletons, opens the database and sets employeeId 70. installationWork
 * seeds work spec 801 with action 811, work 8001 and its status, and returns the work's local id
 * for the screens' "_id" extra. List screens are waited on by idling the main looper until their
 * adapter has items.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.JobsDao;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkActionSpecDao;
import in.dorsanex.effortplus.dao.WorkSpecRepository;
import in.dorsanex.effortplus.dao.WorkStatusStore;
import in.dorsanex.effortplus.dao.WorksDao;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatusDto;
import in.dorsanex.siemens.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static in.dorsanex.effortplus.ScreenTexts.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that show one item open from the intent another screen sends (the item's local id
 * as "_id") and show that item from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /**
     * The writable database obtained after the singleton reset in setUp; tests insert rows here
     * directly with ScreenTexts.insert.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the helper is asked for its database, so the database below comes
        // from a new helper.
        Singletons.reset();
        db = EffortDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Employee id 70 is the current user in these tests: employees with manager_id 70 and
        // works assigned to or created by 70 relate to it.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("employeeId", "70");
    }

    @After
    public void tearDown() {
        SyncService.sendEnabled = true; // as leaving the work screen does: it holds the sync back while open
    }

    /**
     * setClass changes the given intent in place, so any action or extras already on it are kept.
     * setup drives the activity through its start-up lifecycle before the decor view's texts are
     * collected.
     */
    private static List<String> open(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void employeeAndEntityShowTheirFields() {
        // Employee 7's manager_id 70 matches emp_id 70 of row 8, so "Ravi Das" on the screen is
        // the manager's name taken from the second row.
        insert(db, "employees", "_id", 7, "emp_id", 71, "emp_first_name", "Asha", "emp_last_name", "Rao",
                "emp_no", "E-9", "emp_phone", "5550101", "manager_id", 70);
        insert(db, "employees", "_id", 8, "emp_id", 70, "emp_first_name", "Ravi", "emp_last_name", "Das");
        // The screen is opened by the local _id 7, not by emp_id 71.
        List<String> employee = open(EmployeeActivity.class, new Intent("view").putExtra("_id", 7L));
        assertTrue(employee.toString(), employee.containsAll(List.of("Asha Rao", "E-9", "5550101", "Ravi Das")));

        insert(db, "entities", "_id", 5, "entity_spec_id", 2, "list_identifier", "Bolt", "deleted", "false");
        // Field spec 11 belongs to entity spec 2, the same spec as entity 5. The entity_fields row
        // joins local entity 5 to field spec 11, so the label "Size" appears with the value "M8".
        insert(db, "entity_field_specs", "_id", 11, "entity_spec_id", 2, "label", "Size", "type", 1, "display_order", 1);
        insert(db, "entity_fields", "local_entity_id", 5, "field_spec_id", 11, "remote_value", "M8");
        List<String> entity = open(EntityActivity.class, new Intent().putExtra("_id", 5L));
        assertTrue(entity.toString(), entity.containsAll(List.of("Bolt", "Size", "M8")));
    }

    @Test
    public void jobShowsItsPriorityAndANewJobIsMadeInTheJobForm() {
        insert(db, "jobs", "_id", 3, "title", "Fix pump", "priority", 1, "temporary", "false", "deleted", "false");
        List<String> job = open(JobActivity.class, new Intent().putExtra("_id", 3L));
        // The stored priority 1 is shown as "High".
        assertTrue(job.toString(), job.containsAll(List.of("Fix pump", "High")));

        // An _id of 0 means no existing job. The screen forwards to the job form and passes
        // localCustomerId 4 on as the "customer" extra, which the next lines check.
        Activity newJob = Robolectric.buildActivity(JobActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JobActivity.class).putExtra("_id", 0L).putExtra("localCustomerId", 4L))
                .setup().get();
        Intent form = shadowOf(newJob).getNextStartedActivity();
        assertEquals(FollowUpJobActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(4L, form.getLongExtra("customer", 0L));
        // the new job takes the synced default job type and the type's default start state
        insert(db, "job_types", "_id", 2, "name", "Repair", "default_type", "true", "deleted", "false");
        insert(db, "job_states", "_id", 5, "name", "Open");
        insert(db, "type_state_mappings", "_id", 1, "type_id", 2, "state_id", 5, "start_state", "true",
                "default_state", "true", "deleted", "false");
        // Building the form screen from the intent the job screen sent is what creates the job.
        Robolectric.buildActivity(FollowUpJobActivity.class, form).setup();
        // 4 is the local id the new row takes after job 3 inserted above; the raw query below
        // reads the same row.
        Job made = JobsDao.getInstance(RuntimeEnvironment.getApplication()).getJob(4L);
        assertEquals(Boolean.FALSE, made.getCompleted());
        assertEquals(Integer.valueOf(2), made.getTypeId());
        // The state 5 comes from the mapping of type 2 flagged as the start state.
        assertEquals("5", DatabaseUtils.stringForQuery(db, "SELECT job_state_id FROM jobs WHERE _id = 4", null));
    }

    /** The work screen as the works list opens it for the work of spec 801 stored under workId. */
    private static WorkActivity workScreen(Context app, long workId) {
        return Robolectric.buildActivity(WorkActivity.class, new Intent(app, WorkActivity.class)
                .putExtra("_id", workId).putExtra("workSpecId", 801L)).setup().get();
    }

    /** The seed's work of job 07 as the sync's parsers store it: its spec's one action both starts and ends it. */
    private static long installationWork(Context app) throws Exception {
        SettingsStore.getInstance(app).setSetting("employeeUnderId", "70"); // as the sync sets it
        // The JSON uses unquoted keys and single-quoted strings, which org.json's parser accepts.
        WorkSpecRepository.getInstance(app).saveWorkSpec(WorkSpec.fromJson(new JSONObject("{workSpecId:801,"
                + "workSpecTitle:'Installation',deleted:false,removeBlankLines:false,captureRejectionReasons:false,"
                + "workSharing:false,enableWorkCheckIn:false,enableWorkOwnerToPerformActions:true,enableAssignActions:false,"
                + "canRejectWork:true,visibleOnlyManagerWorks:false,enableWorkCreatorToPerformActions:true,globalSearch:false,"
                + "canModifyWork:true,restrictHierarchyToPerformActions:false,allowWorkCreationFromMobile:true}"), app));
        WorkActionSpecDao.getInstance(app).saveActionSpec(WorkActionSpec.fromJson(new JSONObject("{workActionSpecId:811,"
                + "workSpecId:801,actionName:'Complete installation',deleted:false,isStartAction:true,isEndAction:true,"
                + "formReUse:false,actionLevelAssignment:false,manual:true,assignToImmediateManager:false,allocationMethod:0,"
                + "canOverrideAuto:false,assignToPreviousActionsEmp:false,canReassignAction:false,"
                + "accessToEditCompletedAction:true,workFlowApplicable:false,sendInvitationOnlyWhenActionable:false,"
                + "assignToWorkFieldEmp:false,restrictRepetition:false,systemAction:false,"
                + "workActionSpecVisibilityConditionList:[],workActionAndEmployeeIdsMap:{}}"), app));
        // The work is assigned to and created by employee 70, the current user, and the spec lets
        // both the owner and the creator perform actions.
        WorksDao.getInstance(app).saveWork(Work.fromJson(new JSONObject("{workId:8001,workSpecId:801,assignTo:70,"
                + "createdBy:70,deleted:false,createdTime:'2024-02-01T10:00:00Z',modifiedTime:'2024-02-01T10:00:00Z'}"), app, true),
                null, false);
        // An incomplete status for work 8001 is stored, so the screen has a current state to act
        // from.
        WorkStatusStore.getInstance(app).saveWorkStatus(WorkStatusDto.fromJson(new JSONObject(
                "{workStatusId:9501,workId:8001,workSpecId:801,completed:false}"), app), null);
        // Tests open screens with this local id, not the server id 8001.
        return WorksDao.getInstance(app).getLocalIdFromRemote(8001L);
    }

    @Test
    public void theActionTakenOnAWorkGoesUpWithTheNextSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        WorkActivity work = workScreen(app, workId);
        // button1 is the action button; pressing it runs action 811, which ends the work because
        // that action is also the end action.
        work.findViewById(R.id.button1).performClick();
        assertEquals("This Work has been completed.", ShadowToast.getTextOfLatestToast());

        // The first status history in the payload must name action 811 and work 8001 and mark the
        // work completed.
        JSONObject history = new JSONObject(new SyncModules(app).buildSyncPayload()).getJSONArray("workStatusHistories")
                .getJSONObject(0);
        assertEquals(811L, history.getLong("workActionSpecId"));
        assertEquals(8001L, history.getLong("workId"));
        assertTrue(history.getBoolean("completed"));
    }

    @Test
    public void aWorkSavedOnItsEditScreenGoesUpWithTheNextSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, new Intent(app, WorkActivity.class)
                .putExtra("_id", workId).putExtra("workSpecId", 801L).putExtra("editMode", true)).setup().get();
        // The save menu item opens a dialog, and its save button stores the edit.
        shadowOf(work).clickMenuItem(R.id.saveWork);
        ShadowDialog.getLatestDialog().findViewById(R.id.workSaveButton).performClick();

        // The edited work goes up under works.modified with its server id 8001.
        JSONObject saved = new JSONObject(new SyncModules(app).buildSyncPayload()).getJSONObject("works")
                .getJSONArray("modified").getJSONObject(0);
        assertEquals(8001L, saved.getLong("workId"));
    }

    @Test
    public void aWorkCopiedOnTheWorksListIsANewWorkAndTheSyncedOneKeepsItsServerId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        // On this list screen "_id" carries the work spec id 801, not a local row id as on the
        // detail screens.
        WorksActivity works = Robolectric.buildActivity(WorksActivity.class, new Intent(app, WorksActivity.class)
                .putExtra("_id", 801L)).setup().get();
        RecyclerView list = works.findViewById(R.id.worksRecyclerView);
        // Waits up to 300 rounds of 10 ms, about 3 seconds, idling the main looper each round so
        // posted results reach the adapter, and stops as soon as it has an item.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Measuring and laying out the list makes the RecyclerView create view holders; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.copyWorkButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the copy opens as a work of its own
        Intent copy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // workId is the default, so a missing "_id" extra also fails here; the copy must open
        // under a different local id.
        assertTrue(copy.getLongExtra("_id", workId) != workId);
        // The original work's row keeps the server id 8001, so the copy is a separate row rather
        // than a change to the synced one.
        assertEquals(Long.valueOf(8001L), WorksDao.getInstance(app).getWork(workId).getRemoteId());
    }

    @Test
    public void aWorkInvitationIsAcceptedOnTheInvitationsScreenAndGoesUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        installationWork(app);
        // A second work, 8002, is stored as an open invitation not yet accepted (invitationAccept
        // 0).
        WorksDao.getInstance(app).saveWork(Work.fromJson(new JSONObject("{workId:8002,workSpecId:801,assignTo:70,"
                + "createdBy:70,deleted:false,invitation:true,invitationState:1,invitationAccept:0,"
                + "createdTime:'2024-02-02T10:00:00Z',modifiedTime:'2024-02-02T10:00:00Z'}"), app, true), null, false);
        WorkAndActionInvitationsActivity invitations = Robolectric.buildActivity(WorkAndActionInvitationsActivity.class,
                new Intent(app, WorkAndActionInvitationsActivity.class)).setup().get();
        RecyclerView list = invitations.findViewById(R.id.recycler_view);
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Accepting opens a confirmation dialog whose OK button completes the acceptance.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.accept_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();

        JSONObject work = new JSONObject(new SyncModules(app).buildSyncPayload()).getJSONObject("works")
                .getJSONArray("modified").getJSONObject(0);
        assertEquals(8002L, work.getLong("workId"));
        // Acceptance sends work 8002 with invitationAccept changed from 0 to 1.
        assertEquals(1, work.getInt("invitationAccept"));
    }

    @Test
    public void dayPlanShowsItsCustomersAndMessageIsMarkedRead() {
        insert(db, "customers", "_id", 4, "name", "Acme Stores");
        // local_customer_ids holds "4", the _id of the customer inserted just above, which the
        // plan screen shows by name.
        insert(db, "day_planners", "_id", 9, "date", "2024-05-06", "local_customer_ids", "4", "deleted", "false");
        List<String> dayPlan = open(DayPlanActivity.class, new Intent().putExtra("_id", 9L));
        assertTrue(dayPlan.toString(), dayPlan.contains("Acme Stores"));

        insert(db, "messages", "_id", 2, "message", "Stock audit on Friday", "read", "false", "deleted", "false",
                "remote_creation_time", "2024-05-15 12:00:00", "local_creation_time", "2024-06-20 12:00:00");
        List<String> message = open(MessageActivity.class, new Intent().putExtra("_id", 2L));
        // The remote time is 15 May and the local time 20 June, so seeing "15 May 2024" shows the
        // screen formats the server's time.
        assertTrue(message.toString(), message.contains("Stock audit on Friday") && message.toString().contains("15 May 2024")); // the server's time
        // Opening the message must also store it as read; it was inserted with read "false".
        assertTrue(MessageDao.getInstance(RuntimeEnvironment.getApplication()).isRead(2L));
    }

    @Test
    public void customerShowsItsDetailsAndANewCustomerIsEnteredInTheCustomerScreen() {
        insert(db, "customers", "_id", 4, "name", "Acme Stores", "phone", "5550199");
        List<String> customer = open(CustomerActivity.class, new Intent().putExtra("_id", 4L));
        assertTrue(customer.toString(), customer.containsAll(List.of("Acme Stores", "5550199")));

        Activity newCustomer = Robolectric.buildActivity(CustomerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomerActivity.class).putExtra("localCustomerId", 0L)).create().get();
        assertEquals(CustomerSummaryActivity.class.getName(),
                shadowOf(newCustomer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(newCustomer.isFinishing());
    }

    @Test
    public void aCustomerOpenedFromTheListShowsItsSummary() {
        insert(db, "customers", "_id", 4, "name", "Acme Stores", "phone", "5550199"); // editable not set
        Activity summary = Robolectric.buildActivity(CustomerSummaryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomerSummaryActivity.class).putExtra("_id", 4L)).setup().get();
        FormScreensTest.idle();
        assertTrue(texts(summary.getWindow().getDecorView()).contains("Acme Stores"));
    }

    @Test
    public void theInvitationsScreenOpenedForAWorkSpecListsItsWorkInvitations() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        installationWork(app);
        WorksDao.getInstance(app).saveWork(Work.fromJson(new JSONObject("{workId:8002,workSpecId:801,assignTo:70,"
                + "createdBy:70,deleted:false,invitation:true,invitationState:1,invitationAccept:0,"
                + "createdTime:'2024-02-02T10:00:00Z',modifiedTime:'2024-02-02T10:00:00Z'}"), app, true), null, false);
        WorkAndActionInvitationsActivity invitations = Robolectric.buildActivity(WorkAndActionInvitationsActivity.class,
                new Intent(app, WorkAndActionInvitationsActivity.class).putExtra("work_spec_id", 801L)).setup().get();
        RecyclerView list = invitations.findViewById(R.id.recycler_view);
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Exactly one item: work 8002 is the invitation, while work 8001 from installationWork is
        // not.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aFormResultWithoutAFormIdLeavesNoTransactionOpenOnTheWorkScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        WorkActivity work = workScreen(app, workId);
        // Request code 1 with an empty result intent, so no form id comes back; the screen must
        // not leave a database transaction open.
        work.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertTrue(!db.inTransaction());
    }

    @Test
    public void aWorkFormThatCannotBeSavedAtCheckOutLeavesNoTransactionOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        // Stores form spec 504 with one page and one text field, with the unique id 'report'.
        new FormSyncParser(app).loadFormSpecs("{'forms':{'specs':{"
                + "'formSpecs':[{'formSpecId':504,'formTitle':'Report','uniqueId':'report','deleted':false,'isSystemDefined':0}],"
                + "'pageSpecs':[{'pageSpecId':5401,'formSpecId':504,'pageId':1,'title':'Report','displayOrder':1}],"
                + "'fields':[{'fieldSpecId':5041,'formSpecId':504,'pageId':1,'fieldLabel':'Serial no','fieldType':1,'required':false,'textFieldMultiLineValue':0,"
                + "'computedField':false,'displayOrder':1,'uniqueId':'f5041','visible':1,'editable':1,'isVisible':true,'visibleForCreation':true}],"
                + "'formSpecsVisibilityMap':{'504':true}}}}", false);
        // Points every work spec at the form 'report', so the work screen uses form 504.
        db.execSQL("UPDATE work_specs SET form_spec_unique_id = 'report'");
        // A new repository instance reads the updated work_specs row.
        Singletons.reset(WorkSpecRepository.class);
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, new Intent(app, WorkActivity.class)
                .putExtra("_id", workId).putExtra("workSpecId", 801L).putExtra("editMode", true)).setup().get();
        FormScreensTest.idle();
        // the work's form is gone from the phone when the check-out's location comes back
        db.execSQL("DELETE FROM forms");
        // Request code 4 stands for the check-out location result in the comment above; the screen
        // must stay open and close any transaction it began.
        work.onActivityResult(4, Activity.RESULT_OK, new Intent());
        assertTrue(!work.isFinishing() && !db.inTransaction());
    }

    @Test
    public void aTechniciansWorkAssignedToTheUserIsNotRestrictedWhenTheirIdIsAbove127() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        // The user becomes 170 and the technician 180, both above 127, the top of the range for
        // which Long.valueOf returns shared boxed objects.
        SettingsStore.getInstance(app).setSetting("employeeId", "170");
        insert(db, "employees", "_id", 170, "emp_id", 170, "emp_first_name", "Asha");
        // Employee 180 has manager 170, the current user.
        insert(db, "employees", "_id", 180, "emp_id", 180, "emp_first_name", "Ravi", "manager_id", 170);
        db.execSQL("UPDATE work_specs SET assignment_type = 2");
        // The work is put under assigned_to 170, current_role 1 and abm_authority 180; with
        // assignment_type 2 on the spec, action 811 must still be allowed.
        db.execSQL("UPDATE works SET assigned_to = 170, current_role = 1, abm_authority = 180 WHERE _id = " + workId);
        Singletons.reset(WorkSpecRepository.class);
        assertTrue(!WorkActivity.isActionRestricted(app, 801L, 811L, workId));
    }

    @Test
    public void theActionButtonOnAWorkWithNoStatusYetLeavesTheScreenOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        // With no status row, the work has no current state when its action button is pressed.
        db.execSQL("DELETE FROM work_statuses");
        WorkActivity work = workScreen(app, workId);
        work.findViewById(R.id.button1).performClick();
        assertTrue(!work.isFinishing());
    }

    @Test
    public void theWorkScreenIsTitledWithTheWorkLabel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        WorkActivity work = workScreen(app, workId);
        // Opened without editMode, the work screen's collapsing toolbar is titled "View work".
        assertEquals("View work", String.valueOf(((com.google.android.material.appbar.CollapsingToolbarLayout)
                work.findViewById(R.id.collapsing_toolbar)).getTitle()));
    }

    @Test
    public void aWorkRejectedAndThenUnrejectedKeepsNoRejectionTime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        WorkActivity work = workScreen(app, workId);
        // Rejects the work once and then again; the second rejection undoes the first, leaving the
        // work not rejected and with no rejection time.
        for (int i = 0; i < 2; i++) {
            shadowOf(work).clickMenuItem(R.id.rejectWork);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.FALSE, WorksDao.getInstance(app).getWork(workId).getRejected());
        assertEquals(null, WorksDao.getInstance(app).getWork(workId).getRejectedTime());
    }

    @Test
    public void aCheckInToggledOfflineLeavesTheSwitchAsItWas() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long workId = installationWork(app);
        WorkActivity work = workScreen(app, workId);
        androidx.appcompat.widget.SwitchCompat checkIn = work.findViewById(R.id.workCheckInCheckOut);
        // Clearing the active network makes the device offline, so the check-in toggle must revert
        // and the switch stay usable.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        checkIn.setChecked(true);
        assertTrue(!checkIn.isChecked() && checkIn.isEnabled());
    }
}
