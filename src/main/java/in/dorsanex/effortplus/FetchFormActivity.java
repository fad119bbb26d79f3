/*
 * Resolves a remote form id to a locally stored form, downloading its details when needed, then
 * opens the form and closes itself. onCreate reads the remote id and view mode from the intent and
 * starts FetchFormTask. The task's background step returns the stored local id when a non-cached
 * copy exists. Otherwise it posts a request to the form details endpoint, parses the reply with
 * FormSyncParser and returns the new local id, or null on an error reply or failure. onPostExecute
 * opens that id in AdvancedFormActivity or FormActivity, depending on the form engine setting, and
 * finishes the activity whether or not a form was found.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FetchFormActivity extends AppCompatActivity {
    private long formId;
    private boolean editMode;

    private SettingsStore settingsStore;
    private FormRepository formDao;

    /**
     * Without a mode the form opens for viewing, because "form_mode" defaults to false.
     */
    public static Intent createIntent(Context context, long formId) {
        Intent intent = new Intent(context, FetchFormActivity.class);
        intent.putExtra("remote_form_id", formId);
        return intent;
    }

    public static Intent createIntentWithMode(Context context, long formId, boolean editMode) {
        Intent intent = new Intent(context, FetchFormActivity.class);
        intent.putExtra("remote_form_id", formId);
        intent.putExtra("form_mode", editMode);
        return intent;
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The portrait lock is applied only below Android O; on O and later the orientation is
        // left unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Touches outside the dialog-styled window do not finish the activity.
            setFinishOnTouchOutside(false);
        }
        setTheme(R.style.Theme_AppCompat_Light_Dialog);
        setContentView(R.layout.activity_fetch_form);

        settingsStore = SettingsStore.getInstance(getApplicationContext());
        formDao = FormRepository.getInstance(getApplicationContext());

        // A missing "remote_form_id" extra becomes 0, which is still looked up and requested.
        formId = getIntent().getLongExtra("remote_form_id", 0);
        editMode = getIntent().getBooleanExtra("form_mode", false);
        new FetchFormTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.setCurrentActivity(this);
        AppUtils.runResumeChecks(getApplicationContext());
        AppUtils.runResumeTasks(getApplicationContext());
        EffortApplication.activityResumed();
    }

    /**
     * The Long result is a local form id; null means there is nothing to open.
     */
    private class FetchFormTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Employee id "42" and form id 7 give "<base>/service/form/details/42/7" before the common
         * query parameters are added. The path is appended as already encoded, so the ids are not
         * escaped.
         */
        private String buildDetailsUrl() {
            Uri.Builder detailsUriBuilder = Uri.parse(getString(R.string.server_base_url))
                    .buildUpon()
                    .appendEncodedPath(("service/form/details/" + settingsStore.getString("employeeId")
                            + "/" + formId));
            AppUtils.addCommonQueryParams(getApplicationContext(), detailsUriBuilder, true);
            return detailsUriBuilder.build().toString();
        }

        @Override
        protected Long doInBackground(String... args) {
            try {
                // The lookup is by remote id, but the value returned is the local id that the form
                // screens expect.
                Form form = formDao.getFormByRemoteId(formId);
                // Use the stored form unless it is only a cached copy.
                if (form != null && ! form.isCached()) {
                    return form.getLocalId();
                }

                String formJsonStr;
                String urlStr = buildDetailsUrl();
                urlStr = AppUtils.prepareUrl(urlStr, "");
                ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                // The URL, the request body and the response body are each saved through
                // ApiResponseDao under fixed keys, in the order they are produced.
                apiResponseDao.saveResponse("form_details_url", urlStr);
                String formRequest = AppUtils.buildRequestJson(getApplicationContext());
                okhttp3.OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
                okhttp3.RequestBody body = okhttp3.RequestBody.create(FormActivity.JSON_MEDIA_TYPE, formRequest);
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                builder.post(body);
                builder.url(urlStr);
                okhttp3.Request request = builder.build();
                apiResponseDao.saveResponse("form_details_request_json", formRequest);
                // execute() blocks this background thread until the reply arrives. Network
                // failures surface as IOException and are reported below.
                formJsonStr = client.newCall(request).execute().body().string();
                apiResponseDao.saveResponse("form_details_response_json", formJsonStr);

                JSONTokener tokener = new JSONTokener(formJsonStr);
                Object json = tokener.nextValue();

                // A reply that is a JSON array or a bare value is logged and yields null, so
                // onPostExecute only finishes.
                if (!(json instanceof JSONObject)) {
                    Log.e("FetchFormActivity", "Invalid form details response." +
                            " Expected a JSON object but did not get it.");
                    return null;
                }

                JSONObject formJsonObj = (JSONObject) json;
                // Any non-null "code" marks an error reply and returns null. Only 7000 and 7001
                // have a message; other codes end silently. The toast is posted with runOnUiThread
                // because this code runs off the main thread.
                if (formJsonObj.has("code") && ! formJsonObj.isNull("code")) {
                    int code = formJsonObj.getInt("code");
                    String errorMessage = "";
                    if (code == 7000) {
                        errorMessage = "Form not found. Please give valid form ID.";
                    } else if (code == 7001) {
                        errorMessage = "Form not accessible.";
                    }

                    if (! TextUtils.isEmpty(errorMessage)) {
                        final String message = errorMessage;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return null;
                }

                // The same JSON is parsed again as form specs, and only the first parsed form is
                // used. Clearing its cached flag lets the check at the top of this method reuse it
                // next time without a request. A null or empty form list falls through to return
                // null.
                FormSyncParser formCache = new FormSyncParser(getApplicationContext());
                formCache.loadFormSpecs(formJsonStr, false);

                if (formCache.getForms() != null && formCache.getForms().size() > 0) {
                    Form cachedForm = formCache.getForms().get(0);
                    if (cachedForm != null) {
                        long localFormId = cachedForm.getLocalId();
                        formDao.setCached(localFormId, false);
                        return localFormId;
                    }
                }
            } catch (MalformedURLException mue) {
                // Only these three checked exceptions are caught; each shows a toast and leads to
                // the final null return.
                AppUtils.showToast(FetchFormActivity.this,  "Bad URL: " + mue.toString(), Toast.LENGTH_LONG);
            } catch (IOException e) {
                AppUtils.showToast(FetchFormActivity.this, "Failed to fetch details due to network error.",
                        Toast.LENGTH_LONG);
            } catch (JSONException e) {
                AppUtils.showToast(FetchFormActivity.this, "Failed to parse JSON response: " + e.toString(),
                        Toast.LENGTH_LONG);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Long formId) {
            if (formId != null) {
                Intent intent;
                // The modern engine gets EDIT or VIEW from editMode. The classic FormActivity
                // instead receives the local id as "_id" plus the form spec id read back from the
                // stored form.
                if (settingsStore.isModernFormEngine()) {
                    intent = AdvancedFormActivity.createIntent(FetchFormActivity.this, formId, editMode ?
                            FormController.ViewMode.EDIT : FormController.ViewMode.VIEW);
                } else {
                    intent = new Intent(FetchFormActivity.this, FormActivity.class);
                    intent.putExtra("_id", formId);
                    intent.putExtra("form_spec_id", formDao.getForm(formId).getFormSpecId());
                }
                startActivity(intent);
            }

            // Runs whether or not a form was opened, so after an error only its toast remains.
            FetchFormActivity.this.finish();
        }
    }
}
