package in.dorsanex.effortplus;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system that Robolectric leaves out for JobIntentService: keeps the
 * work that the app enqueues, and runs it in its service as the system's job would.
 * Use with {@code @Config(shadows = HostJobs.class)}.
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

    /** Runs the queued work, and the work that it queues, then lets the main looper catch up. */
    public static void runQueuedWork() throws Exception {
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
