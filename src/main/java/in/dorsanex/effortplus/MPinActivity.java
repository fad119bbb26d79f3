/*
 * Gates the app behind a locally stored MPIN and offers a server-driven reset once the user is
 * locked out. onCreate loads the stored attempt count and retry limit from SettingsStore and hides
 * the entry form if the limit is already reached. The submit button and the keyboard Done action
 * both lead to checkMpin, which compares the input with the expected MPIN, counts failures and
 * persists the count. ResetMpinTask fetches a new MPIN from the URL built by requestMpinReset; on
 * a non-empty answer it stores it, clears the counter and shows the form again. The
 * mpinAttemptCount and maxRetryCount fields are shared by these paths and mirror the stored
 * preferences.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import org.json.JSONObject;

public class MPinActivity extends BaseActivity implements View.OnClickListener {
    EditText mpinEditText;
    Button submitButton;
    Button switchAccountButton;
    SettingsStore preferences;
    ProgressDialog progressDialog;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    /**
     * Consecutive wrong entries. It is loaded from the "mpinAttemptCount" preference in onCreate
     * and again on every submit click, and written back after each change so it survives a
     * restart.
     */
    private Integer mpinAttemptCount;
    /**
     * Lockout threshold from "maxRetryCountForMpin". A value of zero (the default) or null turns
     * off both counting and lockout.
     */
    private Integer maxRetryCount;
    private TextView resetMpinTextView;
    private LinearLayout submitMpinLayout;
    private TextView lockedStatusTextView;

    public class ResetMpinTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // The dialog is held in the activity field rather than in the task, and onPostExecute
            // cancels it and sets it back to null.
            progressDialog = new ProgressDialog(MPinActivity.this);
            progressDialog.setMessage("Please wait");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Any failure, whether network, a non-200 status, bad JSON or a missing "response"
            // key, ends in a null result, which onPostExecute reports as a failed reset.
            try {
                String autoMpinResetUrl = requestMpinReset();
                ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                // The request URL is recorded under a fixed key before the call. On success the
                // raw body is recorded as well, before it is parsed.
                apiResponseDao.save("key_auto_mpin_reset_url", autoMpinResetUrl);

                okhttp3.OkHttpClient httpClient = AppUtils.getHttpClient(getBaseContext());
                okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                requestBuilder.url(autoMpinResetUrl);
                final okhttp3.Response autoMpinResetResponse = httpClient.newCall(requestBuilder.build()).execute();
                // Only HTTP 200 is parsed. The new MPIN is the "response" string of the JSON body,
                // so {"response":"4821"} yields "4821".
                if (autoMpinResetResponse.code() == 200) {
                    String autoMpinResetApiResponse = autoMpinResetResponse.body().string();
                    apiResponseDao.save("key_auto_mpin_reset_json", autoMpinResetApiResponse);
                    JSONObject autoMpinResetResponseJson = new JSONObject(autoMpinResetApiResponse);
                    return autoMpinResetResponseJson.getString("response");
                }
                autoMpinResetResponse.close();

            } catch (Throwable t) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
            // A null or empty result leaves the stored MPIN, the counter and the lockout display
            // unchanged.
            if (!TextUtils.isEmpty(result)) {
                preferences.save("mPin", result);
                // The counter is cleared both in storage and in memory, so the next submit does
                // not read a stale lockout.
                preferences.save("mpinAttemptCount", String.valueOf(0));
                mpinAttemptCount = 0;
                Toast.makeText(getApplicationContext(), "MPIN updated successfully", Toast.LENGTH_SHORT).show();
                submitMpinLayout.setVisibility(View.VISIBLE);
                mpinEditText.setText("");
                lockedStatusTextView.setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), "MPIN reset failed. Please check your internet connection", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Builds <server_base_url>/service/reset/mpin/sms/<employeeId>, with the path appended already
     * encoded. AppUtils then adds the auth parameters and formats the final string.
     */
    private String requestMpinReset() {
        String autoMpinResetUrlString = getString(R.string.server_base_url);
        Long employeeId = preferences.getLong("employeeId");
        Uri.Builder builder = Uri.parse(autoMpinResetUrlString).buildUpon()
                .appendEncodedPath("service/reset/mpin/sms/" + employeeId);
        AppUtils.appendAuthParams(getApplicationContext(), builder, true);
        String url = builder.build().toString();
        return AppUtils.formatUrl(url, "");
    }

    /**
     * Left empty so Back cannot dismiss the MPIN screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void openMultiUserLogin() {
        Intent loginIntent = new Intent(this, MultiUserLoginActivity.class);
        startActivity(loginIntent);
    }

    /**
     * Checks the typed text against the expected MPIN. An "mPin" intent extra takes precedence
     * over the stored value.
     */
    void checkMpin() {
        String inputMpin = mpinEditText.getText().toString();
        String mpin = preferences.getString("mPin");
        if (getIntent().hasExtra("mPin")) {
            mpin = getIntent().getStringExtra("mPin");
        }
        // When no MPIN is expected the method does nothing: it shows no message and counts no
        // attempt.
        if (!TextUtils.isEmpty(mpin)) {
            if (mpin.equals(inputMpin)) {
                preferences.save("mpinAttemptCount", "0");
                EffortApplication.setLastPausedActivity(null);
                EffortApplication.setMpinValidated(true);
                // On the multi-user login path, the chosen "dbPath" extra becomes "activeDB" in
                // myPreferences. ProvisionActivity is then started with both flags set, and the
                // current process exits.
                if (getIntent().hasExtra("launchMpinFromMultiUserLogin")) {
                    SharedPreferences dbPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                    if (dbPreferences != null) {
                        SharedPreferences.Editor editor = dbPreferences.edit();
                        editor.remove("activeDB");
                        editor.putString("activeDB", getIntent().getStringExtra("dbPath"));
                        // commit writes synchronously, so the new value is on disk before
                        // System.exit below ends the process.
                        editor.commit();
                    }
                    Intent provisionIntent = new Intent(MPinActivity.this, ProvisionActivity.class);
                    provisionIntent.putExtra("isProvisionDone",
                            true);
                    provisionIntent.putExtra("mPinValidated",
                            true);
                    startActivity(provisionIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }
                    System.exit(0);
                } else {
                    finish();
                }
            } else {
                // Empty input, or a limit that is null or zero, skips counting and only shows the
                // invalid-MPIN message. With a limit of 3 and a count of 2, the next wrong entry
                // raises the count to 3, which meets the limit and locks the form.
                if (!TextUtils.isEmpty(inputMpin) && maxRetryCount != null && maxRetryCount > 0) {
                    mpinAttemptCount++;
                    preferences.save("mpinAttemptCount", String.valueOf(mpinAttemptCount));
                    if (mpinAttemptCount >= maxRetryCount) {
                        Toast.makeText(getApplicationContext(),
                                "You have entered wrong MPIN " + maxRetryCount + " times. Please reset the MPIN password",
                                Toast.LENGTH_SHORT).show();
                        submitMpinLayout.setVisibility(View.GONE);
                        lockedStatusTextView.setVisibility(View.VISIBLE);
                        // When this screen was opened from multi-user login, reaching the limit
                        // returns to MultiUserLoginActivity with the action "multiUser" and exits
                        // the process.
                        if (getIntent().hasExtra("launchMpinFromMultiUserLogin")) {
                            Intent resumeIntent = new Intent(MPinActivity.this, MultiUserLoginActivity.class);
                            resumeIntent.setAction("multiUser");
                            startActivity(resumeIntent);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            }
                            System.exit(0);
                        }
                        // Returning here skips the generic message and leaves the field as typed,
                        // because the form is already hidden.
                        return;
                    }
                }
                Toast.makeText(getApplicationContext(), "Please enter valid MPIN", Toast.LENGTH_SHORT).show();
                mpinEditText.setText("");
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.mpinSubmitButton:
                // Both values are re-read before each submit, so a lockout that is already stored
                // blocks the check before checkMpin runs.
                mpinAttemptCount = preferences.getInteger("mpinAttemptCount", 0);
                maxRetryCount = preferences.getInteger("maxRetryCountForMpin", 0);
                if (maxRetryCount != null && maxRetryCount > 0 && mpinAttemptCount >= maxRetryCount) {
                    Toast.makeText(getApplicationContext(),
                            "You have entered wrong MPIN " + maxRetryCount + " times. Please reset the MPIN password",
                            Toast.LENGTH_SHORT).show();
                    submitMpinLayout.setVisibility(View.GONE);
                    lockedStatusTextView.setVisibility(View.VISIBLE);
                } else {
                    checkMpin();
                }
                break;
            case R.id.switchAccountMpin:
                openMultiUserLogin();
                break;
            case R.id.resetMpinTextView:
                // The reset runs only after confirmation. The dialog cannot be dismissed by
                // touching outside it.
                AlertDialog resetMpinAlertDialog = new AlertDialog.Builder(
                        MPinActivity.this).setTitle("Confirmation")
                        .setMessage("Are you sure you want to reset MPIN? ")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MPinActivity.ResetMpinTask resetMpinTask = new MPinActivity.ResetMpinTask();
                                resetMpinTask.execute();
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create();
                resetMpinAlertDialog.setCanceledOnTouchOutside(false);
                resetMpinAlertDialog.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin_input);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        resetMpinTextView = (TextView) findViewById(R.id.resetMpinTextView);
        submitMpinLayout = (LinearLayout) findViewById(R.id.submitMpinLayout);
        lockedStatusTextView = (TextView) findViewById(R.id.lockedStatusTextView);
        progressSpinner.setVisibility(View.GONE);
        preferences = SettingsStore.getInstance(getApplicationContext());
        // Counters are loaded before the lockout text and visibility are set further down, because
        // both depend on them.
        mpinAttemptCount = preferences.getInteger("mpinAttemptCount", 0);
        maxRetryCount = preferences.getInteger("maxRetryCountForMpin", 0);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("MPIN");
        mpinEditText = (EditText) findViewById(R.id.mpinEdittext);
        mpinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    checkMpin();
                    return true;
                }
                return false;
            }
        });
        submitButton = (Button) findViewById(R.id.mpinSubmitButton);
        switchAccountButton = (Button) findViewById(R.id.switchAccountMpin);
        applyButtonStyle(submitButton);
        submitButton.setOnClickListener(this);
        resetMpinTextView.setOnClickListener(this);
        // The limit is fixed into this text once, at creation time.
        lockedStatusTextView.setText("The device is locked because you have entered wrong MPIN "
                + maxRetryCount + " times. Please click on forgot MPIN password to unlock.");
        // Opening the screen while locked shows only the locked message, leaving reset as the way
        // back in.
        if (maxRetryCount != null && maxRetryCount > 0 && mpinAttemptCount >= maxRetryCount) {
            submitMpinLayout.setVisibility(View.GONE);
            lockedStatusTextView.setVisibility(View.VISIBLE);
        }

        if (AppUtils.isResetMpinDisabled()) {
            resetMpinTextView.setVisibility(View.GONE);
        } else {
            resetMpinTextView.setVisibility(View.VISIBLE);
        }

        // Styled as a link in blue (0xFF0000EE) with an underline.
        resetMpinTextView.setTextColor(0xFF0000EE);
        resetMpinTextView.setPaintFlags(resetMpinTextView.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);
        // The switch-account button is shown only when multi-user login is enabled, IMEI
        // provisioning is explicitly false and AppUtils does not disable it. The IMEI flag
        // defaults to true, which keeps the button hidden. Otherwise the button keeps its layout
        // visibility, although the listener is attached in every case.
        if (preferences.getBoolean("enableMultiUserLogin",
                false) && !preferences.getBoolean("imeiBasedProvisioningKey", true) && !AppUtils.isSwitchAccountDisabled()) {
            switchAccountButton.setVisibility(View.VISIBLE);
            applyButtonStyle(switchAccountButton);
        }
        switchAccountButton.setOnClickListener(this);
    }

}
