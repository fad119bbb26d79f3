/*
 * Drives a SAM card reader over a pair of byte streams held by Setup. Each card operation checks
 * library, license and peripheral state through Setup, switches the reader to mode 8 if needed,
 * then builds a frame (prefix byte, alternating sequence byte, length, payload, XOR checksum). It
 * drains stale input, writes the frame and waits for a reply under a 10-second timer. Replies are
 * split by a status byte into data or negative error codes. The byte-array methods report status
 * through returnCode, read with iGetReturnCode. blockSequence and pcbBase are frame state shared
 * by all calls, and Setup flags C and D can reset or toggle it before a frame.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class specifies the functions for SAM card
 *
 */
public class SAM {

    /**
     * Success
     */
    public static final int SUCCESS = 0;
    /*
     License and demo errors
     */

    /**
     * Illegal Library
     */
    public static final int ILLEGAL_LIBRARY = -50;
    /**
     * Demo version
     */
    public static final int DEMO_VERSION = -51;
    /**
     * Inactive Peripheral
     */
    public static final int INACTIVE_PERIPHERAL = -52;
    /**
     * Invalid device ID
     */
    public static final int INVALID_DEVICE_ID = -53;

    /*
     Generic Errors
     */
    /**
     * Read time out
     */
    public static final int READ_TIME_OUT = -1;
    /**
     * Parameter Error
     */
    public static final int PARAM_ERROR = -2;
    /**
     * Failure
     */
    public static final int FAILURE = -3;

    /*
     Driver errors
     */
    /**
     * Unknown driver
     */
    public static final int UNKNOWN_DRIVER = -2001;
    /**
     * Impossible OP driver
     */
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;
    /**
     * Incorrect arguments
     */
    public static final int INCORRECT_ARGUMENTS = -2003;
    /**
     * Unknown reader command
     */
    public static final int UNKNOWN_READER_CMD = -2004;
    /**
     * Together with the codes above, -2001 to -2027 line up with statusBytes indexes 1 to 27,
     * because errorFromStatus returns -(2000 + index). Reordering the table or changing these
     * values changes which constant a status byte is reported as.
     */
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    public static final int WRONG_RES_UPON_RESET = -2006;
    public static final int MSG_LEN_EXCEEDS = -2007;
    /**
     * Byte reading error
     */
    public static final int BYTE_READING_ERR = -2008;
    /**
     * Card powered down
     */
    public static final int CARD_POWERED_DOWN = -2009;

    /*
     Smart Card errors
     */
    /**
     * Incorrect parameter
     */
    public static final int CMD_INCORRECT_PARAM = -2010;
    /**
     * Incorrect TCK byte
     */
    public static final int INCORRECT_TCK_BYTE = -2011;
    /**
     * Card reset error
     */
    public static final int CARD_RESET_ERROR = -2012;
    /**
     * Like the codes above, each value here is what errorFromStatus yields for the matching table
     * index, for example -2013 for statusBytes[13].
     */
    public static final int PROTOCOL_ERROR = -2013;
    public static final int CARD_MALFUNCTION = -2014;
    public static final int PARITY_ERROR = -2015;
    public static final int CARD_ABORTED = -2016;
    public static final int READER_ABORTED = -2017;
    public static final int RESYNCH_SUCCESS = -2018;
    public static final int PROTOCOL_PARAM_ERR = -2019;
    public static final int ALREADY_CARD_POWERED_DOWN = -2020;
    public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
    public static final int INVALID_PROCEDUREBYTE = -2022;
    public static final int MORE_DATA_SENT_OR_RECV = -2023;
    public static final int CARD_RESP_ERROR = -2024;
    public static final int CARD_REMOVED = -2025;
    public static final int CARD_CONSUMING_MORE_POWER = -2026;
    public static final int NOT_INSERTED = -2027;

    /*
     Smart Card Status
     */
    public static final int INSERTED_AND_POWERED = -12;
    /**
     * These two are card states that queryCardStatus derives from reply byte 4, not table-derived
     * errors, so they sit outside the -2000 range.
     */
    public static final int INSERTED_BUT_NOT_POWERED = -11;
    /*
     CARD STATUS BYTE
     */
    private static final byte statusBytes[] = new byte[28];

    static {
        // Table order is significant: a reply status equal to the entry at index i becomes -(2000
        // + i) in errorFromStatus, so a match on statusBytes[9] is reported as -2009
        // (CARD_POWERED_DOWN).
        statusBytes[0] = 0x00;
        statusBytes[1] = 0x01;
        statusBytes[2] = 0x02;
        statusBytes[3] = 0x03;
        statusBytes[4] = 0x04;
        statusBytes[5] = 0x05;
        statusBytes[6] = 0x10;
        statusBytes[7] = 0x12;
        statusBytes[8] = 0x13;
        statusBytes[9] = 0x15;
        statusBytes[10] = 0x1B;
        statusBytes[11] = 0x1D;
        statusBytes[12] = (byte) 0xA0;
        statusBytes[13] = (byte) 0xA1;
        statusBytes[14] = (byte) 0xA2;
        statusBytes[15] = (byte) 0xA3;
        statusBytes[16] = (byte) 0xA4;
        statusBytes[17] = (byte) 0xA5;
        statusBytes[18] = (byte) 0xA6;
        statusBytes[19] = (byte) 0xA7;
        statusBytes[20] = (byte) 0xA8;
        statusBytes[21] = (byte) 0xB0;
        statusBytes[22] = (byte) 0xE4;
        statusBytes[23] = (byte) 0xE5;
        statusBytes[24] = (byte) 0xE7;
        statusBytes[25] = (byte) 0xF7;
        statusBytes[26] = (byte) 0xF8;
        statusBytes[27] = (byte) 0xFB;
    }

    /**
     * Streams used for every frame; reinitStreams replaces them from setup, and the input stream
     * doubles as the lock shared by sendAndReceive and JunkFlushThread.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    private Setup setup;
    private Timer timeoutTimer;
    //PCB sequence bit, toggled between 0x00 and 0x40 for each frame
    private byte blockSequence = 0x00;
    /**
     * First byte of every frame built by buildFrame; resetPcbState restores it to 'B'.
     */
    private byte pcbBase = 'B';
    private TimerTask timeoutTask;
    private long timeoutMillis = 5000;
    String name;
    /*
     Return code or response length of the last operation
     */
    int returnCode = 0;
    /*
     True once the timeout timer has fired
     */
    boolean timedOut = false;
    /**
     * startFlush creates the flush timer and task anew for each send, and stopFlush drops them.
     */
    private Timer flushTimer;
    private TimerTask flushTask;
    private long flushDelayMillis = 300;
    /**
     * Background reader that drains and discards bytes already waiting before a command is
     * written.
     */
    JunkFlushThread junkFlushThread;
    /*
     Set when flushing of junk data has to stop
     */
    volatile boolean flushStopped = false;
    /**
     * Read once from Setup.help when the class initializes; it gates all debug logging in this
     * class.
     */
    static volatile boolean help = Setup.help;
    private static final String TAG = "Prowess SDK 1.1.9Sam";

    /*
     Creates a SAM handler on the given setup and streams
     */
    public SAM(Setup setup, OutputStream outputStream, InputStream inputStream) throws Exception {
        // All three are required; the streams given here stay in use until reinitStreams swaps in
        // the ones setup holds.
        if (setup == null || outputStream == null || inputStream == null) {
            throw new Exception("Null Parameters");
        }
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.setup = setup;
    }

    /**
     * Replaces both streams with setup's current ones and clears flag M; the public methods call
     * it only when flags E and G are both set, and before the license check.
     */
    private void reinitStreams() {
        inputStream = setup.getInputStream();
        outputStream = setup.getOutputStream();
        setup.setFeatureFlagM(false);
        if (help) {
            Log.d(TAG, "IO streams SmartCard re initialized");
        }
    }

    /**
     * Returns framing to its initial state: sequence 0 and prefix 'B'.
     */
    private void resetPcbState() {
        blockSequence = 0;
        pcbBase = 'B';
    }

    /**
     * Flips the sequence between 0x00 and 0x40 (64).
     */
    private void togglePcbState() {
        blockSequence = (blockSequence == 0) ? (byte) 64 : (byte) 0;
    }


    /**
     * Runs before each frame is built. When Setup flag C is set, framing restarts from sequence 0.
     * If flag D is also set, the sequence is toggled once, so the next frame carries 0x40. Both
     * flags are then cleared, so the adjustment applies only once.
     */
    private void syncCardState() {
        if(setup.isFeatureFlagC()) {
            resetPcbState();
            if(help)
                Log.d(TAG,"The PCBs are Reset....!");
            if(setup.isFeatureFlagD()) {
                togglePcbState();
                setup.setFeatureFlagD(false);
                if(help)
                    Log.d(TAG,"The PCBs are Toggled....!");
            }
            setup.setFeatureFlagC(false);
        }
    }
    /**
     * Asks setup to switch to mode 8, and only a result of 10 counts as success; callers skip this
     * when getModeIndex() already reports 8.
     */
    private int probeReader() {
        if (setup.changeMode(8, outputStream, inputStream) != 10) {
            return FAILURE;
        }
        return SUCCESS;
    }

    /**
     * Synchronized so concurrent callers cannot interleave the printer reset and device
     * verification on the shared streams. The library and SAM-enable checks come first and return
     * without touching the streams; otherwise the printer is reset before the license mode decides
     * the result. In DEVICE_LIST mode an initialized setup passes directly, else verifyDevice must
     * return 10. Any mode other than the three tested yields ILLEGAL_LIBRARY.
     */
    private int checkLicense() {
        synchronized (this) {
            int ret;
            if (!setup.isLibraryLoaded()) {
                return ILLEGAL_LIBRARY;
            }
            if (!setup.isSamEnabled()) {
                return INACTIVE_PERIPHERAL;
            }
            //Reset the Printer and verify the Device
            setup.resetPrinter(outputStream, inputStream);
            if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
                if (setup.isInitialized()) {
                    return SUCCESS;
                }
                ret = setup.verifyDevice(null, outputStream, inputStream);
                if (ret == 10) {
                    return SUCCESS;
                }
                return INVALID_DEVICE_ID;
            }
            if (setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
                return SUCCESS;
            }
            if (setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
                return SUCCESS;
            }
            return ILLEGAL_LIBRARY;
        }
    }


    /**
     * Writes one frame and waits for its reply. It returns the byte count read into recdBytes, or
     * -1 once timedOut is seen (with returnCode set to 6). It returns 0 for a null stream, for no
     * read or for an exception, and -2 for an exception after a timeout. timedOut and returnCode
     * are reset first so an earlier call's timeout cannot end this wait. The poll loop only exits
     * on data, timedOut or an exception, so the caller must start the timeout timer first.
     */
    private int sendAndReceive(byte[] inWrapper, byte minRxBufSize,
                               OutputStream outputStream, InputStream inputStream, byte[] recdBytes) {
        timedOut = false;
        returnCode = 0;
        if (inputStream == null || outputStream == null) {
            return 0;
        }
        try {
            // Stale bytes are drained before writing so the first bytes read afterwards belong to
            // this command's reply.
            flushJunkData();
            outputStream.flush();
            SystemClock.sleep(50);
            outputStream.write(inWrapper);
            SystemClock.sleep(100);
            if(help)
                Log.e(TAG, "Sent Data  : " + HexString.bufferToHex(inWrapper));
            // Holding the inputStream lock keeps JunkFlushThread's available() check from running
            // at the same time.
            synchronized (inputStream) {
                for (;;) {
                    if (timedOut) {
                        if (help) {
                            Log.e(TAG, ">>>Timeout Occourred");
                        }
                        returnCode = 6;
                        return -1;
                    }

                    if (inputStream.available() > 0) {
                        int toBeRead = 0;
                        // The 400 ms pause lets the rest of the reply arrive so one read captures
                        // it. Every caller passes a positive minRxBufSize; a zero value would
                        // return 0 without reading.
                        if (minRxBufSize > 0) {
                            SystemClock.sleep(400);
                            toBeRead = inputStream.read(recdBytes);
                        }
                        if (help && toBeRead > 0) {
                            Log.e(TAG, "Response is: "+ recdBytes.length+", " + HexString.bufferToHex(recdBytes, 0, toBeRead));
                        }
                        return toBeRead;
                    }
                }
            }
        } catch (Exception ex) {
            if (help) {
                Log.d(TAG, "Send Exception generated");
            }
            if (returnCode == 6) {
                return -2;
            }
        }

        return 0;
    }

    /**
     * Command byte 0x12 gets the voltage appended as a second byte only when it is non-zero, so
     * voltage 5 gives the payload 12 05. On success returnCode holds the data length. On failure
     * the method returns null, with returnCode -1 (READ_TIME_OUT) for a timeout or an error code
     * otherwise.
     */
    private byte[] powerUpCard(OutputStream out, InputStream in, byte voltage) {
        byte[] XMIT_CLA;
        if (voltage == 0) {
            XMIT_CLA = HexString.hexToBuffer("12");
        } else {
            XMIT_CLA = HexString.hexToBuffer("12" + String.format("%02X", voltage));
        }
        byte[] recdBytes = new byte[300];
        syncCardState();
        byte[] powUpCmd = buildFrame(XMIT_CLA);
        if (help) {
            Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(powUpCmd));
        }
        startTimeout();
        int size = sendAndReceive(powUpCmd, (byte) 0x02, out, in, recdBytes);
        cancelTimeout();
        if (size <= 0) {
            if (returnCode == 6) {
                returnCode = -1;
                return null;
            }
            returnCode = FAILURE;
            return null;
        }
        if (help) {
            Log.d(TAG, "PowerUp Respose is: " + recdBytes.length + "\n" + HexString.bufferToHex(recdBytes, 0, size));
        }
        // Reply byte 3 is the status. With status 0, the four leading bytes and the final byte are
        // dropped: a 12-byte reply yields 7 data bytes copied from index 4. With a non-zero
        // status, a 5-byte reply is a bare error mapped through errorFromStatus. A longer reply is
        // returned from index 3 without its last byte, so the status byte leads the data; a 9-byte
        // reply gives 5 bytes.
        int ret = errorFromStatus(recdBytes[3]);
        byte[] actualRespData;
        if (recdBytes[3] == 0) {
            if (help) {
                Log.d(TAG, "> Power UP 00 Received");
            }
            actualRespData = new byte[size - 5];
            System.arraycopy(recdBytes, 4, actualRespData, 0, actualRespData.length);
            returnCode = actualRespData.length;
            return actualRespData;
        }
        if (recdBytes[3] != 0 && size == 5) {
            if (help) {
                Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
            }
            returnCode = ret;
            return null;
        }
        if (recdBytes[3] == 0) {
            returnCode = FAILURE;
            return null;
        }
        if (help) {
            Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
        }
        actualRespData = new byte[size - 4];
        System.arraycopy(recdBytes, 3, actualRespData, 0, actualRespData.length);
        returnCode = actualRespData.length;
        return actualRespData;
    }

    /**
     * Puts command byte 0x15 in front of the APDU and sends it in the same way as powerUpCard; the
     * reply is cut by status byte 3 under the same rules.
     */
    private byte[] sendApdu(OutputStream out, InputStream in, byte[] apdu) {
        byte[] XMIT_CLA = HexString.hexToBuffer("15" + HexString.bufferToHex(apdu));
        byte[] recdBytes = new byte[300];
        syncCardState();
        byte[] apduCmd = buildFrame(XMIT_CLA);
        SystemClock.sleep(100);
        int size = 0;
        try {
            startTimeout();
            size = sendAndReceive(apduCmd, (byte) 0x05, out, in, recdBytes);
            cancelTimeout();
        } catch (Exception ex) {
            if (returnCode == 6) {
                returnCode = -1;
                return null;
            }
        }
        // A size of 0 means no response was read, so it is reported as FAILURE.
        if (size <= 0) {
            // A negative size, from a timeout or from an exception after one, becomes -1
            // (READ_TIME_OUT).
            returnCode = (size < 0) ? -1 : FAILURE;
            return null;
        }
        if (help) {
            Log.d(TAG, "Respose is: "+ recdBytes.length+", " + HexString.bufferToHex(recdBytes, 0, size));
        }
        int ret = errorFromStatus(recdBytes[3]);
        byte[] actualRespData;
        if (recdBytes[3] == 0) {
            if (help) {
                Log.d(TAG, "> APDU 00 Received");
            }
            actualRespData = new byte[size - 5];
            System.arraycopy(recdBytes, 4, actualRespData, 0, actualRespData.length);
            returnCode = actualRespData.length;
            return actualRespData;
        }
        if (recdBytes[3] != 0 && size == 5) {
            if (help) {
                Log.d(TAG, "> APDU 00 NOT Received Only one byte Recd");
            }
            returnCode = ret;
            return null;
        }
        if (recdBytes[3] != 0) {
            if (help) {
                Log.d(TAG, "> APDU 00 NOT Received More than one byte Recd");
            }
            actualRespData = new byte[size - 4];
            System.arraycopy(recdBytes, 3, actualRespData, 0, actualRespData.length);
            returnCode = actualRespData.length;
            return actualRespData;
        }
        returnCode = FAILURE;
        return null;
    }

    private TimerTask createFlushTask() {
        return new SamInterruptTask(this);
    }

    /**
     * XORs the first payloadSize bytes and stores the result at index payloadSize, so data needs
     * room for one more byte. For {0x42, 0x40, 0x03}: 0x42^0x40 = 0x02, then ^0x03 = 0x01.
     */
    private static byte[] appendChecksum(byte[] data, int payloadSize) {
        byte checksum = 0;
        for (int i = 0; i < payloadSize; i++) {
            checksum = (byte) (checksum ^ data[i]);
        }
        data[payloadSize] = checksum;
        return data;
    }



    /**
     * Starts a new drain thread and schedules flushTask after flushDelayMillis (300 ms); any
     * failure while starting sets returnCode to FAILURE.
     */
    private void startFlush() {
        try {
            junkFlushThread = new JunkFlushThread();
            junkFlushThread.start();
            flushTimer = new Timer();
            flushTask = createFlushTask();
            flushTimer.schedule(flushTask, flushDelayMillis);
        } catch (Exception ex) {
            returnCode = FAILURE;
        }
    }

    /**
     * Interrupts the drain thread, cancels the flush timer and sets flushStopped, which the drain
     * loop also checks on each pass.
     */
    private void stopFlush() {
        try {
            junkFlushThread.interrupt();
            junkFlushThread = null;
            flushTimer.cancel();
            flushTask = null;
            flushTimer = null;
            junkFlushThread = null;
            flushStopped = true;
        } catch (Exception ex) {
            returnCode = FAILURE;
        }
    }


    /**
     * Blocking step of every send. It clears flushStopped, starts the drain thread and timer, then
     * polls every 50 ms until flushStopped is set elsewhere, for example by the drain thread's
     * exception handler. After stopping, a 300 ms pause comes before the caller writes.
     */
    private void flushJunkData() {
        try {
            if (help) {
                Log.i(TAG, "FlushJunkData");
            }
            flushStopped = false;
            startFlush();
            do {
                SystemClock.sleep(50);
            } while (!flushStopped);
            stopFlush();
            stopFlush();
            SystemClock.sleep(300);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private TimerTask createTimeoutTask() {
        return new SamTimeoutTask(this);
    }

    /**
     * Linear search of statusBytes: the first matching index i becomes -(i + 2000), so a match at
     * index 25 returns -2025 (CARD_REMOVED). A byte not in the table returns -3, the value of
     * FAILURE, and a match at index 0 gives -2000, which has no named constant.
     */
    private int errorFromStatus(byte statusByte) {
        int i;
        for (i = 0; i < statusBytes.length; i++) {
            if (statusBytes[i] == statusByte) {
                i = (i + 2000) * -1;
                return i;
            }
        }
        return -3;
    }

    /**
     * Each call creates a new Timer and schedules the timeout task at 10 seconds. Callers pair it
     * with cancelTimeout around sendAndReceive so the timer is cancelled. A failure here sets
     * returnCode to 10.
     */
    private void startTimeout() {
        try {
            if (help) {
                Log.d(TAG, "Start the Timeout Timer");
            }
            timeoutTimer = new Timer();
            timeoutTask = createTimeoutTask();
            timeoutTimer.schedule(timeoutTask, 10000);
        } catch (Exception ex) {
            returnCode = 10;
        }
    }

    private void cancelTimeout() {
        try {
            if (help) {
                Log.d(TAG, "Cancel the Timeout Timer");
            }
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
        } catch (Exception ex) {
            returnCode = 10;
        }
    }

    /**
     * Sends command byte 0x11 and returns SUCCESS when status byte 3 is 0, else the
     * errorFromStatus code. A timeout gives -1 and any other empty reply FAILURE. Unlike the
     * byte-array methods, it returns its result instead of storing it in returnCode.
     */
    private int checkPowerStatus(OutputStream out, InputStream in) {
        byte[] XMIT_CLA;
        XMIT_CLA = HexString.hexToBuffer("11");
        byte[] recdBytes = new byte[100];
        if (in == null || out == null) {
            return FAILURE;
        }
        syncCardState();
        byte[] pwrDwCmd = buildFrame(XMIT_CLA);
        if (in == null || out == null) {
            return FAILURE;
        }
        startTimeout();
        int size = sendAndReceive(pwrDwCmd, (byte) 2, out, in, recdBytes);
        cancelTimeout();
        if (size <= 0) {
            if (returnCode == 6) {
                return -1;
            }
            return FAILURE;
        }
        if (help) {
            Log.d(TAG, "Respose is: "+ recdBytes.length+"\n" + HexString.bufferToHex(recdBytes));
        }
        if (recdBytes[3] == 0) {
            return SUCCESS;
        }
        if (recdBytes[3] != 0) {
            return errorFromStatus(recdBytes[3]);
        }
        return FAILURE;
    }

    /**
     * The frame is pcbBase, blockSequence, a length byte, the payload, then the XOR of everything
     * before it, so a one-byte command yields a five-byte frame. Only the low 8 bits of the length
     * size the payload. Building a frame toggles blockSequence, so the next frame built carries
     * the other sequence value whether or not this one is sent.
     */
    private byte[] buildFrame(byte[] cmd) {
        //A command of 256 bytes is sent with length 255
        int len = cmd.length;
        if (len == 256) {
            len--;
        }
        int size = len & 0xFF;
        if (help) {
            Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : " + size
                    + ", ipLen: " + cmd.length + ", crLen: " + len);
        }
        byte[] samCmdFrmt = new byte[size + 4];
        samCmdFrmt[0] = pcbBase;
        samCmdFrmt[1] = blockSequence;
        samCmdFrmt[2] = HexString.hexToBuffer(Integer.toHexString(len))[0];
        for (int i = 0; i < size; i++) {
            samCmdFrmt[i + 3] = cmd[i];
        }
        samCmdFrmt = appendChecksum(samCmdFrmt, size + 3);
        if (blockSequence == 0) {
            blockSequence = 64;//0100 0000
        } else {
            blockSequence = 0;//0000 0000
        }
        byte[] value = new byte[size + 4];
        System.arraycopy(samCmdFrmt, 0, value, 0, value.length);
        return value;
    }

    /**
     * Sends command byte 0x17 and reads the card state from reply byte 4, not from the status byte
     * 3 used elsewhere. Null streams give PARAM_ERROR, a timeout -1 and an empty reply FAILURE.
     */
    private int queryCardStatus(OutputStream outputStream, InputStream inputStream) {
        byte[] XMIT_CLA = HexString.hexToBuffer("17");
        byte[] recdBytes = new byte[100];
        if (inputStream == null || outputStream == null) {
            return PARAM_ERROR;
        }
        syncCardState();
        byte[] checkStatusCmd = buildFrame(XMIT_CLA);
        startTimeout();
        int size = sendAndReceive(checkStatusCmd, (byte) 5, outputStream, inputStream, recdBytes);
        cancelTimeout();
        if (size <= 0) {
            if (returnCode == 6) {
                return -1;
            }
            return FAILURE;
        }
        if (help) {
            Log.d(TAG, "Respose is: "+ recdBytes.length+"\n" + HexString.bufferToHex(recdBytes));
        }

            if (recdBytes[4] == 0) {
                return NOT_INSERTED;
            } else if (recdBytes[4] == 0x04) {
                return INSERTED_BUT_NOT_POWERED;
            } else if (recdBytes[4] == 0x07 || recdBytes[4] == 0x06) {
                return INSERTED_AND_POWERED;
            } else if (recdBytes[4] == (byte) 0xA2) {
                return CARD_MALFUNCTION;
            } else if (recdBytes[4] == (byte) 0xF8) {
                return CARD_CONSUMING_MORE_POWER;
            } else {
                return CARD_MALFUNCTION;
            }

    }

    /**
     * Power up the SAM card
     *
     * @param voltage
     * @return data
     */

    public byte[] bPowerUpCommand(byte voltage) {

        // Returns the card's data or null, and on null iGetReturnCode holds the reason. The steps
        // run in order: optional stream refresh, license check, reader mode, stream null check,
        // then the power-up exchange.
        if (setup.isFeatureFlagE()) {
            if (setup.isFeatureFlagG()) {
                reinitStreams();
            }
        }
        int retcode = checkLicense();
        if (retcode != 0) {
            returnCode = retcode;
            return null;
        }
        if ((setup.getModeIndex() == 8)
                || probeReader() == SUCCESS) {
            if (this.inputStream == null || this.outputStream == null) {
                returnCode = FAILURE;
                return null;
            }
        } else {
            returnCode = INACTIVE_PERIPHERAL;
            return null;
        }
        return powerUpCard(outputStream, inputStream, voltage);
    }

    public byte[] bSendReceiveApduCmd(String apdu) {
        // Unless activation was granted, the APDU exchange is refused with DEMO_VERSION before any
        // stream refresh or license check.
        if (setup.isActivationGranted() == false) {
            returnCode = DEMO_VERSION;
            return null;
        }
        if (setup.isFeatureFlagE()) {
            if (setup.isFeatureFlagG()) {
                reinitStreams();
            }
        }
        int retcode = checkLicense();
        if (retcode != 0) {
            returnCode = retcode;
            return null;
        }
        if ((setup.getModeIndex() == 8)
                || probeReader() == SUCCESS) {
            if (this.inputStream == null || outputStream == null) {
                returnCode = FAILURE;
                return null;
            }
        } else {
            returnCode = INACTIVE_PERIPHERAL;
            return null;
        }
        byte[] apduHex;
        try {
            // The APDU arrives as a hex string; if hexToBuffer throws NumberFormatException, the
            // call ends with PARAM_ERROR and nothing is sent.
            apduHex = HexString.hexToBuffer(apdu);
        } catch (NumberFormatException ex) {
            if (help) {
                ex.printStackTrace();
            }
            returnCode = PARAM_ERROR;
            return null;
        }

        return sendApdu(outputStream, inputStream, apduHex);

    }

    /**
     * Power Down the SAM
     *
     * @return the SAM power status
     */
    public int iPowerDown() {
        // Returns its status code directly rather than through returnCode; the streams are checked
        // for null before the license check.
        if (setup.isFeatureFlagE()) {
            if (setup.isFeatureFlagG()) {
                reinitStreams();
            }
        }
        if (this.inputStream == null || this.outputStream == null) {
            return FAILURE;
        }
        int retcode = checkLicense();
        if (retcode != 0) {
            return retcode;
        }
        if (setup.isSamEnabled() == false) {
            return INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == 8)
                || probeReader() == SUCCESS) {
            return checkPowerStatus(outputStream, inputStream);
        }
        return INACTIVE_PERIPHERAL;
    }

    /**
     * Get the Card Status
     *
     * @return the card status
     */
    public int iGetCardStatus() {
        // Runs the same gate sequence as iPowerDown, but the null-stream check comes after the
        // mode check; the result is a card state or an error code from queryCardStatus.
        if (setup.isFeatureFlagE()) {
            if (setup.isFeatureFlagG()) {
                reinitStreams();
            }
        }

        int retcode = checkLicense();
        if (retcode != 0) {
            return retcode;
        }
        if (setup.isSamEnabled() == false) {
            return INACTIVE_PERIPHERAL;
        }
        if (!((setup.getModeIndex() == 8)
                || probeReader() == SUCCESS)) {
            return INACTIVE_PERIPHERAL;
        }
        if (this.inputStream == null || this.outputStream == null) {
            return FAILURE;
        }
        return queryCardStatus(outputStream, inputStream);
    }

    /**
     * get the return code
     *
     * @return the return code
     */
    public int iGetReturnCode() {
        // After a successful bPowerUpCommand or bSendReceiveApduCmd this holds the data length,
        // and after a null result the error code; later internal steps overwrite it.
        return returnCode;
    }
    /**
     * Drain loop: it samples available() under the inputStream lock, and when bytes are waiting it
     * reads and discards them. It ends when flushStopped is seen or an exception occurs, and its
     * handler sets flushStopped so flushJunkData's wait can finish.
     */
    class JunkFlushThread extends Thread {
        private JunkFlushThread() {}

        @Override
        public void run() {
            int numBytesAvailable = 0;
            byte buf[] = null;
            try {
                while (true) {
                    synchronized (inputStream) {
                        numBytesAvailable = inputStream.available();
                    }
                    SystemClock.sleep(50);
                    if (numBytesAvailable != 0 || flushStopped) {
                        SystemClock.sleep(25);
                        if (flushStopped) {
                            break;
                        }
                        if (numBytesAvailable > 0 && !flushStopped) {
                            buf = new byte[numBytesAvailable];
                            inputStream.read(buf);
                        }
                        SystemClock.sleep(50);
                    }
                }
            } catch (Exception ex) {
                if(help)
                    Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                flushStopped=true;
                ex.printStackTrace();
            }
            super.run();
        }
    }

}
