/*
 * Blocks the user with a full-screen progress view while a sync runs, and closes it when the sync
 * or login initialisation finishes. newIntent packs the options that onCreate reads back. A local
 * receiver, registered in onCreate and removed in onDestroy, shows progress messages and finishes
 * the screen on completion, optionally opening the home screen first. Back presses and touches
 * outside the window do not close it.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.siemens.R;

public class SyncInProgressActivity extends AppCompatActivity {

    private boolean canLaunchHome;

    private TextView titleText;
    private TextView progressText;

    /**
     * The extra keys must match those read in onCreate; the title replaces the default text only
     * when it is non-empty.
     */
    public static Intent newIntent(Context context, boolean canLaunchHome, String syncTitle) {
        Intent intent = new Intent(context, SyncInProgressActivity.class);
        intent.putExtra("in.dorsanex.effortplus.EXTRA_CAN_LAUNCH_HOME_SCREEN", canLaunchHome);
        intent.putExtra("in.dorsanex.effortplus.EXTRA_SYNC_TITLE", syncTitle);
        return intent;
    }

    /**
     * Not calling super keeps back from finishing the screen while the sync runs.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Sync is in progress please wait", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole sync so that the progress stays visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The no-title request has to come before setContentView, as the framework requires.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_sync_in_progress);

        titleText = (TextView) findViewById(R.id.titleTv);
        progressText = (TextView) findViewById(R.id.sync_progress_percent);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.dorsanex.effortplus.SYNC_PROCESS");
        intentFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        intentFilter.addAction("loginInitDone");
        // Registered here and unregistered in onDestroy, so messages still arrive while the screen
        // is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);

        canLaunchHome = getIntent().getBooleanExtra("in.dorsanex.effortplus.EXTRA_CAN_LAUNCH_HOME_SCREEN", false);

        if (getIntent().hasExtra("in.dorsanex.effortplus.EXTRA_SYNC_TITLE")) {
            String lastSyncTime = getIntent().getStringExtra("in.dorsanex.effortplus.EXTRA_SYNC_TITLE");
            if (!TextUtils.isEmpty(lastSyncTime)) {
                titleText.setText(lastSyncTime);
            }
        }
    }

    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) || "loginInitDone".equals(intent.getAction())) {

                // Flags NEW_TASK and CLEAR_TASK make home the root of a fresh task, so back cannot
                // return here.
                if (canLaunchHome) {
                    Intent homeIntent = new Intent(context, HomeActivity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(homeIntent);
                }

                // Finishes whether or not home was launched.
                finish();

            } else {

                // Any other registered action, here the progress one, only updates the text when
                // it carries a non-empty msg.
                if (intent.hasExtra("msg")) {

                    String msg = intent.getStringExtra("msg");

                    if (!TextUtils.isEmpty(msg)) {
                        progressText.setText("" + msg);
                    }

                }

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops callbacks from reaching the destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
}
