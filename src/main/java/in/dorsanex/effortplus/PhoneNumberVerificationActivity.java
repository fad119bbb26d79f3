/*
 * Runs a two-step check of a phone number for a form field. On start it asks the server to send a
 * one-time code to the number, then lets the user type the code and sends it back for checking.
 * Both server calls run in background tasks behind a progress dialog that can't be cancelled. Each
 * builds a JSON body from the form and field ids, saves the request and response text through
 * ApiResponseDao, and posts to a URL that ends with the employee id. The request id from the first
 * call is kept across recreation and must exist before the code can be sent, and a passed check
 * ends with RESULT_OK and the "is_verified" extra that isVerified reads.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.siemens.R;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhoneNumberVerificationActivity extends BaseActivity {

    private Context context;

    private String phoneNo;
    /**
     * Read from the intent and shown in the overview in whole minutes by integer division, so 90
     * seconds shows as 1.
     */
    private int otpValiditySeconds;
    /**
     * Expected code length: it caps the input field and gates the verify button, and it is 0 when
     * the intent lacks the extra.
     */
    private int otpLength;
    /**
     * Server id of the latest code request, sent back with the typed code; it stays null until a
     * request returns a usable id and is reset to null when the server gives an empty id or "0".
     */
    private String otpRequestId;
    /**
     * Set once a request task finishes, whatever the outcome, so the overview can tell "not yet
     * asked" apart from "asked but got no id".
     */
    private boolean otpRequestAttempted = false;
    private Long formSpecId;
    private Long fieldSpecId;
    private Long sectionFieldSpecId;
    private Long clientSideId;

    private Toolbar toolbar;
    private TextView overviewTextView;
    private EditText otpEditText;
    private Button verifyButton;
    private Button resendButton;

    /**
     * Adds only the ids that are non-null; createIntent puts exactly one of the two into the
     * intent, so a request built from that intent carries one of these keys.
     */
    private void putOptionalIds(JSONObject requestJsonObject) throws JSONException {
        if (fieldSpecId != null) {
            requestJsonObject.put("fieldSpecId", fieldSpecId);
        }
        if (sectionFieldSpecId != null) {
            requestJsonObject.put("sectionFieldSpecId", sectionFieldSpecId);
        }
    }

    private String getOtpInput() {
        return otpEditText.getText().toString().trim();
    }

    /**
     * Returns the "id" member when the response is a JSON object that has one, and null otherwise.
     * Parse errors are swallowed, so the caller only ever sees null; a numeric id comes back as
     * its text, e.g. 0 becomes "0".
     */
    private String parseRequestId(String otpResponse) {
        String requestId = null;
        JSONTokener tokener = new JSONTokener(otpResponse);
        Object parsedValue = null;
        try {
            parsedValue = tokener.nextValue();
        } catch (JSONException exception) {
            // ignore
        }
        if (!(parsedValue instanceof JSONObject)) {
            return null;
        }
        JSONObject otpResponseJsonObject = (JSONObject) parsedValue;
        try {
            requestId = otpResponseJsonObject.getString("id");
        } catch (JSONException exception) {
            // ignore
        }
        return requestId;
    }

    /**
     * Works like parseRequestId but reads the integer "status"; null means the response held no
     * readable status.
     */
    private Integer parseStatus(String otpResponse) {
        Integer status = null;
        JSONTokener tokener = new JSONTokener(otpResponse);
        Object parsedValue = null;
        try {
            parsedValue = tokener.nextValue();
        } catch (JSONException exception) {
            // ignore
        }
        if (!(parsedValue instanceof JSONObject)) {
            return null;
        }
        JSONObject otpResponseJsonObject = (JSONObject) parsedValue;
        try {
            status = otpResponseJsonObject.getInt("status");
        } catch (JSONException exception) {
            // ignore
        }
        return status;
    }

    private boolean hasRequestId() {
        return !TextUtils.isEmpty(otpRequestId);
    }

    /**
     * Reads the result data; false when the extra is absent.
     */
    public static boolean isVerified(Intent phoneNumberVerificationIntent) {
        return phoneNumberVerificationIntent.getBooleanExtra("is_verified", false);
    }

    /**
     * Takes the code's validity and digit count from the item's FieldSpec. The field id goes under
     * "fieldSpecId" for items with no section spec and under "sectionFieldSpecId" otherwise, which
     * decides the key putOptionalIds sends later.
     */
    public static Intent createIntent(FormController formController, String phoneNumber, long formSpecId, long clientSideId, FormItem formItem) {
        Intent phoneNumberVerificationIntent =
                new Intent(formController.getContext(), PhoneNumberVerificationActivity.class);
        phoneNumberVerificationIntent.putExtra("phoneNo", phoneNumber);
        FieldSpec fieldSpec = formItem.getFieldSpec(formController);
        phoneNumberVerificationIntent.putExtra("otpValiditySeconds",
                fieldSpec.getOtpExpiryTimeInSeconds());
        phoneNumberVerificationIntent.putExtra("otpLength", fieldSpec.getNoOfOtpDigits());
        phoneNumberVerificationIntent.putExtra("formSpecId", formSpecId);
        if (formItem.hasNoSectionSpec()) {
            phoneNumberVerificationIntent.putExtra("fieldSpecId", fieldSpec.getFieldSpecId());
        } else {
            phoneNumberVerificationIntent.putExtra("sectionFieldSpecId",
                    fieldSpec.getFieldSpecId());
        }
        phoneNumberVerificationIntent.putExtra("clientSideId", clientSideId);
        return phoneNumberVerificationIntent;
    }

    /**
     * Picks one of three messages: the post-OTP text once a request id exists, the after-attempt
     * text if a request finished without an id, else the first-visit text. Each gets the app name,
     * digit count, number and minutes as format arguments.
     */
    private void updateOverviewText() {
        int messageId;
        if (hasRequestId()) {
            messageId = R.string.phone_number_verification_overview_post_otp;
        } else if (otpRequestAttempted) {
            messageId = R.string.phone_number_verification_overview_pre_otp_after_attempt;
        } else {
            messageId = R.string.phone_number_verification_overview_pre_otp_before_attempt;
        }
        Resources resources = getResources();
        String overviewText = resources.getString(messageId, resources.getString(R.string.app_name),
                otpLength, phoneNo, otpValiditySeconds / 60);
        overviewTextView.setText(overviewText);
    }

    /**
     * Called by the text watcher on each edit; e.g. with otpLength 6, "12345" leaves the button
     * disabled and "123456" enables it only if a request id exists.
     */
    private void updateVerifyButtonState() {
        String otp = getOtpInput();
        verifyButton.setEnabled(otp.length() == otpLength && !TextUtils.isEmpty(otpRequestId));
    }

    /**
     * Runs requestOtp off the UI thread, while the overview update stays on the UI thread in
     * onPostExecute.
     */
    class RequestOtpTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = new ProgressDialog(PhoneNumberVerificationActivity.this);

        public RequestOtpTask() {
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            // Clearing the input fires the text watcher, which disables the verify button until a
            // full new code is typed.
            otpEditText.setText("");
            progressDialog.setMessage("Requesting OTP...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestOtp();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set whether or not requestOtp stored an id, so a failed request switches the
            // overview to the after-attempt text.
            otpRequestAttempted = true;
            progressDialog.dismiss();
            updateOverviewText();
        }
    }

    /**
     * Called from RequestOtpTask.doInBackground and blocks on the network. Its only result is
     * otpRequestId: set on success, left null on failure, with each failure shown as a toast.
     */
    public void requestOtp() {

        ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        JSONObject requestJsonObject = new JSONObject();
        // Strips all whitespace, e.g. "98 765 43210" becomes "9876543210". It is written back to
        // the field, so the verify request and the overview use the same form.
        phoneNo = phoneNo.replaceAll("\\s+","");
        try {
            requestJsonObject.put("formSpecId", formSpecId);
            putOptionalIds(requestJsonObject);
            requestJsonObject.put("clientSideId", clientSideId);
            requestJsonObject.put("type", 1);
            requestJsonObject.put("phoneNo", phoneNo);
        } catch (JSONException exception) {
            AppUtils.showToast(PhoneNumberVerificationActivity.this,
                    "Unable to request OTP. Please try again.", 1);
            return;
        }

        String requestJson = requestJsonObject.toString();
        RequestBody body = RequestBody.create(SyncService.JSON, requestJson);
        // The body, URL and response are each saved under their own fixed key before or after the
        // call.
        apiResponseDao.save("otp_generation_request_json", requestJson);

        // appendEncodedPath adds the employee id as given, without further encoding.
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/mobile/generate/otp/" + settingsStore.getValue("employeeId"));
        AppUtils.addCommonQueryParameters(getApplicationContext(), uriBuilder, true);
        String requestUrl = AppUtils.buildRequestUrl(uriBuilder.toString(), requestJson);
        apiResponseDao.save("otp_generation_request_url", requestUrl);

        Request.Builder httpRequestBuilder = new Request.Builder();
        httpRequestBuilder.post(body);
        httpRequestBuilder.url(HttpUrl.parse(requestUrl));
        Request httpRequest = httpRequestBuilder.build();

        OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
        String otpResponse;
        try {
            // Blocks until the server replies; only IOException leads to the early return.
            otpResponse = httpClient.newCall(httpRequest).execute().body().string();
        } catch (IOException e) {
            AppUtils.showToast(PhoneNumberVerificationActivity.this,
                    "Unable to request OTP. Please try again.", 1);
            return;
        }

        apiResponseDao.save("otp_generation_response_json", otpResponse);

        otpRequestId = parseRequestId(otpResponse);
        // An empty id or "0" counts as a failed request. Resetting to null keeps hasRequestId
        // false, so the user must resend.
        if (TextUtils.isEmpty(otpRequestId) || "0".equalsIgnoreCase(otpRequestId)) {
            AppUtils.showToast(PhoneNumberVerificationActivity.this,
                    "There was an error in requesting the OTP. Please try again.", 1);
            otpRequestId = null;
        }
    }

    /**
     * Only shows and dismisses the dialog; verifyOtp handles the result and may finish the
     * activity itself.
     */
    class VerifyOtpTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = new ProgressDialog(PhoneNumberVerificationActivity.this);

        public VerifyOtpTask() {
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Verifying OTP...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            verifyOtp();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the stored request id with the trimmed code and the number, then maps the returned
     * status: 1 returns RESULT_OK and finishes, -3 means a wrong code, -2 an expired code, and any
     * other or missing status a general error.
     */
    public void verifyOtp() {

        ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        JSONObject requestJsonObject = new JSONObject();
        try {
            requestJsonObject.put("formSpecId", formSpecId);
            putOptionalIds(requestJsonObject);
            requestJsonObject.put("clientSideId", clientSideId);
            requestJsonObject.put("type", 1);
            // The button that starts this is enabled only while a request id exists.
            requestJsonObject.put("id", otpRequestId);
            requestJsonObject.put("otp", getOtpInput());
            requestJsonObject.put("phoneNo", phoneNo);
        } catch (JSONException exception) {
            AppUtils.showToast(PhoneNumberVerificationActivity.this,
                    "Unable to verify OTP. Please try again.", 1);
            return;
        }

        String requestJson = requestJsonObject.toString();
        RequestBody body = RequestBody.create(SyncService.JSON, requestJson);
        apiResponseDao.save("otp_verification_request_json", requestJson);

        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                .appendEncodedPath("service/mobile/verify/otp/" + settingsStore.getValue("employeeId"));
        AppUtils.addCommonQueryParameters(getApplicationContext(), uriBuilder, true);
        String requestUrl = AppUtils.buildRequestUrl(uriBuilder.toString(), requestJson);
        apiResponseDao.save("otp_verification_request_url", requestUrl);

        Request.Builder httpRequestBuilder = new Request.Builder();
        httpRequestBuilder.post(body);
        httpRequestBuilder.url(HttpUrl.parse(requestUrl));
        Request httpRequest = httpRequestBuilder.build();

        OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
        String otpResponse;
        try {
            otpResponse = httpClient.newCall(httpRequest).execute().body().string();
        } catch (IOException e) {
            AppUtils.showToast(PhoneNumberVerificationActivity.this,
                    "Unable to verify OTP. Please try again.", 1);
            return;
        }

        apiResponseDao.save("otp_verification_response_json", otpResponse);

        Integer status = parseStatus(otpResponse);
        if (status == null) {
            // no readable status: treated as a general error
            status = 777;
        }
        switch (status) {
            case 1:
                // A new intent carries the flag back; the caller reads it with isVerified.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("is_verified", true);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            case -3:
                AppUtils.showToast(PhoneNumberVerificationActivity.this,
                        "The OTP that you have entered is incorrect. Please correct it and try again.", 1);
                break;
            case -2:
                AppUtils.showToast(PhoneNumberVerificationActivity.this,
                        "The OTP that you have entered has expired. Please request the OTP again.", 1);
                break;
            default:
                AppUtils.showToast(PhoneNumberVerificationActivity.this,
                        "There was an error in verifying the OTP. Please try again.", 1);
        }
    }

    /**
     * Order matters here: otpLength must be read before the input filter is built, the overview
     * view must be found before updateOverviewText runs, and saved state must be restored before
     * deciding whether to request a new code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_phone_number_verification);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        EffortApplication.setActiveScreen(null);

        Intent intent = getIntent();
        phoneNo = intent.getStringExtra("phoneNo");
        otpValiditySeconds = intent.getIntExtra("otpValiditySeconds", 0);
        otpLength = intent.getIntExtra("otpLength", 0);
        verifyButton = (Button) findViewById(R.id.verify_button);
        applyPrimaryTextColorStates(verifyButton);
        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new VerifyOtpTask().execute();
            }
        });
        // Starts disabled; only the text watcher turns it on, once a full code and a request id
        // are both present.
        verifyButton.setEnabled(false);
        resendButton = (Button) findViewById(R.id.resend_button);
        applyPrimaryTextColorStates(resendButton);
        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new RequestOtpTask().execute();
            }
        });

        otpEditText = (EditText) findViewById(R.id.otp_edit_text);
        // The length filter stops input at otpLength characters, so a typed code can't run past
        // the length the button check expects.
        otpEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(otpLength)});
        otpEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                updateVerifyButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // fieldSpecId and sectionFieldSpecId are read separately because createIntent sets only
        // one of them.
        formSpecId = IntentExtras.getLongExtraOrNull(intent, "formSpecId", 0L);
        fieldSpecId = IntentExtras.getLongExtraOrNull(intent, "fieldSpecId", 0L);
        sectionFieldSpecId = IntentExtras.getLongExtraOrNull(intent, "sectionFieldSpecId", 0L);
        clientSideId = IntentExtras.getLongExtraOrNull(intent, "clientSideId", 0L);
        overviewTextView = (TextView) findViewById(R.id.overview_text_view);
        // This first runs before saved state is restored, so it can briefly show the pre-OTP text.
        // It is refreshed after saved state is restored, and by RequestOtpTask once a request completes.
        updateOverviewText();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Verify phone number");
        AppUtils.styleActionBar(actionBar);

        // Restoring the id on recreation, e.g. after rotation, keeps the screen from sending a new
        // code.
        if (savedInstanceState != null) {
            otpRequestAttempted = savedInstanceState.getBoolean("otp_request_attempted");
            otpRequestId = savedInstanceState.getString("otp_request_id");
            updateOverviewText();
        }
        // A new code is asked for only when no id was kept from saved state.
        if (TextUtils.isEmpty(otpRequestId)) {
            new RequestOtpTask().execute();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.phone_number_verification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Up navigation cancels without result data, so the caller sees RESULT_CANCELED.
        if (itemId == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.handleActivityResume(this);
        EffortApplication.activityResumed();
        // Uses the context field stored in onCreate.
        AppUtils.refreshOnResume(context);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is stored only when it is non-empty, so a later restore reads null and onCreate
        // requests a new code; the attempted flag is always saved.
        if (!TextUtils.isEmpty(otpRequestId)) {
            outState.putString("otp_request_id", otpRequestId);
        }
        outState.putBoolean("otp_request_attempted", otpRequestAttempted);
    }


}
