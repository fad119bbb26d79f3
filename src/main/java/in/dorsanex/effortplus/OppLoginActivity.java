/*
 * Runs a two-step token login for an employee. The first button sends the employee id and email to
 * the server's generation endpoint, and on success it reveals the validation section. The second
 * button sends the entered token to the validation endpoint. Both requests run in AsyncTasks that
 * share one progress dialog through showProgress and dismissProgress. The generation step stores
 * the email and employee id in SettingsStore, and the validation URL reads them back from there,
 * so validation depends on an earlier successful generation. A successful validation saves the
 * session fields, sets the validated flags and queues SyncService, and the dialog then stays up
 * until a SYNC_DONE local broadcast reaches SyncDoneReceiver.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OppLoginActivity extends AppCompatActivity {

    static {
        okhttp3.MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Keys in the "myPreferences" shared preferences, both written only after a token is validated
     * successfully.
     */
    public static String firstSyncDoneKey = "isFirstSyncDoneForOppApp";
    public static String otpValidatedKey = "isOtpValidatedSuccessFully";
    private SettingsStore prefsManager;
    public ProgressDialog progressDialog;
    /**
     * Registered in onResume and unregistered in onPause, so a sync completion closes the dialog
     * only while the activity is in the foreground.
     */
    private SyncDoneReceiver syncReceiver = new SyncDoneReceiver();
    /**
     * Relative paths appended to server_base_url with appendEncodedPath, so their slashes are kept
     * as path separators.
     */
    String generationPath = "service/mobileOpsLoginInfo/secretkey/generation/";
    String validationPath = "service/mobileOpsLoginInfo/secretkey/validate/";

    Button getTokenButton;
    Button validateTokenButton;
    EditText empIdField;
    EditText emailField;
    EditText tokenField;
    LinearLayout validateLayout;

    /**
     * Only a showing dialog is dismissed. Clearing the reference makes the next showProgress build
     * a fresh dialog, and any failure while dismissing is swallowed.
     */
    private void dismissProgress() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Throwable ignored) {
        }
    }

    private String buildGenerationUrl() {
        // AppUtils adds its common query parameters first, then the typed employee id and email
        // are appended, and Uri.Builder encodes them.
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath(this.generationPath);
        AppUtils.addCommonParams(getApplicationContext(),uriBuilder, true);
        uriBuilder.appendQueryParameter("empId", empIdField.getText().toString());
        uriBuilder.appendQueryParameter("emailId", emailField.getText().toString());
        return uriBuilder.build().toString();
    }

    private String buildValidationUrl() {
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon().appendEncodedPath(this.validationPath);
        AppUtils.addCommonParams(getApplicationContext(),uriBuilder, true);
        uriBuilder.appendQueryParameter("secretCode", tokenField.getText().toString());
        // Email and employee id come from the values GenerateTokenTask stored on success, not from
        // the fields, so editing the fields after generation does not change this request.
        uriBuilder.appendQueryParameter("emailId", prefsManager.getString("opsLoginMailId"));
        uriBuilder.appendQueryParameter("empId", prefsManager.getString("employeeId"));
        return uriBuilder.build().toString();
    }

    /**
     * Reuses an existing dialog if there is one. It is not cancelable, so the user cannot close it
     * while a request or a sync is running.
     */
    private void showProgress() {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage("Please wait...");
                this.progressDialog.setCancelable(false);
            }
            if (this.progressDialog != null && !this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows a toast. An empty employee id
     * is reported before any email problem, and the email must be non-empty and also pass
     * AppUtils.isValidEmail.
     */
    private boolean validateInput() {
        if (empIdField.getText().toString().isEmpty()) {
            // A duration of 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(getApplicationContext(), "Please enter emp id.", 1).show();
            return false;
        }
        else if (emailField.getText().toString().isEmpty() || !AppUtils.isValidEmail(emailField.getText().toString(), true)) {
            Toast.makeText(getApplicationContext(), "Please enter a valid email.", 1).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opp_login);

        getTokenButton = (Button) findViewById(R.id.btnGetToken);
        validateTokenButton = (Button) findViewById(R.id.btnValidateToken);

        empIdField = (EditText) findViewById(R.id.empId);
        emailField = (EditText) findViewById(R.id.empEmailId);
        tokenField = (EditText) findViewById(R.id.validationToken);
        validateLayout = (LinearLayout) findViewById(R.id.validateLayout);

        // A request is only sent when validateInput passes, so an empty id or a bad email never
        // reaches the server.
        getTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    new GenerateTokenTask().execute();
                }
            }
        });

        validateTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tokenField.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter validation token.", 1).show();
                } else {
                    new ValidateTokenTask().execute();
                }
            }
        });


        // The device id is created only once and kept under "code". Later launches find it and
        // skip the telephony lookup.
        prefsManager = SettingsStore.getInstance(getApplicationContext());
        String deviceId = prefsManager.getString("code");
        if (TextUtils.isEmpty(deviceId)) {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            // On API 26 and higher the IMEI of slot 0 is used. Any exception from that call falls
            // back to a random UUID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (telephonyManager != null) {
                    try {
                        deviceId = telephonyManager.getImei(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        deviceId = UUID.randomUUID().toString();
                    }
                }
            } else {
                // On older APIs, getDeviceId is used, and an empty result or one that fails
                // AppUtils.isValidDeviceId is replaced by a random UUID.
                deviceId = telephonyManager.getDeviceId();
                if (TextUtils.isEmpty(deviceId) || !AppUtils.isValidDeviceId(deviceId)) {
                    deviceId = UUID.randomUUID().toString();
                }
            }
            prefsManager.setSetting("code", deviceId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Paired with the registration in onResume. An IllegalArgumentException from
            // unregistering is ignored.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.syncReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.syncReceiver, intentFilter);
    }

    // Validates the entered token and, on success, stores the session and starts a sync
    private class ValidateTokenTask extends AsyncTask<String, Integer, EmployeeSession> {
        public ValidateTokenTask() {
        }

        @Override
        protected EmployeeSession doInBackground(String... params) {
            try {
                // Builds the validation URL on the background thread, sends a GET, and hands the
                // body text to EmployeeSession.parse.
                return EmployeeSession.parse(AppUtils.getHttpClient(getBaseContext()).newCall(new okhttp3.Request.Builder().get().url(okhttp3.HttpUrl.parse(AppUtils.prepareUrl(buildValidationUrl(), ""))).build()).execute().body().string());
            } catch (MalformedURLException unused) {
                // A null result makes onPostExecute only close the dialog, with no message for a
                // malformed URL.
                return null;
            } catch (IOException unused) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch notes due to network error.", Toast.LENGTH_LONG).show();

                    }
                });
                return null;
            }
        }

        @Override
        protected void onPostExecute(EmployeeSession session) {
            super.onPostExecute(session);
            // No session at all: the error toast, if any, was already posted from doInBackground.
            if (session == null) {
                dismissProgress();
                return;
            }
            // An empty employee id means the server rejected the token. Its message is shown and
            // no settings are written and no sync is queued.
            if (session.getEmpId() == null || session.getEmpId().isEmpty()) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), session.getDescription(), Toast.LENGTH_LONG).show();
                return;
            }
            // Rank, employee number and effort token are only written when the server sent them,
            // so earlier stored values stay otherwise.
            prefsManager.setSetting("isEmployeeInactive", "false");
            prefsManager.setSetting("employeeId", session.getEmpId());
            prefsManager.setSetting("employeeName", session.getEmpFirstName());
            if (session.getRank() != null) {
                prefsManager.setSetting("employeeRank", session.getRank());
            }
            if (session.getEmpNo() != null) {
                prefsManager.setSetting("employeeNum", session.getEmpNo());
            }
            if (session.getEffortToken() != null) {
                prefsManager.setSetting("effortToken", session.getEffortToken());
            }
            prefsManager.setSetting("opsLoginToken", tokenField.getText().toString());

            // The "override" flag is passed to SyncService as input data.
            Data inputData = new Data.Builder().putBoolean("override", true).build();
            SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit();
            edit.putString(otpValidatedKey, "yes");
            edit.putString(firstSyncDoneKey, "No");
            // commit writes synchronously, so both flags are saved before the sync work is queued.
            edit.commit();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncService.class).setInputData(inputData).build();
            // REPLACE cancels any pending or running work with the same unique name before queuing
            // this one. The dialog is left showing until SyncDoneReceiver gets SYNC_DONE.
            WorkManager.getInstance().enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE, request);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    // Requests a validation token for the entered employee id and email
    private class GenerateTokenTask extends AsyncTask<String, Integer, Object> {
        public GenerateTokenTask() {
        }

        @Override
        protected Object doInBackground(String... params) {
            // Stays null on every caught exception. A malformed URL fails silently, while network
            // and JSON errors post a toast.
            Object response = null;
            try {
                // No method is set, so OkHttp sends a GET. nextValue may return a JSONObject or
                // another JSON type, depending on the body.
                String responseBody = AppUtils.getHttpClient(getBaseContext()).newCall(new okhttp3.Request.Builder().url(okhttp3.HttpUrl.parse(AppUtils.prepareUrl(buildGenerationUrl(), ""))).build()).execute().body().string();
                response = new JSONTokener(responseBody).nextValue();
            } catch (MalformedURLException ex) {
            } catch (IOException ex) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch notes due to network error.", Toast.LENGTH_LONG).show();

                    }
                });
            } catch (JSONException ex) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Unexpected response from server.", Toast.LENGTH_LONG).show();

                    }
                });
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            dismissProgress();
            try {
                // Success only when the response is a JSONObject whose "code" equals "2019",
                // ignoring case. The email and id are then saved for buildValidationUrl and the
                // token section is shown.
                if (response != null && AppUtils.getJsonString((JSONObject)response, "code").equalsIgnoreCase("2019")) {
                    prefsManager.setSetting("opsLoginMailId", emailField.getText().toString());
                    prefsManager.setSetting("employeeId", empIdField.getText().toString());
                    validateLayout.setVisibility(View.VISIBLE);
                }
                // The server's description is shown on both success and failure. A null or
                // non-object response makes the cast or lookup throw, and the catch below
                // suppresses that toast.
                Toast.makeText(getApplicationContext(), AppUtils.getJsonString((JSONObject) response,"description"), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    class SyncDoneReceiver extends BroadcastReceiver {
        SyncDoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only the SYNC_DONE action closes the dialog, and any exception here is ignored.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())) {
                    dismissProgress();
                }
            } catch (Exception e) {
            }
        }
    }
}
