/*
 * Collects contact and company details for a new trial company, validates them one field at a time
 * and submits them on a background AsyncTask. validateAndSubmit copies the five inputs into
 * activity fields, which SignUpTask then reads off the UI thread, so they must be filled before
 * the task starts. The task shows a progress dialog and sends the details to the signup service as
 * URL query parameters. It records the request and response in ApiResponseDao. On a "Success"
 * description with code 2000 it opens ProvisionActivity; otherwise it shows the description or a
 * generic error. Back and Up both lead to LoginActivity.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SignUpActivity extends BaseActivity {
    private Toolbar toolbar;
    private SettingsStore prefs;
    private Context context;
    /**
     * At most one dialog is kept. showProgressDialog dismisses any earlier one before creating a
     * new one.
     */
    private AlertDialog progressDialog;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private String companyName;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText companyNameEdit;
    private Button signUpButton;
    private TextView errorTextView;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout companyNameLayout;

    @Override
    public void onBackPressed() {
        // Finishes this screen and brings up LoginActivity. SINGLE_TOP reuses an existing instance
        // when it is already at the top of the task.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // The layout's spinner stays hidden; progress is shown through the AlertDialog instead.
        progressSpinner.setVisibility(View.GONE);
        context = this;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setTitle("Create new company");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = SettingsStore.getInstance(getApplicationContext());
        firstNameEdit = (EditText) findViewById(R.id.firstNameEditText);
        lastNameEdit = (EditText) findViewById(R.id.lastNameEditText);
        phoneEdit = (EditText) findViewById(R.id.phoneEditText);
        emailEdit = (EditText) findViewById(R.id.emailEditText);
        companyNameEdit = (EditText) findViewById(R.id.companyNameEditText);
        signUpButton = (Button) findViewById(R.id.signupButton);
        errorTextView = (TextView) findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);

        firstNameLayout = (TextInputLayout) findViewById(R.id.inputFirstNameEdit);
        lastNameLayout = (TextInputLayout) findViewById(R.id.inputLastNameEdit);
        emailLayout = (TextInputLayout) findViewById(R.id.inputEmailEdit);
        phoneLayout = (TextInputLayout) findViewById(R.id.inputPhoneEdit);
        companyNameLayout = (TextInputLayout) findViewById(R.id.inputCompanyNameEdit);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit();
            }
        });
    }

    private void dismissProgressDialog() {
        // Exceptions from dismiss are ignored. The field is cleared only after a dismiss that did
        // not throw.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_up, menu);
        return true;
    }

    private String buildSignUpUrl() {
        Uri.Builder builder;
        builder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        String serviceName = "service/signup/submit";
        builder.appendEncodedPath(serviceName);
        AppUtils.appendAuthParams(getApplicationContext(), builder, true);
        return builder.build().toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showError(String messageText) {
        errorTextView.setText(messageText);
        errorTextView.setVisibility(View.VISIBLE);
    }

    private void showProgressDialog(String messageHeader) {
        // Failures while building or showing the dialog are swallowed, so a request may run with
        // no progress dialog on screen.
        try {
            dismissProgressDialog();
            progressDialog = new AlertDialog.Builder(context).create();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(messageHeader);
            progressDialog.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * The return value reports whether the task was started. The click listener ignores it.
     */
    private boolean validateAndSubmit() {
        // Errors from an earlier attempt are cleared before the fields are checked again.
        firstNameLayout.setErrorEnabled(false);
        lastNameLayout.setErrorEnabled(false);
        phoneLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        companyNameLayout.setErrorEnabled(false);

        // A null Editable leaves the value from the previous attempt in the field, so the check
        // below may pass on stale input.
        if (firstNameEdit.getText() != null) {
            firstName = firstNameEdit.getText().toString();
        }

        if (lastNameEdit.getText() != null) {
            lastName = lastNameEdit.getText().toString();
        }

        if (phoneEdit.getText() != null) {
            phone = phoneEdit.getText().toString();
        }

        if (emailEdit.getText() != null) {
            email = emailEdit.getText().toString();
        }

        if (companyNameEdit.getText() != null) {
            companyName = companyNameEdit.getText().toString();
        }


        // Checks stop at the first failing field, in form order, so only one error shows at a
        // time. For example, an empty last name together with a bad email shows only the last-name
        // error.
        if (TextUtils.isEmpty(firstName)) {
            firstNameLayout.setErrorEnabled(true);
            firstNameLayout.setError("First name should not be empty");
            return false;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameLayout.setErrorEnabled(true);
            lastNameLayout.setError("Last name should not be empty");
            return false;
        }
        if (TextUtils.isEmpty(phone)) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError("Phone number should not be empty");
            return false;
        }

        if (TextUtils.isEmpty(email)) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Email should not be empty");
            return false;
        } else if (!AppUtils.isValidEmail(email, true)) {

            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Email is invalid");
            return false;
        }


        if (TextUtils.isEmpty(companyName)) {
            companyNameLayout.setErrorEnabled(true);
            companyNameLayout.setError("company name should not be empty");
            return false;
        }
        // The entered values are not passed as arguments. The task reads them from the activity
        // fields filled above.
        new SignUpTask().execute();
        return true;
    }

    private class SignUpTask extends AsyncTask<Void, Void, Void> {
        okhttp3.OkHttpClient client = null;
        /**
         * Stays null when the request, the read or the parse fails, which onPostExecute reports as
         * the generic error.
         */
        private JSONObject response = null;

        public SignUpTask() {
            super();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog covers the whole request.
            showProgressDialog(getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = buildSignUpUrl();
                String deviceId = null;
                // deviceId starts null, so this branch always runs. The telephony device id is
                // tried first, and a random UUID replaces a missing or denied one. The result is
                // stored as the "code" setting that the track upload later sends.
                if (TextUtils.isEmpty(deviceId)) {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        deviceId = tm.getDeviceId();
                    } catch (SecurityException e) {
                    }
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = UUID.randomUUID().toString();
                    }
                    prefs.setSetting("code", deviceId);
                }
                ApiResponseDao apiResponseDao;
                apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                apiResponseDao.saveResponse("signup_request_url", url);
                client = AppUtils.getHttpClient(getApplicationContext());
                // The details travel only as query parameters on the request URL. The form body
                // below is built only for the saved request log.
                okhttp3.HttpUrl.Builder httpBuilder = okhttp3.HttpUrl.parse(url).newBuilder();
                httpBuilder.addQueryParameter("primaryContactFirstName", firstName);
                httpBuilder.addQueryParameter("primaryContactLastName", lastName);
                httpBuilder.addQueryParameter("primaryContactEmail", email);
                httpBuilder.addQueryParameter("primaryContactPhone", phone);
                httpBuilder.addQueryParameter("companyName", companyName);
                httpBuilder.addQueryParameter("imei", deviceId);
                httpBuilder.addQueryParameter("trial", "true");
                httpBuilder.addQueryParameter("numEmp", "5");

                okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                formBuilder.add("primaryContactFirstName", firstName);
                formBuilder.add("primaryContactLastName", lastName);
                formBuilder.add("primaryContactEmail", email);
                formBuilder.add("primaryContactPhone", phone);
                formBuilder.add("companyName", companyName);
                formBuilder.add("imei", deviceId);
                formBuilder.add("trial", "true");
                formBuilder.add("numEmp", "5");

                okhttp3.FormBody formBody = formBuilder.build();

                url = AppUtils.appendJsonToUrl(httpBuilder.build().toString(), "");
                apiResponseDao.saveResponse("signup_request_json", formBody.toString());
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                builder.url(url);
                // No method is set on the builder, so OkHttp sends this as a GET.
                okhttp3.Request httpRequest = builder.build();

                String rawResponse = null;
                // An IO failure leaves rawResponse null, and parsing it then fails. A body that is
                // not a JSON object makes the cast throw. Either way the exception is caught below
                // and response stays null.
                try {
                    okhttp3.Response response = client.newCall(httpRequest).execute();
                    rawResponse = response.body().string();

                } catch (IOException e) {
                }
                apiResponseDao.saveResponse("signup_response_json", rawResponse);
                response = (JSONObject) new JSONTokener(rawResponse).nextValue();
            } catch (JSONException ignored) {
            } catch (Exception ignored) {
            } catch (Throwable throwable) {
                // Exceptions are all caught by the clause above, so only Errors reach here, and
                // they are rethrown.
                throw throwable;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            try {
                errorTextView.setVisibility(View.GONE);
                // A null response fails this test and shows the generic error text.
                if (response instanceof JSONObject) {

                    String description = response.getString("description");
                    int code = response.getInt("code");
                    // Both values must match. For example, code 2000 with any other description
                    // shows that description as the error.
                    if (description.equals("Success") && code == 2000) {
                        Intent intent = new Intent(SignUpActivity.this, ProvisionActivity.class);
                        finish();
                        startActivity(intent);
                    } else {
                        showError(description);
                    }

                } else {
                    showError("UnKnow Error");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
