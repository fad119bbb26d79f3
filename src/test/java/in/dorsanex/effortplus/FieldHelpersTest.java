/*
 * Robolectric tests bind single form field helpers to a dynamic-proxy form screen, then check the
 * activity each one starts to get a value and how a result, a failure or a cancel ends up in the
 * item's stored and shown values. The request code the tests see is the view id that item() gives
 * the item. setUp builds a fresh application context, bare activity, in-memory database and proxy
 * host for each test. item() must run before a helper asks the host for its spec, because the
 * proxy hands out whatever spec item() last parsed.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.provider.EffortProvider;

import com.scanlibrary.ScanActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Form field helpers of the types 34 (meter reading), 33 (register number), 18 (form reference),
 * 38 (customer type) and the document field's scanner: what they start to get a value, and how a
 * value is stored and shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FieldHelpersTest {

    private Context context;
    private AppCompatActivity activity;
    /**
     * Written by item() and read by the proxy's getEntity at call time, so a helper sees the spec
     * of the most recently built item.
     */
    private FieldSpec spec;
    private FormController host;
    /**
     * An in-memory database holding only the FormItem table; the proxy returns it from
     * getDatabase, apart from the application database that other tests write to.
     */
    private SQLiteDatabase formDb;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before any shared instance is fetched below, so that instances from an earlier test
        // are not used here.
        Singletons.reset();
        // Only created, never set up; that is enough for its shadow to record the activities the
        // helpers start for a result.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // AppCompat widgets need an AppCompat theme on the activity before they are inflated
        // against it.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // A null path makes SQLite open a private in-memory database that disappears with the
        // test.
        formDb = SQLiteDatabase.create(null);
        FormItem.createTable(formDb);
        // The form screen that hosts the helpers; only what they ask of it answers.
        host = (FormController) Proxy.newProxyInstance(FormController.class.getClassLoader(), new Class<?>[]{FormController.class},
                (proxy, method, args) -> {
                    // The proxy matches on the method name alone, so overloads with these names
                    // all get the same answer.
                    switch (method.getName()) {
                        case "getEntity":
                            return spec;
                        case "getHostActivity":
                            return activity;
                        case "getDatabase":
                            return formDb;
                        case "getApplicationContext":
                        case "getContext":
                            return context;
                        default:
                            Class<?> type = method.getReturnType();
                            // A proxy that returns null from a method with a primitive return type
                            // makes the call throw, so boolean, long and int get false, 0L and 0;
                            // every other return type gets null.
                            return type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
                    }
                });
    }

    /**
     * Parses the spec JSON into the spec field that the proxy serves and gives the item field spec
     * id 1. The view id becomes the request code of anything the helper starts; for example
     * item(31, ...) gives request code 31.
     */
    private FormItem item(int viewId, String specJson) throws Exception {
        spec = FieldSpec.fromJson(new JSONObject(specJson), context);
        FormItem item = new FormItem();
        item.setFieldSpecId(1L);
        item.setViewId(viewId);
        return item;
    }

    @Test
    public void theMeterReaderReadsANumberWithTheSpecsDecimalsAndTheRegisterReaderText() throws Exception {
        // A decimalValueLimit of 2 reaches the reader unchanged as numberOfDecimals 2. Binding
        // with a null view is enough to start the reader.
        new MeterReadingField(context, host, item(31, "{\"decimalValueLimit\":2}")).onViewBound(null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(31, started.requestCode);
        assertEquals("numeric", started.intent.getStringExtra("type"));
        assertEquals(2, started.intent.getIntExtra("numberOfDecimals", -1));

        // A limit of -1 arrives as 0 decimals; the -1 default of getIntExtra tells a missing extra
        // apart from a real 0.
        new MeterReadingField(context, host, item(32, "{\"decimalValueLimit\":-1}")).onViewBound(null);
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("numberOfDecimals", -1));

        // The register-number helper asks the same reader for "text" instead of "numeric", with
        // its own view id 33 as the request code.
        new ScanRegisterNumberWidget(context, host, item(33, "{}")).onViewBound(null);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(33, started.requestCode);
        assertEquals("text", started.intent.getStringExtra("type"));
    }

    @Test
    public void aMeterReadingReadsAnEightTakenForBAsEight() {
        // A one-element array lets the callback lambda hand the recognised text back to the test.
        String[] read = new String[1];
        // Numeric mode with 0 decimals; the callback is a Kotlin function, so it must return Unit.
        // In numeric mode the B in "1B40" is read as 8, which gives "1840".
        new RecognitionResultListener("numeric", 0, result -> {
            read[0] = result.get("text");
            return kotlin.Unit.INSTANCE;
        }).onSuccess(new com.google.mlkit.vision.text.Text("1B40"));
        assertEquals("1840", read[0]);
    }

    @Test
    public void aFormReferencePicksASubmissionOfTheFormItNames() throws Exception {
        // The spec's fieldTypeExtraForm value is passed on unchanged as the formSpecId extra of a
        // "pick" intent to the multi-select forms screen.
        new FormPickerField(context, host, item(34, "{\"fieldTypeExtraForm\":\"3f6e0b52-orders\"}")).onViewBound(null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(34, started.requestCode);
        assertEquals(FormsMultiSelectActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("pick", started.intent.getAction());
        assertEquals("3f6e0b52-orders", started.intent.getStringExtra("formSpecId"));
    }

    @Test
    public void aCustomerTypeIsStoredAsItsIdAndShownByItsName() throws Exception {
        ContentValues type = new ContentValues();
        type.put("_id", 3);
        type.put("name", "Retail");
        // The type row goes into the application database rather than formDb, because the lookup
        // reads customer_types from there.
        EffortDatabaseHelper.getInstance(context).getWritableDatabase().insertOrThrow("customer_types", null, type);
        FormItem item = item(35, "{}");
        LookupProvider field = new LookupProvider(context, host, item);

        // The shown name "Retail" maps to its row id "3"; an empty name maps to null rather than
        // to an id.
        assertEquals("3", field.toStoredValue("Retail"));
        assertNull(field.toStoredValue(""));
        // The reverse mapping: a stored remote value of "3" is shown as "Retail".
        item.setRemoteValue("3");
        assertEquals("Retail", field.getValue());
    }

    @Test
    @Config(application = EffortApplication.class)
    public void aScannedPageComesBackToTheDocumentFieldAsAPdf() throws Exception {
        // The document field needs the provider's permissions and mounted external storage before
        // it starts the scanner.
        shadowOf((Application) context).grantPermissions(EffortProvider.requiredPermissions);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        FormItem item = item(36, "{}");
        DocumentField field = new DocumentField(context, host, item);
        View capture = new View(context);
        // The tag tells the helper which of its buttons it is binding; the capture button starts
        // ScanActivity at once.
        capture.setTag("capture_button");
        field.onViewBound(capture);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the scanner as the user runs it: a picture of the page picked
        File picture = new File(context.getCacheDir(), "page.png");
        // A 40x60 page in one solid colour, saved as PNG, plays the picture the user picks inside
        // the scanner.
        Bitmap page = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The scanner runs from the exact intent the field started and, once set up, starts its
        // own picker for a result.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // Answers the scanner's picker with the file URI of the saved picture, as a gallery would.
        shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The scanner's result goes back to the field under the field's original request code, as
        // the host screen would route it.
        field.onActivityResult(scan.requestCode, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals("application/pdf", item.getMimeType());
        byte[] pdf = Files.readAllBytes(new File(item.getLocalValue()).toPath());
        // A PDF file begins with the four ASCII bytes "%PDF"; ISO-8859-1 maps each byte to exactly
        // one character.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        // One picked picture gives a document of exactly one page.
        assertEquals(1, com.tom_roush.pdfbox.pdmodel.PDDocument.load(pdf).getNumberOfPages());
    }

    @Test
    @Config(application = EffortApplication.class)
    public void aPhotoTheCameraWritesToItsOutputBecomesTheImageFieldsValue() throws Exception {
        shadowOf((Application) context).grantPermissions(EffortProvider.requiredPermissions);
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.CAMERA);
        // FileProvider keeps each authority's roots from its first use: an earlier test's data folder
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field: setAccessible opens it, and get(null) reads it
        // without an instance.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        FormItem item = item(37, "{}");
        ImageField field = new ImageField(context, host, item);
        View capture = new View(context);
        capture.setTag("capture_button");
        field.onViewBound(capture);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();

        // the camera app writes the photo to the file the URI it is given names (the provider's
        // "files" path is the files folder) and returns no data
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // An empty 40x60 bitmap written as JPEG is enough to give the output file a non-zero
        // length.
        Bitmap photo = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        // The output URI's path starts with "/files/", and what follows it is resolved under the
        // files folder; for example "/files/a/b.jpg" becomes filesDir/a/b.jpg.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), output.getPath().substring("/files/".length())))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Null data, because the camera only writes to EXTRA_OUTPUT; the field has to go by the
        // file it proposed.
        field.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        // Lets the field's background handling of the photo finish before the item is checked.
        FormScreensTest.idle();

        // The stored local value is the path the field proposed for the photo, and the camera's
        // bytes are in that file.
        assertEquals(item.getProposedMediaPath(), item.getLocalValue());
        org.junit.Assert.assertTrue(new File(item.getLocalValue()).length() > 0);
    }

    /** A paired scale whose serial-port socket cannot be made. */
    @org.robolectric.annotation.Implements(android.bluetooth.BluetoothDevice.class)
    public static class UnreachableScale extends org.robolectric.shadows.ShadowBluetoothDevice {
        /**
         * Creating the serial-port socket on this shadowed device always throws, as it would for a
         * scale that cannot be reached.
         */
        @org.robolectric.annotation.Implementation
        protected android.bluetooth.BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) throws java.io.IOException {
            throw new java.io.IOException("service discovery failed");
        }
    }

    @Test
    @Config(shadows = UnreachableScale.class)
    public void aScaleWhoseSocketCannotBeMadeGivesNoWeightAndSaysSo() throws Exception {
        // The weight button is tapped on field 38 while the shadow above refuses every socket.
        FormItem item = tapGetWeight(38);

        // No weight is recorded, and the user is told in the toast's exact wording.
        assertNull(item.getRemoteValue());
        assertEquals("No data recieved from Weighing machine, please try again", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test(timeout = 15000)
    public void aScaleThatDoesNotReplyGivesNoWeightInsteadOfHangingTheForm() throws Exception {
        // Wall-clock start, so the test can show the tap ended well inside its own 15-second
        // limit.
        long start = System.currentTimeMillis();
        // the scale connects but never answers; Robolectric interrupts a read still blocked at the timeout
        FormItem item = tapGetWeight(39);

        // Returning within 10 seconds shows the form was not left waiting on the silent scale for
        // the whole timeout.
        org.junit.Assert.assertTrue(System.currentTimeMillis() - start < 10000);
        assertNull(item.getRemoteValue());
        assertEquals("No data recieved from Weighing machine, please try again", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Taps the weight button of number field {@code id}, with Bluetooth on and the scale at the printer address. */
    private FormItem tapGetWeight(int id) throws Exception {
        // Bluetooth must be on, or the helper stops early with a prompt to enable it, as a later
        // test shows.
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The scale is reached at the address kept under the printerAddress setting.
        in.dorsanex.effortplus.dao.SettingsStore.getInstance(context).setSetting("printerAddress", "00:11:22:33:44:55");
        // The static socket is cleared so this tap starts without a socket that an earlier test
        // may have left set.
        AdvancedFormActivity.bluetoothSocket = null;
        FormItem item = item(id, "{}");
        View getWeight = new View(context);
        // This tag makes onViewBound take the weight button's path at once.
        getWeight.setTag("get_weight_button");
        new NumberFieldWidget(context, host, item).onViewBound(getWeight);
        return item;
    }

    @Test
    public void aTimeFieldWithOnlyALocalValueStillOpensItsPicker() throws Exception {
        // A fully set-up activity is needed so that its fragment manager can show the picker
        // dialog.
        org.robolectric.android.controller.ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class);
        screen.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // Replaces the field because the proxy reads activity at call time, so getHostActivity now
        // returns this set-up screen.
        activity = screen.setup().get();
        FormItem item = item(40, "{}");
        // Only a local value, with no remote value, is the case under test.
        item.setLocalValue("5");
        new TimeField(activity, host, item).onViewBound(new View(activity));
        // Lets the fragment transaction commit so that the dialog exists before it is looked up by
        // its tag.
        FormScreensTest.idle();

        org.junit.Assert.assertTrue(((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("timePicker")).getDialog().isShowing());
    }

    @Test
    @Config(application = EffortApplication.class)
    public void anImageFromAProviderThatGivesNoCursorIsRefusedWithAMessage() throws Exception {
        shadowOf((Application) context).grantPermissions(EffortProvider.requiredPermissions);
        FormItem item = item(41, "{}");
        ImageField field = new ImageField(context, host, item);
        View pick = new View(context);
        // The pick tag binds the gallery button, which starts a picker for a result.
        pick.setTag("pick_button");
        field.onViewBound(pick);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

        // no provider answers for this authority, so the query gives no cursor
        field.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.absent/images/7")));
        FormScreensTest.idle();

        // Nothing is stored, and the toast asks the user to pick from another source.
        assertNull(item.getLocalValue());
        assertEquals(context.getString(in.dorsanex.siemens.R.string.pick_from_other_source), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNegativeNumberTypedIntoANumberFieldIsStoredNegative() throws Exception {
        FormItem item = item(42, "{}");
        // Type 1 makes the item a number field for refreshView.
        item.setType(1);
        android.widget.LinearLayout field = new android.widget.LinearLayout(activity);
        // The field's text box is found by its "number_field" tag inside the row passed to
        // refreshView.
        android.widget.EditText typed = new android.widget.EditText(activity);
        typed.setTag("number_field");
        typed.setText("-1,234");
        field.addView(typed);
        // Reading "-1,234" drops the grouping comma and keeps the minus sign, which gives "-1234".
        new NumberFieldWidget(context, host, item).refreshView(field);

        assertEquals("-1234", item.getRemoteValue());
    }

    @Test
    public void aWeightButtonTappedWithBluetoothOffKeepsTheFieldsValue() throws Exception {
        FormItem item = item(43, "{}");
        item.setType(1);
        item.setRemoteValue("12");
        // With the adapter off, the tap must stop before any connection is tried.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        View getWeight = new View(context);
        getWeight.setTag("get_weight_button");
        new NumberFieldWidget(context, host, item).onViewBound(getWeight);

        // The earlier value "12" is kept rather than cleared, and the user is asked to turn
        // Bluetooth on.
        assertEquals("12", item.getRemoteValue());
        assertEquals("Please enable bluetooth", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheNumberPickerWithoutPickingKeepsTheFieldsValue() throws Exception {
        FormItem item = item(44, "{}");
        item.setType(1);
        item.setRemoteValue("7");
        // A cancel under the field's own request code, 44, with no data must leave the earlier
        // value "7" as it was.
        new NumberFieldWidget(context, host, item).onActivityResult(44, Activity.RESULT_CANCELED, null);

        assertEquals("7", item.getRemoteValue());
    }
}
