/*
 * Shows the device's provisioning result and lets the user go on into the app. onCreate builds the
 * screen and makes sure a device identifier is stored under the "code" setting. It registers
 * syncReceiver for the local "initDone" and SYNC_DONE broadcasts, then either shows the launch
 * choices at once or starts an auth or sync request whose reply comes back through that receiver.
 * The receiver maps the reply's code to a message, a switch-device prompt, or a hand-off to
 * another activity. The isRefreshing flag is shared by onCreate, the receiver and the menu
 * callbacks, and supportInvalidateOptionsMenu re-runs onCreateOptionsMenu so the refresh item
 * follows it.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.util.UUID;

public class ProvisionActivity extends BaseActivity {

  private Toolbar toolbar;
  private LinearLayout actionsLayout;
  private Button dontSendButton;
  private Button sendButton;
  private TextView idTextView;
  private TextView detailsTextView;
  private TextView msgSentTextView;
  private SettingsStore prefs;
  private Context context;
  /**
   * True while a sync or auth request started from this screen is outstanding. It starts true in
   * onCreate, is cleared by any broadcast the receiver gets, and hides the refresh item in
   * onCreateOptionsMenu.
   */
  private Boolean isRefreshing = false;
  private ProgressBar progressBar;
  /**
   * Assigned in onCreate, together with expiredMessage; the receiver shows them for codes 4019 and
   * 4028.
   */
  private String switchDeviceMessage;
  private String expiredMessage;

  // Receives the init and sync results.
  private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any broadcast ends the pending request, whatever its result: the spinner is hidden, the
      // flag is cleared and the menu is rebuilt so the refresh item comes back.
      progressBar.setVisibility(View.GONE);
      supportInvalidateOptionsMenu();
      isRefreshing = false;
      if ("initDone".equalsIgnoreCase(intent.getAction())) {
        showLaunchOptions();
        progressBar.setVisibility(View.GONE);
      } else if ("in.dorsanex.effortplus.SYNC_DONE".equalsIgnoreCase(intent.getAction())) {
        progressBar.setVisibility(View.GONE);
        String message = intent.getStringExtra("description");
        String smsc = intent.getStringExtra("smsc");
        String employeeId = prefs.getString("employeeId");
        // Without an error code, a stored employeeId means the device is provisioned and gets the
        // launch choices. An empty one counts as a failed check: the buttons are hidden, the
        // description is toasted and a connectivity hint replaces the details text.
        if (intent.getStringExtra("code") == null) {
          if (!TextUtils.isEmpty(employeeId)) {
            showLaunchOptions();
          } else {
            actionsLayout.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            detailsTextView.setText("Provisioning check failed. Please ensure that you"
                + " are connected to the Internet. Please turn on the mobile data.");
            detailsTextView.setVisibility(View.VISIBLE);
          }
          progressBar.setVisibility(View.GONE);
        } else if ("1001".equals(intent.getStringExtra("code"))) {
          detailsTextView.setText("certificate has been expired, please contact Northwind support Team <"
              + "+910000000000" + ">.");
          detailsTextView.setVisibility(View.VISIBLE);
          Toast.makeText(getApplicationContext(), "certificate has been expired, please contact "
              + "Northwind support Team <" + "+910000000000" + ">.",
              Toast.LENGTH_LONG).show();
        } else if ("4018".equals(intent.getStringExtra("code"))) {
          supportInvalidateOptionsMenu();
          Intent employeeProvisionIntent = new Intent(ProvisionActivity.this,
              EmployeeProvisionActivity.class);
          employeeProvisionIntent.putExtra("smsc", intent.getStringExtra("smsc"));
          employeeProvisionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          finish();
          startActivity(employeeProvisionIntent);
        } else if ("4037".equals(intent.getStringExtra("code"))) {
          supportInvalidateOptionsMenu();
          actionsLayout.setVisibility(View.GONE);
          detailsTextView.setText(message);
          detailsTextView.setVisibility(View.VISIBLE);
        } else if ("4019".equals(intent.getStringExtra("code"))) {
          detailsTextView.setText(switchDeviceMessage);
          sendButton.setEnabled(true);
          sendButton.setText("Yes");
          dontSendButton.setText("No");
          actionsLayout.setVisibility(View.VISIBLE);
          detailsTextView.setVisibility(View.VISIBLE);
          sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The built constraints are attached to the request, so the work waits for a
              // network connection.
              Constraints.Builder constraints = new Constraints.Builder();
              constraints.setRequiredNetworkType(NetworkType.CONNECTED);
              constraints.build();
              // override=true and the syncSource label reach SyncService as its input data.
              Data inputData = new Data.Builder()
                  .putBoolean("override", true)
                  .putString("syncSource", "FromProvisionActSwitchDeviceOkClick")
                  .build();
              WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> syncWorkRequestBuilder =
                  new OneTimeWorkRequest.Builder(SyncService.class)
                      .setConstraints(constraints.build())
                      .setInputData(inputData);
              OneTimeWorkRequest syncWork = syncWorkRequestBuilder.build();
              // Enqueued as unique work named SyncService.TAG with REPLACE, so a queued or running
              // sync under that name is cancelled and only this request remains.
              WorkManager.getInstance().enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE, syncWork);
            }
          });
          dontSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // "No" only shows a toast; the prompt and its buttons stay on screen.
              Toast.makeText(context, "Please use your other device for EFFORT.", Toast.LENGTH_LONG).show();
            }
          });
        } else if ("4028".equals(intent.getStringExtra("code"))) {
          actionsLayout.setVisibility(View.GONE);
          detailsTextView.setText(expiredMessage);
          detailsTextView.setVisibility(View.VISIBLE);
        } else if ("4020".equals(intent.getStringExtra("code"))) {
          message = intent.getStringExtra("description");
          actionsLayout.setVisibility(View.GONE);
          detailsTextView.setText(message);
          detailsTextView.setVisibility(View.VISIBLE);
        } else if ("4090".equals(intent.getStringExtra("code"))) {
          message = intent.getStringExtra("description");
          actionsLayout.setVisibility(View.GONE);
          detailsTextView.setText(message);
          detailsTextView.setVisibility(View.VISIBLE);
          supportInvalidateOptionsMenu();
          Intent employeeProvisionIntent = new Intent(ProvisionActivity.this,
              EmployeeProvisionActivity.class);
          employeeProvisionIntent.putExtra("smsc", prefs.getString("smsc"));
          employeeProvisionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          finish();
          startActivity(employeeProvisionIntent);
        } else if ("5020".equals(intent.getStringExtra("code"))) {
          message = intent.getStringExtra("description");
          actionsLayout.setVisibility(View.GONE);
          detailsTextView.setText(message);
          detailsTextView.setVisibility(View.VISIBLE);
          Intent loginIntent = new Intent(ProvisionActivity.this,
              LoginActivity.class);
          startActivity(loginIntent);
          finish();
        } else if ("4031".equals(intent.getStringExtra("code"))) {
          message = intent.getStringExtra("description");
          actionsLayout.setVisibility(View.GONE);
          detailsTextView.setText(message);
          detailsTextView.setVisibility(View.VISIBLE);
          Intent loginIntent = new Intent(ProvisionActivity.this,
              LoginActivity.class);
          startActivity(loginIntent);
          finish();
        } else {
          Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
        }
      }
    }
  };

  /**
   * Turns the screen into the final choice between the quick tour and the app. Employee details
   * are written only when a name is stored; otherwise detailsTextView keeps whatever text it had.
   * Both buttons open HomeActivity at the stored defaultAppScreen and close this screen. They
   * differ only in quick_tour_done, which is "false" from the tour button and "true" from the
   * launch button.
   */
  private void showLaunchOptions() {
    final String employeeName = prefs.getStringOr("employeeName", null);
    final String employeeNum = prefs.getStringOr("employeeNum", "");
    if (!TextUtils.isEmpty(employeeName)) {
      detailsTextView.setText("Employee Name: " + employeeName + "\n"
          + "Employee ID: " + employeeNum + "\n");
      // setTextIsSelectable exists from API 11, so the details become copyable only there.
      if (Build.VERSION.SDK_INT >= 11) {
        detailsTextView.setTextIsSelectable(true);
      }
    }
    detailsTextView.setVisibility(View.VISIBLE);
    sendButton.setText("Launch Quick tour");
    sendButton.setEnabled(true);
    dontSendButton.setText("Launch app");
    msgSentTextView.setVisibility(View.GONE);
    actionsLayout.setVisibility(View.VISIBLE);
    // initResponseScreenDone is reset to "false" when the choices appear and again on either
    // click.
    prefs.setSetting("initResponseScreenDone", "false");

    sendButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            prefs.setSetting("quick_tour_done", "false");
            prefs.setSetting("initResponseScreenDone", "false");
            prefs.setSetting("helpFromSplash", "true");
            String defaultAppScreen = prefs.getString("defaultAppScreen");
            Intent i = new Intent(context, HomeActivity.class);
            i.putExtra("navigationScreen", defaultAppScreen);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
            finish();
          }
        });
    dontSendButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            prefs.setSetting("quick_tour_done", "true");
            prefs.setSetting("initResponseScreenDone", "false");
            prefs.setSetting("helpFromSplash", "true");
            String defaultAppScreen = prefs.getString("defaultAppScreen");
            Intent i = new Intent(context, HomeActivity.class);
            i.putExtra("navigationScreen", defaultAppScreen);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
            finish();
          }
        });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d("ProvisionActivity", "In onCreate.");

    // Set layout and toolbar.
    setContentView(R.layout.activity_provision);
    toolbar = findViewById(R.id.toolbar);

    progressBar = findViewById(R.id.progress_spinner);
    // The spinner and isRefreshing are set before any request starts, so the first menu build
    // hides the refresh item until a broadcast arrives.
    progressBar.setVisibility(View.VISIBLE);
    isRefreshing = true;

    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    DrawerLayout mainLayout =
        findViewById(R.id.drawerLayout);
    mainLayout.setBackgroundResource(R.drawable.service_pulse_new);

    // prefs and context must be assigned before any broadcast is handled, because the receiver and
    // the button listeners use both.
    prefs = SettingsStore.getInstance(getApplicationContext());
    context = this;
    ActionBar actionBar = getSupportActionBar();
    AppUtils.applyActionBarStyle(actionBar);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("Welcome to " + context.getResources().getString(R.string.app_name));

    // One receiver is registered under two filters, so it gets both actions. onDestroy removes
    // both registrations with a single unregister call.
    LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, new IntentFilter("initDone"));
    LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));

    actionsLayout = (LinearLayout) findViewById(R.id.actionsLayout);
    idTextView = (TextView) findViewById(R.id.idTextView);
    detailsTextView = (TextView) findViewById(R.id.detailsTextView);
    msgSentTextView = (TextView) findViewById(R.id.msgSentTextView);
    dontSendButton = (Button) findViewById(R.id.dontSendButton);
    sendButton = (Button) findViewById(R.id.SendButton);
    setButtonTextColor(dontSendButton);
    setButtonTextColor(sendButton);
    actionsLayout.setVisibility(View.GONE);
    msgSentTextView.setVisibility(View.GONE);
    idTextView.setVisibility(View.VISIBLE);

    String noSimMessage = "Hey there, looks like you don't have a SIM card to send SMS. If you have"
        + " an account, you can map the " + context.getResources().getString(R.string.app_name)
        + " ID above with your employee record."
        + "If you don't have an account, you can sign up.";
    expiredMessage = "We're sorry, but it looks like your account has expired or has "
        + "been suspended. Please contact our support team.";
    switchDeviceMessage = "It looks like you're switching your device from another one."
        + " Click Continue to use this device.";

    // Generate unique device identifier and save it to preferences.
    String device_id = prefs.getString("code");
    if (TextUtils.isEmpty(device_id)) {
      TelephonyManager tManager = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
      if (android.os.Build.VERSION.SDK_INT >= 23) {
        if(tManager != null){
          try {
            device_id = tManager.getImei(0);
          } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
            device_id = UUID.randomUUID().toString();
          }
        }
      } else {
        device_id = tManager.getDeviceId();
        if(TextUtils.isEmpty(device_id)||!AppUtils.isValidDeviceId(device_id)){
          device_id = UUID.randomUUID().toString();
        }
      }
      if (device_id != null) {
        prefs.setSetting("code", device_id);
      }
    }
    // Re-read from settings, so the label shows exactly what was stored, not the local value.
    device_id = prefs.getString("code");
    if (!TextUtils.isEmpty(device_id)) {
      idTextView.setText("Your " + context.getResources().getString(R.string.effort_id) + " : "
          + device_id);
    }
    // With the custom theme, change the text color.
    if (AppUtils.isCustomTheme()) {
      idTextView.setTextColor(getResources().getColor(R.color.accent_indigo));
      detailsTextView.setTextColor(getResources().getColor(R.color.accent_indigo));
    }

    // Show the launch options if provisioning is done, otherwise start the auth or init request.
    if (getIntent().hasExtra("isProvisionDone")) {
      // The mPinValidated extra only counts alongside isProvisionDone; its value is not read, only
      // its presence.
      if (getIntent().hasExtra("mPinValidated")) {
        EffortApplication.setPinValidated(true);
      }
      showLaunchOptions();
    } else if (getIntent().hasExtra("fromAuthReq")
        && getIntent().getExtras().getBoolean("fromAuthReq", false)) {
      AppUtils.startAuthRequest(context, Boolean.TRUE, "fromProvisionActAuthReq");
    } else {
      AppUtils.startSync(context, false, Boolean.TRUE, "fromProvisionAct");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.provision_menu, menu);
    // Called on creation and after each supportInvalidateOptionsMenu. The spinner's visibility is
    // set here too, so it always mirrors the refresh item.
    if (isRefreshing) {
      menu.findItem(R.id.refresh).setVisible(false);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      menu.findItem(R.id.refresh).setVisible(true);
      progressBar.setVisibility(View.GONE);
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    // Unregister the sync receiver.
    super.onDestroy();

    // The receiver stays registered for the activity's whole life, from onCreate to here.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(syncReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Handle back navigation using the Go Up button on the toolbar.
      case android.R.id.home:
        Log.d("ProvisionActivity", "ActionBar's Up/home button clicked.");
        onBackPressed();
        break;
      // Refresh starts a sync only when a network is available, setting isRefreshing first so the
      // rebuilt menu hides the item. Offline, it only shows a toast and leaves the flag unchanged.
      // Both paths still reach the superclass call.
      case R.id.refresh:
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
          isRefreshing = true;
          AppUtils.startSync(context, false, Boolean.TRUE, "provisionActRefreshIconClick");
          supportInvalidateOptionsMenu();
          break;
        } else {
          Toast.makeText(getApplicationContext(), "Please connect to internet.",
              Toast.LENGTH_LONG).show();
        }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

}
