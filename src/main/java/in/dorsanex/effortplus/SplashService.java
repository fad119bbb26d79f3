package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Startup work of a provisioned device, off the UI thread: opens the app's database (creating
 * or upgrading it) and then tells SplashActivity, through ACTION_SPLASH_DONE, that the home
 * screen can open.
 */
public class SplashService extends JobIntentService {

    public static final String ACTION_SPLASH_DONE = "in.dorsanex.effortplus.ACTION_SPLASH_DONE";

    /**
     * Helper method to enqueue work for this service.
     */
    static void enqueueWork(Context context, Intent intent) {
        // Job id 1009 must stay the same for every enqueue of this service.
        JobIntentService.enqueueWork(context, SplashService.class, 1009, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        DatabaseManager.getInstance(getApplicationContext()).getDatabase();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_SPLASH_DONE));
    }
}
