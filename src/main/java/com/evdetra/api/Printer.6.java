package com.evdetra.api;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Printer {

private final static String LOG_TAG = "Prowess SDK 1.1.9Printer";

static volatile boolean cancelled;
    /**
     * Timer Thread Objects
     */
private static Timer timer;
private static Vector<PrintItem> entries;
static volatile boolean help = Setup.help;
    TimerTask timerTask;
    // Values read from the bitmap file header
private int fileType;
private int columnCount;
private int dataOffset;
private int headerSize;
private int width;
private int height;
private int bitsPerPixel;
private int imageSize;
DrainThread drainer;
private Timer pollTimer;
private TimerTask pollTask;
    int status = 0;
private int lineOffset = 0;
private long pollDelayMillis = 200L;
    /**
     * Used to determine if the printer timed out
     */
    volatile boolean stopped = false;
private long delayTimeoutMs = 15000L;
    // True when the bitmap is 24 bit, false when it is 32 bit
private boolean compact = false;
private InputStream input;
private OutputStream output;

private static final int MAX_LEVEL_1 = 15;
private static final int MAX_LEVEL_2 = 30;
private static final int MAX_LEVEL_3 = 45;
private static final int MAX_LEVEL_4 = 60;
private static final int MAX_LEVEL_5 = 75;
private static final int MAX_LEVEL_6 = 90;
private static final int MAX_LEVEL_7 = 105;
private static final int MAX_LEVEL_8 = 120;
private static final int MAX_LEVEL_9 = 135;
private static final int MAX_LEVEL_10 = 150;
private static final int MAX_LEVEL_11 = 165;
private static final int MAX_LEVEL_12 = 180;
private static final int MAX_LEVEL_13 = 195;
private static final int MAX_LEVEL_14 = 210;
private static final int MAX_LEVEL_15 = 225;
private static final int MAX_LEVEL_16 = 240;
private static final int STEP_1 = 24;
private static final int STEP_2 = 48;
private static final int STEP_3 = 72;
private static final int STEP_4 = 96;
private static final int STEP_5 = 120;
private static final int STEP_6 = 144;
private static final int STEP_7 = 168;
private static final int STEP_8 = 216;
private static final int STEP_9 = 240;

    //Check if a certain char is printable by the printer
    private boolean isPrintableChar(byte ch) {
        // Only upper-case letters, digits, space and + $ % - . / count as printable; lower-case
        // letters are rejected.
        if ((ch >= 'A' && ch <= 'Z') ||
                (ch >= '0' && ch <= '9') ||
                ch == ' ' ||
                ch == '+' || ch == '$' || ch == '%' ||
                ch == '-' || ch == '.' || ch == '/') return true;
        else return false;
    }


    //Maps a value to a level index in steps of 15
    private int toLevelIndex(int x) {
        // Buckets of 15: values up to 15 give 0, 16 to 30 give 1, and anything above 240 gives 16;
        // negative values give 0.
        if (x <= MAX_LEVEL_1) return 0;
        if (x > MAX_LEVEL_1 && x <= MAX_LEVEL_2) return 1;
        if (x > MAX_LEVEL_2 && x <= MAX_LEVEL_3) return 2;
        if (x > MAX_LEVEL_3 && x <= MAX_LEVEL_4) return 3;
        if (x > MAX_LEVEL_4 && x <= MAX_LEVEL_5) return 4;
        if (x > MAX_LEVEL_5 && x <= MAX_LEVEL_6) return 5;
        if (x > MAX_LEVEL_6 && x <= MAX_LEVEL_7) return 6;
        if (x > MAX_LEVEL_7 && x <= MAX_LEVEL_8) return 7;
        if (x > MAX_LEVEL_8 && x <= MAX_LEVEL_9) return 8;
        if (x > MAX_LEVEL_9 && x <= MAX_LEVEL_10) return 9;
        if (x > MAX_LEVEL_10 && x <= MAX_LEVEL_11) return 10;
        if (x > MAX_LEVEL_11 && x <= MAX_LEVEL_12) return 11;
        if (x > MAX_LEVEL_12 && x <= MAX_LEVEL_13) return 12;
        if (x > MAX_LEVEL_13 && x <= MAX_LEVEL_14) return 13;
        if (x > MAX_LEVEL_14 && x <= MAX_LEVEL_15) return 14;
        if (x > MAX_LEVEL_15 && x <= MAX_LEVEL_16) return 15;
        return 16;
    }

    /**
     * Reads the serial number from the printer.
     *
     * @return the serial number, or null on failure
     */
    private String getSerialNumber(OutputStream btoutstreamTest, InputStream btistreamTest) {
        String result1 = null;
        byte[] cmdid = new byte[]{(byte) 0x8a, (byte) 0xcd, (byte) 0x99, 0x04};
        byte[] recBuf = new byte[25];
        int iRead = 0;
        try {
            flushJunkData();
            cancelled = false;
            btoutstreamTest.flush();
            SystemClock.sleep(100);
            if (help) Log.d(LOG_TAG, "Get Serial Number Command : " + HexString.bufferToHex(cmdid));
            btoutstreamTest.write(cmdid);
            startTimeout();
            SystemClock.sleep(500);
            synchronized (btistreamTest) {
                // Busy-waits without sleeping until data arrives or the timeout task sets
                // cancelled; the timer must be running before this loop or it can spin forever.
                while (true) {
                    if (cancelled) {
                        status = -1;
                        stopTimeout();
                        // The -1 assigned before stopTimeout is overwritten here, so callers see
                        // -11 for a timeout.
                        status = -11;
                        return null;
                    }
                    if (btistreamTest.available() > 0) {
                        stopTimeout();
                        iRead = btistreamTest.read(recBuf);
                        break;
                    }
                }
            }
            if (help) Log.e(LOG_TAG, "Get Serial status: " + HexString.bufferToHex(recBuf));
            if (iRead > 0) {
                // Trim the null byte
                result1 = (String) (new String(recBuf, 3, iRead - 4)).trim();
                if (help) Log.e(LOG_TAG, "Get Serial status: " + result1);
                status = 0;
            } else {
                status = -1;
            }
        } catch (Exception e) {
            if (help) {
                Log.d(LOG_TAG, "Exception Generated...!");
                e.printStackTrace();
            }
            status = -1;
        }
        return result1;
    }

    /**
     * Reads the firmware version from the printer.
     *
     * @return the firmware version, or null on failure
     */
    private String getFirmwareVersion(OutputStream btoutstreamTest, InputStream btistreamTest) {
        String resp = null;
        byte[] cmdid = new byte[]{(byte) 0x8a, (byte) 0xca, 0x04};
        byte[] recBuf = new byte[25];
        int recvRetCode = 0;
        try {
            flushJunkData();
            cancelled = false;
            btoutstreamTest.flush();
            SystemClock.sleep(100);
            if (help) Log.d(LOG_TAG, "Get Firmware Number Command : " + HexString.bufferToHex(cmdid));
            btoutstreamTest.write(cmdid);
            startTimeout();
            SystemClock.sleep(500);
            synchronized (btistreamTest) {
                while (true) {
                    if (cancelled) {
                        status = -1;
                        stopTimeout();
                        status = -11;
                        return null;
                    }
                    if (btistreamTest.available() > 0) {
                        stopTimeout();
                        recvRetCode = btistreamTest.read(recBuf);
                        break;
                    }
                }
            }
            if (help && recvRetCode > 0)
                Log.e(LOG_TAG, "Get Firmware Number Status: " + HexString.bufferToHex(recBuf));
            if (recvRetCode > 0) {
                // display firmware without null charecter.
                resp = (new String(recBuf, 2, recvRetCode - 3)).trim();
                Log.e(LOG_TAG, "Get Firmware Number Status: " + resp);
                status = 0;
            } else {
                status = -1;
            }
        } catch (Exception e) {
            if (help) {
                Log.d(LOG_TAG, "Exception Generated...!");
                e.printStackTrace();
            }
            status = -1;
        }
        return resp;
    }

    /**
     * Start the Polling Timer Thread
     */
private void startPolling() {
        try {
            drainer = new DrainThread();
            drainer.start();
            pollTimer = new Timer();
            pollTask = createPollTask();
            // The polling task runs once after pollDelayMillis, 200 ms by default.
            pollTimer.schedule(pollTask, pollDelayMillis);
        } catch (Exception e) {
            status = -1;
        }

    }

    final void stopTimeout() {
        try {
            // Throws when no timeout timer is running; the exception is caught and only sets
            // status to -1.
            timer.cancel();
            timerTask = null;
            timer = null;
            if (help)
                Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
        } catch (Exception e) {
            status = -1;
        }
    }

    /*
     * Maps a response byte of the printer to a return code
     */
    private int decodeReturnCode(byte bToTest) {
        if (help) Log.d("RETURNCODE", "INSIDE VERIFY" + bToTest);
        // 0x80 is success; the letters map to fixed negative codes, and anything else becomes -1.
        if (bToTest == (byte) 0x80) return 0;
        if (bToTest == 'A') {
            // The short pause after an error letter is taken before returning its code.
            pauseBriefly();
            return -2;
        }
        if (bToTest == 'B') {
            pauseBriefly();
            return -3;
        }
        if (bToTest == 'H') {
            pauseBriefly();
            return -4;
        }
        if (bToTest == 'D') {
            pauseBriefly();
            return -5;
        }
        if (bToTest == 'P') {
            pauseBriefly();
            return -7;
        }
        return -1;
    }

    private void stopPolling() {
        try {
            drainer.interrupt();
            drainer = null;
            pollTimer.cancel();
            pollTask = null;
            pollTimer = null;
            drainer = null;
            stopped = true;
        } catch (Exception e) {
            status = -1;
        }
    }

    /**
     * Reads and discards pending input until the polling timer stops the drain thread
     */
    private void flushJunkData() {
        try {
            if (help) Log.i(LOG_TAG, "FlushJunkData");
            // stopped must be false before the drain thread starts, otherwise it would exit on its
            // first check.
            stopped = false;
            startPolling();
            // Blocks until the polling task sets stopped, so this call cannot return before the
            // drain thread has run for at least the poll delay.
            do {
                SystemClock.sleep(50);
            } while (!stopped);
            // stopPolling is called twice; the second call finds the fields already null, throws
            // inside its try and only sets status to -1.
            stopPolling();
            stopPolling();
            SystemClock.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

private int retryCommand(int retry) {
        // Returns -8 when nothing is queued; otherwise retries stop at the first nonzero result,
        // so a zero return means every attempt succeeded.
        if (entries.isEmpty()) return -8;
        flushJunkData();
        int result = 0;
        for (int i = 0; i < retry; i++) {
            // The first entry's font decides for the whole queue whether it is printed line by
            // line or in batches.
            if (getFontOrientation(entries.get(0).fontCode)) {
                result = printQueueReversed();
            } else {
                result = printQueueReversedBatched();
            }
            if (result != 0) {
                break;
            }
        }
        return result;
    }
    /**
     * Get the battery status from the printer.
     *
     * @return the battery level, -10 if a stream is missing, -11 on timeout, -1 if error occurs.
     */
    private int getBatteryStatus(OutputStream btoutstreamTest, InputStream btistreamTest) {
        int retValue = 0;
        lineOffset = 0;
        if (help) Log.d(LOG_TAG, "inside iGetBatteryStatus1 command");
        byte[] recBuf = new byte[10];
        byte[] cmdid = new byte[4];
        cmdid[0] = -118;
        cmdid[1] = -51;
        cmdid[2] = -106;
        cmdid[3] = 4;
        try {
            if (btistreamTest == null || btoutstreamTest == null) return -10;
            int iRead = 0;
            flushJunkData();
            cancelled = false;
            btoutstreamTest.flush();
            startTimeout();
            SystemClock.sleep(50);
            btoutstreamTest.write(cmdid);
            if (help)
                Log.e(LOG_TAG, "Batery status Cmd: " + HexString.bufferToHex(cmdid));
            SystemClock.sleep(500);
            synchronized (btistreamTest) {
                while (true) {
                    if (cancelled) {
                        retValue = -11;
                        status = -1;
                        stopTimeout();
                        return retValue;
                    }
                    if (btistreamTest.available() > 0) break;
                }
                stopTimeout();
                iRead = btistreamTest.read(recBuf);
            }
            if (help)
                Log.e(LOG_TAG, "response of Batery status: " + HexString.bufferToHex(recBuf, 0, iRead));
            if (iRead > 0) {
                // Drop a leading 0x80 byte
                if ((recBuf[0] == -128) && (recBuf[1] == -118)) {
                    if (help) Log.d(LOG_TAG, "Flushing the 80 received as first byte");
                    byte[] recBufTemp = new byte[iRead - 1];
                    System.arraycopy(recBuf, 1, recBufTemp, 0, iRead - 1);
                    System.arraycopy(recBufTemp, 0, recBuf, 0, iRead - 1);
                }
                if (recBuf[0] != -118) {
                    if (help) Log.d(LOG_TAG, "8a Not Received....");
                    return -1;
                }
                // The level arrives as one decimal digit per byte
                byte[] tmpArr2bt = null;
                // Seven bytes carry a two-digit level: the low nibbles of bytes 3 and 4 are packed
                // into one byte, e.g. '7','5' gives 0x75, whose hex text "75" parses to 75.
                if (iRead == 7) {
                    if (help) Log.d(LOG_TAG, "Response of Batry stat for 2 bytes");
                    tmpArr2bt = new byte[1];
                    byte tmpByte1 = 0x00;
                    byte tmpByte2 = 0x00;
                    tmpByte1 = (byte) (tmpByte1 | (recBuf[3] & 0x0F));
                    tmpByte1 = (byte) (tmpByte1 << 4);
                    tmpByte2 = (byte) (tmpByte2 | (recBuf[4] & 0x0F));
                    tmpArr2bt[0] = (byte) (tmpByte1 | tmpByte2);
                } else if (iRead == 8) {
                    if (help) Log.d(LOG_TAG, "Response of Batry stat for 3 bytes");
                    tmpArr2bt = new byte[2];
                    byte tmpByte1 = 0x00;
                    tmpByte1 = (byte) (tmpByte1 | (recBuf[3] & 0x0F));
                    tmpArr2bt[0] = tmpByte1;
                    byte tmpByte2 = 0x00;
                    byte tmpByte3 = 0x00;
                    tmpByte2 = (byte) (tmpByte2 | (recBuf[4] & 0x0F));
                    tmpByte2 = (byte) (tmpByte2 << 4);
                    tmpByte3 = (byte) (tmpByte3 | (recBuf[5] & 0x0F));
                    tmpArr2bt[1] = (byte) (tmpByte2 | tmpByte3);
                } else return -1;
                String hexString = HexString.bufferToHex(tmpArr2bt);
                if (help)
                    Log.d(LOG_TAG, "Response of Batry stat command <1>: " + hexString);
                // parseInt reads the hex text as decimal, which holds only while each nibble is a
                // digit from 0 to 9; any other nibble throws and falls through to -1.
                int p = Integer.parseInt(hexString);
                if (help)
                    Log.d(LOG_TAG, "Response of Batry stat command <2>: " + p);
                return p;
            }
        } catch (Exception e) {
            if (help) {
                Log.d(LOG_TAG, "Exception Generated...!");
            }
        }
        return -1;
    }

/**
Printer Diagnose Command
 */
private int runDiagnose(OutputStream btoutstreamTest, InputStream btistreamTest) {
        byte[] recBuf = new byte[10];
        byte[] cmdid = new byte[3];
        cmdid[0] = (byte) 0x8A;
        cmdid[1] = (byte) 0xC0;
        cmdid[2] = (byte) 0x04;
        if (btistreamTest == null || btoutstreamTest == null) return -1;
        flushJunkData();
        cancelled = false;
        try {
            btoutstreamTest.flush();
            btoutstreamTest.write(cmdid);
            if (help) Log.d(LOG_TAG, "Printer Diagnose Command : " + HexString.bufferToHex(cmdid));
            startTimeout();
            SystemClock.sleep(500);
            synchronized (btistreamTest) {
                while (true) {
                    if (cancelled) {
                        status = -1;
                        stopTimeout();
                        return -11;
                    }
                    if (btistreamTest.available() > 0) break;
                }
                stopTimeout();
                btistreamTest.read(recBuf);
            }
            SystemClock.sleep(1000);
            if (help) Log.d(LOG_TAG, "Printer diagnose Resp " + HexString.bufferToHex(recBuf));
        } catch (IOException e) {
            if (help) Log.d(LOG_TAG, "printer diagnose exception");
            e.printStackTrace();
        }
        // On an IOException recBuf stays zeroed, so the zero byte maps to -1.
        return decodeReturnCode(recBuf[0]);
    }

    /**
     * Checks whether the font code selects the line-by-line printing
     */
private static boolean getFontOrientation(byte Font) {
        if (help) Log.d(LOG_TAG, "getFontOrientation Font : " + Font);
        int fontT = Font;
        fontT &= 0xff;
        // Make sure bit 4,6,7 is on
        if ((fontT & 0xd0) == 0xd0) {
            if (help) Log.d(LOG_TAG, "getFontOrientation True: " + fontT);
            return true;
        } else {
            if (help)
                Log.d(LOG_TAG, "getFontOrientation False : " + fontT);
            return false;
        }
    }

    /**
     * Builds a 0x8A 0xC6 0x9A frame with a two-byte length before the data
     */
    private byte[] buildStatusFrame(byte[] buf) {
        byte frame[] = null;
        try {
            ByteBuffer cmdBuf = new ByteBuffer();
            cmdBuf.appendByte((byte) -118);// 8A
            cmdBuf.appendByte((byte) -58);  // C6
            cmdBuf.appendByte((byte) -102); // 9A
            // A null buffer gives a length of 0 and a frame with no data part.
            int len = (buf == null ? 0 : buf.length);
            byte low = (byte) (len & 255);
            byte high = (byte) ((len >> 8) & 255);
            // The length goes high byte first, e.g. 300 data bytes give 0x01 then 0x2C.
            cmdBuf.appendByte(high);
            cmdBuf.appendByte(low);
            if (len > 0)
                cmdBuf.appendBytes(buf);
            cmdBuf.appendByte((byte) 4);
            frame = cmdBuf.getBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frame;
    }

    /**
     * Builds the two bytes most significant first and parses their hex text, so little-endian
     * {0x42,0x4D} gives 0x4D42; the result is never negative.
     */
    private int readShort(byte[] value, int offset, boolean bigEndian) {
        byte[] buf = new byte[2];
        if (bigEndian) {
            buf[0] = value[offset];
            buf[1] = value[offset + 1];
        } else {
            buf[0] = value[offset + 1];
            buf[1] = value[offset];
        }
        return Integer.parseInt(HexString.bufferToHex(buf), 16);
    }

    /**
     * Reads and checks the header of a bitmap file.
     *
     * @return true for a 24 or 32 bit bitmap of width 384 and an even height of at least 8
     */
    private boolean readBmpHeader(File f, InputStream bufferedInputStream) {
        byte[] bmpInfo = new byte[14];
        byte[] cleared = new byte[40];
        try {
            // read the file
            int byteRead = bufferedInputStream.read(bmpInfo, 0, 14);
            // The test accepts any positive count, so a short read still goes on to parse all 14
            // bytes, whose unread tail keeps zeros.
            if (byteRead > 0 || byteRead == 14) {
                int tempAddr = 0;
                byte[] buf2 = new byte[2];
                System.arraycopy(bmpInfo, tempAddr, buf2, 0, 2);
                tempAddr += 2;
                // Read little-endian, so the two header bytes 'B','M' give 0x4D42, which the check
                // below compares against.
                fileType = readShort(buf2, 0, false);
                byte[] buf4 = new byte[4];
                System.arraycopy(bmpInfo, tempAddr, buf4, 0, 4);
                tempAddr += 4;
                columnCount = readInt(buf4, 0, false);
                // Skips the four reserved bytes between the size field and the pixel data offset.
                tempAddr += 4;
                System.arraycopy(bmpInfo, tempAddr, buf4, 0, 4);
                tempAddr += 4;
                dataOffset = readInt(buf4, 0, false);
                if (0x4d42 != fileType) {
                    bufferedInputStream.close();
                    return false;
                }
                byteRead = bufferedInputStream.read(cleared, 0, 40);
                if (byteRead > 0 || byteRead == 40) {
                    tempAddr = 0;
                    System.arraycopy(cleared, tempAddr, buf4, 0, 4);
                    headerSize = readInt(buf4, 0, false);
                    tempAddr += 4;
                    System.arraycopy(cleared, tempAddr, buf4, 0, 4);
                    width = readInt(buf4, 0, false);
                    tempAddr += 4;
                    System.arraycopy(cleared, tempAddr, buf4, 0, 4);
                    height = readInt(buf4, 0, false);
                    tempAddr += 4;
                    // Skips the two-byte plane count so the next two bytes are the bits-per-pixel
                    // field.
                    tempAddr += 2;
                    System.arraycopy(cleared, tempAddr, buf2, 0, 2);
                    tempAddr += 2;
                    compact = false;
                    if (buf2[0] == 24 && buf2[1] == 0) {
                        compact = true;
                        if (help)
                            Log.d(LOG_TAG, "By Data Image is of 24 bit" + "\n");
                    } else if (buf2[0] == 32 && buf2[1] == 0) {
                        compact = false;
                        if (help)
                            Log.d(LOG_TAG, "By Data Image is of 32 bit" + "\n");
                    } else {
                        if (help)
                            Log.d(LOG_TAG, "By Data Image is of UNKNOWN bit" + "\n");
                        return false;
                    }
                    // Only 384-pixel-wide images with an even height of at least 8 are accepted,
                    // e.g. 384x10 passes while 384x7 and 384x6 fail.
                    if (width != 384 || ((height % 2) != 0) || (height < 8)) {
                        return false;
                    }
                    bitsPerPixel = readShort(buf2, 0, false);
                    // Skips the four-byte compression field so the next field read is the image
                    // size.
                    tempAddr += 4;
                    System.arraycopy(cleared, tempAddr, buf4, 0, 4);
                    imageSize = readInt(buf4, 0, false);
                    return true;
                }
                return false;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same hex-text approach as readShort; a value whose top byte is 0x80 or above exceeds int
     * range and parseInt throws NumberFormatException, which readBmpHeader does not catch.
     */
    private int readInt(byte[] value, int offset, boolean bigEndian) {
        byte[] buf = new byte[4];
        if (bigEndian) {
            buf[0] = value[offset];
            buf[1] = value[offset + 1];
            buf[2] = value[offset + 2];
            buf[3] = value[offset + 3];
        } else {
            buf[0] = value[offset + 3];
            buf[1] = value[offset + 2];
            buf[2] = value[offset + 1];
            buf[3] = value[offset];
        }
        return Integer.parseInt(HexString.bufferToHex(buf), 16);
    }

    // Checks whether a number given as string is a numeric and does not exceeds the given length.
    private boolean isNumeric(String a, int b) {
        // A null string, or one longer than b, is rejected; an empty string passes because the
        // loop has nothing to check.
        if (a == null || a.length() > b) return false;
        byte[] bA = a.getBytes();
        for (int i = 0; i < bA.length; i++)
            if (bA[i] < 0x30 || bA[i] > 0x39) return false;
        return true;
    }

    /**
     * Create a new polling task
     */
private TimerTask createPollTask() {
        return new PrinterInterruptTask(this);
    }

    /**
     * Starts the timer that cancels a pending read after the timeout
     */
    private void startTimeout() {
        try {
            timer = new Timer();
            timerTask = createTimeoutTask();
            if (help)
                Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
            // The timeout task runs once after delayTimeoutMs, 15 seconds by default, unless
            // stopTimeout cancels it first.
            timer.schedule(timerTask, delayTimeoutMs);
        } catch (Exception e) {
            status = -1;
        }
    }

    /**
     * Sends the test print command and reads the printer's answer.
     *
     * @return the return code of the printer, -11 on timeout, -1 on failure
     */
    private int testPrint(OutputStream btoutstreamTest, InputStream btistreamTest) {
        byte[] recBuf = new byte[5];
        byte[] cmdid = new byte[]{(byte) 0x8A, (byte) 0xC1, 0x04};
        if (btistreamTest != null && btoutstreamTest != null) {
            try {
                flushJunkData();
                cancelled = false;
                btoutstreamTest.flush();
                SystemClock.sleep(200);
                if (help) Log.d(LOG_TAG, "Printer TestPrint Command : " + HexString.bufferToHex(cmdid));
                btoutstreamTest.write(cmdid);
                SystemClock.sleep(50);
                startTimeout();
                Date start = new Date();
                synchronized (btistreamTest) {
                    while (true) {
                        if (cancelled) {
                            status = -11;
                            stopTimeout();
                            return -11;
                        }
                        SystemClock.sleep(200);
                        if (btistreamTest.available() > 0) break;
                    }
                    stopTimeout();
                    SystemClock.sleep(100);
                    int iRead = btistreamTest.read(recBuf);
                    if (help) Log.e(LOG_TAG, "Test prn Resp = " + HexString.bufferToHex(recBuf, 0, iRead));
                }
                long elapsed = new Date().getTime() - start.getTime();
                if (help) Log.e(LOG_TAG, "Should i wait : " + elapsed);
                // Any first byte other than 0x80 is returned at once as an error code, without
                // waiting.
                if (recBuf[0] != -128) {
                    return decodeReturnCode(recBuf[0]);
                }
                // Give a fast answer time to finish printing
                if (elapsed < 1200) {
                    if (help) Log.e(LOG_TAG, "Just Waiting 4500 ........");
                    SystemClock.sleep(4500);
                    if (help) Log.e(LOG_TAG, "Waiting OVER");
                } else if (help) {
                    Log.e(LOG_TAG, "I am not waiting");
                }
                // Always true here, since other first bytes already returned above, so the flush
                // loop below it is never reached.
                if (recBuf[0] == -128) {
                    byte errorCode = recBuf[0];
                    boolean errorFound = false;
                    // Read the remaining bytes and keep the first one that is not 0x80
                    while (btistreamTest.available() > 0) {
                        byte[] extraBuf = new byte[25];
                        SystemClock.sleep(250);
                        int extraRead = btistreamTest.read(extraBuf);
                        if (help)
                            Log.e(LOG_TAG, "<" + extraRead + ">Flushing Additional on 80 " + HexString.bufferToHex(extraBuf, 0, extraRead));
                        if (errorFound) continue;
                        for (int i = 0; i < extraRead; i++) {
                            if (extraBuf[i] != -128) {
                                errorCode = extraBuf[i];
                                errorFound = true;
                                break;
                            }
                        }
                    }
                    if (errorFound) {
                        return decodeReturnCode(errorCode);
                    }
                    if (help)
                        Log.d(LOG_TAG, "Test print success" + recBuf[0] + "\n" + HexString.bufferToHex(recBuf));
                    if (help) Log.e(LOG_TAG, "Out of API");
                    return decodeReturnCode(recBuf[0]);
                }
                while (btistreamTest.available() > 0) {
                    if (help) Log.e(LOG_TAG, "Flushing");
                    btistreamTest.read(new byte[200]);
                    SystemClock.sleep(500);
                }
                return decodeReturnCode(recBuf[0]);
            } catch (IOException e) {
                if (help) Log.d(LOG_TAG, "Exception Generated...!");
                e.printStackTrace();
            }
        }
        return -1;
    }

    private TimerTask createTimeoutTask() {
        return new PrinterTimeoutTask(this);
    }

    /**
     * Sends the paper feed command
     *
     * @param sos OutputStream connected to printer
     * @param sis InputStream connected to printer
     *
     * @return Printer status on completion
     */
    private int printerCreateFF(OutputStream sos, InputStream sis) {
        byte retByte[] = new byte[1];
        byte cmdCreateFF[] = new byte[3];
        cmdCreateFF[0] = (byte) 0x8a;
        cmdCreateFF[1] = (byte) 0xc2;
        cmdCreateFF[2] = (byte) 0x04;
        if (sos != null && sis != null) {
            try {
                sos.flush();
                sos.write(cmdCreateFF);
                // Reads one byte without a timeout, so this call blocks until the printer answers
                // or the stream fails.
                SystemClock.sleep(500);
                synchronized (sis) {
                    sis.read(retByte);
                }
                SystemClock.sleep(1800);
                if (help) Log.d(LOG_TAG, "PaperFeed" + HexString.bufferToHex(retByte));
            } catch (Exception e) {
                if (help) {
                    Log.d(LOG_TAG, "Exception Generated...!");
                }
                e.printStackTrace();
            }
        } else {
            return -1;
        }
        // If the read fails the byte stays zero and maps to -1.
        return decodeReturnCode(retByte[0]);
    }

    /**
     * Helper method for building data frames
     *
     * @param buf
     *
     * @return Resolved data Frame
     */
    private byte[] buildDataFrame(byte[] buf) {
        byte frame[] = null;
        try {
            ByteBuffer cmdBuf = new ByteBuffer();
            cmdBuf.appendByte((byte) 0x8a);
            cmdBuf.appendByte((byte) 0xc3);
            cmdBuf.appendBytes(buf);
            cmdBuf.appendByte((byte) 4);
            frame = cmdBuf.getBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frame;
    }

    /**
     * Reads and discards everything that arrives on the input until stopped
     */
    class DrainThread extends Thread {

        private DrainThread() {}

        public void run() {
            int available = 0;
            try {
                while (true) {
                    synchronized (input) {
                        available = input.available();
                    }
                    SystemClock.sleep(50);
                    // Reads only what available() reported, so the read never blocks waiting for
                    // more bytes, and the input stays locked only for the moment of each call.
                    if (available != 0 || stopped) {
                        SystemClock.sleep(25);
                        if (stopped) {
                            break;
                        }
                        // Data that arrives after stopped is set is left in the stream for the
                        // following command to read.
                        if (available > 0) {
                            if (!stopped) {
                                byte buf[] = new byte[available];
                                synchronized (input) {
                                    // The buffer's size matches the last available() count;
                                    // reading under the same lock keeps other readers from taking
                                    // those bytes meanwhile.
                                    input.read(buf);
                                }
                            }
                        }
                        SystemClock.sleep(50);
                    }
                }
            } catch (Exception e) {
                // Setting stopped on an error releases flushJunkData from its wait loop.
                stopped = true;
                e.printStackTrace();
            }
            super.run();
        }
    }

private int toStepIndex(int x) {
        // Buckets of 24 with one wider step: 169 to 216 give 7 because STEP_8 is 216, not 192;
        // values above 240 give 9.
        if (x <= STEP_1) return 0;
        if (x > STEP_1 && x <= STEP_2) return 1;
        if (x > STEP_2 && x <= STEP_3) return 2;
        if (x > STEP_3 && x <= STEP_4) return 3;
        if (x > STEP_4 && x <= STEP_5) return 4;
        if (x > STEP_5 && x <= STEP_6) return 5;
        if (x > STEP_6 && x <= STEP_7) return 6;
        if (x > STEP_7 && x <= STEP_8) return 7;
        if (x > STEP_8 && x <= STEP_9) return 8;
        return 9;
    }
}
