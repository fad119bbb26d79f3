/*
 * Runs the in-app update screen. onCreate compares the installed version code with the versionCode
 * setting and, when no newer version is stored, shows a toast and finishes. Otherwise it either
 * installs an already downloaded APK that passes DownloadLatestAPKService.isApkValid, after
 * showing full progress, or starts that service to download one. Progress arrives as local
 * broadcasts, which are received only between onStart and onStop, and each one updates the bar and
 * both labels.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;

public class AppUpdateActivity extends BaseActivity {
    private TextView percentText, numberText;
    private ProgressBar progressBar;
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the percentage extra reports 0.
            int progress = intent.getIntExtra("in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_EXTRA", 0);
            showProgress(progress);
        }
    };

    public void showProgress(int progress) {
        progressBar.setProgress(progress);
        // Example: a progress of 42 shows 42/100 and 42%.
        numberText.setText(progress + "/100");
        percentText.setText(progress + "%");
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so the user cannot leave this screen with back while the update
        // runs.
        Toast.makeText(this, "App updating please wait...", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        progressBar = (ProgressBar) findViewById(R.id.apk_download_progress);
        percentText = (TextView) findViewById(R.id.progress_percent);
        numberText = (TextView) findViewById(R.id.progress_number);

        SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        int vCode = AppUtils.getVersionCode(getApplicationContext());

        // An empty versionCode counts as up to date; otherwise it must parse as an int. Example: a
        // stored 13 with an installed 12 takes the update path, while a stored 12 finishes the
        // activity.
        if (TextUtils.isEmpty(settings.getString("versionCode")) || (vCode >= Integer.parseInt(settings.getString("versionCode")))) {
            Toast.makeText(this, "Your app is upto date", Toast.LENGTH_LONG).show();

            this.finish();
        } else {
            File staleApk = new
                    File(AppUtils.getApkDownloadPath(getApplicationContext()));
            // The checksum comes from the latestAPKChecksum setting and falls back to a built-in
            // value when that setting is unset.
            if(DownloadLatestAPKService.isApkValid(getApplicationContext(), SettingsStore.getInstance(getApplicationContext()).getStringOr("latestAPKChecksum", "a7f9b3b78f4fc7b4d0ea95710f0a43e3"))) {
                showProgress(100);
                // Installation runs 3500 ms later on the thread that created the Handler, leaving
                // the full bar visible first.
                Handler handlert = new Handler();
                handlert.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadLatestAPKService.installApk(getApplicationContext());
                    }
                }, 3500);
            }
            else {
                Intent intent = new Intent(this, DownloadLatestAPKService.class);
                DownloadLatestAPKService.startDownload(this, intent);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is registered in onStart and unregistered in onStop, so every registration
        // is paired with exactly one unregistration.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter progressFilter = new IntentFilter(
                "in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_BROADCAST_ACTION");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, progressFilter);
    }
}
