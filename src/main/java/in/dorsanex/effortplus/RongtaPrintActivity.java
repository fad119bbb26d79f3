/*
 * Prints a list of text and image lines, passed in the launching intent under "content", to the
 * Bluetooth device whose address is saved under "printerAddress". onCreate asks for Bluetooth to
 * be enabled if needed, then connectPrinter wraps the saved device, hands it to connectAndPrint
 * and shows a non-cancelable dialog. The status callback b starts PrintJobTask when it receives
 * status 1 while printFinished is false. The task sends each line on a background thread, waits a
 * configurable delay, then on the main thread calls printerConnection.b() if still Connected and
 * finishes. printFinished, progressDialog and printerConnection are shared by all of these
 * callbacks.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.SettingsStore;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class RongtaPrintActivity extends Activity implements c.d.a.h.a_2 {

    private BluetoothAdapter bluetoothAdapter;
    private c.d.a.g.c.a_2 printerFactory;
    private c.d.a.i.a_2 printerConnection;
    private String printerAddress;
    private String printData;
    ProgressDialog progressDialog;
    /**
     * Status 1 starts a print job only while this is false. It is reset to false before each
     * connect attempt and becomes true after PrintJobTask completes.
     */
    private Boolean printFinished = Boolean.FALSE;

    /**
     * Needs printerConnection to be assigned already, which connectPrinter does first. A checked
     * exception from printerConnection.a is rethrown unchecked so the catch in connectPrinter logs
     * it, shows a toast and finishes.
     */
    private void connectAndPrint(final c.d.a.a.a_2 deviceInfo) {

        c.d.a.c.b_2 command = new c.d.a.g.b.a_2().a();
        command.d(deviceInfo);
        printerConnection.d(command);
        try {
            printFinished = Boolean.FALSE;
            printerConnection.a(deviceInfo);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Any exception here, including an address that getRemoteDevice rejects as invalid, is logged
     * and reported with a toast, and the activity finishes. The dialog is created only after
     * connectAndPrint returns, so a failed connect never leaves it on screen.
     */
    private void connectPrinter() {
        try {

            printerFactory = new c.d.a.g.c.b_2();
            printerConnection = printerFactory.a();
            SettingsStore prefs = SettingsStore.getInstance(getApplicationContext());
            printerAddress = prefs.getString("printerAddress");
            BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(printerAddress);
            c.d.a.a.a_2 device = new c.d.a.a.a_2(btDevice);
            c.d.a.h.b_2.c().a(this);
            connectAndPrint(device);
            progressDialog = new ProgressDialog(RongtaPrintActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Print in progress. Please wait...");
            progressDialog.show();
        } catch (Exception ex) {
            Log.e("RongtaPrintActivity", "Printer connection failed", ex);
            Toast.makeText(getApplicationContext(), "Unable to connect to printer", Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Called from b on the main thread, as AsyncTask.execute requires.
     */
    private void printContent() {
        PrintJobTask printJobTask = new PrintJobTask();
        printJobTask.execute();

    }

    private class PrintJobTask extends AsyncTask<Void, Void, Void> {
        public PrintJobTask() {

        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Items are handled in list order, and each one's bytes are passed to printerConnection.e
         * before the next item. printData is overwritten for every item.
         */
        @Override
        protected Void doInBackground(Void... params) {

            SettingsStore prefs = SettingsStore.getInstance(getApplicationContext());
            c.d.a.g.a.a_2 documentFactory = new c.d.a.b.d_2();
            c.d.a.j.b_2 options = new c.d.a.j.b_2();
            c.d.a.j.a_2 imageSettings = new c.d.a.j.a_2();
            imageSettings.d(c.d.a.e.c_2.MODE_SINGLE_COLOR);
            // The list comes from the intent's "content" extra, and its order is the print order.
            List<AppUtils.PrintLine> printItemList = (List<AppUtils.PrintLine>) getIntent().getSerializableExtra("content");
            for (AppUtils.PrintLine item : printItemList) {
                if (!item.isImage()) {
                    byte[] data = item.getBytes();
                    // new String(byte[]) decodes with the platform default charset; the document
                    // built below is then set to UTF-8.
                    printData = new String(data);
                    c.d.a.b.a_2 printDocument = null;
                    // If UnsupportedEncodingException is thrown, this line is skipped silently and
                    // the loop moves on to the next item.
                    try {
                        printDocument = documentFactory.a();
                        printDocument.c();
                        printDocument.a(printDocument.i());
                        printDocument.a(printDocument.g(options));
                        imageSettings.d(c.d.a.e.c_2.MODE_SINGLE_COLOR);
                        printDocument.l("UTF-8");
                        printDocument.a(printDocument.g(options));
                        c.d.a.j.c_2 textLine = new c.d.a.j.c_2();
                        printDocument.a(printDocument.j(textLine, printData));
                        printDocument.a(printDocument.h());
                        printDocument.g(options);
                        byte[] docByteData = printDocument.d();
                        printerConnection.e(docByteData);
                    } catch (UnsupportedEncodingException e) {

                    }
                } else {
                    c.d.a.b.a_2 printDocument = documentFactory.a();
                    printDocument.c();
                    printDocument.l("UTF-8");
                    String imagePath = item.getPath();
                    printData = new String(imagePath);
                    // decodeFile returns null when the file cannot be decoded. In that case
                    // nothing is sent for this item and no message is shown.
                    Bitmap imageData = BitmapFactory.decodeFile(printData);
                    try {
                        imageSettings.c(240);
                        if (imageData != null) {
                            printDocument.a(printDocument.e(imageSettings, imageData));
                            printerConnection.e(printDocument.d());
                            try {
                                // Adds a 100 ms pause after each image is sent, before the next
                                // item is processed.
                                Thread.sleep(100);
                            } catch (InterruptedException exp) {
                                imageSettings.c(240);
                            }
                        }

                    } catch (c.d.a.f.a_2 ex) {
                        // This runs on a background thread, so the toast is posted to the main
                        // thread. Later items are still printed.
                        Log.e("RongtaPrintActivity", "Image print failed", ex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Image could not be printed", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                }
            }

            try {
                // Sets how long the job waits before onPostExecute disconnects and finishes:
                // printDisconnectTimeInMillis from settings, or 8000 ms if unset. An interrupt
                // ends the wait early.
                Thread.sleep(prefs.getLongOr("printDisconnectTimeInMillis", 8000L));
            } catch (InterruptedException exp) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Same close-down as status 0 in b: dismiss the dialog, call printerConnection.b()
            // only when c().c() reports Connected, then finish.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Stop connection:
            if (printerConnection != null && printerConnection.c() != null
                    && printerConnection.c().c() == c.d.a.e.d_2.Connected) {
                printerConnection.b();
            }

            // Set before finish, so a status 1 that arrives late does not start a second job.
            printFinished = Boolean.TRUE;
            finish();

        }
    }

    /**
     * Runs its body on the main thread because it touches the dialog and starts an AsyncTask.
     * Status 0 closes down and finishes. Status 1 shows a toast and, if no job has finished, calls
     * c.d.a.h.b_2.c().b() and printContent. Any other status is ignored, and because of the
     * finally break, exceptions from the status 1 calls are dropped.
     */
    @Override
    public void b(final c.d.a.c.b_2 cmd, final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(status) {
                    case 0:

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (printerConnection != null && printerConnection.c() != null
                                && printerConnection.c().c() == c.d.a.e.d_2.Connected) {
                            printerConnection.b();
                        }

                        finish();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Connected succesfully", Toast.LENGTH_SHORT).show();
                        try {
                            if (!printFinished) {
                                c.d.a.h.b_2.c().b();
                                printContent();
                            }
                            break;
                        } catch (Exception e) {
                            break;
                        } finally {
                            break;
                        }
                }
            }
        });
    }

    @Override
    public void a(c.d.a.c.b_2 cmd, byte[] data) {

    }

    /**
     * Request code 2 matches the ACTION_REQUEST_ENABLE request made in onCreate. RESULT_OK
     * connects; any other result shows a toast and finishes. Other request codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    connectPrinter();
                } else {
                    Log.d("RongtaPrintActivity", "BT not enabled");
                    Toast.makeText(this, "Please enable bluetooth", Toast.LENGTH_SHORT).show();
                    finish();
                }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, connecting waits for onActivityResult; otherwise it starts
        // immediately.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        } else {
            connectPrinter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        EffortApplication.activityPaused(this);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        AppUtils.onActivityResume(this);
        AppUtils.runResumeChecks(getApplicationContext());
        AppUtils.runResumeTasks(getApplicationContext());
        EffortApplication.activityResumed();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
