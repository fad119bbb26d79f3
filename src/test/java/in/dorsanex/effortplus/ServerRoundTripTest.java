package in.dorsanex.effortplus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorsanex.efforttracker.AIDLTrackerService;
import com.dorsanex.efforttracker.IAIDLTrackerService;
import com.google.android.gms.location.LocationResult;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.dao.FieldsDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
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
 * the employee in through SyncService, a sync brings the server's specs and customers down and
 * takes a form filled on the device up, and tracked fixes go up as tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostJobs.class)
public class ServerRoundTripTest {

    private Context context;
    private SettingsStore settings;
    private Server server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostJobs.startProcess(RuntimeEnvironment.getApplication());
        Singletons.reset();
        server = Server.start(Store.load(Paths.get("stubs/server/seed.json")),
                Uri.parse(context.getString(R.string.server_base_url)).getPort());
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
        Map<String, Object> account = server.store().findAccount("empId", 1001);
        server.store().bindDevice(account, "device-A");
        settings.setSetting("employeeId", "1001");
        settings.setSetting("effortToken", (String) account.get("effortToken"));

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
    public void aSignUpMakesTheCompanysAccountForThisDeviceAndOpensProvisioning() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.firstNameEditText)).setText("Meera");
        ((EditText) signUp.findViewById(R.id.lastNameEditText)).setText("Shah");
        ((EditText) signUp.findViewById(R.id.phoneEditText)).setText("9000000009");
        ((EditText) signUp.findViewById(R.id.emailEditText)).setText("meera@example.com");
        ((EditText) signUp.findViewById(R.id.companyNameEditText)).setText("Shah Traders");
        signUp.findViewById(R.id.signupButton).performClick();

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ProvisionActivity.class.getName(), next.getComponent().getClassName());
        Map<String, Object> account = server.store().findAccount("email", "meera@example.com");
        assertEquals("Shah Traders", account.get("companyName"));
        assertEquals(settings.getString("code"), account.get("deviceCode"));
    }

    @Test
    public void aNewerVersionNamedByTheServerIsDownloadedWithItsChecksum() throws Exception {
        Map<String, Object> account = server.store().findAccount("empId", 1001);
        server.store().bindDevice(account, "device-A");
        settings.setSetting("employeeId", "1001");
        settings.setSetting("effortToken", (String) account.get("effortToken"));
        settings.setSetting("versionCode", "2");

        AppUtils.checkAppUpdate(context);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), update.getComponent().getClassName());
        Robolectric.buildActivity(AppUpdateActivity.class, update).setup();
        HostJobs.runQueuedWork();
        assertTrue(new File(AppUtils.getApkDownloadPath(context)).isFile());
        assertTrue(DownloadLatestAPKService.isApkValid(context, settings.getString("latestAPKChecksum")));
    }

    @Test
    public void fixesFromTheTrackReceiversAndTheTrackerAppGoUpAsTracks() throws Exception {
        Map<String, Object> account = server.store().findAccount("empId", 1001);
        server.store().bindDevice(account, "device-A");
        settings.setSetting("employeeId", "1001");
        settings.setSetting("effortToken", (String) account.get("effortToken"));
        sync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(EffortProvider.REQUIRED_PERMISSIONS);

        Location fix = new Location("fused");
        fix.setLatitude(12.9279);
        fix.setLongitude(77.6271);
        new FusedTrackReceiver().onReceive(context, new Intent()
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix))));
        // the tracker app, bound to the service that the manifest exports for it
        assertTrue(context.getPackageManager().getServiceInfo(new ComponentName(context, AIDLTrackerService.class), 0).exported);
        IAIDLTrackerService tracker = (IAIDLTrackerService) Robolectric.buildService(AIDLTrackerService.class).create().get().onBind(new Intent());
        tracker.sendLocation("{\"mProvider\":\"gps\",\"mLatitude\":13.0827,\"mLongitude\":80.2707,\"mAltitude\":0,\"mTime\":"
                + System.currentTimeMillis() + "}");
        assertEquals(2, tracker.getUnsyncedCount());

        Robolectric.buildService(SendTracksService.class).create().get().onHandleWork(new Intent().putExtra("manualSync", true));
        List<Store.Row> tracks = server.store().rows("tracks");
        assertEquals(2, tracks.size());
        assertEquals(12.9279, ((Number) tracks.get(0).json.get("fusedLatitude")).doubleValue(), 1e-6);
        assertEquals(13.0827, ((Number) tracks.get(1).json.get("gpsLatitude")).doubleValue(), 1e-6);
        assertEquals(0, tracker.getUnsyncedCount());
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
