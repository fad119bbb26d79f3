/*
 * Drives a serial peripheral through byte streams held by a Setup object, offering raw writes,
 * timed binary reads, a write-then-read exchange and a text barcode read. Each I/O operation first
 * checks activation, reloads the streams from Setup when flags E and J are both set, validates the
 * licence state and its parameters, switches the port to mode 5, does its I/O and then tries to
 * switch back to mode 1, storing the outcome in returnCode for iGetReturnCode instead of throwing.
 * Reads wait in two phases: an AvailabilityThread polls until bytes arrive while a timer bounds
 * the wait, and then a copy loop gathers the requested length until it is full or timedOut becomes
 * true. Calls on one instance share returnCode and the wait flags, and the static timer fields and
 * timedOut are shared by all instances.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * RS232 class provides interface to send data to and receive data from a
 * physical port.
 */
public class SerialPort1 {

    /**
     * Enables debug logging.
     */
    static volatile boolean help = Setup.help;
    /**
     * Value returned if operation is successful.
     */
    public static final int SP1_SUCCESS = 0;
    /**
     * Value returned if operation is failed.
     */
    public static final int SP1_FAILED = -1;
    /**
     * Value returned if device doesn't respond.
     */
    public static final int SP1_NO_DATA = -2;
    /**
     * Value returned if operation is failed due to timeout.
     */
    public static final int SP1_TIME_OUT = -6;
    /**
     * Value returned if passed parameters are not as expected.
     */
    public static final int SP1_PARAM_ERROR = -7;
    /**
     * Value returned if incomplete data is received from the device.
     */
    public static final int SP1_PARTIAL_DATA_RECEIVED = -8;
    /**
     * Value returned if the library or its license mode is not valid.
     */
    public static final int SP1_ILLEGAL_LIBRARY = -50;
    /**
     * Value returned if library is not activated.
     */
    public static final int SP1_DEMO_VERSION = -51;
    /**
     * Value returned if the peripheral is inactive or its mode could not be set.
     */
    public static final int SP1_INACTIVE_PERIPHERAL = -52;
    /**
     * Value returned if library is enabled for device list and device list doesnt contain this
     */
    public static final int SP1_INVALID_DEVICE_ID = -53;
    /**
     * Return code of requested operation.
     */
    int returnCode = -1;

    /**
     * Object of helper class.
     */
    Setup gSetup;
    /**
     * Static, so every instance shares one timeout timer slot; startTimeoutTimer creates it and
     * cancelTimeoutTimer cancels and clears it.
     */
    private static Timer timeoutTimer;
    private TimerTask timeoutTask;
    /**
     * Recreated by each startTimeoutTimer call; it sets dataAvailable once the input stream
     * reports bytes.
     */
    AvailabilityThread availabilityChecker;
    /**
     * Delay in milliseconds for the timeout task, 3,600,000 (one hour) by default, replaced by the
     * caller's timeout on each read.
     */
    private long timeout = 60 * 60 * 1000;

    /**
     * In this class it is set true only in AvailabilityThread's exception handler, and the read
     * methods treat a true value as a timeout and return null with SP1_TIME_OUT.
     */
    volatile boolean dataReceived = false;
    /**
     * Pass through binary stream from external API.
     */
    private OutputStream outputStream;
    /**
     * Pass through binary stream from external API.
     */
    private InputStream inputStream;

    /**
     * Ends the wait loops of the read methods; AvailabilityThread sets it when bytes appear or on
     * an exception, and cancelTimeoutTimer sets it as well.
     */
    private volatile boolean dataAvailable = false;

    private TimerTask flushTask;
    private Timer flushTimer;
    /**
     * Milliseconds before the flush task runs.
     */
    private long flushDelay = 300;
    /**
     * Ends the wait in flushJunkData and the discard loop in FlushJunkThread; in this class
     * stopFlush and the flush thread's exception handler set it true.
     */
    volatile boolean flushDone = false;
    FlushJunkThread flushThread;

    /**
     * Static like timeoutTimer; its task bounds the copy phase of the binary reads.
     */
    private static Timer completeTimer;
    private TimerTask completeTask;

    /**
     * Log Tag
     */
    private static final String TAG = "Prowess SDK 1.1.9SerialPort1";

    /**
     * Records the delay of the most recently started complete timer.
     */
    static volatile long completeTimerDelay = 0l;

    /**
     * Reset to false when a complete timer starts; the binary copy loops poll it and stop with
     * SP1_PARTIAL_DATA_RECEIVED once it is true.
     */
    static volatile boolean timedOut = false;

    /**
     * Constructor of this class. All setups are done here.
     *
     * @param setup        object of Setup class
     * @param outPutStream output stream
     * @param inputStream  input stream
     */
    public SerialPort1(Setup setup, OutputStream outPutStream, InputStream inputStream)
            throws Exception {

        // Rejecting nulls here means a new instance starts with non-null streams, though
        // refreshStreams can later replace them with whatever Setup returns.
        if (setup == null || outPutStream == null || inputStream == null)
            throw new Exception("Null Parameters");
        this.inputStream = inputStream;
        this.outputStream = outPutStream;
        this.gSetup = setup;
    }

    /**
     * Clearing flag J means the reload in the public methods runs once each time flag J is set
     * again, and only while flag E is also set.
     */
    private void refreshStreams() {
        this.inputStream = gSetup.getInputStream();
        this.outputStream = gSetup.getOutputStream();
        gSetup.setFeatureFlagJ(false);
        if (help) Log.d(TAG, "IO streams Serial Port re initialized");
    }

    /**
     * Verify if the device may be used.
     *
     * @return Returns <b>0</b> if the device may be used, else an error code.
     */
    private int verifyDevice() {
        // Checks run in order and the first failure is returned; the printer reset is sent on
        // every call that gets past the enabled and library checks, before any licence check.
        synchronized (this) {
            if (!gSetup.isSerialPort1Enabled())
                return SP1_INACTIVE_PERIPHERAL;

            if (!gSetup.isLibraryLoaded()) {
                return SP1_ILLEGAL_LIBRARY;
            }

            gSetup.resetPrinter(outputStream, inputStream);

            // In DEVICE_LIST mode an uninitialised Setup must pass its own device check, where
            // only a result of 10 counts as success; other modes pass only if FULL_VERSION or
            // DEMO_MODE, and callers check activation separately before this.
            if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
                if (!gSetup.isInitialized()) {
                    int verifyStatus = gSetup.verifyDevice(null, outputStream, inputStream);

                    if (verifyStatus != 10)
                        return SP1_INVALID_DEVICE_ID;
                }

            } else
                if (gSetup.getLicenseMode() != Setup.LicenseMode.FULL_VERSION &&
                        gSetup.getLicenseMode() != Setup.LicenseMode.DEMO_MODE)
                    return SP1_ILLEGAL_LIBRARY;

            return SP1_SUCCESS;
        }

    }

    /**
     * A new task is built for each schedule because a java.util.TimerTask can be scheduled only
     * once.
     */
    private TimerTask createCompleteTask() {
        return new SerialPort1TimeoutTask(SerialPort1.this);
    }

    /**
     * Exceptions, such as a NullPointerException when no complete timer exists, are swallowed, so
     * the repeated calls on the timeout paths do not throw.
     */
    private void cancelCompleteTimer() {
        try {
            completeTimer.cancel();
            completeTask = null;
            completeTimer = null;
            if (help)
                Log.v(TAG, " ### <<<<< <<<< Complete Timer Canceled >>>>"
                        + " >>>>>");
        } catch (Exception e) {
        }
    }

    /**
     * timedOut is cleared before scheduling so a flag left by an earlier read cannot end this read
     * at once; scheduling failures are swallowed and leave returnCode unchanged.
     */
    private void startCompleteTimer(long delay, final String msg) {
        try {
            timedOut = false;
            completeTimer = new Timer();
            completeTask = createCompleteTask();
            completeTimerDelay = delay;
            if (help)
                Log.v(TAG, " ### <<<<< <<<< " + msg
                        + " Complete Timer Started " + completeTimerDelay
                        + " >>>>" + " >>>>>");
            completeTimer.schedule(completeTask, delay);
        } catch (Exception e) {
        }
    }

    /**
     * Create the task scheduled after the flush delay.
     *
     * @return object of TimerTask
     */
    private TimerTask createFlushTask() {
        return new SerialPort1InterruptTask(SerialPort1.this);
    }

    /**
     * The discard thread starts before the flush task is scheduled flushDelay ms later; a failure
     * sets returnCode to SP1_FAILED.
     */
    private void startFlush() {
        try {
            flushThread = new FlushJunkThread();
            flushThread.start();
            flushTimer = new Timer();
            flushTask = createFlushTask();
            flushTimer.schedule(flushTask, flushDelay);
        } catch (Exception e) {
            returnCode = SP1_FAILED;
        }
    }

    /**
     * Sets flushDone after interrupting the thread and cancelling the timer, so the discard loop
     * exits at its next flushDone check; any exception sets returnCode to SP1_FAILED.
     */
    private void stopFlush() {
        try {
            flushThread.interrupt();
            flushThread = null;
            flushTimer.cancel();
            flushTask = null;
            flushTimer = null;
            flushThread = null;
            flushDone = true;
        } catch (Exception e) {
            returnCode = SP1_FAILED;
        }
    }

    /**
     * Flushes any junk data before anything can be received from the actual
     * device.
     */
    private void flushJunkData() {
        try {
            if (help)
                Log.i(TAG, "FlushJunkData");
            flushDone = false;
            startFlush();
            // Polls every 50 ms; stopFlush runs only after this loop, so within this class the
            // loop ends through the flush thread's exception handler.
            do {
                SystemClock.sleep(50);
            } while (!flushDone);
            stopFlush();
            stopFlush();

            SystemClock.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a task to disturb waiting thread in case of timed out
     *
     * @return object of TimerTask
     */
    private TimerTask createTimeoutTask() {
        // A fresh task per read, as with createCompleteTask, because a TimerTask cannot be
        // rescheduled.
        return new SerialPort1TimeoutInterruptTask(SerialPort1.this);
    }

    /**
     * Starts the availability checker and the timeout timer.
     */
    private void startTimeoutTimer() {
        // The availability thread starts before the timer is scheduled, so polling begins even if
        // scheduling fails; for timout_mSec 2000 the timeout task is due 2000 ms after this call.
        try {
            if (help)
                Log.d(TAG, "Start Timer.........");

            availabilityChecker = new AvailabilityThread();
            availabilityChecker.start();

            timeoutTimer = new Timer();
            timeoutTask = createTimeoutTask();

            timeoutTimer.schedule(timeoutTask, timeout);
        } catch (Exception e) {
            returnCode = SP1_FAILED;
        }
    }

    /**
     * Cancels timeout timer
     */
    final void cancelTimeoutTimer() {
        // Setting dataAvailable true makes the wait loops exit even if no bytes came; on the
        // timeout paths the read methods call this twice, and the second call's SP1_FAILED from
        // the cleared timer is overwritten with SP1_TIME_OUT right after.
        try {
            if (help)
                Log.d(TAG, "Cancel Timer.........");

            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
            availabilityChecker = null;
            dataAvailable = true;
        } catch (Exception e) {
            returnCode = SP1_FAILED;
        }

    }

    /**
     * Read Binary Data of specified length
     *
     * @param timout_mSec
     * @param buflength
     * @return Data read as byte[]
     */
    public byte[] bReadBinaryData(final long timout_mSec, final int buflength) {
        // Early exits, in this order, give SP1_DEMO_VERSION, the verifyDevice code, SP1_FAILED for
        // a missing stream and SP1_PARAM_ERROR for a timeout below 1 ms; none of them changes the
        // port mode.
        if (!gSetup.isActivationGranted()) {
            returnCode = SP1_DEMO_VERSION;
            return null;
        }

        if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
            refreshStreams();

        int status = verifyDevice();
        if (status != SP1_SUCCESS) {
            returnCode = status;
            return null;
        }

        if (inputStream == null || outputStream == null) {
            returnCode = SP1_FAILED;
            return null;
        }

        if (timout_mSec < 1) {
            returnCode = SP1_PARAM_ERROR;
            return null;
        }

        // the port works in mode 5 during the transfer and goes back to mode 1 afterwards
        if (gSetup.getModeIndex() != 5)
            if (gSetup.changeMode(5, outputStream,
                    inputStream) != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return null;
            }

        try {
            // The caller's timeout drives both timers from the same moment: the timeout task runs
            // during the wait for the first byte, while timedOut is checked only in the copy loop.
            this.timeout = timout_mSec;
            this.dataReceived = false;
            dataAvailable = false;
            // Set to success here so the exception handler can tell a SP1_TIME_OUT written by
            // AvailabilityThread apart from other failures.
            returnCode = SP1_SUCCESS;
            outputStream.flush();
            SystemClock.sleep(50);
            startTimeoutTimer();

            startCompleteTimer(timout_mSec, " bReadBinaryData ");

            do {
                if (help)
                    Log.e(TAG, "I am wating for input - Rcv : "
                            + dataReceived + ", Avi : " + dataAvailable);

                // A true dataReceived here means AvailabilityThread hit an exception, so the read
                // ends with null after restoring mode 1.
                if (dataReceived) {
                    this.cancelTimeoutTimer();
                    this.cancelCompleteTimer();
                    returnCode = SP1_TIME_OUT;
                    if (gSetup.getModeIndex() != 1)
                        if (gSetup.changeMode(1, outputStream,
                                inputStream) != 10) {
                            returnCode = SP1_INACTIVE_PERIPHERAL;
                            return null;
                        }
                    return null;
                }
                SystemClock.sleep(50);
            } while (!dataAvailable);
            // The wait loop can also end through that exception path, which sets dataAvailable and
            // dataReceived together, so dataReceived is checked again here.
            this.cancelTimeoutTimer();
            if (dataReceived) {
                this.cancelTimeoutTimer();
                this.cancelCompleteTimer();
                returnCode = SP1_TIME_OUT;
                if (gSetup.getModeIndex() != 1)
                    if (gSetup.changeMode(1, outputStream,
                            inputStream) != 10) {
                        returnCode = SP1_INACTIVE_PERIPHERAL;
                        return null;
                    }
                return null;
            }

            byte[] bytes = null;
            // buflength is not checked: 0 still waits for the first byte and then returns an empty
            // array, and a negative value makes this allocation throw, ending in the exception
            // handler.
            bytes = new byte[buflength];
            InputStream bis = inputStream;
            int remainingBytes = buflength;
            ByteBuffer buf = new ByteBuffer();
            int netRead = 0;
            // Each read asks for all remaining bytes, not just the available count, and may get
            // fewer; for buflength 10, a first read of 4 leaves remainingBytes at 6 and the next
            // read uses a 6-byte array.
            while (remainingBytes > 0) {
                int nRead;
                int bytesAvailable = bis.available();
                if (help)
                    Log.d(TAG, "> Reading...... " + bytesAvailable);
                // Checked before each read, so bytes gathered so far are kept and the loop exits
                // with SP1_PARTIAL_DATA_RECEIVED.
                if (timedOut) {
                    this.cancelCompleteTimer();
                    returnCode = SP1_PARTIAL_DATA_RECEIVED;
                    if (help)
                        Log.d(TAG, "> Incomplete data received " + netRead);
                    break;
                }
                // With nothing available it sleeps 30 ms and polls again, so only a full buffer or
                // timedOut ends the loop.
                if (bytesAvailable == 0) {
                    SystemClock.sleep(30);
                    if (help)
                        Log.d(TAG, "> Continuing as NO DATA Available " + bytesAvailable);
                    continue;
                } else {

                    bytesAvailable = remainingBytes;
                    byte[] readBytes = new byte[bytesAvailable];
                    nRead = bis.read(readBytes);


                    netRead += nRead;
                    buf.appendBytes(readBytes, nRead);

                    // Only a positive count reduces remainingBytes.
                    if (nRead > 0)
                        remainingBytes = remainingBytes - nRead;
                    SystemClock.sleep(30);
                    if (help) {
                        Log.i(TAG, ">>> Expected  : " + buflength + ", Read Now : "
                                + nRead);

                    }
                    if (help)
                        Log.d(TAG, ">>> ReadSoFar : " + netRead
                                + ", Read Again.......? " + remainingBytes);

                }
            }

            this.cancelCompleteTimer();
            byte[] bufData = buf.getBuffer();
            // The returned array always has buflength entries; after 6 of 10 bytes arrive before
            // timedOut, entries 6 to 9 stay zero and returnCode stays SP1_PARTIAL_DATA_RECEIVED.
            int copyLength = (buflength > bufData.length) ? bufData.length
                    : buflength;
            System.arraycopy(bufData, 0, bytes, 0, copyLength);

            if (help)
                Log.d(TAG, "> Total Response : "
                        + HexString.bufferToHex(bytes, 0, copyLength));

            // If switching back to mode 1 fails, the bytes already read are dropped and null is
            // returned.
            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }

            if (returnCode != SP1_PARTIAL_DATA_RECEIVED)
                returnCode = SP1_SUCCESS;

            return bytes;
        } catch (Exception e) {
            if (help)
                Log.d(TAG, " bReadBinary SP1 Exception generated");
            e.printStackTrace();
            this.cancelCompleteTimer();

            // A SP1_TIME_OUT written by AvailabilityThread is kept; any other code becomes
            // SP1_FAILED.
            if (returnCode != SP1_TIME_OUT)
                returnCode = SP1_FAILED;

            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }

            return null;
        }
    }

    /**
     * Read Binary Data of specified length
     *
     * @param timout_mSec
     * @param cmd
     * @param buflength
     * @return Data read as byte[]
     */
    public byte[] bSendReceiveBinaryData(final long timout_mSec, final byte[] cmd,
            final int buflength) {

        // Same checks and read as bReadBinaryData, plus rejection of a null or empty cmd with
        // SP1_PARAM_ERROR.
        if (!gSetup.isActivationGranted()) {
            returnCode = SP1_DEMO_VERSION;
            return null;
        }

        if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
            refreshStreams();

        int status = verifyDevice();
        if (status != SP1_SUCCESS) {
            returnCode = status;
            return null;
        }

        if (inputStream == null) {
            returnCode = SP1_FAILED;
            return null;
        } else if (outputStream == null) {
            returnCode = SP1_FAILED;
            return null;
        }

        if (timout_mSec < 1) {
            returnCode = SP1_PARAM_ERROR;
            return null;
        }

        if (cmd == null || cmd.length == 0) {
            returnCode = SP1_PARAM_ERROR;
            return null;
        }
        if (gSetup.getModeIndex() != 5)
            if (gSetup.changeMode(5, outputStream,
                    inputStream) != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return null;
            }

        this.timeout = timout_mSec;
        this.dataReceived = false;
        this.dataAvailable = false;
        returnCode = SP1_SUCCESS;
        try {
            outputStream.flush();
            // The command goes out before the availability thread starts; a reply arriving during
            // the 50 ms pause is still seen because the thread polls available().
            outputStream.write(cmd);


            SystemClock.sleep(50);
            startTimeoutTimer();

            startCompleteTimer(timout_mSec, " bReadBinaryData ");

            do {
                if (help)
                    Log.e(TAG, "I am wating for input - Rcv : "
                            + dataReceived + ", Avi : " + dataAvailable);
                // As in bReadBinaryData, this timeout path cancels both timers and returns the
                // port to mode 1.
                if (dataReceived) {
                    this.cancelTimeoutTimer();
                    this.cancelCompleteTimer();
                    returnCode = SP1_TIME_OUT;
                    if (gSetup.getModeIndex() != 1)
                        if (gSetup.changeMode(1, outputStream,
                                inputStream) != 10) {
                            returnCode = SP1_INACTIVE_PERIPHERAL;
                            return null;
                        }
                    return null;
                }

                // Polls every 100 ms here against 50 ms in bReadBinaryData.
                SystemClock.sleep(100);
            } while (!dataAvailable);
            this.cancelTimeoutTimer();

            // Rechecked after the loop for the same reason as in bReadBinaryData.
            if (dataReceived) {
                this.cancelTimeoutTimer();
                this.cancelCompleteTimer();
                returnCode = SP1_TIME_OUT;
                if (gSetup.getModeIndex() != 1)
                    if (gSetup.changeMode(1, outputStream,
                            inputStream) != 10) {
                        returnCode = SP1_INACTIVE_PERIPHERAL;
                        return null;
                    }
                return null;
            }


            byte[] bytes = null;
            bytes = new byte[buflength];
            InputStream bis = inputStream;

            int remainingBytes = buflength;
            int netRead = 0;
            int nRead = 0;

            ByteBuffer buf = new ByteBuffer();
            while (remainingBytes > 0) {
                int bytesAvailable = bis.available();
                if (help)
                    Log.d(TAG, "> Reading...... " + bytesAvailable);
                if (timedOut) {
                    this.cancelCompleteTimer();
                    returnCode = SP1_PARTIAL_DATA_RECEIVED;
                    if (help)
                        Log.d(TAG, "> Incomplete data received " + netRead);
                    break;
                }
                if (bytesAvailable == 0) {
                    SystemClock.sleep(30);
                    if (help)
                        Log.d(TAG, "> Continuing as NO DATA Available " + bytesAvailable);
                    continue;
                } else {
                    // As in bReadBinaryData, each read requests every byte still missing.
                    byte[] readBytes = new byte[remainingBytes];
                    nRead = bis.read(readBytes);
                    netRead += nRead;

                    buf.appendBytes(readBytes, nRead);
                    if (nRead > 0)
                        remainingBytes = remainingBytes - nRead;
                    SystemClock.sleep(30);

                    if (help) {
                        Log.i(TAG, ">>> Expected  : " + buflength + ", Read Now : "
                                + nRead);
                    }
                    if (help)
                        Log.d(TAG, ">>> ReadSoFar : " + netRead
                                + ", Read Again.......? " + remainingBytes);
                }
            }
            this.cancelCompleteTimer();

            byte[] bufData = buf.getBuffer();
            // len is the smaller of the gathered count and buflength, so extra bytes are never
            // copied and a short read leaves trailing zeros.
            int len = bufData.length;
            if (len > buflength)
                len = buflength;
            System.arraycopy(bufData, 0, bytes, 0, len);


            if (help)
                Log.d(TAG, "> Total Response : "
                        + HexString.bufferToHex(bytes, 0, len));


            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }

            if (returnCode != SP1_PARTIAL_DATA_RECEIVED)
                returnCode = SP1_SUCCESS;

            return bytes;
        } catch (Exception e) {
            if (help)
                Log.d(TAG, " bReadBinary SP1 Exception generated");
            e.printStackTrace();
            this.cancelCompleteTimer();

            // A SP1_TIME_OUT from AvailabilityThread survives; other codes become SP1_FAILED.
            if (returnCode != SP1_TIME_OUT)
                returnCode = SP1_FAILED;

            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }


            return null;
        }
    }

    /**
     * Get return code.
     *
     * @return returnCode
     */
    public int iGetReturnCode() {
        // Polling the return code can also reload the streams when flags E and J are both set.
        if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
            refreshStreams();
        return returnCode;
    }

    /**
     * Reads a scanned bar code.
     *
     * @param timout_mSec
     * @return scaned string.
     */
    public String stScanBarCode(final long timout_mSec) {
        // Waits for the first byte like the binary reads but starts no complete timer, so timedOut
        // plays no part and no partial-data code is set.
        if (!gSetup.isActivationGranted()) {
            returnCode = SP1_DEMO_VERSION;
            return null;
        }

        if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
            refreshStreams();

        int status = verifyDevice();
        if (status != SP1_SUCCESS) {
            returnCode = status;
            return null;
        }

        if (inputStream == null || outputStream == null) {
            returnCode = SP1_FAILED;
            return null;
        }

        if (timout_mSec < 1) {
            returnCode = SP1_PARAM_ERROR;
            return null;
        }

        if (gSetup.getModeIndex() != 5)
            if (gSetup.changeMode(5, outputStream,
                    inputStream) != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return null;
            }

        // returnCode is not reset before the wait; it becomes SP1_SUCCESS only at the end.
        this.timeout = timout_mSec;
        this.dataReceived = false;
        dataAvailable = false;
        // A single read fills at most these 100 bytes, so a longer scan is cut at 100.
        byte bytes[] = new byte[100];

        try {
            outputStream.flush();

            SystemClock.sleep(50);
            startTimeoutTimer();

            do {
                if (help)
                    Log.e(TAG, "I am wating for input - Rcv : "
                            + dataReceived + ", Avi : " + dataAvailable);
                if (dataReceived) {
                    this.cancelTimeoutTimer();
                    returnCode = SP1_TIME_OUT;

                    if (gSetup.getModeIndex() != 1)
                        if (gSetup.changeMode(1, outputStream,
                                inputStream) != 10) {
                            returnCode = SP1_INACTIVE_PERIPHERAL;
                            return null;
                        }

                    return null;
                }
                SystemClock.sleep(100);
            } while (!dataAvailable);
            this.cancelTimeoutTimer();

            if (dataReceived) {
                this.cancelTimeoutTimer();
                returnCode = SP1_TIME_OUT;

                if (gSetup.getModeIndex() != 1)
                    if (gSetup.changeMode(1, outputStream,
                            inputStream) != 10) {
                        returnCode = SP1_INACTIVE_PERIPHERAL;
                        return null;
                    }

                return null;
            }

            ByteBuffer buf = new ByteBuffer();

            // The 500 ms pause after the first byte gives the rest of the scan time to arrive,
            // since no loop gathers further bytes.
            SystemClock.sleep(500);

            int count = inputStream.read(bytes);
            if (help)
                Log.d("New Data", " Current read data length: " + count);

            // The whole 100-byte array is converted, not just count bytes, so unfilled positions
            // stay zero; count is only logged, and trim() removes leading and trailing characters
            // at or below U+0020.
            String text = HexString.hexToString(HexString.bufferToHex(bytes));

            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }

            returnCode = SP1_SUCCESS;
            return text.trim();
        } catch (Exception e) {
            if (help)
                Log.d(TAG, "SP1 stScanBarcode Exception generated");
            e.printStackTrace();
            // The mode is restored first; a failed switch returns SP1_INACTIVE_PERIPHERAL,
            // otherwise SP1_TIME_OUT is kept and any other code becomes SP1_FAILED.
            if (gSetup.getModeIndex() != 1) {
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return null;
                }
            }

            if (returnCode != SP1_TIME_OUT)
                returnCode = SP1_FAILED;
            return null;
        }
    }

    /**
     * Send data to port.
     *
     * @param cmd Data to be sent
     */
    public void vSendData(final String cmd) {
        // Expects cmd as a hex string; the checks run in the same order as in the read methods.
        if (!gSetup.isActivationGranted()) {
            returnCode = SP1_DEMO_VERSION;
            return;
        }

        if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
            refreshStreams();

        int status = verifyDevice();
        if (status != SP1_SUCCESS) {
            returnCode = status;
            return;
        }
        if (inputStream == null || outputStream == null) {
            returnCode = SP1_FAILED;
            return;
        }

        if (cmd == null || cmd.length() == 0) {
            returnCode = SP1_PARAM_ERROR;
            return;
        }
        if (gSetup.getModeIndex() != 5)
            if (gSetup.changeMode(5, outputStream,
                    inputStream) != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return;
            }

        byte[] buffer = null;

        try {
            // A NumberFormatException from the hex parse yields SP1_PARAM_ERROR after the port is
            // returned to mode 1.
            buffer = HexString.hexToBuffer(cmd);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            returnCode = SP1_PARAM_ERROR;

            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }

            return;
        }
        try {
            outputStream.flush();
            outputStream.write(buffer);

            // SP1_SUCCESS is set only after the port is back in mode 1; a failed switch leaves
            // SP1_INACTIVE_PERIPHERAL even though the bytes were written.
            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }

            returnCode = SP1_SUCCESS;

            if (help)
                Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(buffer));
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the mode is restored first, and SP1_FAILED is set only if that
            // switch succeeds.
            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }
            returnCode = SP1_FAILED;
        }
    }

    /**
     * Send data to port.
     *
     * @param cmd Data to be sent
     */
    public void vSendData(final byte[] cmd) {
        // Same flow as the hex-string overload, but cmd is written unchanged; no response is read.
        if (!gSetup.isActivationGranted()) {
            returnCode = SP1_DEMO_VERSION;
            return;
        }

        if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
            refreshStreams();

        int status = verifyDevice();
        if (status != SP1_SUCCESS) {
            returnCode = status;
            return;
        }
        if (inputStream == null || outputStream == null) {
            returnCode = SP1_FAILED;
            return;
        }

        if (cmd == null || cmd.length == 0) {
            returnCode = SP1_PARAM_ERROR;
            return;
        }
        if (gSetup.getModeIndex() != 5)
            if (gSetup.changeMode(5, outputStream,
                    inputStream) != 10) {
                returnCode = SP1_INACTIVE_PERIPHERAL;
                return;
            }

        try {
            outputStream.flush();
            outputStream.write(cmd);

            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }

            returnCode = SP1_SUCCESS;
            if (help)
                Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(cmd));
        } catch (IOException e) {
            e.printStackTrace();
            if (gSetup.getModeIndex() != 1)
                if (gSetup.changeMode(1, outputStream,
                        inputStream) != 10) {
                    returnCode = SP1_INACTIVE_PERIPHERAL;
                    return;
                }
            returnCode = SP1_FAILED;
        }
    }

    /**
     * Polls available() every 200 ms until it is nonzero, then sets dataAvailable; any exception
     * sets dataAvailable, dataReceived and SP1_TIME_OUT together, which the read methods take as a
     * timeout.
     */
    @SuppressWarnings("unused")
    class AvailabilityThread extends Thread {
        @Override
        public void run() {
            try {
                if (help)
                    Log.e(TAG, "Checking the availability.......!");

                int availableData = 0;
                do {
                    // Locks the stream object, the same monitor FlushJunkThread uses; a null
                    // inputStream throws here and lands in the timeout path.
                    synchronized (inputStream) {
                        availableData = inputStream.available();
                    }

                    // The sleep follows the check, so dataAvailable is set 200 ms after the poll
                    // that found bytes.
                    SystemClock.sleep(200);
                } while (availableData == 0);

                dataAvailable = true;
                if (help)
                    Log.d(TAG, "Something is Available.......: " + availableData);
            } catch (Exception e) {
                if (help)
                    Log.e(TAG, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

                dataAvailable = true;
                dataReceived = true;
                returnCode = SP1_TIME_OUT;

                e.printStackTrace();
            }

            // super.run() does nothing here because the thread was created without a Runnable.
            super.run();
        }
    }

    /**
     * Reads and discards incoming bytes in chunks sized by available() until flushDone is true; an
     * exception sets flushDone, which ends the wait in flushJunkData.
     */
    @SuppressWarnings("unused")
    class FlushJunkThread extends Thread {
        private FlushJunkThread() {
        }

        @Override
        public void run() {
            try {
                // keeps discarding incoming bytes until the flush is marked done
                while (true) {
                    int availableData;
                    synchronized (inputStream) {
                        availableData = inputStream.available();
                    }

                    SystemClock.sleep(50);
                    // With no bytes and flushDone false it only polls, every 50 ms; once flushDone
                    // is true it still takes the 25 ms pause and then exits at the next check.
                    if (availableData == 0 && !flushDone)
                        continue;

                    SystemClock.sleep(25);
                    if (flushDone)
                        break;

                    // Bytes seen before flushDone became true are read and dropped; a read may
                    // return fewer than availableData, leaving the rest for the next pass.
                    if (availableData > 0 && !flushDone) {
                        byte[] data = new byte[availableData];
                        inputStream.read(data);
                    }

                    SystemClock.sleep(50);
                }
            } catch (Exception e) {
                if (help)
                    Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

                flushDone = true;
                e.printStackTrace();
            }

            // As in AvailabilityThread, super.run() has no Runnable to call.
            super.run();
        }
    }
}
