/*
 * Drives a contactless peripheral over the byte streams taken from Setup. Each public call may
 * reload the streams, runs checkState, switches to mode index 7 when needed, and then performs one
 * exchange. In that exchange a command is framed with length and checksum bytes and written, then
 * the input is polled until bytes arrive or timedOut turns true, with a 10 second timer started
 * for each wait. Replies are cut out by fixed offsets and the length byte at index 9. The latest
 * outcome stays in returnCode for iGetReturnCode, and because timedOut, returnCode and the timers
 * are shared per instance, overlapping calls would overwrite each other's state.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Clscr {

	public static final String TAG = "Prowess SDK 1.1.9" + Clscr.class.getSimpleName();

	/**
	 * Result codes: SUCCESS is zero and every failure is negative, so the public methods treat any
	 * non-zero checkState result as an error.
	 */
	public static final int SUCCESS = 0;
	public static final int PARAM_ERROR = -2;
	public static final int READ_TIME_OUT = -1;
	public static final int FAILURE = -3;
	public static final int ILLEGAL_LIBRARY = -50;
	public final static int DEMO_VERSION = -51;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INVALID_DEVICE_ID = -53;
	/**
	 * Copied from Setup.help once, when the class is initialized; it gates all logging but one
	 * unconditional line in flushJunkData.
	 */
	static boolean help = Setup.help;

	private static final String[] ERROR_NAMES = { "Time_Out", "CRC_error", "Parity_error",
			"erroneous_Bit_Count_has_been_detected", "Framing_error", "abnormal_bit-collision",
			"Communication_buffer_size_insufficient", "RF_Buffer_overflow",
			"RF_field_has_not_beeN_switched_on_in_time", "RF_Protocol_error", "Temperature_error",
			"Internal_buffer_overflow", "Invalid_parameter", "Reference_source_not_found",
			"Bad_length_of_RF_received_frame", "Authentication_error", "UID_Check_byte_is_wrong",
			"Invalid_device_state", "Operation_not_allowed", "not_acceptable", "released",
			"ID_of_the_card_doesnot_match", "card_previously_activated_has_disappeared", "Mismatch",
			"over-current", "NAD_missing" };

	/**
	 * Cleared at the start of each exchange; the polling loops give READ_TIME_OUT only once it
	 * turns true, and the methods here only ever clear it.
	 */
	volatile boolean timedOut = false;
	/**
	 * Latest outcome, overwritten by most helpers; the byte-array methods report errors only
	 * through it.
	 */
	int returnCode = 0;

	/**
	 * Timeout variables
	 **/
	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	/**
	 * Milliseconds before the task from createJunkTask runs.
	 */
	private long junkDelay = 300;
	/**
	 * Volatile because the junk thread reads it while the calling thread sets it in flushJunkData
	 * and cancelJunkTimer.
	 */
	volatile boolean junkFlushed = false;
	/** 
	 * Junk flush variables
	 **/
	private Timer junkTimer;
	private TimerTask junkTask;
	JunkFlushThread junkThread;

	/**
	 * Communicator
	 **/
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Setup
	 **/
	private Setup setup;

		/**
		 * The streams given here are replaced from setup by reloadStreams whenever feature flags E
		 * and N are both set on a public call.
		 */
		public Clscr( Setup setup, OutputStream outputStream , InputStream inputStream ) throws Exception {
				//checking for valid arguments
				if(setup == null || outputStream == null || inputStream == null ) {
				throw new Exception( "Null Parameters" );
				}

				this.inputStream = inputStream;
				this.outputStream = outputStream;
				this.setup = setup;		}


	/**
	 * 
	 * 1) name:sendRecvRaw <br/>
	 * 2) description:This function is used to send & receive data to card <br/>
	 * 3) parameters:<br/>
	 * -- byte [] cmd - APDU command <br/>
	 * -- OutputStream oOut - Output stream family <br/>
	 * -- InputStream iIn - Input stream family <br/>
	 * 3) return:<br/>
	 * -- byte [] - APDU response <br/>
	 * 
	 **/
	private byte[] sendRecvRaw(byte[] cmd, OutputStream oOut, InputStream iIn) {
		byte[] tmp = null;
		byte[] retVal = null;

		if (help)
			Log.d(TAG, "sendrecv2");

		// Clearing both fields lets callers tell failures apart after a null return: READ_TIME_OUT
		// means the wait expired, FAILURE an exception, and 0 a short read or a missing stream.
		timedOut = false;
		returnCode = 0;

		if (iIn == null || oOut == null) {
			return null;
		}

		try {
			oOut.flush();
			oOut.write(cmd);
			if (help)
				Log.d(TAG, "Sent 3 Data:"
						+ HexString.bufferToHex(cmd));

			// The timer starts after the write, so the 10 second limit covers only the wait for
			// the first reply byte; after that readBytes blocks until it has its full count.
			startTimeoutTimer();
			synchronized (iIn) {
				while (true) {

					if (timedOut) {
						if (help)
							Log.e(TAG, "Timeout 3 Occourred");
						cancelTimeoutTimer();
						returnCode = READ_TIME_OUT;
						return null;
					}

					if (iIn.available() > 0) {
						break;
					}
				}

				cancelTimeoutTimer();

				ByteBuffer outBuffer = new ByteBuffer();

				tmp = readBytes(10, iIn);
				if (tmp == null || tmp.length != 10) {

					if (help)
						Log.e(TAG, "Data 3 Reception Error");
					return null;
				}
				// The header's byte at index 9 sets how much more to read; e.g. tmp[9] = 0x07
				// gives totalDatLen 10, so the returned raw frame is 20 bytes, header included.
				int totalDatLen = (tmp[9] & 0x00FF) + 3;
				if (help)
					Log.e(TAG, "Reading 3 Rest data Len : " + (tmp[9] & 0x00FF) + ", +3:"
							+ totalDatLen);
				byte[] rest = readBytes(totalDatLen, iIn);

				if (rest == null || rest.length == 0) {

					if (help)
						Log.e(TAG, "Data 3 Reception Error");
					return null;
				}
				outBuffer.appendBytes(tmp);
				outBuffer.appendBytes(rest);

				retVal = outBuffer.getBuffer();

				if (help)
					Log.e(TAG, "Total Data 3 : " + HexString.bufferToHex(retVal));
			}
		} catch (Exception e) {
			if (help)
				Log.e(TAG, "Send Exception generated");
			returnCode = FAILURE;
			retVal = null;
		}

		return retVal;
	}

	/**
	 * 
	 * 1) name:sendApdu <br/>
	 * 2) description:This function is used to send & receive data to card <br/>
	 * 3) parameters:<br/>
	 * -- OutputStream oOut - Output stream family <br/>
	 * -- InputStream iIn - Input stream family <br/>
	 * -- byte [] inCmd - APDU command <br/>
	 * 3) return:<br/>
	 * -- byte[] - APDU response <br/>
	 * 
	 **/

	private byte[] sendApdu(OutputStream oOut, InputStream iIn, byte[] inCmd) {
		try {

			/**
			 * 
			 * Frame layout <br/>
			 * <PREAMBLE><START CODE><LEN><LCS><PAD><TG NO><pd0><pd>...<LRC>
			 * <POSTAMBLE>
			 * 
			 **/

			if (inCmd == null || inCmd.length == 0) {
				returnCode = PARAM_ERROR;
				return null;
			}

			ByteBuffer outBuffer = new ByteBuffer();
			outBuffer.appendBytes(HexString.hexToBuffer("0000FF"));

			// LEN counts the command plus the three fixed bytes appended after LCS; only its low
			// byte is sent.
			int length = inCmd.length + 3;
			byte timeStamp[] = null;

			String temphexStr;
			int lcs;

			// LCS makes LEN + LCS equal 0 modulo 256: for length 8, 255 - 8 + 1 = 248 formats as
			// 000000F8 and the last parsed byte, 0xF8, is kept.
			temphexStr = String.format("%08X", 255 - (length & 0xFF) + 1);

			timeStamp = HexString.hexToBuffer(temphexStr);

			lcs = timeStamp[3];

			outBuffer.appendByte((byte) length);
			outBuffer.appendByte((byte) lcs);

			// The checksum covers these three bytes and the command, not the preamble, LEN or LCS.
			byte tfi[] = HexString.hexToBuffer("D44001");
			outBuffer.appendBytes(tfi);
			outBuffer.appendBytes(inCmd);

			ByteBuffer lcs2 = new ByteBuffer();
			lcs2.appendBytes(tfi);
			lcs2.appendBytes(inCmd);

			/** ////////////////////LRC///////////**/

			byte[] lrc = computeLrc(lcs2.getBuffer());
			// Only the last of computeLrc's four bytes is the checksum; the zero byte after it
			// ends the frame.
			outBuffer.appendByte(lrc[3]);
			outBuffer.appendByte((byte) 0x00);

			byte[] actualCmd = outBuffer.getBuffer();

			if (help)
				Log.d(TAG, "APDU Command : " + HexString.bufferToHex(actualCmd));

			byte resp[] = sendRecvRaw(actualCmd, oOut, iIn);

			if (resp == null) {
					if (help) Log.e(TAG, "NULL Resp recd.....");

					// sendRecvRaw leaves READ_TIME_OUT on a timeout; any other null, including a
					// short read that left 0, becomes FAILURE.
					if (returnCode == READ_TIME_OUT) {
					returnCode = READ_TIME_OUT;
					} else {
					returnCode = FAILURE;
					}
					return null;
			}

			int rec = resp.length;

			if (help) Log.e(TAG, "Data received len....." + rec);

			if (rec < 0) { // ERROR STATE
			if (help)
			Log.e(TAG, "Error Occoured  " + rec);
			return null;
			} else if (rec < 10) {
			if (help) {
			Log.e(TAG, "Less Data Received Len : " + rec);
			}
			returnCode = FAILURE;
			return null;
			}

			/** ////////////////////RESPONSE EXTRACTION///////////////////////////*/

			int outDatLen = resp[9] & 0xff;

			if (help) {
			Log.d(TAG, "Out Data Len: " + outDatLen);
			}

			// Payload length is the byte at index 9, raised to at least 2, minus 1, copied from
			// offset 12: resp[9] = 6 copies the 5 bytes at 12 to 16, and 0 to 2 copy one byte. A
			// frame too short for that range makes arraycopy throw, which ends as FAILURE.
			if (outDatLen <= 2) {
			outDatLen = 2;
			}

			outDatLen = outDatLen - 1;

			byte finalOutDat[] = new byte[outDatLen];

			System.arraycopy(resp, 12, finalOutDat, 0, outDatLen);

			if (help) {
			Log.d(TAG, "Final Out Data : " + HexString.bufferToHex(finalOutDat));
			}

			returnCode = SUCCESS;

			return finalOutDat;

		} catch (Exception e) {

			if (help) {
			Log.e(TAG, "Exception in SendRecvAPDU " + e);
			e.printStackTrace();
			}

			returnCode = FAILURE;
		}

		return null;
	}

	/**
	 * 
	 * 1) name:computeLrc <br/>
	 * 2) description:This function calculates the checksum of the given bytes <br/>
	 * 3) parameters:<br/>
	 * -- byte [] valueToLcs - bytes to checksum <br/>
	 * 3) return:<br/>
	 * -- byte[] - checksum as 4 bytes, the last one holds the value <br/>
	 * 
	 **/

	private byte[] computeLrc(byte[] valueToLcs) {

		String temphexStr;

		// Only the low byte of the sum counts: it is the last byte parsed from the 8-digit hex,
		// subtracted from 256. A sum of 0x1A3 gives 0xA3 = 163 and 256 - 163 = 93 = 0x5D, so the
		// bytes plus the checksum are 0 modulo 256; a low byte of 0 gives 256, whose last byte is
		// 0.
		temphexStr = String.format("%08X", sumBytes(valueToLcs));

		temphexStr = String.format("%08X", 255
				- (HexString.hexToBuffer(temphexStr)[3] & 0xFF) + 1);

		return HexString.hexToBuffer(temphexStr);
	}

	/**
	 * 
	 * 1) name:transceiveAndRead <br/>
	 * 2) description:This function is used to send data & read the response into a buffer <br/>
	 * 3) parameters:<br/>
	 * -- byte [] apdu - APDU command <br/>
	 * -- OutputStream oOut - Output stream family <br/>
	 * -- InputStream iIn - Input stream family <br/>
	 * -- byte [] in - response <br/>
	 * 3) return:<br/>
	 * -- int - number of bytes read or error code<br/>
	 * 
	 **/

	private int transceiveAndRead(byte[] apdu, OutputStream oOut,
			InputStream iIn, byte[] in) {
		int temp;

		timedOut = false;
		returnCode = 0;

		// Returns a byte count rather than a frame; null streams give 0, the same as reading
		// nothing.
		if (iIn == null || oOut == null) {
			return 0;
		}

		try {

			oOut.flush();
			oOut.write(apdu);
			if (help)
				Log.d(TAG, "Sent 2 Data:" + HexString.bufferToHex(apdu));

			// The 100 ms pauses after writing and after the first byte arrives let more of the
			// reply build up, because the single read() below is not repeated and takes at most
			// in.length bytes.
			SystemClock.sleep(100);

			startTimeoutTimer();
			synchronized (iIn) {

				while (true) {
					
					if (timedOut) {
						if (help) Log.e(TAG, "Timeout 2 Occourred");
						cancelTimeoutTimer();
						returnCode = READ_TIME_OUT;
						return READ_TIME_OUT;
					}
					if (iIn.available() > 0) {
						break;
					}
				}

				cancelTimeoutTimer();
				SystemClock.sleep(100);
					// The count of bytes placed at the start of in, or -1 at end of stream, which
					// equals READ_TIME_OUT.
					temp = iIn.read(in);

				if (help) {
					if (temp > 0) Log.e(TAG, ">>>>> 2 Resp: " + HexString.bufferToHex(in, 0, temp));
				}
			}
		} catch (Exception e) {

			if (help)
				Log.e(TAG, "Send 2 Exception generated");
			returnCode = FAILURE;
			temp = FAILURE;
		}

		return temp;
	}

	/**
	 * 
	 * 1) name:transceiveInto <br/>
	 * 2) description:Flushes junk data, sends the command & reads the response into a buffer <br/>
	 * 3) parameters:<br/>
	 * -- byte [] apdu - APDU command <br/>
	 * -- OutputStream oOut - Output stream family <br/>
	 * -- InputStream iIn - Input stream family <br/>
	 * -- byte [] in - response <br/>
	 * 3) return:<br/>
	 * -- int - number of bytes read or error code <br/>
	 * 
	 **/

	private int transceiveInto(byte[] apdu, OutputStream oOut, InputStream iIn,
			byte[] in) {
		int temp;

		timedOut = false;
		returnCode = 0;

		if (iIn == null || oOut == null) {
			return 0;
		}

		try {
			// Pending input is discarded first so that what is read after the write answers this
			// command; flushJunkData blocks for at least its final 300 ms pause.
			flushJunkData();

			oOut.flush();
			oOut.write(apdu);
			SystemClock.sleep(100);

			startTimeoutTimer();
			if (help) {
				Log.d(TAG, "Sent Data:" + HexString.bufferToHex(apdu));
			}

			synchronized (iIn) {

				while (true) {

					if (timedOut) {
					if (help) {
					Log.e(TAG, "Timeout Occourred");
					}
					cancelTimeoutTimer();
					returnCode = READ_TIME_OUT;
					return READ_TIME_OUT;
					}

					if (iIn.available() > 0) {
					break;
					}

				}

				cancelTimeoutTimer();
				SystemClock.sleep(100);
				temp = iIn.read(in);

				if (help) {
					if (temp > 0) {
						Log.e(TAG, ">>>>>Resp: "
								+ HexString.bufferToHex(in, 0, temp));
					}
				}

			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Send Exception generated");
			}
			returnCode = FAILURE;
			temp = FAILURE;
		}

		return temp;
	}

	/**
	 * 
	 * 1) name:readBytes<br/>
	 * 2) description:Reads the given number of bytes from the stream <br/>
	 * 3) parameters:<br/>
	 * --  iReadNoofBytes<br/>
	 * --  InputStream<br/>
	 * 3) return:<br/>
	 * -- byte[] - bytes read, null if none<br/>
	 * 
	 **/
	private byte[] readBytes(int iReadNoofBytes, InputStream iIn) {

		if (help) {
			Log.d(TAG, "<<<<<<<<<<  iReadNoofBytes : " + iReadNoofBytes);
		}

		ByteBuffer tmpBuf = new ByteBuffer();
		byte[] retVal = null;

		synchronized (iIn) {
			int i = 0;
			// The loop ends after iReadNoofBytes reads have returned or at the first exception,
			// which is logged and gives null; each int result, -1 at end of stream included, is cut
			// to one byte and stored.
			while (i < iReadNoofBytes) {
				try {
					byte uartData = (byte) iIn.read();
					tmpBuf.appendByte(uartData);
					i++;
				} catch (Exception e) {
					if (help) {
						Log.d(TAG, "Exception is " + e);
					}
					return null;
				}
			}

		}
		retVal = tmpBuf.getBuffer();

		// A count of zero or less leaves the buffer empty, which also gives
		// null.
		if (retVal.length == 0) {
			return null;
		}

		if (help) {
			Log.d(TAG, ">>>>>>>>>>  Response  <" + iReadNoofBytes + "> "
					+ HexString.bufferToHex(retVal));
		}

		if (help) {
			Log.d(TAG, "Response: " + HexString.bufferToHex(retVal));
		}
		return retVal;
	}

	/**
	 * 
	 * 1) name:sendInitiator <br/>
	 * 2) description:Sends the initiator command and checks its response <br/>
	 * 3) parameters:<br/>
	 * -- OutputStream oOut - Output stream family <br/>
	 * -- InputStream iIn - Input stream family <br/>
	 * 3) return:<br/>
	 * -- int - return code <br/>
	 * 
	 **/

	private int sendInitiator(OutputStream oOut, InputStream iIn) {
		int ret = 0;
		try {

			byte cmd2[] = HexString.hexToBuffer("55550000000000FF03FDD414011700");

			byte res2[] = new byte[300];

			if (help) {
				Log.d(TAG, "Initiaer Command:\n" + HexString.bufferToHex(cmd2));
			}

			// Goes through transceiveInto, so junk is flushed first and res2 holds the bytes of
			// one read, at most 300, not a parsed frame; negative results pass straight through.
			int resp2 = transceiveInto(cmd2, oOut, iIn, res2);

			if (resp2 < 0) {

				if (help) {
					Log.e(TAG, "Error Occoured ");
				}

				return resp2;
			}

			else {

				// Accepted only when at least 14 bytes arrived and bytes 12 and 13 hold 0x15 and
				// 0x16; anything else is FAILURE.
				if (resp2 < 14 || res2[12] != 0x15 || res2[13] != 0x16) {

					returnCode = FAILURE;
					return FAILURE;
				}

				if (resp2 > 0) {

					if (help)
						Log.d(TAG, "Initiator Respose is: " + resp2 + "\n"
								+ HexString.bufferToHex(res2, 0, resp2));

					ret = 0;
				}

				else {
					return resp2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = 0;
		}
		return ret;
	}

	/**
	 * Sends one fixed frame through sendRecvRaw and counts any non-empty reply as success without
	 * looking at its bytes; a null reply maps to READ_TIME_OUT or FAILURE by returnCode.
	 */
	private int sendPowerDown(OutputStream oOut, InputStream iIn) {
		int ret = 0;
		try {

			byte cmd2[] = HexString.hexToBuffer("0000FF04FCD41610000600");
			if (help) {
				Log.d(TAG, "Powerdown Command:\n" + HexString.bufferToHex(cmd2));
			}

			byte res2[] = sendRecvRaw(cmd2, oOut, iIn);
			if (res2 == null) {

				if (help)
					Log.e(TAG, "NULL Resp recd.....");

				if (returnCode == READ_TIME_OUT) {
					returnCode = READ_TIME_OUT;
					return READ_TIME_OUT;
				} else {
					returnCode = FAILURE;
					return FAILURE;
				}
			}

			int resp2 = res2.length;

			if (resp2 > 0) {

				if (help)
					Log.d(TAG, "Powerdown Respose is: " + res2.length + "\n"
							+ HexString.bufferToHex(res2, 0, resp2));

				ret = 0;

			}

			else {
				return FAILURE;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = FAILURE;
		}
		return ret;
	}

	private byte[] getAtqUid(OutputStream oOut, InputStream iIn) {

		byte retVal[] = null;

		try {

			byte cmd2[] = HexString.hexToBuffer("0000FF05FBD4600101"
					+ "00CA00");
			if (help) {
				Log.d(TAG,
						"GetATQ&UID Command:\n"
								+ HexString.bufferToHex(cmd2));
			}

			byte resp[] = sendRecvRaw(cmd2, oOut, iIn);

			if (resp == null) {

				if (help)
					Log.e(TAG, "NULL Resp recd.....");

				if (returnCode == READ_TIME_OUT) {
					returnCode = READ_TIME_OUT;
					return null;
				} else {
					returnCode = FAILURE;
					return null;
				}
			}

			int rec = resp.length;

			if (rec < 0) { // ERROR STATE
				if (help)
					Log.e(TAG, "Error Occoured : " + rec);

				return null;
			} else if (rec < 10) {

				if (help)
					Log.e(TAG, "Less Data received : " + rec);
				returnCode = FAILURE;
				return null;
			}

			int outDatLen = resp[9] & 0xff;

			if (help) {
				Log.d(TAG, "Out Data Len: " + outDatLen);
			}
			if (outDatLen <= 2) {
				outDatLen = 2;
			}

			// Unlike sendApdu, two bytes come off the length and the copy starts at 13: resp[9] =
			// 9 returns the 7 bytes at 13 to 19, and resp[9] of 2 or less returns an empty array
			// with SUCCESS.
			outDatLen = outDatLen - 2;

			byte finalOutDat[] = new byte[outDatLen];

			System.arraycopy(resp, 13, finalOutDat, 0, outDatLen);

			if (help) {
				Log.d(TAG,
						"Final Out Data : " + HexString.bufferToHex(finalOutDat));
			}

			returnCode = SUCCESS;

			retVal = finalOutDat;

		} catch (Exception e) {
			e.printStackTrace();
			returnCode = FAILURE;
			retVal = null;
		}

		return retVal;
	}

	/**
	 * Adds the unsigned value of each byte, so 0xD4 and 0x40 give 212 + 64 = 276 rather than a
	 * negative sum; an empty array gives 0.
	 */
	private int sumBytes(byte[] arr) {
		int sum = 0;

		for (int i = 0; i < arr.length; i++) {
			int element = (arr[i] & 0x000000ff);
			String temphex = String.format("%08X", element);
			sum += element;
			temphex = String.format("%08X", sum);
		}
		return sum;
	}

	/**
	 * Reads and discards pending input until the junk flush is flagged as done.
	 **/
	class JunkFlushThread extends Thread {

		private JunkFlushThread() {
		}

		@Override
		public void run() {
			try {
				if (help) {
					Log.e(TAG, "Checking the JUNK availability.......!");
				}
				// Each round polls available() every 50 ms under the stream's lock until bytes
				// wait or junkFlushed is set, then reads and drops up to what was reported; the
				// loop ends only on junkFlushed or an exception.
				while (true) {
					int avail = 0;
					do {
						if (help) {
							Log.i(TAG, "Check availability : " + avail);
						}

						synchronized (inputStream) {
							avail = inputStream.available();
						}
						SystemClock.sleep(50);
					} while ((avail == 0) && !junkFlushed);

					SystemClock.sleep(25);

					if (junkFlushed) {
						break;
					}

					if ((avail > 0) && !junkFlushed) {
						byte junkData[] = new byte[avail];
						int read = inputStream.read(junkData);

						if (help) {
							Log.i(TAG,
									"Something Junk is Available.......: "
											+ avail + ", and read: " + read);
						}
					}
					SystemClock.sleep(50);
				}

			} catch (Exception e) {
				if (help) {
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				// Setting the flag here lets a caller waiting in flushJunkData go on once this
				// thread dies from an exception.
				junkFlushed = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	private TimerTask createJunkTask() {
		return new JunkTask(this);
	}

	/**
	 * 
	 * 1) name:startJunkTimer <br/>
	 * 2) description:Starts the junk flush thread and its timer <br/>
	 * 
	 **/

	private void startJunkTimer() {

		try {
			if (help) {
				Log.i(TAG, "Start Junk Timer.........");
			}

			junkThread = new JunkFlushThread();
			junkThread.start();

			junkTimer = new Timer();
			junkTask = createJunkTask();
			junkTimer.schedule(junkTask, junkDelay);
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * 
	 * 1) name:cancelJunkTimer <br/>
	 * 2) description:Stops the junk flush thread and its timer <br/>
	 * 
	 **/

	private void cancelJunkTimer() {

		try {
			if (help) {
				Log.i(TAG, "Cancel Junk Timer.........");
			}
			// The run loop exits only on junkFlushed or an exception, so setting junkFlushed below
			// is what ends it in the normal case.
			if (junkThread != null) junkThread.interrupt();
			junkThread = null;

			if (junkTimer != null) junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			junkFlushed = true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * 
	 * 1) name:flushJunkData <br/>
	 * 2) description:Discards pending input before a new command is sent <br/>
	 * 
	 **/

	private void flushJunkData() {

		try {
			if (help) {
				Log.i(TAG, "FlushJunkData");
			}
			Log.i(TAG, "FlushJunkData");
			// Must be cleared before starting: the wait below and the junk thread both stop as
			// soon as it is true.
			junkFlushed = false;
			startJunkTimer();

			// Blocks the caller in 50 ms steps for as long as junkFlushed stays false.
			do {
				if (help) {
					Log.e(TAG, "Waiting for Junk......!");
				}
				SystemClock.sleep(50);
			} while (junkFlushed == false);

			cancelJunkTimer();
			cancelJunkTimer();

			if (help) {
				Log.i(TAG, "Just a sleep......!");
			}
			SystemClock.sleep(300);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TimerTask createTimeoutTask() {
		return new ClscrTimeoutTask(this);
	}

	/**
	 * 
	 * 1) name:startTimeoutTimer <br/>
	 * 2) description:Starts the 10 second response timeout timer <br/>
	 * 
	 **/

	private void startTimeoutTimer() {

		try {
			if (help) {
				Log.i(TAG, "Start the Timeout Timer");
			}
			// timeoutTimer belongs to this instance; a fresh Timer is made per exchange.
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			timeoutTimer.schedule(timeoutTask, 10000);
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	/**
	 * 
	 * 1) name:cancelTimeoutTimer <br/>
	 * 2) description:Cancels the response timeout timer <br/>
	 * 
	 **/

	private void cancelTimeoutTimer() {

		try {
			if (help) {
				Log.i(TAG, "Cancel the Timeout Timer");
			}
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception e) {
			returnCode = 10;
		}
	}

	/**
	 * 
	 * 1) name:reloadStreams <br/>
	 * 2) description:Takes the IO streams again from setup <br/>
	 * 
	 **/

	private void reloadStreams() {

		// Clearing flag N means the public methods reload only once until the flag is set again.
		inputStream = setup.getInputStream();
		outputStream = setup.getOutputStream();
		setup.setFeatureFlagN(false);
		if (help) {
			Log.d(TAG, "IO streaif (help) ms FPS re initialized");
		}
	}

	/**
	 * 
	 * 1) name:checkState <br/>
	 * 2) description:Checks peripheral state and licence mode <br/>
	 * 3) return:<br/>
	 * --  int - return code<br/>
	 * 
	 **/

	private int checkState() {

		// Checks run in order under this instance's lock: contactless enabled, library loaded,
		// resetPrinter on the current streams, then licence mode; a missing library stores
		// ILLEGAL_LIBRARY in returnCode and the checks continue.
		synchronized (this) {

				if (!setup.isContactlessEnabled()) {
				return INACTIVE_PERIPHERAL;
				}

				if (!setup.isLibraryLoaded()) {
				returnCode = ILLEGAL_LIBRARY;
				}

			setup.resetPrinter(outputStream, inputStream);

			/** Now finally do the normal verification check **/
			if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {

					if (setup.isInitialized()) {
					return SUCCESS;
					}

					if (setup.verifyDevice(null, outputStream, inputStream) == 0x0A) {
					return SUCCESS;
					}
				return INVALID_DEVICE_ID;

			} else if (setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
				return SUCCESS;
			}
				else if (setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
			return SUCCESS;
				} else {
					return ILLEGAL_LIBRARY;
				}
		}
	}

	/**
	 * 
	 * 1) name:bGetATQ <br/>
	 * 3) return:<br/>
	 * --  byte array<br/>
	 * 
	 **/

	public byte[] bGetATQ() {
		// All four public methods follow this order: reload streams when flags E and N are both
		// set, run checkState, then require mode index 7, calling changeMode only when another
		// mode is active and accepting only 0x0A back.
		if ((setup.isFeatureFlagE()) && (setup.isFeatureFlagN())) {
			reloadStreams();
		}

		int ret = checkState();

		if (ret != 0)
		{
			returnCode = ret;
			return null;
		}
			if (inputStream == null || outputStream == null ) {
				ret = FAILURE;
			} else {

			if ((setup.getModeIndex() != 7)
					&& (setup.changeMode(7, outputStream, inputStream) != 0x0A)) {
				ret = INACTIVE_PERIPHERAL;
		} else
		{
				return getAtqUid(outputStream, inputStream);
			}
			}
		returnCode = ret;
		return null;
		}

	/**
	 * 
	 * 1) name:bSendRecvAPDU <br/>
	 * 3) return:<br/>
	 * --  byte array<br/>
	 * 
	 **/

	public byte[] bSendRecvAPDU(byte command[]) {

		if ((setup.isFeatureFlagE()) && (setup.isFeatureFlagN())) {
			reloadStreams();
		}

		int ret = checkState();
		if (ret != 0)
				{
				returnCode = ret;
				return null;
				}
		
		if (inputStream == null || outputStream == null) {
			ret = FAILURE;
		} else {
			if ((setup.getModeIndex() != 7)
					&& (setup.changeMode(7, outputStream, inputStream) != 0x0A)) {
				ret = INACTIVE_PERIPHERAL;
			} else {
				// command is passed on unchecked; null or empty ends in sendApdu with PARAM_ERROR.
				return sendApdu(outputStream, inputStream, command);
			}
		}

		returnCode = ret;
		return null;
	}

	/**
	 * 
	 * 1) name:iGetReturnCode <br/>
	 * 3) return:<br/>
	 * --  int<br/>
	 * 
	 **/

	public int iGetReturnCode() {
		return returnCode;
	}

	/**
	 * 
	 * 1) name:iInitialize <br/>
	 * 3) return:<br/>
	 * --  int<br/>
	 * 
	 **/

	public int iInitialize() {
		if ((setup.isFeatureFlagE()) && (setup.isFeatureFlagN())) {
			reloadStreams();
		}

		int ret = checkState();
		// Unlike the byte-array methods, a failed checkState is returned without being stored in
		// returnCode.
		if (ret != 0)
			return ret;
		if (inputStream == null || outputStream == null) {
			ret = FAILURE;
		} else
		{
			if ((setup.getModeIndex() == 7)
					|| setup.changeMode(7, outputStream, inputStream) == 0x0A) {
				ret = sendInitiator(outputStream, inputStream);
			}
			else	{
				ret = INACTIVE_PERIPHERAL;
			}
			return ret;		}

		return ret;
	}

	/**
	 * 
	 * 1) name:iPowerdown <br/>
	 * 3) return:<br/>
	 * --  int<br/>
	 * 
	 **/

	public int iPowerdown() {
		if ((setup.isFeatureFlagE()) && (setup.isFeatureFlagN())) {
			reloadStreams();
		}

		int ret = checkState();
		if (ret != 0)
			return ret;

		if (inputStream == null || outputStream == null ) {
			ret = FAILURE;
				} else {
		if ((setup.getModeIndex() == 7)
			 || setup.changeMode( 7, outputStream, inputStream ) == 0x0A ) {
					ret = sendPowerDown(outputStream, inputStream);
				}
				else	{
					ret = INACTIVE_PERIPHERAL;
				}
				return ret;		}

		return ret;
	}
}
