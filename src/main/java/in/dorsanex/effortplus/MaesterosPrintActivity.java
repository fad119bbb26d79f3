/*
 * Prints a text form, passed in the "content" byte-array extra, on a Bluetooth device whose
 * address is stored as "printerAddress". onCreate connects at once if Bluetooth is on; otherwise
 * it asks the user to enable it and connects from BluetoothStateReceiver when the adapter reports
 * STATE_ON. onConnected starts PrintTask, which splits the content and requests a status. It then
 * polls once a second while each status reply in onStatusReceived sends the next line and advances
 * linePosition. Connection failure, exception, timeout and success are each recorded as a
 * PrintLog, and the activity then closes the connection and finishes.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import app.card.ConnectionListener;
import app.card.FingerprintCardReader;
import in.dorsanex.effortplus.dao.PrintLogDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.PrintLog;
import in.dorsanex.siemens.R;

import java.util.Date;

public class MaesterosPrintActivity extends Activity implements ConnectionListener {

    private FingerprintCardReader printer;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * Set by printForm on PrintTask's background thread and read by onStatusReceived. It stays
     * null if reading the content fails.
     */
    private String[] contentLines;
    private BluetoothDevice bluetoothDevice;
    private String printerAddress;
    /**
     * Index of the next line to send. It is advanced by the status callback and read by
     * PrintTask's loop, hence volatile.
     */
    private volatile int linePosition = 0;
    /**
     * Becomes true on the first status reply. Until then the loop re-sends a feed and status
     * request every second.
     */
    private volatile boolean printing = false;

    /**
     * The printer's answer to the status request arrives in onStatusReceived, which sends the next
     * line. This request/reply cycle drives the whole print.
     */
    private void flushPrinter() {
        printer.feedLine();
        printer.requestStatus();
    }

    private void printForm() {
        try {
            AppUtils.showToast(this, "Connected to printer successfully.", Toast.LENGTH_SHORT);
            // A missing "content" extra makes new String throw, which is caught below and logged
            // as "exception". The bytes are decoded with the platform default charset.
            byte[] content = getIntent().getByteArrayExtra("content");
            String text = new String(content);
            contentLines = TextUtils.split(text, "\n");
            flushPrinter();
        } catch (Exception e) {
            AppUtils.showToast(this, "Failed to print form: " + e.getMessage(), Toast.LENGTH_LONG);
            logPrintResult(printerAddress, "exception", 0);
        }
    }

    /**
     * Records one print attempt for the form in the "localFormId" extra, which is 0 when absent.
     * printStatus is 1 for success and 0 otherwise, and printerResponse names the failure kind.
     */
    private void logPrintResult(String printerAddress, String printerResponse, int printStatus) {
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        PrintLogDao printLogDao = PrintLogDao.getInstance(getApplicationContext());
        PrintLog printLog = new PrintLog();
        printLog.setEmployeeId(settingsStore.getEmployeeId());
        printLog.setCreatedTime(new Date());
        printLog.setLocalFormId(getIntent().getLongExtra("localFormId", 0));
        printLog.setPrinterAddress(printerAddress);
        printLog.setPrinterResponse(printerResponse);
        printLog.setPrintStatus(printStatus);
        printLogDao.save(printLog, null);
    }

    private class PrintTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        public PrintTask() {
            progressDialog = new ProgressDialog(MaesterosPrintActivity.this);
            // Not cancelable, so the user cannot dismiss the dialog while lines are still being
            // sent.
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Print in progress. Please wait...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            printForm();
            // If printForm failed, the loop is skipped, but onPostExecute still closes the
            // connection and finishes.
            if (contentLines == null) {
                return null;
            }
            long printStartTime = System.currentTimeMillis();
            try {
                while (linePosition < (contentLines.length - 1)) {
                    Thread.sleep(1000);
                    // Re-send the status request while the printer has not answered yet
                    if (!printing) {
                        flushPrinter();
                    }
                    // Elapsed time is checked only after each one-second sleep, so a stalled print
                    // is abandoned on the first check past 60 000 ms, roughly 61 seconds in.
                    if ((System.currentTimeMillis() - printStartTime) > (60 * 1000)) {
                        logPrintResult(printerAddress, "timedout", 0);
                        AppUtils.showToast(MaesterosPrintActivity.this, "Print timed out. Please try again.",
                                Toast.LENGTH_SHORT);
                        return null;
                    }
                }
                // Success is logged with a null response.
                logPrintResult(printerAddress, null, 1);
                AppUtils.showToast(MaesterosPrintActivity.this, "Printed successfully.",
                        Toast.LENGTH_SHORT);
            } catch (InterruptedException ie) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Runs for every outcome of doInBackground, so the connection is closed and the
            // activity ends whether the print succeeded, timed out or failed.
            closePrinterConnection();
            finish();
        }
    }


    /**
     * After disconnecting it pauses 2 seconds. Any error from either step is ignored.
     */
    private void closePrinterConnection() {
        if (printer != null) {
            try {
                printer.disconnect();
                Thread.sleep(2000);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onFingerprintScannerConnected(int status) {
    }

    @Override
    public void onConnected() {
        // A successful connection is the only place the print task starts.
        new PrintTask().execute();
    }

    @Override
    public void onStatusReceived() {
        // A status reply that arrives before printForm has split the content only shows a message
        // and sends nothing.
        if (contentLines == null) {
            AppUtils.showToast(MaesterosPrintActivity.this, "There is nothing to print.",
                    Toast.LENGTH_SHORT);
            return;
        }
        // Stops PrintTask's loop from re-sending flushPrinter, because the printer is now
        // answering.
        printing = true;
        // Each reply sends one line, a feed and a new status request, so lines go out one per
        // round trip. The index moves only after the write.
        if (linePosition < (contentLines.length - 1)) {
            printer.write(contentLines[linePosition].getBytes());
            printer.feedLine();
            printer.requestStatus();
            ++linePosition;
        }
    }

    @Override
    public void onConnectionFailed() {
        // Logs "CouldNotConnect" and ends the activity without starting PrintTask.
        Toast.makeText(getApplicationContext(), "Could not connect to the printer.",
                Toast.LENGTH_SHORT).show();
        logPrintResult(printerAddress, "CouldNotConnect", 0);
        closePrinterConnection();
        finish();
    }

    /**
     * Connects only on a STATE_ON broadcast while no printer object exists, so repeated broadcasts
     * do not open a second connection.
     */
    class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON && printer == null) {
                    SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
                    printerAddress = settingsStore.getString("printerAddress");
                    bluetoothDevice = bluetoothAdapter.getRemoteDevice(printerAddress);
                    printer = new FingerprintCardReader();
                    printer.connect(bluetoothDevice, MaesterosPrintActivity.this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EffortApplication.setLastPausedActivity(null);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
            printerAddress = settingsStore.getString("printerAddress");
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(printerAddress);
            if (printer == null) {
                printer = new FingerprintCardReader();
                printer.connect(bluetoothDevice, this);
            }
        } else {
            // The receiver is registered before the enable prompt so that the STATE_ON broadcast
            // that follows is caught.
            bluetoothReceiver = new BluetoothStateReceiver();
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            // Request code 0 is the one onActivityResult checks.
            startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EffortApplication.setLastPausedActivity(null);
        // A refusal finishes the activity. Acceptance needs no handling here, because the receiver
        // connects once the adapter turns on.
        if ((requestCode == 0) && (resultCode != RESULT_OK)) {
            Toast.makeText(this, "You must enable mBluetoothAdapter to print.", Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.print, menu);
        return true;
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only when Bluetooth was off at creation, so it is unregistered only
        // in that case.
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }
    }

    /**
     * These and the remaining ConnectionListener callbacks are left empty; printing relies only on
     * onConnected, onStatusReceived and onConnectionFailed.
     */
    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    public void onCardDataRead(byte[] data) {

    }

    @Override
    public void onTemplateRead(byte[] data) {

    }

    @Override
    public void onDeviceSerialNumberRead(byte[] deviceSerialNumber) {

    }

    @Override
    public void onFirmwareUpdateStarted() {

    }

    @Override
    public void onFirmwareUpdateCompleted() {

    }

    @Override
    public void onPassportDataRead(byte[] passportData) {

    }

    @Override
    public void onFingerprintCaptured(byte[] finger) {

    }

    @Override
    public void onSerialNumberReadFailed() {

    }

    @Override
    public void onKeyPressed() {

    }

    @Override
    public void onBufferEmpty() {

    }

    @Override
    public void onBufferFull() {

    }

    @Override
    public void onCommandRejected() {

    }

    @Override
    public void onOverheated() {

    }

    @Override
    public void onCoverClosed() {

    }

    @Override
    public void onCoverOpened() {

    }

    @Override
    public void onResponse(String response) {

    }

    @Override
    public void onCardReadFailed() {

    }

    @Override
    public void onCardSwiped() {

    }

    @Override
    public void onCardRemoved() {

    }

    @Override
    public void onSwipeFailed() {

    }

    @Override
    public void onFingerPlaced() {

    }

    @Override
    public void onEnrollFailed() {

    }

    @Override
    public void onFingerRemoved() {

    }

    @Override
    public void onCardInserted() {

    }

    @Override
    public void onEnrollCompleted() {

    }

    @Override
    public void onMatchFailed() {

    }

    @Override
    public void onMatchSucceeded() {

    }

    @Override
    public void onCaptureStarted() {

    }

    @Override
    public void onCaptureFailed() {

    }

    @Override
    public void onPrintFailed() {

    }

    @Override
    public void onPaperOut() {

    }

    @Override
    public void onFirmwareUpdateFailed() {

    }

    @Override
    public void onPowerOn() {

    }

    @Override
    public void onOperationCancelled() {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onPrintCompleted() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onPowerOff() {

    }

    @Override
    public void onPassportReadFailed() {

    }

    @Override
    public void onBatteryLevel(int level) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onDeviceReady() {

    }

    @Override
    public void onLowBattery() {

    }

    @Override
    public void onCommandAccepted() {

    }

    @Override
    public void onDeviceBusy() {

    }

    @Override
    public void onConnectionLost() {

    }

    @Override
    public void onDisconnected() {

    }
}
