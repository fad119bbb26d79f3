package in.dorsanex.effortplus;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.eclipse.paho.android.service.MqttService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system that Robolectric leaves out for JobIntentService: keeps the
 * work that the app enqueues, and runs it in its service as the system's job would (use with
 * {@code @Config(shadows = HostJobs.class)}); and what the system and the build give the app's
 * process for WorkManager (SyncService), Firebase and the bound MqttService (startProcess).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Object[]> queued = new ArrayList<>();

    @Resetter
    public static void clear() {
        queued.clear();
    }

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        queued.add(new Object[]{job, work});
        return super.enqueue(job, work);
    }

    /**
     * The app's own process, as the system starts it for the test's Application: its name, which
     * the package parser gives the app (else WorkManager takes it for a secondary process and never
     * runs work), and a WorkManager of this Application (the sandbox keeps an earlier test's, as
     * androidx.startup initializes once).
     */
    public static void startProcess(Application app) throws Exception {
        app.getApplicationInfo().processName = app.getPackageName();
        // a new process syncs: a form screen of an earlier test may have turned it off
        SyncService.sendEnabled = true;
        // nor keeps the JobIntentService enqueuers (and their JobScheduler) of an earlier test's process
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        if (WorkManagerImpl.getInstance() != null && WorkManagerImpl.getInstance().getApplicationContext() != app) {
            newWorkManager(app);
        }
        // Firebase, whose FirebaseInitProvider the system starts with the process (Robolectric
        // starts a provider only when it is first asked for)
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // the declared MqttService, which the system binds (Robolectric hands a null binder)
        MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setClassName(app, MqttService.class.getName()),
                new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
    }

    /**
     * Ends the process that startProcess began: its work is cancelled, and WorkManager is again
     * that of a process that runs none, so no sync of it runs into the tests after it.
     */
    public static void endProcess(Application app) throws Exception {
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        app.getApplicationInfo().processName = null;
        newWorkManager(app);
    }

    private static void newWorkManager(Application app) throws Exception {
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    /**
     * Runs the queued work, and the work that it queues, then lets the main looper catch up; the
     * sync (WorkManager runs it on its own threads) is awaited, the main looper running meanwhile.
     */
    public static void runQueuedWork() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        boolean running = true;
        while (running && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            running = false;
            for (WorkInfo work : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork(SyncService.TAG).get()) {
                running |= !work.getState().isFinished();
            }
            Thread.sleep(running ? 100 : 0);
        }
        while (!queued.isEmpty()) {
            Object[] next = queued.remove(0);
            Class<?> serviceClass = Class.forName(((JobInfo) next[0]).getService().getClassName());
            Object service = Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class)).create().get();
            Method onHandleWork = serviceClass.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, ((JobWorkItem) next[1]).getIntent());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
