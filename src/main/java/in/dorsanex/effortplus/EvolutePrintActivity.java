/*
 * Prints a form's content, passed as a byte array in the "content" extra, on the Bluetooth printer
 * whose address is stored under "printerAddress", then logs the outcome and closes. onCreate
 * activates the printer library with a bundled licence and, once Bluetooth is on, starts
 * PrintTask, which shows a blocking progress dialog while printForm runs off the main thread. When
 * Bluetooth is off it first asks the user to enable it. BluetoothStateReceiver starts the task
 * when the adapter reports STATE_ON, and a refusal ends the activity. Each print attempt tries to
 * save a PrintLog row through recordPrint and then finishes the activity.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.evdetra.api.Printer;
import com.evdetra.api.Setup;

import in.dorsanex.effortplus.dao.PrintLogDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.PrintLog;
import in.dorsanex.siemens.R;

import java.util.Date;

public class EvolutePrintActivity extends Activity {

    /**
     * Holds the activated library handle; printForm hands it to the Printer it builds, so it has
     * to be set before PrintTask runs.
     */
    private Setup setup;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null only while registered; onStop relies on that to unregister it once and then clears
     * it.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EffortApplication.setCallback(null);
        // Request code 0 is the enable-Bluetooth request made in onCreate. Any result other than
        // RESULT_OK, including the user cancelling, ends the activity without printing. On success
        // nothing happens here, because the receiver starts the print when STATE_ON arrives.
        if (requestCode == 0 && resultCode != RESULT_OK) {
            Toast.makeText(this, "You must enable bluetooth to print.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EffortApplication.setCallback(null);

        try {
            setup = new Setup();
            if (setup.blActivateLibrary(this, R.raw.licence_full)) {
                Toast.makeText(getApplicationContext(), "Library Activated", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),"Library Not Activated",Toast.LENGTH_SHORT).show();
                // Returning here skips all Bluetooth and print setup, so no PrintTask is started.
                return;
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Unable to initialize Evolute SDK.",Toast.LENGTH_SHORT).show();
            return;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // An enabled adapter prints right away; otherwise printing waits for the state broadcast
        // registered below.
        if (bluetoothAdapter.isEnabled()) {
            new PrintTask().execute();
        } else {
            // register broadcast receiver to monitor bluetooth state.
            bluetoothStateReceiver = new BluetoothStateReceiver();
            registerReceiver(bluetoothStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            // ask the user to enable bluetooth.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.print, menu);
        return true;
    }

    /**
     * Runs on PrintTask's background thread. A false c() result, a nonzero printer result and any
     * exception each log a failed print with status 0. Only a zero result from iStartPrinting logs
     * status 1. The activity is finished on every path.
     */
    private void printForm() {

        Printer printer;
        String printerAddress = null;
        c.b.a.a_2 btPrinterConnection = null;
        boolean printRecorded = false;

        try {
            SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
            printerAddress = settings.getString("printerAddress");

            btPrinterConnection =
                    new c.b.a.a_2(printerAddress);
            btPrinterConnection.b();

            // When c() returns false, the print is logged as failed with no error code and the
            // activity ends early, before a Printer is built.
            if (! btPrinterConnection.c()) {
                AppUtils.showToast(this, "Unable to connect to printer", Toast.LENGTH_SHORT);
                recordPrint(printerAddress, null, 0);
                finish();
                return;
            }

            printer = new Printer(setup, c.b.a.a_2.f, c.b.a.a_2.e);

            // A missing "content" extra yields null, and new String(null) then throws, which lands
            // in the catch below as a failed print.
            byte[] content = getIntent().getByteArrayExtra("content");

            printer.iFlushBuf();
            // The byte array is decoded with the platform default charset.
            printer.iPrinterAddData((byte) 0x03, new String(content));

            int resultcode = printer.iStartPrinting(1);

            // Only 0 counts as success. Any other code is stored as text in the log, so a result
            // of 5 is saved as "5".
            if (resultcode == 0) {
                recordPrint(printerAddress, null, 1);
                AppUtils.showToast(this, "Printed successfully.", Toast.LENGTH_SHORT);
            } else {
                recordPrint(printerAddress, String.valueOf(resultcode), 0);
                AppUtils.showToast(this, "Failed to print form. Error code: " + resultcode,
                        Toast.LENGTH_SHORT);
            }
            // Set once the outcome is logged, so an exception from the paper feed or closing step
            // below does not log a second, failed entry.
            printRecorded = true;

            printer.iPaperFeed();
            btPrinterConnection.a();
        } catch (Exception e) {
            // Errors while closing are ignored so that the failure toast and log below still run.
            if (btPrinterConnection != null) {
                try {
                    btPrinterConnection.a();
                } catch (Exception closeError) {
                }
            }
            AppUtils.showToast(this, "Failed to print form.", Toast.LENGTH_SHORT);
            // Logging errors are swallowed here; the activity still finishes after the catch.
            if (!printRecorded) {
                try {
                    recordPrint(printerAddress, null, 0);
                } catch (Exception logError) {
                }
            }
        }

        finish();
    }

    /**
     * Builds one PrintLog from the current employee, the current time, the "localFormId" extra (0
     * when absent) and the given printer result, then saves it. printerError is null unless the
     * printer returned a nonzero code. printStatus is 1 for success and 0 for failure.
     */
    private void recordPrint(String printerAddress, String printerError, int printStatus) {
        SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        PrintLogDao printLogDao = PrintLogDao.getInstance(getApplicationContext());

        PrintLog printLog = new PrintLog();
        printLog.setCreatedBy(settings.getEmployeeId());
        printLog.setCreatedTime(new Date());
        printLog.setLocalFormId(getIntent().getLongExtra("localFormId", 0));
        printLog.setPrinterMacAddress(printerAddress);
        printLog.setPrinterErrorCode(printerError);
        printLog.setPrintStatus(printStatus);

        printLogDao.save(printLog, null);
    }

    class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
            // Only broadcasts carrying EXTRA_STATE are considered, and only STATE_ON starts a
            // print; turning-on, turning-off and off states are ignored.
            if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (extra == BluetoothAdapter.STATE_ON) {
                    new PrintTask().execute();
                }
            }
        }
    }

    private class PrintTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        /**
         * The dialog cannot be cancelled by the user; it stays up until onPostExecute, after
         * printForm has returned.
         */
        public PrintTask() {
            this.progressDialog = new ProgressDialog(EvolutePrintActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            printForm();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Print in progress. Please wait...");
            progressDialog.show();
        }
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
        EffortApplication.activityResumed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister the broadcast receiver to monitor bluetooth state.
        if (bluetoothStateReceiver != null) {
            unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }
    }
}
