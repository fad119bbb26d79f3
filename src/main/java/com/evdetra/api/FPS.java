/*
 * Drives a fingerprint sensor over a pair of byte streams. Each public call first checks
 * activation, the device and the licence through Setup and switches Setup to mode index 2 when
 * needed. It then builds a framed command: a sequence byte, the payload, a table-driven CRC and
 * byte escaping, wrapped in STX, a type byte and a closing 1B 03. The reply is read frame by
 * frame, and each frame is checked against its CRC and answered with a 'b' frame when it passes or
 * a 'd' frame when it fails. Before every command, flushJunkData runs a drain thread for a short
 * period to discard pending input. Parsed results stay in fields such as returnCode, currentMode,
 * fpTemplate, templateResponse and imageBuffer, which bGetMinutiaeData, bGetImageData and
 * iGetReturnCode read afterwards; the static ones, including the sequence counter and the command
 * arrays, are shared by all instances.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Only checkDevice and the position, quality and async-flag accessors take the object lock, so two
 * captures started from different threads on one instance are not serialized by this class.
 */
public class FPS {

	/**
	 * Static, so one session timer is shared by all instances; startTimer replaces it, and
	 * cancelTimer, run by TimeoutTask when the delay expires, cancels it and sets it to null.
	 */
	private static Timer sessionTimer;

	private TimerTask timerTask;

	/**
	 * Created anew by each startPolling call. The task fires once after pollDelay and ends the
	 * drain that flushJunkData waits on; stopPolling cancels the timer and drops the references.
	 */
	private Timer pollTimer;
	private TimerTask pollTask;
	/**
	 * Background thread that discards incoming bytes while flushJunkData runs; it is null outside
	 * a flush.
	 */
	StreamDrainer drainThread;

	private static final String TAG = "Prowess SDK 1.1.9FPS";

	/**
	 * Read once from Setup.help when this class is initialised, so later changes to Setup.help do
	 * not reach it; every Log call in this class is guarded by it.
	 */
	static volatile boolean help = Setup.help;

	static volatile boolean asyncReady;

	/**
	 * Status of the last operation, read by iGetReturnCode. Public methods shadow it with a local
	 * of the same name and copy failures into this field explicitly. The image-capture entry
	 * points return their preamble failures without storing them here.
	 */
	int returnCode = 0;

	private InputStream input;
	private OutputStream output;

	/**
	 * Volatile because three threads touch it: flushJunkData spins until it is true, PollTask sets
	 * it after pollDelay, and StreamDrainer reads it to stop, or sets it itself when reading
	 * throws.
	 */
	volatile boolean stopped = false;

	Setup gSetup;

	private static final int NO_ERROR = 0;

	/**
	 * Success is -5, not 0, so callers of checkDevice compare with SUCCESS, while 0 (NO_ERROR) is
	 * the no-match result of sendVerifyMatch.
	 */
	public static final int SUCCESS = -5;

	public static final int FAILURE = -1;

	/**
	 * The image helpers return literal -1, -2 and -3, which coincide with FAILURE, TIME_OUT and
	 * PARAMETER_ERROR.
	 */
	public static final int TIME_OUT = -2;

	public static final int PARAMETER_ERROR = -3;

	public static final int FPS_ILLEGAL_LIBRARY = -50;

	public static final int FPS_DEMO_VERSION = -51;

	public static final int FPS_INACTIVE_PERIPHERAL = -52;

	public static final int FPS_INVALID_DEVICE_ID = -53;

	public static final int INVALID_OPERATION = -8;

	/**
	 * Public placement codes; iGetCurrentFingerPosition returns the raw position byte taken from
	 * the device frames, not a value mapped onto these constants.
	 */
	public static final int NO_FINGER = 0;
	public static final int MOVE_FINGER_UP = 1;
	public static final int MOVE_FINGER_DOWN = 2;
	public static final int MOVE_FINGER_LEFT = 3;
	public static final int MOVE_FINGER_RIGHT = 4;
	public static final int PRESS_FINGER_HARDER = 5;
	public static final int LATENT = 6;
	public static final int REMOVE_FINGER = 7;
	public static final int FINGER_OK = 8;

	/**
	 * Stored by enrollTemplate when byte 3 of the reply is 0xFA, or when the finger number is
	 * neither 0 nor 1.
	 */
	public static final int ENROLL_FAILED = -13;

	/**
	 * Public result when sendVerifyMatch returns 0, which happens on a reply without a match or on
	 * a status-5 reply that carries no timeout marker.
	 */
	public static final int VERIFYMATCH_INVALID_RESPONSE = -7;

	/**
	 * Static counter shared by every instance. Each outgoing command carries it, and checkAck
	 * compares it with the echoed sequence and increments it; sendVerifyMatch also increments it
	 * after each non-final chunk. As a byte it wraps from 127 to -128.
	 */
	private static byte sequenceNumber = 0x01;

	private static final byte STX = 0x02;

	private static final byte ETX = 0x03;

	/**
	 * Escape byte: escapeData puts it before 0x11, 0x13 and 0x1B, and a DLE followed by ETX closes
	 * every frame.
	 */
	private static final byte DLE = 0x1B;

	/**
	 * Second byte of an acknowledgement; the code compares it as the literal -30, which is this
	 * value read as a signed byte.
	 */
	private static final byte ACK_CODE = (byte) 0xE2;

	private static final byte NAK_CODE = (byte) 0xE4;

	/**
	 * Type byte of the single-frame commands built by wrapCommand; sendVerifyMatch and
	 * buildVerifyCommand write the same value as the literal 97.
	 */
	private static final byte COMMAND_CODE_A = 'a';

	/**
	 * Reply frames of this type go through processPacket in every receive loop, and
	 * receiveImageResponse restarts imageBuffer when one arrives.
	 */
	private static final byte DATA_PACKET_TYPE = (byte) 0xC1;

	/**
	 * A frame of type RESPONSE_TYPE_A or RESPONSE_TYPE_B is the last of a reply, unless its
	 * command byte is END_CODE; see hasNextPacket.
	 */
	private static final byte RESPONSE_TYPE_A = (byte) 0xA1;

	private static final byte RESPONSE_TYPE_B = (byte) 0xE1;

	/**
	 * When a reply's command byte equals this, the receive loops keep reading whatever the frame
	 * type; receiveWsqResponse and receiveMultiPacket also drop that frame's payload.
	 */
	private static final byte END_CODE = 'q';

	/**
	 * Payload size that processPacket reads from bytes 1 and 2 of a data payload, low byte first;
	 * it starts at 2 and feeds the totalPackets estimate.
	 */
	private int totalSize = 2;

	/**
	 * Progress counters shared across instances. totalPackets is totalSize / 1024 + 1, so 2500
	 * bytes gives 3, and currentPacket is the running count of frames in the current reply.
	 */
	private static int totalPackets;

	private static int currentPacket;

	/**
	 * Raw, still-escaped frame that receiveImageResponse parses after its loop; it is null after a
	 * failed receive.
	 */
	private byte[] lastResponse = null;

	/**
	 * Static template bytes cut from the latest data payload by processPacket; bGetMinutiaeData
	 * returns this very array in the image modes. It is set to an empty array before each image
	 * capture and to null after a failed receive.
	 */
	private static byte[] fpTemplate;

	/**
	 * Payload of the last non-data frame kept by receiveWsqResponse. The template-capture and
	 * verify paths return it, and bGetMinutiaeData strips its first 12 bytes in Template_Mode. It
	 * is not cleared between calls.
	 */
	private byte[] templateResponse = null;

	/**
	 * Result of the most recent send helper; null when the last packet was not acknowledged.
	 */
	private byte[] packetResponse;

	/**
	 * Consecutive CRC failures in the current reply. Each receive loop resets it at the start and
	 * after every good frame; after three retries the bad frame is acknowledged instead of being
	 * requested again.
	 */
	private static int crcRetryCount;

	private int count = 0;

	/**
	 * Image bytes of the last capture, returned by bGetImageData. It stays null until the first
	 * image receive, so a bGetImageData call before any capture ends in that method's catch with
	 * FAILURE.
	 */
	private ByteBuffer imageBuffer = null;

	private enum CaptureMode {
		INVALID_MODE, Template_Mode, Compresed_Mode, Uncompressed_Mode, Wsq_Mode
	}

	/**
	 * Chooses what bGetMinutiaeData returns. The capture helpers set it before sending, because
	 * receiveImageResponse calls bGetMinutiaeData while it parses the reply.
	 */
	private CaptureMode currentMode = CaptureMode.INVALID_MODE;

	private byte qualityByte = 0;

	/**
	 * Finger quality in percent. The receive loops scale the raw status byte into 0..100, so 0x80
	 * gives 128 / 255 * 100 = 50, while processPacket overwrites it with the unscaled signed byte
	 * 26 of the template.
	 */
	private int qualityPercent = 0;

	/**
	 * Raw position byte from the last frame whose byte 7 was 0x01.
	 */
	private byte fingerPosition;

	/**
	 * Set to true by vSetAsyncInstance and cleared by every receive loop when it ends;
	 * iGetCurrentFingerPosition reports a position only while it is true.
	 */
	boolean asyncDataReady = false;

	private static boolean compressedMode;

	/**
	 * When true, receiveImageResponse replaces the first 10 bytes of a WSQ image with a fixed
	 * header; set by the iGetFingerImageCompressedWSQ overloads.
	 */
	private static boolean wsqheader;

	/**
	 * How long, in milliseconds, flushJunkData lets StreamDrainer discard input before PollTask
	 * stops it.
	 */
	private long pollDelay = 200L;

	// template capture parameters; byte 4 holds the timeout, byte 7 the finger mode
	private static byte[] templateCommand = { 0x21, 0x13, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xFF, 0x34, 0x04, 0x00,
			(byte) 0xC1, 0x00, 0x00, 0x00, 0x38, 0x01, 0x00, 0x6E };

	// image capture parameters; byte 4 holds the timeout, byte 7 the finger
	// mode, bytes 22 and 23 the image format
	private static byte[] imageCommand = { 0x21, 0x1C, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x01, 0x01, 0x00, (byte) 0xFF, 0x38, 0x01, 0x00, 0x6E, 0x3D,
			0x06, 0x00, 0x00, 0x3E, 0x02, 0x00, 0x3C, 0x00, 0x34, 0x04, 0x00,
			(byte) 0xC1, 0x00, 0x00, 0x00 };

	/**
	 * Lookup table indexed by a value in 0..255, the low CRC byte XOR the data byte; computeCrc
	 * takes the next high CRC byte from it.
	 */
	private static final byte[] crcHighTable = { (byte) 0x00, (byte) 0x21,
			(byte) 0x42, (byte) 0x63, (byte) 0x84, (byte) 0xA5, (byte) 0xC6,
			(byte) 0xE7, (byte) 0x08, (byte) 0x29, (byte) 0x4A, (byte) 0x6B,
			(byte) 0x8C, (byte) 0xAD, (byte) 0xCE, (byte) 0xEF, (byte) 0x31,
			(byte) 0x10, (byte) 0x73, (byte) 0x52, (byte) 0xB5, (byte) 0x94,
			(byte) 0xF7, (byte) 0xD6, (byte) 0x39, (byte) 0x18, (byte) 0x7B,
			(byte) 0x5A, (byte) 0xBD, (byte) 0x9C, (byte) 0xFF, (byte) 0xDE,
			(byte) 0x62, (byte) 0x43, (byte) 0x20, (byte) 0x01, (byte) 0xE6,
			(byte) 0xC7, (byte) 0xA4, (byte) 0x85, (byte) 0x6A, (byte) 0x4B,
			(byte) 0x28, (byte) 0x09, (byte) 0xEE, (byte) 0xCF, (byte) 0xAC,
			(byte) 0x8D, (byte) 0x53, (byte) 0x72, (byte) 0x11, (byte) 0x30,
			(byte) 0xD7, (byte) 0xF6, (byte) 0x95, (byte) 0xB4, (byte) 0x5B,
			(byte) 0x7A, (byte) 0x19, (byte) 0x38, (byte) 0xDF, (byte) 0xFE,
			(byte) 0x9D, (byte) 0xBC, (byte) 0xC4, (byte) 0xE5, (byte) 0x86,
			(byte) 0xA7, (byte) 0x40, (byte) 0x61, (byte) 0x02, (byte) 0x23,
			(byte) 0xCC, (byte) 0xED, (byte) 0x8E, (byte) 0xAF, (byte) 0x48,
			(byte) 0x69, (byte) 0x0A, (byte) 0x2B, (byte) 0xF5, (byte) 0xD4,
			(byte) 0xB7, (byte) 0x96, (byte) 0x71, (byte) 0x50, (byte) 0x33,
			(byte) 0x12, (byte) 0xFD, (byte) 0xDC, (byte) 0xBF, (byte) 0x9E,
			(byte) 0x79, (byte) 0x58, (byte) 0x3B, (byte) 0x1A, (byte) 0xA6,
			(byte) 0x87, (byte) 0xE4, (byte) 0xC5, (byte) 0x22, (byte) 0x03,
			(byte) 0x60, (byte) 0x41, (byte) 0xAE, (byte) 0x8F, (byte) 0xEC,
			(byte) 0xCD, (byte) 0x2A, (byte) 0x0B, (byte) 0x68, (byte) 0x49,
			(byte) 0x97, (byte) 0xB6, (byte) 0xD5, (byte) 0xF4, (byte) 0x13,
			(byte) 0x32, (byte) 0x51, (byte) 0x70, (byte) 0x9F, (byte) 0xBE,
			(byte) 0xDD, (byte) 0xFC, (byte) 0x1B, (byte) 0x3A, (byte) 0x59,
			(byte) 0x78, (byte) 0x88, (byte) 0xA9, (byte) 0xCA, (byte) 0xEB,
			(byte) 0x0C, (byte) 0x2D, (byte) 0x4E, (byte) 0x6F, (byte) 0x80,
			(byte) 0xA1, (byte) 0xC2, (byte) 0xE3, (byte) 0x04, (byte) 0x25,
			(byte) 0x46, (byte) 0x67, (byte) 0xB9, (byte) 0x98, (byte) 0xFB,
			(byte) 0xDA, (byte) 0x3D, (byte) 0x1C, (byte) 0x7F, (byte) 0x5E,
			(byte) 0xB1, (byte) 0x90, (byte) 0xF3, (byte) 0xD2, (byte) 0x35,
			(byte) 0x14, (byte) 0x77, (byte) 0x56, (byte) 0xEA, (byte) 0xCB,
			(byte) 0xA8, (byte) 0x89, (byte) 0x6E, (byte) 0x4F, (byte) 0x2C,
			(byte) 0x0D, (byte) 0xE2, (byte) 0xC3, (byte) 0xA0, (byte) 0x81,
			(byte) 0x66, (byte) 0x47, (byte) 0x24, (byte) 0x05, (byte) 0xDB,
			(byte) 0xFA, (byte) 0x99, (byte) 0xB8, (byte) 0x5F, (byte) 0x7E,
			(byte) 0x1D, (byte) 0x3C, (byte) 0xD3, (byte) 0xF2, (byte) 0x91,
			(byte) 0xB0, (byte) 0x57, (byte) 0x76, (byte) 0x15, (byte) 0x34,
			(byte) 0x4C, (byte) 0x6D, (byte) 0x0E, (byte) 0x2F, (byte) 0xC8,
			(byte) 0xE9, (byte) 0x8A, (byte) 0xAB, (byte) 0x44, (byte) 0x65,
			(byte) 0x06, (byte) 0x27, (byte) 0xC0, (byte) 0xE1, (byte) 0x82,
			(byte) 0xA3, (byte) 0x7D, (byte) 0x5C, (byte) 0x3F, (byte) 0x1E,
			(byte) 0xF9, (byte) 0xD8, (byte) 0xBB, (byte) 0x9A, (byte) 0x75,
			(byte) 0x54, (byte) 0x37, (byte) 0x16, (byte) 0xF1, (byte) 0xD0,
			(byte) 0xB3, (byte) 0x92, (byte) 0x2E, (byte) 0x0F, (byte) 0x6C,
			(byte) 0x4D, (byte) 0xAA, (byte) 0x8B, (byte) 0xE8, (byte) 0xC9,
			(byte) 0x26, (byte) 0x07, (byte) 0x64, (byte) 0x45, (byte) 0xA2,
			(byte) 0x83, (byte) 0xE0, (byte) 0xC1, (byte) 0x1F, (byte) 0x3E,
			(byte) 0x5D, (byte) 0x7C, (byte) 0x9B, (byte) 0xBA, (byte) 0xD9,
			(byte) 0xF8, (byte) 0x17, (byte) 0x36, (byte) 0x55, (byte) 0x74,
			(byte) 0x93, (byte) 0xB2, (byte) 0xD1, (byte) 0xF0 };

	/**
	 * Companion table: its entry at the same index, XORed with the old high byte, becomes the new
	 * low CRC byte.
	 */
	private static final byte[] crcLowTable = { (byte) 0x00, (byte) 0x10,
			(byte) 0x20, (byte) 0x30, (byte) 0x40, (byte) 0x50, (byte) 0x60,
			(byte) 0x70, (byte) 0x81, (byte) 0x91, (byte) 0xA1, (byte) 0xB1,
			(byte) 0xC1, (byte) 0xD1, (byte) 0xE1, (byte) 0xF1, (byte) 0x12,
			(byte) 0x02, (byte) 0x32, (byte) 0x22, (byte) 0x52, (byte) 0x42,
			(byte) 0x72, (byte) 0x62, (byte) 0x93, (byte) 0x83, (byte) 0xB3,
			(byte) 0xA3, (byte) 0xD3, (byte) 0xC3, (byte) 0xF3, (byte) 0xE3,
			(byte) 0x24, (byte) 0x34, (byte) 0x04, (byte) 0x14, (byte) 0x64,
			(byte) 0x74, (byte) 0x44, (byte) 0x54, (byte) 0xA5, (byte) 0xB5,
			(byte) 0x85, (byte) 0x95, (byte) 0xE5, (byte) 0xF5, (byte) 0xC5,
			(byte) 0xD5, (byte) 0x36, (byte) 0x26, (byte) 0x16, (byte) 0x06,
			(byte) 0x76, (byte) 0x66, (byte) 0x56, (byte) 0x46, (byte) 0xB7,
			(byte) 0xA7, (byte) 0x97, (byte) 0x87, (byte) 0xF7, (byte) 0xE7,
			(byte) 0xD7, (byte) 0xC7, (byte) 0x48, (byte) 0x58, (byte) 0x68,
			(byte) 0x78, (byte) 0x08, (byte) 0x18, (byte) 0x28, (byte) 0x38,
			(byte) 0xC9, (byte) 0xD9, (byte) 0xE9, (byte) 0xF9, (byte) 0x89,
			(byte) 0x99, (byte) 0xA9, (byte) 0xB9, (byte) 0x5A, (byte) 0x4A,
			(byte) 0x7A, (byte) 0x6A, (byte) 0x1A, (byte) 0x0A, (byte) 0x3A,
			(byte) 0x2A, (byte) 0xDB, (byte) 0xCB, (byte) 0xFB, (byte) 0xEB,
			(byte) 0x9B, (byte) 0x8B, (byte) 0xBB, (byte) 0xAB, (byte) 0x6C,
			(byte) 0x7C, (byte) 0x4C, (byte) 0x5C, (byte) 0x2C, (byte) 0x3C,
			(byte) 0x0C, (byte) 0x1C, (byte) 0xED, (byte) 0xFD, (byte) 0xCD,
			(byte) 0xDD, (byte) 0xAD, (byte) 0xBD, (byte) 0x8D, (byte) 0x9D,
			(byte) 0x7E, (byte) 0x6E, (byte) 0x5E, (byte) 0x4E, (byte) 0x3E,
			(byte) 0x2E, (byte) 0x1E, (byte) 0x0E, (byte) 0xFF, (byte) 0xEF,
			(byte) 0xDF, (byte) 0xCF, (byte) 0xBF, (byte) 0xAF, (byte) 0x9F,
			(byte) 0x8F, (byte) 0x91, (byte) 0x81, (byte) 0xB1, (byte) 0xA1,
			(byte) 0xD1, (byte) 0xC1, (byte) 0xF1, (byte) 0xE1, (byte) 0x10,
			(byte) 0x00, (byte) 0x30, (byte) 0x20, (byte) 0x50, (byte) 0x40,
			(byte) 0x70, (byte) 0x60, (byte) 0x83, (byte) 0x93, (byte) 0xA3,
			(byte) 0xB3, (byte) 0xC3, (byte) 0xD3, (byte) 0xE3, (byte) 0xF3,
			(byte) 0x02, (byte) 0x12, (byte) 0x22, (byte) 0x32, (byte) 0x42,
			(byte) 0x52, (byte) 0x62, (byte) 0x72, (byte) 0xB5, (byte) 0xA5,
			(byte) 0x95, (byte) 0x85, (byte) 0xF5, (byte) 0xE5, (byte) 0xD5,
			(byte) 0xC5, (byte) 0x34, (byte) 0x24, (byte) 0x14, (byte) 0x04,
			(byte) 0x74, (byte) 0x64, (byte) 0x54, (byte) 0x44, (byte) 0xA7,
			(byte) 0xB7, (byte) 0x87, (byte) 0x97, (byte) 0xE7, (byte) 0xF7,
			(byte) 0xC7, (byte) 0xD7, (byte) 0x26, (byte) 0x36, (byte) 0x06,
			(byte) 0x16, (byte) 0x66, (byte) 0x76, (byte) 0x46, (byte) 0x56,
			(byte) 0xD9, (byte) 0xC9, (byte) 0xF9, (byte) 0xE9, (byte) 0x99,
			(byte) 0x89, (byte) 0xB9, (byte) 0xA9, (byte) 0x58, (byte) 0x48,
			(byte) 0x78, (byte) 0x68, (byte) 0x18, (byte) 0x08, (byte) 0x38,
			(byte) 0x28, (byte) 0xCB, (byte) 0xDB, (byte) 0xEB, (byte) 0xFB,
			(byte) 0x8B, (byte) 0x9B, (byte) 0xAB, (byte) 0xBB, (byte) 0x4A,
			(byte) 0x5A, (byte) 0x6A, (byte) 0x7A, (byte) 0x0A, (byte) 0x1A,
			(byte) 0x2A, (byte) 0x3A, (byte) 0xFD, (byte) 0xED, (byte) 0xDD,
			(byte) 0xCD, (byte) 0xBD, (byte) 0xAD, (byte) 0x9D, (byte) 0x8D,
			(byte) 0x7C, (byte) 0x6C, (byte) 0x5C, (byte) 0x4C, (byte) 0x3C,
			(byte) 0x2C, (byte) 0x1C, (byte) 0x0C, (byte) 0xEF, (byte) 0xFF,
			(byte) 0xCF, (byte) 0xDF, (byte) 0xAF, (byte) 0xBF, (byte) 0x8F,
			(byte) 0x9F, (byte) 0x6E, (byte) 0x7E, (byte) 0x4E, (byte) 0x5E,
			(byte) 0x2E, (byte) 0x3E, (byte) 0x0E, (byte) 0x1E };

	/**
	 * Keeps the streams and Setup as given; reinitStreams can later replace the streams with the
	 * ones Setup holds.
	 */
	public FPS(Setup setup, OutputStream outputStream,
			InputStream inputStream) throws Exception {
		if (setup == null || outputStream == null
				|| inputStream == null) {
			throw new Exception("Null Parameters");
		}
		input = inputStream;
		output = outputStream;
		gSetup = setup;
	}

	/**
	 * Called at the start of every public operation. A disabled peripheral returns before anything
	 * else; past that check, Setup.resetPrinter runs with the streams on each call, before the
	 * licence decision.
	 */
	private int checkDevice() {
		synchronized (this) {

			if (!gSetup.isFpsEnabled()) {
				return FPS_INACTIVE_PERIPHERAL;
			}
			if (!gSetup.isLibraryLoaded()) {
				returnCode = FPS_ILLEGAL_LIBRARY;
			}

			gSetup.resetPrinter(output, input);
			// In device-list mode, a device that Setup already reports as initialised passes;
			// otherwise it is verified now and must answer 10.
			if (gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
				if (gSetup.isInitialized()) {
					return SUCCESS;
				}

				if (gSetup.verifyDevice(null, output, input) == 10) {
					return SUCCESS;
				}

				return FPS_INVALID_DEVICE_ID;
			}

			if (gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
				return SUCCESS;
			}

			if (gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
				return SUCCESS;
			}

			// Any licence mode other than the three handled above ends here as
			// FPS_ILLEGAL_LIBRARY.
			return FPS_ILLEGAL_LIBRARY;
		}
	}

	/**
	 * Table-driven 16-bit CRC over the whole array, starting from {0, 0}. Byte 0 of the result is
	 * written first into frames, and an empty array yields {0, 0}.
	 */
	private static byte[] computeCrc(byte[] frame) {
		byte[] crc = new byte[] { 0, 0 };

		for (int idx = 0; idx < frame.length; idx++) {
			// The mask keeps the index in 0..255: XOR on Java bytes sign-extends, so bytes
			// 0x80..0xFF would otherwise give negative indexes.
			short crcTmp = (short) ((crc[1] ^ frame[idx]) & 0xFF);
			crc[1] = (byte) (crcLowTable[crcTmp] ^ crc[0]);
			crc[0] = crcHighTable[crcTmp];
		}
		return crc;
	}

	// length of the data once every 0x11, 0x13 and 0x1B byte is escaped
	private static int countEscapes(byte[] data) {
		int length = data.length;
		for (int j = 0; j < data.length; j++) {
			byte value = data[j];
			// Example: {0x11, 0x20, 0x1B} has two such bytes, so the result is 5. This set must
			// stay identical to the cases in escapeData, which sizes its output by this count.
			if (value == 17 || value == 19 || value == 27) {
				length++;
			}
		}
		return length;
	}

	/**
	 * Escapes a lone sequence byte for the answer frames; 0x13, for example, becomes {0x1B, 0x14}.
	 */
	private static byte[] escapeByte(byte value) {
		byte[] single = { value };
		return escapeData(single);
	}

	/**
	 * Replaces 0x13 by 1B 14, 0x11 by 1B 12 and 0x1B by 1B 1B, so the escaped body holds no raw
	 * 0x11 or 0x13, and every 0x1B in it is followed by 0x14, 0x12 or 0x1B. Example: {0x05, 0x13}
	 * becomes {0x05, 0x1B, 0x14}.
	 */
	private static byte[] escapeData(byte[] srcArray) {
		byte[] escArray = new byte[countEscapes(srcArray)];

		try {
			int j = 0;
			for (int i = 0; i < srcArray.length; i++) {
				switch (srcArray[i]) {
				case 0x13: // '\023'
					escArray[j] = 27;
					j++;
					escArray[j] = 20;
					break;
				case 0x11: // '\021'
					escArray[j] = 27;
					j++;
					escArray[j] = 18;
					break;
				case 0x1B: // '\033'
					escArray[j] = 27;
					j++;
					escArray[j] = 27;
					break;
				default:
					escArray[j] = srcArray[i];
				}
				// Advances past the byte just written; for an escape pair, j moves twice.
				j++;
			}
		} catch (Exception ex) {
		}
		return escArray;
	}

	/**
	 * Inverse of escapeData. A 0x1B followed by any other byte is dropped together with that byte,
	 * which is how the closing 1B 03 disappears when a whole raw frame is passed in.
	 */
	private static byte[] unescapeData(byte[] srcArray) {
		ByteBuffer buff = new ByteBuffer();

		try {
			for (int i = 0; i < srcArray.length; i++) {
				if (srcArray[i] != 27) {
					buff.appendByte(srcArray[i]);
					continue;
				}

				// The pre-increment consumes the escaped byte. A 0x1B as the last byte runs past
				// the end, and the catch then returns what was collected so far.
				switch (srcArray[++i]) {
				case 0x14: // escaped '\023'
					buff.appendByte((byte) 0x13);
					break;

				case 0x12: // escaped '\021'
					buff.appendByte((byte) 0x11);
					break;

				case 0x1B: // '\033'
					buff.appendByte((byte) 0x1B);
					break;
				}
			}
		} catch (Exception e) {
			if (help) {
				Log.d(TAG, "Exception while unstuffing: " + e);
			}
		}
		return buff.getBuffer();
	}

	/**
	 * Sends STX, 'b' and the escaped sequence byte; the receive loops send it after a reply frame
	 * passes its CRC check, echoing that frame's own sequence byte.
	 */
	private void sendCommandFrame(byte sequence, OutputStream output,
			InputStream input) throws IOException {
		byte[] frame = buildCommandFrame(sequence);

		output.flush();
		output.write(frame);
	}

	/**
	 * Turns length into two bytes through its hex text. A single resulting byte is padded to a
	 * big-endian pair. With bigEndian false the pair is swapped to little-endian. For example, 0x1234
	 * gives {12, 34}, or {34, 12} when bigEndian is false, and 0x20 gives {00, 20}, or {20, 00}.
	 * Callers use only the first two bytes of the result.
	 */
	private static byte[] encodeLength(int length, boolean bigEndian) {
		byte[] byte1 = new byte[2];

		byte[] byte2 = HexString.hexToBuffer(Integer.toHexString(length));

		if (byte2.length == 1) {
			byte1[1] = byte2[0];
			byte2 = byte1;
		}

		if (!bigEndian) {
			byte byte3 = byte2[0];
			byte2[0] = byte2[1];
			byte2[1] = byte3;
		}

		return byte2;
	}

	/**
	 * Captures a compressed image into the caller's array. A finger count of 0 selects finger-mode
	 * byte 0x01 and 1 selects 0x03; any other count, or a timeout outside 0..120, gives
	 * PARAMETER_ERROR. On success the result is the length of fpTemplate as obtained through
	 * bGetMinutiaeData, not the image length, or returnCode when that array is empty.
	 */
	private int getCompressedImage(final OutputStream output,
			final InputStream input, byte[] image, final FpsConfig fps) {

		boolean fingerCountValid = false;

		byte[] response;
		if (help) {
			Log.d(TAG, "FP1 ");
		}
		compressedMode = true;

		if ((fps.getNoOfFinger() == 0) || (fps.getNoOfFinger() == 1)) {
			fingerCountValid = true;
			if (fps.getNoOfFinger() == 0) {
				imageCommand[7] = 0x01;
			} else {
				imageCommand[7] = 0x03;
			}
		}

		// The timeout goes into byte 4 of the shared static imageCommand, so it stays there for
		// later captures until it is overwritten.
		if (fingerCountValid == true && fps.getTimeOut() >= 0 && fps.getTimeOut() <= 120) {
			try {
				if (fps.getTimeOut() > 0) {
					// A timeout of 0 sends 0x00. Otherwise the config's timeout byte is sent.
					imageCommand[4] = fps.getTimeOut();
				} else {
					imageCommand[4] = 0x00;
				}
				// Set before sending because receiveImageResponse consults bGetMinutiaeData, which
				// switches on this mode, while it parses the reply.
				currentMode = CaptureMode.Compresed_Mode;
				response = sendCaptureCommand(output, input,
						CaptureMode.Compresed_Mode, (byte) 0x00);
				if (response == null) {
					if (help) {
						Log.e(TAG,
								"Exception occoured in l_getFpImage_new ");
					}
					imageBuffer = new ByteBuffer();
					currentMode = CaptureMode.INVALID_MODE;
					return -1;
				}
				if (help) {

					if (response != null && response.length > 7) {
						Log.d(
								TAG,
								"Resp l_getFpImage_new Data is :\n"
										+ HexString.bufferToHex(response,
												0, 7));
					}

				}
				// respcode6 is only logged; the timeout test uses bytes 4..6.
				String respcode6 = HexString.bufferToHex(response, 6, 1);
				if (help) {
					Log.d(TAG, "Check 1 resp6 : " + respcode6);
				}
				String respcode42 = HexString.bufferToHex(response, 4, 3);
				if (help) {
					Log.d(TAG, "Check 2 resp6 : " + respcode42);
				}
				// Bytes 4..6 equal to 05 00 FA are treated as a timeout. imageBuffer is emptied so
				// that bGetImageData cannot hand out an earlier image, and -2 is returned.
				if (respcode42.equalsIgnoreCase("0500FA")) {
					if (help) {
						Log.d(TAG,
								"Capture FPS with image compressed Timeout");
					}
					imageBuffer = new ByteBuffer();
					currentMode = CaptureMode.INVALID_MODE;
					return -2;
				}
				if (help) {
					Log.d(TAG,
							"Capture FPS with image compressed Success");
				}
				currentMode = CaptureMode.Compresed_Mode;
			} catch (Exception e) {
				if (help) {
					Log.d(TAG,
							"Exception occoured in iGetCmpImg ");
				}
				e.printStackTrace();
				currentMode = CaptureMode.INVALID_MODE;
				return -1;
			}

			try {
				if (help) {
					Log.d(TAG, "continuing frm here am in try 2 "
							+ response.length);
				}
				// The parsed response, which is the template bytes whenever bGetMinutiaeData
				// supplied them, is copied to the start of the caller's array; an array that is
				// too small raises an exception that becomes PARAMETER_ERROR.
				System.arraycopy(response, 0, image, 0, response.length);
			} catch (Exception e) {
				e.printStackTrace();
				if (help) {
					Log.d(TAG,
							"Parameter Error  ARRAY OUT BOUND");
				}
				return PARAMETER_ERROR;
			}
			if (help) {
				if (response != null && response.length > 10) {
					Log.d(
							TAG,
							" recv fps capture final data "
									+ HexString.bufferToHex(image, 0, 10));
				}
			}

			// This second bGetMinutiaeData call runs checkDevice and the mode check again before
			// returning fpTemplate for this mode.
			byte[] minutiae = bGetMinutiaeData();
			if ((minutiae != null) && (minutiae.length > 0)) {
				return minutiae.length;
			}
			return returnCode;

		}
		if (help) {
			Log.d(TAG,
					"Parameter error");
		}
		currentMode = CaptureMode.INVALID_MODE;
		return PARAMETER_ERROR;

	}

	/**
	 * Same flow as getCompressedImage, with a WSQ byte taken from width placed in imageCommand
	 * byte 23. widthDefault, or a width of 0, uses 15; any other width must lie in 2..255. For
	 * example, 20 is sent as 0x14, while 300 returns -3.
	 */
	private int getWsqImage(final OutputStream output,
			final InputStream input, byte[] image, final FpsConfig fps,
			int width, boolean widthDefault) {

		boolean fingerCountValid = false;
		byte b = 0;
		byte[] response;
		if (help) {
			Log.d(TAG, "FP1 ");
		}

		if (widthDefault == true) {
			width = 15;
		}

		if (width == 0) {
			width = 15;
		} else {
			if (width < 2 || width > 255) {
				if (help) {
					Log.e(TAG,
							"WSQ Invalid iCompressionRatio : "
									+ width);
				}
				imageBuffer = new ByteBuffer();
				currentMode = CaptureMode.INVALID_MODE;
				return -3;
			}
		}

		if ((fps.getNoOfFinger() == 0) || (fps.getNoOfFinger() == 1)) {
			fingerCountValid = true;
			if (fps.getNoOfFinger() == 0) {
				imageCommand[7] = 0x01;
			} else {
				imageCommand[7] = 0x03;
			}
		}

		if (fingerCountValid == true && fps.getTimeOut() >= 0 && fps.getTimeOut() <= 120) {
			try {
				if (fps.getTimeOut() > 0) {
					imageCommand[4] = fps.getTimeOut();
				} else {
					imageCommand[4] = 0x00;
				}
				// The mask keeps the low 8 bits; after the range check, this leaves the width
				// unchanged.
				b = ((byte) (width & 0xff));
				currentMode = CaptureMode.Wsq_Mode;
				// Wsq_Mode makes receiveImageResponse drop the first 24 bytes of the processed
				// data payload and, when wsqheader is set, rewrite the header.
				response = sendCaptureCommand(output, input,
						CaptureMode.Wsq_Mode, b);
				if (response == null) {
					if (help) {
						Log.e(TAG,
								"Exception occoured in l_getFpImage_new WSQ ");
					}
					imageBuffer = new ByteBuffer();
					currentMode = CaptureMode.INVALID_MODE;
					return -1;
				}
				if (help) {

					if (response != null && response.length > 7) {
						Log.d(
								TAG,
								"Resp l_getFpImage_new WSQ Data is :\n"
										+ HexString.bufferToHex(response,
												0, 7));
					}

				}
				String respcode6 = HexString.bufferToHex(response, 6, 1);
				if (help) {
					Log.d(TAG, "Check 1 resp6 : " + respcode6);
				}
				String respcode42 = HexString.bufferToHex(response, 4, 3);
				if (help) {
					Log.d(TAG, "Check 2 resp6 : " + respcode42);
				}
				if (respcode42.equalsIgnoreCase("0500FA")) {
					if (help) {
						Log.d(TAG,
								"Capture FPS with image compressed WSQ Timeout");
					}
					imageBuffer = new ByteBuffer();
					currentMode = CaptureMode.INVALID_MODE;
					return -2;
				}
				if (help) {
					Log.d(TAG,
							"Capture FPS with image compressed WSQ Success");
				}
				currentMode = CaptureMode.Wsq_Mode;
			} catch (Exception e) {
				if (help) {
					Log.d(TAG,
							"Exception occoured in iGetCmpImg WSQ ");
				}
				e.printStackTrace();
				currentMode = CaptureMode.INVALID_MODE;
				return -1;
			}

			try {
				if (help) {
					Log.d(TAG, "continuing frm here am in try 2 "
							+ response.length);
				}
				System.arraycopy(response, 0, image, 0, response.length);
			} catch (Exception e) {
				e.printStackTrace();
				if (help) {
					Log.d(TAG,
							"Parameter Error  ARRAY OUT BOUND");
				}
				return PARAMETER_ERROR;
			}

			if (help) {
				if (response != null && response.length > 10) {
					Log.d(
							TAG,
							" recv fps capture final data "
									+ HexString.bufferToHex(image, 0, 10));
				}
			}

			byte[] minutiae = bGetMinutiaeData();
			if ((minutiae != null) && (minutiae.length > 0)) {
				return minutiae.length;
			}
			return returnCode;

		}
		if (help) {
			Log.d(TAG, "Parameter error");
		}
		currentMode = CaptureMode.INVALID_MODE;
		return PARAMETER_ERROR;

	}

	/**
	 * Reads a 16-bit length from the two bytes at offset; bigEndian false means the low byte comes
	 * first. Example: bytes 0x2C, 0x01 read little-endian become the hex text 012C, which parses
	 * to 300.
	 */
	private static int readLength(byte[] data, int offset,
			boolean bigEndian) {
		byte[] lengthBytes = new byte[2];
		if (bigEndian) {
			lengthBytes[0] = data[offset];
			lengthBytes[1] = data[(offset + 1)];
		} else {
			lengthBytes[0] = data[(offset + 1)];
			lengthBytes[1] = data[offset];
		}

		return Integer.parseInt(HexString.bufferToHex(lengthBytes), 16);
	}

	/**
	 * Sends one probe template and 1 to 20 reference templates to the device for matching and
	 * decodes the answer. It returns a positive value on a match and 0 on no match or a status-5
	 * reply without timeout. Other results are -1 when a chunk is not acknowledged, -4 on a
	 * timeout marker, and -2 on bad counts or sizes, an unexpected reply or any exception.
	 */
	private int sendVerifyMatch(final byte[] template,
			final byte[][] remoteTemplates, int localVerifyCount,
			final OutputStream outputStream, final InputStream inputStream) {
		int result = 0;
		// Six-byte headers: the probe header goes before the probe and the reference header before
		// each reference; the two differ only in bytes 3 and 4.
		byte[] probeHeader = new byte[6];
		probeHeader[0] = 64;
		probeHeader[1] = 2;
		probeHeader[5] = 110;
		byte[] referenceHeader = new byte[6];
		referenceHeader[0] = 64;
		referenceHeader[1] = 2;
		referenceHeader[3] = -1;
		referenceHeader[4] = 1;
		referenceHeader[5] = 110;
		try {
			flushJunkData();

			int templateLength = template.length;
			if (template == null) {
				return -2;
			}

			if (localVerifyCount <= 0 || localVerifyCount > 20) {
				return -2;
			}

			byte[] singleBuffer = new byte[13500];
			// Each reference occupies 11 bytes plus its length, at most 603 after the 600-byte
			// check below, so 650 bytes per template leaves room for every reference block.
			byte[] command = new byte[650 * (1 + localVerifyCount)];
			// Layout: byte 0 is 0x23; bytes 1-2 hold the little-endian count of bytes after the
			// first three, filled in at the end; bytes 3-4 are fixed; byte 5 is the 0x3F marker
			// that also opens each reference block. Bytes 6-7 hold the probe block length,
			// followed by the probe header, the probe length and the probe bytes.
			command[0] = 35;
			command[1] = 0;
			command[2] = 0;
			command[3] = 5;
			command[4] = 0;
			command[5] = 63;
			byte[] blockLength = encodeLength(8 + templateLength, false);
			command[6] = blockLength[0];
			command[7] = blockLength[1];

			int offset = 8;
			for (int n = 0; n < 6; n++) {
				command[offset + n] = probeHeader[n];
			}
			offset += 6;

			byte[] templateSize = encodeLength(templateLength, false);
			command[offset++] = templateSize[0];
			command[offset++] = templateSize[1];

			for (int n = 0; n < templateLength; n++) {
				command[offset + n] = template[n];
			}
			offset += templateLength;

			// Each reference block holds 0x3F, its little-endian length (8 plus the template
			// length), the reference header, the template length and the template.
			for (int t = 0; t < localVerifyCount; t++) {
				byte[] reference = remoteTemplates[t];

				command[offset++] = 63;

				int referenceBlockLength = 8 + reference.length;
				// A reference longer than 592 bytes pushes its block past 600 and rejects the
				// whole request with -2.
				if (referenceBlockLength > 600) {
					return -2;
				}
				byte[] referenceBlock = encodeLength(referenceBlockLength, false);
				command[offset++] = referenceBlock[0];
				command[offset++] = referenceBlock[1];

				for (int n = 0; n < 6; n++) {
					command[offset + n] = referenceHeader[n];
				}
				offset += 6;

				byte[] referenceSize = encodeLength(reference.length, false);
				command[offset++] = referenceSize[0];
				command[offset++] = referenceSize[1];

				for (int n = 0; n < reference.length; n++) {
					command[offset + n] = reference[n];
				}
				offset += reference.length;
			}

			// Example: a 100-byte probe and one 80-byte reference end at offset 116 + 91 = 207, so
			// 204 (0xCC) is stored as CC 00.
			byte[] commandLength = encodeLength(offset - 3, false);

			command[1] = commandLength[0];
			command[2] = commandLength[1];

			if (help) {
				Log.e(TAG,
						"=============================");
			}
			if (help) {
				Log.e(TAG,
						"The real Verify Match Command length : " + offset);
			}

			byte[] response;
			// Commands over 1024 bytes are split into 1024-byte chunks. Example: 2500 bytes give 2
			// full chunks plus 452, so 3 packets: bytes 0-1023 go as type 0x41, bytes 1024-2047 as
			// type 0x01, and bytes 2048-2499 as the final type 0x21 packet.
			if (offset > 1024) {
				if (help) {
					Log.d(TAG, "More than One Packet");
				}
				int fullPackets = offset / 1024;
				int remainder = offset % 1024;
				int packetCount = remainder != 0 ? fullPackets + 1 : fullPackets;
				if (help) {
					Log.d(TAG,
							"Total Packets: " + packetCount
									+ ", : ");
				}
				if (help) {
					Log.e(TAG,
							">>>>>>>=============================");
				}

				response = null;
				for (int packetNo = 0; packetNo < packetCount; packetNo++) {
					byte[] packetBuffer = new byte[10500];

					if (packetNo == 0) {
						if (help) {
							Log.d(
									TAG,
									"Expecting First Packet n=0 :"
											+ packetNo);
						}
						if (help) {
							Log.e(
									TAG,
									"=============================");
						}
						System.arraycopy(command, 0, packetBuffer, 3, 1024);
						byte[] chunk = new byte[1024];
						System.arraycopy(command, 0, chunk, 0, 1024);
						// Every chunk is framed the same way: the sequence byte, the chunk and the
						// CRC of the chunk alone, all escaped, then wrapped in STX, a type byte
						// and the closing 1B 03.
						byte[] crc = computeCrc(chunk);
						byte[] framed = new byte[1027];
						framed[0] = sequenceNumber;
						System.arraycopy(chunk, 0, framed, 1, 1024);
						framed[1025] = crc[0];
						framed[1026] = crc[1];

						byte[] escaped = escapeData(framed);
						byte[] packet = new byte[4 + escaped.length];

						System.arraycopy(escaped, 0, packet, 2, escaped.length);
						packet[0] = 2;
						packet[1] = 65;
						packet[(-2 + packet.length)] = 27;
						packet[(-1 + packet.length)] = 3;

						if (help) {
							Log.d(TAG,
									"First data packet :\n"
											+ HexString.bufferToHex(packet));
						}

						flushJunkData();
						// Non-final chunks are written without reading a reply; their
						// acknowledgement is read below, after a fixed pause.
						writeAndRead("FPS Mode", packet, (byte) 0,
								outputStream, inputStream);

						if (help) {
							Log.i(TAG, "Data is Sent.....");
						}
						// The sequence advances by hand here because checkAck, which normally
						// increments it, is not used for these chunks.
						sequenceNumber++;

						// Fixed 1.5 s wait before reading the three-byte acknowledgement; its
						// second byte must be the ACK code (0xE2, -30 as a byte), and the echoed
						// sequence is not checked.
						SystemClock.sleep(1500L);

						if (readBytes(3, inputStream)[1] != -30) {
							return -1;
						}

					} else if (packetNo == packetCount - 1) {
						if (help) {
							Log.d(
									TAG,
									"Expecting Last Packet n=noofPackets "
											+ packetNo);
						}

						if (help) {
							Log.e(
									TAG,
									">>>>>>>=============================");
						}

						byte[] chunk;
						// Both branches cut the same slice, from (packetCount - 1) * 1024 up to
						// offset: 452 bytes when offset is 2500, or a full 1024 when offset is
						// 2048.
						if (remainder == 0) {
							if (help) {
								Log.i(
										TAG,
										"Current offsets> j: " + offset);
							}
							int start = (packetCount - 1) * 1024;
							int packetLength = offset - start;
							if (help) {
								Log.i(
										TAG,
										"Current offsets>  packetLength: "
												+ packetLength);
							}
							System.arraycopy(command, start, packetBuffer,
									3, packetLength);
							chunk = new byte[packetLength];
							System.arraycopy(command, start, chunk,
									0, packetLength);
						} else {
							if (help) {
								Log.i(
										TAG,
										"Current offsets> j: " + offset);
							}
							int start = (packetCount - 1) * 1024;
							int packetLength = offset - start;
							if (help) {
								Log.i(
										TAG,
										"Current offsets>  packetLength: "
												+ packetLength);
							}

							System.arraycopy(command, start, packetBuffer,
									3, packetLength);
							chunk = new byte[packetLength];
							System.arraycopy(command, start, chunk,
									0, packetLength);
						}
						byte[] crc = computeCrc(chunk);

						byte[] framed = new byte[3 + chunk.length];
						framed[0] = sequenceNumber;
						System.arraycopy(chunk, 0, framed, 1, chunk.length);
						framed[(-2 + framed.length)] = crc[0];
						framed[(-1 + framed.length)] = crc[1];

						byte[] escaped = escapeData(framed);
						byte[] packet = new byte[4 + escaped.length];
						System.arraycopy(escaped, 0, packet, 2, escaped.length);
						packet[0] = 2;
						packet[1] = 33;
						packet[(-2 + packet.length)] = 27;
						packet[(-1 + packet.length)] = 3;

						if (help) {
							Log.d(TAG,
									"Last data packet :\n"
											+ HexString.bufferToHex(packet));
						}

						flushJunkData();
						// The last chunk goes through sendPackets, which checks the
						// acknowledgement against the sequence and returns the last raw frame of
						// the reply. Unescaping it makes the indexes below count from the STX
						// byte, with the sequence at index 2.
						response = unescapeData(sendPackets(
								new byte[][] { packet },
								sequenceNumber, outputStream, inputStream));

						if (help) {
							Log.d(
									TAG,
									"responseBuffer is :"
											+ HexString.bufferToHex(response));
						}

					} else {
						if (help) {
							Log.d(
									TAG,
									"Expecting Intermediate Packets n= "
											+ packetNo);
						}

						if (help) {
							Log.e(
									TAG,
									">>>>>>>=============================");
						}

						int start = packetNo * 1024;
						byte[] chunk = new byte[1024];
						System.arraycopy(command, start, chunk, 0, 1024);
						byte[] crc = computeCrc(chunk);
						byte[] framed = new byte[1027];
						framed[0] = sequenceNumber;
						System.arraycopy(chunk, 0, framed, 1, 1024);
						framed[1025] = crc[0];
						framed[1026] = crc[1];

						byte[] escaped = escapeData(framed);
						byte[] packet = new byte[4 + escaped.length];
						System.arraycopy(escaped, 0, packet, 2, escaped.length);
						packet[0] = 2;
						packet[1] = 1;
						packet[(-2 + packet.length)] = 27;
						packet[(-1 + packet.length)] = 3;

						if (help) {
							Log.d(TAG,
									"Intermidiate data packet :\n"
											+ HexString.bufferToHex(packet));
						}

						flushJunkData();
						writeAndRead("FPS Mode", packet, (byte) 0,
								outputStream, inputStream);

						sequenceNumber++;

						SystemClock.sleep(1500L);

						if (readBytes(3, inputStream)[1] != -30) {
							return -1;
						}
					}
				}

			} else {
				if (help) {
					Log.d(TAG, "Only One Packet");
				}

				if (help) {
					Log.e(TAG,
							">>>>>>>=============================");
				}

				// A command of at most 1024 bytes goes out as a single type 0x61 ('a') packet,
				// framed the same way and answered through sendPackets.
				System.arraycopy(command, 0, singleBuffer, 3, offset);
				byte[] chunk = new byte[offset];
				System.arraycopy(command, 0, chunk, 0, offset);

				byte[] crc = computeCrc(chunk);
				byte[] framed = new byte[3 + offset];
				framed[0] = sequenceNumber;
				System.arraycopy(chunk, 0, framed, 1, offset);
				framed[(-2 + framed.length)] = crc[0];
				framed[(-1 + framed.length)] = crc[1];

				byte[] escaped = escapeData(framed);
				byte[] packet = new byte[4 + escaped.length];
				System.arraycopy(escaped, 0, packet, 2, escaped.length);
				packet[0] = 2;
				packet[1] = 97;
				packet[(-2 + packet.length)] = 27;
				packet[(-1 + packet.length)] = 3;

				if (help) {
					Log.d(TAG,
							"First data packet :\n"
									+ HexString.bufferToHex(packet));
				}

				flushJunkData();
				response = unescapeData(sendPackets(
						new byte[][] { packet }, sequenceNumber,
						outputStream, inputStream));

				if (help) {
					Log.d(
							TAG,
							"responseBuffer is :"
									+ HexString.bufferToHex(response));
				}

			}

			// A reply whose byte 4 equals 5 ends here; when byte 2 holds 0x1B, byte 5 is tested
			// instead. In that case 0xFA at byte 6 or 7 gives -4, and anything else leaves 0.
			if (response[2] == 27 && response[5] == 5 || response[2] != 27
					&& response[4] == 5) {
				if (response[6] == -6 || response[7] == -6) {
					result = -4;
					if (help) {
						Log.e(TAG,
								"Resbuff FA Timeout happened Verify Match : "
										+ result);
					}
				}
				return result;
			}

			// A reply whose byte 3 echoes the command code 0x23 is a match result. Byte 4 equal to
			// 3, byte 7 equal to 1 and byte 8 other than 0xFF give byte 8 + 1, so a reported 0
			// still returns 1, above NO_ERROR; any other content leaves 0. Replies that do not
			// echo 0x23 give -2.
			if (response[3] == 35) {
				if (response[4] == 3) {
					if (response[7] == 1 && response[8] != -1) {
						result = response[8] + 1;
						if (help) {
							Log.d(TAG, "Resbuff Verify Match : " + result
									+ ", resbuf: " + (int) response[8]);
						}
					} else if (help) {
						Log.d(TAG, "In else Verify DID NOT Match : " + 0);
					}
				}
				if (help) {
					Log.e(TAG, "Result of Verify Match : " + result);
				}
				return result;
			}
			return -2;
		} catch (Exception e) {
			if (help) {
				Log.d(TAG,
						">>> Exception in Verify Match : " + e);
				e.printStackTrace();
			}
			return -2;
		}
	}

	/**
	 * Matches raw minutiae: the probe and the references are copied as given, without header
	 * stripping. sendVerifyMatch's codes are mapped as follows: a positive value passes through
	 * with SUCCESS stored, 0 becomes VERIFYMATCH_INVALID_RESPONSE, -1 becomes FAILURE, -2 returns
	 * FAILURE but stores INVALID_OPERATION, and -4 becomes TIME_OUT.
	 */
	private int verifyMatchMinutiae(final byte[] probeTemplate,
			final byte[][] comparisionTemplates,
			final OutputStream outputStream, final InputStream inputStream) {
		byte[][] localTemplates = new byte[comparisionTemplates.length][];
		for (int i = 0; i < comparisionTemplates.length; i++) {
			localTemplates[i] = copyTemplate(comparisionTemplates[i]);
		}

		int j = sendVerifyMatch(copyTemplate(probeTemplate), localTemplates,
				localTemplates.length, outputStream, inputStream);

		if (j > NO_ERROR) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG,
						"Verify Match Success ");
			}
			return j;
		}

		if (j == NO_ERROR) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if (help) {
				Log.d(TAG,
						"Verify Match Failed ");
			}
			return VERIFYMATCH_INVALID_RESPONSE;
		} else if (j == -1) {
			returnCode = FAILURE;
			if (help) {
				Log.d(
						TAG,
						"Invalid Response for Verify Match Operation ");
			}
			return FAILURE;
		} else if (j == -2) {
			returnCode = INVALID_OPERATION;
			if (help) {
				Log.d(TAG,
						"Verify Match Invalid Operation");
			}
			return FAILURE;
		} else if (j == -4) {
			returnCode = TIME_OUT;
			if (help) {
				Log.d(TAG,
						"Verify Match Operation timeout.....!");
			}
			return TIME_OUT;
		} else {
			return FAILURE;
		}

	}

	/**
	 * Like verifyMatchMinutiae, except that every template first passes through extractTemplate,
	 * which reads the length from bytes 10-11 and keeps the bytes from byte 12. A malformed
	 * template throws out of this method, because nothing here catches.
	 */
	private int verifyMatchTemplate(final byte[] template,
			final byte[][] comparisionTemplates,
			final OutputStream outputStream, final InputStream inputStream) {

		byte[] localTemplate;
		byte[][] localTemplates = new byte[comparisionTemplates.length][];
		int i;
		for (int k = 0; k < comparisionTemplates.length; k++) {
			localTemplates[k] = extractTemplate(comparisionTemplates[k]);
		}

		localTemplate = extractTemplate(template);

		i = sendVerifyMatch(localTemplate, localTemplates, localTemplates.length, outputStream,
				inputStream);

		if (i > NO_ERROR) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG,
						"Verify Match Success ");
			}
			return i;
		} else if (i == NO_ERROR) {
			returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if (help) {
				Log.d(TAG,
						"Verify Match Failed ");
			}
			return VERIFYMATCH_INVALID_RESPONSE;
		} else if (i == -1) {
			returnCode = FAILURE;
			if (help) {
				Log.d(
						TAG,
						"Invalid Response for Verify Match Operation ");
			}
			return FAILURE;
		} else if (i == -2) {
			returnCode = INVALID_OPERATION;
			if (help) {
				Log.d(TAG,
						"Verify Match Invalid Operation");
			}
			return FAILURE;
		} else if (i == -4) {
			returnCode = TIME_OUT;
			if (help) {
				Log.d(TAG,
						"Verify Match Operation timeout.....!");
			}
			return TIME_OUT;
		} else {
			return FAILURE;
		}
	}

	/**
	 * Captures a live template. It requires a finger count of 0 or 1 and a timeout of 0..120;
	 * otherwise returnCode becomes PARAMETER_ERROR and null is returned. The reply payload from
	 * requestTemplate is returned whole. It returns null with FAILURE when no reply arrives, and
	 * null with TIME_OUT when byte 3 of the reply is 0xFA.
	 */
	private byte[] captureTemplate(final OutputStream outputStream,
			final InputStream inputStream, final FpsConfig fps) {
		boolean fingerCountValid = false;
		byte[] response;

		if (help) {
			Log.d(TAG,
					"bFPsCaptureTemplate ");
		}

		if ((fps.getNoOfFinger() == 0) || (fps.getNoOfFinger() == 1)) {
			fingerCountValid = true;
		}

		if (fingerCountValid == true && fps.getTimeOut() >= 0 && fps.getTimeOut() <= 120) {
			// buildTemplateCommand turns fingerType 0 into finger-mode byte 0x01 and 3 into 0x03.
			int fingerType = 0;
			try {
				if (fps.getNoOfFinger() == 0) {
					fingerType = 0;
				} else {
					fingerType = 3;
				}

				if (fps.getTimeOut() > 0) {
					// The timeout goes into byte 4 of the shared static templateCommand, which
					// enrollTemplate also sends without setting it.
					templateCommand[4] = fps.getTimeOut();
				} else {
					templateCommand[4] = 0x00;
				}

				currentMode = CaptureMode.Template_Mode;

				response = requestTemplate(outputStream, inputStream,
						fingerType);

				if (response == null) {
					if (help) {
						Log.e(TAG,
								"Exception occoured in l_getFPTemplate ");
					}
					imageBuffer = new ByteBuffer();
					currentMode = CaptureMode.INVALID_MODE;
					returnCode = FAILURE;
					return null;
				}

				if (help) {

					if (response != null && response.length > 2) {
						Log.d(
								TAG,
								"Resp l_getFPTemplate Data is :\n"
										+ HexString.bufferToHex(response,
												0, 2));
					}

				}
				// The payload starts with the reply's command byte, so index 3 is its fourth byte;
				// 0xFA there is read as a timeout.
				String respcode = HexString.bufferToHex(response, 3, 1);

				if (respcode.equalsIgnoreCase("FA")) {
					if (help) {
						Log.d(TAG, "Enroll FPS Time out occured");
					}
					currentMode = CaptureMode.INVALID_MODE;
					returnCode = TIME_OUT;
					return null;
				} else {
					if (help) {
						Log.d(TAG,
								"Enroll FPS Success");
					}
				}
				currentMode = CaptureMode.Template_Mode;
				returnCode = SUCCESS;
			} catch (Exception e) {
				if (help) {
					Log.d(TAG, "Exception in Capture " + e);
				}
				currentMode = CaptureMode.INVALID_MODE;
				returnCode = FAILURE;
				return null;
			}
			if (help) {
				Log.d(TAG,
						"Recv fpscapture"
								+ HexString.bufferToHex(response));
			}
			returnCode = SUCCESS;
			return response;
		}
		if (help) {
			Log.d(TAG,
					"Parameter Error ");
		}
		currentMode = CaptureMode.INVALID_MODE;
		returnCode = PARAMETER_ERROR;
		return null;
	}

	/**
	 * Returns true when another frame follows: a frame of type 0xC1 gives true, and one of type
	 * 0xA1 gives false.
	 */
	private static boolean hasNextPacket(byte responseType) {
		return (responseType != RESPONSE_TYPE_A) && (responseType != RESPONSE_TYPE_B);
	}

	/**
	 * Writes data and, when responseLength is positive, reads exactly that many bytes back; the
	 * byte loop counter limits this to 127. An IOException is rethrown as a RuntimeException,
	 * other exceptions leave null, and a length of 0, which sendVerifyMatch passes, always returns
	 * null.
	 */
	private byte[] writeAndRead(final String mode,
			final byte[] data, final byte responseLength,
			final OutputStream outputStream, final InputStream inputStream) {

		ByteBuffer byteBuffer = new ByteBuffer();
		byte[] response = null;

		try {
			outputStream.write(data);

			outputStream.flush();

			if (help) {
				Log.e(TAG,
						">>>>>>> Sent Length: " + data.length);
			}

			if (help) {
				Log.e(TAG,
						"Sent data : "
								+ HexString.bufferToHex(data));
			}

			if (responseLength > 0) {

				for (byte b = 0; b < responseLength; b++) {
					// read() results are cast straight to byte, so an end-of-stream -1 is stored
					// as 0xFF and does not end the loop.
					byteBuffer.appendByte((byte) inputStream.read());
				}
				response = byteBuffer.getBuffer();

				if (help)
					Log.d(TAG,
							"Response: " + HexString.bufferToHex(response));
			} else {

				if (help)
					Log.d(TAG, "Not reading any Response");
			}

		} catch (IOException e) {
			if (help) {
				Log.e(TAG, "...Exc in Sending: " + e);
			}
			throw new RuntimeException(e);
		} catch (NumberFormatException e) {
			if (help) {
				Log.e(TAG, "...no excep Exc in Sending: " + e);
			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "...Exception Caught " + e);
			}
		}

		return response;
	}

	/**
	 * Builds the single packet for verifyTemplate. Each template becomes a block made of the
	 * six-byte header, its little-endian length and the template bytes. An eight-byte header
	 * carries the timeout at byte 0 and a block length at bytes 6-7. The frame then gets the
	 * sequence byte, command byte 0x20, a little-endian total and the CRC, is escaped, and is
	 * wrapped as STX 'a' ... 1B 03.
	 */
	private byte[] buildVerifyCommand(Vector vector, byte fingerCode,
			FpsConfig fps) {
		if (help) {
			Log.d(TAG,
					"Inside verify FP ");
		}
		if (help) {
			Log.d(TAG,
					"v: " + vector);
		}
		byte[][] blocks = new byte[vector.size()][];
		byte[] header = new byte[8];
		header[2] = 5;
		header[5] = 63;
		byte[] isoHeader = new byte[6];
		isoHeader[0] = 64;
		isoHeader[1] = 2;
		isoHeader[4] = 1;
		isoHeader[5] = 110;
		isoHeader[3] = -1;
		byte[] blockSize = null;
		int totalLength = 0;
		for (int l = 0; l < vector.size(); l++) {
			byte[] template = (byte[]) vector.elementAt(l);
			if (help) {
				Log.d(TAG,
						"template is : "
								+ HexString.bufferToHex(template));
			}
			int length = template.length;
			if (help) {
				Log.d(TAG,
						"Int to Hex " + Integer.toHexString(template.length));
			}
			if (help) {
				Log.d(TAG,
						"template length is : " + length);
			}
			byte[] templateSize = encodeLength(length, false);
			if (help) {
				Log.d(
						TAG,
						"template size is : "
								+ HexString.bufferToHex(templateSize));
			}
			// Example: one 200-byte template makes a 208-byte block, so totalLength is 208, the
			// eight-byte header's size field reads D0 00, and frame bytes 4-5 hold 216 (0xD8) as
			// D8 00.
			totalLength = totalLength + length + 8;
			blocks[l] = new byte[length + 8];
			blocks[l][0] = isoHeader[0];
			blocks[l][1] = isoHeader[1];
			blocks[l][2] = isoHeader[2];
			blocks[l][3] = isoHeader[3];
			blocks[l][4] = isoHeader[4];
			blocks[l][5] = isoHeader[5];
			blocks[l][6] = templateSize[0];
			blocks[l][7] = templateSize[1];
			System.arraycopy(template, 0, blocks[l], 8, length);
			if (help) {
				Log.d(TAG,
						"data in loop  is : "
								+ HexString.bufferToHex(blocks[l]));
			}
			// Only the last block's value survives the loop; verifyTemplate always passes exactly
			// one template.
			blockSize = encodeLength(blocks[l].length, false);
			if (help) {
				Log.d(
						TAG,
						"templatesize2  is : "
								+ HexString.bufferToHex(blockSize));
			}
		}

		header[0] = fps.getTimeOut();
		if (help) {
			Log.d(
					TAG,
					"Verify time out is : " + (int) fps.getTimeOut());

		}
		header[1] = 0;
		header[6] = blockSize[0];
		header[7] = blockSize[1];
		if (help) {
			Log.d(
					TAG,
					"ISOTemp loop  is : "
							+ HexString.bufferToHex(isoHeader));
		}
		// Encoded big-endian, then written with the low byte first at frame bytes 4-5, which gives
		// the same order as the other length fields.
		byte[] totalSize = encodeLength(totalLength + 8, true);
		if (help) {
			Log.d(TAG,
					"totlen  is : "
							+ HexString.bufferToHex(totalSize));
		}

		// The frame holds 6 fixed bytes, the 8-byte header, the blocks and 2 CRC bytes, and
		// frameLength comes to blocks + 16, which matches that sum.
		totalLength += 6;
		int frameLength = totalLength + 10;
		byte[] frame = new byte[frameLength];
		if (help) {
			Log.d(TAG,
					"findata  length is : " + frameLength);
		}

		frame[0] = 2;
		frame[1] = 97;
		// The only caller passes the sequence number as fingerCode, so it lands where wrapCommand
		// places the sequence byte.
		frame[2] = fingerCode;
		frame[3] = 32;
		frame[4] = totalSize[1];
		frame[5] = totalSize[0];

		if (help) {
			Log.d(
					TAG,
					"HERD2  length is : "
							+ HexString.bufferToHex(header));
		}

		System.arraycopy(header, 0, frame, 6, 8);
		if (help) {
			Log.d(TAG,
					"findata  is : "
							+ HexString.bufferToHex(frame));
		}

		int k = 14;
		for (int k1 = 0; k1 < vector.size(); k1++) {
			System.arraycopy(blocks[k1], 0, frame, k, blocks[k1].length);
			k += blocks[k1].length;
		}

		if (help) {
			Log.d(TAG,
					"findata  is :" + HexString.bufferToHex(frame));
		}

		// The CRC covers frame bytes 3 to k - 1, from command byte 0x20 through the last block,
		// leaving out STX, 'a' and the sequence byte; in the 200-byte example that is 222 - 3 =
		// 219 bytes.
		int crcLength = k - 3;
		byte[] crc;
		try {
			byte[] crcData = new byte[crcLength];
			System.arraycopy(frame, 3, crcData, 0, crcLength);
			crc = computeCrc(crcData);

		} catch (Exception exception) {
			if (help) {
				Log.d(TAG, "Exc : " + exception);
			}
			System.out.println("Exc :" + exception);
			crc = null;
		}
		frame[k] = crc[0];
		frame[k + 1] = crc[1];

		// The body to escape starts at the sequence byte and runs k bytes, through both CRC bytes;
		// STX and 'a' are added again after escaping, so they are never escaped themselves.
		byte[] body = new byte[k];
		System.arraycopy(frame, 2, body, 0, k);
		byte[] escaped = escapeData(body);
		byte[] packet = new byte[4 + escaped.length];
		System.arraycopy(escaped, 0, packet, 2, escaped.length);
		packet[0] = 2;
		packet[1] = 97;
		packet[-2 + packet.length] = 27;
		packet[-1 + packet.length] = 3;
		return packet;
	}

	/**
	 * Uses the current sequence number both inside the packet and as the value checkAck expects.
	 * It flushes stale input first and waits for the reply with verify set to true, so
	 * processPacket leaves the reply payload unparsed.
	 */
	private byte[] sendVerifyCommand(Vector vector, OutputStream output,
			InputStream input, FpsConfig fps) throws IOException {
		byte[] command = buildVerifyCommand(vector, sequenceNumber, fps);
		flushJunkData();
		if (help) {
			Log.d(TAG,
					"Verify FP Command: "
							+ HexString.bufferToHex(command));
		}
		return sendPacketsWithResponse(new byte[][] { command }, sequenceNumber, output, input, true);
	}

	/**
	 * Frames a command array for sending. The byte passed as command, which is the sequence number
	 * in every caller here, comes first, then the data, then the CRC of the data alone. The whole
	 * is escaped and wrapped as STX, 'a', body, 1B 03; the 22-byte templateCommand, for example,
	 * becomes a 25-byte body before escaping.
	 */
	private byte[] wrapCommand(byte[] data, byte command) {
		byte[] frame = new byte[3 + data.length];

		frame[0] = command;

		System.arraycopy(data, 0, frame, 1, data.length);

		byte[] crc = computeCrc(data);

		frame[(frame.length - 2)] = crc[0];
		frame[(frame.length - 1)] = crc[1];

		byte[] escapedData = escapeData(frame);
		frame = new byte[2 + escapedData.length + 2];

		frame[0] = STX;
		frame[1] = COMMAND_CODE_A;

		System.arraycopy(escapedData, 0, frame, 2, escapedData.length);

		// The closing DLE is added after escaping, so it is the one 0x1B not paired by escaping,
		// which lets the closing 1B 03 be told apart from escaped data.
		frame[(frame.length - 2)] = DLE;
		frame[(frame.length - 1)] = ETX;

		return frame;
	}

	/**
	 * Parses a data payload. It always records totalSize from bytes 1-2 and resets the progress
	 * counters. A 05 00 FA status at bytes 4-6 sets returnCode to -2 and returns the input, and
	 * wsqMode returns the input unchanged. Otherwise the template after the FFFFFFFF6E marker is
	 * copied into fpTemplate, and when template is false the bytes after it are returned as image
	 * data.
	 */
	private byte[] processPacket(byte[] respData, boolean template,
			final boolean wsqMode) {
		byte[] templateData = null;
		try {
			byte[] totalSizeBytes = {
					respData[2],
					respData[1] };
			totalSize = Integer.parseInt(HexString.bufferToHex(totalSizeBytes),
					16);
			if (help) {
				Log.d(TAG,
						"ProcessPacket totalSize : " + totalSize);
			}
			// Example: a totalSize of 2500 gives 2500 / 1024 + 1 = 3.
			totalPackets = totalSize / 1024 + 1;
			currentPacket = 1;

			if (respData != null && respData[4] == 0x05 && respData[5] == 0x00
					&& respData[6] == -6) {
				if (help) {
					Log.e(
							TAG,
							">>> >> processPacket > Timeout has Occourred");
				}
				returnCode = -2;
				return respData;

			} else if (wsqMode) {
				return respData;
			} else {

				// Searches the hex text of the first 20 bytes for the marker; adding the marker's
				// 10 characters to the character index and halving gives the byte just past it. A
				// match at character 12 (byte 6) gives (12 + 10) / 2 = 11, and no match (indexOf
				// returns -1) gives 4.
				int o = HexString.bufferToHex(respData, 0, 20).indexOf(
						"FFFFFFFF6E");
				o = (o + 10) / 2;

				if (help) {
					Log.e(TAG,
							"ProcessPacket offset : " + o);
				}
				if (help) {
					Log.e(
							TAG,
							"ProcessPacket Data Length: "
									+ respData.length);
				}
				if (help) {
					Log.e(
							TAG,
							"ProcessPacket Data Received at ZERO   : "
									+ HexString.bufferToHex(respData));
				}
				if (help) {
					Log.d(
							TAG,
							"ProcessPacket Data at offset : "
									+ HexString.bufferToHex(respData, o, 20));
				}
				// Two little-endian length bytes sit at the offset, and the template follows them.
				fpTemplate = new byte[readLength(respData, o, false)];
				o += 2;
				System.arraycopy(respData, o, fpTemplate, 0, fpTemplate.length);
				if (help) {
					Log.e(TAG,
							"ProcessPacket Current offset : " + o);
				}
				if (help) {
					Log.e(
							TAG,
							"ProcessPacket Current fpTemplate Length : "
									+ fpTemplate.length);
				}
				if (help) {
					Log.d(
							TAG,
							"ProcessPacket Current fpTemplate : "
									+ HexString.bufferToHex(fpTemplate));
				}
				// quality is only logged.
				String quality = String.format("%X", fpTemplate[26]);
				qualityPercent = fpTemplate[26];
				if (!template) {

					if (help) {
						Log.e(
								TAG,
								"ProcessPacket Current Quality : " + quality
										+ ", Val: " + (int) fpTemplate[26]);
					}
					// The offset already lies past the two length bytes, so adding the template
					// length lands on the first byte after the template; offset 13 with a 400-byte
					// template gives 413.
					o = fpTemplate.length + o;

					// image data starts after the template, at +7 when 00 0A follows, else at +3
					int q = o + 7;
					if (respData[q] == 0 && respData[(o + 8)] == 10) {
						o = q;
					} else {
						o = o + 3;
					}
					byte[] stuffDataCRC = new byte[12];
					System.arraycopy(respData, o, stuffDataCRC, 0,
							stuffDataCRC.length);

					// Everything from the chosen start to the end of the payload is returned as
					// image data.
					templateData = new byte[respData.length - o];
					System.arraycopy(respData, o, templateData, 0,
							templateData.length);
					return templateData;
				}

			}
		} catch (Exception ex) {
			if (help) {
				Log.e(
						TAG,
						"Ignore Exception during verify template ");
				Log.e(TAG,
						"Exception in ProcessPacket " + ex);
				ex.printStackTrace();
			}
		}
		// Reached when template is true, or when parsing throws (for example, on a payload too
		// short for the offsets); the input then comes back unchanged.
		return respData;
	}

	/**
	 * Returns the packetResponse field. If the last frame is not acknowledged, null is
	 * returned.
	 */
	private byte[] sendPackets(final byte[][] packets, byte sequence,
			final OutputStream outputStream, final InputStream input)
			throws IOException {

		// Each packet is written and must be acknowledged with the expected sequence before its
		// reply is read, and only the reply to the last packet is kept; every caller passes a
		// single packet.
		for (int j = 0; j < packets.length; j++) {

			if (help)
				Log.d(TAG,
						"resp12 and 13 ");
			byte[] data = packets[j];

			outputStream.flush();

			if (help) {
				Log.e(TAG,
						"SendFpPackets Command :\n"
								+ HexString.bufferToHex(data));
			}

			outputStream.write(data);

			// checkAck also increments sequenceNumber when it succeeds.
			if (checkAck(sequence, input)) {
				packetResponse = receiveMultiPacket(outputStream, input);
			} else {
				packetResponse = null;
			}
		}

		return packetResponse;
	}

	/**
	 * Image-capture variant of sendPackets: it reads the reply with receiveImageResponse for the
	 * given mode.
	 */
	private byte[] sendPacketsWithMode(final byte[][] packets, byte sequence,
			final OutputStream outputStream, final InputStream input,
			final CaptureMode captureMode) throws IOException {

		for (int j = 0; j < packets.length; j++) {
			byte[] data = packets[j];

			outputStream.flush();
			outputStream.write(data);
			// Clearing fpTemplate before waiting means that a capture whose reply carries no
			// template leaves an empty array, which bGetMinutiaeData reports as FAILURE instead of
			// returning the previous capture's data.
			fpTemplate = new byte[0];

			if (checkAck(sequence, input)) {
				packetResponse = receiveImageResponse(outputStream, input,
						captureMode);
			} else {
				packetResponse = null;
			}
		}

		return packetResponse;
	}

	/**
	 * Returns null only for the modes buildCaptureCommand does not build, Template_Mode and
	 * INVALID_MODE, and then without flushing any input.
	 */
	private byte[] sendCaptureCommand(final OutputStream outputStream,
			final InputStream inputStream, final CaptureMode captureMode,
			final byte imageSize) throws IOException {
		byte[] command = buildCaptureCommand(sequenceNumber, captureMode,
				imageSize);
		if (command == null) {
			return null;
		}
		flushJunkData();
		if (help) {
			Log.e(TAG,
					">>> The Command is :\n"
							+ HexString.bufferToHex(command));
		}

		return sendPacketsWithMode(new byte[][] { command },
				sequenceNumber, outputStream, inputStream, captureMode);
	}

	/**
	 * STX, 'b' and the escaped sequence byte, with no CRC and no closing 1B 03; sequence 0x11, for
	 * example, gives 02 62 1B 12.
	 */
	private byte[] buildCommandFrame(byte sequence) {
		byte[] escaped = escapeByte(sequence);

		byte[] frame = new byte[2 + escaped.length];
		frame[0] = STX;
		frame[1] = 'b';
		System.arraycopy(escaped, 0, frame, 2, escaped.length);

		return frame;
	}

	/**
	 * Sets the image-format bytes 22-23 of the shared imageCommand: 2C 00 for uncompressed, 3C 00
	 * for compressed, and 9C followed by imageSize for WSQ.
	 */
	private byte[] buildCaptureCommand(byte sequence,
			final CaptureMode captureMode, final byte imageSize) {

		if (captureMode == CaptureMode.Uncompressed_Mode) {
			imageCommand[22] = 0x2C;
			imageCommand[23] = 0x00;
			compressedMode = false;
		} else if (captureMode == CaptureMode.Compresed_Mode) {
			imageCommand[22] = 0x3C;
			imageCommand[23] = 0x00;
		} else if (captureMode == CaptureMode.Wsq_Mode) {
			imageCommand[22] = (byte) 0x9C;
			imageCommand[23] = imageSize;
		} else {
			if (help) {
				Log.e(TAG,
						"Invalid Command request....! "
								+ captureMode.toString());
			}
			return null;
		}
		return wrapCommand(imageCommand, sequence);
	}

	/**
	 * Reads the reply that follows a command: three bytes, plus a fourth when the third is the
	 * escape byte. Example: 02 E2 1B 14 is read in full, and checkAck unescapes 1B 14 to 0x13 for
	 * the sequence check. The loop body runs once, and an exception leaves null.
	 */
	private byte[] readResponse(InputStream input1) {
		byte[] responseData = null;
		try {
			ByteBuffer buff = new ByteBuffer();
			int i = 0;

			if (help) {
				Log.d(TAG,
						"inside in ACKrNAK: ");
			}

			while (true) {
				// Locks the stream so that StreamDrainer, which locks the input field, cannot read
				// between these bytes when both refer to the same stream object.
				synchronized (input1) {

					final byte b = (byte) input1.read();
					buff.appendByte(b);
					i++;

					if (i != 3) {
						continue;
					}

					// an escaped third byte is followed by one more byte
					if (b == DLE) {
						buff.appendByte((byte) input1.read());
					}
				}

				responseData = buff.getBuffer();
				break;
			}

			if (help) {
				Log.d(TAG,
						"ACKrNAK: " + HexString.bufferToHex(responseData));
			}
			if (responseData.length == 0) {
				return null;
			}
			return responseData;
		} catch (Exception ex) {
			if (help) {
				Log.d(TAG,
						"Exc in ACKrNAK: " + ex);
			}
		}

		return responseData;
	}

	/**
	 * Requests a template after checking the library, activation and peripheral state in that
	 * order. Unlike captureTemplate, it does not write a timeout into templateCommand, so byte 4
	 * keeps whatever the last capture left there. A finger number other than 0 or 1 returns null
	 * with ENROLL_FAILED.
	 */
	private byte[] enrollTemplate(final OutputStream outputStream,
			final InputStream input, final int fingerNo) {

		byte[] response = new byte[0];
		int fingerType = 0;

		if (!gSetup.isLibraryLoaded()) {
			returnCode = FPS_ILLEGAL_LIBRARY;
			return null;
		}

		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return null;
		}

		if (!gSetup.isFpsEnabled()) {
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return null;
		}

		if ((fingerNo == 0) || (fingerNo == 1)) {
			if (fingerNo == 0) {
				fingerType = 0;
			} else {
				fingerType = 3;
			}

			try {
				response = requestTemplate(outputStream, input, fingerType);

				if (response == null) {
					if (help) {
						Log.e(TAG,
								"Exception occoured in l_getFPTemplate ");
					}
					currentMode = CaptureMode.INVALID_MODE;
					returnCode = FAILURE;
					return null;
				}

				if (help) {

					if (response != null && response.length > 2) {
						Log.d(
								TAG,
								"Resp l_getFPTemplate Data is :\n"
										+ HexString.bufferToHex(response,
												0, 2));
					}

				}
				String respcode = HexString.bufferToHex(response, 3, 1);

				// A 0xFA at byte 3 stores ENROLL_FAILED, but the reply is still returned to the
				// caller.
				if (respcode.equalsIgnoreCase("FA")) {
					if (help) {
						Log.d(TAG,
								"Enroll FPS Failed ");
					}
					returnCode = ENROLL_FAILED;
				} else {
					if (help) {
						Log.d(TAG,
								"Enroll FPS Success ");
					}
				}
			} catch (Exception e) {
				if (help) {
					Log.d(TAG,
							"Exception in Capture " + e);
				}

				// An exception keeps response at its last value, which is the initial empty array
				// when requestTemplate itself threw.
				returnCode = FAILURE;
			}
			return response;
		}

		if (help) {
			Log.d(TAG,
					"Enroll FPS Failed ");
		}
		returnCode = ENROLL_FAILED;
		return null;
	}

	/**
	 * Receives a multi-frame image reply. Each frame is CRC-checked and answered, and position and
	 * quality are taken from status frames along the way. Afterwards lastResponse is checked for a
	 * timeout, fpTemplate is preferred through bGetMinutiaeData, and as a last resort the bytes up
	 * to the end of the marked template are returned. Any exception clears the capture state and
	 * returns null.
	 */
	private byte[] receiveImageResponse(final OutputStream outputStream,
			final InputStream inputStream, final CaptureMode captureMode) {
		imageBuffer = new ByteBuffer();
		crcRetryCount = 0;
		count++;
		int storedFrames = 0;
		int packetNo = 0;
		boolean nextPacket = false;
		try {
			do {
				if (help) {
					Log.e(TAG, ">>>>>>>>>>>>> Receiving DATA START ");
				}
				byte[] rawFrame = readFrame(STX, ETX, inputStream);
				if (rawFrame.length == 0 || rawFrame == null) {
					if (help) {
						Log.e(TAG, "NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
					}
					throw new RuntimeException("Not able to receive Response");
				}
				if (help) {
					Log.d(TAG, ">>>>>>>>>>>>> Received Data START\n"
							+ HexString.bufferToHex(rawFrame));
				}
				if (help) {
					Log.e(TAG, ">>>>>>>>>>>>> Received Data DONE");
				}

				// keep only the first long frame, but always the latest short one
				if (rawFrame.length > 25) {
					if (storedFrames < 1) {
						lastResponse = rawFrame;
						storedFrames++;
					}
				} else {
					lastResponse = rawFrame;
				}

				// Byte 7 of the raw, still-escaped frame selects a status frame: 0x01 carries the
				// finger position at byte 10, and 0x80 or 0x40 carry the quality at byte 10.
				if (rawFrame[7] == (byte) 0x01) {
					fingerPosition = rawFrame[10];
				} else if ((rawFrame[7] == (byte) 0x80)
						|| rawFrame[7] == (byte) 0x40) {
					qualityByte = rawFrame[10];
					Byte quality = new Byte(qualityByte);
					if (help) {
						Log.d(TAG, "print value of bytequality"
								+ (int) qualityByte);
					}
					qualityPercent = (int) ((quality.byteValue() & 0xFF) / 255.0F * 100.0F);
				}

				byte responseType = rawFrame[1];
				// Drops STX and the type byte at the front and the closing 1B 03 at the end,
				// leaving the escaped sequence, payload and CRC.
				byte[] data = new byte[rawFrame.length - 4];
				System.arraycopy(rawFrame, 2, data, 0, data.length);

				byte[] escData = unescapeData(data);
				if (help) {
					Log.d(TAG, "Unstuffed Response New : "
							+ HexString.bufferToHex(escData, 0, 5));
				}

				// After unescaping, byte 0 is the sequence and the last two bytes are the CRC; the
				// CRC is recomputed over what lies between them.
				byte[] payload = new byte[escData.length - 3];
				System.arraycopy(escData, 1, payload, 0, payload.length);

				byte[] crc = computeCrc(payload);

				if (crc[0] == escData[escData.length - 2]
						&& crc[1] == escData[escData.length - 1]) {
					// A good frame is answered with a 'b' frame that carries the frame's own
					// sequence byte, and the retry count restarts.
					sendCommandFrame(escData[0], outputStream, inputStream);
					crcRetryCount = 0;
					if (help) {
						Log.d(TAG, "CRC OK : <" + packetNo + "> Packet Over");
					}

					byte command = escData[1];
					nextPacket = hasNextPacket(responseType) || command == END_CODE;
					if (help) {
						Log.i(TAG, "hasNextPacket: " + nextPacket);
					}

					byte[] respData = new byte[escData.length - 3];
					System.arraycopy(escData, 1, respData, 0, respData.length);

					// A data frame (0xC1) replaces whatever earlier frames had put into
					// imageBuffer; later non-data frames are appended after the image.
					if (responseType != DATA_PACKET_TYPE) {
						packetNo++;
						if (help) {
							Log.d(TAG, "Packet : " + packetNo);
						}
						imageBuffer.appendBytes(respData);
						totalPackets = totalSize / 1024 + 1;
						currentPacket = packetNo;
					} else {
						imageBuffer = new ByteBuffer();
						if (captureMode == CaptureMode.Wsq_Mode) {
							if (help) {
								Log.e(TAG, ">>>>> Modified for Wsq_Mode ");
							}
							byte[] processed = processPacket(respData, false, false);
							// For WSQ the first 24 bytes of the processed payload are dropped; a
							// 5000-byte result, for example, keeps 4976.
							int imageLength = processed.length - 24;
							byte[] image = new byte[imageLength];
							System.arraycopy(processed, 24, image, 0, imageLength);
							imageBuffer.appendBytes(image);
							if (wsqheader) {
								// replace the first 10 bytes of the image with a fixed header
								imageLength -= 10;
								// Continuing the example, 4976 image bytes become 4966, which
								// follow the fixed header.
								byte[] body = new byte[imageLength];
								System.arraycopy(image, 10, body, 0, imageLength);
								byte[] header = HexString.hexToBuffer("FFA0FFA8007a4e4953545f434f4d20390a5049585f5749445448203235360a5049585f484549474854203430300a5049585f444550544820380a505049203530300a4c4f53535920310a434f4c4f52535041434520475241590a434f4d5052455353494f4e205753510a5753515f4249545241544520302e373530303030");
								imageBuffer = new ByteBuffer();
								imageBuffer.appendBytes(header);
								imageBuffer.appendBytes(body);
							}
						} else {
							if (help) {
								Log.e(TAG, ">>>>> Original Code");
							}
							imageBuffer.appendBytes(processPacket(respData, false, false));
						}
						packetNo = 1;
					}
				} else {
					// On a CRC mismatch a 'd' frame asks for the frame again, up to three times in
					// a row. The fourth failure is answered with 'b' instead, and because the
					// retries left nextPacket true, reading continues.
					if (crcRetryCount >= 3) {
						sendCommandFrame(escData[0], outputStream, inputStream);
						crcRetryCount = 0;
					} else {
						sendCommandFrameB(escData[0], outputStream, inputStream);
						crcRetryCount++;
						nextPacket = true;
					}
					if (help) {
						Log.d(TAG, "CRC Failed : " + packetNo);
					}
				}
			} while (nextPacket);
			asyncDataReady = false;
		} catch (IOException e) {
			if (help) {
				Log.e(TAG, ">>> >> > IOException in recvResponseData_new " + e);
				e.printStackTrace();
			}
			imageBuffer = new ByteBuffer();
			lastResponse = null;
			fpTemplate = null;
			qualityPercent = 0;
			asyncDataReady = false;
			return null;
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, ">>> >> > Exception in recvResponseData_new " + e);
				e.printStackTrace();
			}
			imageBuffer = new ByteBuffer();
			lastResponse = null;
			fpTemplate = null;
			qualityPercent = 0;
			asyncDataReady = false;
			return null;
		}
		// Cleared so that iGetCurrentFingerPosition stops reporting once the capture has finished.
		asyncDataReady = false;
		try {
			byte[] response = lastResponse;
			byte[] responseCopy = new byte[response.length];
			System.arraycopy(response, 0, responseCopy, 0, response.length);
			// Unescaping a whole raw frame keeps STX and the type byte at the front and drops the
			// closing 1B 03.
			byte[] escData = unescapeData(responseCopy);
			String head = HexString.bufferToHex(escData, 0, 5);
			if (help) {
				Log.d(TAG, "<><><> <><> <> Data in resp: " + head);
			}
			if (escData != null && escData[4] == 5 && escData[5] == 0
					&& escData[6] == -6) {
				if (help) {
					Log.e(TAG, ">>> >> > Timeout has Occourred");
				}
				returnCode = -2;
				return escData;
			}
			// In the image modes this returns fpTemplate, so the caller usually receives the
			// template bytes rather than this frame; it also runs checkDevice again.
			byte[] minutiae = bGetMinutiaeData();
			if (escData != null && minutiae != null) {
				if (help) {
					Log.e(TAG, ">>> >> > Just returning back");
				}
				return minutiae;
			}
			// Fallback: the same marker search as processPacket, over the first 25 bytes, keeping
			// the frame up to the end of the template; a marker at byte 6 gives offset 11, and a
			// length of 400 gives an end of 11 + 2 + 400 = 413.
			int offset = (HexString.bufferToHex(escData, 0, 25).indexOf(
					"FFFFFFFF6E") + 10) / 2;
			if (help) {
				Log.e(TAG, "Current offset 1 : " + offset);
			}
			if (help) {
				Log.e(TAG, "Current resp Length: " + escData.length);
			}
			int length = readLength(escData, offset, false);
			if (help) {
				Log.d(TAG, "Current data at offset: "
						+ HexString.bufferToHex(escData, 0, offset));
			}
			int end = offset + 2 + length;
			if (help) {
				Log.e(TAG, "Current offset 2 : " + end);
			}
			if (help) {
				Log.d(TAG, "========\nFinal Packet Data upto offset : \n"
						+ HexString.bufferToHex(escData, 0, 7));
			}
			byte[] result = HexString.hexToBuffer(HexString.bufferToHex(escData, 0, end));
			if (help) {
				Log.e(TAG, ">>>>>>>>> Returning Template.......!");
			}
			return result;
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Exception in parsing data recvResponseData_new : " + e);
			}
			if (help) {
				e.printStackTrace();
			}
			imageBuffer = new ByteBuffer();
			lastResponse = null;
			return null;
		}
	}

	/**
	 * Returns a new array holding the same bytes, and logs them.
	 */
	private static byte[] copyTemplate(final byte[] template) {
		byte[] templateCopy = new byte[template.length];
		System.arraycopy(template, 0, templateCopy, 0, template.length);
		if (help) {
			Log.d(TAG,
					"Template: " + HexString.bufferToHex(templateCopy));
		}
		return templateCopy;
	}

	private TimerTask createPollTask() {
		return new PollTask(this);
	}

	/**
	 * Verifies a live finger against one stored template. The input needs a 12-byte header with
	 * the template length in bytes 10-11, low byte first, followed by the template. A null reply
	 * gives FAILURE, 0xFA at reply byte 3 gives TIME_OUT, byte 4 equal to 1 gives SUCCESS, and
	 * anything else gives FAILURE.
	 */
	private int verifyTemplate(final OutputStream outputStream,
			final InputStream inputStream, final byte[] packet,
			final FpsConfig fps) {

		if (fps.getTimeOut() < 0 || fps.getTimeOut() > 120) {
			return PARAMETER_ERROR;
		}

		try {

			if (help) {
				Log.d(TAG,
						"fpdata is : " + HexString.bufferToHex(packet));
			}

			int j = readLength(packet, 10, false);
			if (help) {
				Log.d(TAG,
						"Length is " + j);
			}
			byte[] template = new byte[j];
			System.arraycopy(packet, 12, template, 0, j);
			if (help) {
				Log.d(TAG,
						"Template: " + HexString.bufferToHex(template));
			}
			Vector vector = new Vector();
			vector.addElement(template);

			byte[] respBuf = sendVerifyCommand(vector, outputStream, inputStream, fps);

			if (respBuf == null) {
				if (help) {
					Log.e(TAG,
							"Exception occoured in l_getFPTemplate ");
				}
				imageBuffer = new ByteBuffer();
				currentMode = CaptureMode.INVALID_MODE;
				returnCode = FAILURE;
				return FAILURE;
			}

			if (help) {

				if (respBuf != null && respBuf.length > 2) {
					Log.d(
							TAG,
							"Resp l_getFPTemplate Data is :\n"
									+ HexString.bufferToHex(respBuf, 0, 2));
				}

			}
			sleepMs(500);

			if (respBuf[3] == -6) {
				returnCode = TIME_OUT;
				return TIME_OUT;
			}

			boolean verified = respBuf != null && respBuf.length > 4 && respBuf[4] == 1;
			if (verified) {
				if (help) {
					Log.d(TAG,
							"Verify FPS Success ");
				}
				returnCode = SUCCESS;
				return SUCCESS;
			} else {
				if (help) {
					Log.d(TAG,
							"Verify FPS Failed ");
				}
				returnCode = FAILURE;
				return FAILURE;
			}

		} catch (Exception ex) {
			if (help) {
				Log.d(TAG, "" + ex);
			}
		}
		returnCode = FAILURE;
		return FAILURE;

	}

	/**
	 * Replaces the static session timer with a fresh one whose TimeoutTask cancels it after time
	 * milliseconds.
	 */
	private void startTimer(long time) {
		try {
			sessionTimer = new Timer();
			timerTask = createTimeoutTask();
			if (help) {
				Log.d(TAG,
						"<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
			}
			sessionTimer.schedule(timerTask, time);
		} catch (Exception ex) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Template and verify variant of sendPackets: it waits 50 ms before each write and reads the
	 * reply with receiveWsqResponse, passing blVerify on so that processPacket skips template
	 * parsing for verification replies.
	 */
	private byte[] sendPacketsWithResponse(final byte[][] packets,
			byte sentVal, final OutputStream outputStream,
			final InputStream input, boolean blVerify) throws IOException {

		for (int j = 0; j < packets.length; j++) {
			if (help) {
				Log.e(TAG,
						"Packet i: " + j + "\n"
								+ HexString.bufferToHex(packets[j]));
			}
			byte[] data = packets[j];

			outputStream.flush();

			SystemClock.sleep(50L);
			outputStream.write(data);

			if (checkAck(sentVal, input)) {
				if (help) {
					Log.d(TAG,
							"ack rcvd");
				}
				packetResponse = receiveWsqResponse(outputStream, input, blVerify);
			} else {
				packetResponse = null;
			}
		}

		return packetResponse;
	}

	/**
	 * Receives a template or verify reply frame by frame, with the same CRC check, answers and
	 * retry rule as receiveImageResponse; END_CODE frames are answered and skipped. It returns
	 * templateResponse, the payload of the last non-data frame, rather than the accumulated
	 * responseBuffer, so when no such frame arrives the value from an earlier call comes back.
	 */
	private byte[] receiveWsqResponse(OutputStream outputStream,
			InputStream inputStream, boolean verify) {
		ByteBuffer responseBuffer = new ByteBuffer();
		crcRetryCount = 0;
		int k = 0;

		int i = 0;
		try {
			do {
				byte[] rawFrame = readFrame((byte) 2, (byte) 3,
						inputStream);

				if ((rawFrame.length == 0) || (rawFrame == null)) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
				}

				if (help) {
					Log.d(TAG,
							"Got STX & ETX ");
				}

				if (help) {
					Log.d(TAG,
							"Respnse "
									+ HexString.bufferToHex(rawFrame));
				}

				if (rawFrame[7] == (byte) 0x01) {
					fingerPosition = rawFrame[10];
				} else if ((rawFrame[7] == (byte) 0x80)
						|| rawFrame[7] == (byte) 0x40) {
					qualityByte = rawFrame[10];
					Byte quality = new Byte(qualityByte);
					if (help) {
						Log.d(
								TAG,
								"print value of bytequality"
										+ (int) qualityByte);
					}
					qualityPercent = (int) ((quality.byteValue() & 0xFF) / 255.0F * 100.0F);

				}

				byte responseType = rawFrame[1];
				byte[] data = new byte[rawFrame.length - 4];

				System.arraycopy(rawFrame, 2, data, 0,
						data.length);

				byte[] escData = unescapeData(data);

				byte[] payload = new byte[escData.length - 3];

				System.arraycopy(escData, 1, payload, 0,
						payload.length);

				byte[] crc = computeCrc(payload);

				if ((crc[0] != escData[(-2 + escData.length)])
						|| (crc[1] != escData[(-1 + escData.length)])) {

					if (crcRetryCount >= 3) {
						sendCommandFrame(escData[0], outputStream,
								inputStream);
						crcRetryCount = 0;
					} else {
						sendCommandFrameB(escData[0], outputStream,
								inputStream);
						crcRetryCount++;
						// i = 1 keeps the do-while going for the frame that is sent again.
						i = 1;
					}
					if (help) {
						Log.d(TAG,
								"CRC Failed : " + k);
					}
				} else {
					sendCommandFrame(escData[0], outputStream,
							inputStream);
					crcRetryCount = 0;

					if (help) {
						Log.d(TAG,
								"CRC OK : " + k);
					}

					byte command = escData[1];

					if ((hasNextPacket(responseType)) || (command == END_CODE)) {
						i = 1;
					} else {
						i = 0;
					}

					if (command == END_CODE) {
						// continue in a do-while jumps to its test, and i was set to 1 just above,
						// so reading goes on.
						continue;
					}

					byte[] respData = new byte[escData.length - 3];

					System.arraycopy(escData, 1, respData, 0,
							respData.length);

					if (responseType != DATA_PACKET_TYPE) {
						k++;
						responseBuffer.appendBytes(respData);

						totalPackets = ((totalSize / 1024) + 1);
						currentPacket = k;
						templateResponse = respData;
						// Called for its side effects: it records totalSize and, unless verify is
						// true, sets fpTemplate from this payload.
						processPacket(respData, true, verify);
					} else {
						// A data frame is appended but never stored in templateResponse.
						responseBuffer.appendBytes(processPacket(respData, true, verify));
						k = 1;
					}

				}

			} while (i != 0);

			asyncDataReady = false;
			if (help)
				Log.d(TAG,
						"recvResponse1 asyndata liblog1"
								+ asyncDataReady);
		} catch (Exception e) {
			if (help) {
				Log.e(
						TAG,
						">>> >> > IOException in l_recvResponseData1 "
								+ e);
				e.printStackTrace();
			}
			lastResponse = null;
			fpTemplate = null;
			qualityPercent = 0;
			asyncDataReady = false;
			return null;
		}

		asyncDataReady = false;
		if (help)
			Log.d(TAG,
					"recvResponse1 asyndata liblog2"
							+ asyncDataReady);
		return templateResponse;
	}

	/**
	 * Reads a reply with the usual CRC check, answers and retries, gathering payloads in a local
	 * buffer, but returns rawBuffer, the last raw frame read, still framed and escaped;
	 * sendVerifyMatch unescapes it and reads the result from it.
	 */
	private byte[] receiveMultiPacket(final OutputStream outputStream,
			final InputStream inputStream) throws IOException {
		ByteBuffer buff = new ByteBuffer();
		crcRetryCount = 0;
		int i = 0;
		boolean nextPacket = false;
		try {
			byte[] rawBuffer;

			do {
				rawBuffer = readFrame(STX, ETX, inputStream);

				if ((rawBuffer.length == 0) || rawBuffer == null) {
					throw new RuntimeException(
							"Not able to receive Sagem Response");
				}

				if (help)
					Log.d(TAG, "Got STX & ETX ");

				if (help) {
					Log.d(TAG,
							"Respnse " + HexString.bufferToHex(rawBuffer));
				}

				byte responseType = rawBuffer[1];

				byte[] data = new byte[rawBuffer.length - 4];
				System.arraycopy(rawBuffer, 2, data, 0, data.length);

				byte[] escData = unescapeData(data);

				byte[] data2 = new byte[escData.length - 3];
				System.arraycopy(escData, 1, data2, 0, data2.length);

				final byte[] crc = computeCrc(data2);

				if ((crc[0] != escData[(-2 + escData.length)])
						|| (crc[1] != escData[(-1 + escData.length)])) {

					if (crcRetryCount >= 3) {
						sendCommandFrame(escData[0], outputStream, inputStream);
						crcRetryCount = 0;
					} else {
						sendCommandFrameB(escData[0], outputStream,
								inputStream);
						crcRetryCount++;
						nextPacket = true;
					}

				} else {

					sendCommandFrame(escData[0], outputStream, inputStream);
					crcRetryCount = 0;

					byte command = escData[1];

					if (hasNextPacket(responseType) || command == END_CODE)
						nextPacket = true;
					else
						nextPacket = false;

					if (command != END_CODE) {

						byte[] respData = new byte[escData.length - 3];
						System.arraycopy(escData, 1, respData, 0,
								respData.length);

						if (responseType != DATA_PACKET_TYPE) {

							i++;

							buff.appendBytes(respData);
							totalPackets = ((totalSize / 1024) + 1);
							currentPacket = i;
						} else {

							buff.appendBytes(processPacket(respData, false,
									false));
							i = 1;
						}
					}
				}

			} while (nextPacket);
			return rawBuffer;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Builds the template command with the current sequence, flushes stale input, then sends it
	 * and waits with verify set to false, so that the template gets parsed into fpTemplate.
	 */
	private byte[] requestTemplate(OutputStream output, InputStream input,
			int fingerType) throws IOException {
		byte[] command = buildTemplateCommand(sequenceNumber, fingerType);
		flushJunkData();
		if (help) {
			Log.e(TAG,
					"Command is : " + HexString.bufferToHex(command));
		}

		return sendPacketsWithResponse(new byte[][] { command },
				sequenceNumber, output, input, false);
	}

	/**
	 * Only byte 7 changes here; the caller must set the timeout in byte 4 beforehand.
	 */
	private byte[] buildTemplateCommand(byte sent, int fingerType) {
		if (fingerType == 0) {
			templateCommand[7] = 0x01;
		} else {
			templateCommand[7] = 0x03;
		}
		return wrapCommand(templateCommand, sent);
	}

	/**
	 * Fires once on the session timer's thread and cancels that timer through its owner.
	 */
	private class TimeoutTask extends TimerTask {
		private FPS caller;

		public TimeoutTask(FPS owner) {
			caller = owner;
		}

		@Override
		public void run() {
			caller.cancelTimer();
		}
	}

	private TimerTask createTimeoutTask() {
		return new TimeoutTask(this);
	}

	/**
	 * Cancels and drops the static timer; when none is running, the resulting exception sets
	 * returnCode to FAILURE.
	 */
	final void cancelTimer() {
		try {
			sessionTimer.cancel();
			timerTask = null;
			sessionTimer = null;
			if (help) {
				Log.d(TAG,
						"<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
			}
		} catch (Exception ex) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Takes fresh streams from Setup and clears flag F, so the public methods that test flags E
	 * and F reload the streams only once each time F is set.
	 */
	private void reinitStreams() {
		this.input = gSetup.getInputStream();
		this.output = gSetup.getOutputStream();
		gSetup.setFeatureFlagF(false);
		if (help) {
			Log.d(TAG,
					"IO streams FPS re initialized");
		}
	}

	// discards whatever arrives on the input stream until polling is stopped
	class StreamDrainer extends Thread {

		private StreamDrainer() {
		}

		@Override
		public void run() {
			int numberOfBytes = 0;
			try {
				// Each pass checks available() under the stream lock and waits 50 ms; when bytes
				// are waiting, it reads exactly that many and discards them. The loop ends only
				// when stopped is seen after the 25 ms pause, or on an exception, which also sets
				// stopped so that flushJunkData does not wait forever.
				do {
					synchronized (input) {
						numberOfBytes = input.available();
					}
					SystemClock.sleep(50L);
					if (numberOfBytes == 0 && !stopped) {
						continue;
					}
					SystemClock.sleep(25L);
					if (stopped) {
						break;
					}
					if (numberOfBytes > 0 && !stopped) {
						final byte inbuffer[] = new byte[numberOfBytes];
						synchronized (input) {
							input.read(inbuffer);
						}
					}
					SystemClock.sleep(50L);
				} while (true);
			} catch (Exception e) {
				stopped = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Shared preamble of the public operations: reload the streams if Setup asks for it, run
	 * checkDevice, require both streams, and switch Setup to mode index 2 unless it is already
	 * there. Any changeMode result other than 10 counts as FPS_INACTIVE_PERIPHERAL. The mode is
	 * then reset and a template is captured; the array returned is the full reply payload.
	 */
	public byte[] bFpsCaptureTemplate(FpsConfig config) {

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		// This local shadows the field, and failures are copied into this.returnCode explicitly.
		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return null;
		}
		if (input == null || output == null) {
			this.returnCode = FAILURE;
			return null;
		}
		if (gSetup.getModeIndex() != 2) {

			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		// Cleared before each capture; captureTemplate sets Template_Mode once it starts sending.
		currentMode = CaptureMode.INVALID_MODE;

		return captureTemplate(output, input, config);
	}

	/**
	 * The streams and the template are tested before the streams are reloaded, so a null stream is
	 * rejected even when Setup could supply one.
	 */
	public int iFpsVerifyTemplate(byte[] template, FpsConfig config) {

		if ((input == null || output == null) || template == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return verifyTemplate(output, input, template, config);
	}

	/**
	 * Captures a live template and matches it against the stored ones, using a configuration built
	 * from 0 and 0. Activation is checked before anything else, and a positive result is the match
	 * value from sendVerifyMatch.
	 */
	public int iFpsVerifyMany(final byte[][] templates) {

		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}
		if (input == null || output == null) {
			this.returnCode = FAILURE;
			return FAILURE;
		}
		if (gSetup.getModeIndex() != 2) {

			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		FpsConfig fpsconfig = new FpsConfig(0, (byte) 0);

		return captureAndVerify(templates, output, input, fpsconfig);

	}

	/**
	 * Same as the one-argument form, but with the caller's configuration.
	 */
	public int iFpsVerifyMany(final byte[][] templates,
			FpsConfig config) {

		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {

			this.returnCode = returnCode;
			return returnCode;

		}

		if (input == null || output == null) {

			this.returnCode = FAILURE;
			return FAILURE;

		}
		if (gSetup.getModeIndex() != 2) {

			if (gSetup.changeMode(2, output, input) != 10) {

				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;

			}

		}

		return captureAndVerify(templates, output, input, config);
	}

	/**
	 * The stored templates are cut out of their 12-byte headers before the live capture, so a
	 * malformed one throws out of this method before the sensor is used. The live template is cut
	 * the same way, then both go to sendVerifyMatch, and its codes are mapped as in
	 * verifyMatchMinutiae.
	 */
	private int captureAndVerify(final byte[][] templates,
			final OutputStream outputStream,
			final InputStream inputStream, final FpsConfig fps) {
		int result = 0;

		byte[][] localTemplates = new byte[templates.length][];
		for (int i = 0; i < templates.length; i++) {
			localTemplates[i] = extractTemplate(templates[i]);
		}

		final byte[] capturedTemplate = captureTemplate(outputStream,
				inputStream, fps);

		if (capturedTemplate == null) {
			if (help) {
				Log.e(
						TAG,
						"Comparision Template Capture Failed");
			}
			// captureTemplate has already stored the reason in returnCode, which is returned as it
			// is.
			return this.returnCode;
		}

		result = sendVerifyMatch(extractTemplate(capturedTemplate),
				localTemplates, localTemplates.length, outputStream,
				inputStream);

		if (result > NO_ERROR) {
			this.returnCode = SUCCESS;
			if (help) {
				Log.d(TAG,
						"Verify Match Success ");
			}
			return result;
		} else if (result == NO_ERROR) {
			this.returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if (help) {
				Log.d(TAG,
						"Verify Match Failed ");
			}
			return VERIFYMATCH_INVALID_RESPONSE;
		} else if (result == -1) {
			this.returnCode = FAILURE;
			if (help) {
				Log.d(
						TAG,
						"Invalid Response for Verify Match Operation ");
			}
			return FAILURE;
		} else if (result == -2) {
			this.returnCode = INVALID_OPERATION;
			if (help) {
				Log.d(TAG,
						"Verify Match Invalid Operation");
			}
			return FAILURE;
		} else if (result == -4) {
			this.returnCode = TIME_OUT;
			if (help) {
				Log.d(TAG,
						"Verify Match Operation timeout.....!");
			}
			return TIME_OUT;
		} else {
			return FAILURE;
		}
	}

	/**
	 * Minutiae variant: the stored entries are used as given, and only the live capture is cut
	 * from its header.
	 */
	public int iFpsVerifyManyMinutiae(final byte[][] templates) {

		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}

		if (input == null || output == null) {
			this.returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		FpsConfig fpsconfig = new FpsConfig(0, (byte) 0);

		return captureAndVerifyMinutiae(templates, output, input,
				fpsconfig);
	}

	public int iFpsVerifyManyMinutiae(final byte[][] templates,
			FpsConfig fps) {

		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}

		if (input == null || output == null) {
			this.returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return captureAndVerifyMinutiae(templates, output, input, fps);
	}

	/**
	 * The references are copied unchanged while the live template is extracted, so both reach the
	 * device without headers.
	 */
	private int captureAndVerifyMinutiae(final byte[][] templates,
			final OutputStream outputStream,
			final InputStream inputStream, final FpsConfig fps) {
		int result = 0;

		byte[][] localTemplates = new byte[templates.length][];

		for (int i = 0; i < templates.length; i++) {
			localTemplates[i] = copyTemplate(templates[i]);
		}

		final byte[] capturedTemplate = captureTemplate(outputStream,
				inputStream, fps);

		if (capturedTemplate == null) {
			if (help) {
				Log.e(
						TAG,
						"Comparision Template Capture Failed");
			}
			return this.returnCode;
		}

		result = sendVerifyMatch(extractTemplate(capturedTemplate),
				localTemplates, localTemplates.length, outputStream,
				inputStream);

		if (result > NO_ERROR) {
			this.returnCode = SUCCESS;
			if (help) {
				Log.d(TAG,
						"Verify Match Success ");
			}
			return result;
		} else if (result == NO_ERROR) {
			this.returnCode = VERIFYMATCH_INVALID_RESPONSE;
			if (help) {
				Log.d(TAG,
						"Verify Match Failed ");
			}
			return VERIFYMATCH_INVALID_RESPONSE;
		} else if (result == -1) {
			this.returnCode = FAILURE;
			if (help) {
				Log.d(
						TAG,
						"Invalid Response for Verify Match Operation ");
			}
			return FAILURE;
		} else if (result == -2) {
			this.returnCode = INVALID_OPERATION;
			if (help) {
				Log.d(TAG,
						"Verify Match Invalid Operation");
			}
			return FAILURE;
		} else if (result == -4) {
			this.returnCode = TIME_OUT;
			if (help) {
				Log.d(TAG,
						"Verify Match Operation timeout.....!");
			}
			return TIME_OUT;
		} else {
			return FAILURE;
		}
	}

	/**
	 * Matches stored templates against each other without capturing; the first argument is the
	 * probe, and all entries carry 12-byte headers.
	 */
	public int iFpsVerifyMatch(byte[] template, byte[][] templates) {

		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}

		if (input == null || output == null) {
			this.returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return verifyMatchTemplate(template, templates, output, input);
	}

	/**
	 * Same comparison for minutiae that carry no header.
	 */
	public int iFpsVerifyMatchMinutiae(byte[] minutiae, byte[][] templates) {

		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}

		if (input == null || output == null) {
			this.returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return verifyMatchMinutiae(minutiae, templates, output, input);
	}

	/**
	 * Uncompressed counterpart of getCompressedImage, with the same finger and timeout checks and
	 * result codes; buildCaptureCommand selects format bytes 2C 00.
	 */
	private int getUncompressedImage(final OutputStream outputStream,
			final InputStream inputStream, byte[] image, final FpsConfig fps) {
		boolean fingerCountValid = false;
		byte[] response;
		compressedMode = false;

		if ((fps.getNoOfFinger() == 0) || (fps.getNoOfFinger() == 1)) {
			fingerCountValid = true;
			if (fps.getNoOfFinger() == 0) {
				imageCommand[7] = 0x01;
			} else {
				imageCommand[7] = 0x03;
			}
		}

		if (fingerCountValid == true && fps.getTimeOut() >= 0 && fps.getTimeOut() <= 120) {
			try {
				if (fps.getTimeOut() > 0) {
					imageCommand[4] = fps.getTimeOut();
				} else {
					imageCommand[4] = 0x00;
				}
				currentMode = CaptureMode.Uncompressed_Mode;
				response = sendCaptureCommand(outputStream, inputStream,
						CaptureMode.Uncompressed_Mode, (byte) 0x00);
				if (response == null) {
					if (help) {
						Log.e(TAG,
								"Exception occoured in uncmp l_getFpImage_new ");
					}
					imageBuffer = new ByteBuffer();
					currentMode = CaptureMode.INVALID_MODE;
					return -1;
				}
				if (help) {

					if (response != null && response.length > 7) {
						Log.d(
								TAG,
								"Resp l_getFpImage_new Data is :\n"
										+ HexString.bufferToHex(response,
												0, 7));
					}

				}
				String respcode6 = HexString.bufferToHex(response, 6, 1);
				if (help) {
					Log.d(TAG, "Check 1 resp6 : " + respcode6);
				}
				String respcode42 = HexString.bufferToHex(response, 4, 3);
				if (help) {
					Log.d(TAG, "Check 2 resp6 : " + respcode42);
				}
				if (respcode42.equalsIgnoreCase("0500FA")) {
					if (help) {
						Log.d(
								TAG,
								"Uncompressed Enroll FPS Timeout");
					}
					imageBuffer = new ByteBuffer();
					currentMode = CaptureMode.INVALID_MODE;
					return -2;
				}
				if (help) {
					Log.d(TAG,
							"Uncompressed Enroll FPS Success");
				}
				currentMode = CaptureMode.Uncompressed_Mode;
			} catch (Exception e) {
				if (help) {
					Log.d(TAG, "Exception occoured iGetUncmpImg  "
							+ e);
					e.printStackTrace();
				}
				currentMode = CaptureMode.INVALID_MODE;
				return -1;
			}
			try {

				System.arraycopy(response, 0, image, 0, response.length);
			} catch (Exception e) {
				e.printStackTrace();
				if (help) {
					Log.d(TAG,
							"Parameter Error  ARRAY OUT BOUND");
				}
				return PARAMETER_ERROR;
			}

			if (help) {
				Log.d(TAG,
						"recv fpscapture"
								+ HexString.bufferToHex(image, 0,
										response.length));
			}
			byte[] minutiae = bGetMinutiaeData();
			if ((minutiae != null) && (minutiae.length > 0)) {
				return minutiae.length;
			}
			return returnCode;
		}

		if (help) {
			Log.d(TAG, "Parameter error");
		}
		currentMode = CaptureMode.INVALID_MODE;
		return PARAMETER_ERROR;

	}

	/**
	 * Captures a template and drops its first 12 bytes, the same count that bGetMinutiaeData
	 * strips in Template_Mode; a 412-byte reply, for example, yields 400 bytes.
	 */
	public byte[] bFpsCaptureMinutiae(FpsConfig fps) {
		byte[] template = bFpsCaptureTemplate(fps);
		if (template != null && template.length > 0) {
			byte[] minutiae = new byte[template.length - 12];
			System.arraycopy(template, 12, minutiae, 0, minutiae.length);
			return minutiae;
		} else {
			return null;
		}
	}

	public int iFpsVerifyMinutiae(byte[] minutiae, FpsConfig config) {

		if ((input == null || output == null) || minutiae == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}

		}
		byte[] bFPS = null;
		try {
			// prefix a 12 byte header whose last two bytes hold the little-endian length
			ByteBuffer buff1 = new ByteBuffer();
			byte[] zeroByte = new byte[12];
			// Example: 300 bytes of minutiae (0x012C) store 0x2C at byte 10 and 0x01 at byte 11,
			// which verifyTemplate's little-endian readLength turns back into 300.
			zeroByte[zeroByte.length - 2] = (byte) (minutiae.length & 0xFF);
			zeroByte[zeroByte.length - 1] = (byte) (minutiae.length >> 8 & 0xFF);

			buff1.appendBytes(zeroByte);
			buff1.appendBytes(minutiae);
			bFPS = buff1.getBuffer();

		} catch (Exception e) {
			if (help) {
				Log.d(
						TAG,
						"The Minutae conversion error occoured");
			}
			e.printStackTrace();
		}
		return verifyTemplate(output, input, bFPS, config);
	}

	/**
	 * Unlike the template methods, this image entry point returns preamble failures without
	 * storing them in returnCode, then clears the mode and captures a compressed image.
	 */
	public int iGetFingerImageCompressed(byte[] fpByteData, FpsConfig fps) {

		if (!gSetup.isActivationGranted()) {
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			return returnCode;
		}

		if (input == null || output == null) {
			return FAILURE;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		currentMode = CaptureMode.INVALID_MODE;

		return getCompressedImage(output, input, fpByteData, fps);
	}

	public int iGetFingerImageCompressedWSQ(byte[] fpByteData, FpsConfig fps,
			int imageSize) {

		if (!gSetup.isActivationGranted()) {
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			return returnCode;
		}

		if (input == null || output == null) {
			return FAILURE;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		currentMode = CaptureMode.INVALID_MODE;
		// Cleared so that the image keeps the device's own first bytes.
		wsqheader = false;
		return getWsqImage(output, input, fpByteData, fps, imageSize, false);
	}

	public int iGetFingerImageCompressedWSQ(byte[] fpByteData, FpsConfig fps,
			int imageSize, boolean defaultv) {

		if (!gSetup.isActivationGranted()) {
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			return returnCode;
		}

		if (input == null || output == null) {
			return FAILURE;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		currentMode = CaptureMode.INVALID_MODE;
		// defaultv both forces a width of 15 and switches on the fixed WSQ header.
		wsqheader = defaultv;
		return getWsqImage(output, input, fpByteData, fps, imageSize, defaultv);
	}

	public int iGetFingerImageUnCompressed(byte[] image,
			FpsConfig fps) {

		if (!gSetup.isActivationGranted()) {
			return FPS_DEMO_VERSION;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			return returnCode;
		}

		if (input == null || output == null) {
			return FAILURE;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		currentMode = CaptureMode.INVALID_MODE;

		return this.getUncompressedImage(output, input, image, fps);
	}

	public int iGetReturnCode() {
		return this.returnCode;
	}

	/**
	 * Reads the little-endian length at bytes 10-11 and returns that many bytes starting at byte
	 * 12. Bytes 90 01, for example, give 0x0190 = 400 bytes, copied from bytes 12 to 411; a length
	 * that runs past the array end throws.
	 */
	private byte[] extractTemplate(byte[] templateData) {
		int length = readLength(templateData, 10, false);
		if (help) {
			Log.d(TAG,
					"Length is " + length);
		}
		byte[] buf = new byte[length];
		System.arraycopy(templateData, 12, buf, 0, length);
		if (help) {
			Log.d(TAG,
					"Template: " + HexString.bufferToHex(buf));
		}
		return buf;
	}

	/**
	 * Returns data from the last capture according to currentMode: fpTemplate itself in the three
	 * image modes (FAILURE when it is null or empty), templateResponse minus its first 12 bytes in
	 * Template_Mode, and null with FAILURE otherwise. It runs the same activation, device and mode
	 * checks as the other public calls first.
	 */
	public byte[] bGetMinutiaeData() {
		byte[] data = null;
		if (help) {
			Log.d(TAG,
					"bGetMinutiaeData");
		}
		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return null;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return null;
		}

		// Short-circuit: changeMode runs only when the mode index is not already 2.
		if (gSetup.getModeIndex() == 2 || gSetup.changeMode(2, output, input) == 10) {

			if (help)
				Log.e(
						TAG,
						"> Lcl Mode of API : " + currentMode.toString());
			if (currentMode == CaptureMode.Uncompressed_Mode) {
				if (help) {
					Log.d(TAG, "UN COMPRESSED");
				}

				if (fpTemplate == null || fpTemplate.length == 0) {
					this.returnCode = FAILURE;
					return null;
				}
				data = fpTemplate;
				this.returnCode = SUCCESS;
				return data;
			} else if (currentMode == CaptureMode.Compresed_Mode) {
				if (help) {
					Log.d(TAG, "COMPRESSED");
				}

				if (fpTemplate == null || fpTemplate.length == 0) {
					this.returnCode = FAILURE;
					return null;
				}
				data = fpTemplate;
				this.returnCode = SUCCESS;
				return data;
			} else if (currentMode == CaptureMode.Wsq_Mode) {
				if (help) {
					Log.d(TAG,
							"WSQ MODE");
				}

				if (fpTemplate == null || fpTemplate.length == 0) {
					this.returnCode = FAILURE;
					return null;
				}
				data = fpTemplate;
				this.returnCode = SUCCESS;
				return data;
			} else if (currentMode == CaptureMode.Template_Mode) {

				if (help) {
					Log.d(TAG,
							"TEMPLATE");
				}
				// receiveWsqResponse overwrites templateResponse on every reply, verification
				// replies included, while currentMode stays Template_Mode.
				byte outputBuffer[] = templateResponse;

				int fingerTemplateLength = outputBuffer.length - 12;
				data = new byte[fingerTemplateLength];
				System.arraycopy(outputBuffer, 12, data, 0, fingerTemplateLength);
				this.returnCode = SUCCESS;
				if (help) {
					Log.d(
							TAG,
							"Inside Get minutiae data() value = "
									+ HexString.bufferToHex(data));
				}
				return data;
			} else {
				if (help) {
					Log.d(TAG, "INVALID");

				}

				this.returnCode = FAILURE;
				return null;
			}
		} else {
			this.returnCode = FPS_INACTIVE_PERIPHERAL;
			return null;
		}
	}

	/**
	 * Returns the bytes that the last image receive gathered in imageBuffer, after the usual
	 * checks.
	 */
	public byte[] bGetImageData() {
		byte[] data = null;

		if (!gSetup.isActivationGranted()) {
			returnCode = FPS_DEMO_VERSION;
			return null;
		}

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return null;
		}

		if (gSetup.getModeIndex() == 2
				|| gSetup.changeMode(2, output, this.input) == 10) {
			try {
				data = imageBuffer.getBuffer();
				if (help) {
					if (data != null && data.length > 10) {
						Log.d(TAG,
								"Image Data Length = " + data.length);
						Log.d(
								TAG,
								"Obtained Image Data is <"
										+ HexString.bufferToHex(data, 0, 7)
										+ ">");
					}
				}
				this.returnCode = SUCCESS;
				return data;

			} catch (Exception e) {
				this.returnCode = FAILURE;
				if (help) {
					Log.e(TAG,
							"Get Image Data Exception");
				}
				return null;
			}
		} else {
			this.returnCode = FPS_INACTIVE_PERIPHERAL;
			return null;
		}

	}

	/**
	 * Synchronized, but the capture methods are not, so this call does not wait for a running
	 * capture. It returns the raw position byte sign-extended (0x90 becomes -112) while
	 * asyncDataReady is set, and -1 otherwise.
	 */
	public synchronized int iGetCurrentFingerPosition() {

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		if (input == null || output == null) {
			return -1;
		}
		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		if (asyncDataReady) {

			if (help) {
				Log.d(TAG,
						"asyncdata libpos" + asyncDataReady);
			}

			byte b = fingerPosition;
			Integer intValue = Integer.valueOf(b);

			return intValue.intValue();

		} else {
			return -1;
		}

	}

	/**
	 * Returns qualityPercent regardless of asyncDataReady; the value is 0 after a failed receive.
	 */
	public synchronized int iGetCurrentFingerQuality() {

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		if (input == null || output == null) {
			return -1;
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return returnCode;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		if (help) {
			Log.d(TAG,
					"asyncdata liblog3qual" + asyncDataReady);
		}
		if (help) {
			Log.d(
					TAG,
					"print value of iGlbFingerQuality" + qualityPercent);
		}

		return qualityPercent;
	}

	/**
	 * Reports asyncDataReady; it also returns false when the preamble fails, with the reason
	 * stored in returnCode.
	 */
	public synchronized boolean blGetAsyncInstance() {

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return false;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return false;
			}
		}

		return asyncDataReady;
	}

	/**
	 * Sets asyncDataReady, so finger positions are reported until the current or next receive loop
	 * ends and clears it.
	 */
	public synchronized void vSetAsyncInstance() {

		if (gSetup.isFeatureFlagE() && gSetup.isFeatureFlagF()) {
			this.reinitStreams();
		}

		int returnCode = checkDevice();

		if (returnCode != SUCCESS) {
			this.returnCode = returnCode;
			return;
		}

		if (gSetup.getModeIndex() != 2) {
			if (gSetup.changeMode(2, output, input) != 10) {
				this.returnCode = FPS_INACTIVE_PERIPHERAL;
				return;
			}
		}

		asyncDataReady = true;

	}

	/**
	 * The reply must be at least three bytes long, carry 0xE2 (-30) at byte 1, and echo sequence
	 * as the first unescaped byte from byte 2 on; the shared sequenceNumber is then incremented.
	 * Example: 02 E2 05 acknowledges sequence 5.
	 */
	private boolean checkAck(byte sequence, InputStream input1) {

		byte[] response = readResponse(input1);

		if (response.length < 3) {
			return false;
		}
		byte[] payload = new byte[response.length - 2];
		System.arraycopy(response, 2, payload, 0, payload.length);

		if (response[1] == -30 && unescapeData(payload)[0] == sequence) {
			sequenceNumber++;
			return true;
		}

		return false;
	}

	/**
	 * Stops the drainer and the poll timer and drops their references. SystemClock.sleep defers
	 * interrupts, so the drainer actually finishes by seeing stopped, which is set here as well.
	 */
	private void stopPolling() {
		try {
			drainThread.interrupt();
			drainThread = null;
			pollTimer.cancel();

			pollTask = null;
			pollTimer = null;
			drainThread = null;
			stopped = true;
		} catch (Exception ex) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Discards pending input before a command: starts the drainer and the poll timer, spins in 50
	 * ms steps until PollTask sets stopped after pollDelay (200 ms), stops both, then waits
	 * another 500 ms. Every send path calls it, so each command waits about 700 ms before it is
	 * written.
	 */
	private void flushJunkData() {
		try {
			if (help) {
				Log.i(TAG, "FlushJunkData");
			}
			stopped = false;
			startPolling();

			do {
				SystemClock.sleep(50L);
			} while (!stopped);

			stopPolling();

			stopPolling();

			SystemClock.sleep(500L);

			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * The drainer starts before the timer, so input is drained for the whole of pollDelay.
	 */
	private void startPolling() {

		try {
			drainThread = new StreamDrainer();
			drainThread.start();
			pollTimer = new Timer();
			pollTask = createPollTask();
			pollTimer.schedule(pollTask, pollDelay);
		} catch (Exception ex) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Runs once on the poll timer's thread and sets its owner's stopped flag, which ends both the
	 * drain and flushJunkData's wait.
	 */
	private class PollTask extends TimerTask {

		private FPS caller;

		public PollTask(FPS console) {
			caller = console;
		}

		@Override
		public void run() {
			caller.stopped = true;
		}
	}

	private void sleepMs(int millis) {
		try {
			SystemClock.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1;
		}
	}

	/**
	 * Sent after a reply frame fails its CRC check; like the 'b' frame, it echoes that frame's
	 * sequence byte.
	 */
	private void sendCommandFrameB(byte sequence, OutputStream output,
			InputStream input) throws IOException {
		byte[] frame = buildCommandFrameB(sequence);

		output.flush();
		output.write(frame);
	}

	private byte[] buildCommandFrameB(byte sequence) {
		byte[] escaped = escapeByte(sequence);

		byte[] frame = new byte[2 + escaped.length];
		frame[0] = STX;
		frame[1] = 'd';
		System.arraycopy(escaped, 0, frame, 2, escaped.length);

		return frame;
	}

	/**
	 * Reads one frame: bytes before startByte are skipped, then bytes are collected until endByte
	 * follows an escape byte that is not itself escaped. The result always begins with startByte,
	 * and end of stream throws an IOException.
	 */
	private byte[] readFrame(byte startByte, byte endByte, InputStream input1)
			throws IOException {
		ByteBuffer buff = new ByteBuffer();
		synchronized (input1) {
			byte current;
			do {
				int value = input1.read();
				if (value == -1) {
					throw new IOException("End of stream");
				}
				current = (byte) value;
			} while (current != startByte);
			buff.appendByte(current);
			byte previous = 0;
			while (true) {
				int value = input1.read();
				if (value == -1) {
					throw new IOException("End of stream");
				}
				byte next = (byte) value;
				buff.appendByte(next);
				// Example: 41 1B 1B 1B 03 ends the frame, because the last escape byte is
				// unpaired, while 41 1B 1B 03 does not, because 1B 1B is an escaped 0x1B and the
				// 03 after it is data.
				if (next == endByte && current == DLE) {
					if (previous != DLE) {
						break;
					}
					// a run of escape bytes: the terminator counts only when the run length is odd
					byte[] received = buff.getBuffer();
					// escapes counts the run before the last two escape bytes, so the full run is
					// odd exactly when escapes is odd.
					int idx = received.length - 4;
					int escapes = 0;
					for (; received[idx] == DLE; idx--) {
						escapes++;
					}
					if (escapes % 2 != 0) {
						break;
					}
				}
				previous = current;
				current = next;
			}
		}
		byte[] frame = buff.getBuffer();
		return frame.length == 0 ? null : frame;
	}

	/**
	 * Reads up to length bytes under the stream lock, stops early on an exception, and returns
	 * null when nothing was read; sendVerifyMatch uses it for the three-byte acknowledgement of
	 * each non-final chunk.
	 */
	private byte[] readBytes(int length, InputStream input1) {
		if (input1 == null) {
			throw new RuntimeException("Device is not connected...");
		}

		ByteBuffer byteBuffer = new ByteBuffer();
		int i = 0;

		synchronized (input1) {
			while (i < length) {
				try {
					byteBuffer.appendByte((byte) input1.read());
					i++;
				} catch (Exception e) {
					if (help) {
						Log.d(TAG,
								"Exception is " + e);
					}
					break;
				}
			}
		}

		byte[] received = byteBuffer.getBuffer();

		if (received.length == 0) {
			return null;
		}

		if (help) {
			Log.d(TAG,
					"Response: " + HexString.bufferToHex(received));
		}
		return received;
	}

}
