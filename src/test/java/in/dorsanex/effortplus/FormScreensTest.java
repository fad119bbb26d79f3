/*
 * Robolectric tests open the form, leave, draft, custom-entity and submission-list screens through
 * the same intents their callers build, using the app's real database. They then type, pick and
 * save through the views and assert what is stored or shown. Most tests first load the form specs
 * from the seed file through FormSyncParser, or load inline JSON specs for the legacy form screen.
 * The helpers find a field's input by its label, type a value and leave the box so dependent
 * fields compute, drive the Save dialog, and use idle() to run the main looper and background
 * work. setUp sets employee 70, which some tests rely on as the submitter or stock holder.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.LocationRecord;
import in.dorsanex.siemens.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static in.dorsanex.effortplus.ScreenTexts.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that fill a form or a leave, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class FormScreensTest {

    /**
     * The application's own database. Tests seed it directly through ScreenTexts.insert, which
     * takes a table followed by column and value pairs.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Reset before any instance is fetched, so that the database helper and settings below
        // belong to this test.
        Singletons.reset();
        db = EffortDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Employee 70 matches filled_by_id in the action-form test and the employee value in the
        // van-stock rows.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("employeeId", "70");
    }

    @Test
    public void legacyFormScreenOpensTheSignInFormToFill() {
        // A bare spec row is enough for the legacy screen to show its title.
        insert(db, "form_specs", "_id", 12, "title", "Attendance");
        // The sign-in intent is for a new form, so its _id extra is 0.
        Intent signIn = FormActivity.createIntent(RuntimeEnvironment.getApplication(), 12L, true);
        assertEquals(0L, signIn.getLongExtra("_id", -1L));
        AppCompatActivity form = Robolectric.buildActivity(FormActivity.class, signIn).setup().get();
        // The title comes from the spec row, and the first menu item offers Sign-in.
        assertEquals("Attendance", form.getSupportActionBar().getTitle());
        assertEquals("Sign-in", shadowOf(form).getOptionsMenu().getItem(0).getTitle());
    }

    @Test
    public void aLeaveIsAppliedOnceForTheSameDays() {
        LeaveActivity first = Robolectric.buildActivity(LeaveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LeaveActivity.class).putExtra("_id", 0L)).setup().get();
        // The first application for these days is accepted, and the screen finishes.
        first.apply(1L, 0, 0);
        assertTrue(first.isFinishing());

        // the same days again overlap the applied leave and are refused
        LeaveActivity second = Robolectric.buildActivity(LeaveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LeaveActivity.class).putExtra("_id", 0L)).setup().get();
        // The same days again are refused, and the screen stays open.
        second.apply(1L, 0, 0);
        assertFalse(second.isFinishing());
    }

    /**
     * The seed's form specs (stubs/server/seed.json) as the server sends them: its Order has text,
     * numbers, a formula of two of them and a pick list.
     */
    private static String seedFormSpecs() throws Exception {
        // The relative path resolves against the test JVM's working directory, so the tests must
        // run from the module root where stubs/ lives.
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getJSONObject("tables");
        JSONObject specs = new JSONObject();
        // Each of the four arrays is copied from the seed's "forms/specs/<name>" table into the
        // shape the sync parser reads.
        for (String name : new String[]{"formSpecs", "pageSpecs", "fields", "fieldValidValues"}) {
            specs.put(name, tables.getJSONArray("forms/specs/" + name));
        }
        // The visibility map is stored as a one-element array in the seed, but the parser gets its
        // first element as a plain object.
        specs.put("formSpecsVisibilityMap", tables.getJSONArray("forms/specs/formSpecsVisibilityMap").getJSONObject(0));
        // Wrapped as {"forms":{"specs":{...}}}, the same envelope as the inline specs of the
        // legacy tests.
        return new JSONObject().put("forms", new JSONObject().put("specs", specs)).toString();
    }

    @Test
    public void aNewFormComputesRefusesAnEmptyRequiredFieldAndSavesThePickedLabel() throws Exception {
        Activity form = newOrder();
        // Quantity 4 times Unit price 12 gives 48, shown in Amount with two decimals as "48.00".
        type(form, "Quantity", "4");
        type(form, "Unit price", "12");
        assertEquals("48.00", first(input(form, "Amount"), TextView.class).getText().toString());
        Spinner payment = first(input(form, "Payment"), Spinner.class);
        // A touch on the spinner comes before the selection, as a user's tap would.
        payment.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        payment.setSelection(2);
        idle();
        // Drains every activity started so far, so that the check after the first save sees only
        // what that save started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }

        // Product is still empty, so the save is refused and nothing starts, not even the location
        // capture.
        save(form);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        type(form, "Product", "Water purifier");
        save(form);
        // the save asks for the location first; its result saves the form
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LocationCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // An empty location record is enough for the capture result to go on and save the form.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("location", new LocationRecord()));
        idle();
        // The column name display_vale is used exactly as the table spells it.
        try (Cursor c = db.rawQuery("SELECT remote_value, display_vale FROM fields WHERE field_spec_id IN (5021, 5024, 5025) ORDER BY field_spec_id", null)) {
            StringBuilder saved = new StringBuilder();
            while (c.moveToNext()) {
                saved.append(c.getString(0)).append('/').append(c.getString(1)).append(' ');
            }
            // Product stores and shows the typed text, and Amount stores and shows 48.00. Payment
            // stores a value that differs from the label it shows, "Credit".
            assertEquals("Water purifier/Water purifier 48.00/48.00 90252/Credit ", saved.toString());
        }
    }

    @Test
    public void aDraftShowsInDraftsReopensWithItsValuesAndIsSubmittedToItsSpecsList() throws Exception {
        Activity form = newOrder();
        type(form, "Product", "Air cooler");
        // The draft button of the save options keeps the form as a draft instead of submitting it.
        save(form, R.id.formSaveDraftButton);

        insert(db, "works", "_id", 1); // a work with no form of its own
        DraftFormsActivity drafts = Robolectric.buildActivity(DraftFormsActivity.class).setup().get();
        RecyclerView list = drafts.findViewById(R.id.recyclerView);
        // A RecyclerView binds no rows until it is measured and laid out, so the texts below would
        // otherwise be empty.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(ScreenTexts.texts(list).contains("Order"));
        // Drains earlier starts, so that the next started activity is the one opened by the draft
        // row's click.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        list.getChildAt(0).findViewById(R.id.draftFormsOptionLayout).performClick();
        // The draft reopens from the very intent the drafts list started.
        Activity draft = Robolectric.buildActivity(AdvancedFormActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        idle();
        // The reopened draft shows the product typed before it was saved.
        assertEquals("Air cooler", first(input(draft, "Product"), EditText.class).getText().toString());
        type(draft, "Quantity", "3");
        type(draft, "Unit price", "5");
        // Submitting asks for a location first, as for a new form, and the result below completes
        // the save.
        save(draft, R.id.formSaveButton);
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(draft).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("location", new LocationRecord()));
        idle();
        // After the submit, no row in forms is still marked as a draft.
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(db, "forms", "draft = 'true'"));

        // the spec's View button opens its forms by the spec's id as text
        Activity submissions = Robolectric.buildActivity(FormsMultiSelectActivity.class, FormsMultiSelectActivity.createIntent(
                RuntimeEnvironment.getApplication(), 502L, FormsMultiSelectActivity.ActivityMode.VIEW, null, null, null, null)).setup().get();
        // Lets the list screen's loading finish before the title and items are read.
        idle();
        assertEquals("Order", ((AppCompatActivity) submissions).getSupportActionBar().getTitle());
        // the submitted form, and the row that loads more
        assertEquals(2, first(submissions.findViewById(android.R.id.content), RecyclerView.class).getAdapter().getItemCount());
    }

    @Test
    public void aDraftWhoseCustomEntityIsNotPickedYetIsListed() {
        insert(db, "form_specs", "_id", 601, "title", "Site visit");
        insert(db, "forms", "_id", 1, "form_spec_id", 601, "draft", "true", "deleted", "false");
        // The one field is type 32 with an empty local value, so the custom entity is not picked
        // yet.
        insert(db, "fields", "_id", 1, "local_form_id", 1, "field_type", 32, "local_value", "");
        DraftFormsActivity drafts = Robolectric.buildActivity(DraftFormsActivity.class).setup().get();
        RecyclerView list = drafts.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The message lists every text shown, so a failure reports what the list did show.
        assertTrue(ScreenTexts.texts(list).toString(), ScreenTexts.texts(list).contains("Site visit"));
    }

    @Test
    public void aNewCustomEntityShowsTheFieldsOfItsForm() throws Exception {
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs(seedFormSpecs(), false);
        // The entity spec points at the seed's Order by the form's unique id "order", so its
        // screen shows that form's fields.
        insert(db, "custom_entity_spec", "_id", 901, "title", "Sites", "form_spec_unique_id", "order", "deleted", "false");
        Activity entity = Robolectric.buildActivity(CustomEntityActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CustomEntityActivity.class).putExtra(CustomEntityActivity.EXTRA_SPEC_ID, 901L)).setup().get();
        idle();
        // a row for each of the spec's six fields, the pick list with its label
        assertEquals(6, ((ViewGroup) entity.findViewById(R.id.formLinearLayout)).getChildCount());
        assertTrue(ScreenTexts.texts(entity.findViewById(R.id.formLinearLayout)).contains("Payment"));
    }

    @Test
    public void aSpecsFormsEndWithTheButtonThatFetchesOlderOnesFromTheCloud() throws Exception {
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs(seedFormSpecs(), false);
        Activity submissions = Robolectric.buildActivity(FormsMultiSelectActivity.class, FormsMultiSelectActivity.createIntent(
                RuntimeEnvironment.getApplication(), 502L, FormsMultiSelectActivity.ActivityMode.VIEW, null, null, null, null)).setup().get();
        idle();
        // The fetch-more button must be visible, with this exact text, after the locally held
        // forms.
        TextView fetchMore = submissions.findViewById(R.id.load_more_button);
        assertTrue(fetchMore.isShown());
        assertEquals("Fetch more from cloud", fetchMore.getText().toString());
    }

    /** The specs synced down, and a new Order opened as home's form chooser opens it. */
    private static Activity newOrder() throws Exception {
        // Spec 502 is the seed's Order, and buildNewFormIntent opens an empty form of it.
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs(seedFormSpecs(), false);
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.buildNewFormIntent(RuntimeEnvironment.getApplication(), 502L)).setup().get();
        // Lets the form's layout and background loading finish before any field is looked up.
        idle();
        return form;
    }

    private static void save(Activity form) {
        save(form, R.id.formSaveButton);
    }

    /** The toolbar's Save, then a button of the save options that it shows. */
    static void save(Activity form, int button) {
        // The toolbar's Save only shows a dialog of options; the chosen button in that dialog does
        // the saving.
        shadowOf(form).clickMenuItem(R.id.saveForm);
        idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** Types into the field and leaves it, so that the fields that depend on it compute. */
    static void type(Activity form, String label, String value) {
        // setText alone does not leave the box, so the focus listener is called with false to run
        // what leaving does, such as computing Amount. The box must have a focus listener for this
        // to work.
        EditText box = first(input(form, label), EditText.class);
        box.setText(value);
        box.getOnFocusChangeListener().onFocusChange(box, false);
        idle();
    }

    /** The input beside the field's label (its row's second view). */
    private static View input(View view, String label) {
        // A label matches once its "*" marks are dropped; for example "Product*" matches
        // "Product". The row is the label's grandparent, and its second child is the input.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText().toString().replace("*", ""))) {
            return ((ViewGroup) view.getParent().getParent()).getChildAt(1);
        }
        // Depth-first over the children, so the first matching label in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = input(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The search starts at the form's field container, and the assert names the missing label when
     * nothing matches.
     */
    static View input(Activity form, String label) {
        View found = input(form.findViewById(R.id.formLinearLayout), label);
        assertNotNull(label, found);
        return found;
    }

    /**
     * Depth-first; the view itself is returned when it already has the type.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The main looper and the screens' background tasks run. */
    static void idle() {
        // Ten rounds of 300 ms of main-looper time, each followed by 50 ms of real sleep so that
        // background threads can post their results back, give about 3 seconds of looper time in
        // all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void aSavedOrderWithAnEntityUpdateInASectionReopensForEditing() throws Exception {
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs(seedFormSpecs(), false);
        // A section field "site-in-rows" and a custom-entity update that targets it from inside a
        // section are the setting under test.
        insert(db, "section_field_specs", "_id", 1, "section_spec_id", 7, "unique_id", "site-in-rows");
        insert(db, "forms_specs_offline_custom_entity_update_configurations", "id", 1, "form_spec_unique_id", "order",
                "custom_entity_field_spec_unique_id", "site-in-rows", "custom_entity_field_in_section", "true", "target_field_unique_id", "qty");
        in.dorsanex.effortplus.model.Form order = new in.dorsanex.effortplus.model.Form();
        order.setFormSpecId(502L);
        order.setDraft(false);
        // Saving the form first gives it the local id that the field and the edit intent use.
        in.dorsanex.effortplus.dao.FormRepository.getInstance(RuntimeEnvironment.getApplication()).saveForm(order, false, null);
        in.dorsanex.effortplus.model.FormField product = new in.dorsanex.effortplus.model.FormField();
        product.setLocalFormId(order.getLocalId());
        product.setFormSpecId(502L);
        product.setFieldSpecId(5021L);
        product.setRemoteValue("Heater");
        in.dorsanex.effortplus.dao.FieldsDao.getInstance(RuntimeEnvironment.getApplication()).saveField(product);
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createIntent(RuntimeEnvironment.getApplication(), order.getLocalId(), FormController.ViewMode.EDIT)).setup().get();
        idle();
        // The form opens for editing despite the update in a section and shows the saved product.
        assertEquals("Heater", first(input(form, "Product"), EditText.class).getText().toString());
    }

    @Test
    public void itsSubmitterViewingAnActionFormWithHistoryMayEditIt() throws Exception {
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs(seedFormSpecs(), false);
        // With modifyForm off, only the rule for the submitter can make Edit visible.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("modifyForm", "false");
        insert(db, "work_action_specs", "_id", 31, "deleted", "false");
        // The form is filled by employee 70, the signed-in employee, and it has a status-history
        // row.
        insert(db, "forms", "_id", 1, "form_spec_id", 502, "draft", "false", "deleted", "false", "filled_by_id", 70);
        insert(db, "work_status_histories", "_id", 1, "local_form_id", 1);
        // Opened in VIEW mode under action spec 31.
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class, AdvancedFormActivity.buildOpenFormIntent(
                RuntimeEnvironment.getApplication(), 1L, 31L, 0L, false, true, FormController.ViewMode.VIEW, false)).setup().get();
        idle();
        // Edit is shown to the submitter even though modifyForm is false.
        assertTrue(((androidx.appcompat.widget.Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.editForm).isVisible());
    }

    /** A new form of a spec with the given fields, opened on the legacy form screen. */
    private static Activity legacyForm(String fields) {
        // The JSON uses single quotes, which org.json accepts. It defines spec 503 with one page
        // that the given fields go on, and marks the spec visible.
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs("{'forms':{'specs':{"
                + "'formSpecs':[{'formSpecId':503,'formTitle':'Visit photo','uniqueId':'visit-photo','deleted':false,'isSystemDefined':0}],"
                + "'pageSpecs':[{'pageSpecId':5301,'formSpecId':503,'pageId':1,'title':'Photo','displayOrder':1}],"
                + "'fields':[" + fields + "],'formSpecsVisibilityMap':{'503':true}}}}", false);
        // The same sign-in new-form intent as the first legacy test, for spec 503.
        Activity form = Robolectric.buildActivity(FormActivity.class, FormActivity.createIntent(RuntimeEnvironment.getApplication(), 503L, true)).setup().get();
        idle();
        return form;
    }

    private static String field(long id, String label, int type) {
        // The id also gives the display order and unique id; for example 5031 gives displayOrder
        // 5031 and uniqueId 'f5031'.
        return "{'fieldSpecId':" + id + ",'formSpecId':503,'pageId':1,'fieldLabel':'" + label + "','fieldType':" + type + ",'required':false,"
                + "'computedField':false,'displayOrder':" + id + ",'uniqueId':'f" + id + "','visible':1,'editable':1,'isVisible':true,'visibleForCreation':true}";
    }

    @Test
    public void aLegacyFormWithAnImageAndAnAudioFieldOpensWithTheirButtons() {
        // Types 12 and 22 are laid out together, and both labels show along with a "Record audio"
        // button.
        Activity form = legacyForm(field(5031, "Shop front", 12) + "," + field(5032, "Voice note", 22));
        java.util.List<String> shown = ScreenTexts.texts(form.findViewById(android.R.id.content));
        assertTrue(shown.toString(), shown.contains("Shop front") && shown.contains("Voice note") && shown.contains("Record audio"));
    }

    @Test
    public void anImagePickedFromTheGalleryWithCompressionOnIsKeptOnTheLegacyForm() throws Exception {
        // Compression on is the setting this pick must get through.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSetting("compressMedias", "true");
        Activity form = legacyForm(field(5031, "Shop front", 12));
        form.findViewById(R.id.pick_button).performClick();
        // A PNG in a temp file plays the image that the gallery returns.
        java.io.File picture = java.io.File.createTempFile("gallery", ".png");
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries both the file URI and the image/png type, as a gallery answer would.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setDataAndType(android.net.Uri.fromFile(picture), "image/png"));
        idle();
        // the picked image is the field's value, and the form offers to view it
        assertTrue(ScreenTexts.texts(form.findViewById(android.R.id.content)).toString(), form.findViewById(R.id.view_button).isShown());
    }

    @Test
    public void anEditedOrderWithAListUpdateOutsideASectionKeepsTheEditWhenSaved() throws Exception {
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs(seedFormSpecs(), false);
        // A list update from the quantity field onto order-payment outside any section, and a
        // chart entry for the same payment field.
        insert(db, "offline_list_update_configurations", "_id", 1, "form_spec_unique_id", "order", "list_field_spec_unique_id", "order-quantity",
                "target_field_unique_id", "order-payment", "expression", 1, "list_field_in_section", 0, "stock_update_type", 0);
        insert(db, "chart_field_configurations", "_id", 1, "form_spec_unique_id", "order", "field_unique_id", "order-payment", "is_table_field", "false");
        in.dorsanex.effortplus.model.Form order = new in.dorsanex.effortplus.model.Form();
        order.setFormSpecId(502L);
        order.setDraft(false);
        in.dorsanex.effortplus.dao.FormRepository.getInstance(RuntimeEnvironment.getApplication()).saveForm(order, false, null);
        // The three saved fields of the order, with matching values set as both local and remote
        // values.
        long[] specs = {5021L, 5022L, 5025L};
        String[] values = {"Heater", "4", "90252"};
        for (int i = 0; i < specs.length; i++) {
            in.dorsanex.effortplus.model.FormField field = new in.dorsanex.effortplus.model.FormField();
            field.setLocalFormId(order.getLocalId());
            field.setFormSpecId(502L);
            field.setFieldSpecId(specs[i]);
            field.setLocalValue(values[i]);
            field.setRemoteValue(values[i]);
            in.dorsanex.effortplus.dao.FieldsDao.getInstance(RuntimeEnvironment.getApplication()).saveField(field);
        }
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createIntent(RuntimeEnvironment.getApplication(), order.getLocalId(), FormController.ViewMode.EDIT)).setup().get();
        idle();
        // Only Product changes before the save.
        type(form, "Product", "Cooler");
        save(form);
        // the list update finds the earlier total that the form held when opened, so the save goes through
        assertEquals("Cooler", android.database.DatabaseUtils.stringForQuery(db, "SELECT remote_value FROM fields WHERE field_spec_id = 5021", null));
    }

    @Test
    public void theWaitShownForASyncedFormsWebPdfClosesWhenTheDownloadCompletes() throws Exception {
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs(seedFormSpecs(), false);
        // A synced form with remote id 42, opened only for viewing.
        insert(db, "forms", "_id", 1, "remote_id", 42, "form_spec_id", 502, "draft", "false", "deleted", "false");
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createIntent(RuntimeEnvironment.getApplication(), 1L, FormController.ViewMode.VIEW)).setup().get();
        idle();
        // Printing the web PDF shows a progress dialog while the download runs.
        shadowOf(form).clickMenuItem(R.id.printWebForm);
        android.app.Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof android.app.ProgressDialog && wait.isShowing());
        // The system's download-complete broadcast is what closes that dialog.
        form.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertFalse(wait.isShowing());
    }

    @Test
    public void aLegacyFormWithALocationFieldOpensAndShowsThePickedLocation() {
        // field() output holds a single closing brace, so replace adds locationPickCondition 0
        // inside the field's object.
        Activity form = legacyForm(field(5033, "Shop location", 18).replace("}", ",'locationPickCondition':0}"));
        form.findViewById(R.id.pick_location_button).performClick();
        // Latitude and longitude come back as string extras, and the box shows them joined by a
        // comma.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", "12.9").putExtra("longitude", "77.6"));
        idle();
        assertEquals("12.9,77.6", ((EditText) form.findViewById(R.id.pick_location_edittext)).getText().toString());
    }

    @Test
    public void aLegacyFormWithALocationFieldWithoutAPickConditionOpensForEntry() {
        Activity form = legacyForm(field(5033, "Shop location", 18));
        // With no pick condition, the location box stays open for typing.
        assertTrue(form.findViewById(R.id.pick_location_edittext).isEnabled());
    }

    @Test
    public void aLegacyFormWithATextFieldWithoutATextOptionOpensForEntry() {
        Activity form = legacyForm(field(5034, "Remarks", 1));
        // The text field's label is shown as the hint of its input layout.
        assertEquals("Remarks", String.valueOf(((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.label_for_view)).getHint()));
    }

    @Test
    public void capturingAFormImageOnADeviceWithACameraAsksForTheCameraPermissionFirst() {
        // A visible spec in form specs and in the visibility table is what the chooser offers.
        insert(db, "form_specs", "_id", 12, "title", "Attendance", "unique_id", "attendance", "visible", "true", "withdrawn", "false");
        insert(db, "form_spec_visibilty_in_forms", "form_spec_unique_id", "attendance", "visible", "true");
        // The device reports a camera, and storage is mounted, so the capture path is taken.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity forms = Robolectric.buildActivity(FormSpecsActivity.class).setup().get();
        // true asks for the image capture path of the chooser.
        FormSpecsActivity.pickAndOpenForm(forms, true);
        // the permission request is what starts, not the camera (1234)
        assertEquals(10112, shadowOf(forms).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aSavedLegacyFormWithPickedCustomersOpensForEditingWithTheirNames() {
        // Loading the spec with a type-30 field also opens a new form, which this test does not
        // use.
        legacyForm(field(5036, "Stores visited", 30));
        insert(db, "customers", "_id", 1, "remote_id", 71, "name", "Sunrise Traders", "deleted", "false");
        insert(db, "forms", "_id", 9, "form_spec_id", 503, "draft", "false", "deleted", "false");
        // The saved field's local value "1" is the customer's local _id, not its remote id 71.
        insert(db, "fields", "_id", 9, "local_form_id", 9, "form_spec_id", 503, "field_spec_id", 5036, "field_spec_unique_id", "f5036", "field_type", 30, "local_value", "1");
        // The _id extra of 9 reopens the saved form instead of starting a new one.
        Activity form = Robolectric.buildActivity(FormActivity.class,
                FormActivity.createIntent(RuntimeEnvironment.getApplication(), 503L, true).putExtra("_id", 9L)).setup().get();
        idle();
        java.util.List<String> shown = ScreenTexts.texts(form.findViewById(android.R.id.content));
        assertTrue(shown.toString(), shown.contains("Sunrise Traders"));
    }

    @Test
    public void aNegativeNumberTypedIntoALegacyFormKeepsItsSign() {
        // A number field with no decimals.
        Activity form = legacyForm(field(5037, "Stock change", 2).replace("}", ",'decimalValueLimit':0}"));
        EditText box = first(form.findViewById(android.R.id.content), EditText.class);
        box.setText("-5");
        box.getOnFocusChangeListener().onFocusChange(box, false);
        idle();
        // Only the sign and first digit are checked, so whatever formatting follows "-5" does not
        // matter.
        assertTrue(box.getText().toString(), box.getText().toString().startsWith("-5"));
    }

    @Test
    public void anUnansweredYesOrNoFieldOnALegacyFormShowsItsPromptNotNo() {
        Activity form = legacyForm(field(5038, "Shop open", 4));
        // An unanswered type-4 field shows its prompt rather than a default choice.
        assertEquals("Pick Yes or No", first(form.findViewById(android.R.id.content), Spinner.class).getSelectedItem());
    }

    @Test
    public void anOrderTheDatabaseRefusesToWriteIsNotShownSavedAndStaysOpen() throws Exception {
        Activity form = newOrder();
        type(form, "Product", "Heater");
        type(form, "Quantity", "2");
        type(form, "Unit price", "5");
        // The trigger aborts every insert into forms, so the save fails after the location is
        // given.
        db.execSQL("CREATE TRIGGER refuse_forms BEFORE INSERT ON forms BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        save(form);
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("location", new LocationRecord()));
        idle();
        // The failed write shows this toast, and the form stays open instead of finishing.
        assertEquals("Form fields data missing, please try again.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void anItemOrderedBeyondItsStockWithNoUnitConversionIsRefusedAsInsufficientStock() throws Exception {
        // The JSON shared by the three section fields; the quantity field is made type 5 by
        // replacing fieldType 1.
        String row = "'formSpecId':505,'sectionSpecId':55,'pageId':1,'fieldType':1,'required':false,'computedField':false,'visible':1,"
                + "'editable':1,'isVisible':true,'visibleForCreation':true,";
        // The van-sale spec 505 with one section, 55, that allows 1 to 5 entries.
        new FormSyncParser(RuntimeEnvironment.getApplication()).loadFormSpecs("{'forms':{'specs':{"
                + "'formSpecs':[{'formSpecId':505,'formTitle':'Van sale','uniqueId':'van-sale','deleted':false,'isSystemDefined':0}],"
                + "'pageSpecs':[{'pageSpecId':5501,'formSpecId':505,'pageId':1,'title':'Items','displayOrder':1}],'fields':[],"
                + "'sections':[{'sectionSpecId':55,'sectionTitle':'Items','formSpecId':505,'displayOrder':1,'minEntries':1,'maxEntries':5,"
                + "'pageId':1,'visible':1,'sectionSpecUniqueId':'items'}],'sectionFields':["
                + "{" + row + "'sectionFieldSpecId':5501,'fieldLabel':'Item','displayOrder':1,'uniqueId':'item'},"
                + "{" + row.replace("'fieldType':1", "'fieldType':5") + "'sectionFieldSpecId':5502,'fieldLabel':'Qty','displayOrder':2,'uniqueId':'qty'},"
                + "{" + row + "'sectionFieldSpecId':5503,'fieldLabel':'Unit','displayOrder':3,'uniqueId':'unit'}],"
                + "'formSpecsVisibilityMap':{'505':true}}}}", false);
        // the van's stock (entity spec 80) holds 3 boxes of item 77 for employee 70; no unit conversion or price master
        insert(db, "form_spec_promotions_and_discounts_configuration", "form_spec_promotions_and_discount_configuration_id", 1,
                "form_spec_unique_id", "van-sale", "enable_stock_master", "true", "stock_master_module_type", 1, "stock_master", "80");
        // The spec detail row that the mapping rows below point to through id 1.
        insert(db, "promotions_and_discounts_form_spec_details", "promotion_and_discount_form_spec_detail_id", 1,
                "promotion_and_discount_form_spec_unique_id", "van-sale", "promotion_and_discount_form_spec_type", 1, "deleted", "false");
        // the order section's item, quantity and unit fields; keys 2 and 3 name no field
        String[] mapped = {"2", "none", "3", "none", "7", "item", "8", "qty", "9", "unit"};
        // The array is read as pairs of a field type key and a field unique id.
        for (int i = 0; i < mapped.length; i += 2) {
            insert(db, "promotions_and_discounts_formSpec_mapping_details", "promotion_and_discount_form_spec_detail_id", 1,
                    "promotion_and_discount_form_field_spec_type", mapped[i], "promotion_and_discount_form_field_spec_id", mapped[i + 1]);
        }
        // Item 77, listed as Heater, and stock entity 1 of spec 80.
        insert(db, "entities", "_id", 77, "entity_spec_id", 81, "list_identifier", "Heater", "deleted", "false");
        insert(db, "entities", "_id", 1, "entity_spec_id", 80, "deleted", "false");
        // Four-tuples of a type key, a field spec id, a column and a value. For example, the first
        // puts local_value 77, the item, into field 801, and the last puts remote_value 3, the
        // stock, into field 804.
        String[] stock = {"13", "801", "local_value", "77", "5", "802", "remote_value", "70", "25", "803", "local_value", "Box", "19", "804", "remote_value", "3"};
        for (int i = 0; i < stock.length; i += 4) {
            insert(db, "promotion_and_discount_entity_spec_details", "promotion_and_discount_entity_spec_id", 80,
                    "promotion_and_discount_entity_spec_type", 5, "promotion_and_discount_entity_field_spec_type", stock[i],
                    "promotion_and_discount_entity_field_spec_id", stock[i + 1], "deleted", "false");
            // One entity field row for each tuple, on stock entity 1.
            insert(db, "entity_fields", "local_entity_id", 1, "entity_spec_id", 80, "field_spec_id", stock[i + 1], stock[i + 2], stock[i + 3]);
        }
        // a saved sale of 5 boxes of item 77, reopened for editing; the quantity is a pick list, whose local value stays
        insert(db, "forms", "_id", 1, "form_spec_id", 505, "draft", "false", "deleted", "false");
        // Triples of a field spec id, a unique id and a value for the saved section row.
        String[] saved = {"5501", "item", "77", "5502", "qty", "5", "5503", "unit", "Box"};
        for (int i = 0; i < saved.length; i += 3) {
            insert(db, "section_fields", "local_form_id", 1, "form_spec_id", 505, "section_spec_id", 55, "section_instance_id", 1,
                    "field_spec_id", saved[i], "field_spec_unique_id", saved[i + 1], "local_value", saved[i + 2], "remote_value", saved[i + 2], "type", i == 3 ? 5 : 1);
        }
        Activity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createIntent(RuntimeEnvironment.getApplication(), 1L, FormController.ViewMode.EDIT)).setup().get();
        idle();
        // Saving checks the 5 ordered against the 3 in stock.
        save(form);
        // 5 boxes against a stock of 3 stop the save
        assertEquals("Heater has 3.0 stock\n", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The refusal comes as a dialog, with no toast.
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
