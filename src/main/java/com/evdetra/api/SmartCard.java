/*
 * Talks to a primary or secondary smart card reader over an input and output stream, turning each
 * public iSC call into one framed reader exchange that yields a byte count or a negative code.
 * Every public method runs the same gates: activation, the peripheral-enable flags from Setup, an
 * optional stream reload, the driver and license check, then initReader if a reader switch is
 * pending. A private builder then encodes an ISO 7816 APDU as hex. sendApduString prefixes the
 * byte 0x15 and wraps the command in a frame: class byte, alternating toggle byte, length, payload
 * and XOR checksum. The power and status commands use the same frame. transmit drains stale input
 * with FlushThread, writes the frame and polls until bytes arrive or timedOut turns true, and byte
 * 3 of the reply is mapped through statusCodes to an error code. The per-reader class and toggle
 * bytes, lastError, timedOut and flushDone are shared state that every call reads and updates.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SmartCard {

	private static final String TAG = "Prowess SDK 1.1.9" + "Smartcard";

	/**
	 * All public methods return one int: SC_SUCCESS or a non-negative byte count on success, and a
	 * negative code on failure.
	 */
	public static final int SC_SUCCESS = 0;
	public static final int SC_FAILURE = -3;
	public static final int SC_INSERTED_AND_POWERED = -12;
	public static final int SC_ILLEGAL_LIBRARY = -50;
	public static final int SC_DEMO_VERSION = -51;
	public static final int SC_INACTIVE_PERIPHERAL = -52;
	public static final int SC_INVALID_DEVICE_ID = -53;
	public static final int SC_PrimarySCReader = -32;
	public static final int SC_SecondarySCReader = -33;
	/**
	 * File-type selectors for select, delete, activate and deactivate. SC_CURRENT_FILE has the
	 * same value as SC_MASTER_FILE, so the switches treat them as one case.
	 */
	public static final int SC_MASTER_FILE = 0x01;
	public static final int SC_CURRENT_FILE = 0x01;
	public static final int SC_DEDICATED_FILE_NAME = 0x02;
	public static final int SC_DEDICATED_FILE_ID = 0x03;
	public static final int SC_ELEMENTARY_FILE_ID = 0x04;
	public static final int SC_INSERTED_BUT_NOT_POWERED = -11;
	public static final int SC_ISO_MODE = 21;
	public static final int NOT_IN_SMARTCARD_MODE = -5;
	public static final int SC_NOT_INSERTED = -2027;
	public static final int SC_Lc_Length_EXCEEDED = -13;
	public static final int SC_EMV_MODE = 22;
	/**
	 * Returned when transmit's wait ended through timedOut, which it records as lastError 6.
	 */
	public static final int READ_TIME_OUT = -1;

	/**
	 * Codes -2001 to -2027 equal -2000 minus the index of the matching reader status byte in
	 * statusCodes, as statusToError computes them. For example, status 0xA6 sits at index 18 and
	 * yields RESYNCH_SUCCESS (-2018).
	 */
	public static final int RESYNCH_SUCCESS = -2018;
	public static final int CARD_MALFUNCTION = -2014;
	public static final int CARD_ABORTED = -2016;
	public static final int READER_ABORTED = -2017;
	public static final int PARITY_ERROR = -2015;
	public static final int ALREADY_CARD_POWERED_DOWN = -2020;
	public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
	public static final int PROTOCOL_PARAM_ERR = -2019;
	public static final int INVALID_PROCEDUREBYTE = -2022;
	public static final int MORE_DATA_SENT_OR_RECV = -2023;
	public static final int CARD_RESP_ERROR = -2024;
	public static final int CARD_REMOVED = -2025;
	public static final int CARD_CONSUMING_MORE_POWER = -2026;
	public static final int UNKNOWN_DRIVER = -2001;
	public static final int IMPOSSIBLE_OP_DRIVER = -2002;
	public static final int WRONG_RES_UPON_RESET = -2006;
	public static final int RESP_BUFFER_OVERFLOW = -2005;
	public static final int MSG_LEN_EXCEEDS = -2007;
	public static final int BYTE_READING_ERR = -2008;
	public static final int CARD_POWERED_DOWN = -2009;
	public static final int INCORRECT_TCK_BYTE = -2011;
	public static final int CARD_RESET_ERROR = -2012;
	public static final int PROTOCOL_ERROR = -2013;
	public static final int PARAM_ERROR = -2;
	public static final int CMD_INCORRECT_PARAM = -2010;
	public static final int INCORRECT_ARGUMENTS = -2003;
	public static final int UNKNOWN_READER_CMD = -2004;

	private static final String paramErrorName = "SMARTCARD_PARAM_ERROR";

	/**
	 * ISO 7816-4 instruction (INS) bytes, placed in the second byte of each APDU header that
	 * sendApdu builds.
	 */
	private static final byte selectIns = (byte) 0xA4;
	private static final byte createFileIns = (byte) 0xE0;
	private static final byte deleteFileIns = (byte) 0xE4;
	private static final byte activateFileIns = (byte) 0x44;
	private static final byte deactivateFileIns = (byte) 0x04;
	private static final byte readBinaryIns = (byte) 0xB0;
	private static final byte writeBinaryIns = (byte) 0xD0;
	private static final byte updateBinaryIns = (byte) 0xD6;
	private static final byte eraseBinaryIns = (byte) 0x0E;
	private static final byte readRecordIns = (byte) 0xB2;
	private static final byte writeRecordIns = (byte) 0xD2;
	private static final byte updateRecordIns = (byte) 0xDC;
	private static final byte appendRecordIns = (byte) 0xE2;

	/**
	 * Entries line up by index with statusCodes, so errorNames[i] names the code -2000 - i. Both
	 * arrays hold 28 entries and must keep the same length and order.
	 */
	private static final String[] errorNames = { "SUCCESSFUL_COMMAND",
			"UNKNOWN_DRIVER", "IMPOSSIBLE_OP_DRIVER", "INCORRECT_ARGUMENTS",
			"UNKNOWN_READER_COMMAND", "RESP_BUFFER_OVERFLOW",
			"WRONG_RES_UPON_RESET", "MSG_LENGTH_EXCEEDS", "BYTE_READING_ERROR",
			"CARD_POWERED_DOWN", "CMD_INCORRECT_PARAM", "INCORRECT_TCK_BYTE",
			"CARD_RESET_ERROR", "PROTOCOL_ERROR", "CARD_MALFUNCTION",
			"PARITY_ERROR", "CARD_ABORTED", "READER_ABORTED",
			"RESYNCH_SUCCESS", "PROTOCOL_PARAM_ERROR",
			"ALREADY_CARD_POWERED_DOWN", "PCLINK_CMD_NOT_SUPPORTED",
			"INVALID_PROCEDUREBYTE", "MORE_DATA_SENT_OR_RECV",
			"CARD_RESPONSE_ERROR", "CARD_REMOVED",
			"CARD_CONSUMING_MORE_POWER", "ERR_BAD_ARGUMENT" };

	// Reader status bytes; the index gives the error code (-2000 - index)
	private static final byte[] statusCodes = { 0, 1, 2, 3, 4, 5, 0x10, 0x12,
			0x13, 0x15, 0x1b, 0x1d, (byte) 0xa0, (byte) 0xa1, (byte) 0xa2,
			(byte) 0xa3, (byte) 0xa4, (byte) 0xa5, (byte) 0xa6, (byte) 0xa7,
			(byte) 0xa8, (byte) 0xb0, (byte) 0xe4, (byte) 0xe5, (byte) 0xe7,
			(byte) 0xf7, (byte) 0xf8, (byte) 0xfb };

	/**
	 * Created fresh by startTimeout for each exchange and dropped by cancelTimeout.
	 */
	private Timer timeoutTimer;

	/**
	 * Copied once from Setup.help when this class is initialised; it gates every debug log line
	 * below.
	 */
	static volatile boolean help = Setup.help;

	private InputStream input;
	private OutputStream output;
	private Setup setup;
	/**
	 * Per-reader framing state. The toggle alternates between 0x00 and 0x40 with every frame
	 * built, and the class byte 0x42 opens each frame. resetSequence and the reset*State methods
	 * restore these starting values.
	 */
	private byte primaryToggle = 0;
	private byte primaryClass = 0x42;
	private byte secondaryToggle = 0;
	private byte secondaryClass = 0x42;
	private long readTimeout = 5000;
	String name;
	/**
	 * Set to 6 by transmit on a timeout, which callers turn into READ_TIME_OUT. Helper failures
	 * write -3 or 10, and transmit clears it to 0 at the start of each exchange.
	 */
	int lastError = 0;
	/**
	 * Cleared by transmit before each send and polled by its wait loop; once it is true the wait
	 * returns -1. It is volatile so a write from another thread is seen by the spinning loop.
	 */
	volatile boolean timedOut = false;
	/**
	 * The reader that initReader switches to. updateReaderMode overwrites both flags from Setup's
	 * flags before each frame is built.
	 */
	private boolean primaryReader = true;
	private boolean secondaryReader = false;
	/**
	 * True when initReader must run before the next command. The constructor and iSelectSCReader
	 * set it; only a changeMode result of 10 clears it.
	 */
	private boolean pendingSelect = false;
	/**
	 * Delay in milliseconds before the flush task runs, as scheduled by startFlushThread.
	 */
	private long flushDelay = 300;
	/**
	 * Stop flag shared by flushJunkData's wait loop, FlushThread's drain loop and stopFlushThread.
	 */
	volatile boolean flushDone = false;
	private Timer flushTimer;
	private TimerTask flushTask;

	FlushThread flushThread;

	private TimerTask timeoutTask;

	/**
	 * Rejects any null argument. It starts with the primary reader chosen and pendingSelect set,
	 * so the first public command calls initReader before sending anything.
	 */
	public SmartCard(Setup setup, OutputStream output, InputStream input)
			throws Exception {
		if (setup == null || output == null || input == null)
			throw new Exception("Null Parameters");
		this.input = input;
		this.output = output;
		this.setup = setup;
		this.primaryReader = true;
		this.pendingSelect = true;
		this.secondaryReader = false;
	}

	/**
	 * Returns both readers to class 0x42 and toggle 0x00. updateReaderMode runs it when Setup's
	 * feature flag A is set.
	 */
	private void resetSequence() {
		primaryToggle = 0;
		primaryClass = 0x42;
		secondaryToggle = 0;
		secondaryClass = 0x42;
	}

	/**
	 * Flips the primary toggle between 0x00 and 0x40, the same alternation makePrimaryCommand
	 * applies after each frame.
	 */
	private void togglePrimarySequence() {
		primaryToggle = (primaryToggle == 0) ? (byte) 0x40 : (byte) 0x00;
	}

	/**
	 * Asks Setup to switch the device into mode index 3 for the primary reader or 4 for the
	 * secondary. Only a changeMode result of 10 counts as success and clears pendingSelect, so a
	 * failure leaves it set and the next public call tries again. With neither reader chosen it
	 * returns SC_INACTIVE_PERIPHERAL without touching the streams.
	 */
	private int initReader() {
		int idx = -1;
		int status = -1;

		if (this.primaryReader)
			idx = 0x03;
		else if (this.secondaryReader)
			idx = 0x04;
		else
			return SC_INACTIVE_PERIPHERAL;

		status = setup.changeMode(idx, output, input);

		if (status == 10) {
			this.pendingSelect = false;
			status = SC_SUCCESS;
		} else
			status = SC_FAILURE;

		return status;
	}

	/**
	 * Builds an ISO 7816 command APDU with class byte 0x00 and hands it to sendApduString,
	 * returning that method's byte count or error code unchanged.
	 */
	private int sendApdu(byte instruction, byte p1, byte p2, byte lc,
			byte[] data, byte le, OutputStream out, InputStream in,
			byte[] response) {

		byte[] hdr = { 0x00, instruction, p1, p2 };
		String apduHex = null;

		// Masking with 0xff keeps both lengths in 0..255, so only two of the branches below can
		// run. Lc 0 gives the header plus Le; Lc 1..255 gives the header, Lc, data and Le. For
		// example, a 249-byte payload whose lc byte reads -7 becomes 249 here.
		int iLc = lc & 0xff;
		int iLe = le & 0xff;

		if (in == null || out == null)
			return PARAM_ERROR;

		ByteBuffer cmd = new ByteBuffer();
		if (((iLc < 0) && (iLe < 0))) {
			cmd.appendBytes(hdr);
		} else if (((iLc <= 0) && (iLe >= 0))) {
			cmd.appendBytes(hdr);
			cmd.appendByte(le);
		} else if (((iLc > 0) && (iLe < 0))) {
			cmd.appendBytes(hdr);
			cmd.appendByte(lc);
			cmd.appendBytes(data);
		} else if (((iLc > 0) && (iLe >= 0))) {
			cmd.appendBytes(hdr);
			cmd.appendByte(lc);
			cmd.appendBytes(data);
			cmd.appendByte(le);
		} else
			return PARAM_ERROR;

		// The APDU is passed on as hex text because sendApduString takes the same hex form that
		// iSendReceiveApduCommand receives from callers.
		apduHex = HexString.bufferToHex(cmd.getBuffer());

		if (help)
			Log.e(TAG, "APDU Command: <" + apduHex + ">");

		return sendApduString(out, in, apduHex, response);
	}

	/**
	 * Sends READ RECORD with no command data, so the APDU is the header followed by le: 00 B2 p1
	 * p2 le.
	 */
	private int readRecord(OutputStream out, InputStream in, byte p1, byte p2,
			byte le, byte[] response) {

		byte[] stBinaryData = new byte[] {};

		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		return sendApdu(readRecordIns, p1, p2, lc, stBinaryData, le, out, in,
				response);
	}

	/**
	 * Hex-decodes stBinaryData and sends it as WRITE BINARY with Le 0x00. A null or empty string
	 * leaves Lc at 0, so only the header and Le are sent.
	 */
	private int writeBinary(OutputStream out, InputStream in, byte p1, byte p2,
			String stBinaryData, byte[] response) {

		byte[] data = new byte[] {};

		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			if (stBinaryData == null || stBinaryData.equals("")) {
			} else {
				data = HexString.hexToBuffer(stBinaryData);
				if (help) {
					Log.d(TAG, "The stBinaryData Length is: " + data.length);
				}
				lc = (byte) data.length;
				int encInputLen = data.length;
				// More than 0xF9 (249) data bytes returns SC_Lc_Length_EXCEEDED before anything is
				// written to the stream.
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The stBinaryData Length <"
							+ data.length + "> Exceeded " + 0xF9 + "(0x"
							+ Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
				if (help) {
					// lc prints as a signed byte, so 200 data bytes show as -56 and as hex C8.
					Log.d(TAG, "The Lc Length is: " + lc + " : "
							+ String.format("%d - %02X", lc, lc));
				}
			}

			return sendApdu(writeBinaryIns, p1, p2, lc, data, (byte) 0x0,
					out, in, response);
		} catch (NumberFormatException e) {
			// A NumberFormatException, as from hex decoding, ends here as PARAM_ERROR.
			return PARAM_ERROR;
		}
	}

	/**
	 * Sends the reader power-up byte 0x12, followed by cardType when it is non-zero (cardType 5
	 * gives 12 05), framed for the current reader. The reply is read as three frame bytes, a
	 * status byte at index 3, data and one trailing byte. Status 0 copies len - 5 bytes from index
	 * 4 and returns that count. A non-zero status in a 5-byte reply copies the status byte alone
	 * and returns its mapped error. A longer non-zero reply copies len - 4 bytes starting at the
	 * status byte and returns the count.
	 */
	private int powerUp(OutputStream out, InputStream in, byte cardType,
			byte[] response) {
		byte[] temp;
		if (cardType == 0)
			temp = HexString.hexToBuffer("12");
		else
			temp = HexString.hexToBuffer("12"
					+ (String.format("%02X", cardType)));

		if (in == null || out == null) {
			return SC_FAILURE;
		}

		// The caller's buffer must hold at least 256 bytes.
		if (response.length < 0x100) {
			return PARAM_ERROR;
		}

		byte[] rep = new byte[300];
		byte[] cmd;

		if (in == null || out == null) {
			return SC_FAILURE;
		}
		// Reader selection and sequence resets from Setup are applied before framing, so the frame
		// carries the current reader's class and toggle bytes.
		updateReaderMode();

		if (this.primaryReader)
			cmd = makePrimaryCommand(temp);
		else if (this.secondaryReader)
			cmd = makeSecondaryCommand(temp);
		else
			return NOT_IN_SMARTCARD_MODE;

		if (help)
			Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(cmd));
		int len = 0;

		// The 10-second timer also covers transmit's flush step, not just the wait for a reply.
		startTimeout();
		len = transmit(cmd, (byte) 0x02, out, in, rep);

		cancelTimeout();

		// transmit signals failure with 0 or a negative value. Only a recorded timeout (lastError
		// 6) is reported as READ_TIME_OUT.
		if (len <= 0) {
			if (lastError == 0x06)
				return READ_TIME_OUT;
			else
				return SC_FAILURE;
		}
		int retval = 0;
		if (help)
			Log.d(TAG, "PowerUp Respose is: " + rep.length + "\n"
					+ HexString.bufferToHex(rep, 0, len));
		byte status = 0;
		status = rep[3];
		retval = statusToError(status);
		if (0x00 == rep[3]) {
			if (help)
				Log.d(TAG, "> Power UP 00 Received");
			// Example: a 20-byte reply with status 0 yields 15 data bytes, after dropping the
			// three frame bytes, the status byte and the trailing byte.
			int outputSize = len - 5;
			System.arraycopy(rep, 4, response, 0, outputSize);
			return outputSize;
		} else if ((0x00 != rep[3]) && (5 == len)) {
			if (help)
				Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
			System.arraycopy(rep, 3, response, 0, len - 4);
			return retval;
		} else if (0x00 != rep[3]) {
			if (help)
				Log.d(TAG,
						"> Power UP 00 NOT Received More than one byte Recd");
			int outputSize = len - 4;
			System.arraycopy(rep, 3, response, 0, outputSize);
			return outputSize;
		} else
			return SC_FAILURE;
	}

	/**
	 * Sends DELETE FILE with P1 chosen by file type: 0x00 for the master file and for a
	 * dedicated-file ID, 0x04 for a dedicated-file name, 0x02 for an elementary-file ID. P2 is
	 * always 0x04. The name length check runs before the type switch, so an over-long name returns
	 * SC_Lc_Length_EXCEEDED even for an unknown type, which otherwise returns PARAM_ERROR.
	 */
	private int deleteFile(OutputStream out, InputStream in, int iFileType,
			String stFileName, byte[] response) {
		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			byte[] fileNameBytes = new byte[] {};

			if (stFileName == null || stFileName.equals("")) {
			} else {
				fileNameBytes = HexString.hexToBuffer(stFileName);
				lc = (byte) fileNameBytes.length;
				int encInputLen = fileNameBytes.length;
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The fileNameBytes Length <"
							+ fileNameBytes.length + "> Exceeded " + 0xF9
							+ "(0x" + Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}
			switch (iFileType) {
			case SC_MASTER_FILE:
				return sendApdu(deleteFileIns, (byte) 0x00, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_DEDICATED_FILE_NAME:
				return sendApdu(deleteFileIns, (byte) 0x04, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_DEDICATED_FILE_ID:
				return sendApdu(deleteFileIns, (byte) 0x00, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_ELEMENTARY_FILE_ID:
				return sendApdu(deleteFileIns, (byte) 0x02, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			default:
				return PARAM_ERROR;
			}
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Sends CREATE FILE with P1 and P2 both 0x00 and the hex-decoded file details as command data.
	 * The 249-byte limit and empty-string handling match the other data builders.
	 */
	private int createFile(OutputStream out, InputStream in,
			String stFileDetails, byte[] response) {
		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			byte[] fileDetailsBytes = new byte[] {};

			if (stFileDetails == null || stFileDetails.equals("")) {
			} else {
				fileDetailsBytes = HexString.hexToBuffer(stFileDetails);
				lc = (byte) fileDetailsBytes.length;
				int encInputLen = fileDetailsBytes.length;
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The stFileDetails Length <"
							+ fileDetailsBytes.length + "> Exceeded " + 0xF9
							+ "(0x" + Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}
			return sendApdu(createFileIns, (byte) 0x00, (byte) 0x00, lc,
					fileDetailsBytes, (byte) 0x00, out, in, response);
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Sends READ BINARY with no data and le as the expected length. With bSfi the subtraction of
	 * 0x80 wraps within a byte, so p1 0x05 becomes 0x85 and p1 0x85 becomes 0x05.
	 */
	private int readBinary(OutputStream out, InputStream in, boolean bSfi,
			byte p1, byte p2, byte le, byte[] response) {
		byte[] stBinaryData = new byte[] {};

		if (in == null || out == null)
			return PARAM_ERROR;

		return sendApdu(readBinaryIns, (bSfi ? (byte) (p1 - 0x80) : p1), p2,
				(byte) 0x00, stBinaryData, le, out, in, response);
	}

	/**
	 * Sends UPDATE BINARY with the hex-decoded data and Le 0x00, adjusting p1 for bSfi as
	 * readBinary does.
	 */
	private int updateBinary(OutputStream out, InputStream in, boolean bSfi,
			byte p1, byte p2, String stBinaryData, byte[] response) {

		byte[] data = new byte[] {};

		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			if (stBinaryData == null || stBinaryData.equals("")) {
			} else {
				data = HexString.hexToBuffer(stBinaryData);
				lc = (byte) data.length;
				int encInputLen = data.length;
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The stBinaryData Length <"
							+ data.length + "> Exceeded " + 0xF9 + "(0x"
							+ Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}
			return sendApdu(updateBinaryIns, (bSfi ? (byte) (p1 - 0x80) : p1),
					p2, lc, data, (byte) 0x00, out, in, response);
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Exchanges one frame. It drains stale input, writes cmd, then spins without sleeping until
	 * the stream reports available bytes or timedOut turns true. With a positive mode it sleeps 50
	 * ms so more of the reply can arrive, then does a single read into rep and returns its count;
	 * mode 0 returns 0 without reading. Null streams return 0, and a timeout returns -1 with
	 * lastError set to 6.
	 */
	private int transmit(byte[] cmd, byte mode, OutputStream out,
			InputStream in, byte[] rep) {
		int count = 0;
		timedOut = false;
		lastError = 0;
		if (in == null || out == null)
			return 0;

		try {
			// Runs before the write so bytes left over from an earlier exchange are not read as
			// this reply. It drains this.input, not the in parameter.
			flushJunkData();

			out.flush();
			out.write(cmd);

			SystemClock.sleep(25L);
			if (help) {
				Log.d(TAG, "Sent Data:" + HexString.bufferToHex(cmd));
			}
			// Takes the stream's monitor, the same one FlushThread takes around available() when
			// in is this.input.
			synchronized (in) {
				// wait for a reply until the timeout task sets timedOut
				do {
					if (timedOut) {
						if (help)
							Log.d(TAG, "Timeout Occourred");
						lastError = 6;
						return -1;
					}
				} while (in.available() <= 0);
				if (mode > 0) {
					SystemClock.sleep(50L);
					count = in.read(rep);
				}
				return count;
			}
		} catch (Exception e) {
			if (help)
				Log.d(TAG, "Send Exception generated");
			// Exceptions are swallowed. Only if a timeout had already been recorded does this
			// return PARAM_ERROR; otherwise it returns SC_FAILURE.
			if (lastError == 6)
				return PARAM_ERROR;
		}
		// Reached only after a caught exception while lastError is not 6.
		return SC_FAILURE;
	}

	/**
	 * Picks up Setup's current streams and clears feature flag G, so the public methods, which
	 * reload when flags E and G are both set, reload only once per change.
	 */
	private void reinitStreams() {
		input = setup.getInputStream();
		output = setup.getOutputStream();
		setup.setFeatureFlagG(false);
		if (help)
			Log.d(TAG, "IO streams SmartCard re initialized");
	}

	private void updateReaderMode() {
		if (setup.isFlagI()) {
			this.primaryReader = true;
			this.secondaryReader = false;
			if (setup.isFlagG()) {
				resetPrimaryState();
				setup.setFlagG(false);
			}
		} else if (setup.isFlagJ()) {
			this.primaryReader = false;
			this.secondaryReader = true;
			if (setup.isFlagH()) {
				resetSecondaryState();
				setup.setFlagH(false);
			}
		} else {
			this.primaryReader = false;
			this.secondaryReader = false;
		}

		// Feature flag A resets both sequences. If flag B is also set, both toggles are flipped,
		// so the next frame on either reader starts at 0x40 instead of 0x00.
		if (setup.isFeatureFlagA()) {
			resetSequence();
			if (help) {
				Log.d(TAG, "The PCBs are" + " Reset....!");
			}
			if (setup.isFeatureFlagB()) {
				togglePrimarySequence();
				toggleSecondarySequence();
				setup.setFeatureFlagB(false);
				if (help)
					Log.d(TAG, "The PCBs are" + " Toggled....!");
			}
			setup.setFeatureFlagA(false);
		}
	}

	/**
	 * Returns 0 when commands may proceed. The library must be loaded, and DEVICE_LIST mode needs
	 * Setup initialised or verifyDevice returning 10. FULL_VERSION and DEMO_MODE pass, and any
	 * other mode gives SC_ILLEGAL_LIBRARY. Setup.resetPrinter runs on every check, before the
	 * license test.
	 */
	private int checkDriverStatus() {
		int status = 0;
		synchronized (this) {
			if (!setup.isLibraryLoaded())
				return SC_ILLEGAL_LIBRARY;
			setup.resetPrinter(output, input);
			if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
				if (setup.isInitialized()) {
					status = 0;
				} else if (setup.verifyDevice(null, output, input) == 10)
					status = 0;
				else
					status = SC_INVALID_DEVICE_ID;
			} else if (setup.getLicenseMode() != Setup.LicenseMode.FULL_VERSION) {
				if (setup.getLicenseMode() != Setup.LicenseMode.DEMO_MODE)
					return SC_ILLEGAL_LIBRARY;
				else
					status = 0;
			}

			return status;
		}
	}

	/**
	 * Secondary-reader counterpart of togglePrimarySequence.
	 */
	private void toggleSecondarySequence() {
		this.secondaryToggle = (this.secondaryToggle == 0) ? (byte) 0x40
				: (byte) 0x00;
	}

	/**
	 * Sends SELECT with the same file-type mapping of P1 and P2 as deleteFile. For example,
	 * SC_MASTER_FILE with "3F00" produces 00 A4 00 04 02 3F 00 00, and an empty name sends only 00
	 * A4 00 04 00.
	 */
	private int selectFile(OutputStream out, InputStream in, int iFileType,
			String stFileName, byte[] response) {
		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;
		try {
			byte[] fileNameBytes = new byte[] {};

			if (stFileName == null || stFileName.equals("")) {
			} else {
				fileNameBytes = HexString.hexToBuffer(stFileName);
				lc = (byte) fileNameBytes.length;
				int encInputLen = fileNameBytes.length;
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The fileNameBytes Length <"
							+ fileNameBytes.length + "> Exceeded " + 0xF9
							+ "(0x" + Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}

			switch (iFileType) {
			case SC_MASTER_FILE:
				return sendApdu(selectIns, (byte) 0x00, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_DEDICATED_FILE_NAME:
				return sendApdu(selectIns, (byte) 0x04, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_DEDICATED_FILE_ID:
				return sendApdu(selectIns, (byte) 0x00, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_ELEMENTARY_FILE_ID:
				return sendApdu(selectIns, (byte) 0x02, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			default:
				return PARAM_ERROR;
			}
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Frames a reader command given as hex without the 0x15 prefix that sendApduString adds, so
	 * iSetOperatingMode can send its own command bytes. It needs a response buffer of at least 260
	 * bytes and pauses 200 ms before sending. The reply is handled as in sendApduString, except
	 * that status 0xE7 not followed by 0x61 falls to the last branch and returns CARD_RESP_ERROR.
	 */
	private int sendRawCommand(OutputStream out, InputStream in,
			String apduCommand, byte[] response) {

		byte[] cmd;
		byte[] temp = HexString.hexToBuffer(apduCommand);
		byte[] rep = new byte[300];
		if (help) {
			Log.d(TAG, "b " + primaryReader);
		}
		if (help) {
			Log.d(TAG, "b " + HexString.bufferToHex(temp));
		}
		updateReaderMode();

		if (this.primaryReader)
			cmd = makePrimaryCommand(temp);
		else if (this.secondaryReader)
			cmd = makeSecondaryCommand(temp);
		else
			return PARAM_ERROR;

		if (help) {
			Log.d(TAG, "b " + HexString.bufferToHex(cmd));
		}
		// These checks run after makePrimaryCommand or makeSecondaryCommand has flipped the
		// toggle, so a rejected call still advances the sequence.
		if (in == null || out == null) {
			return PARAM_ERROR;
		}

		if (response.length < 260) {
			return PARAM_ERROR;
		}

		if (help) {
			Log.d(TAG, "d " + cmd);
		}
		int len = 0;
		SystemClock.sleep(200L);
		try {
			startTimeout();
			len = transmit(cmd, (byte) 0x07, out, in, rep);
			cancelTimeout();
		} catch (Exception e) {
			if (lastError == 0x06) {
				return READ_TIME_OUT;
			}
		}

		if (len <= 0) {
			if (lastError == 0x06)
				return READ_TIME_OUT;
			return SC_FAILURE;
		}
		if (help)
			Log.d(TAG, "Respose is: " + rep.length + "\n"
					+ HexString.bufferToHex(rep, 0, len));
		byte status = 0;
		status = rep[3];
		int retval = statusToError(status);
		if (0x00 == rep[3]) {
			int outputSize = len - 5;
			System.arraycopy(rep, 4, response, 0, outputSize);
			return outputSize;
		} else if (((byte) 0xE7 == rep[3]) && (0x61 == rep[4])) {
			// 61 xx: more data available, fetch it with GET RESPONSE
			SystemClock.sleep(200L);
			// The byte after 0x61, rep[5], becomes the GET RESPONSE Le as two hex digits; for
			// example, 61 1C gives 00C000001C. If reading it throws, Le stays FF.
			String respSize = "FF";

			try {
				byte[] outByteArr = rep;

				respSize = HexString.bufferToHex(outByteArr, 5, 1);
				if (help)
					Log.d(TAG,
							"> Ruccursing Get Respose Command : 00C00000<"
									+ respSize + ">");
			} catch (Exception e) {
				Log.e(TAG, "> Idea didnt work");
				e.printStackTrace();
			}
			byte[] getRspElip = new byte[300];
			// The follow-up goes through sendApduString, so it gets the 0x15 prefix and can chain
			// further GET RESPONSE calls.
			int recdLen = sendApduString(out, in,
					"00C00000" + respSize, getRspElip);
			if (recdLen > 0) {
				System.arraycopy(getRspElip, 0, response, 0, recdLen);

				if (help)
					Log.d(TAG, "> Ruccursed Get Respose is : "
							+ HexString.bufferToHex(response, 0, recdLen));
				return recdLen;
			} else {
				if (help)
					Log.d(TAG, "> Ruccursed Failed : " + recdLen);
				return recdLen;
			}
		} else if (0x00 != rep[3]) {
			// Any other non-zero status copies the len - 5 bytes after it into response but
			// returns the mapped error code, not the count.
			int outputSize = len - 5;
			System.arraycopy(rep, 4, response, 0, outputSize);
			return retval;
		} else
			return SC_FAILURE;
	}

	/**
	 * Sends ERASE BINARY (0x0E, the same value as eraseBinaryIns) with the hex-decoded offset
	 * string as command data and Le 0x00. bSfi adjusts p1 as in readBinary.
	 */
	private int eraseBinary(OutputStream out, InputStream in, boolean bSfi,
			byte p1, byte p2, String stBinaryData, byte[] response) {
		byte[] data = new byte[] {};

		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			if (stBinaryData == null || stBinaryData.equals("")) {
			} else {
				data = HexString.hexToBuffer(stBinaryData);
				lc = (byte) data.length;
				int encInputLen = data.length;

				if (encInputLen > 0xF9) {
					Log.e(TAG, "The stBinaryData Length <"
							+ data.length + "> Exceeded " + 0xF9 + "(0x"
							+ Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}

			return sendApdu((byte) 0x0E,
					(bSfi ? (byte) (p1 - 0x80) : p1), p2, lc, data, (byte) 0x0,
					out, in, response);
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Sends WRITE RECORD with p1 and p2 unchanged and the hex-decoded record as data.
	 */
	private int writeRecord(OutputStream out, InputStream in, byte p1, byte p2,
			String stBinaryData, byte[] response) {
		byte[] data = new byte[] {};

		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			if (stBinaryData == null || stBinaryData.equals("")) {
			} else {
				data = HexString.hexToBuffer(stBinaryData);
				lc = (byte) data.length;
				int encInputLen = data.length;
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The stBinaryData Length <"
							+ data.length + "> Exceeded " + 0xF9 + "(0x"
							+ Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}

			return sendApdu(writeRecordIns, p1, p2, lc, data, (byte) 0x0, out,
					in, response);
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Built the same way as writeRecord, but with the UPDATE RECORD instruction.
	 */
	private int updateRecord(OutputStream out, InputStream in, byte p1,
			byte p2, String stBinaryData, byte[] response) {

		byte[] data = new byte[] {};

		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			if (stBinaryData == null || stBinaryData.equals("")) {
			} else {
				data = HexString.hexToBuffer(stBinaryData);
				lc = (byte) data.length;
				int encInputLen = data.length;
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The stBinaryData Length <"
							+ data.length + "> Exceeded " + 0xF9 + "(0x"
							+ Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}

			return sendApdu(updateRecordIns, p1, p2, lc, data, (byte) 0x0, out,
					in, response);
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Sends ACTIVATE FILE with the same file-type mapping and name handling as selectFile.
	 */
	private int activateFile(OutputStream out, InputStream in, int iFileType,
			String stFileName, byte[] response) {
		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			byte[] fileNameBytes = new byte[] {};

			if (stFileName == null || stFileName.equals("")) {
			} else {
				fileNameBytes = HexString.hexToBuffer(stFileName);
				lc = (byte) fileNameBytes.length;
				int encInputLen = fileNameBytes.length;
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The fileNameBytes Length <"
							+ fileNameBytes.length + "> Exceeded " + 0xF9
							+ "(0x" + Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}
			switch (iFileType) {
			case SC_MASTER_FILE:
				return sendApdu(activateFileIns, (byte) 0x00, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_DEDICATED_FILE_NAME:
				return sendApdu(activateFileIns, (byte) 0x04, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_DEDICATED_FILE_ID:
				return sendApdu(activateFileIns, (byte) 0x00, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			case SC_ELEMENTARY_FILE_ID:
				return sendApdu(activateFileIns, (byte) 0x02, (byte) 0x04, lc,
						fileNameBytes, (byte) 0x00, out, in, response);
			default:
				return PARAM_ERROR;
			}
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Main path for every APDU. It prefixes the reader byte 0x15 to the hex APDU, frames it for
	 * the current reader and exchanges it with transmit in mode 7 after a 20 ms pause. Status 0,
	 * or status 0xE7 not followed by 0x61, copies len - 5 bytes from index 4 and returns that
	 * count. Status 0xE7 followed by 0x61 issues GET RESPONSE recursively, and other statuses copy
	 * the bytes but return the mapped error.
	 */
	private int sendApduString(OutputStream out, InputStream in,
			String apduCommand, byte[] response) {
		byte[] cmd;
		byte[] temp = HexString.hexToBuffer("15" + apduCommand);

		// The frame stores its payload length in one byte, so the prefixed command may be at most
		// 255 bytes. Taking away 0x15, the 4-byte header, Lc and Le leaves room for at most 248
		// data bytes.
		if (temp.length > 0xFF) {
			Log.e(TAG, "The stBinaryData Length <" + temp.length
					+ "> Exceeded " + 0xF9 + "(0x"
					+ Integer.toHexString(0xF9).toUpperCase() + ")+" + 0x06
					+ " bytes ");
			return SC_Lc_Length_EXCEEDED;
		}

		byte[] rep = new byte[300];
		updateReaderMode();

		if (this.primaryReader)
			cmd = makePrimaryCommand(temp);
		else if (this.secondaryReader)
			cmd = makeSecondaryCommand(temp);
		else
			return PARAM_ERROR;

		if (in == null || out == null) {
			return PARAM_ERROR;
		}

		// The caller's buffer must hold 256 bytes; a recursive GET RESPONSE first fills its own
		// 300-byte buffer and is then copied in.
		if (response.length < 0x100) {
			return PARAM_ERROR;
		}

		SystemClock.sleep(20L);
		int len = 0;
		try {
			startTimeout();
			len = transmit(cmd, (byte) 0x07, out, in, rep);
			cancelTimeout();
		} catch (Exception e) {
			if (lastError == 0x06) {
				return READ_TIME_OUT;
			}
		}
		if (len <= 0) {
			if (lastError == 0x06)
				return READ_TIME_OUT;
			return SC_FAILURE;
		}
		if (help) {
			Log.d(TAG, "Respose is: " + rep.length + "\n"
					+ HexString.bufferToHex(rep, 0, len));
		}
		byte status = 0;
		status = rep[3];
		int retval = statusToError(status);
		// && binds first, so this branch takes status 0 or status 0xE7 with anything but 0x61
		// after it; both return the data count.
		if (0x00 == rep[3] || ((byte) 0xE7 == rep[3]) && (0x61 != rep[4])) {
			int outputSize = len - 5;
			System.arraycopy(rep, 4, response, 0, outputSize);
			return outputSize;
		} else if (((byte) 0xE7 == rep[3]) && (0x61 == rep[4])) {
			// 61 xx: more data available, fetch it with GET RESPONSE
			SystemClock.sleep(200L);
			String respSize = "FF";

			try {
				byte[] outByteArr = rep;
				respSize = HexString.bufferToHex(outByteArr, 5, 1);
				if (help)
					Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<"
							+ respSize + ">");
			} catch (Exception e) {
				Log.e(TAG, "> Idea didnt work");
				e.printStackTrace();
			}
			byte[] getRspElip = new byte[300];
			int recdLen = sendApduString(out, in,
					"00C00000" + respSize, getRspElip);
			if (recdLen > 0) {
				System.arraycopy(getRspElip, 0, response, 0, recdLen);

				if (help)
					Log.d(TAG, "> Ruccursed Get Respose is : "
							+ HexString.bufferToHex(response, 0, recdLen));
				return recdLen;
			} else {
				if (help)
					Log.d(TAG, "> Ruccursed Failed : " + recdLen);
				return recdLen;
			}
		} else if (0x00 != rep[3]) {
			int outputSize = len - 5;
			System.arraycopy(rep, 4, response, 0, outputSize);
			return retval;
		} else
			return SC_FAILURE;
	}

	/**
	 * Sends APPEND RECORD with the hex-decoded record, under the same limits as the other data
	 * builders.
	 */
	private int appendRecord(OutputStream out, InputStream in, byte p1,
			byte p2, String stBinaryData, byte[] response) {
		byte[] data = new byte[] {};

		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			if (stBinaryData == null || stBinaryData.equals("")) {
			} else {
				data = HexString.hexToBuffer(stBinaryData);
				lc = (byte) data.length;
				int encInputLen = data.length;

				if (encInputLen > 0xF9) {
					Log.e(TAG, "The stBinaryData Length <"
							+ data.length + "> Exceeded " + 0xF9 + "(0x"
							+ Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}

			return sendApdu(appendRecordIns, p1, p2, lc, data, (byte) 0x0, out,
					in, response);
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Sends DEACTIVATE FILE with the same file-type mapping as selectFile.
	 */
	private int deactivateFile(OutputStream out, InputStream in,
			int iFileType, String stFileName, byte[] response) {
		if (in == null || out == null)
			return PARAM_ERROR;

		byte lc = 0x00;

		try {
			byte[] fileNameBytes = new byte[] {};

			if (stFileName == null || stFileName.equals("")) {
			} else {
				fileNameBytes = HexString.hexToBuffer(stFileName);
				lc = (byte) fileNameBytes.length;
				int encInputLen = fileNameBytes.length;
				if (encInputLen > 0xF9) {
					Log.e(TAG, "The fileNameBytes Length <"
							+ fileNameBytes.length + "> Exceeded " + 0xF9
							+ "(0x" + Integer.toHexString(0xF9).toUpperCase()
							+ ") bytes ");
					return SC_Lc_Length_EXCEEDED;
				}
			}
			switch (iFileType) {
			case SC_MASTER_FILE:
				return sendApdu(deactivateFileIns, (byte) 0x00, (byte) 0x04,
						lc, fileNameBytes, (byte) 0x00, out, in, response);
			case SC_DEDICATED_FILE_NAME:
				return sendApdu(deactivateFileIns, (byte) 0x04, (byte) 0x04,
						lc, fileNameBytes, (byte) 0x00, out, in, response);
			case SC_DEDICATED_FILE_ID:
				return sendApdu(deactivateFileIns, (byte) 0x00, (byte) 0x04,
						lc, fileNameBytes, (byte) 0x00, out, in, response);
			case SC_ELEMENTARY_FILE_ID:
				return sendApdu(deactivateFileIns, (byte) 0x02, (byte) 0x04,
						lc, fileNameBytes, (byte) 0x00, out, in, response);
			default:
				return PARAM_ERROR;
			}
		} catch (NumberFormatException e) {
			return PARAM_ERROR;
		}
	}

	/**
	 * Starts a new FlushThread and schedules the flush task to run once after flushDelay. Any
	 * exception sets lastError to -3.
	 */
	private void startFlushThread() {
		try {
			this.flushThread = new FlushThread();
			this.flushThread.start();

			this.flushTimer = new Timer();
			this.flushTask = newFlushTask();
			this.flushTimer.schedule(this.flushTask, this.flushDelay);
			return;
		} catch (Exception e) {
			this.lastError = -3;
		}
	}

	/**
	 * Interrupts the drain thread, cancels the flush timer and sets flushDone. When flushThread is
	 * already null, as on the second of the two back-to-back calls in flushJunkData, interrupt()
	 * throws NullPointerException. The catch then sets lastError to -3 and skips the remaining
	 * steps.
	 */
	private void stopFlushThread() {
		try {
			this.flushThread.interrupt();

			this.flushThread = null;

			this.flushTimer.cancel();
			this.flushTask = null;
			this.flushTimer = null;

			this.flushThread = null;

			this.flushDone = true;
		} catch (Exception e) {
			this.lastError = -3;
		}
	}

	// Drains stale bytes from the input until the flush timer ends the thread
	private void flushJunkData() {
		try {
			if (help) {
				Log.i(TAG, "FlushJunkData");
			}
			this.flushDone = false;

			startFlushThread();
			do
				SystemClock.sleep(15L);
			while (!this.flushDone);

			stopFlushThread();
			stopFlushThread();
			SystemClock.sleep(70L);

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TimerTask newTimeoutTask() {
		return new SmartCardTimeoutTask(this);
	}

	private TimerTask newFlushTask() {
		return new SmartCardInterruptTask(this);
	}

	/**
	 * Searches statusCodes in order. A match at index i gives -2000 - i; for example, 0xA2 at
	 * index 14 gives -2014 (CARD_MALFUNCTION). An unknown byte leaves SC_FAILURE from the last
	 * pass. Status 0 would map to -2000, so callers test for 0 before using the result.
	 */
	private int statusToError(byte status) {
		int retval = 0;
		for (int i = 0; i < statusCodes.length; i++) {
			if (statusCodes[i] == status) {
				retval = -2000 - i;
				break;
			}
			retval = SC_FAILURE;
		}
		return retval;
	}

	/**
	 * Schedules one timeout task 10 seconds ahead on a new Timer, and must be paired with
	 * cancelTimeout, which stops that timer's thread. A failure to schedule sets lastError to 10.
	 */
	private void startTimeout() {
		try {
			if (help)
				Log.d(TAG, "Start the Timeout Timer");
			// Each SmartCard instance has its own timer, so cancelTimeout cancels this one's.
			timeoutTimer = new Timer();
			this.timeoutTask = newTimeoutTask();
			timeoutTimer.schedule(this.timeoutTask, 10000L);
		} catch (Exception e) {
			this.lastError = 10;
		}
	}

	/**
	 * Cancels the timer so its task cannot fire after the exchange. With no timer, the null
	 * dereference is caught and lastError becomes 10.
	 */
	private void cancelTimeout() {
		try {
			if (help)
				Log.d(TAG, "Cancel the Timeout Timer");
			timeoutTimer.cancel();
			this.timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception e) {
			this.lastError = 10;
		}
	}

	/**
	 * Frames a command for the primary reader as class byte, toggle, length, payload and an XOR
	 * checksum, then flips the toggle so consecutive frames alternate 0x00 and 0x40. A 256-byte
	 * input is cut to 255 bytes, and a longer input keeps only length & 0xFF bytes; for example,
	 * 300 becomes 44.
	 */
	private byte[] makePrimaryCommand(byte[] input) {
		int length = 0;
		byte[] firstTemp = null;
		int inputLength = input.length;
		int conversionLen = inputLength;
		if (conversionLen == 256) {
			conversionLen--;
		}
		length = conversionLen & 0xFF;
		if (help) {
			Log.d(TAG, "makeCmdFmtPri Gbp i/p" + " Size of Command : "
					+ length + ", ipLen: " + (inputLength) + ", crLen: "
					+ (conversionLen));
		}
		firstTemp = new byte[length + 4];
		firstTemp[0] = this.primaryClass;
		firstTemp[1] = this.primaryToggle;
		// Byte 2 is taken from the hex text of conversionLen, so 26 payload bytes give "1a" and
		// the byte 0x1A.
		firstTemp[2] = HexString.hexToBuffer(Integer
				.toHexString(conversionLen))[0];
		for (int i = 0; i < length; i++) {
			firstTemp[i + 3] = input[i];
		}
		// The checksum covers the first length + 3 bytes and fills the last slot of the array.
		byte[] secondTemp = appendChecksum(firstTemp, length + 3);
		if (this.primaryToggle == 0) {
			this.primaryToggle = 64;
		} else {
			this.primaryToggle = 0;
		}
		byte[] retval = new byte[length + 4];
		System.arraycopy(secondTemp, 0, retval, 0, length + 4);
		return retval;
	}

	/**
	 * Same framing for the secondary reader with its own class and toggle bytes, so the two
	 * sequences advance independently.
	 */
	private byte[] makeSecondaryCommand(byte[] input) {
		int length = 0;
		byte[] firstTemp = null;
		int inputLength = input.length;
		int conversionLen = inputLength;
		if (conversionLen == 256) {
			conversionLen--;
		}
		length = conversionLen & 0xFF;
		if (help) {
			Log.d(TAG, "makeCmdFmtSec Gbp i/p" + " Size of Command : "
					+ length + ", ipLen: " + (inputLength) + ", crLen: "
					+ (conversionLen));
		}
		firstTemp = new byte[length + 4];
		firstTemp[0] = this.secondaryClass;
		firstTemp[1] = this.secondaryToggle;
		firstTemp[2] = HexString.hexToBuffer(Integer
				.toHexString(conversionLen))[0];
		for (int i = 0; i < length; i++) {
			firstTemp[i + 3] = input[i];
		}
		byte[] secondTemp = appendChecksum(firstTemp, length + 3);
		if (this.secondaryToggle == 0) {
			this.secondaryToggle = (byte) 0x40;
		} else {
			this.secondaryToggle = 0;
		}
		byte[] retval = new byte[length + 4];
		System.arraycopy(secondTemp, 0, retval, 0, length + 4);
		return retval;
	}

	/**
	 * XORs data[0..len-1] and stores the result at data[len], changing and returning the same
	 * array. For 42 40 1A, 42^40 gives 02 and 02^1A gives 18.
	 */
	private static byte[] appendChecksum(byte[] data, int len) {
		byte X = 0;
		for (int i = 0; i < len; i++) {
			X = (byte) (X ^ data[i]);
		}
		data[len] = X;
		return data;
	}

	/**
	 * Sends the reader byte 0x11 framed for the current reader. Reply status 0 gives SC_SUCCESS;
	 * any other status gives its mapped error from statusToError.
	 */
	private int powerDown(OutputStream out, InputStream in) {
		byte[] cmd = HexString.hexToBuffer("11");
		byte[] rep = new byte[100];

		if (in == null || out == null)
			return SC_FAILURE;

		updateReaderMode();

		if (this.primaryReader)
			cmd = makePrimaryCommand(cmd);
		else if (this.secondaryReader)
			cmd = makeSecondaryCommand(cmd);
		else
			return NOT_IN_SMARTCARD_MODE;

		if (in == null || out == null)
			return SC_FAILURE;

		startTimeout();
		int len = transmit(cmd, (byte) 0x02, out, in, rep);

		cancelTimeout();

		if (len <= 0) {
			if (lastError == 6)
				return READ_TIME_OUT;
			return SC_FAILURE;
		}
		if (help) {
			Log.d(TAG, "Respose is: " + rep.length + "\n"
					+ HexString.bufferToHex(rep));
		}
		if (rep[3] == 0)
			return SC_SUCCESS;
		return statusToError(rep[3]);
	}

	/**
	 * Sends reader byte 0x17 and reads the card state from rep[4], ignoring the status byte at
	 * rep[3]. 0x00 means not inserted, 0x04 inserted but not powered, and 0x06 or 0x07 inserted
	 * and powered. 0xF8 gives CARD_CONSUMING_MORE_POWER, while 0xA2 or any other value gives
	 * CARD_MALFUNCTION.
	 */
	private int getCardStatus(OutputStream out, InputStream in) {

		byte[] cmd = HexString.hexToBuffer("17");
		byte[] rep = new byte[100];

		if (in == null || out == null)
			return PARAM_ERROR;

		updateReaderMode();

		if (this.primaryReader)
			cmd = makePrimaryCommand(cmd);
		else if (this.secondaryReader)
			cmd = makeSecondaryCommand(cmd);
		else
			return NOT_IN_SMARTCARD_MODE;

		startTimeout();
		int len = transmit(cmd, (byte) 0x05, out, in, rep);

		cancelTimeout();

		if (len <= 0) {
			if (lastError == 6)
				return READ_TIME_OUT;
			return SC_FAILURE;
		}
		if (help) {
			Log.d(TAG, "Respose is: " + rep.length + "\n"
					+ HexString.bufferToHex(rep));
		}
		byte status = rep[4];
		if (status == 0x00)
			return SC_NOT_INSERTED;
		else if (status == 0x04)
			return SC_INSERTED_BUT_NOT_POWERED;
		else if (status == 0x06 || status == 0x07)
			return SC_INSERTED_AND_POWERED;
		else if (status == (byte) 0xa2)
			return CARD_MALFUNCTION;
		else if (status == (byte) 0xf8)
			return CARD_CONSUMING_MORE_POWER;
		else
			return CARD_MALFUNCTION;
	}

	/**
	 * Called from updateReaderMode when Setup flag G asks for the primary sequence to restart.
	 */
	void resetPrimaryState() {
		primaryClass = 0x42;
		primaryToggle = 0x00;
	}

	/**
	 * Flag H counterpart for the secondary reader.
	 */
	void resetSecondaryState() {
		secondaryClass = 0x42;
		secondaryToggle = 0x00;
	}

	/**
	 * Every public entry point shares one gate sequence, starting with the activation check. Mode
	 * index 3 with the primary reader disabled, or index 4 with Setup flag J clear, returns
	 * SC_INACTIVE_PERIPHERAL. Streams are reloaded when feature flags E and G are both set, then
	 * checkDriverStatus runs. initReader runs when a reader switch is pending or the mode index is
	 * neither 3 nor 4, and any failure there returns SC_INACTIVE_PERIPHERAL, not SC_FAILURE.
	 */
	public int iSCActivateFile(int iSc_Type, String stFileName, byte[] stData) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
					.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int result = checkDriverStatus();
		if (result != 0)
			return result;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			result = initReader();
			if (result != 0)
				return SC_INACTIVE_PERIPHERAL;

		}
			// Only after every gate passes is the command built and sent; the builder's result is
			// returned unchanged.
			if (this.input != null && this.output != null) {
				result = activateFile(this.output, this.input, iSc_Type,
						stFileName, stData);
				return result;
			}

		return SC_FAILURE;
	}

	/**
	 * Runs the shared gates, then APPEND RECORD with the caller's p1, p2 and hex record.
	 */
	public int iSCAppendRecord(byte p1, byte p2, String stBinaryRecord,
			byte[] stDataReceived) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
					.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}

		int ret = checkDriverStatus();

		if (ret != 0)
			return ret;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;
		}

		if (this.input != null && this.output != null) {
			return appendRecord(this.output, this.input, p1, p2,
					stBinaryRecord, stDataReceived);
		}
		return SC_FAILURE;
	}

	/**
	 * Runs the shared gates, then CREATE FILE with the hex file details.
	 */
	public int iSCCreateFile(String stFileDetails, byte[] stDataReceived) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int status = checkDriverStatus();

		if (status != 0)
			return status;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;
		}

		if (this.input != null && this.output != null) {
			return createFile(this.output, this.input, stFileDetails,
					stDataReceived);
		}
		return SC_FAILURE;
	}

	/**
	 * Runs the shared gates, then DEACTIVATE FILE, with iSc_Type choosing P1.
	 */
	public int iSCDeactivateFile(int iSc_Type, String stFileName,
			byte[] stData) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}

		int result = checkDriverStatus();

		if (result != 0)
			return result;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			result = initReader();
			if (result != 0)
				return SC_INACTIVE_PERIPHERAL;

		}

		if ((this.input != null) && (this.output != null)) {
			result = deactivateFile(this.output, this.input, iSc_Type,
					stFileName, stData);
			return result;
		}

		return SC_FAILURE;
	}

	/**
	 * Runs the shared gates, then DELETE FILE, with iSc_Type choosing P1.
	 */
	public int iSCDeleteFile(int iSc_Type, String stFileName, byte[] response) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int retval = checkDriverStatus();

		if (retval != 0)
			return retval;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;
		}

		if (this.input != null && this.output != null) {
			return deleteFile(this.output, this.input, iSc_Type,
					stFileName, response);
		}
		return SC_FAILURE;
	}

	/**
	 * stStartOffset is hex-decoded and sent as the ERASE BINARY command data.
	 */
	public int iSCEraseBinary(boolean shortFileID, byte p1, byte p2,
			String stStartOffset, byte[] stData) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int ret = checkDriverStatus();

		if (ret != 0)
			return ret;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;

		}

		if (this.input != null && this.output != null) {
			ret = eraseBinary(this.output, this.input,
					shortFileID, p1, p2, stStartOffset, stData);
			return ret;
		}

		return SC_FAILURE;
	}

	/**
	 * Skips the activation check, so card status can be read without activation; the other gates
	 * still run before getCardStatus.
	 */
	public int iSCGetCardStatus() {
		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int retval = checkDriverStatus();

		if (retval != 0)
			return retval;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;

		}

		if (this.input != null && this.output != null) {
			return getCardStatus(this.output, this.input);
		}
		return SC_FAILURE;
	}

	/**
	 * Skips the activation check. A missing stream returns SC_FAILURE before the driver check
	 * runs.
	 */
	public int iSCPowerDown() {
		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		if ((this.input == null) || (this.output == null))
			return SC_FAILURE;
		int retval = checkDriverStatus();

		if (retval != 0) {
			return retval;
		}
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;

		}

		return powerDown(this.output, this.input);
	}

	/**
	 * Skips the activation check. checkDriverStatus runs before the peripheral-enable test, the
	 * reverse of the other entry points, so a license error is reported even for a disabled
	 * reader.
	 */
	public int iSCPowerUpCommand(byte cardType, byte[] stDataReceived) {
		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int ret = checkDriverStatus();
		if (ret != 0)
			return ret;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}

		}

		if ((this.input != null) && (this.output != null)) {
			ret = powerUp(this.output, this.input, cardType,
					stDataReceived);
			return ret;
		}

		return SC_FAILURE;
	}

	/**
	 * The lc argument reaches readBinary as the APDU's Le, the expected response length.
	 */
	public int iSCReadBinary(boolean bSfi, byte p1, byte p2, byte lc,
			byte[] stDataReceived) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}

		int retval = checkDriverStatus();
		if (retval != 0)
			return retval;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}

		if ((this.input != null) && (this.output != null)) {
			return readBinary(this.output, this.input, bSfi,
					p1, p2, lc, stDataReceived);
		}
		return SC_FAILURE;
	}

	/**
	 * lc likewise becomes the Le of READ RECORD.
	 */
	public int iSCReadRecord(byte p1, byte p2, byte lc, byte[] stDataReceived) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int retval = checkDriverStatus();

		if (retval != 0)
			return retval;

		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;
		}

		if ((this.input != null) && (this.output != null)) {
			return readRecord(this.output, this.input,
					p1, p2, lc, stDataReceived);
		}

		return SC_FAILURE;
	}

	/**
	 * Runs the shared gates, then SELECT, with iSc_Type choosing P1 as in selectFile.
	 */
	public int iSCSelectFile(int iSc_Type, String stFileName, byte[] stData) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int ret = checkDriverStatus();
		if (ret != 0)
			return ret;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;
		}

		if ((this.input != null) && (this.output != null)) {
			ret = selectFile(this.output, this.input,
					iSc_Type, stFileName, stData);
			return ret;
		}
		return SC_FAILURE;
	}

	/**
	 * Runs the shared gates, then UPDATE BINARY with the hex data.
	 */
	public int iSCUpdateBinary(boolean bSfi, byte p1, byte p2,
			String stBinaryData, byte[] stDataReceived) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;
		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int ret = checkDriverStatus();

		if (ret != 0)
			return ret;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;
		}

		if ((this.input != null) && (this.output != null)) {
			return updateBinary(this.output, this.input,
					bSfi, p1, p2, stBinaryData, stDataReceived);
		}

		return SC_FAILURE;
	}

	/**
	 * Runs the shared gates, then UPDATE RECORD with the hex record.
	 */
	public int iSCUpdateRecord(byte p1, byte p2, String stBinaryRecord,
			byte[] stDataReceived) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int ret = checkDriverStatus();

		if (ret != 0)
			return ret;

		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}

		if ((this.input != null) && (this.output != null)) {
			ret = updateRecord(this.output, this.input,
					p1, p2, stBinaryRecord, stDataReceived);
			return ret;
		}

		return SC_FAILURE;
	}

	/**
	 * For short file IDs this sets bit 7 of p1 with OR, where the other binary builders subtract
	 * 0x80. The compound assignment narrows back to a byte, so 0x05 becomes 0x85 and 0x85 stays
	 * 0x85.
	 */
	public int iSCWriteBinary(boolean bIsSFI, byte p1, byte p2,
			String stBinaryData, byte[] stDataReceived) {
		if (bIsSFI) {
			p1 |= 0xFFFFFF80;
		}
		return iSCWriteBinary(p1, p2, stBinaryData, stDataReceived);
	}

	/**
	 * Runs the shared gates, then WRITE BINARY with Le 0x00.
	 */
	public int iSCWriteBinary(byte p1, byte p2, String stBinaryData,
			byte[] response) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;
		if (setup.isFeatureFlagE() && setup.isFeatureFlagG()) {
			reinitStreams();
		}

		int retval = checkDriverStatus();
		if (retval != 0)
			return retval;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;
		}

		if ((this.input != null) && (this.output != null)) {
			return writeBinary(this.output, this.input,
					p1, p2, stBinaryData, response);
		}

		return SC_FAILURE;
	}

	/**
	 * Runs the shared gates, then WRITE RECORD. The final -3 equals SC_FAILURE.
	 */
	public int iSCWriteRecord(byte p1, byte p2, String stBinaryRecord,
			byte[] stDataReceived) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}

		int ret = checkDriverStatus();

		if (ret != 0)
			return ret;
		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;

		}

		if ((this.input != null) && (this.output != null)) {
			ret = writeRecord(this.output, this.input,
					p1, p2, stBinaryRecord, stDataReceived);
			return ret;
		}

		return -3;
	}

	/**
	 * Chooses the reader that initReader will switch to: -32 (SC_PrimarySCReader) or -33
	 * (SC_SecondarySCReader), each only if Setup reports it enabled; any other value is
	 * PARAM_ERROR. No command is sent here. pendingSelect makes the next public command run
	 * initReader, and updateReaderMode can still override the choice from Setup's flags when
	 * frames are built.
	 */
	public int iSelectSCReader(int peripheral) {
		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}
		int ret = checkDriverStatus();

		if (ret != 0)
			return ret;
		switch (peripheral) {
		case -32:
			if (!setup.isPrimarySmartCardEnabled())
				return SC_INACTIVE_PERIPHERAL;
			this.primaryReader = true;
			this.secondaryReader = false;
			break;
		case -33:
			if (!setup.isSecondarySmartCardEnabled())
				return SC_INACTIVE_PERIPHERAL;
			this.primaryReader = false;
			this.secondaryReader = true;
			break;
		default:
			return PARAM_ERROR;
		}
		this.pendingSelect = true;

		return SC_SUCCESS;
	}

	/**
	 * Sends a caller-built APDU given as hex, after the shared gates. The result is a byte count,
	 * the count from a GET RESPONSE follow-up, or an error from sendApduString.
	 */
	public int iSendReceiveApduCommand(String apduCommand, byte[] response) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;
		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}

		int ret = checkDriverStatus();

		if (ret != 0)
			return ret;

		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0)
				return SC_INACTIVE_PERIPHERAL;

		}

		if ((this.input != null) && (this.output != null)) {
			ret = sendApduString(this.output, this.input,
					apduCommand, response);
			return ret;
		}

		return SC_FAILURE;
	}

	/**
	 * Accepts only SC_ISO_MODE (21) or SC_EMV_MODE (22), sending reader command 17 00 47 or 17 00
	 * 45 through sendRawCommand. Any other value returns PARAM_ERROR, but only after the gates and
	 * any reader init have run.
	 */
	public int iSetOperatingMode(int mode) {
		if (!setup.isActivationGranted())
			return SC_DEMO_VERSION;

		if (((setup.getModeIndex() == 0x03) && (!setup
				.isPrimarySmartCardEnabled()))
				|| ((setup.getModeIndex() == 0x04) && (!setup
						.isFlagJ())))
			return SC_INACTIVE_PERIPHERAL;

		if ((setup.isFeatureFlagE() && setup.isFeatureFlagG())) {
			reinitStreams();
		}

		int retval = checkDriverStatus();

		if (retval != 0)
			return retval;

		if ((this.pendingSelect)
				|| ((setup.getModeIndex() != 0x03) && (setup
						.getModeIndex() != 0x04))) {
			int r = initReader();
			if (r != 0) {
				return SC_INACTIVE_PERIPHERAL;
			}
		}
		if ((this.input != null) && (this.output != null)) {
			String command = "";
			if ((mode == 21) || (mode == 22)) {
				byte[] stDataReceived = new byte[270];
				if (mode == 21)
					command = "170047";
				else if (mode == 22) {
					command = "170045";
				}
				retval = sendRawCommand(this.output, this.input,
						command, stDataReceived);
				// Results below 1, including every negative error code, are returned as they are.
				if (retval < 1) {
					return retval;
				}
				if (help) {
					Log.d(TAG, "Resp: "
							+ HexString.bufferToHex(stDataReceived, 0, 1));
				}
				String executedMode = HexString.bufferToHex(
						stDataReceived, 0, 1);
				// Success means the first reply byte echoes 47 or 45; either one is accepted,
				// whichever mode was requested.
				if ((executedMode.equals("47"))
						|| (executedMode.equals("45"))) {
					if (help) {
						Log.d(TAG, "Resp:.......... " + executedMode);
					}
					retval = 0;
				} else {
					retval = SC_FAILURE;
				}
				return retval;
			}

			return PARAM_ERROR;
		}

		return SC_FAILURE;
	}

	/**
	 * Drain loop started by startFlushThread. It polls this.input about every 10 ms and discards
	 * whatever is available until it sees flushDone. SystemClock.sleep ignores interrupts, so
	 * stopFlushThread's interrupt() does not wake it, and it normally ends through the flushDone
	 * check. An exception from the stream also sets flushDone, which ends flushJunkData's wait.
	 */
	class FlushThread extends Thread {
		private FlushThread() {
			super();
		}

		@Override
		public void run() {
			try {
				while (true) {
					int avail = 0;
					synchronized (input) {
						avail = input.available();
					}
					SystemClock.sleep(10L);

					if ((avail != 0) || (flushDone)) {
						SystemClock.sleep(15L);
						if (flushDone) {
							break;
						}
						// flushDone is checked again so bytes are not taken once the flush has
						// ended.
						if ((avail > 0) && (!(flushDone))) {
							byte[] junk = new byte[avail];
							input.read(junk);
						}
						SystemClock.sleep(15L);
					}
				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				flushDone = true;

				e.printStackTrace();
			}
			super.run();
		}
	}
}
