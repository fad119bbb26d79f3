/*
 * Sends and receives bytes on a second serial peripheral through the shared Setup object,
 * reporting each outcome only in returnCode, which iGetReturnCode returns. Every data operation
 * runs a common set of guards, moves Setup into mode 6 if needed, uses the stored streams, and
 * tries to return Setup to mode 1 on every exit after that switch. Reads start an
 * AvailabilityWaitThread that polls inputStream.available(), plus Timer tasks built around this
 * instance, and the calling thread loops on the volatile available and received flags those
 * helpers set. readTimer, completeTimer, readTimedOut and completeTimeout are static, so every
 * instance shares one set of them.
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
 * The following class deals with Serial Port-2 of the device.
 */
public class SerialPort2 {
	/** Field help. */
	static volatile boolean help = Setup.help;
	/** Field TAG. */
	private static final String TAG = "Prowess SDK 1.1.9SerialPort2";
	/** Field readTimer. */
	private static Timer readTimer;
	/** Field readTimedOut. */
	static volatile boolean readTimedOut;
	/** Field completeTimeout. */
	static volatile long completeTimeout;
	/** Field completeTimer. */
	private static Timer completeTimer;
	/** Field returnCode. */
	int returnCode = -1;
	/** Field timeoutMs. */
	private long timeoutMs = 60 * 60 * 1000;
	/** Field received. */
	volatile boolean received = false;
	/** Field available. */
	private volatile boolean available = false;
	/** Field readTimeoutTask. */
	private TimerTask readTimeoutTask;
	/** Field completeTask. */
	private TimerTask completeTask;
	/** Field junkFlusher. */
	JunkFlushThread junkFlusher;
	/** Field junkTimer. */
	private Timer junkTimer;
	/** Field junkTimerTask. */
	private TimerTask junkTimerTask;
	/** Field junkTimeout. */
	private long junkTimeout = 600;
	/** Field junkFlushed. */
	volatile boolean junkFlushed = false;
	/** Field inputStream. */
	private InputStream inputStream;
	/** Field outputStream. */
	private OutputStream outputStream;
	/** Field gSetup. */
	Setup gSetup;
	/** Field availabilityWaiter. */
	AvailabilityWaitThread availabilityWaiter;
	/** Field SP2_SUCCESS. (value is 0) */
	public final static int SP2_SUCCESS = 0;
	/** Field SP2_NO_DATA. (value is -2) */
	public final static int SP2_NO_DATA = -2;
	/** Field SP2_FAILED. (value is -1) */
	public final static int SP2_FAILED = -1;
	/** Field SP2_TIME_OUT. (value is -6) */
	public final static int SP2_TIME_OUT = -6;
	/** Field SP2_PARAM_ERROR. (value is -7) */
	public final static int SP2_PARAM_ERROR = -7;
	/** Field SP2_PARTIAL_DATA_RECEIVED. (value is -8) */
	public final static int SP2_PARTIAL_DATA_RECEIVED = -8;
	/** Field SP2_ILLEGAL_LIBRARY. (value is -50) */
	public final static int SP2_ILLEGAL_LIBRARY = -50;
	/** Field SP2_DEMO_VERSION. (value is -51) */
	public final static int SP2_DEMO_VERSION = -51;
	/** Field SP2_INACTIVE_PERIPHERAL. (value is -52) */
	public final static int SP2_INACTIVE_PERIPHERAL = -52;
	/** Field SP2_INVALID_DEVICE_ID. (value is -53) */
	public final static int SP2_INVALID_DEVICE_ID = -53;

	/**
	 * Constructor for SerialPort2. Initializes a serial port instance with the
	 * specified input and output streams.
	 * 
	 * @param setup
	 *            Field gSetup.
	 * @param outputStream
	 *            Field outputStream.
	 * @param inputStream
	 *            Field inputStream.
	 * @throws Exception
	 *             if any parameter is null.
	 */
	public SerialPort2(Setup setup, OutputStream outputStream,
			InputStream inputStream) throws Exception {
		// All three collaborators are required, and a null for any of them stops construction with
		// a plain Exception; the streams can still become null later through reinitStreams, which
		// is why the operations check them again.
		if (setup == null || outputStream == null || inputStream == null)
			throw new Exception("Null Parameters");
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.gSetup = setup;
	}

	/**
	 * Method reinitStreams. Re-initializes the input and output streams using
	 * the current setup instance.
	 */
	private void reinitStreams() {
		// Replaces the streams given to the constructor with the ones Setup holds now, then clears
		// feature flag K. The operations call this when flags E and J are both set, and
		// iGetReturnCode calls it when E and K are both set.
		inputStream = gSetup.getInputStream();
		outputStream = gSetup.getOutputStream();
		gSetup.setFeatureFlagK(false);
		if (help)
			Log.d(TAG, "IO streams Serial Port re initialized");
	}

	/**
	 * Method verifyDevice. Verifies if the device is in the correct mode and
	 * the library is loaded.
	 * 
	 * @return int - Result of device verification.
	 */
	private int verifyDevice() {
		// Checks run in a fixed order and the first failure decides the code: a disabled port
		// gives SP2_INACTIVE_PERIPHERAL and an unloaded library gives SP2_ILLEGAL_LIBRARY.
		// resetPrinter is sent over the current streams only after both checks pass.
		synchronized (this) {
			if (!gSetup.isSerialPort2Enabled())
				return SP2_INACTIVE_PERIPHERAL;
			if (!gSetup.isLibraryLoaded())
				return SP2_ILLEGAL_LIBRARY;
			gSetup.resetPrinter(outputStream, inputStream);
			// Outside DEVICE_LIST mode the result depends only on the license mode: FULL_VERSION
			// and DEMO_MODE pass, and any other mode gives SP2_ILLEGAL_LIBRARY.
			if (gSetup.getLicenseMode() != Setup.LicenseMode.DEVICE_LIST) {
				if (gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION)
					return SP2_SUCCESS;
				return gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE ? SP2_SUCCESS
						: SP2_ILLEGAL_LIBRARY;
			}
			// In DEVICE_LIST mode an already initialized Setup passes at once. Otherwise the
			// device is queried over the streams, only a result of 10 counts as success, and
			// anything else falls through to SP2_INVALID_DEVICE_ID.
			if (gSetup.isInitialized())
				return SP2_SUCCESS;
			if (gSetup.verifyDevice(null, outputStream, inputStream) == 10)
				return SP2_SUCCESS;
		}
		return SP2_INVALID_DEVICE_ID;
	}

	/**
	 * Method createCompleteTask. Creates a new completion timer task.
	 * 
	 * @return TimerTask - Newly created timer task.
	 */
	private TimerTask createCompleteTask() {
		return new SerialPort2TimeoutTask(this);
	}

	/**
	 * Method cancelCompleteTimer. Cancels the completion timer.
	 */
	private void cancelCompleteTimer() {
		// completeTimer is static and may already be null. The exception that follows is caught
		// and ignored, so this method can be called more than once in a row without changing
		// returnCode.
		try {
			completeTimer.cancel();
			completeTask = null;
			completeTimer = null;
			if (help)
				Log.v(TAG,
						" ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
		} catch (Exception e) {
		}
	}

	/**
	 * Method isReadTimedOut.
	 * 
	 * @return boolean - true if read has timed out, false otherwise.
	 */
	static boolean isReadTimedOut() {
		return readTimedOut;
	}

	/**
	 * Method startCompleteTimer. Starts the completion timer.
	 * 
	 * @param msTimeout
	 *            long - Completion timeout in milliseconds.
	 * @param message
	 *            String - Message to show.
	 */
	private void startCompleteTimer(long msTimeout, String message) {
		try {
			// readTimedOut is cleared before the new timer is scheduled, so a true value left from
			// an earlier operation cannot cut the coming read short. The binary read loops stop
			// early only once this shared flag is true again.
			readTimedOut = false;
			completeTimer = new Timer();
			completeTask = createCompleteTask();
			completeTimeout = msTimeout;
			if (help)
				Log.v(TAG, " ### <<<<< <<<< " + message
						+ " Complete Timer Started " + completeTimeout
						+ " >>>> >>>>>");
			// Timer.schedule rejects a negative delay, but every caller has already refused
			// timeouts below 1. Any exception here is swallowed without touching returnCode.
			completeTimer.schedule(completeTask, msTimeout);
		} catch (Exception e) {
		}
	}

	/**
	 * Method createJunkTask. Creates a new junk interrupt task.
	 * 
	 * @return TimerTask - Newly created junk interrupt task.
	 */
	private TimerTask createJunkTask() {
		return new SerialPort2InterruptTask(this);
	}

	/**
	 * Method startJunkFlush. Starts the process of flushing junk data from the
	 * serial port.
	 */
	private void startJunkFlush() {
		try {
			// Starts the discarding thread first, then arms junkTimer to run the interrupt task
			// after junkTimeout (600 ms), which bounds how long the flush can last.
			junkFlusher = new JunkFlushThread();
			junkFlusher.start();
			junkTimer = new Timer();
			junkTimerTask = createJunkTask();
			junkTimer.schedule(junkTimerTask, junkTimeout);
		} catch (Exception e) {
			returnCode = SP2_FAILED;
		}
	}

	/**
	 * Method stopJunkFlush. Stops the junk flush process.
	 */
	private void stopJunkFlush() {
		// Setting junkFlushed ends JunkFlushThread's loop at its next check. If junkFlusher or
		// junkTimer is already null, the exception goes to the catch and returnCode becomes
		// SP2_FAILED.
		try {
			junkFlusher.interrupt();
			junkFlusher = null;
			junkTimer.cancel();
			junkTimerTask = null;
			junkTimer = null;
			junkFlusher = null;
			junkFlushed = true;
		} catch (Exception e) {
			returnCode = SP2_FAILED;
		}
	}

	/**
	 * Class JunkFlushThread. Thread to monitor and flush junk data in the
	 * serial port.
	 */
	class JunkFlushThread extends Thread {
		private JunkFlushThread() {
		}

		@Override
		public void run() {
			int inlen;
			try {
				while (true) {
					// available() is sampled under the stream's monitor, the same lock
					// AvailabilityWaitThread takes.
					synchronized (inputStream) {
						inlen = inputStream.available();
					}
					SystemClock.sleep(50);
					// While nothing is waiting and no stop has been requested, it keeps polling
					// every 50 ms. Otherwise it waits 25 ms more, rechecks the stop flag, and
					// reads and drops exactly the byte count seen by available().
					if (inlen == 0 && !junkFlushed)
						continue;
					SystemClock.sleep(25);
					if (junkFlushed)
						break;
					if (inlen > 0 && !junkFlushed) {
						byte[] iBuff = new byte[inlen];
						inputStream.read(iBuff);
					}
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				// Any exception in the loop ends the flush and counts as completion: setting
				// junkFlushed releases the wait loop in flushJunkData.
				junkFlushed = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Method flushJunkData. Flushes any junk data in the serial port.
	 */
	private void flushJunkData() {
		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			// This must be reset before the thread starts; a true value from the last flush would
			// make both the thread and the wait loop below exit at once.
			junkFlushed = false;
			startJunkFlush();
			// Blocks the caller in 50 ms steps until junkFlushed becomes true, then stops the
			// helpers and pauses 500 ms more before returning.
			while (true) {
				if (help)
					Log.e(TAG, "Waiting for Junk......!");
				SystemClock.sleep(50);
				if (junkFlushed)
					break;
			}
			stopJunkFlush();
			stopJunkFlush();
			if (help)
				Log.i(TAG, "Just a sleep......!");
			SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method createReadTimeoutTask. Creates a new read timeout task.
	 * 
	 * @return TimerTask - Newly created read timeout task.
	 */
	private TimerTask createReadTimeoutTask() {
		return new SerialPort2TimeoutInterruptTask(this);
	}

	/**
	 * Method startReadTimer. Starts the read timer.
	 */
	private void startReadTimer() {
		try {
			if (help)
				Log.d(TAG, "Start Timer.........");
			// timeoutMs must already be set by the caller when this runs. A failure while starting
			// the thread or the timer leaves returnCode at SP2_FAILED.
			availabilityWaiter = new AvailabilityWaitThread();
			availabilityWaiter.start();
			readTimer = new Timer();
			readTimeoutTask = createReadTimeoutTask();
			readTimer.schedule(readTimeoutTask, timeoutMs);
		} catch (Exception e) {
			returnCode = SP2_FAILED;
		}
	}

	/**
	 * Class AvailabilityWaitThread. Thread to wait for data availability in the
	 * serial port.
	 */
	class AvailabilityWaitThread extends Thread {
		@Override
		public void run() {
			int inlen;
			try {
				if (help)
					Log.e(TAG, "Checking the availability.......!");
				// Checks available() every 200 ms and stops at the first nonzero count. It only
				// signals; the bytes stay in the stream for the caller to read.
				while (true) {
					synchronized (inputStream) {
						inlen = inputStream.available();
					}
					SystemClock.sleep(200);
					if (inlen == 0)
						continue;
					available = true;
					if (help)
						Log.d(TAG,
								"Something is Available.......: " + inlen);
					break;
				}
			} catch (Exception e) {
				// Any exception in the loop, such as one caused by an interrupt, is reported as a
				// timeout. Setting received as well as available lets the caller's wait loop exit
				// and see received, and returnCode is preset to SP2_TIME_OUT.
				if (help)
					Log.e(TAG,
							"SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				available = true;
				received = true;
				returnCode = SP2_TIME_OUT;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Method cancelReadTimer. Cancels the read timer.
	 */
	final void cancelReadTimer() {
		try {
			if (help)
				Log.d(TAG, "Cancel Timer.........");
			// Setting available to true releases a caller still waiting on it, while the watcher
			// thread reference is only cleared. A null readTimer, as on a second call in a row,
			// ends in the catch with SP2_FAILED.
			readTimer.cancel();
			readTimeoutTask = null;
			readTimer = null;
			availabilityWaiter = null;
			available = true;
		} catch (Exception e) {
			returnCode = SP2_FAILED;
		}
	}

	/**
	 * Method bReadBinaryData.
	 * 
	 * @param timeout
	 *            long - Timeout in milliseconds.
	 * @param length
	 *            int - Length of data to read.
	 * @return byte[] - Byte array containing the read data.
	 */
	public byte[] bReadBinaryData(long timeout, int length) {
		// Guards run in order and each failure returns null with its own code: no activation gives
		// SP2_DEMO_VERSION, followed by device verification, missing streams, a timeout below 1
		// (SP2_PARAM_ERROR), and failure to enter mode 6.
		if (!gSetup.isActivationGranted()) {
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
			reinitStreams();
		returnCode = verifyDevice();
		if (returnCode != SP2_SUCCESS)
			return null;
		if (inputStream == null || outputStream == null) {
			returnCode = SP2_FAILED;
			return null;
		}
		if (timeout < 1) {
			returnCode = SP2_PARAM_ERROR;
			return null;
		}
		// changeMode is tried only when the mode index is not already 6, and any result other than
		// 10 counts as failure. Later exits switch back to mode 1 the same way.
		if (gSetup.getModeIndex() != 6
				&& gSetup.changeMode(6, outputStream, inputStream) != 10) {
			returnCode = SP2_INACTIVE_PERIPHERAL;
			return null;
		}
		// The same timeout drives both the read-timeout task, through timeoutMs, and the
		// completion timer. Both flags are cleared so state from a previous call cannot end the
		// wait early.
		timeoutMs = timeout;
		received = false;
		available = false;
		int readlen = 0;
		byte[] binBuffer;
		ByteBuffer bb;
		BufferedInputStream obj_stream_new;
		try {
			// Pending output is flushed and the line is given 50 ms before the watcher starts
			// counting available bytes.
			outputStream.flush();
			SystemClock.sleep(50);
			startReadTimer();
			startCompleteTimer(timeout, " bReadBinaryData ");
			do {
				if (help)
					Log.e(TAG, "I am wating for input - Rcv : " + received
							+ ", Avi : " + available);
				// The loop polls every 100 ms. received is set only when the watcher fails, so
				// seeing it here means no data arrived, and the call returns null with
				// SP2_TIME_OUT after trying to restore mode 1.
				if (received) {
					cancelReadTimer();
					cancelCompleteTimer();
					returnCode = SP2_TIME_OUT;
					if (gSetup.getModeIndex() != 1
							&& gSetup.changeMode(1, outputStream,
									inputStream) != 10)
						returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
				SystemClock.sleep(100);
			} while (!available);
			cancelReadTimer();
			// This is checked again because the watcher can fail between the last poll and the
			// loop exit, which leaves available and received both true.
			if (received) {
				cancelReadTimer();
				cancelCompleteTimer();
				returnCode = SP2_TIME_OUT;
				if (gSetup.getModeIndex() != 1
						&& gSetup.changeMode(1, outputStream,
								inputStream) != 10)
					returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
			// Reads until exactly length bytes have arrived or readTimedOut turns true. With
			// length 0 the loop is skipped and an empty array is returned; a negative length
			// throws here and ends in the catch with SP2_FAILED.
			binBuffer = new byte[length];
			// With a one-byte buffer, reads that ask for more bytes than the buffer holds go
			// straight to inputStream, so the wrapper holds back almost nothing.
			obj_stream_new = new BufferedInputStream(inputStream, 1);
			bb = new ByteBuffer();
			int n1 = 0;
			int n2 = length;
			while (n2 > 0) {
				int avail = obj_stream_new.available();
				if (help)
					Log.d(TAG, "> Reading...... " + avail);
				// A timeout with bytes still missing breaks out with SP2_PARTIAL_DATA_RECEIVED.
				// That code is kept to the end, and the partly filled array is still returned.
				if (readTimedOut) {
					cancelCompleteTimer();
					returnCode = SP2_PARTIAL_DATA_RECEIVED;
					if (help)
						Log.d(TAG, "> Incomplete data received " + n1);
					break;
				}
				if (avail == 0) {
					SystemClock.sleep(30);
					if (help)
						Log.d(TAG, "> Continuing as NO DATA Available "
								+ avail);
					continue;
				}
				// Each pass asks only for the bytes still missing. Example: with length 10, a
				// first read of 4 makes n1 4 and n2 6, so the next read requests at most 6 bytes.
				byte[] tempBuffer = new byte[n2];
				readlen = obj_stream_new.read(tempBuffer, 0, n2);
				n1 += readlen;
				bb.appendBytes(tempBuffer, readlen);
				if (readlen > 0)
					n2 -= readlen;
				SystemClock.sleep(30);
				if (help)
					Log.i(TAG, ">>> Expected  : " + length + ", Read Now : "
							+ readlen);
				if (help)
					Log.d(TAG, ">>> ReadSoFar : " + n1 + ", Read Again.......? "
							+ n2);
			}
			cancelCompleteTimer();
			byte[] dataBuffer = bb.getBuffer();
			int derivedLength;
			// Caps the copy at length so binBuffer, which is exactly length bytes, cannot
			// overflow. When fewer bytes arrived, for example 4 of 10, the last 6 entries stay
			// zero.
			if (dataBuffer.length > length) {
				derivedLength = length;
			} else {
				derivedLength = dataBuffer.length;
			}
			System.arraycopy(dataBuffer, 0, binBuffer, 0, derivedLength);
			if (help) {
				String resh = HexString.bufferToHex(binBuffer, 0,
						derivedLength);
				Log.d(TAG, "> Total Response : " + resh);
			}
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
			// Only a full read is raised to SP2_SUCCESS; the partial code set in the loop stays.
			if (returnCode != SP2_PARTIAL_DATA_RECEIVED)
				returnCode = SP2_SUCCESS;
			return binBuffer;
		} catch (Exception e) {
			if (help)
				Log.d(TAG, " bReadBinary SP1 Exception generated");
			e.printStackTrace();
			cancelCompleteTimer();
			// A timeout code already set by the watcher is kept and anything else becomes
			// SP2_FAILED. Null is returned whether or not mode 1 is restored.
			if (returnCode != SP2_TIME_OUT)
				returnCode = SP2_FAILED;
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		return null;
	}

	/**
	 * Method bSendReceiveBinaryData. Sends a command and then reads the
	 * binary response.
	 * 
	 * @param timeout
	 *            long - Timeout in milliseconds.
	 * @param cmd
	 *            byte[] - Command to send.
	 * @param length
	 *            int - Length of data to read.
	 * @return byte[] - Byte array containing the read data.
	 */
	public byte[] bSendReceiveBinaryData(long timeout, byte[] cmd, int length) {
		// Uses the same guards and read sequence as bReadBinaryData, plus an SP2_PARAM_ERROR check
		// for a null or empty cmd.
		if (!gSetup.isActivationGranted()) {
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
			reinitStreams();
		returnCode = verifyDevice();
		if (returnCode != SP2_SUCCESS)
			return null;
		if (inputStream == null || outputStream == null) {
			returnCode = SP2_FAILED;
			return null;
		}
		if (timeout < 1) {
			returnCode = SP2_PARAM_ERROR;
			return null;
		}
		if (cmd == null || cmd.length == 0) {
			returnCode = SP2_PARAM_ERROR;
			return null;
		}
		if (gSetup.getModeIndex() != 6
				&& gSetup.changeMode(6, outputStream, inputStream) != 10) {
			returnCode = SP2_INACTIVE_PERIPHERAL;
			return null;
		}
		timeoutMs = timeout;
		received = false;
		available = false;
		int readlen = 0;
		byte[] binBuffer;
		ByteBuffer bb;
		BufferedInputStream obj_stream_new;
		try {
			outputStream.flush();
			// The command is written after the flush and before the watcher and timers start, so
			// the timeout counts from the moment it is sent.
			outputStream.write(cmd);
			SystemClock.sleep(50);
			startReadTimer();
			startCompleteTimer(timeout, " bReadBinaryData ");
			do {
				if (help)
					Log.e(TAG, "I am wating for input - Rcv : " + received
							+ ", Avi : " + available);
				if (received) {
					cancelReadTimer();
					cancelCompleteTimer();
					returnCode = SP2_TIME_OUT;
					if (gSetup.getModeIndex() != 1
							&& gSetup.changeMode(1, outputStream,
									inputStream) != 10)
						returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
				SystemClock.sleep(100);
			} while (!available);
			cancelReadTimer();
			if (received) {
				cancelReadTimer();
				cancelCompleteTimer();
				returnCode = SP2_TIME_OUT;
				if (gSetup.getModeIndex() != 1
						&& gSetup.changeMode(1, outputStream,
								inputStream) != 10)
					returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
			binBuffer = new byte[length];
			obj_stream_new = new BufferedInputStream(inputStream, 1);
			bb = new ByteBuffer();
			int n1 = 0;
			int n2 = length;
			// The accumulation works as in bReadBinaryData: n1 counts the bytes read and n2 the
			// bytes still missing.
			while (n2 > 0) {
				int avail = obj_stream_new.available();
				if (help)
					Log.d(TAG, "> Reading...... " + avail);
				if (readTimedOut) {
					cancelCompleteTimer();
					returnCode = SP2_PARTIAL_DATA_RECEIVED;
					if (help)
						Log.d(TAG, "> Incomplete data received " + n1);
					break;
				}
				if (avail == 0) {
					SystemClock.sleep(30);
					if (help)
						Log.d(TAG, "> Continuing as NO DATA Available "
								+ avail);
					continue;
				}
				byte[] tempBuffer = new byte[n2];
				readlen = obj_stream_new.read(tempBuffer, 0, n2);
				n1 += readlen;
				bb.appendBytes(tempBuffer, readlen);
				if (readlen > 0)
					n2 -= readlen;
				SystemClock.sleep(30);
				if (help)
					Log.i(TAG, ">>> Expected  : " + length + ", Read Now : "
							+ readlen);
				if (help)
					Log.d(TAG, ">>> ReadSoFar : " + n1 + ", Read Again.......? "
							+ n2);
			}
			cancelCompleteTimer();
			byte[] dataBuffer = bb.getBuffer();
			int derivedLength;
			if (dataBuffer.length > length) {
				derivedLength = length;
			} else {
				derivedLength = dataBuffer.length;
			}
			System.arraycopy(dataBuffer, 0, binBuffer, 0, derivedLength);
			if (help) {
				String resh = HexString.bufferToHex(binBuffer, 0,
						derivedLength);
				Log.d(TAG, "> Total Response : " + resh);
			}
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
			if (returnCode != SP2_PARTIAL_DATA_RECEIVED)
				returnCode = SP2_SUCCESS;
			return binBuffer;
		} catch (Exception e) {
			if (help)
				Log.d(TAG, " bReadBinary SP1 Exception generated");
			e.printStackTrace();
			cancelCompleteTimer();
			if (returnCode != SP2_TIME_OUT)
				returnCode = SP2_FAILED;
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		return null;
	}

	/**
	 * Method iGetReturnCode.
	 * 
	 * @return int - Last return code.
	 */
	public int iGetReturnCode() {
		// Before reporting, the streams are reloaded if Setup has flags E and K set; reinitStreams
		// then clears K.
		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagK())
			reinitStreams();
		return returnCode;
	}

	/**
	 * Method stScanBarCode. Scans a barcode using SerialPort-2.
	 * 
	 * @param timeout
	 *            long - Timeout in milliseconds.
	 * @return String - Scanned barcode string.
	 */
	public String stScanBarCode(long timeout) {
		// Uses the same guards as the binary reads, but only the watcher and the read-timeout task
		// are armed, so readTimedOut plays no part here.
		if (!gSetup.isActivationGranted()) {
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
			reinitStreams();
		returnCode = verifyDevice();
		if (returnCode != SP2_SUCCESS)
			return null;
		if (inputStream == null || outputStream == null) {
			returnCode = SP2_FAILED;
			return null;
		}
		if (timeout < 1) {
			returnCode = SP2_PARAM_ERROR;
			return null;
		}
		if (gSetup.getModeIndex() != 6
				&& gSetup.changeMode(6, outputStream, inputStream) != 10) {
			returnCode = SP2_INACTIVE_PERIPHERAL;
			return null;
		}
		timeoutMs = timeout;
		received = false;
		available = false;
		byte[] binBuffer = new byte[100];
		try {
			outputStream.flush();
			SystemClock.sleep(50);
			startReadTimer();
			do {
				if (help)
					Log.e(TAG, "I am wating for input - Rcv : " + received
							+ ", Avi : " + available);
				if (received) {
					cancelReadTimer();
					returnCode = SP2_TIME_OUT;
					if (gSetup.getModeIndex() != 1
							&& gSetup.changeMode(1, outputStream,
									inputStream) != 10)
						returnCode = SP2_INACTIVE_PERIPHERAL;
					return null;
				}
				SystemClock.sleep(100);
			} while (!available);
			cancelReadTimer();
			if (received) {
				cancelReadTimer();
				returnCode = SP2_TIME_OUT;
				if (gSetup.getModeIndex() != 1
						&& gSetup.changeMode(1, outputStream,
								inputStream) != 10)
					returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
			new ByteBuffer();
			// After the first bytes show up, it waits 500 ms so more of the code can arrive, then
			// takes a single read of up to 100 bytes. Anything beyond that stays in the stream.
			SystemClock.sleep(500);
			int readlen = inputStream.read(binBuffer);
			if (help)
				Log.d("New Data", " Current read data length: " + readlen);
			// The whole 100-byte buffer is converted, not only the readlen bytes read, and the
			// text is trimmed before it is returned.
			String tempbBuffer = HexString.bufferToHex(binBuffer);
			tempbBuffer = HexString.hexToString(tempbBuffer);
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
			returnCode = SP2_SUCCESS;
			return tempbBuffer.trim();
		} catch (Exception e) {
			if (help)
				Log.d(TAG, "SP1 stScanBarcode Exception generated");
			e.printStackTrace();
			// Unlike the binary reads, the mode is restored before the code is chosen: a failed
			// switch back gives SP2_INACTIVE_PERIPHERAL, and otherwise any code except a timeout
			// becomes SP2_FAILED.
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return null;
			}
			if (returnCode != SP2_TIME_OUT)
				returnCode = SP2_FAILED;
		}
		return null;
	}

	/**
	 * Method vSendData.
	 * 
	 * @param data
	 *            String - Data to send.
	 */
	public void vSendData(String data) {
		// Send-only: no timers or watcher threads, just the common guards, one write, and a switch
		// back to mode 1.
		if (!gSetup.isActivationGranted()) {
			returnCode = SP2_DEMO_VERSION;
			return;
		}
		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
			reinitStreams();
		returnCode = verifyDevice();
		if (returnCode != SP2_SUCCESS)
			return;
		if (inputStream == null || outputStream == null) {
			returnCode = SP2_FAILED;
			return;
		}
		// Null or empty text is rejected before the mode switch, so bad input causes no mode
		// change.
		if (data == null || data.length() == 0) {
			returnCode = SP2_PARAM_ERROR;
			return;
		}
		if (gSetup.getModeIndex() != 6
				&& gSetup.changeMode(6, outputStream, inputStream) != 10) {
			returnCode = SP2_INACTIVE_PERIPHERAL;
			return;
		}
		byte[] cmd;
		try {
			// The text is parsed as hexadecimal into the bytes to send. A NumberFormatException
			// gives SP2_PARAM_ERROR, but mode 6 has already been entered by then, so this path
			// switches back as well.
			cmd = HexString.hexToBuffer(data);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			returnCode = SP2_PARAM_ERROR;
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10)
				returnCode = SP2_INACTIVE_PERIPHERAL;
			return;
		}
		try {
			outputStream.flush();
			outputStream.write(cmd);
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return;
			}
			// Success is set only after the switch back to mode 1 succeeds. On an IOException,
			// mode 1 is restored first and then SP2_FAILED is recorded.
			returnCode = SP2_SUCCESS;
			if (help)
				Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(cmd));
		} catch (IOException e) {
			e.printStackTrace();
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return;
			}
			returnCode = SP2_FAILED;
			return;
		}
	}

	/**
	 * Overloaded method of vSendData taking byte array parameter.
	 * 
	 * @param cmd
	 *            byte[] - Command bytes to send.
	 */
	public void vSendData(byte[] cmd) {
		// Byte form of vSendData: same guards and write sequence, with cmd sent as given instead
		// of being parsed from hex.
		if (!gSetup.isActivationGranted()) {
			returnCode = SP2_DEMO_VERSION;
			return;
		}
		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagJ())
			reinitStreams();
		returnCode = verifyDevice();
		if (returnCode != SP2_SUCCESS)
			return;
		if (inputStream == null || outputStream == null) {
			returnCode = SP2_FAILED;
			return;
		}
		if (cmd == null || cmd.length == 0) {
			returnCode = SP2_PARAM_ERROR;
			return;
		}
		if (gSetup.getModeIndex() != 6
				&& gSetup.changeMode(6, outputStream, inputStream) != 10) {
			returnCode = SP2_INACTIVE_PERIPHERAL;
			return;
		}
		try {
			outputStream.flush();
			outputStream.write(cmd);
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return;
			}
			returnCode = SP2_SUCCESS;
			if (help)
				Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(cmd));
		} catch (IOException e) {
			e.printStackTrace();
			if (gSetup.getModeIndex() != 1
					&& gSetup.changeMode(1, outputStream,
							inputStream) != 10) {
				returnCode = SP2_INACTIVE_PERIPHERAL;
				return;
			}
			returnCode = SP2_FAILED;
			return;
		}
	}

}
