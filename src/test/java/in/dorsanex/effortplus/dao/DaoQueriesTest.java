/*
 * Exercises the DAOs and stores against the app's own SQLite schema under Robolectric, seeding
 * rows directly and then calling the methods that read or write them. Before each test, the static
 * instance field of the helper, manager, settings store and most DAOs is cleared by reflection, so
 * each getInstance builds a new object over this test's database. Tests that touch other DAOs
 * clear those themselves first. Rows go in as text through insert, model objects come from
 * fromJson on small JSON literals, and assertions check returned values as well as table counts.
 */
package in.dorsanex.effortplus.dao;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.common.DateTimeUtils;
import in.dorsanex.effortplus.DatabaseManager;
import in.dorsanex.effortplus.EffortDatabaseHelper;
import in.dorsanex.effortplus.FormItem;
import in.dorsanex.effortplus.model.Answer;
import in.dorsanex.effortplus.model.AutoFillSignOutFromSignInForm;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.EnableCheckoutConfigForWorkActions;
import in.dorsanex.effortplus.model.FieldSpec2;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.PrintLog;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkActionSpec;
import in.dorsanex.effortplus.model.WorkActionVisibilityConfigurations;
import in.dorsanex.effortplus.model.WorkFlowStatus;
import in.dorsanex.effortplus.model.WorkStatusDto;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The queries that the work, customer and form jobs rest on, run by the DAOs on the app's own
 * schema in a real SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoQueriesTest {

    /**
     * The Robolectric application, handed to every getInstance so the DAOs open this test's
     * database.
     */
    private Application context;
    /**
     * Writable database used to seed rows and run UPDATEs beneath the DAOs.
     */
    private SQLiteDatabase db;

    /** The helper, the manager and the DAOs keep the context and database of an earlier test. */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and every test fails in setup. Setting it to null makes the next getInstance build a
        // fresh object.
        for (Class<?> holder : new Class<?>[]{EffortDatabaseHelper.class, DatabaseManager.class, SettingsStore.class,
                WorksDao.class, WorkStatusStore.class, CustomerRepository.class, FieldsDao.class, FieldSpecDao.class,
                FormRepository.class, WorkStatusHistoryDao.class, WorkActionSpecVisibilityConditionsDao.class,
                WorkActionSpecDao.class, CheckoutConfigurationDao.class, AutoFillSignOutFormDao.class,
                FormCleanUpRuleDao.class, EmployeeDao.class, LocationsDao.class}) {
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // EffortDatabaseHelper was cleared just above, so the database opened here comes from a
        // newly built helper.
        db = EffortDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Arguments come in column-then-value pairs. Each value is stored as its String.valueOf text,
     * so 7 and "7" insert the same, and insertOrThrow fails the test on any constraint error.
     */
    private void insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        db.insertOrThrow(table, null, values);
    }

    /**
     * Builds a dirty status for the given work and work spec, complete or not, ready for
     * saveWorkStatus.
     */
    private static WorkStatusDto status(long localWorkId, long workSpecId, boolean completed) {
        WorkStatusDto status = new WorkStatusDto();
        status.setLocalWorkId(localWorkId);
        status.setWorkSpecId(workSpecId);
        status.setCompleted(completed);
        status.setDirty(true);
        return status;
    }

    @Test
    public void worksByStatus() {
        // Three works of spec 7; only works 1 and 2 are given a status below, so work 3 has none.
        for (long id = 1; id <= 3; id++) {
            insert("works", "_id", id, "work_spec_id", 7, "temporary", "false", "deleted", "false");
        }
        WorkStatusStore statuses = WorkStatusStore.getInstance(context);
        WorksDao works = WorksDao.getInstance(context);
        statuses.saveWorkStatus(status(1, 7, false), null);
        statuses.saveWorkStatus(status(2, 7, true), null);

        assertFalse(statuses.isCompleted(1L));
        assertTrue(statuses.isCompleted(2L));
        // Without a status row, work 3 counts as not completed. It is also absent from the
        // incomplete list, which holds only work 1.
        assertFalse(statuses.isCompleted(3L));
        assertEquals(Arrays.asList(1L), works.getIncompleteLocalWorkIds(7L));
        assertTrue(works.getIncompleteLocalWorkIds(8L).isEmpty());

        // Saving the status read back updates its row: the work turns complete, no row is added.
        WorkStatusDto first = statuses.getByLocalWorkId(1L);
        first.setCompleted(true);
        statuses.saveWorkStatus(first, null);
        assertTrue(statuses.isCompleted(1L));
        assertEquals(Collections.emptyList(), works.getIncompleteLocalWorkIds(7L));
        // The two rows belong to works 1 and 2, which shows that the second save of work 1 reused
        // its row.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "work_statuses"));
    }

    @Test
    public void worksStoredInTheSyncsFirstSecondAreCollectedForTheInvitationFlags() {
        Date syncStart = new Date();
        // sameSecond is the sync start itself, and before lies 60000 ms earlier, both formatted by
        // DateTimeUtils like the stored times.
        String sameSecond = DateTimeUtils.formatDate(syncStart), before = DateTimeUtils.formatDate(new Date(syncStart.getTime() - 60000));
        insert("works", "_id", 1, "temporary", "false", "local_created_time", sameSecond, "local_modified_time", sameSecond);
        insert("works", "_id", 2, "temporary", "false", "local_created_time", before, "local_modified_time", sameSecond);
        insert("work_statuses", "_id", 3, "local_work_id", 3, "local_created_time", sameSecond, "local_modified_time", sameSecond);
        insert("work_statuses", "_id", 4, "local_work_id", 4, "local_created_time", before, "local_modified_time", sameSecond);
        WorksDao works = WorksDao.getInstance(context);
        Set<Long> created = new HashSet<>(), modified = new HashSet<>(), statusCreated = new HashSet<>(), statusModified = new HashSet<>();
        // Work 1 was created and modified at the start, work 2 only modified, so created holds 1
        // and modified holds both.
        works.collectIdsCreatedSince(syncStart, created);
        works.collectModifiedSince(syncStart, modified);
        works.collectStatusIdsCreatedSince(syncStart, statusCreated);
        // The status range keeps status 4, which was modified at the start but created earlier,
        // and drops status 3, which was created at the start.
        works.collectStatusIdsModifiedRange(syncStart, statusModified);
        assertEquals(Set.of(1L), created);
        assertEquals(Set.of(1L, 2L), modified);
        assertEquals(Set.of(3L), statusCreated);
        assertEquals(Set.of(4L), statusModified);
    }

    @Test
    public void customersByIdAndFilter() {
        insert("customer_types", "_id", 1, "name", "Retail");
        insert("customer_types", "_id", 2, "name", "Wholesale");
        insert("customers", "_id", 1, "remote_id", 101, "name", "Alpha", "customer_type_id", 1, "deleted", "false");
        insert("customers", "_id", 2, "remote_id", 102, "name", "Beta", "customer_type_id", 1, "deleted", "false",
                "locked", "true", "locked_by", 9);
        insert("customers", "_id", 3, "remote_id", 103, "name", "Gamma", "customer_type_id", 1, "deleted", "true");
        insert("customers", "_id", 4, "remote_id", 104, "name", "Delta", "customer_type_id", 2, "deleted", "false");
        // Employee 5 is signed in, while Beta is locked by employee 9, so Beta is left out at
        // first.
        SettingsStore.getInstance(context).setSetting("employeeId", "5");
        CustomerRepository customers = CustomerRepository.getInstance(context);

        // An unknown id 99 gives an empty name, and an unknown remote id 999 gives null.
        assertEquals("Alpha", customers.getCustomerName(1));
        assertEquals("", customers.getCustomerName(99));
        assertEquals(Long.valueOf(2), customers.getCustomerIdByRemoteId(102L));
        assertNull(customers.getCustomerIdByRemoteId(999L));

        // Deleted customers, customers of another type and customers locked by someone else are
        // left out; a customer locked by the signed-in employee stays in.
        assertEquals(Arrays.asList(1L), customers.getFilteredCustomerIds(1, 0));
        // Once Beta is locked by the signed-in employee 5, the filter returns ids 1 and 2.
        db.execSQL("UPDATE customers SET locked_by = 5 WHERE _id = 2");
        assertEquals(Arrays.asList(1L, 2L), customers.getFilteredCustomerIds(1, 0));
    }

    @Test
    public void formFieldsSavedAndReadBack() {
        insert("field_specs", "_id", 11, "form_spec_id", 3, "unique_id", "f-text", "type", 1, "label", "Note");
        // Type 7 marks f-customer as a customer field; customer 1 carries remote id 101, the value
        // saved for it below.
        insert("field_specs", "_id", 12, "form_spec_id", 3, "unique_id", "f-customer", "type", 7, "label", "Customer");
        insert("customers", "_id", 1, "remote_id", 101, "name", "Alpha", "deleted", "false");
        FieldsDao fields = FieldsDao.getInstance(context);

        FormField text = new FormField();
        text.setLocalFormId(21L);
        text.setFieldSpecId(11L);
        text.setRemoteValue("hello");
        fields.saveField(text);
        FormField customer = new FormField();
        customer.setLocalFormId(21L);
        customer.setFieldSpecId(12L);
        customer.setRemoteValue("101");
        fields.saveField(customer);

        // The unique id comes from the field spec; a customer's server id is stored as its local id.
        assertEquals("hello", fields.getFieldByUniqueId(21, "f-text").getRemoteValue());
        // Remote value 101 belongs to customer _id 1, so the local value is "1". Form 22 has no
        // fields and gives null.
        assertEquals("1", fields.getFieldByUniqueId(21, "f-customer").getLocalValue());
        assertNull(fields.getFieldByUniqueId(22, "f-text"));
    }

    @Test
    public void actionShownBySubmissionOfReferencedAction() {
        // Action 40 of the work is shown while action 30 has a submitted (not draft) form.
        insert("work_action_specs", "_id", 40, "work_spec_id", 7, "name", "Close");
        insert("work_action_spec_visibility_conditions", "_id", 1, "work_action_spec_id", 40, "field_type", 0,
                "condition", -1, "conjunction", 1, "visibility_type", 0, "conditional_work_action_spec_id", 30,
                "field_condition_source_action_spec_id", -1, "condition_group_id", "g", "all_history", "false");
        // Form 51 is submitted and form 52 is a draft. History 61 ties action 30 of work 5 to form
        // 51.
        insert("forms", "_id", 51, "draft", "false");
        insert("forms", "_id", 52, "draft", "true");
        insert("work_status_histories", "_id", 61, "local_work_id", 5, "action_spec_id", 30, "local_form_id", 51);
        Work work = new Work();
        work.setLocalId(5L);
        WorkActionSpec close = WorkActionSpecDao.getInstance(context).getActionSpec(40L);
        WorksDao works = WorksDao.getInstance(context);
        // Group g holds this one condition, so the submitted form 51 alone decides that action 40
        // is shown.
        assertTrue(works.evaluateFormRules(close, work));

        // A newer draft of action 30 hides it while only the latest history counts; when every
        // history counts, the earlier submission still shows it.
        insert("work_status_histories", "_id", 62, "local_work_id", 5, "action_spec_id", 30, "local_form_id", 52);
        // History 62, added after 61, points at the draft form 52.
        assertFalse(works.evaluateFormRules(close, work));
        db.execSQL("UPDATE work_action_spec_visibility_conditions SET all_history = 'true'");
        assertTrue(works.evaluateFormRules(close, work));
    }

    @Test
    public void actionShownByAFieldOfTheWorksOwnForm() {
        // Action 40 is shown while the work's own form has no status yet; the condition names no
        // source action.
        insert("work_action_specs", "_id", 40, "work_spec_id", 7, "name", "Close");
        insert("work_action_spec_visibility_conditions", "_id", 1, "work_action_spec_id", 40, "field_type", 1,
                "target_field_expression", "status", "field_data_type", 1, "condition", 23, "conjunction", 1,
                "visibility_type", 0, "condition_group_id", "g");
        // Form 21 has no field rows, so the status field the condition tests has no value.
        insert("forms", "_id", 21, "form_spec_id", 3);
        Work work = new Work();
        work.setLocalId(5L);
        // The condition names no source action, so its field is looked up in the work's own form
        // 21 set here.
        work.setLocalFormId(21L);
        WorkActionSpec close = WorkActionSpecDao.getInstance(context).getActionSpec(40L);
        assertTrue(WorksDao.getInstance(context).evaluateFormRules(close, work));
    }

    @Test
    public void checkoutConfigurationsOfOneActionInTwoWorkSpecsAreBothKept() throws Exception {
        CheckoutConfigurationDao configurations = CheckoutConfigurationDao.getInstance(context);
        // The same action 5 is configured for work specs 1 and 2 with opposite flags. If the
        // second save replaced the first, spec 1 would read false.
        configurations.saveCheckoutConfiguration(EnableCheckoutConfigForWorkActions.fromJson(new JSONObject(
                "{\"workActionSpecId\":5,\"workSpecId\":1,\"enableAutoCheckOut\":1,\"enableConfirmationCheck\":1}"), context));
        configurations.saveCheckoutConfiguration(EnableCheckoutConfigForWorkActions.fromJson(new JSONObject(
                "{\"workActionSpecId\":5,\"workSpecId\":2,\"enableAutoCheckOut\":0,\"enableConfirmationCheck\":0}"), context));
        // The work spec comes first and the action second: spec 1 has both flags at 1, spec 2 both
        // at 0.
        assertTrue(configurations.hasCheckoutMandate(1, 5));
        assertFalse(configurations.hasCheckoutMandate(2, 5));
    }

    @Test
    public void autoFillMappingsFromTheSyncAreAllKept() throws Exception {
        AutoFillSignOutFormDao mappings = AutoFillSignOutFormDao.getInstance(context);
        // Both mappings share app 7 and form "out" but differ in id and field. They are saved with
        // id 2 before id 1, and both must still be found.
        mappings.save(AutoFillSignOutFromSignInForm.fromJson(new JSONObject(
                "{\"id\":2,\"appId\":7,\"signOutFormSpecUniqueId\":\"out\",\"signOutFieldSpecUniqueId\":\"a\"}"), context));
        mappings.save(AutoFillSignOutFromSignInForm.fromJson(new JSONObject(
                "{\"id\":1,\"appId\":7,\"signOutFormSpecUniqueId\":\"out\",\"signOutFieldSpecUniqueId\":\"b\"}"), context));
        assertEquals(2, mappings.getByFormUniqueIdAndAppId("out", 7L).size());
    }

    @Test
    public void currencyAmountWithoutACurrencyFormatIsGroupedAndPaddedToItsPrecision() {
        // A currency field with the comma separator on and no currency format chosen.
        insert("form_field_specs_extra", "_id", 1, "fieldSpecId", 11, "enableCommaSeperator", 1);
        FormItem amount = new FormItem();
        // Type 16 with field spec 11 ties the item to the extra row seeded above, which turns the
        // comma separator on.
        amount.setType(16);
        amount.setFieldSpecId(11L);
        FieldSpecExtraStore store = new FieldSpecExtraStore(context);
        // With precision 2, 1200 is grouped by thousands and padded to two decimals. 12345678.5
        // gains a comma for every three digits and a trailing zero.
        assertEquals("1,200.00", store.formatNumber("1200", amount, 2));
        assertEquals("12,345,678.50", store.formatNumber("12345678.5", amount, 2));
    }

    @Test
    public void formCleanUpWithARuleOnAPlainFieldKeepsTheSpecsForms() {
        insert("form_specs", "_id", 3, "unique_id", "visit");
        insert("forms", "_id", 21, "form_spec_id", 3, "form_spec_unique_id", "visit");
        insert("form_clean_up_rules", "_id", 1, "form_spec_unique_id", "visit", "clean_up_type", 1, "condition", 1,
                "conjunction", 1, "target_field_expression", "F1", "target_field_data_type", 1, "value", "x");
        // A rule on plain field F1 with value x leaves form 21 out, so the id list comes back as
        // an empty string.
        assertEquals("", FormCleanUpRuleDao.getInstance(context).getFormIdsToCleanUp());
    }

    @Test
    public void everyStoredLocationIsListed() {
        // Two locations share a purpose but belong to different records, and both are listed.
        insert("locations", "_id", 1, "purpose", 1, "for_id", 31);
        insert("locations", "_id", 2, "purpose", 1, "for_id", 32);
        assertEquals(2, LocationsDao.getInstance(context).getLocations().size());
    }

    @Test
    public void printLogsWaitForTheirFormsSyncOnly() throws Exception {
        // PrintLogDao is not among the classes cleared in setUp, so this test clears its instance
        // itself, as the tests below do for theirs.
        Field dao = PrintLogDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        // Form 21 has a server id and form 22 has none. Log 2 waits for its form, so only log 1 is
        // returned as unsynced.
        insert("forms", "_id", 21, "form_spec_id", 3, "remote_id", 500);
        insert("forms", "_id", 22, "form_spec_id", 3);
        insert("print_logs", "_id", 1, "local_form_id", 21);
        insert("print_logs", "_id", 2, "local_form_id", 22);
        List<PrintLog> logs = PrintLogDao.getInstance(context).getUnsyncedLogs(null);
        assertEquals(1, logs.size());
        assertEquals(Long.valueOf(1), logs.get(0).getLocalId());
    }

    @Test
    public void actionVisibilityConfigurationsFromTheSyncAreKeptByTheirServerIds() throws Exception {
        Field dao = WorkActionVisibilityDao3.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        WorkActionVisibilityDao3 configurations = WorkActionVisibilityDao3.getInstance(context);
        // Configurations 7 and 1 belong to different work specs. Both are found after saving, so
        // neither save replaced the other.
        configurations.save(WorkActionVisibilityConfigurations.fromJson(new JSONObject("{\"id\":7,\"workSpecId\":10}"), context));
        configurations.save(WorkActionVisibilityConfigurations.fromJson(new JSONObject("{\"id\":1,\"workSpecId\":20}"), context));
        assertTrue(configurations.existsForWorkSpec(10));
        assertTrue(configurations.existsForWorkSpec(20));
    }

    @Test
    public void aCustomersAnniversaryWithoutAYearIsListed() throws Exception {
        Field dao = AnniversaryRepository.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        // The row gives a day and a month but sets no year.
        insert("anniversary_matters", "_id", 1, "local_customer_id", "4", "customer_remote_id", 40, "entity_id", 9,
                "anniversary_day", 3, "anniversary_month", 5);
        // The listed date keeps its year as null instead of a filled-in default.
        assertNull(AnniversaryRepository.getInstance(context).getDatesForCustomer(4L, 40L).get(0).getYear());
    }

    @Test
    public void anArticlesDownloadRequestIsKeptByUpdate() throws Exception {
        Field dao = ArticleDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        insert("articles", "_id", 5, "title", "Manual", "media_id", 50, "deleted", "false");
        ArticleDao articles = ArticleDao.getInstance(context);
        in.dorsanex.effortplus.model.Article article = articles.getById(5);
        article.setDownloadRequested(true);
        // Reading the article back after update shows that the download request reached the row.
        articles.update(article);
        assertTrue(articles.getById(5).getDownloadRequested());
    }

    @Test
    public void excludingByAFieldValueNoEmployeeHasKeepsEveryEmployee() {
        insert("forms", "_id", 21, "remote_id", 500);
        // Field spec 9 holds 3 in form 21. Its server id 500 is employee 1's emp_form_id, while
        // employee 2 has no form.
        insert("fields", "_id", 1, "local_form_id", 21, "field_spec_id", 9, "local_value", 3);
        insert("employees", "_id", 1, "emp_id", 1, "emp_form_id", 500);
        insert("employees", "_id", 2, "emp_id", 2);
        EmployeeDao employees = EmployeeDao.getInstance(context);
        // No employee has value 4, so both ids come back. With value 3, employee 1 matches and is
        // dropped, which leaves "2".
        assertEquals("1,2", employees.filterEmployeesByFieldValue("1,2", Arrays.asList(9L), 4, 1));
        assertEquals("2", employees.filterEmployeesByFieldValue("1,2", Arrays.asList(9L), 3, 1));
    }

    @Test
    public void aFormsDownloadRequestsAreFoundForThatForm() throws Exception {
        Field dao = FormFileRepository.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        // Only form 21 has a media row, and its download_requested is true.
        insert("form_files", "_id", 1, "local_form_id", 21, "media_id", 50, "download_requested", "true");
        FormFileRepository files = FormFileRepository.getInstance(context);
        assertTrue(files.hasDownloadRequests(context, 21L));
        assertFalse(files.hasDownloadRequests(context, 22L));
    }

    @Test
    public void aSectionFieldThatItsIgnoreSqlLeavesOutIsNotCopiedToTheNewForm() throws Exception {
        // An ignore SQL that returns a row, here SELECT 1, keeps the field from being copied, and
        // getFormFields gives null for a form without answers.
        assertNull(copyNoteFieldWithIgnoreSql("SELECT 1"));
    }

    @Test
    public void anIgnoreSqlNamingAFieldTheFormLeftEmptyStillLetsTheSectionFieldBeCopied() throws Exception {
        // Form 21 has no note field, yet its one section field is still copied to form 22.
        assertEquals(1, copyNoteFieldWithIgnoreSql("SELECT ~(|note|)# = 'skip'").size());
    }

    /** Copies form 21's section field "s-note" (value "x") to form 22 under an ignore SQL of work spec 7. */
    private List<Answer> copyNoteFieldWithIgnoreSql(String sql) throws Exception {
        // These four holders are cleared on every call because setUp does not reset them.
        for (Class<?> holder : new Class<?>[]{SectionFieldStore.class, SectionFieldDao.class, IgnoredFieldDao.class, DbQueryHelper.class}) {
            Field dao = holder.getDeclaredField("instance");
            dao.setAccessible(true);
            dao.set(null, null);
        }
        insert("section_field_specs", "_id", 11, "form_spec_id", 3, "section_spec_id", 5, "unique_id", "s-note", "type", 1);
        insert("section_fields", "_id", 1, "form_spec_id", 3, "field_spec_id", 11, "local_form_id", 21, "section_spec_id", 5,
                "section_instance_id", 1, "field_spec_unique_id", "s-note", "remote_value", "x");
        // The ignore rule belongs to work spec 7, the same spec passed to propagateValues below.
        insert("ignore_fields_for_application_copys", "_id", 1, "work_spec_id", 7, "field_spec_unique_id", "s-note",
                "sql_computation", sql);
        // Copies form 21's section values into form 22 under work spec 7 before the copy is read
        // back.
        SectionFieldStore.getInstance(context).propagateValues(21L, 22L, 0, 7L, null);
        return SectionFieldStore.getInstance(context).getFormFields(22);
    }

    @Test
    public void aMappingMovedToAnotherFormIsUpdatedNotAddedTwice() throws Exception {
        Field dao = WorkAttachmentFormMappingDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        insert("works", "_id", 5, "remote_id", 500);
        insert("forms", "_id", 21, "remote_id", 900);
        insert("forms", "_id", 22);
        // The mapping row links work 5 to form 21 by local ids. The call below names the work and
        // old form by server ids 500 and 900, and the new form by local id 22.
        insert("work_attachments_form_mappings", "_id", 1, "remote_id", 70, "local_work_id", 5, "local_form_id", 21, "dirty", "false");
        WorkAttachmentFormMappingDao mappings = WorkAttachmentFormMappingDao.getInstance(context);
        mappings.updateFormMapping(500L, 900L, 5L, 22L);
        // A single id, 22, shows that the row was moved rather than a second row added.
        assertEquals(Arrays.asList(22L), mappings.getFormIdsForWork(5L));
    }

    @Test
    public void aCheckInWhoseLocationIsNotFinalizedYetIsWaitingForItsLocation() throws Exception {
        Field dao = CheckInLocationDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        insert("check_in_check_out_locations", "_id", 1, "dirty", "true");
        // This location row ties to check-in 1 through for_id and is still unfinalized.
        insert("locations", "_id", 2, "purpose", 140, "for_id", 1, "location_finalized", "false", "dirty", "true");
        assertTrue(CheckInLocationDao.getInstance(context).isLocationPending(1L));
    }

    @Test
    public void aCustomEntityCheckInWhoseLocationIsNotFinalizedYetIsWaitingForItsLocation() throws Exception {
        Field dao = CheckInOutLocationDao2.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        insert("custom_entity_check_in_check_out_locations", "_id", 1, "dirty", "true");
        // Same case as above, for a custom-entity check-in and its own location purpose.
        insert("locations", "_id", 2, "purpose", 160, "for_id", 1, "location_finalized", "false", "dirty", "true");
        assertTrue(CheckInOutLocationDao2.getInstance(context).hasUnfinalizedLocation(1L));
    }

    @Test
    public void formCleanUpJoinsEachRuleByItsOwnConjunction() {
        insert("form_specs", "_id", 3, "unique_id", "visit");
        String[] selectors = {"A", "B", "C"};
        for (int i = 0; i < 3; i++) {
            insert("field_specs", "_id", 11 + i, "form_spec_id", 3, "selector", selectors[i], "type", 4);
            // A, then AND B, then OR C: (A AND B) OR C
            insert("form_clean_up_rules", "_id", 1 + i, "form_spec_unique_id", "visit", "clean_up_type", 1, "condition", 19,
                    "conjunction", i == 2 ? 0 : 1, "target_field_expression", selectors[i], "target_field_data_type", 4);
        }
        // Form 21 has A only and is cleaned up; form 22 has A and B and is kept.
        String[][] values = {{"true", "false", "false"}, {"true", "true", "false"}};
        // Forms 21 and 22 differ only in B, so the join of B with A decides which form is
        // returned.
        for (int f = 0; f < 2; f++) {
            insert("forms", "_id", 21 + f, "form_spec_id", 3, "form_spec_unique_id", "visit");
            for (int i = 0; i < 3; i++) {
                insert("fields", "form_spec_id", 3, "local_form_id", 21 + f, "field_spec_id", 11 + i, "remote_value", values[f][i]);
            }
        }
        assertEquals("21", FormCleanUpRuleDao.getInstance(context).getFormIdsToCleanUp());
    }

    @Test
    public void aFormsMediaCopiedToANewFormKeepsItsFileWhenTheSourceFormIsRemoved() throws Exception {
        Field dao = SectionFileStore.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        // The file is placed in the app's media directory, created if missing, and holds three
        // bytes.
        java.io.File photo = new java.io.File(in.dorsanex.effortplus.AppUtils.getMediaDirectoryPath(), "photo.jpg");
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        insert("section_files", "_id", 1, "local_form_id", 21, "field_spec_id", 11, "field_spec_unique_id", "s-photo",
                "section_instance_id", 1, "local_media_path", photo.getPath(), "media_id", 50);
        SectionFileStore files = SectionFileStore.getInstance(context);
        // The copy of form 21's media to form 22 reports true.
        assertTrue(files.downloadFormMedia(21L, 22L));
        files.removeFormSections(21L, DatabaseManager.getInstance(context).getSharedDatabase());
        // After form 21's sections are removed through the shared database, form 22's media path
        // must still point at an existing file.
        assertTrue(new java.io.File(files.getByForm(22).get(0).getLocalMediaPath()).exists());
    }

    @Test
    public void aStoredCustomerReceivedWithItsFormByTheDevicesIdKeepsItsFormLink() throws Exception {
        insert("forms", "_id", 21);
        insert("customers", "_id", 4, "remote_id", 40, "local_form_id", 21, "name", "Alpha", "deleted", "false");
        CustomerRepository customers = CustomerRepository.getInstance(context);
        // The JSON gives server id 40 and the device's form id 21 with a new name, and the stored
        // link to form 21 survives the save.
        customers.saveCustomer(Customer.fromJson(new JSONObject(
                "{\"customerId\":40,\"clientFormId\":21,\"customerName\":\"Alpha Stores\"}"), context), null);
        assertEquals(Long.valueOf(21), customers.getCustomerById(4L).getLocalFormId());
    }

    @Test
    public void aWorkflowStatusFromTheServerKeepsItsStageTypeAndNextStage() throws Exception {
        Field dao = WorkFlowStatusDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        insert("forms", "_id", 21, "remote_id", 900);
        WorkFlowStatusDao statuses = WorkFlowStatusDao.getInstance(context);
        // formId 900 is the server id of local form 21, which is why the status is found by local
        // id 21.
        statuses.save(WorkFlowStatus.fromJson(new JSONObject("{\"id\":70,\"formId\":900,\"stageType\":3,\"nextStageId\":12}"), context), null);
        WorkFlowStatus stored = statuses.findByLocalFormIdFromDefaultDb(21L);
        // stageType 3 and nextStageId 12 from the JSON come back through the stored status.
        assertEquals(Long.valueOf(3), stored.getStageType());
        assertEquals(Long.valueOf(12), stored.getNextStage());
    }

    @Test
    public void aFollowUpFieldMappingFromTheServerKeepsItsEditableFlag() throws Exception {
        Field dao = FollowUpFieldMappingStore.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        // Follow-up 5 ties form spec "visit" to the mapping saved below through
        // workSpecFormSpecFollowUpId.
        insert("work_spec_form_spec_follow_ups", "_id", 5, "form_spec_unique_id", "visit", "enable", "true");
        FollowUpFieldMappingStore mappings = FollowUpFieldMappingStore.getInstance(context);
        mappings.saveFieldMapping(FieldSpec2.fromJson(new JSONObject("{\"id\":1,\"workSpecFormSpecFollowUpId\":5,"
                + "\"workFieldSpecUniqueId\":\"w\",\"formFieldSpecUniqueId\":\"f\",\"editable\":1}"), context));
        // Mappings are found by the form spec unique id through the follow-up row, and editable
        // comes back as 1.
        assertEquals(Integer.valueOf(1), mappings.getFieldMappings("visit").get(0).getEditable());
    }
}
