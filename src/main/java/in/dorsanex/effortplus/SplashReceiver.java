/*
 * Waits for one broadcast while the splash screen is showing. It then finishes the splash activity
 * and opens HomeActivity on the screen named by the "defaultAppScreen" setting. Afterwards it
 * unregisters itself from LocalBroadcastManager, so registration there yields a single handling.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import in.dorsanex.effortplus.dao.SettingsStore;

public class SplashReceiver extends BroadcastReceiver {

    private SplashActivity activity;

    public SplashReceiver(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.finish();

        SettingsStore settingsStore = SettingsStore.getInstance(context.getApplicationContext());
        String defaultScreen = settingsStore.getString("defaultAppScreen");

        Intent homeActivityIntent = new Intent(context, HomeActivity.class);
        homeActivityIntent.putExtra("navigationScreen", defaultScreen);
        int sdkVersion = Build.VERSION.SDK_INT;
        // API levels 24 to 27 get SINGLE_TOP and all others get NEW_TASK. setFlags replaces any
        // flags already on the intent.
        if(sdkVersion > 23 && sdkVersion < 28){
            homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }else{
            homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(homeActivityIntent);
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // Ignore failure to unregister.
        }
    }
}
