package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.siemens.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Server;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the server stand-in (stubs/server) on server_base_url: the login screen signs
 * the employee in through SyncService, and a sync brings the server's specs and customers down
 * and takes a form filled on the device up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    private Context context;
    private SettingsStore settings;
    private Server server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostJobs.startProcess(RuntimeEnvironment.getApplication());
        Singletons.reset();
        server = Server.start(Store.load(Paths.get("stubs/server/seed.json")), Server.DEFAULT_PORT);
        settings = SettingsStore.getInstance(context);
        settings.setSetting("code", "device-A");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        HostJobs.endProcess(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theLoginScreenIsRefusedAWrongPasswordAndProvisionsTheEmployeeWithTheRightOne() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        signIn(login, "asha.rao@example.com", "not-her-password");
        assertEquals("Incorrect email ID or Password", ((TextView) login.findViewById(R.id.errorTextView)).getText().toString());
        assertTrue(settings.getStringOr("employeeId", "").isEmpty());
        assertNull(server.store().findAccount("empId", 1001).get("deviceCode"));

        signIn(login, "asha.rao@example.com", "asha-pass");
        assertEquals("1001", settings.getString("employeeId"));
        assertEquals("Asha", settings.getString("employeeName"));
        assertEquals("device-A", server.store().findAccount("empId", 1001).get("deviceCode"));
        assertEquals(server.store().findAccount("empId", 1001).get("effortToken"), settings.getString("effortToken"));
        // the login screen opens provisioning as soon as the employee is signed in (loginInitSuccess)
        Intent provision = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            provision = next.hasExtra("isProvisionDone") ? next : provision;
        }
        assertEquals(ProvisionActivity.class.getName(), provision.getComponent().getClassName());
    }

    @Test
    public void aSyncBringsSpecsAndCustomersDownTakesAFormUpAndBringsServerChanges() throws Exception {
        signedIn();

        sync();
        assertEquals("Visit Report", FormSpecDao.getInstance(context).getFormSpecById(501).getTitle());
        assertEquals("Sunrise Traders", CustomerRepository.getInstance(context).getCustomerByRemoteId(7001).getName());

        Form form = new Form();
        form.setFormSpecId(501L);
        form.setTemporary(false);
        form.setDraft(false);
        form.setDirty(true);
        form.setCreationTime(new Date());
        form.setModificationTime(new Date());
        FormRepository.getInstance(context).saveForm(form, false, null);
        FormField remarks = new FormField();
        remarks.setLocalFormId(form.getLocalId());
        remarks.setFormSpecId(501L);
        remarks.setFieldSpecId(5013L);
        remarks.setRemoteValue("Met the owner");
        FieldsDao.getInstance(context).saveField(remarks);

        Map<String, Object> changed = new LinkedHashMap<>(server.store().find("customers", 7002));
        changed.put("customerName", "Lakeview Superstores");
        server.store().put("customers", changed);

        sync();
        List<Store.Row> forms = server.store().rows("forms");
        assertEquals(1, forms.size());
        Map<String, Object> uploaded = forms.get(0).json;
        assertEquals(501L, uploaded.get("formSpecId"));
        assertEquals(1001L, uploaded.get("filledBy"));
        assertEquals(uploaded.get("formId"), FormRepository.getInstance(context).getForm(form.getLocalId()).getRemoteId());
        List<Store.Row> fields = server.store().rows("form_fields");
        assertEquals(1, fields.size());
        assertEquals("Met the owner", fields.get(0).json.get("fieldValue"));
        assertEquals(5013L, fields.get(0).json.get("fieldSpecId"));
        assertEquals("Lakeview Superstores", CustomerRepository.getInstance(context).getCustomerByRemoteId(7002).getName());
    }

    @Test
    public void aFormIsFetchedFromTheServerByItsIdStoredAndOpened() throws Exception {
        signedIn();
        sync();
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("formId", 100900L);
        form.put("formSpecId", 501L);
        form.put("filledBy", 1002L);
        form.put("draftForm", 0);
        form.put("createdTime", "2024-02-01T10:00:00Z");
        form.put("modifiedTime", "2024-02-01T10:00:00Z");
        server.store().put("forms", form);
        Map<String, Object> remarks = new LinkedHashMap<>();
        remarks.put("formId", 100900L);
        remarks.put("formSpecId", 501L);
        remarks.put("fieldSpecId", 5013L);
        remarks.put("fieldValue", "Fetched remarks");
        server.store().put("form_fields", remarks);

        FetchFormActivity fetch = Robolectric.buildActivity(FetchFormActivity.class, FetchFormActivity.createIntent(context, 100900L)).setup().get();
        for (int i = 0; i < 50 && !fetch.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Form fetched = FormRepository.getInstance(context).getFormByRemoteId(100900L);
        assertEquals("Fetched remarks", FieldsDao.getInstance(context).getFieldsForForm(fetched.getLocalId()).get(0).getRemoteValue());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdvancedFormActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals((long) fetched.getLocalId(), opened.getLongExtra("localFormId", 0));

        // an id the server has no form for is refused
        fetch = Robolectric.buildActivity(FetchFormActivity.class, FetchFormActivity.createIntent(context, 100999L)).setup().get();
        for (int i = 0; i < 50 && !fetch.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Form not found. Please give valid form ID.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOnlineFormIsCommittedOnTheServerAfterItsSyncAndTheScreenReturnsToTheForm() throws Exception {
        signedIn();
        sync();
        Form form = new Form();
        form.setFormSpecId(501L);
        form.setRemoteId(100950L);
        form.setCommitted(false);
        form.setTemporary(false);
        form.setCreationTime(new Date());
        form.setModificationTime(new Date());
        FormRepository.getInstance(context).saveForm(form, false, null);
        Map<String, Object> uploaded = new LinkedHashMap<>();
        uploaded.put("formId", 100950L);
        uploaded.put("formSpecId", 501L);
        uploaded.put("filledBy", 1001L);
        server.store().put("forms", uploaded);

        OnlineFormCommitActivity commit = Robolectric.buildActivity(OnlineFormCommitActivity.class,
                OnlineFormCommitActivity.createIntent(context, form.getLocalId(), null)).setup().get();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("in.dorsanex.effortplus.SYNC_DONE"));
        for (int i = 0; i < 50 && !commit.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(commit).getResultCode());
        assertTrue(FormRepository.getInstance(context).getForm(form.getLocalId()).getCommitted());
        assertEquals(true, server.store().find("forms", 100950L).get("commited"));
    }

    private void signedIn() {
        Map<String, Object> account = server.store().findAccount("empId", 1001);
        server.store().bindDevice(account, "device-A");
        settings.setSetting("employeeId", "1001");
        settings.setSetting("effortToken", (String) account.get("effortToken"));
    }

    private void signIn(LoginActivity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
        awaitSync();
    }

    private void sync() throws Exception {
        assertTrue(AppUtils.startSync(context, false, true, "ServerRoundTripTest"));
        awaitSync();
    }

    /** Runs the main looper until the queued SyncService work has finished, then once more. */
    private void awaitSync() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncService.TAG).get();
            boolean done = !works.isEmpty();
            for (WorkInfo work : works) {
                done &= work.getState().isFinished();
            }
            if (done) {
                break;
            }
            assertTrue("sync still running", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
