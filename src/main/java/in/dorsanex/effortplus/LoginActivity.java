/*
 * Runs the sign-in screen. The user picks email or phone mode and enters an ID plus a password or
 * activation code. submitLogin checks the input and enqueues a unique SyncService work request
 * that carries those credentials. The outcome comes back as a local broadcast, "loginInitSuccess"
 * or "loginInitDone", which loginReceiver handles by clearing the loader and progress dialog, then
 * either opening ProvisionActivity or showing an error picked by the result code. In phone mode,
 * ActivationCodeTask asks the server for a new code and starts a 30-second resend cooldown. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import in.dorsanex.effortplus.dao.EmployeeDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends BaseActivity {

    private SettingsStore prefs;
    private TextView errorTextView;
    private AlertDialog progressDialog;
    private TextView idTextView;
    /**
     * True only after submitLogin accepts an email-format username with phone mode unchecked; the
     * receiver reads it to word the invalid-credentials error.
     */
    private boolean isEmailLogin;
    private ImageView launcherImage;
    private boolean loginInProgress;
    private RadioButton emailRadio, phoneRadio;
    private TextView resendOtpView, otpTimerView;
    private Button signInButton, signUpButton, switchAccountButton;
    /**
     * Set to this activity in onCreate and used for the broadcast manager, dialogs and toasts, so
     * nothing that needs it may run before onCreate.
     */
    private Context context;
    /**
     * Captured from the two edit texts by submitLogin and copied into the work request input.
     */
    private String username;
    private String password;
    private Toolbar toolbar;
    /**
     * Handles both login actions on the main thread. Each arrival first hides the spinner, the
     * progress dialog and any earlier error, so a message set later in the same call is the only
     * error on screen.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissLoader();
            loginInProgress = false;
            dismissProgressDialog();
            errorTextView.setVisibility(View.GONE);
            // On success the activity finishes before ProvisionActivity starts with
            // isProvisionDone set, so Back does not return to the login form.
            if ("loginInitSuccess".equalsIgnoreCase(intent.getAction())) {
                LoginActivity.this.finish();
                Intent i = new Intent(LoginActivity.this, ProvisionActivity.class);
                i.putExtra("isProvisionDone", true);
                startActivity(i);
            } else if ("loginInitDone".equalsIgnoreCase(intent.getAction())) {
                String message = intent.getStringExtra("description");
                intent.getStringExtra("smsc");
                String empId = prefs.getString("employeeId");
                if (intent.getStringExtra("code") != null) {
                    if ("4018".equals(intent.getStringExtra("code"))) {//Invalid login
                        // The wording follows the mode that submitLogin detected; for example, a
                        // rejected phone login reads "Incorrect Phone number or Activation code".
                        String invalid_error = isEmailLogin ? "Incorrect email ID or Password"
                                : "Incorrect Phone number or Activation code";
                        dismissLoader();
                        showError(invalid_error);
                    } else if ("4037".equals(intent.getStringExtra("code"))) {
                        dismissLoader();
                        // Appending an empty string turns a null description into the text "null"
                        // instead of passing null to setText.
                        showError(message + "");
                    } else if ("4019".equals(intent.getStringExtra("code"))) {//Device changed
                        // Asks whether to move the account to this device. Yes re-runs the sync
                        // with override set to true. No only shows a toast.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                        alertDialog.setTitle("Login Failed!");
                        alertDialog.setMessage("It looks like you're switching your device from another one. Click Continue to use this device.");
                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Constraints.Builder constraintsBuilder = new Constraints.Builder();
                                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                                constraintsBuilder.build();

                                Data.Builder dataBuilder = new Data.Builder();
                                dataBuilder.putBoolean("override", true);
                                dataBuilder.putString("syncSource", "FromLoginActSwitchDeviceOkClick");
                                Data inputData = dataBuilder.build();

                                final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(SyncService.class);
                                requestBuilder.setInputData(inputData);
                                OneTimeWorkRequest workRequest = requestBuilder.build();
                                // REPLACE cancels any pending or running work enqueued under
                                // SyncService.TAG, so only this override request goes on.
                                WorkManager.getInstance().enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE, workRequest);
                            }
                        });

                        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(context, "Please use your other device for EFFORT.", Toast.LENGTH_LONG).show();
                            }
                        });
                        alertDialog.show();
                    } else if ("4028".equals(intent.getStringExtra("code"))) {
                        String config_not = "We're sorry, but it looks like your account has expired or has been suspended. Please contact our support team.";
                        showError(config_not);
                    } else if ("4020".equals(intent.getStringExtra("code"))) {
                        String msg = intent.getStringExtra("description");
                        showError(msg);
                    } else {
                        // Any other code falls back to the "message" extra rather than
                        // "description".
                        showError(intent.getStringExtra("message"));
                    }
                } else if (TextUtils.isEmpty(empId)) {
                    showError("Provisioning check failed. Please ensure that you are connected to the Internet. Please turn on the mobile data.");
                } else {
                    android.content.Intent i = new android.content.Intent(LoginActivity.this, ProvisionActivity.class);
                    i.putExtra("inisProvisionDone", true);
                    startActivity(i);
                }
            }
        }
    };
    private LinearLayout emailLayout;
    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * Dismisses the dialog and drops the reference. A null field makes repeat calls do nothing,
     * and any exception from dismiss is swallowed.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {

        }
    }

    /** Hides the loading spinner of the login screen (R.id.progress_spinner). */
    private void dismissLoader() {
        ProgressBar progress = (ProgressBar) this.findViewById(R.id.progress_spinner);
        progress.setVisibility(View.GONE);
    }

    /**
     * Builds the resend-code URL from the server_base_url string. The fixed path is appended as
     * already encoded, the text in emailEditText is added as the empPhone query parameter, and
     * AppUtils.appendAuthParams adds its parameters to the same builder. Called from
     * ActivationCodeTask.doInBackground.
     */
    private String buildResendOtpUrl() {
        String url = getString(R.string.server_base_url);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder = builder.appendEncodedPath("service/resend/activition/code");
        builder.appendQueryParameter("empPhone", emailEditText.getText().toString());
        AppUtils.appendAuthParams(getApplicationContext(), builder, false);
        Uri uri = builder.build();
        return uri.toString();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Replaces the text of the single error line and makes it visible. It stays until a login
     * broadcast hides it or another call replaces it; submitLogin's checks do not clear it first.
     */
    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = SettingsStore.getInstance(getApplicationContext());
        EmployeeDao.getInstance(getApplicationContext());
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        ProgressBar progress = (ProgressBar) this.findViewById(R.id.progress_spinner);
        // The spinner starts hidden, and dismissLoader hides it again whenever a broadcast
        // arrives.
        progress.setVisibility(View.GONE);
        context = this;

        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }
        getSupportActionBar().setTitle("Log in");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();

        // Both actions go to one receiver, which tells them apart by action name.
        LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver,
                new IntentFilter("loginInitSuccess"));
        LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver,
                new IntentFilter("loginInitDone"));
        emailEditText = (EditText) this.findViewById(R.id.emailEditText);
        passwordEditText = (EditText) this.findViewById(R.id.passwordEditText);
        emailEditText.getBackground().setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_IN);
        passwordEditText.getBackground().setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_IN);
        signInButton = this.findViewById(R.id.signInButton);
        signUpButton = this.findViewById(R.id.signUpButton);
        switchAccountButton = this.findViewById(R.id.switchAccount);
        // Scans the app's databases directory for .sqlite files. If any holds a nonzero
        // employeeId, the switch-account button is shown. listFiles returns null when the
        // directory is missing, which skips the scan.
        File dir = new File(context.getApplicationInfo().dataDir + "/databases/");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory() && file.getName().endsWith(".sqlite")) {
                    DatabaseWrapper db = DatabaseFactory2.openNamedDatabase(context, file.getPath());
                    // On a match the database is closed before the loop breaks.
                    if (prefs.queryLongOrZero(db, "employeeId") != 0) {
                        switchAccountButton.setVisibility(View.VISIBLE);
                        if (db != null) {
                            db.close();
                        }
                        break;
                    }
                    // A file without a match is closed before the next is opened, so at most one
                    // database is open at a time.
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
        signUpButton.setVisibility(View.GONE);
        errorTextView = (TextView) findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);
        emailLayout = (LinearLayout) findViewById(R.id.emailLinearLayout);
        emailLayout.setVisibility(View.VISIBLE);
        idTextView = findViewById(R.id.idTextView);
        // A stored code, when present, is shown after the app name; for example, code "ABC" gives
        // "<app name>  ID : ABC".
        String code = prefs.getString("code");
        if (!TextUtils.isEmpty(code)) {
            idTextView.setText(context.getResources().getString(R.string.app_name) + "  ID : " + code);
        }

        resendOtpView = findViewById(R.id.resend_otp);
        otpTimerView = findViewById(R.id.otpTimer);

        // Resend needs a non-empty, valid phone number. The view is disabled before the task
        // starts so repeated taps cannot start a second request, and ActivationCodeTask re-enables
        // it.
        resendOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailEditText.getText() != null && emailEditText.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter phone number to get activation code.", Toast.LENGTH_LONG).show();
                } else if (!AppUtils.isValidPhone(emailEditText.getText().toString(), true)) {
                    Toast.makeText(getApplicationContext(), "Please enter valid phone number.", Toast.LENGTH_LONG).show();
                } else {
                    resendOtpView.setEnabled(false);
                    new ActivationCodeTask().execute();
                }
            }
        });

        // Opens MultiUserLoginActivity with action "multiUser"; this screen stays open underneath.
        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, MultiUserLoginActivity.class);
                i.setAction("multiUser");
                startActivity(i);
            }
        });

        emailRadio = findViewById(R.id.radio_email);
        phoneRadio = findViewById(R.id.radio_phone);
        launcherImage = findViewById(R.id.launcherImage);
        // When AppUtils.useCustomLauncher returns true, the launcher image is swapped for a
        // bundled drawable.
        if (AppUtils.useCustomLauncher()) {
            launcherImage.setImageResource(R.drawable.kalpataru);
        }
        // The radio buttons only change hints, input types and the resend link's visibility.
        // submitLogin reads their checked state when the user submits.
        emailRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtpView.setVisibility(View.GONE);
                emailEditText.setHint(R.string.login_email);
                emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                passwordEditText.setHint(R.string.login_password);
                passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
        });

        // Phone mode reuses the same two fields: emailEditText takes the phone number and
        // passwordEditText the numeric activation code.
        phoneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtpView.setVisibility(View.VISIBLE);
                emailEditText.setHint(R.string.login_phone_number);
                emailEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                passwordEditText.setHint(R.string.activation_code);
                passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.submitLogin();
            }
        });
    }

    /**
     * Public and takes a View, the signature a layout onClick handler needs. It finishes this
     * screen before starting SignUpActivity.
     */
    public void onCreateNewComapanyButtonClick(View view) {
        Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with both registrations in onCreate; one unregister call removes the receiver for
        // both actions.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(loginReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        // The toolbar's up arrow, enabled in onCreate, acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The white tint is removed while paused and set again in onResume, matching the tint
        // applied in onCreate.
        emailEditText.getBackground().clearColorFilter();
        passwordEditText.getBackground().clearColorFilter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        emailEditText.getBackground().setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_IN);
        passwordEditText.getBackground().setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the menu be displayed.
        return true;
    }

    /**
     * Closes any earlier dialog first, so progressDialog holds at most one. The dialog cannot be
     * cancelled by Back or an outside touch and closes only through dismissProgressDialog, called
     * by the login receiver or ActivationCodeTask.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new AlertDialog.Builder(context).create();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Returns false after showing an error or toast for an empty username, an invalid phone number
     * or email for the selected mode, an empty password, or no network. Returns true once the work
     * request is enqueued.
     */
    private boolean submitLogin() {
        // Reset on each call so a failed attempt never keeps email mode from an earlier one.
        isEmailLogin = false;
        if (emailEditText.getText() != null) {
            username = emailEditText.getText().toString();
        }
        if (passwordEditText.getText() != null) {
            password = passwordEditText.getText().toString();
        }
        // The empty check runs before the mode checks. When phone mode is not checked, the input
        // goes on to be validated as an email.
        if (TextUtils.isEmpty(username)) {
            showError(emailRadio.isChecked() ? "Please enter email" : "Please enter phone number");
            return false;
        } else if (phoneRadio.isChecked()) {
            isEmailLogin = false;
            if (!AppUtils.isValidPhone(username, true)) {
                showError("Please enter valid phone number");
                return false;
            }
        } else if (!AppUtils.isValidEmail(username, true)) {
            isEmailLogin = false;
            showError("Please enter valid email id");
            return false;
        } else isEmailLogin = true;
        if (TextUtils.isEmpty(password)) {
            showError(isEmailLogin ? "Please enter password" : "Please enter activation code");
            return false;
        } else {
            if (!AppUtils.isNetworkAvailable(context)) {
                Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_LONG).show();
                return false;
            }
            SyncService.sendEnabled = true;
            if (isEmailLogin) {
                Constraints.Builder constraintsBuilder = new Constraints.Builder();
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                constraintsBuilder.build();

                // Email logins send username and password with override false and login true; the
                // syncSource string tells the two entry points apart.
                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putBoolean("override", false);
                dataBuilder.putBoolean("login", true);
                dataBuilder.putString("username", this.username);
                dataBuilder.putString("password", this.password);
                dataBuilder.putString("syncSource", "FromEmailProvisioning");
                Data inputData = dataBuilder.build();

                final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(SyncService.class);
                requestBuilder.setInputData(inputData);
                OneTimeWorkRequest workRequest = requestBuilder.build();
                // Under REPLACE, a second tap cancels the earlier queued login, so only the latest
                // credentials run.
                WorkManager.getInstance().enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE, workRequest);

                // The dialog stays up until a login broadcast dismisses it, because the user
                // cannot cancel it.
                showProgressDialog("Processing...");
            } else {
                Constraints.Builder constraintsBuilder = new Constraints.Builder();
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                constraintsBuilder.build();

                // Phone logins send empPhone and activationcode instead, with the same override
                // and login flags.
                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putBoolean("override", false);
                dataBuilder.putBoolean("login", true);
                dataBuilder.putString("empPhone", username);
                dataBuilder.putString("activationcode", password);
                dataBuilder.putString("syncSource", "FromPhoneNoProvisioning");
                Data inputData = dataBuilder.build();

                final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(SyncService.class);
                requestBuilder.setInputData(inputData);
                OneTimeWorkRequest workRequest = requestBuilder.build();
                WorkManager.getInstance().enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE, workRequest);

                showProgressDialog("Processing...");
            }
            return true;
        }
    }

    /**
     * Requests a new activation code for the typed phone number. onPreExecute shows a dialog.
     * doInBackground runs a blocking HTTP GET and returns the "response" string or null.
     * onPostExecute starts the cooldown on "success" or re-enables resend otherwise, then closes
     * the dialog.
     */
    private class ActivationCodeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null on failure: a body that is not a JSON object, or any Throwable including
            // network errors, yields null, which onPostExecute treats as failure.
            String activationCode = null;
            try {
                String url = buildResendOtpUrl();
                OkHttpClient httpClient = AppUtils.createHttpClient(LoginActivity.this.getBaseContext());
                HttpUrl httpUrl = HttpUrl.parse(url);
                httpUrl = httpUrl.newBuilder().build();
                url = AppUtils.normalizeUrl(httpUrl.toString(), "");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder = requestBuilder.url(url);
                requestBuilder = requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                Response response = httpClient.newCall(requestBuilder.build()).execute();
                String jsonString = response.body().string();
                Object json = new JSONTokener(jsonString).nextValue();
                if (!(json instanceof JSONObject)) {
                    return activationCode;
                }
                JSONObject jsonObject = (JSONObject) json;
                // The value read for the "response" key is returned as is; onPostExecute compares
                // it with "success" ignoring case.
                activationCode = AppUtils.getJsonString(jsonObject, "response");

            } catch (Throwable t) {

            }
            return activationCode;

        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // On success the resend link stays disabled and greyed for the cooldown, and only
            // onFinish re-enables it.
            if (response != null && response.equalsIgnoreCase("success")) {
                resendOtpView.setEnabled(false);
                resendOtpView.setTextColor(getResources().getColor(R.color.grey));
                Toast.makeText(getApplicationContext(), "Activation code requested successfully.", Toast.LENGTH_LONG).show();
                otpTimerView.setVisibility(View.VISIBLE);
                // Runs 30000 ms with a tick every 1000 ms. Each tick shows whole seconds left; for
                // example, 29500 ms left shows 29.
                CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        otpTimerView.setText("Resend the Otp after " + millisUntilFinished / 1000 + " seconds...");
                    }

                    @Override
                    public void onFinish() {
                        resendOtpView.setTextColor(getResources().getColor(R.color.login_grey));
                        resendOtpView.setEnabled(true);
                        otpTimerView.setVisibility(View.GONE);
                    }
                };
                countDownTimer.start();

            } else {
                otpTimerView.setVisibility(View.GONE);
                resendOtpView.setEnabled(true);
                resendOtpView.setTextColor(getResources().getColor(R.color.login_grey));
                Toast.makeText(getApplicationContext(), "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
            }
            // Closes the dialog from onPreExecute on both branches.
            dismissProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces any dialog already shown, since showProgressDialog dismisses the previous
            // one.
            showProgressDialog("Requesting Activation Code...");
        }
    }
}
