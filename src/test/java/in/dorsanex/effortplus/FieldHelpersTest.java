package in.dorsanex.effortplus;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import in.dorsanex.effortplus.model.FieldSpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Form field helpers of the types 34 (meter reading), 33 (register number), 18 (form reference)
 * and 38 (customer type): what they start to get a value, and how a value is stored and shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FieldHelpersTest {

    private Context context;
    private AppCompatActivity activity;
    private FieldSpec spec;
    private FormController host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset();
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // The form screen that hosts the helpers; only what they ask of it answers.
        host = (FormController) Proxy.newProxyInstance(FormController.class.getClassLoader(), new Class<?>[]{FormController.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getEntity":
                            return spec;
                        case "getHostActivity":
                            return activity;
                        case "getApplicationContext":
                        case "getContext":
                            return context;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
                    }
                });
    }

    private FormItem item(int viewId, String specJson) throws Exception {
        spec = FieldSpec.fromJson(new JSONObject(specJson), context);
        FormItem item = new FormItem();
        item.setFieldSpecId(1L);
        item.setViewId(viewId);
        return item;
    }

    @Test
    public void theMeterReaderReadsANumberWithTheSpecsDecimalsAndTheRegisterReaderText() throws Exception {
        new MeterReadingField(context, host, item(31, "{\"decimalValueLimit\":2}")).onViewBound(null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(31, started.requestCode);
        assertEquals("numeric", started.intent.getStringExtra("type"));
        assertEquals(2, started.intent.getIntExtra("numberOfDecimals", -1));

        new MeterReadingField(context, host, item(32, "{\"decimalValueLimit\":-1}")).onViewBound(null);
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("numberOfDecimals", -1));

        new ScanRegisterNumberWidget(context, host, item(33, "{}")).onViewBound(null);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(33, started.requestCode);
        assertEquals("text", started.intent.getStringExtra("type"));
    }

    @Test
    public void aFormReferencePicksASubmissionOfTheFormItNames() throws Exception {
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
        EffortDatabaseHelper.getInstance(context).getWritableDatabase().insertOrThrow("customer_types", null, type);
        FormItem item = item(35, "{}");
        LookupProvider field = new LookupProvider(context, host, item);

        assertEquals("3", field.toStoredValue("Retail"));
        assertNull(field.toStoredValue(""));
        item.setRemoteValue("3");
        assertEquals("Retail", field.getValue());
    }
}
