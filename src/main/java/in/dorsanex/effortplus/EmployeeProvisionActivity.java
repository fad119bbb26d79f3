/*
 * Shown when the server knows this device but no employee is mapped to it: the device's ID
 * (setting "code"), which the employee sends by SMS to the provisioning number in the "smsc" extra
 * to be mapped, or signs up instead.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class EmployeeProvisionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String deviceId = SettingsStore.getInstance(getApplicationContext()).getString("code");
        final String smsc = getIntent().getStringExtra("smsc");
        setContentView(R.layout.activity_employee_provision);
        showToolbar(getString(R.string.app_name));
        ViewGroup details = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.provisionFragment).getView();
        addDetailRow(details, "Your " + getString(R.string.effort_id), deviceId);
        addDetailRow(details, "Not mapped", "This device is not mapped to an employee yet.");
        Button smsButton = findViewById(R.id.sendIdBySmsButton);
        styleButton(smsButton);
        smsButton.setVisibility(TextUtils.isEmpty(smsc) || TextUtils.isEmpty(deviceId) ? View.GONE : View.VISIBLE);
        smsButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsc))
                .putExtra("sms_body", deviceId)));
        Button signUpButton = findViewById(R.id.signUpButton);
        styleButton(signUpButton);
        signUpButton.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));
    }
}
