/*
 * Lets the user change their MPIN. A button handler checks the three input fields against each
 * other and against the MPIN held in SettingsStore under "mPin", and only when every check passes
 * does it start ResetMpinTask. The task posts the old and new values as JSON to a per-employee URL
 * built by buildResetUrl and reads the "response" field of the reply. On "success" the new MPIN is
 * written back under "mPin" and the screen closes; any other outcome shows a toast and leaves the
 * screen open.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.dao.ApiResponseDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ResetMpinActivity extends BaseActivity {

    private Toolbar toolbar;
    private EditText oldMpinField, confirmMpinField, newMpinField;
    private CheckBox showMpinCheckBox;
    private Button saveMpinButton;
    /**
     * Read by the click handler and buildResetUrl and written by onPostExecute, so it must be
     * assigned in onCreate before any of those can run.
     */
    SettingsStore prefs;
    /**
     * Created in onPreExecute, then cancelled and set back to null in onPostExecute.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_mpin);

        prefs = SettingsStore.getInstance(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        oldMpinField = findViewById(R.id.oldMpin);
        confirmMpinField = findViewById(R.id.confirmMpin);
        newMpinField = findViewById(R.id.newMpin);
        showMpinCheckBox = findViewById(R.id.showMpinCheckBox);
        saveMpinButton = findViewById(R.id.saveMpin);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Reset MPIN");
        //Show checkbox
        showMpinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Changing the input type is what shows or masks the characters; invalidate
                    // asks for a redraw with the new type.
                    newMpinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    newMpinField.invalidate();
                } else {
                    newMpinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newMpinField.invalidate();
                }
            }
        });

        saveMpinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldMpin = oldMpinField.getText().toString();
                String confirmMpin = confirmMpinField.getText().toString();
                String newMpin = newMpinField.getText().toString();

                //Validation codes
                if (TextUtils.isEmpty(oldMpin)) {
                    oldMpinField.setError("Please enter current Mpin");
                    oldMpinField.requestFocus();
                } else if (TextUtils.isEmpty(newMpin)) {
                    newMpinField.setError("Please enter new Mpin");
                    newMpinField.requestFocus();
                } else if (TextUtils.isEmpty(confirmMpin)) {
                    confirmMpinField.setError("Please confirm current Mpin");
                    confirmMpinField.requestFocus();
                } else if (newMpin.length() < 4) {
                    newMpinField.setError("Mpin must be greater than 4 characters");
                    newMpinField.requestFocus();
                } else if (newMpin.equals(oldMpin)) {
                    newMpinField.setError("New Mpin must be different from the one used currently");
                    newMpinField.requestFocus();
                    newMpinField.setText("");
                } else if (!oldMpin.equals(prefs.getString("mPin"))) {
                    oldMpinField.setText("");
                    oldMpinField.setError("Wrong Mpin");
                    oldMpinField.requestFocus();
                } else if (newMpin.equals(confirmMpin)) {
                    // The task reads the field contents again when it runs, so it sends whatever
                    // the fields hold at that moment.
                    new ResetMpinTask().execute();
                } else {
                    confirmMpinField.setError("Mpin mismatch");
                    confirmMpinField.requestFocus();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResume(this);
        AppUtils.runResumeChecks(getApplicationContext());
        AppUtils.runResumeTasks(getApplicationContext());
        EffortApplication.activityResumed();
    }

    /**
     * Returns the server's "response" string, or null for a non-200 status or any thrown error;
     * onPostExecute treats null and empty the same as a failure.
     */
    public class ResetMpinTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ResetMpinActivity.this);
            progressDialog.setMessage("Please wait");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String passwordResetUrl = buildResetUrl();
                ApiResponseDao apiResponseDao = ApiResponseDao.getInstance(getApplicationContext());
                JSONObject mpinJson = new JSONObject();
                mpinJson.put("oldMpin", oldMpinField.getText().toString());
                mpinJson.put("newMpin", newMpinField.getText().toString());
                String mpinBody = mpinJson.toString();
                // The exact JSON text is passed to AppUtils.prepareUrl together with the URL, and
                // the same mpinBody string is then sent as the POST body. The body must not change
                // between these two uses.
                passwordResetUrl = AppUtils.prepareUrl(passwordResetUrl, mpinBody);
                // The final URL, and on HTTP 200 the raw reply, are stored through ApiResponseDao
                // under fixed keys.
                apiResponseDao.saveResponse("key_mpin_reset_url", passwordResetUrl);

                okhttp3.Response response = AppUtils.getHttpClient(getBaseContext())
                        .newCall(new okhttp3.Request.Builder()
                                .url(passwordResetUrl)
                                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), mpinBody))
                                .build()
                        )
                        .execute();
                // Only HTTP 200 is parsed. If the JSON has no "response" key, getString throws;
                // the catch below swallows it and the method returns null.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String responseString = response.body().string();
                    apiResponseDao.saveResponse("key_mpin_reset_json", responseString);
                    JSONObject responseJson = new JSONObject(responseString);
                    return responseJson.getString("response");
                }
                // Reached only for a non-200 status.
                response.close();
            } catch (Throwable e) {
                //Ignore
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // The null and isShowing check keeps this from acting on a dialog that is already
            // gone.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }

            if (!TextUtils.isEmpty(response)) {
                // Only the exact string "success" counts. The MPIN saved locally is re-read from
                // the field, so it equals the value sent as long as the field was not edited
                // meanwhile.
                if (response.equals("success")) {
                    prefs.setSetting("mPin", newMpinField.getText().toString());
                    Toast.makeText(getApplicationContext(), "Mpin updated successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Mpin update failed. Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Mpin update failed. Please check your internet connection", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Appends "service/reset/mpin/" plus the stored employeeId to server_base_url without encoding
     * it. For example, id 42 gives a path ending in "service/reset/mpin/42".
     * AppUtils.appendCommonParams then adds its parameters to the same builder.
     */
    private String buildResetUrl() {
        String serverBaseUrl = getString(R.string.server_base_url);
        Long employeeId = prefs.getLong("employeeId");
        Uri.Builder builder = Uri.parse(serverBaseUrl).buildUpon();
        String appendString = "service/reset/mpin/" + employeeId;
        builder.appendEncodedPath(appendString);
        AppUtils.appendCommonParams(getApplicationContext(), builder, true);

        return builder.build().toString();
    }
}
