/*
 * Follows an online form through file upload and sync in a dialog-styled screen, then asks the
 * server to commit or roll it back. onCreate reads the extras packed by createIntent and registers
 * CommitStatusReceiver for local upload and sync broadcasts. On SYNC_DONE, resubmitIfUnsent starts
 * a CommitTask for a form that has a remote id but is not committed yet; otherwise another sync is
 * started. CommitTask calls the commit endpoint off the main thread, then updates FormRepository
 * and finishes with RESULT_OK, or falls back to the retry and cancel dialogs.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OnlineFormCommitActivity extends AppCompatActivity implements
        Runnable {

    private Context context;
    private TextView progressTextView;
    /**
     * Read from the "local_form_id" extra and 0 when that extra is absent; every repository lookup
     * uses it, while CommitTask's own id goes into the server URL.
     */
    private Long localFormId;
    private CommitStatusReceiver receiver;
    private FormRepository formRepository;
    private FormFileRepository fileRepository;
    private SectionFileStore mediaRepository;
    private SettingsStore prefs;
    /**
     * Stays null when the caller passed no ids, and in that case a successful commit marks nothing
     * as processed.
     */
    private String formIdsToMarkProcessed;
    /**
     * Only the confirmation dialog is kept here, so dismissDialog closes that one and not the
     * retry or cancel dialogs, which are held in local variables.
     */
    private AlertDialog dialog;
    private Button cancelButton;

    @Override
    public void run() {

    }

    /**
     * Gets only the broadcasts sent through LocalBroadcastManager for the six actions registered
     * in onCreate; any exception while handling one is dropped, so a failed lookup leaves the
     * screen unchanged.
     */
    public class CommitStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // The summed counts with the flag false are used as the total and those with true
                // as the completed number, across both the form files and the section files of
                // this form; both are recounted on every broadcast.
                long total = fileRepository.countFormFiles(localFormId, false)
                        + mediaRepository.countSectionFiles(localFormId, false);
                long completed = fileRepository.countFormFiles(localFormId,
                        true) + mediaRepository.countSectionFiles(localFormId, true);

                String action = intent.getAction();
                if ("in.dorsanex.effortplus.MEDIA_UPLOAD_START"
                        .equalsIgnoreCase(action)) {
                    // With 2 of 5 files done the text reads "Uploading file 3 of 5", because the
                    // +1 names the file that is now starting.
                    progressTextView.setText("Uploading file "
                            + (completed + 1) + " of " + total);
                }
                else if ("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR"
                        .equalsIgnoreCase(action)) {
                    // Error broadcasts without an "error" extra are ignored.
                    if (intent.hasExtra("error")) {
                        Form form = formRepository.getForm(localFormId);
                        if (form != null) {
                            form.setHasError(true);
                            // When preserveDate is true the form's own date becomes its modified
                            // date; otherwise the current time is used, and a null preserveDate
                            // counts as false.
                            if (form != null && form.getPreserveDate() != null && form.getPreserveDate()) {
                                form.setModifiedDate(form.getDate());
                            }
                            else {
                                form.setModifiedDate(new Date());
                            }
                            formRepository.updateForm(form, false, null);
                        }
                        String error = intent.getStringExtra("error");
                        Toast.makeText(getApplicationContext(), error,
                                Toast.LENGTH_SHORT).show();
                        // RESULT_OK is returned even after an upload error; the error flag saved
                        // on the form is what records the failure.
                        OnlineFormCommitActivity.this.setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                else if ("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE"
                        .equalsIgnoreCase(action)
                        || "in.dorsanex.effortplus.FILE_EDIT_FINALIZED".equalsIgnoreCase(action)) {

                    // FILE_EDIT_FINALIZED changes nothing here; the text switches only once the
                    // last upload finishes, for example completed 5 of total 5.
                    if ("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE"
                            .equalsIgnoreCase(action)
                            && total == completed) {
                        progressTextView.setText("Processing please wait...");
                    }
                }
                else if ("in.dorsanex.effortplus.SYNC_DONE".equalsIgnoreCase(action)) {

                    // resubmitIfUnsent returns false when there is nothing it can commit yet, so a
                    // new sync is started to keep the upload going.
                    if (!resubmitIfUnsent()) {
                        boolean fromSync = true;
                        AppUtils.startSync(getApplicationContext(), false,
                                fromSync, "OnlineFormCommitActivity");

                    }
                }
                else {
                    // Among the registered actions only LOCATION_FINALIZED reaches this branch,
                    // and a sync is requested only while this form still has unsynced data.
                    if (formRepository.hasUnsyncedForms(localFormId)) {
                        AppUtils.requestSync(getApplicationContext(),
                                "ReadyToSubmtInOnlineFormCommitAct");
                    }
                }
            }
            catch (Exception ignored) {

            }
        }
    }

    /**
     * The Ok button here only finishes with RESULT_CANCELED. The Cancel button keeps the screen
     * open and, when the network is up, tries the commit again.
     */
    public void showCancelConfirmation() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Form will be deleted if you click on ok");
            builder.setMessage("Do you want to stop processing? this may result in form deletion");

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    OnlineFormCommitActivity.this.setResult(RESULT_CANCELED);
                    finish();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        resubmitIfUnsent();
                    }
                }
            });

            dialog = builder.create();
            dialog.show();
        }catch (Exception e){

        }
    }

    /**
     * Reached only from the retry dialog when there is no network. OK clears the committed flag of
     * the local form and closes without setting a result, which Android reports as
     * RESULT_CANCELED. Cancel goes back to the retry dialog, so the two dialogs alternate until
     * the user picks a path.
     */
    public void showCancelDialog(final long formId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(
                    R.string.cancel_online_form));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    formRepository.setCommitted(localFormId, false);
                    finish();

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showRetryDialog(formId);

                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Retry asks the server to commit (mode 1), while Cancel asks it to roll back (mode 0) when
     * the network is up and otherwise moves to the cancel dialog.
     */
    public void showRetryDialog(final long formId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.try_again));
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new CommitTask(formId, 1).execute();

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        new CommitTask(formId, 0).execute();
                    } else {
                        showCancelDialog(formId);
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Builds <base>/service/onlineForm/commit/<formId> plus the common query params from AppUtils,
     * the employee id and the mode; formId is the id sent to the server, which resubmitIfUnsent
     * takes from the form's remote id.
     */
    private String buildCommitUrl(long formId, int commitOrRollback) {
        Uri.Builder commitUri = Uri.parse(getString(R.string.server_base_url))
                .buildUpon();
        commitUri.appendEncodedPath("service/onlineForm/commit/" + formId);
        AppUtils.addCommonQueryParams(getApplicationContext(),
                commitUri, true);

        commitUri.appendQueryParameter("empId",
                String.valueOf(prefs.getEmployeeId()));
        // 0 rollback, 1 commit
        commitUri.appendQueryParameter("commitOrRollback",
                commitOrRollback + "");

        return commitUri.build().toString();
    }


    private class CommitTask extends AsyncTask<Void, Void, Void> {
        /**
         * failed and errored are set together in every catch block, and onPostExecute treats
         * either one as a failure.
         */
        boolean failed = false;
        boolean errored = false;
        boolean committed = false;
        private long formId;
        private int mode;

        public CommitTask(long formId, int mode) {

            this.formId = formId;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            progressTextView.setText("Committing...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String urlString = buildCommitUrl(formId, mode);
                urlString = AppUtils.prepareUrl(urlString, "");
                // Returning here sets no flag, so onPostExecute takes the success path with
                // committed still false and records the form as not committed.
                if (urlString == null) {
                    return null;
                }
                ApiResponseDao responseDao = ApiResponseDao.getInstance(getApplicationContext());
                // The URL and then the raw response are saved before parsing, so a body that fails
                // to parse is still stored.
                responseDao.saveResponse("forms_commit_url", urlString);
                okhttp3.OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
                okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                requestBuilder.url(urlString);

                String jsonString = client.newCall(requestBuilder.build()).execute().body().string();

                responseDao.saveResponse("forms_commit_response", jsonString);
                // nextValue returns the top-level JSON value; only an object is read, and an array
                // or a bare value leaves committed false without marking a failure.
                Object commitResponse = new JSONTokener(jsonString).nextValue();

                if (commitResponse instanceof JSONObject) {

                    JSONObject commitResponseJson = (JSONObject) commitResponse;
                    // A missing "commited" key also leaves committed false.
                    if (commitResponseJson.has("commited")) {
                        committed = commitResponseJson.getBoolean("commited");
                    }

                } else {
                    AppUtils.showMessage(OnlineFormCommitActivity.this, "Received unexpected response from the cloud.", 1);
                }
            } catch (MalformedURLException e) {
                errored = true;
                failed = true;
                AppUtils.showMessage(OnlineFormCommitActivity.this, "Bad URL: " + e.toString(), 1);
            } catch (IOException e) {
                errored = true;
                failed = true;
                AppUtils.showMessage(OnlineFormCommitActivity.this, "Fetch failed due to network error.", 1);
            } catch (JSONException e) {
                errored = true;
                failed = true;
                AppUtils.showMessage(OnlineFormCommitActivity.this, "Failed to parse JSON response: " + e.toString(), 1);
            } catch (Exception e) {
                errored = true;
                failed = true;
                AppUtils.showMessage(OnlineFormCommitActivity.this, "Failed to parse JSON response: " + e.toString(), 1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Any failure keeps the activity open and offers the retry dialog instead of
                // finishing.
                if (failed || errored) {
                    showRetryDialog(formId);
                } else {
                    // The form is looked up by the local id, not by the id that was sent to the
                    // server.
                    Form form = formRepository.getForm(localFormId);
                    if (committed) {
                        form.setHasError(false);
                        form.setCompleted(true);
                        formRepository.updateForm(form, false, null);
                        formRepository.setCommitted(form.getLocalId(),
                                true);
                        if (formIdsToMarkProcessed != null) {
                            formRepository.markProcessed(formIdsToMarkProcessed, true);

                        }
                        // A rollback request (mode 0) that the server answers with committed true
                        // means the form was already committed; it is saved as committed anyway,
                        // and the user is told it cannot be cancelled.
                        if (mode == 0) {

                            Toast.makeText(
                                    getApplicationContext(),
                                    "Already commited at server can not cancel at this time.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        formRepository.setCommitted(form.getLocalId(),
                                false);
                        // committed false is the expected answer to a rollback, hence "Deleted
                        // from server" for mode 0; for mode 1 it means the commit did not take
                        // effect.
                        if (mode == 1) {
                            Toast.makeText(getApplicationContext(),
                                    "not committed at server.",
                                    Toast.LENGTH_SHORT).show();
                        } else if (mode == 0) {
                            Toast.makeText(getApplicationContext(),
                                    "Deleted from server",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                    dismissDialog();
                    OnlineFormCommitActivity.this.setResult(RESULT_OK);
                    finish();
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * The extra keys must match the ones onCreate reads, and the processed-ids extra is left out
     * when it is null.
     */
    public static Intent createIntent(Context context, long localFormId,
                                      String formIdsToMarkProcessed) {

        Intent intent = new Intent(context, OnlineFormCommitActivity.class);
        intent.putExtra("local_form_id", localFormId);
        if (formIdsToMarkProcessed != null) {
            intent.putExtra("form_ids_to_marked_as_processed", formIdsToMarkProcessed);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        this.supportRequestWindowFeature(1);

        if (Build.VERSION.SDK_INT >= 11) {

            // Stops a tap outside the dialog-styled window from closing the screen in the middle
            // of a commit.
            this.setFinishOnTouchOutside(false);
        }

        this.setTheme(R.style.Theme_AppCompat_Light_Dialog);
        this.setContentView(R.layout.activity_online_form_commit);

        context = OnlineFormCommitActivity.this;
        prefs = SettingsStore.getInstance(getApplicationContext());
        formRepository = FormRepository.getInstance(
                getApplicationContext());
        fileRepository = FormFileRepository
                .getInstance(getApplicationContext());
        mediaRepository = SectionFileStore.getInstance(getApplicationContext());

        SyncService.sendEnabled = true;
        progressTextView = (TextView) findViewById(R.id.progress_text_view);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showCancelConfirmation();
            }
        });

        this.localFormId = IntentExtras.getLong(getIntent(),
                "local_form_id", 0L);

        this.formIdsToMarkProcessed = getIntent()
                .getStringExtra(
                        "form_ids_to_marked_as_processed");
        SyncService.sendEnabled = true;
        this.receiver = new CommitStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE");
        filter.addAction("in.dorsanex.effortplus.LOCATION_FINALIZED");
        filter.addAction("in.dorsanex.effortplus.FILE_EDIT_FINALIZED");
        filter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR");
        filter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_START");
        filter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        // Registered against this activity's context and removed again in onDestroy, so updates
        // stop once the screen is gone.
        androidx.localbroadcastmanager.content.LocalBroadcastManager
                .getInstance(context).registerReceiver(this.receiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.receiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(this.receiver);

        }
    }

    /**
     * Clears the field only when the dialog was showing, and any error while dismissing it is
     * ignored.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        } catch (Throwable ignore) {
        }
    }


    /**
     * Returns true only when the form exists, has a remote id and its committed flag is present
     * and false; in that case a commit task (mode 1) is started with the remote id. Every other
     * case, including a null committed flag, returns false without starting anything.
     */
    private boolean resubmitIfUnsent() {
        boolean submitted = true;
        Form form = formRepository.getForm(localFormId);
        if (form != null) {
            if (form.getRemoteId() != null) {
                if (form.getCommitted() != null) {
                    if (!form.getCommitted()) {
                        new CommitTask(form.getRemoteId(), 1).execute();
                    } else {
                        submitted = false;
                    }
                } else {
                    submitted = false;
                }
            } else {
                submitted = false;
            }
        } else {
            submitted = false;
        }
        return submitted;

    }

}
