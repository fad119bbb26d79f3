/*
 * Shows a progress screen while a sync or a debug-info send runs, and closes it when that work
 * reports completion. onCreate sets the heading and text from the launch extras and registers
 * SyncEventReceiver for the local sync broadcasts. It starts a sync only when no debug-info mode
 * is requested. The receiver updates the message text, finishes the screen once the sync or send
 * is done, and runs upload cleanup when no files remain pending. onPause unregisters the receiver
 * and onResume registers it again. Because broadcasts can be missed while paused, onResume closes
 * the screen if nothing is still running.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class SyncProgressActivity extends AppCompatActivity {
	private TextView progressTextView;
	Context context;
	Bundle extras;
	private TextView headingTextView;
	private Button cancelButton;
    private SettingsStore prefs;
	private SyncEventReceiver receiver = new SyncEventReceiver();
	/**
	 * Counts handled SYNC_DONE broadcasts, so AppUtils.onSyncDone runs at most once for each
	 * activity instance even if SYNC_DONE arrives twice.
	 */
	int syncDoneCount;
	/**
	 * Starts true, so the first onResume after onCreate skips the "is anything still running"
	 * check; onPause sets it to false.
	 */
	boolean resumed = true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not finish this screen.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
		context = this;
		getApplicationContext();
        syncDoneCount = 0;
        extras = getIntent().getExtras();

		setContentView(R.layout.activity_sync_progress);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressTextView = (TextView) findViewById(R.id.time_remaining_text_view);
		headingTextView = (TextView) findViewById(R.id.syncHeading);

		// getInt returns 0 when the key is absent, so a launch without isReportDebugInfo keeps the
		// layout's default sync texts. Value 3 shows the local-save text; values 1 and 2 show the
		// sending text.
		if(extras != null && extras.getInt("isReportDebugInfo") ==3){
            headingTextView.setText("Debug Info");
			progressTextView.setText("Saving files locally..");
        }else if(extras != null && ( extras.getInt("isReportDebugInfo") ==2 || extras.getInt("isReportDebugInfo") ==1)){
            headingTextView.setText("Debug Info");
            progressTextView.setText("Sending debug info..");
        }

        prefs = SettingsStore.getInstance(getApplicationContext());
		cancelButton = (Button) findViewById(R.id.cancel_button);

        if(extras != null && extras.getBoolean("fromAppExit",false)){
            cancelButton.setText("Cancel Sync & Exit");
        }else{
            cancelButton.setText("Cancel");
        }
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // In mode 1, Cancel only closes the screen and leaves any running sync work alone;
                // every other launch also cancels the sync.
                if(extras == null || extras.getInt("isReportDebugInfo") != 1){
                    cancelSyncWork();
                }
				cancelAndFinish();

			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("in.dorsanex.effortplus.SYNC_PROCESS");
		filter.addAction("in.dorsanex.effortplus.SYNC_DONE");
		filter.addAction("in.dorsanex.effortplus.DEBUG_INFO_SENT");
		filter.addAction("in.dorsanex.effortplus.UPLOADING_FILES");
		filter.addAction("in.dorsanex.effortplus.UPLOADING_FILES_DONE");
		// onResume drops this registration before registering again, so the receiver is
		// registered once; one unregister in onPause is enough to remove it.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Starts a sync only in plain sync mode, that is with no extras or an isReportDebugInfo
        // other than 1, 2 or 3 (for example 0 when absent). The debug modes rely on work started
        // by the caller.
        if(extras == null || ( extras.getInt("isReportDebugInfo") != 1 && extras.getInt("isReportDebugInfo") != 2 && extras.getInt("isReportDebugInfo") != 3)){
            AppUtils.startSync(getApplicationContext());
        }
	}

    /**
     * Acts only when a sync is reported running. It cancels all WorkManager work tagged
     * SyncService.TAG and blanks syncStartedAtMillis, so the sync no longer counts as started.
     */
    private void cancelSyncWork() {
        if(AppUtils.isSyncRunning(getApplicationContext())){
            WorkManager.getInstance().cancelAllWorkByTag(SyncService.TAG);
            prefs.setValue("syncStartedAtMillis", "");
        }
    }

    class SyncEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				if ("in.dorsanex.effortplus.UPLOADING_FILES_DONE".equals(intent.getAction())) {
					FormFileRepository formFileDao = FormFileRepository.getInstance(context);
					SectionFileStore sectionFileDao = SectionFileStore.getInstance(context);
					// Calls the upload-done handler only when neither the form-file nor the
					// section-file store has a pending file for the current user. An
					// UPLOADING_FILES_DONE that arrives while files remain is ignored.
					if (formFileDao.findPendingFile(AppUtils.getUserId(context)) == null && sectionFileDao.findPendingFile(AppUtils.getUserId(context)) == null ) {
						boolean fromAppExit = extras != null && extras.getBoolean("fromAppExit",false);
						AppUtils.handleFileUploadsDone(context,fromAppExit,false,"SyncProgressAct");
					}
				}

				// Both SYNC_DONE and DEBUG_INFO_SENT close the screen with RESULT_OK. Only
				// SYNC_DONE runs the sync-done hook.
				if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) || "in.dorsanex.effortplus.DEBUG_INFO_SENT".equals(intent.getAction())) {
					if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) ) {
					    if(syncDoneCount == 0){
                            AppUtils.onSyncDone(context);
                            syncDoneCount++;
                        }
                    }
					finishWithResult(RESULT_OK);

				}

				// Runs for every received action, including the ones that just finished the
				// screen. Any non-empty "msg" extra replaces the progress text, and an empty or
				// null message keeps the old one.
				if (intent.hasExtra("msg")) {
					String smsMessage = intent.getStringExtra("msg");
					if (!TextUtils.isEmpty(smsMessage)) {
						progressTextView.setText(smsMessage);
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Returns the launch's isReportDebugInfo and fromAppExit values in the result, so the caller
	 * can tell which mode ended and whether the app should exit.
	 */
	private void finishWithResult(int resultCode) {
	    Intent result = new Intent();
	    if (extras != null) {
	        result.putExtra("forDebugInfo", extras.getInt("isReportDebugInfo"));
	        result.putExtra("fromAppExit", extras.getBoolean("fromAppExit",false));
        }
		setResult(resultCode, result);
		finish();
	}

	/**
	 * Used by the Cancel button and the home button. It reports RESULT_OK, the same code as a
	 * completed sync, so only the echoed extras describe the run.
	 */
	public void cancelAndFinish()
	{
		finishWithResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				cancelAndFinish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	

	@Override
	public void onBackPressed()
	{
		// back is ignored while the sync screen is shown
	}
	
	@Override
	protected void onPause()
	{
		 super.onPause();
		Log.d("SyncProgressActivity","Inside SyncProcessActivity Pause");
		EffortApplication.activityPaused(this);
		// Marks that a pause happened, so the next onResume runs its completion check.
		resumed = false;
		try{
			// Unregistering a receiver that is not registered throws IllegalArgumentException, so
			// that case is caught and ignored.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		}catch(IllegalArgumentException e){

		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		EffortApplication.activityResumed(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("in.dorsanex.effortplus.SYNC_PROCESS");
		filter.addAction("in.dorsanex.effortplus.SYNC_DONE");
		filter.addAction("in.dorsanex.effortplus.DEBUG_INFO_SENT");
		filter.addAction("in.dorsanex.effortplus.UPLOADING_FILES");
		filter.addAction("in.dorsanex.effortplus.UPLOADING_FILES_DONE");
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Receivers are unregistered while paused, so a SYNC_DONE sent then is never delivered. In
		// plain sync mode the screen therefore closes itself when no sync and neither background
		// file service is running.
		if(resumed == false) {
			if (extras == null || extras.getInt("isReportDebugInfo") == 0) {
				if (!AppUtils.isSyncRunning(this)
						&& !AppUtils.isServiceRunning(this,"BackgroundFileTransferService")
								&& !AppUtils.isServiceRunning(this,"BackgroundFileEditService")) {
					finish();
				}
			}
		}
	}
}
