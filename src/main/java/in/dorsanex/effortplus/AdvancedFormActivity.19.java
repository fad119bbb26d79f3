/*
 * Runs an Android form screen along with its broadcast receivers and background tasks.
 * FormDetailsTask fetches the details of the current local form from the server, records the URL,
 * request and response through ApiResponseDao, and caches the details through FormCache. Its
 * UI-thread step then clears the form container and either shows a loading dialog or schedules a
 * reload. RemoteFieldsTask runs a prepared request and hands any JSON object it returns to
 * applyRemoteValues. The download receivers forward per-field progress and react once the last
 * pending download ends. localFormId, activityId, progressBars and the dialogs are state shared by
 * the inner classes and the activity.
 */
package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SectionFieldStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.effortplus.WorkSyncListener;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormSpecDataSource;
import in.dorsanex.effortplus.model.MediaValue;
import in.dorsanex.siemens.R;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2, WorkSyncListener {

    private LinearLayout formContainer;
    private Context context;
    private ConcurrentHashMap<String, Object> valueCache;
    private String formName;
    private ViewMode editMode;
    private int activeTabIndex;
    /**
     * Checked through FieldSpecExtraStore.hasStaticFields after details load to decide between a
     * loading dialog and an immediate reload.
     */
    private long formId;
    private Boolean cardViewStyle;
    private FormRepository formDao;
    private ArrayList<Dialog> registeredDialogs;
    private Handler handler;
    private Long actionSpecId2;
    private Long customerId;
    /**
     * FormDetailsTask sets this in the background to the form's remote id, then uses it on the UI
     * thread to look up localFormId again.
     */
    private Long activityId;
    /**
     * Identifies the form whose details are fetched. It is also compared with downloaded media ids
     * to decide whether the form must reload.
     */
    private Long localFormId;
    private DatabaseWrapper dbTransaction;

    Menu optionsMenu;

    private SettingsStore preferences;

    private Long draftFormId;

    private int pageCount;
    private SectionFieldStore assignmentStore;
    /**
     * Set to true when FormDetailsTask finishes, whether the fetch succeeded, failed or stopped
     * early.
     */
    private boolean formDetailsLoaded = false;
    private ProgressDialog progressDialog;
    List<Double> amounts = new ArrayList<>();
    private EntityDao actionHandler;
    private long lastSyncTime;
    private boolean isSyncing = false;
    /**
     * Progress bars keyed by field spec id. DownloadReceiver removes an entry after forwarding a
     * percentage for that field.
     */
    HashMap<Long, ProgressBar> progressBars = new HashMap<>();


    private Double lastValue;

    private FieldOptions approvalOptions;


    private boolean isSyncing2 = false;
    HashMap<Long, Long> fieldIdMapping;

    /**
     * SyncDoneReceiver sets this to null after dismissing it, so later SYNC_DONE broadcasts have
     * no dialog to act on.
     */
    private ProgressDialog syncWaitDialog;


    WorkSyncListener listener;
    /**
     * Reacts only to "download_progress" broadcasts that carry a percentage. Bundle.getLong yields
     * 0 for fieldSpecId when that extra is missing.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")){
                onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
            }
        }
    }

    /**
     * Handles "download" broadcasts, which can carry a progress percentage, a finished file's
     * localId, or both.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FormFileRepository formFileRepository = FormFileRepository.getInstance(getApplicationContext());
            SectionFileStore sectionFileStore = SectionFileStore.getInstance(getApplicationContext());
            if(intent.getAction().equalsIgnoreCase("download")) {
                if(intent.hasExtra("percentage")){
                    onDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                    // The entry is dropped only after onDownloadProgress has received the
                    // percentage, so that call can still reach the bar.
                    if(progressBars.containsKey(intent.getExtras().getLong("fieldSpecId"))){
                        progressBars.remove(intent.getExtras().getLong("fieldSpecId"));
                    }
                }
                if(intent.hasExtra("localId")){
                    // A missing extra gives 0, which is then looked up like any other id.
                    Long localId = intent.getLongExtra("localId", 0L);
                    MediaValue mediaValue = formFileRepository.getFormFileById(localId);
                    List<MediaValue> mediaValueList = formFileRepository.getPendingDownloadsForForm();
                    // Any download still pending for the form ends handling here, so the finish
                    // and reload steps below run only after the last download completes.
                    if(mediaValueList != null && mediaValueList.size() > 0){
                        return;
                    }
                    // A form file whose media id is 123 dismisses the dialog and finishes editing.
                    // This check runs before the form-id checks and ends handling.
                    if(mediaValue != null && mediaValue.getMediaId().longValue() == 123L){

                        dismissDialog();
                        finishEditing();
                        return;
                    }
                    if(mediaValue != null && AppUtils.isSameId(mediaValue.getMediaId(), localFormId)){
                        reloadFormAfterDelay();
                        return;
                    }
                    // The same localId is looked up again in the section file store when the form
                    // file store gave no match for the current form.
                    MediaValue sectionMediaValue =  sectionFileStore.findById(localId);
                    if(sectionMediaValue != null && AppUtils.isSameId(sectionMediaValue.getMediaId(), localFormId)){
                        reloadFormAfterDelay();
                        return;
                    }

                }

            }
        }
    }

    /**
     * Fetches and caches form details off the UI thread. onPreExecute shows the loading dialog and
     * onPostExecute dismisses it.
     */
    private class FormDetailsTask extends AsyncTask<String, Integer, Long> {

        /**
         * Makes any repeated doInBackground call on the same task return null at once.
         */
        boolean started = false;

        public FormDetailsTask(Bundle arguments) {
        }

        /**
         * Builds base URL + "service/form/details/{employeeId}/{remoteFormId}". The
         * isActionForm=true query parameter is added only for action forms, then auth parameters
         * are appended. Example: employee "7", form 42, action form gives
         * ".../service/form/details/7/42?isActionForm=true" followed by the auth parameters.
         */
        private String buildFormDetailsUrl(long remoteFormId, boolean isActionForm) {
            final Uri.Builder uriBuilder = Uri.parse(AdvancedFormActivity.this.getString(R.string.server_base_url)).buildUpon()
                    .appendEncodedPath("service/form/details/" + preferences.getString("employeeId") + "/" + remoteFormId);
            if (isActionForm) {
                uriBuilder.appendQueryParameter("isActionForm", "" + isActionForm);
            }
            AppUtils.appendAuthParams(getApplicationContext(), uriBuilder, true);
            return uriBuilder.build().toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            String message = "";
            if (started) {
                return null;
            }
            started = true;

            try {
                FormRepository formDao = FormRepository.getInstance(getApplicationContext());
                WorkStatusHistoryDao workStatusHistoryDao = WorkStatusHistoryDao.getInstance(getApplicationContext());
                Form form = null;
                // A null or zero local id stops the task before any lookup or network call.
                if (localFormId != null && localFormId != 0){
                    form = formDao.getForm(localFormId);
                } else {
                    return null;
                }

                // Together with the next check, a fetch happens only when the form exists, has a
                // remote id, and its cached flag is exactly true.
                if (form == null || form.getRemoteId() == null || form.getCached() != null && !form.getCached()) {
                    return null;
                }

                if (form.getCached() == null) {
                    return null;
                }

                Long workId = workStatusHistoryDao.getLocalWorkIdByFormId(localFormId);
                if (form.getRemoteId() != null) {
                    activityId = form.getRemoteId();
                }

                // The form counts as an action form only when the work status history maps it to a
                // positive local work id.
                boolean isActionForm = workId != null && workId > 0;
                final String formWorkDetailsUrl = AppUtils.valueOrDefault(buildFormDetailsUrl(form.getRemoteId(), isActionForm), "");

                ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                // The URL, request body and raw response are each saved under a fixed key as the
                // request proceeds.
                apiResponseDao.saveResponse("form_details_url", formWorkDetailsUrl);

                final String formRequestJson = AppUtils.buildRequestBody(getApplicationContext());
                OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
                final RequestBody requestBody = RequestBody.create(WorkActivity.JSON_MEDIA_TYPE,
                        formRequestJson);
                final Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.post(requestBody);
                requestBuilder.url(formWorkDetailsUrl);
                final Request request = requestBuilder.build();

                apiResponseDao.saveResponse("form_details_request_json", formRequestJson);
                // A blocking call is acceptable here because doInBackground runs off the UI
                // thread.
                String jsonResponse = httpClient.newCall(request)
                        .execute().body().string();
                apiResponseDao.saveResponse("form_details_response_json", jsonResponse);

                Object json = new JSONTokener(jsonResponse)
                        .nextValue();
                // Treats the whole response as a JSON object.
                JSONObject jsonObject = (JSONObject) json;
                // Codes 7000 and 7001 are turned into a toast and stop the task before caching.
                // Any other code, or no code, falls through to caching.
                if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                    int code = jsonObject.getInt("code");
                    if (code == 7000) {
                        message = "Form not found. Please give valid form Id.";
                    } else if (code == 7001) {
                        message = "Form not accessible.";
                    }
                    if (!TextUtils.isEmpty(message)) {
                        final String messageCopy = message;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), messageCopy, Toast.LENGTH_LONG).show();
                            }
                        });
                        return null;
                    }
                }

                FormCache formCache = new FormCache(getApplicationContext());
                formCache.saveFormDetails(jsonResponse, false);
                // Clearing the cached flag after saving makes the next run of this task stop at
                // the cached check instead of fetching again.
                formDao.setCached(localFormId, false);

            } catch (final MalformedURLException e) {
                // do nothing

            } catch (final IOException e) {
                // The toast is posted to the UI thread because this catch runs on the background
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
            }
            // Every path returns null, and onPostExecute does not read the result.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            // Runs after every outcome, including early returns and caught exceptions.
            dismissDialog();
            formDetailsLoaded = true;
            formContainer.removeAllViews();
            boolean isAdvancedForm = FieldSpecExtraStore.getInstance(context).hasStaticFields(formId);
            // In edit mode, when online and the form has static fields, a loading dialog is shown.
            // In every other case the form reloads after a delay.
            if (isInEditMode() && AppUtils.isOnline(context) && isAdvancedForm) {

                showProgressDialog(getString(R.string.loading));
            } else {
                reloadFormAfterDelay();
            }
            if (activityId != null) {
                // localFormId is looked up again from the remote id captured in doInBackground.
                localFormId = formDao.getIdByRemoteId(activityId);
            }


            // The cleanup dialog is offered only in view mode, only when the launching intent
            // carries the extra, and only when the preference allows it. It appears 250 ms later
            // through the handler.
            if (!isInEditMode() && getIntent() != null && getIntent().hasExtra("can_show_from_cleanUp_dialog") && preferences.getBoolean("canShowFormCleanUpDialog", false)) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showFormCleanUpDialog();
                    }
                }, 250L);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.loading));
        }
    }


    /**
     * Executes a prebuilt request and applies the JSON object it returns to formRecord at
     * formVersion. A non-cancelable progress dialog stays registered while the task runs.
     */
    private class RemoteFieldsTask extends AsyncTask<Void, Void, String> {
        private FormSpecDataSource formRecord;
        private Integer formVersion;
        private Request request;
        private ProgressDialog progressDialog;

        public RemoteFieldsTask(FormSpecDataSource formRecord, Integer formVersion, Request request) {
            this.formRecord = formRecord;
            this.formVersion = formVersion;
            this.request = request;
            progressDialog = new ProgressDialog(AdvancedFormActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            getContext();
            OkHttpClient httpClient = AppUtils.getHttpClient(AdvancedFormActivity.this);
            try {
                // On IOException the stack trace is logged, a toast is requested and null is
                // returned, which makes onPostExecute skip parsing.
                return httpClient.newCall(request).execute().body()
                        .string();
            } catch (IOException e) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));

                AppUtils.logError(writer.toString());
                AppUtils.showToast(AdvancedFormActivity.this, "Could not fetch remote fields. Please check your network connection.", Toast.LENGTH_LONG);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String jsonString) {
            if (jsonString != null) {
                JSONTokener jsonTokener = new JSONTokener(jsonString);
                Object json;
                try {
                    json = jsonTokener.nextValue();
                } catch (JSONException e) {
                    Toast.makeText(AdvancedFormActivity.this, "Received unexpected response from remote data source. Please try again or contact support.", Toast.LENGTH_LONG).show();
                    // Each early return dismisses and unregisters the dialog itself, because the
                    // shared dismissal at the end of the method is skipped.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        unregisterDialog(progressDialog);
                    }
                    return;
                }
                if (json instanceof JSONObject) {
                    // Only a top-level JSON object is applied. Arrays and other values get the
                    // toast below.
                    applyRemoteValues(formRecord, formVersion, (JSONObject) json, null);
                } else {
                    Toast.makeText(AdvancedFormActivity.this, "Remote data source did not return JSON object. Please try again or contact support.", Toast.LENGTH_LONG).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        unregisterDialog(progressDialog);
                    }
                    return;
                }
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                unregisterDialog(progressDialog);
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Fetching remote fields...");
            // The dialog is registered before it is shown and unregistered whenever it is
            // dismissed.
            registerDialog(progressDialog);
            progressDialog.show();
        }
    }

    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Acts only on the SYNC_DONE action while the wait dialog is showing. Any
                // exception during dismissal is ignored.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) && syncWaitDialog != null && syncWaitDialog.isShowing()) {
                    syncWaitDialog.dismiss();
                    syncWaitDialog = null;
                }
            } catch (Exception ex) {
                //do nothing
            }
        }
    }

}
