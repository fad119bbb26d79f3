/*
 * Drives a printer over an output and an input byte stream supplied through Setup. Most public
 * methods first check activation, optionally re-fetch the streams, run verifyConnection and switch
 * Setup to mode 1. They then hand over to a private worker and return its code; the bGet and sGet
 * methods instead return null and keep the code in status. Text is queued as PrintItem entries by
 * the add methods and sent by iStartPrinting: each line is split to 24 or 42 columns, prefixed
 * with a mode byte and wrapped in 0x8A 0xC3 ... 0x04 frames. Bitmaps 384 pixels wide are read by
 * readBmpHeader, then either packed to one bit per pixel and run-length encoded into 0x8A 0xC6
 * 0x94 packets, or dithered from grey levels and sent in 0x8A 0xC6 0x9A frames. Most exchanges
 * drain stale input, write a command, arm a 15 s timer and busy-wait on available() until data
 * arrives or the shared cancelled flag is set, then decode the first reply byte, where 0x80 means
 * success.
 */
package com.evdetra.api;
import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.io.File;
import java.io.IOException;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.util.Date;
import android.content.Context;
import java.io.FileInputStream;

/**
 * The text queue (entries), the selected mode (currentMode, busy), the cancel flag and the timeout
 * timer are static, so every Printer instance shares them. Constructing a Printer replaces the
 * shared queue with an empty one, which drops anything queued through another instance.
 */
public class Printer {

	/**
	 * Result codes returned by the public methods and kept in status. decodeReturnCode produces 0,
	 * -1, -2, -3, -4, -5 and -7 from printer reply bytes. The remaining codes come from argument,
	 * file, licence and mode checks made on this side before or after talking to the printer.
	 */
	public static final int PR_SUCCESS = 0;
	public static final int PR_FAIL = -1;
	public static final int PR_PAPER_OUT = -2;
	public static final int PR_PLATEN_OPEN = -3;
	public static final int PR_HIGH_HEADTEMP = -4;
	public static final int PR_LOW_HEADTEMP = -5;
	public static final int PR_IMPROPER_VOLTAGE = -7;
	public static final int PR_NO_DATA = -8;
	public static final int PR_BMP_FILE_NOT_FOUND = -9;
	public static final int PR_PARAM_ERROR = -10;
	public static final int PR_NO_RESPONSE = -11;
	public static final int PR_FONT_ORIENTATION_MISMATCH = -12;
	public static final int PR_LIMIT_EXCEEDED = -13;
	public static final int PR_CHARACTER_NOT_SUPPORTED = -14;
	public static final int PR_ILLEGAL_LIBRARY = -50;
	public static final int PR_DEMO_VERSION = -51;
	public static final int PR_INACTIVE_PERIPHERAL = -52;
	public static final int PR_INVALID_DEVICE_ID = -53;

	/**
	 * Font codes accepted by the add methods. Codes 1–8 select mode bytes 0x90–0x97 and codes 9–16
	 * select 0xD0–0xD7, which getFontOrientation reports as reversed. Codes 3, 4, 7, 8, 11, 12, 15
	 * and 16 set busy and give 42-column lines; the rest give 24 columns.
	 */
	public static final byte PR_FONTLARGENORMAL = (byte)1;
	public static final byte PR_FONTLARGEBOLD = (byte)2;
	public static final byte PR_FONTSMALLNORMAL = (byte)3;
	public static final byte PR_FONTSMALLBOLD = (byte)4;
	public static final byte PR_FONTULLARGENORMAL = (byte)5;
	public static final byte PR_FONTULLARGEBOLD = (byte)6;
	public static final byte PR_FONTULSMALLNORMAL = (byte)7;
	public static final byte PR_FONTULSMALLBOLD = (byte)8;
	public static final byte PR_FONT180LARGENORMAL = (byte)9;
	public static final byte PR_FONT180LARGEBOLD = (byte)10;
	public static final byte PR_FONT180SMALLNORMAL = (byte)11;
	public static final byte PR_FONT180SMALLBOLD = (byte)12;
	public static final byte PR_FONT180ULLARGENORMAL = (byte)13;
	public static final byte PR_FONT180ULLARGEBOLD = (byte)14;
	public static final byte PR_FONT180ULSMALLNORMAL = (byte)15;
	public static final byte PR_FONT180ULSMALLBOLD = (byte)16;

	/**
	 * Barcode types for iPrintBarcode; printBarcode accepts 1 to 5 only. Types 1 and 3 take up to
	 * 25 characters and types 2, 4 and 5 up to 12. Types 1, 2 and 5 must be ASCII digits; types 3
	 * and 4 must pass isPrintableChar.
	 */
	public static final byte BARCODE2OF5COMPRESSED = (byte)1;
	public static final byte BARCODE2OF5UNCOMPRESSED = (byte)2;
	public static final byte BARCODE3OF9COMPRESSED = (byte)3;
	public static final byte BARCODE3OF9UNCOMPRESSED = (byte)4;
	public static final byte BARCODEEAN13STANDARD = (byte)5;

	private static final byte startMarker = (byte) 0x8A;
	private static final byte endMarker = (byte) 0xC3;
	private static final String TAG = "Prowess SDK 1.1.9Printer";
	/**
	 * Gates every debug log call; it is read from Setup.help here and again in the static
	 * initializer.
	 */
	static volatile boolean help = Setup.help;
	private static final int errorCode = -6;
	private static final byte defaultMode = (byte)4;
	private static final byte pageMode = (byte)4;
	private static final int maxLength = 240;
	private static Timer staticTimer;
	private static boolean closed;
	private static boolean ready;
	/**
	 * True after the last font selection chose a 42-column font. It is copied into
	 * PrintItem.doubleWidth, where it picks the split width (42 or 24), and the byte[] add method
	 * uses it as the length limit.
	 */
	static volatile boolean busy;
	/**
	 * Mode byte of the last selected font. Each queued entry keeps its own copy in fontCode, and
	 * that byte is sent in front of every printed line.
	 */
	private static byte currentMode;
	/**
	 * Pending print entries, in the order they were added. Every entry has the same orientation
	 * because the add methods reject a mismatch with the last entry. Only iFlushBuf clears it, so
	 * a finished print leaves the entries in place.
	 */
	private static Vector<PrintItem> entries;
	byte fontCode = 0;
	byte[] responseBuffer;
	byte[] statusBuffer;
	/**
	 * Besides failures, successful bitmap conversions and serial or firmware reads set it back to
	 * 0; iGetReturnCode returns it.
	 */
	int status = 0; // Error code of the last failed call

	private byte[][] packetBuffers;
	private int bmpWidth;
	private int bmpHeight;
	private int bmpBitCount;
	private int bmpDataOffset;
	private int bmpRowBytes;
	private int bmpFileSize;
	private int bmpHeaderSize;
	private int bmpImageSize;

	DrainThread drainThread;
    /**
     * Timer Thread Objects
     */
private static Timer timer;
	/**
	 * Task that startTimeout schedules on the shared timer and stopTimeout drops; a fresh task is
	 * made for every exchange.
	 */
	private TimerTask timerTask;
	private TimerTask secondaryTask;
	private InputStream input = null;
	private OutputStream output = null;

	Setup gSetup;

	/**
	 * Number of frames handled by the last multi-frame send in sendPackets(byte[][]).
	 * queryIdentity, printGraphics and getBatteryStatus reset it to 0.
	 */
	private int lineOffset = 0;
	/**
	 * Delay before the poll task runs, once startPolling has started the drain thread.
	 */
	private long pollDelayMillis = 200;
    /**
     * Used to determine if the printer timed out
     */
    volatile boolean stopped = false;
	/**
	 * Milliseconds before the task armed by startTimeout runs; 15 s unless changed.
	 */
	private long delayTimeoutMs = 15000;
    // True when the bitmap is 24 bit, false when it is 32 bit
private boolean compact = false;


	/**
	 * A null argument throws before anything is stored; the shared queue is replaced only once all
	 * three checks pass.
	 */
	public Printer(Setup gSetup, OutputStream output, InputStream input) throws Exception {
		if(gSetup==null || output==null || input==null)
			throw new Exception("Null Parameters");
		this.input = input;
		this.output = output;
		entries = new Vector<PrintItem>();
		this.gSetup = gSetup;

		// Clearing flag H means no public call re-fetches the streams through resetStreams until
		// Setup raises the flag again, because each call tests flags E and H together.
		gSetup.setFeatureFlagH(false);

	}

	/**
	 * Replaces both streams with the ones Setup holds now, then clears flag H so the refresh
	 * happens once per raising of that flag.
	 */
	private void resetStreams() {
		 input = gSetup.getInputStream();
		 output = gSetup.getOutputStream();
		 gSetup.setFeatureFlagH(false);
		if(help) Log.d(TAG, "IO streams Printer re initialized");
	}

	/**
	 * Runs before most commands, with the checks in a fixed order. The peripheral must be enabled
	 * (-52) and the library loaded (-50); then Setup is handed the current streams and the licence
	 * mode decides. DEVICE_LIST succeeds at once when Setup is already initialised, and otherwise
	 * needs verifyDevice to answer 10, else -53. Full and demo modes pass, and any other mode
	 * gives -50. The whole check runs under the instance lock, so two calls on one Printer cannot
	 * interleave here.
	 */
	private int verifyConnection() {
		int ret = -1;
		synchronized(this) {
			if(!gSetup.isPrinterMagEnabled())
			{
				return PR_INACTIVE_PERIPHERAL;
			}
			if(!gSetup.isLibraryLoaded())
			{
				return PR_ILLEGAL_LIBRARY;
			}

			// resetPrinter receives the streams before the licence mode is looked at, so even a
			// call that fails the licence check has passed them on.
			gSetup.resetPrinter(output, input);

			if( gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST ) {

				if (gSetup.isInitialized()) {
					return PR_SUCCESS;
				}

				// verifyDevice gets a null first argument and the printer streams; only the value
				// 10 counts as verified.
				ret = gSetup.verifyDevice(null, output, input);
				if (ret == 10)
					ret = PR_SUCCESS;
				else {
					ret = PR_INVALID_DEVICE_ID;
				}
			}
			else if( gSetup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION )
			{
				ret = PR_SUCCESS;
			}
			else if( gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE )
			{
				ret = PR_SUCCESS;
			}
			else
			{
				ret = PR_ILLEGAL_LIBRARY;
			}
		}

		return ret;
	}


	/**
	 * Sleeps 3 s. decodeReturnCode calls it before returning each of its known printer error
	 * codes, so those failures return about 3 s later than success or -1.
	 */
	private void pauseBriefly() {
		if(help) Log.d(TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
		try {
			SystemClock.sleep(3000);
		} catch (Exception e1) {
			return;
		}
		if(help) Log.d(TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
	}


	/**
	 * Prints the queued entries one line per packet; lines of 180 degree fonts are sent in reverse order.
	 * @return the result of sending the packets, or PR_NO_DATA when nothing is queued
	 */
	private int printQueueReversed() {

		if(help) Log.e(TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");

		// An empty queue returns PR_NO_DATA before any frame is built. Otherwise each entry yields
		// at least one piece, because splitPadded returns one padded piece even for an empty
		// string.
		int nLen = entries.size();
		if(entries.isEmpty())
		{
			return PR_NO_DATA;
		}

		if(help) Log.d(TAG, ">>Total Elements: " + nLen);

		try {
			List<byte[]> listToPrint = new ArrayList<byte[]>();

			for (int i = 0; i < entries.size(); ++i) {
				if(help) Log.d(TAG, ">>> ");
				PrintItem line = entries.get(i);

				byte F = line.fontCode;
				if(line.isLine) {
					// The -1 limit keeps trailing empty strings, so text ending in a newline
					// yields a final empty line, which splitPadded turns into a blank full-width
					// piece.
					String[] lines = line.text.split("\n", -1);

					boolean dw = line.doubleWidth;
					// Orientation is read for each entry, but all entries agree because the add
					// methods reject a mismatch.
					boolean rev = getFontOrientation(line.fontCode);

					if(help) Log.d(TAG, "     >>> Current Font <" + HexString.bufferToHex(new byte[]{F}) + ">, Orientation rev: " + rev);

					if(!rev)
					{
						for( int f = 0;  f < lines.length ; f++ )
						{
							String s = lines[f];
							// Split the string into smaller lines to fit with the font
							String[] ss = ((dw) ? (splitPadded(s, 42)) : (splitPadded(s, 24)));

							// Each piece gets the entry's mode byte in front. A 50-character line
							// in a 24-column font becomes pieces of 24, 24 and 2 characters, the
							// last padded to 24, so each piece is 25 bytes with its mode byte.
							for (int k = 0; k < ss.length; ++k) {
								byte[] toPrint= prependByte(F, ss[k].getBytes());
								if(help) Log.d(TAG, ">>> >> > " + ss[k]);
								listToPrint.add(toPrint);
								if(help) Log.d(TAG, ">>> " + HexString.bufferToHex(toPrint));
							}
						}
					}
					else {
						// For reversed fonts both the text lines and the pieces within each line
						// are emitted last-first. Lines L1 and L2, each split into pieces a and b,
						// therefore go out as L2b, L2a, L1b, L1a.
						for (int f = lines.length - 1; f >= 0; f--) {
							String s = lines[f];
							// Split the string into smaller lines to fit with the font
							String[] ss = ((dw) ? (splitPadded(s, 42)) : (splitPadded(s, 24)));

							for (int k = ss.length - 1; k >= 0; k--) {
								byte[] toPrint= prependByte(F, ss[k].getBytes());
								if(help) Log.d(TAG, "<<< << < " + ss[k]);
								listToPrint.add(toPrint);
								if(help) Log.d(TAG, "<<< " + HexString.bufferToHex(toPrint));
							}
						}
					}
				}
				else {

					// Binary entries were padded to full width when added. They go out as one
					// piece with no splitting or reordering, even under a reversed font.
					byte[] toPrint = prependByte(F, line.data);
					listToPrint.add(toPrint);
					if (help) Log.d(TAG, ">>> >> > CONTINUING DUE TO BINARY DATA ");

				}
			}

			if(help) Log.d(TAG, "");
			if(help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help) Log.d(TAG, "");


			int sz = listToPrint.size();
			byte[][] packets = new byte[sz][];
			for(int i = 0; i < listToPrint.size(); i++ )
			{
				packets[i] = listToPrint.get(i);
				if(help) Log.d(TAG, "===>>> <" + i + ">: " + new String(packets[i],1,packets[i].length-1));
			}

			if(help) Log.e(TAG, "--------------------------------------------------------------------");

			int total = 0;
			for(int i = 0; i < sz; i++ )
			{
				if(help) Log.d(TAG, "===>>> <" + i + ">: " + new String(packets[i],1,packets[i].length-1));
				if(help) Log.d(TAG, ":::>>> Len: " + packets[i].length + " " + HexString.bufferToHex(packets[i]) + ", " + (i+1));
				total += packets[i].length;
			}

			if(help) Log.d(TAG, "Total Len: " + total);

			if(help) Log.d(TAG, "");
			if(help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help) Log.d(TAG, "");

			// A single piece goes out as one 0x8A 0xC3 ... 0x04 frame built by buildDataFrame.
			if(sz <= 1)
			{
				ByteBuffer buf = new ByteBuffer();
				for (int k = 0; k < sz; k++)
					buf.appendBytes(packets[k]);
				byte[] sendBuf = buf.getBuffer();
				sendBuf = buildDataFrame(sendBuf);
				if(help) Log.d(TAG, ">>>>>>>>>> " + HexString.bufferToHex(sendBuf));
				byte[][] dataToPrint = new byte[1][];
				dataToPrint[0] = sendBuf;

				return sendPackets(dataToPrint);
			}
			else {


				if(help) Log.d(TAG, ":::>>> Multiple Packets: " + sz +  " Total Length: " + total);

				// With a group size of 1, r is 0 and lim equals sz, so the loop below gives every
				// piece its own frame: for sz = 3 the frames hold pieces 0, 1 and 2 in turn.
				int lim = 1;
				int q = sz / lim;
				int r = sz % lim;

				if( r > 0 )
				{
					lim = q + 1;
				}
				else
				{
					lim = q;
				}

				if(help) Log.d(TAG, ":::>>> q:" + q + ", r:" + r + ", lim:" + lim);

				int frameCount = 0;
				byte[][] dataToPrint = new byte[lim][];
				ByteBuffer buf = new ByteBuffer();
				String pr = "";
				int totByte = 0;
				// The first piece is placed before the loop. Each later index first closes the
				// frame in progress and then starts a new one with its own piece, and the last
				// index closes that final frame too.
				buf.appendBytes( packets[0] );// Add The First One

				for( int i = 0; i < sz; i++ )
				{
					if(i==0) continue;
					pr = pr.concat(String.format(" i:%3d", i));
					if(i % 1 == 0 )
					{


						dataToPrint[frameCount++] = buf.getBuffer();
						pr = pr.concat(String.format(" >r:%2d Len: %d\n", r, dataToPrint[frameCount-1].length));
						String sh = "<" + new String(dataToPrint[frameCount-1]) + ">";

						totByte += dataToPrint[frameCount-1].length;
						dataToPrint[frameCount-1] = buildDataFrame(dataToPrint[frameCount-1]);
						if(help) Log.d(TAG, ">> " + pr + ", cmdLen: " + dataToPrint[frameCount-1].length);
						if(help) Log.i(TAG, ">> " + sh);

						buf = new ByteBuffer();
						pr = "";
					}

					buf.appendBytes(packets[i]);

					if(i==sz-1) {

						dataToPrint[frameCount++] = buf.getBuffer();
						pr = pr.concat(String.format(" >r:%2d Len: %d\n", r, dataToPrint[frameCount - 1].length));
						String sh = "<" + new String(dataToPrint[frameCount-1]) + ">";
						totByte += dataToPrint[frameCount-1].length;
						dataToPrint[frameCount-1] = buildDataFrame(dataToPrint[frameCount-1]);
						if(help) Log.d(TAG, ">> " + pr + ", cmdLen: " + dataToPrint[frameCount-1].length);
						if(help) Log.i(TAG, ">> " + sh);

						buf = new ByteBuffer();
						pr = "";
					}

				}

				// The count check only affects what is logged; the frames are sent either way.
				if( !(frameCount == lim) )
				{
					if(help) Log.d(TAG, ":::>>> Everthing NOT ok....! " + frameCount);
				}
				else {
					if(help) Log.d(TAG, ":::>>> Total Now: " + totByte);
					if(help) Log.d(TAG, ":::>>> Everthing looks ok....! " + frameCount);
				}

				// sendPackets(byte[][]) sends the frames in order, each waited on, and stops at
				// the first reply that is not 0x80.
				return sendPackets(dataToPrint);

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Reached only when building the frames throws; the exception is printed and 10 is
		// returned, which matches none of the PR_ codes.
		return 10;

	}



	/**
	 * Prints the queued entries grouping up to four lines per packet; lines of 180 degree fonts are sent in reverse order.
	 * @return the result of sending the packets, or PR_NO_DATA when nothing is queued
	 */
	private int printQueueReversedBatched() {

		if(help) Log.e(TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");

		int nLen = entries.size();
		if(entries.isEmpty())
		{
			return PR_NO_DATA;
		}

		if(help) Log.d(TAG, ">>Total Elements: " + nLen);

		try {
			// Builds the same list of mode-prefixed pieces as printQueueReversed; only the
			// grouping into frames below differs.
			List<byte[]> listToPrint = new ArrayList<byte[]>();

			for (int i = 0; i < entries.size(); ++i) {
				if(help) Log.d(TAG, ">>> ");
				PrintItem line = entries.get(i);

				byte F = line.fontCode;
				if(line.isLine) {
					String[] lines = line.text.split("\n", -1);

					boolean dw = line.doubleWidth;
					boolean rev = getFontOrientation(line.fontCode);

					if(help) Log.d(TAG, "     >>> Current Font <" + HexString.bufferToHex(new byte[]{F}) + ">, Orientation rev: " + rev);

					if(!rev)
					{
						for( int f = 0;  f < lines.length ; f++ )
						{
							String s = lines[f];
							// Split the string into smaller lines to fit with the font
							String[] ss = ((dw) ? (splitPadded(s, 42)) : (splitPadded(s, 24)));

							for (int k = 0; k < ss.length; ++k) {
								byte[] toPrint= prependByte(F, ss[k].getBytes());
								if(help) Log.d(TAG, ">>> >> > " + ss[k]);
								listToPrint.add(toPrint);
								if(help) Log.d(TAG, ">>> " + HexString.bufferToHex(toPrint));
							}
						}
					}
					else {
						for (int f = lines.length - 1; f >= 0; f--) {
							String s = lines[f];
							// Split the string into smaller lines to fit with the font
							String[] ss = ((dw) ? (splitPadded(s, 42)) : (splitPadded(s, 24)));

							for (int k = ss.length - 1; k >= 0; k--) {
								byte[] toPrint= prependByte(F, ss[k].getBytes());
								if(help) Log.d(TAG, "<<< << < " + ss[k]);
								listToPrint.add(toPrint);
								if(help) Log.d(TAG, "<<< " + HexString.bufferToHex(toPrint));
							}
						}
					}
				}
				else {

					byte[] toPrint = prependByte(F, line.data);
					listToPrint.add(toPrint);
					if (help) Log.d(TAG, ">>> >> > CONTINUING DUE TO BINARY DATA ");

				}
			}

			if(help) Log.d(TAG, "");
			if(help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help) Log.d(TAG, "");


			int sz = listToPrint.size();
			byte[][] packets = new byte[sz][];
			for(int i = 0; i < listToPrint.size(); i++ )
			{
				packets[i] = listToPrint.get(i);
				if(help) Log.d(TAG, "===>>> <" + i + ">: " + new String(packets[i],1,packets[i].length-1));
			}

			if(help) Log.e(TAG, "--------------------------------------------------------------------");

			int total = 0;
			for(int i = 0; i < sz; i++ )
			{
				if(help) Log.d(TAG, "===>>> <" + i + ">: " + new String(packets[i],1,packets[i].length-1));
				if(help) Log.d(TAG, ":::>>> Len: " + packets[i].length + " " + HexString.bufferToHex(packets[i]) + ", " + (i+1));
				total += packets[i].length;
			}

			if(help) Log.d(TAG, "Total Len: " + total);

			if(help) Log.d(TAG, "");
			if(help) Log.d(TAG, "<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			if(help) Log.d(TAG, "");

			// Up to four pieces fit in one frame, which is sent by itself.
			if(sz <= 4)
			{
				ByteBuffer buf = new ByteBuffer();
				for (int k = 0; k < sz; k++)
					buf.appendBytes(packets[k]);
				byte[] sendBuf = buf.getBuffer();
				sendBuf = buildDataFrame(sendBuf);
				if(help) Log.d(TAG, ">>>>>>>>>> " + HexString.bufferToHex(sendBuf));
				byte[][] dataToPrint = new byte[1][];
				dataToPrint[0] = sendBuf;

				return sendPackets(dataToPrint);
			}
			else {


				if(help) Log.d(TAG, ":::>>> Multiple Packets: " + sz +  " Total Length: " + total);

				// lim becomes the frame count, ceil(sz / 4): sz = 10 gives q = 2, r = 2 and so lim
				// = 3, while sz = 8 gives lim = 2.
				int lim = 4;
				int q = sz / lim;
				int r = sz % lim;

				if( r > 0 )
				{
					lim = q + 1;
				}
				else
				{
					lim = q;
				}

				if(help) Log.d(TAG, ":::>>> q:" + q + ", r:" + r + ", lim:" + lim);

				int frameCount = 0;
				byte[][] dataToPrint = new byte[lim][];
				ByteBuffer buf = new ByteBuffer();
				String pr = "";
				int totByte = 0;
				// Frames close at indexes 4, 8, ... and at the last piece. For sz = 10 they hold
				// pieces 0–3, 4–7 and 8–9; for sz = 5 they hold pieces 0–3 and 4.
				buf.appendBytes( packets[0] );// Add The First One

				for( int i = 0; i < sz; i++ )
				{
					if(i==0) continue;
					pr = pr.concat(String.format(" i:%3d", i));
					// A multiple of four closes the frame holding the previous four pieces before
					// piece i starts the next one.
					if(i % 4 == 0 )
					{


						dataToPrint[frameCount++] = buf.getBuffer();
						pr = pr.concat(String.format(" >r:%2d Len: %d\n", r, dataToPrint[frameCount-1].length));
						String sh = "<" + new String(dataToPrint[frameCount-1]) + ">";

						totByte += dataToPrint[frameCount-1].length;
						dataToPrint[frameCount-1] = buildDataFrame(dataToPrint[frameCount-1]);
						if(help) Log.d(TAG, ">> " + pr + ", cmdLen: " + dataToPrint[frameCount-1].length);
						if(help) Log.i(TAG, ">> " + sh);

						buf = new ByteBuffer();
						pr = "";
					}

					buf.appendBytes(packets[i]);

					// The last piece always closes the open frame, whether that frame holds one
					// piece or four.
					if(i==sz-1) {

						dataToPrint[frameCount++] = buf.getBuffer();
						pr = pr.concat(String.format(" >r:%2d Len: %d\n", r, dataToPrint[frameCount - 1].length));
						String sh = "<" + new String(dataToPrint[frameCount-1]) + ">";
						totByte += dataToPrint[frameCount-1].length;
						dataToPrint[frameCount-1] = buildDataFrame(dataToPrint[frameCount-1]);
						if(help) Log.d(TAG, ">> " + pr + ", cmdLen: " + dataToPrint[frameCount-1].length);
						if(help) Log.i(TAG, ">> " + sh);

						buf = new ByteBuffer();
						pr = "";
					}

				}

				// When frameCount differs from lim the mismatch is only logged and the packets are sent
				// anyway.
				if( !(frameCount == lim) )
				{
					if(help) Log.d(TAG, ":::>>> Everthing NOT ok....! " + frameCount);
				}
				else {
					if(help) Log.d(TAG, ":::>>> Total Now: " + totByte);
					if(help) Log.d(TAG, ":::>>> Everthing looks ok....! " + frameCount);
				}

				return sendPackets(dataToPrint);

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Reached only when building the frames throws; the exception is printed and 10 is
		// returned.
		return 10;

	}
	/**
	 * One queued entry. With isLine true, text is split and padded at print time; with isLine
	 * false, data holds bytes already padded to 24 or 42 and is sent as it is. fontCode is the
	 * mode byte sent in front of each line.
	 */
	private class PrintItem
	{
		public byte fontCode;
		public String text;
		public boolean doubleWidth;
		public boolean isLine;
		public byte[] data = null;
		public PrintItem(){
			isLine = true;
		}			
	}
	/**
	 * Reads and discards whatever arrives on the input stream, sampling available() every 50 ms,
	 * until stopped is true. flushJunkData runs it so that bytes left over from earlier exchanges
	 * are gone before the next command is written.
	 */
	class DrainThread extends Thread { // Drain Thread to read the input
										// stream
		private DrainThread() {

		}

		@Override
		public void run() {
			int idata = 0;
			byte[] data = null;
			try {
				while (true) {
					synchronized (input) {
						// available() and read() run under the same stream lock the reply loops
						// use, so draining and a reply wait never read the stream at the same
						// time.
						idata = input.available();
					}
					SystemClock.sleep(50);
					// A pending stop wins over pending data: after the short pause the thread
					// breaks out before reading anything more.
					if ((idata != 0) || (stopped == true)) {
						SystemClock.sleep(25);
						if (stopped == true) {
							break;
						} else {
							if (idata > 0 && stopped == false) { // Is there any data from the
												// stream
								// The drained data is discarded
								data = new byte[idata];
								synchronized (input) {
									input.read(data);
								}
							}
						}
						SystemClock.sleep(50);
					}
				}
			} catch (Exception e) {
				// A read failure ends the thread and also sets stopped, which releases the wait
				// loop in flushJunkData.
				stopped = true; // Turn Stop flag on so that the loop breaks
								// off..
				e.printStackTrace();
			}
			super.run();
		}
	}
    /**
     * Set from the bitmap header by readBmpHeader and read by every conversion, so a conversion
     * must follow a successful header read on the same stream.
     */
    private int width;
    private int height;
	/**
	 * Shared by all reply waits. Each exchange clears it before writing, and its busy-wait returns
	 * -11 as soon as it reads true.
	 */
	static volatile boolean cancelled;
	/**
	 * Greyscale path. Reads all pixel bytes left on the stream after the header and turns each
	 * pixel into a grey level. It then works through bands of three rows: each 3x3 cell is
	 * quantised by toStepIndex and turned into dot patterns by computeThresholdMasks, giving three
	 * output rows of 48 bytes per band. The rows are then reversed and sent in length-prefixed
	 * frames of at most 9984 bytes, stopping at the first reply that is not success.
	 */
	private int printDitheredImage(File file, OutputStream outStream,
			InputStream fileStream) {
		int[] infoRGB = { 0, 0, 0, 0 };

		try {
			int bmpBufferLength = (width * height) / 8;
			int[] bmpbuffer = new int[bmpBufferLength];
			int k = 0;
			int a = 0;

			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"Width: " + width + ", Height: " + height);

			int xPixels = width, yPixels = height;
			boolean compct = compact;

			// Only 384-pixel-wide bitmaps with an even height are handled; anything else returns
			// -9 before the stream is read.
			if (!(xPixels == 384 && yPixels % 2 == 0)) {
				Log.e("Prowess SDK 1.1.9Printer",
						"Size not Supported  Width: " + width + ", Height: "
								+ height);
				return -9;
			}

			// Pixels take 4 bytes in a 32-bit bitmap and 3 in a 24-bit one. With the width fixed
			// at 384, a 24-bit row is 1152 bytes, already a multiple of four, so the BMP rows
			// carry no padding and the pixels can be read as one flat run.
			int bytesPixel = 4;
			if (compct) {
				bytesPixel = 3;
			}

			if (help) Log.d("Prowess SDK 1.1.9Printer",
					">>>>>>>> AFTER new size.....< 2 >....!");

			byte[] buffer = new byte[8192];
			int count = 0;
			if (help) Log.d("Prowess SDK 1.1.9Printer",
					">>>>>>>> AFTER new size.....< 2a >....!");

			ByteBuffer bmpBuffer = new ByteBuffer();

			// The stream is read to its end, where read returns -1; the whole pixel area is held
			// in memory.
			while ((count = fileStream.read(buffer)) >= 0) {
				bmpBuffer.appendBytes(buffer, count);
			}

			buffer = bmpBuffer.getBuffer();

			if (help) Log.d("Prowess SDK 1.1.9Printer",
					">>>>>>>> AFTER new size.....< 2b >....!");

			int[] tptgray;
			int lengthtral = xPixels * yPixels;
			tptgray = new int[lengthtral];

			int ccw = 0, chw = 0, total;
			total = width * height;

			// Only the first three bytes of each pixel are used; in BMP order they are blue, green
			// and red, and the fourth byte of a 32-bit pixel is skipped.
			for (int i = 0; i < (xPixels * yPixels); i++) {
				infoRGB[0] = buffer[ccw];
				infoRGB[1] = buffer[ccw + 1];
				infoRGB[2] = buffer[ccw + 2];
				ccw += bytesPixel;

				int q = (infoRGB[0] & 0xff);
				int w = (infoRGB[1] & 0xff);
				int e = (infoRGB[2] & 0xff);

				// The grey level is the midpoint of the brightest and darkest channel: (10, 200,
				// 90) gives (200 + 10) / 2 = 105.
				int value = median3(q, w, e);

				if (value < 0) {
					value = 0;
				}
				if (value > 255) {
					value = 255;
				}
				tptgray[chw++] = value;
			}

			if (help) Log.e("Prowess SDK 1.1.9Printer",
					"Dither Relative Pixel Idea....! " + total);

			int i = 0;
			int length;
			int[] bufferdata;
			try {
				int realLen = height;
				// realLen rounds the height up to a multiple of three so the buffers hold whole
				// bands: height 100 gives 102, and graydata is zero past the 100 real rows.
				if (realLen % 3 != 0) {
					realLen += (3 - (height % 3));
				}

				int grayLength = realLen * 384;
				int[] graydata = new int[grayLength];
				length = realLen * 48;
				bufferdata = new int[length];

				System.arraycopy(tptgray, 0, graydata, 0, lengthtral);

				ByteBuffer mainBuffer = new ByteBuffer();

				int lineCnt = 0, currStrt = 0;
				int int_p1, int_p2, int_p3;
				int b1 = 0, b2 = 0, b3 = 0;
				int bit_count = 0;

				// height / 3 bands are processed. When the height is not a multiple of three, the
				// last one or two input rows are not read and the remaining output rows stay zero.
				while (lineCnt < (height / 3)) {
					ByteBuffer line1 = new ByteBuffer();
					ByteBuffer line2 = new ByteBuffer();
					ByteBuffer line3 = new ByteBuffer();
					b1 = 0;
					b2 = 0;
					b3 = 0;
					bit_count = 0;

					currStrt = i;

					// Each step covers three columns of a three-row cell. With width 384 a band
					// has 128 cells, and every eight cells (24 pixels) give three bytes per output
					// row, 48 bytes per row in all.
					for (i = currStrt; i < (width + currStrt); i += 3) {
						// Grey levels become steps 0–9. p1–p3 come from the band's first row,
						// p4–p6 from the next row (one width further on) and p7–p9 from the third
						// (two widths on).
						int_p1 = toStepIndex(graydata[i]);
						int_p2 = toStepIndex(graydata[i + 1]);
						int_p3 = toStepIndex(graydata[i + 2]);

						int dotlineoffsetup = width * 1;
						int int_p4 = toStepIndex(graydata[i + dotlineoffsetup]);
						int int_p5 = toStepIndex(graydata[i + dotlineoffsetup
								+ 1]);
						int int_p6 = toStepIndex(graydata[i + dotlineoffsetup
								+ 2]);

						dotlineoffsetup = width * 2;

						int int_p7 = toStepIndex(graydata[i + dotlineoffsetup]);
						int int_p8 = toStepIndex(graydata[i + dotlineoffsetup
								+ 1]);
						int int_p9 = toStepIndex(graydata[i + dotlineoffsetup
								+ 2]);

						// one packed dot pattern per output line for this 3x3 cell
						int[] dots = computeThresholdMasks(int_p1, int_p2, int_p3, int_p4,
								int_p5, int_p6, int_p7, int_p8, int_p9);
						// The three bits of each cell move three places lower per cell, so cell 0
						// fills bits 23–21 and cell 7 fills bits 2–0 of the 24-bit accumulators
						// b1, b2 and b3.
						int col_offset = bit_count % 24;
						if (col_offset == 0 || col_offset == 3
								|| col_offset == 6 || col_offset == 9
								|| col_offset == 12 || col_offset == 15
								|| col_offset == 18 || col_offset == 21) {
							b1 = (b1 | (dots[0] >> col_offset));
							b2 = (b2 | (dots[1] >> col_offset));
							b3 = (b3 | (dots[2] >> col_offset));
						}
						bit_count += 3;
						// After eight cells the 24-bit words are written high byte first into each
						// of the three output rows, then cleared for the next 24 pixels.
						if (bit_count == 24) {
							bit_count = 0;
							line1.appendByte((byte) ((b1 >> 16) & 0xff));
							line2.appendByte((byte) ((b2 >> 16) & 0xff));
							line3.appendByte((byte) ((b3 >> 16) & 0xff));
							line1.appendByte((byte) ((b1 >> 8) & 0xff));
							line2.appendByte((byte) ((b2 >> 8) & 0xff));
							line3.appendByte((byte) ((b3 >> 8) & 0xff));
							line1.appendByte((byte) (b1 & 0xff));
							line2.appendByte((byte) (b2 & 0xff));
							line3.appendByte((byte) (b3 & 0xff));
							b1 = 0;
							b2 = 0;
							b3 = 0;
						}
					}
					// The loop left i at the start of the band's second row; skipping two more
					// widths lands on the first row of the next band.
					i += (2 * width);
					lineCnt++;
					byte[] bLine1 = line1.getBuffer();
					byte[] bLine2 = line2.getBuffer();
					byte[] bLine3 = line3.getBuffer();
					if (help) Log.d("Prowess SDK 1.1.9Printer",
							"DITHER bLine1 = :" + bLine1.length);
					if (help) Log.d("Prowess SDK 1.1.9Printer",
							"DITHER bLine2 = :" + bLine2.length);
					if (help) Log.d("Prowess SDK 1.1.9Printer",
							"DITHER bLine3 = :" + bLine3.length);
					// A band's three rows are stored in order, so the output keeps the input's row
					// order.
					mainBuffer.appendBytes(bLine1);
					mainBuffer.appendBytes(bLine2);
					mainBuffer.appendBytes(bLine3);
				}

				byte[] bBmpBuffer = mainBuffer.getBuffer();

				if (help) Log.d("Prowess SDK 1.1.9Printer",
						"DITHER Ends.... : " + bBmpBuffer.length
						+ ", LenExp: " + length);

				// bufferdata is sized for realLen rows; bytes past the processed bands stay zero.
				for (i = 0; i < bBmpBuffer.length; i++) {
					int val = bBmpBuffer[i];
					bufferdata[i] = (val & 0xff);
				}
			} catch (Exception e) {
				if (help) {
					Log.e("Prowess SDK 1.1.9Printer",
							"DIETHER RELATIVE IDEA FAILED....!");
					e.printStackTrace();

				}
				return -1;
			}
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (Exception ex) {
				}
			}

			// At this point, we have the dithered pixels stored
			// in 'bufferdata'.
			// Let's convert this into a byte buffer.

			int hLength = length;
			int k2 = hLength % 48;
			if (help) Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");
			if (help) Log.e("Prowess SDK 1.1.9Printer",
					"infoWidth : " + width + ", infoHeight : " + height);
			if (help) Log.e("Prowess SDK 1.1.9Printer",
					"The bmpbuffer after decoding - Length: "
					+ hLength + ", is multiple of 48....> " + k2);
			if (help) Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");

			// Let's check if the length of the buffer is a multiple of 48.
			if (k2 != 0)
				return -9; // k2 will be the number of extra bytes we have. if
							// this is not '0'
							// then we have encountered an error while decoding
							// the file, just
			// stop here.

			byte buf[] = new byte[hLength];
			byte newBuf[] = new byte[hLength];

			for (i = 0; i < hLength; i++) {
				buf[i] = (byte) (bufferdata[i] & 0xff);
			}

			if (help) Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");

			// Flip the image upside down, line by line, but not from left
			// to right.

			k = height - 1;
			if (help) Log.d("Prowess SDK 1.1.9Printer", "TRY....\n");
			// Copies 48-byte rows last-first: row height-1 goes to the start of newBuf and row 0
			// ends the first height rows. BMP files with a positive height store the bottom row
			// first, so this puts the image's top row first. Rows beyond height stay zero.
			for (i = 0; k >= 0;) {
				a = (k * width) / 8; // k is tracking the lines...
				for (int j = 0; j < width / 8; i++, j++, a++) {
					newBuf[i] = buf[a];
				}
				k--;
			}
			if (help) Log.e("Prowess SDK 1.1.9Printer",
					" = = = = = = = = = = = ============ "
					+ "PACKET SIZE is : " + 9984);

			byte[] stmt = null;
			byte[] pkt = null;
			if (help) Log.d("Prowess SDK 1.1.9Printer", "\n OlD is stoppedTRY....\n");
			if (help) Log.d("Prowess SDK 1.1.9Printer", "The Command is: ");
			// Let's send the buffer to the printer now.
			if (hLength <= 9984) {
				// One frame suffices up to 9984 bytes (208 rows of 48). buildStatusFrame adds the
				// 0x8A 0xC6 0x9A header, a two-byte length and a closing 0x04.
				stmt = buildStatusFrame(newBuf);
				if (help) Log.d("Prowess SDK 1.1.9Printer",
						">>>>>>>>>> " + HexString.bufferToHex(stmt));
				return sendPackets(outStream, stmt);
			}

			else {

				if (help) Log.d("Prowess SDK 1.1.9Printer", "BigFile: " + hLength);
				// Larger images are cut into ceil(hLength / 9984) chunks. Height 396 gives 19008
				// bytes, sent as 9984 and then 9024.
				int cPackets = hLength / 9984;
				if (hLength % 9984 > 0)
					cPackets++;

				int totlen = hLength;
				byte[][] packets = new byte[cPackets][];
				if (help) Log.e("Prowess SDK 1.1.9Printer",
						">>> >> > Making Packets :" + 9984);
				k = 0;
				for (i = 0; i < cPackets; i++) {
					k = 9984;
					if (totlen <= 9984)
						k = totlen;
					packets[i] = new byte[k];
					a = 9984 * i;
					System.arraycopy(newBuf, a, packets[i], 0, k);
					totlen -= 9984;
					if (help) Log.d("Prowess SDK 1.1.9Printer", "totlen: "
							+ totlen);
				}
				if (help) Log.d(
						"Prowess SDK 1.1.9Printer",
						">>>>> >>>> >>> >> > CONVERSION COMPLETED NOW PRINTING @ "
								+ 9984);

				// Now, let's send these packets to the printer one by one.
				int response = -1;
				for (i = 0; i < cPackets; i++) {
					pkt = buildStatusFrame(packets[i]);
					if (help) Log.e("Prowess SDK 1.1.9Printer", " ");
					if (help) Log.e("Prowess SDK 1.1.9Printer",
							">>>>>>>>>> i: " + (i + 1));
					if (help) Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>>>> "
							+ HexString.bufferToHex(pkt, 0, 10));
					// Each chunk waits for its reply; the first non-zero result is returned and
					// the remaining chunks are not sent.
					response = sendPackets(outStream, pkt);
					if (response != 0) {
						return response;
					}
				}

				return response;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached when anything outside the inner try throws, including a stream too short for the
		// pixel count in the header.
		return -1;
	}
	/**
	 * Shared by iBmpPrint and iGreyscalePrint. The header read leaves the stream at the first
	 * pixel byte; pending printer input is then drained, and the dithered path or the 1-bit path
	 * consumes the rest. A rejected header returns -9 without touching the printer.
	 */
	private int printImageFile(OutputStream outStream, File file,
			InputStream fileStream, boolean ditherOption) {
		boolean ret = readBmpHeader(file, fileStream);
		int isPrinted;
		if (ret != true)
			return -9;
		flushJunkData();
		if (ditherOption) {
			if (help) Log.e("Prowess SDK 1.1.9Printer",
					"<<<<<<<<<< NEW DITHERING GREYSCALE WAY 1 >>>>>>>>>>>>");
			isPrinted = printDitheredImage(null, outStream, fileStream);

		} else {
			if (help) Log.e("Prowess SDK 1.1.9Printer",
					"<<<<<<<<<< OLD IMAGE PRINT WAY 2"
					+ ">>>>>>>>>>>>");

			isPrinted = convertNew(outStream, fileStream);
		}

		if (help) Log.d("Prowess SDK 1.1.9Printer",
				"Conv And Print Value reg" + isPrinted);

		return isPrinted;
	}
	private int queryIdentity(OutputStream outStream, InputStream fileStream) {
		/*
		 * Query Identity: Command: 8A CD 95 04
		 * 
		 * The printer answers with up to 10 bytes; byte 4 of the response
		 * is returned as the identity value.
		 */
		lineOffset = 0;
		if (help) Log.d("inside", "identity command");
		int ver;
		byte[] bytesarray = new byte[10];
		byte[] bytes = { (byte) 138, (byte) 205, (byte) 149, (byte) 4 };
		if (fileStream == null || outStream == null) {

			return -10;
		}
		cancelled = false;
		try {
			outStream.flush();
			if (help) Log.d("Prowess SDK 1.1.9Printer", "inside1 identity command1");
			// The timer is armed before the command is written, so the 15 s budget also covers the
			// 50 ms and 500 ms pauses.
			startTimeout();

			SystemClock.sleep(50);

			outStream.write(bytes);

			SystemClock.sleep(500);

			synchronized (fileStream) {

				// Busy-waits, holding the stream lock, until a byte is available; once cancelled
				// is set the loop ends with -11 and status -1.
				do {
					if (cancelled) {
						status = -1;
						stopTimeout();
						return -11;
					}
				} while (0 >= fileStream.available());
				stopTimeout();
				fileStream.read(bytesarray);
			}
			if (help) Log.d("response of",
					"identity command" + HexString.bufferToHex(bytesarray));
		} catch (IOException e) {

			if (help) Log.d("Prowess SDK 1.1.9Printer", "Exception Generated...!");
			return -1;
		}
		ver = 0;
		// Byte 4 is read as an unsigned value from 0 to 255. A reply shorter than five bytes
		// leaves it 0, so 0 is returned.
		ver = ver | (bytesarray[4] & 0xFF);
		if (help) Log.d(
				"Prowess SDK 1.1.9Printer",
				"Response of identity command : " + Integer.toHexString(ver));
		return ver;
	}
	/**
	 * Validates the type and data, builds one frame whose hex text starts 8AC4 followed by a type
	 * byte (92, 93, 90, 91 or 94 for types 1 to 5), waits for a one-byte reply and decodes it.
	 * Length is checked before content, so an over-long string gives -13 even when its characters
	 * are also invalid.
	 */
	private int printBarcode(OutputStream outStream, InputStream fileStream,
			byte barcodeType, String barcodeData) {

		byte[] rspPacket = new byte[1];
		int rspCode;
		byte[] buffer = null;
		if (fileStream == null || outStream == null || barcodeData == null
				|| barcodeData.length() == 0 || barcodeType <= 0
				|| barcodeType > 5) {

			return -10;
		}
		// Stale input is drained before cancelled is cleared and the frame is written.
		flushJunkData();
		cancelled = false;

		if (barcodeType == 1) {
			if (barcodeData.length() > 25)
				return -13;
			if (!isNumeric(barcodeData, 25))
				return -14;
			buffer = HexString.hexToBuffer("8AC492"
					+ HexString.stringToHex(barcodeData) + "04");
			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"Barcode print 1 command :\n" + HexString.bufferToHex(buffer));
		} else if (barcodeType == 2) {
			if (barcodeData.length() > 12)
				return -13;
			if (!isNumeric(barcodeData, 12))
				return -14;
			buffer = HexString.hexToBuffer("8AC493"
					+ HexString.stringToHex(barcodeData) + "04");
			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"Barcode print 2 command :\n" + HexString.bufferToHex(buffer));
		} else if (barcodeType == 3) {
			if (barcodeData.length() > 25)
				return -13;
			if (!allPrintable(barcodeData.getBytes()))
				return -14;
			buffer = HexString.hexToBuffer("8AC490"
					+ HexString.stringToHex(barcodeData) + "04");
			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"Barcode print 3 command :\n" + HexString.bufferToHex(buffer));
		} else if (barcodeType == 4) {
			if (barcodeData.length() > 12)
				return -13;
			if (!allPrintable(barcodeData.getBytes()))
				return -14;
			buffer = HexString.hexToBuffer("8AC491"
					+ HexString.stringToHex(barcodeData) + "04");
			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"Barcode print 4 command :\n" + HexString.bufferToHex(buffer));
		} else if (barcodeType == 5) {
			if (barcodeData.length() > 12)
				return -13;
			if (!isNumeric(barcodeData, 12))
				return -14;
			buffer = HexString.hexToBuffer("8AC494"
					+ HexString.stringToHex(barcodeData) + "04");
			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"Barcode print 5 command :\n" + HexString.bufferToHex(buffer));
		} else {
			return -10;
		}

		try {
			startTimeout();
			outStream.flush();
			outStream.write(buffer);

			SystemClock.sleep(500);

			synchronized (fileStream) {

				do {
					if (cancelled) {
						status = -1;
						stopTimeout();
						return -11;
					}
				} while (0 >= fileStream.available());
				stopTimeout();
				fileStream.read(rspPacket);
			}

			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"barcode print success" + HexString.bufferToHex(rspPacket));

		} catch (IOException e) {

			if (help) Log.d("Prowess SDK 1.1.9Printer", "Exception Generated...!");
			e.printStackTrace();
		}

		// An IOException leaves rspPacket[0] at 0, which decodes to -1.
		rspCode = decodeReturnCode(rspPacket[0]);

		return rspCode;
	}
	/**
	 * Sends packets made by bGetBmpPackets one at a time; each waits for its reply and reads up to
	 * 10 bytes. The loop stops at the first reply whose first byte is not 0x80, and that byte is
	 * decoded. An empty array sends nothing and decodes the untouched 0 byte to -1.
	 */
	private int printGraphics(OutputStream outStream, InputStream fileStream,
			byte[][] dotData) {
		lineOffset = 0;

		byte[] rspPacket = new byte[10];
		int rspCode;

		if (fileStream == null || outStream == null || dotData == null) {

			return -10;
		}

		try {
			flushJunkData();

			for (int i = 0; i < dotData.length; i++) {
				cancelled = false;
				outStream.flush();

				startTimeout();
				outStream.write(dotData[i]);

				synchronized (fileStream) {

					do {
						if (cancelled) {
							status = -11;
							stopTimeout();
							return -11;
						}
					} while (0 >= fileStream.available());
					stopTimeout();
					// The 100 ms pause after data appears lets more than the first byte arrive
					// before the single read of up to 10 bytes.
					SystemClock.sleep(100);
					fileStream.read(rspPacket);
				}

				if (rspPacket[0] != -128) {
					break;
				}
			}
			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"Graphics print success" + HexString.bufferToHex(rspPacket));
		} catch (IOException e) {

			if (help) Log.d("Prowess SDK 1.1.9Printer", "Exception Generated...!");
			e.printStackTrace();

		}

		rspCode = decodeReturnCode(rspPacket[0]);

		return rspCode;
	}
	/**
	 * Writes one frame to the given stream, but always waits on and reads from this.input; only
	 * the first reply byte is decoded. A write failure is printed and leaves that byte 0, so -1 is
	 * returned.
	 */
	private int sendPackets(OutputStream outStream, byte[] buffer) {
		int rspCode;
		byte[] rspPacket = new byte[10];

		cancelled = false;

		try {
			outStream.flush();

			startTimeout();
			outStream.write(buffer);

			SystemClock.sleep(5);

			synchronized (this.input) {

				do {
					if (cancelled) {
						stopTimeout();
						return -11;
					}

				} while (0 >= this.input.available());
				stopTimeout();
				this.input.read(rspPacket);
			}

			if (help) Log.d("Prowess SDK 1.1.9Printer",
					"SendPrinterPackets Success" + HexString.bufferToHex(rspPacket));
		} catch (IOException e) {

			e.printStackTrace();
		}

		rspCode = decodeReturnCode(rspPacket[0]);

		return rspCode;
	}
	/**
	 * XOR of the first len values: [0x01, 0x5E, 0x30, 0x25] gives 0x4A. The packet trailers then
	 * XOR in 0x0D, the data length and 4.
	 */
	private int xorChecksum(int buf[], int len) {
		int checksum = 0;
		int i = 0;
		for (i = 0; i < len; i++) {
			checksum = checksum ^ buf[i];
		}
		return (checksum);
	}
	static {
		help = Setup.help;		// true= debug on; false=debug off
	}
	/**
	 * 1-bit path used by convertNew. Rows are taken last-first from the packed array and encoded
	 * with the same run-length scheme as buildPrintPackets into currMonoline, with element 0 kept
	 * for a repeat count and 0x25 closing the row. Rows are gathered up to 240 bytes per 0x8A 0xC6
	 * 0x94 packet, and each packet is sent as soon as it is complete rather than collected. A
	 * non-zero reply ends the method with that code.
	 */
	private int sendRasterRows(int[] yarray, OutputStream output) {

		final int RLE_BYTE_FOR_ZERO = 0;
		final int RLE_BYTE_FOR_ONE = 255;
		final int RLE_MIN_START_BYTE_OF_RUN = 36;
		final int RLE_BYTE_FOR_ZERO_RUN = 94;
		final int RLE_BYTE_FOR_ONE_RUN = 64;

		int line = 0;
		int[] prevMonoline = new int[290];
		int[] currMonoline = new int[290];
		int bufferedLineCount = 0;
		int prevMonolineCount = 0;
		int zeroRepeatCount = 0;
		int oneRepeatCount = 0;
		// State of the run being built: 0 at row start, 1 for 0x00 bytes, 2 for 0xFF bytes, 3 for
		// other bytes.
		int lastRunState = 0;
		int literalRunLength = 0;
		int byteData;
		int packetNo = 1;

		if(help){
			android.util.Log.d("Prowess SDK 1.1.9"+ "Printer","~~~~~~~~~~finalPacketFn~~~~~~~~~~");
		}
		int[] packetHeader = new int[4];
		byte[] toTransmit_0;
		byte[] toTransmit_1;
		byte[] toTransmit_2;

		/**
		 * Lets process one line at a time
		 */

		packetHeader[0] = 0x8A;
		packetHeader[1] = 0xc6;
		packetHeader[2] = 0x94;

		int[] packetTail = new int[2];

		int[] sendingLine = new int[48];

		int[] literalRun = new int[48];
		int[] buffteredMonoline = new int[290];

		for (int line2 = height - 1; line2 >= 0; line2--) {
			for (int dataCount = 0; dataCount < (width / 8); dataCount++) {
				// Row line2, width / 8 = 48 packed bytes, is copied out; rows are handled from the
				// last to the first.
				sendingLine[dataCount] = yarray[((line2 * (width / 8)) + dataCount)];
			}
			// Scanning every single line; index 0 of a monoline is left for its repeat counter
			line = 1;
			lastRunState = 0;
			zeroRepeatCount = 0;
			literalRunLength = 0;
			oneRepeatCount = 0;

			for (int count = 0; count < (width / 8); count++) {
				byteData = sendingLine[count];

				if (byteData == RLE_BYTE_FOR_ZERO) {
					if (lastRunState != 0) {
						if (lastRunState == 1) {
							// A third 0x00 right after a literal closes that literal, so the zeros
							// can later be written as a 0x5E run; one or two zeros stay in the
							// literal.
							if ((literalRunLength != 0) && (zeroRepeatCount == 2)) {
								zeroRepeatCount++;
								currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

								currMonoline[(line++)] = literalRunLength;
								for (int dataCount = 0; dataCount < literalRunLength; dataCount++) {
									currMonoline[(line++)] = literalRun[dataCount];
								}
								literalRunLength = 0;
								oneRepeatCount = 0;
							} else {
								zeroRepeatCount++;
							}
						} else if (lastRunState == 2) {
							if (literalRunLength != 0) {
								// After a literal, more than three 0xFF bytes flush the literal
								// followed by a 0x40 run token; three or fewer are folded into the
								// literal.
								if (oneRepeatCount > 3) {
									currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

									currMonoline[(line++)] = literalRunLength;
									for (int dataCount = 0; dataCount < literalRunLength; dataCount++) {
										currMonoline[(line++)] = literalRun[dataCount];
									}
									currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;

									currMonoline[(line++)] = oneRepeatCount;
									zeroRepeatCount = 1;
									literalRunLength = 0;
								} else {
									for (int i = 0; i < oneRepeatCount; i++) {
										literalRun[(literalRunLength + i)] = RLE_BYTE_FOR_ONE;
									}
									literalRunLength += oneRepeatCount;
									zeroRepeatCount = 1;
								}
							} else {
								// Without a literal, one or two 0xFF bytes start a literal and
								// three or more become a 0x40 run token.
								if (oneRepeatCount < 3) {
									literalRun[0] = RLE_BYTE_FOR_ONE;
									literalRun[1] = RLE_BYTE_FOR_ONE;
									literalRunLength = oneRepeatCount;
								} else {
									currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;
									currMonoline[(line++)] = oneRepeatCount;
								}
								zeroRepeatCount = 1;
							}
							oneRepeatCount = 0;
						} else {
							zeroRepeatCount = 1;
						}
					} else {
						zeroRepeatCount = 1;
						literalRunLength = 0;
						oneRepeatCount = 0;
					}
					lastRunState = 1;
				} else if (byteData == RLE_BYTE_FOR_ONE) {
					if (lastRunState != 0) {
						if (lastRunState == 2) {
							if ((literalRunLength != 0) && (oneRepeatCount == 2)) {
								oneRepeatCount++;
								currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

								currMonoline[(line++)] = literalRunLength;
								for (int i = 0; i < literalRunLength; i++) {
									currMonoline[(line++)] = literalRun[i];
								}
								zeroRepeatCount = 0;
								literalRunLength = 0;
							} else {
								oneRepeatCount++;
							}
						} else if (lastRunState == 1) {
							if (literalRunLength != 0) {
								if (zeroRepeatCount > 3) {
									currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

									currMonoline[(line++)] = literalRunLength;
									for (int i = 0; i < literalRunLength; i++) {
										currMonoline[(line++)] = literalRun[i];
									}
									currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;

									currMonoline[(line++)] = zeroRepeatCount;
									oneRepeatCount = 1;
									zeroRepeatCount = 0;
									literalRunLength = 0;
								} else {
									for (int i = 0; i < zeroRepeatCount; i++) {
										literalRun[(literalRunLength + i)] = RLE_BYTE_FOR_ZERO;
									}
									literalRunLength += zeroRepeatCount;
									oneRepeatCount = 1;
									zeroRepeatCount = 0;
								}
							} else {
								if (zeroRepeatCount < 3) {
									literalRun[0] = RLE_BYTE_FOR_ZERO;
									literalRun[1] = RLE_BYTE_FOR_ZERO;
									literalRunLength = zeroRepeatCount;
								} else {
									currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;
									currMonoline[(line++)] = zeroRepeatCount;
								}
								oneRepeatCount = 1;
								zeroRepeatCount = 0;
							}
						} else {
							oneRepeatCount = 1;
						}
					} else {
						oneRepeatCount = 1;
						zeroRepeatCount = 0;
						literalRunLength = 0;
					}
					lastRunState = 2;
				} else {
					// Any other byte extends or starts a literal. A run before it is written as a
					// run token first when it is long enough; shorter runs are copied into the
					// literal.
					int newLiteralLength;
					if (lastRunState != 0) {
						if (lastRunState == 1) {
							if (literalRunLength == 0) {
								if (zeroRepeatCount < 3) {
									literalRun[0] = RLE_BYTE_FOR_ZERO;
									if (zeroRepeatCount == 2) {
										literalRun[1] = RLE_BYTE_FOR_ZERO;
										literalRun[2] = byteData;
										newLiteralLength = 3;
									} else {
										literalRun[1] = byteData;
										newLiteralLength = 2;
									}
								} else {
									currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;
									currMonoline[(line++)] = zeroRepeatCount;
									literalRun[0] = byteData;
									newLiteralLength = 1;
								}
								zeroRepeatCount = 0;
								oneRepeatCount = 0;
							} else {
								if (zeroRepeatCount > 3) {
									currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

									currMonoline[(line++)] = literalRunLength;
									for (int i = 0; i < literalRunLength; i++) {
										currMonoline[(line++)] = literalRun[i];
									}
									currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;

									currMonoline[(line++)] = zeroRepeatCount;
									literalRun[0] = byteData;
									newLiteralLength = 1;
								} else {
									literalRun[literalRunLength] = RLE_BYTE_FOR_ZERO;
									if (zeroRepeatCount == 2) {
										literalRun[(literalRunLength + 1)] = RLE_BYTE_FOR_ZERO;
										literalRun[(literalRunLength + 2)] = byteData;
										newLiteralLength = (literalRunLength + 3);
									} else {
										literalRun[(literalRunLength + 1)] = byteData;
										newLiteralLength = (literalRunLength + 2);
									}
								}
								zeroRepeatCount = 0;
								oneRepeatCount = 0;
							}
						} else if (lastRunState == 2) {
							if (literalRunLength == 0) {
								if (oneRepeatCount < 3) {
									literalRun[0] = RLE_BYTE_FOR_ONE;
									if (oneRepeatCount == 2) {
										literalRun[1] = RLE_BYTE_FOR_ONE;
										literalRun[2] = byteData;
										newLiteralLength = 3;
									} else {
										literalRun[1] = byteData;
										newLiteralLength = 2;
									}
								} else {
									currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;
									currMonoline[(line++)] = oneRepeatCount;
									literalRun[0] = byteData;
									newLiteralLength = 1;
								}
								zeroRepeatCount = 0;
								oneRepeatCount = 0;
							} else {
								if (oneRepeatCount > 3) {
									currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

									currMonoline[(line++)] = literalRunLength;
									for (int i = 0; i < literalRunLength; i++) {
										currMonoline[(line++)] = literalRun[i];
									}
									currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;

									currMonoline[(line++)] = oneRepeatCount;
									literalRun[0] = byteData;
									newLiteralLength = 1;
								} else {
									literalRun[literalRunLength] = RLE_BYTE_FOR_ONE;
									if (oneRepeatCount == 2) {
										literalRun[(literalRunLength + 1)] = RLE_BYTE_FOR_ONE;
										literalRun[(literalRunLength + 2)] = byteData;
										newLiteralLength = (literalRunLength + 3);
									} else {
										literalRun[(literalRunLength + 1)] = byteData;
										newLiteralLength = (literalRunLength + 2);
									}
								}
								zeroRepeatCount = 0;
								oneRepeatCount = 0;
							}
						} else if (lastRunState == 3) {
							literalRun[literalRunLength] = byteData;
							newLiteralLength = literalRunLength + 1;
							zeroRepeatCount = 0;
							oneRepeatCount = 0;
						} else {
							newLiteralLength = literalRunLength;
						}
					} else {
						literalRun[0] = byteData;
						newLiteralLength = 1;
						zeroRepeatCount = 0;
						oneRepeatCount = 0;
					}
					literalRunLength = newLiteralLength;
					lastRunState = 3;
				}
			}

			// End of row: whatever is still open is flushed. A trailing run longer than two bytes
			// gets its own token; otherwise it joins the literal, whose count then includes it.
			if (lastRunState == 1) {
				if (literalRunLength != 0) {
					if (zeroRepeatCount > 2) {
						currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

						currMonoline[(line++)] = literalRunLength;
						for (int i = 0; i < literalRunLength; i++) {
							currMonoline[(line++)] = literalRun[i];
						}
						currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;

						currMonoline[(line++)] = zeroRepeatCount;
					} else {
						currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

						currMonoline[(line++)] = (literalRunLength + zeroRepeatCount);
						for (int i = 0; i < literalRunLength; i++) {
							currMonoline[(line++)] = literalRun[i];
						}
						for (int i = 0; i < zeroRepeatCount; i++) {
							currMonoline[(line++)] = RLE_BYTE_FOR_ZERO;
						}
					}
				} else if (zeroRepeatCount > 2) {
					currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;
					currMonoline[(line++)] = zeroRepeatCount;
				} else {
					currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

					currMonoline[(line++)] = zeroRepeatCount;
					for (int i = 0; i < zeroRepeatCount; i++) {
						currMonoline[(line++)] = RLE_BYTE_FOR_ZERO;
					}
				}
			} else if (lastRunState == 2) {
				if (literalRunLength != 0) {
					if (oneRepeatCount > 2) {
						currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

						currMonoline[(line++)] = literalRunLength;
						for (int i = 0; i < literalRunLength; i++) {
							currMonoline[(line++)] = literalRun[i];
						}
						currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;

						currMonoline[(line++)] = oneRepeatCount;
					} else {
						currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

						currMonoline[(line++)] = (literalRunLength + oneRepeatCount);
						for (int i = 0; i < literalRunLength; i++) {
							currMonoline[(line++)] = literalRun[i];
						}
						for (int i = 0; i < oneRepeatCount; i++) {
							currMonoline[(line++)] = RLE_BYTE_FOR_ONE;
						}
					}
				} else if (oneRepeatCount > 2) {
					currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;
					currMonoline[(line++)] = oneRepeatCount;
				} else {
					currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

					currMonoline[(line++)] = oneRepeatCount;
					for (int i = 0; i < oneRepeatCount; i++) {
						currMonoline[(line++)] = RLE_BYTE_FOR_ONE;
					}
				}
			} else {

				currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

				currMonoline[(line++)] = literalRunLength;
				for (int i = 0; i < literalRunLength; i++) {
					currMonoline[(line++)] = literalRun[i];
				}
			}

			// 37 (0x25) closes the encoded row; line is then the row's length including the count
			// slot.
			currMonoline[(line++)] = 37;
			boolean duplicate = false;
			// A row equal to the previous one, ignoring the count slot, is not stored again; the
			// previous row's count goes up instead.
			if (prevMonolineCount == line) {
				duplicate = true;
				for (int duplicateCount = 1; duplicateCount < line; duplicateCount++) {
					if (prevMonoline[duplicateCount] != currMonoline[duplicateCount]) {
						duplicate = false;
						break;
					}
				}
			}
			byte[] toTransmit;

			byte[] packet1 = null;
			byte[] packet2 = null;
			byte[] packet3 = null;
			byte[] packet4 = null;
			byte[] packet5 = null;
			byte[] packet6 = null;

			int count = 0;

			if (!duplicate) {
				if (prevMonolineCount != 0) {
					// Appending the previous row would pass 240 bytes, so the bytes gathered so
					// far are framed first: header 8A C6 94 with the length, the bytes, then 0x04
					// and the checksum.
					if (bufferedLineCount + prevMonolineCount > 240) {
						packetHeader[3] = bufferedLineCount;
						try {
							toTransmit_0 = new byte[4];
							for (int dataCount = 0; dataCount < 4; dataCount++) {
								toTransmit_0[dataCount] = (byte) packetHeader[dataCount];
							}

							int parity = xorChecksum(buffteredMonoline, bufferedLineCount) ^ 13
									^ bufferedLineCount ^ 4;
							toTransmit_1 = new byte[bufferedLineCount];
							for (int dataCount = 0; dataCount < bufferedLineCount; dataCount++) {
								toTransmit_1[dataCount] = (byte) buffteredMonoline[dataCount];
							}
							packetTail[0] = 4;
							packetTail[1] = parity;
							toTransmit_2 = new byte[2];
							for (int dataCount = 0; dataCount < 2; dataCount++) {
								toTransmit_2[dataCount] = (byte) packetTail[dataCount];
							}

							packet1 = toTransmit_0;
							packet2 = toTransmit_1;
							packet3 = toTransmit_2;

							bufferedLineCount = 0;
						} catch (Exception localException) {
							return -1;
						}
					}
					System.arraycopy(prevMonoline, 0, buffteredMonoline,
							bufferedLineCount, prevMonolineCount);
					bufferedLineCount += prevMonolineCount;
				}

				for (int dataCount = 0; dataCount < line; dataCount++) {
					prevMonoline[dataCount] = currMonoline[dataCount];
				}
				// The row just stored starts with a count of 1.
				prevMonoline[0] = 1;
			} else {

				// At 60 repeats the counted row is copied into the packet and its count restarts.
				// 61 identical rows therefore become one copy counted 60 followed by one counted
				// 1.
				if (prevMonoline[0] >= 60) {
					if (bufferedLineCount + line > 240) {
						packetHeader[3] = bufferedLineCount;
						try {
							toTransmit_0 = new byte[4];
							for (int dataCount = 0; dataCount < 4; dataCount++) {
								toTransmit_0[dataCount] = (byte) packetHeader[dataCount];
							}

							int parity = xorChecksum(buffteredMonoline, bufferedLineCount) ^ 13
									^ bufferedLineCount ^ 4;
							toTransmit_1 = new byte[bufferedLineCount];
							for (int dataCount = 0; dataCount < bufferedLineCount; dataCount++) {
								toTransmit_1[dataCount] = (byte) buffteredMonoline[dataCount];
							}
							packetTail[0] = 4;
							packetTail[1] = parity;
							toTransmit_2 = new byte[2];
							for (int dataCount = 0; dataCount < 2; dataCount++) {
								toTransmit_2[dataCount] = (byte) packetTail[dataCount];
							}

							packet4 = toTransmit_0;
							packet5 = toTransmit_1;
							packet6 = toTransmit_2;

							bufferedLineCount = 0;
						} catch (Exception localException) {
							return -1;
						}
					}
					System.arraycopy(prevMonoline, 0, buffteredMonoline,
							bufferedLineCount, line);
					bufferedLineCount += line;
					prevMonoline[0] = 0;
				}

				prevMonoline[0] += 1;
			}

			// A frame completed during this row, from whichever branch ran, is gathered here and
			// sent now.
			count = 0;
			if ((packet1 != null) && (packet1.length > 0)) {
				count += packet1.length;
			}
			if ((packet2 != null) && (packet2.length > 0)) {
				count += packet2.length;
			}
			if ((packet3 != null) && (packet3.length > 0)) {
				count += packet3.length;
			}
			if ((packet4 != null) && (packet4.length > 0)) {
				count += packet4.length;
			}
			if ((packet5 != null) && (packet5.length > 0)) {
				count += packet5.length;
			}
			if ((packet6 != null) && (packet6.length > 0)) {
				count += packet6.length;
			}

			toTransmit = new byte[count];
			int i = 0;
			if ((packet1 != null) && (packet1.length > 0)) {
				System.arraycopy(packet1, 0, toTransmit, i, packet1.length);
				i += packet1.length;
			}
			if ((packet2 != null) && (packet2.length > 0)) {
				System.arraycopy(packet2, 0, toTransmit, i, packet2.length);
				i += packet2.length;
			}
			if ((packet3 != null) && (packet3.length > 0)) {
				System.arraycopy(packet3, 0, toTransmit, i, packet3.length);
				i += packet3.length;
			}
			if ((packet4 != null) && (packet4.length > 0)) {
				System.arraycopy(packet4, 0, toTransmit, i, packet4.length);
				i += packet4.length;
			}
			if ((packet5 != null) && (packet5.length > 0)) {
				System.arraycopy(packet5, 0, toTransmit, i, packet5.length);
				i += packet5.length;
			}
			if ((packet6 != null) && (packet6.length > 0)) {
				System.arraycopy(packet6, 0, toTransmit, i, packet6.length);
				i += packet6.length;
			}

			if (toTransmit.length > 0) {
				// Each frame is handed over less its final byte, the same trim buildPrintPackets
				// applies to the packets it returns.
				byte[] data = new byte[toTransmit.length - 1];
				System.arraycopy(toTransmit, 0, data, 0, toTransmit.length - 1);

				if(help){
					android.util.Log.d("Prowess SDK 1.1.9"+ "Printer","Current Packet <" + (packetNo++) + "> :\n"
								+ HexString.bufferToHex(data));
				}
				int response = sendPackets(output, data);
				if (response != 0) {
					return response;
				}
			}

			prevMonolineCount = line;
		}

		// After the last row, the stored row and its count join the gathered bytes, which form the
		// final packet; its reply is the method's result.
		System.arraycopy(prevMonoline, 0, buffteredMonoline, bufferedLineCount,
				prevMonolineCount);
		bufferedLineCount += prevMonolineCount;
		packetHeader[3] = bufferedLineCount;
		try {
			toTransmit_0 = new byte[4];
			for (int dataCount = 0; dataCount < 4; dataCount++) {
				toTransmit_0[dataCount] = (byte) packetHeader[dataCount];
			}

			int parity = xorChecksum(buffteredMonoline, bufferedLineCount)
					^ 13 ^ bufferedLineCount ^ 4;
			toTransmit_1 = new byte[bufferedLineCount];
			for (int dataCount = 0; dataCount < bufferedLineCount; dataCount++) {
				toTransmit_1[dataCount] = (byte) buffteredMonoline[dataCount];
			}
			packetTail[0] = 4;
			packetTail[1] = parity;
			toTransmit_2 = new byte[2];
			for (int dataCount = 0; dataCount < 2; dataCount++) {
				toTransmit_2[dataCount] = (byte) packetTail[dataCount];
			}
		} catch (Exception localException1) {
			return -1;
		}
		int length = 0;
		length = 4;
		if (bufferedLineCount > 0) {
			length += bufferedLineCount;
		}
		length += 2;

		byte[] finalPkt = new byte[length];
		length = 0;

		System.arraycopy(toTransmit_0, 0, finalPkt, length, 4);
		length = 4;
		if (bufferedLineCount > 0) {
			System.arraycopy(toTransmit_1, 0, finalPkt, length,
					bufferedLineCount);
			length += bufferedLineCount;
		}
		System.arraycopy(toTransmit_2, 0, finalPkt, length, 2);
		length += 2;


		if (finalPkt.length > 0) {
			byte[] data = new byte[finalPkt.length - 1];
			System.arraycopy(finalPkt, 0, data, 0, finalPkt.length - 1);


			if (help)
			   	android.util.Log.d("Prowess SDK 1.1.9Printer", "Current Packet <" + packetNo + "> :\n"
						+ HexString.bufferToHex(data));
			int response = sendPackets(output, data);
			if(help){
				android.util.Log.d("value2","value1"+response);
			}
			return response;
		}

		return 0;

	}
//------------------------------------------------------------
	private int sendPackets(byte[][] reply) {

		byte[] reply1 = new byte[10];
		int reply2;
		for(reply2 = 0; reply2 < reply.length; reply2++) {
			if(help){
				android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", "Packet=" + HexString.bufferToHex(reply[reply2]));
			}
			cancelled = false;
			byte returnCode;
			try {
				// Each frame is written after a 50 ms pause and waited on with its own timeout.
				this.output.flush();
				SystemClock.sleep(50L);
				startTimeout();
				this.output.write(reply[reply2]);
				SystemClock.sleep(5L);
				synchronized (this.input) {
					// Busy-wait for the printer's reply unless cancelled
					do {
						if (cancelled) {
							stopTimeout();
							return -11;
						}
					} while (this.input.available() <= 0);
					stopTimeout();
					this.input.read(reply1);
				}
				if (help){
					android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", " sendPrinterPackets success" + HexString.bufferToHex(reply1));
				}
				returnCode = reply1[0];
			}
			catch (IOException localIOException) {
				if (help) {
					android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", "exception in send data");
				}
				localIOException.printStackTrace();
				// A failed write or read skips to the next frame, with reply1 still holding the
				// previous reply.
				continue;
			}
			// If the printer returns 0x80 response , we continue
			if (returnCode != -128) {
				// 0x80 (-128 as a signed byte) means the frame was accepted; any other first byte
				// stops the sending.
				break;
			}
		}


		// Records how many frames were handled: the array length when all succeeded, or the index
		// of the frame that stopped the loop.
		lineOffset = reply2;
		// Finally check for the returned value and if it is 0x80
		// Send success , else send back the appropriate return code to APK
		int printerStatus = -1;
		// The result comes from the last reply read: 0x80 gives 0 and anything else is decoded. If
		// no reply was ever read, the byte is 0 and -1 is returned.
		byte returnCode = reply1[0];
		if (returnCode == -128) {
			if(help)
				android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", "Printer Success");
			if(help){
				android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", "Packetcount is " + lineOffset);
			}
			printerStatus = 0;
		} else {
			printerStatus = decodeReturnCode(returnCode);
		}
		return printerStatus;
	}
	/**
	 * Returns a new array one byte longer with b first: 0x90 and "Hi" give 0x90 0x48 0x69.
	 */
	private static byte[] prependByte(byte b, byte[] bs) {
		byte[] newbs = new byte[bs.length + 1];
		newbs[0] = b;
		System.arraycopy(bs, 0, newbs, 1, bs.length);
		return newbs;
	}
	/**
	 * Compares a 3x3 cell of step indexes (0–9) with the fixed order 1 8 4 / 7 6 3 / 5 2 9, one
	 * row of the cell per mask. Index 0 everywhere sets all nine bits; index 4 everywhere sets the
	 * six positions whose thresholds are 8, 4, 7, 6, 5 and 9.
	 */
	private int[] computeThresholdMasks(int Av, int Rv, int Gv, int Bv, int Cv, int Mv, int Yv, int Kv, int kv) {
		int[] toReturn = new int[3];
		int o[]=new int[9];
		o[0]=1;o[1]=8;o[2]=4;o[3]=7;o[4]=6;o[5]=3;o[6]=5;o[7]=2;o[8]=9;

		// Each mask sets bits 23, 22 and 21 for values at or below their threshold
	  	int m0 = (Av<=o[0])?1:0;
	  	int m1 = (Rv<=o[1])?1:0;
		int m2 = (Gv<=o[2])?1:0;
		int mask0 = 0;
		if (m0 == 1) mask0= 0x0800000;
		if (m1 == 1) mask0= mask0 | 0x0400000;
		if (m2 == 1) mask0= mask0 | 0x0200000;
		toReturn[0] = mask0;

		int m3 = (Bv<=o[3])?1:0;
		int m4 = (Cv<=o[4])?1:0;
		int m5 = (Mv<=o[5])?1:0;
		int mask1 = 0;
		if (m3 == 1) mask1= 0x0800000;
		if (m4 == 1) mask1= mask1 | 0x0400000;
		if (m5 == 1) mask1= mask1 | 0x0200000;
		toReturn[1] = mask1;

		int m6 = (Yv<=o[6])?1:0;
		int m7 = (Kv<=o[7])?1:0;
		int m8 = (kv<=o[8])?1:0;
		int mask2 = 0;
		if (m6 == 1) mask2= 0x0800000;
		if (m7 == 1) mask2= mask2 | 0x0400000;
		if (m8 == 1) mask2= mask2 | 0x0200000;
		toReturn[2] = mask2;

		return toReturn;
	}
    // Compares a 4x4 block of levels with an ordered-dither threshold matrix; each row sets the top four bits of one value.
    private int[] encodeThresholds(int level0, int level1, int level2, int level3, int level4, int level5, int level6,
            int level7, int level8, int level9, int level10, int level11, int level12, int level13, int level14,
            int level15) {
        int[] bits = new int[4];
        // Thresholds 1–16 form a 4x4 order. A level of 0 sets all four top bits of every row,
        // while a level of 10 sets only the bits whose threshold is 10 or more.
        int[] thresholds = {1, 9, 3, 11, 13, 5, 15, 7, 4, 12, 2, 10, 16, 8, 14, 6};
        int a1 = 0;
        if (level0 <= thresholds[0]) {
            a1 |= 128;
        }
        if (level1 <= thresholds[1]) {
            a1 |= 64;
        }
        if (level2 <= thresholds[2]) {
            a1 |= 32;
        }
        if (level3 <= thresholds[3]) {
            a1 |= 16;
        }
        bits[0] = a1;
        int a2 = 0;
        if (level4 <= thresholds[4]) {
            a2 |= 128;
        }
        if (level5 <= thresholds[5]) {
            a2 |= 64;
        }
        if (level6 <= thresholds[6]) {
            a2 |= 32;
        }
        if (level7 <= thresholds[7]) {
            a2 |= 16;
        }
        bits[1] = a2;
        int a3 = 0;
        if (level8 <= thresholds[8]) {
            a3 |= 128;
        }
        if (level9 <= thresholds[9]) {
            a3 |= 64;
        }
        if (level10 <= thresholds[10]) {
            a3 |= 32;
        }
        if (level11 <= thresholds[11]) {
            a3 |= 16;
        }
        bits[2] = a3;
        int a4 = 0;
        if (level12 <= thresholds[12]) {
            a4 |= 128;
        }
        if (level13 <= thresholds[13]) {
            a4 |= 64;
        }
        if (level14 <= thresholds[14]) {
            a4 |= 32;
        }
        if (level15 <= thresholds[15]) {
            a4 |= 16;
        }
        bits[3] = a4;
        return bits;
    }
    /**
     * Cuts text into pieces of nCols characters and pads the last piece with spaces. "ABCDEFGHIJ"
     * with 4 gives "ABCD", "EFGH" and "IJ  ". Empty text gives one piece of nCols spaces, so every
     * line prints as at least one row.
     */
    private static String[] splitPadded(String text, int nCols) {
        String[] result;
        if (text.length() == 0) {
            result = new String[1];
            result[0] = "";
            for (int i = 0; i < nCols; i++) {
                result[0] = String.valueOf(result[0]) + " ";
            }
            return result;
        }
        int newLen = (int) Math.ceil((double) text.length() / nCols);
        String[] result2 = new String[newLen];
        int count = 0;
        int startIdx = 0;
        int endIdx = nCols;
        while (count < newLen - 1) {
            result2[count] = text.substring(startIdx, endIdx);
            startIdx = endIdx;
            endIdx += nCols;
            count++;
        }
        result2[newLen - 1] = text.substring(startIdx);
        // Padding works on the default-charset bytes of the last piece, cut at nCols, so that
        // piece comes out as exactly nCols bytes.
        if (result2[newLen - 1].length() != nCols) {
            byte[] buffer = new byte[nCols];
            byte[] src = result2[newLen - 1].getBytes();
            int src_len = src.length;
            if (src_len > nCols) {
                src_len = nCols;
            }
            System.arraycopy(src, 0, buffer, 0, src_len);
            for (int i = nCols - 1; i >= src_len; i--) {
                buffer[i] = 32;
            }
            result2[newLen - 1] = new String(buffer);
        }
        return result2;
    }
    /**
     * Logo path: packs the remaining pixel bytes to one bit per pixel and hands them to
     * buildPrintPackets, returning the packets unsent. Failures return null with status -9 (index
     * out of range, file not found) or -1 (other I/O); success sets status 0.
     */
    private byte[][] convertImage(File imageFile, InputStream fis) {
        if (help) {
            Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>>> convertAndPrintNew...");
        }
        try {
            int[] pixel = new int[4];
            int lengBuf = width * height / 8;
            int[] pixmap = new int[lengBuf];
            int bytesPerPixel = 4;
            if (this.compact) {
                bytesPerPixel = 3;
            }
            if (help) {
                Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> AFTER new size.....< 2 >....!");
            }
            byte[] rawImageBuff = new byte[8192];
            if (help) {
                Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> AFTER new size.....< 2a >....!");
            }
            ByteBuffer imgBuff = new ByteBuffer();
            while (true) {
                int dataRead = fis.read(rawImageBuff);
                if (dataRead < 0) {
                    break;
                }
                imgBuff.appendBytes(rawImageBuff, dataRead);
            }
            byte[] rawImageBuff2 = imgBuff.getBuffer();
            if (help) {
                Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> AFTER new size.....< 2b >....!");
            }
            int offset = 0;
            int bytevalue2 = 0;
            int bytevalue = 128;
            int pixindex = 0;
            // Packs one bit per pixel, most significant bit first; a pixel is set when all three colour bytes are dark.
            for (int i = 0; i < width * height; i++) {
                pixel[0] = rawImageBuff2[offset];
                pixel[1] = rawImageBuff2[offset + 1];
                pixel[2] = rawImageBuff2[offset + 2];
                offset += bytesPerPixel;
                // The bytes are sign-extended, so XOR with 0xFF exceeds 100 only for values below
                // 128: 0x10 gives 239, while 0xC8 gives a negative number. A pixel is set only
                // when all three channels are below 128.
                if ((pixel[0] ^ 0xff) > 100 && (pixel[1] ^ 0xff) > 100 && (pixel[2] ^ 0xff) > 100) {
                    bytevalue2 |= bytevalue;
                }
                bytevalue >>= 1;
                // Eight pixels fill one byte, the first pixel in the top bit; 384 pixels make 48
                // bytes per row.
                if (bytevalue == 0) {
                    pixmap[pixindex] = bytevalue2;
                    pixindex++;
                    bytevalue2 = 0;
                    bytevalue = 128;
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    if (help) {
                        Log.d("Prowess SDK 1.1.9Printer", "Image Pack Exception in packet formation\n");
                    }
                }
            }
            int excess = lengBuf % 48;
            if (help) {
                Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");
            }
            if (help) {
                Log.d("Prowess SDK 1.1.9Printer", "The bmpbuffer after decoding - Length: " + lengBuf + ", is multiple of 48....> " + excess);
            }
            if (help) {
                Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");
            }
            byte[][] rows = buildPrintPackets(pixmap);
            this.status = 0;
            return rows;
        } catch (ArrayIndexOutOfBoundsException ex) {
            if (help) {
                Log.e("Prowess SDK 1.1.9Printer", "ArrayIndexOutOfBoundsException occoured");
            }
            ex.printStackTrace();
            this.status = -9;
            return null;
        } catch (FileNotFoundException e2) {
            if (help) {
                Log.d("Prowess SDK 1.1.9Printer", "Exception File IO occoured");
            }
            this.status = -9;
            return null;
        } catch (IOException e3) {
            e3.printStackTrace();
            this.status = -1;
            return null;
        }
    }
    /**
     * Splits on line feeds and pads each line to 42 columns when b is true, otherwise 24. A
     * trailing line feed yields a final empty row: "ab" followed by a newline gives "ab" and "".
     */
    private static byte[][] textToRows(String printData, boolean b) {
        Vector lineVector = new Vector();
        int startIndex = 0;
        while (true) {
            int i = printData.indexOf(10, startIndex);
            if (i == -1) {
                i = printData.length();
            }
            lineVector.addElement(printData.substring(startIndex, i));
            if (i == printData.length()) {
                return toPaddedRows(lineVector, b ? (byte) 42 : (byte) 24);
            }
            startIndex = i + 1;
        }
    }
    /**
     * Makes a data.size() by width byte grid. Each string's default-charset bytes are copied in,
     * cut at width, and the rest of the row is filled with spaces (32).
     */
    private static byte[][] toPaddedRows(Vector data, byte width) {
        byte[][] rows = (byte[][]) Array.newInstance((Class<?>) Byte.TYPE, data.size(), width);
        for (int i = 0; i < rows.length; i++) {
            byte[] rowData = ((String) data.elementAt(i)).getBytes();
            int len = rowData.length;
            if (len > width) {
                len = width;
            }
            System.arraycopy(rowData, 0, rows[i], 0, len);
            for (int j = width - 1; j >= len; j--) {
                rows[i][j] = 32;
            }
        }
        return rows;
    }
	/*
	 * Encodes the bitmap rows, last row first, into printer packets.
	 * Row encoding: 0x24 n followed by n raw bytes, 0x5e n for a run of n 0x00 bytes,
	 * 0x40 n for a run of n 0xff bytes, 0x25 closes the row. Element 0 of a row holds
	 * how many times that row repeats. Rows are grouped into packets of at most 240
	 * data bytes, each with a 4 byte header and a 2 byte trailer.
	 */
	private byte[][] buildPrintPackets(int[] bits) {
		if (help) {
			Log.d("Prowess SDK 1.1.9Printer", "finalPacketFnNew...");
		}

		// Room for 2000 packets; the result is copied into an array sized to the packets actually
		// built.
		byte[][] packets = new byte[2000][];

		int[] header = new int[4];
		// Header bytes 0x8A 0xC6 0x94; the fourth byte is set to each packet's data length.
		header[0] = 138;
		header[1] = 198;
		header[2] = 148;
		int[] trailer = new int[2];

		int[] row_data = new int[48];
		int[] literal = new int[48];
		// prev_data holds the last distinct row with its repeat count in element 0; group_data
		// holds the rows gathered for the packet being built.
		int[] prev_data = new int[290];
		int[] curr_data = new int[290];
		int[] group_data = new int[290];

		int prev_data_len = 0;
		int group_len = 0;
		int packetsCtr = 0;
		int packetNo = 1;

		for (int address = height - 1; address >= 0; address--) {

			for (int cnt = 0; cnt < width / 8; cnt++) {
				// Rows are read last-first, 48 bytes each.
				row_data[cnt] = bits[address * (width / 8) + cnt];
			}

			// state: 0 = start, 1 = run of 0x00, 2 = run of 0xff, 3 = raw bytes
			int lit_len = 0;
			int ff_run = 0;
			// pos starts at 1 because element 0 is the repeat count slot.
			int pos = 1;
			int state = 0;
			int zero_run = 0;

			// Trace for a row of 47 zero bytes then 0x12. The zeros leave state 1 with zero_run
			// 47; the 0x12 writes 0x5E 47 and starts a one-byte literal; the end of row writes
			// 0x24 1 0x12. The row becomes [count, 0x5E, 47, 0x24, 1, 0x12, 0x25].
			for (int k = 0; k < width / 8; k++) {
				int value = row_data[k];
				if (value == 0) {
					if (state != 0) {
						if (state == 1) {
							if (lit_len != 0 && zero_run == 2) {
								zero_run++;
								curr_data[pos++] = 0x24;
								curr_data[pos++] = lit_len;
								for (int j = 0; j < lit_len; j++) {
									curr_data[pos++] = literal[j];
								}
								lit_len = 0;
								ff_run = 0;
							} else {
								zero_run++;
							}
						} else if (state == 2) {
							if (lit_len == 0) {
								// After a run of 0xFF with no literal open, one or two bytes start
								// a literal and three or more become a 0x40 token.
								if (ff_run < 3) {
									literal[0] = 255;
									literal[1] = 255;
									lit_len = ff_run;
								} else {
									curr_data[pos++] = 0x40;
									curr_data[pos++] = ff_run;
								}
							} else if (ff_run > 3) {
								curr_data[pos++] = 0x24;
								curr_data[pos++] = lit_len;
								for (int j = 0; j < lit_len; j++) {
									curr_data[pos++] = literal[j];
								}
								curr_data[pos++] = 0x40;
								curr_data[pos++] = ff_run;
								lit_len = 0;
							} else {
								for (int j = 0; j < ff_run; j++) {
									literal[lit_len + j] = 255;
								}
								lit_len += ff_run;
							}
							zero_run = 1;
							ff_run = 0;
						} else {
							zero_run = 1;
						}
					} else {
						lit_len = 0;
						zero_run = 1;
						ff_run = 0;
					}
					state = 1;
				} else if (value == 255) {
					if (state != 0) {
						if (state == 2) {
							if (lit_len != 0 && ff_run == 2) {
								ff_run++;
								curr_data[pos++] = 0x24;
								curr_data[pos++] = lit_len;
								for (int j = 0; j < lit_len; j++) {
									curr_data[pos++] = literal[j];
								}
								lit_len = 0;
								zero_run = 0;
							} else {
								ff_run++;
							}
						} else if (state == 1) {
							if (lit_len == 0) {
								if (zero_run < 3) {
									literal[0] = 0;
									literal[1] = 0;
									lit_len = zero_run;
								} else {
									curr_data[pos++] = 0x5e;
									curr_data[pos++] = zero_run;
								}
							} else if (zero_run > 3) {
								curr_data[pos++] = 0x24;
								curr_data[pos++] = lit_len;
								for (int j = 0; j < lit_len; j++) {
									curr_data[pos++] = literal[j];
								}
								curr_data[pos++] = 0x5e;
								curr_data[pos++] = zero_run;
								lit_len = 0;
							} else {
								for (int j = 0; j < zero_run; j++) {
									literal[lit_len + j] = 0;
								}
								lit_len += zero_run;
							}
							ff_run = 1;
							zero_run = 0;
						} else {
							ff_run = 1;
						}
					} else {
						lit_len = 0;
						ff_run = 1;
						zero_run = 0;
					}
					state = 2;
				} else {
					// A byte other than 0x00 or 0xFF joins a literal. A run before it is written
					// as a token when it has three bytes or more (more than three after an open
					// literal); otherwise it is copied into the literal.
					if (state != 0) {
						if (state == 1) {
							if (lit_len == 0) {
								if (zero_run < 3) {
									literal[0] = 0;
									if (zero_run == 2) {
										literal[1] = 0;
										literal[2] = value;
										lit_len = 3;
									} else {
										literal[1] = value;
										lit_len = 2;
									}
								} else {
									curr_data[pos++] = 0x5e;
									curr_data[pos++] = zero_run;
									literal[0] = value;
									lit_len = 1;
								}
							} else {
								if (zero_run > 3) {
									curr_data[pos++] = 0x24;
									curr_data[pos++] = lit_len;
									for (int j = 0; j < lit_len; j++) {
										curr_data[pos++] = literal[j];
									}
									curr_data[pos++] = 0x5e;
									curr_data[pos++] = zero_run;
									literal[0] = value;
									lit_len = 1;
								} else {
									literal[lit_len++] = 0;
									if (zero_run == 2) {
										literal[lit_len++] = 0;
									}
									literal[lit_len++] = value;
								}
							}
							ff_run = 0;
							zero_run = 0;
						} else if (state == 2) {
							if (lit_len == 0) {
								if (ff_run < 3) {
									literal[0] = 255;
									if (ff_run == 2) {
										literal[1] = 255;
										literal[2] = value;
										lit_len = 3;
									} else {
										literal[1] = value;
										lit_len = 2;
									}
								} else {
									curr_data[pos++] = 0x40;
									curr_data[pos++] = ff_run;
									literal[0] = value;
									lit_len = 1;
								}
							} else {
								if (ff_run > 3) {
									curr_data[pos++] = 0x24;
									curr_data[pos++] = lit_len;
									for (int j = 0; j < lit_len; j++) {
										curr_data[pos++] = literal[j];
									}
									curr_data[pos++] = 0x40;
									curr_data[pos++] = ff_run;
									literal[0] = value;
									lit_len = 1;
								} else {
									literal[lit_len++] = 255;
									if (ff_run == 2) {
										literal[lit_len++] = 255;
									}
									literal[lit_len++] = value;
								}
							}
							ff_run = 0;
							zero_run = 0;
						} else if (state == 3) {
							literal[lit_len] = value;
							lit_len++;
							ff_run = 0;
							zero_run = 0;
						}
					} else {
						literal[0] = value;
						lit_len = 1;
						ff_run = 0;
						zero_run = 0;
					}
					state = 3;
				}
			}

			// flush what is left at the end of the row
			if (state == 1) {
				if (lit_len != 0) {
					// A trailing zero run of three or more bytes gets its own token. One or two
					// are counted into the literal, so a literal of 5 followed by 2 zeros is
					// written as 0x24 7 and seven bytes.
					if (zero_run > 2) {
						curr_data[pos++] = 0x24;
						curr_data[pos++] = lit_len;
						for (int j = 0; j < lit_len; j++) {
							curr_data[pos++] = literal[j];
						}
						curr_data[pos++] = 0x5e;
						curr_data[pos++] = zero_run;
					} else {
						curr_data[pos++] = 0x24;
						curr_data[pos++] = lit_len + zero_run;
						for (int j = 0; j < lit_len; j++) {
							curr_data[pos++] = literal[j];
						}
						curr_data[pos++] = 0;
						if (zero_run == 2) {
							curr_data[pos++] = 0;
						}
					}
				} else {
					if (zero_run > 2) {
						curr_data[pos++] = 0x5e;
						curr_data[pos++] = zero_run;
					} else {
						curr_data[pos++] = 0x24;
						curr_data[pos++] = zero_run;
						curr_data[pos++] = 0;
						if (zero_run == 2) {
							curr_data[pos++] = 0;
						}
					}
				}
			} else if (state != 2) {
				curr_data[pos++] = 0x24;
				curr_data[pos++] = lit_len;
				for (int j = 0; j < lit_len; j++) {
					curr_data[pos++] = literal[j];
				}
			} else if (lit_len != 0) {
				if (ff_run > 2) {
					curr_data[pos++] = 0x24;
					curr_data[pos++] = lit_len;
					for (int j = 0; j < lit_len; j++) {
						curr_data[pos++] = literal[j];
					}
					curr_data[pos++] = 0x40;
					curr_data[pos++] = ff_run;
				} else {
					curr_data[pos++] = 0x24;
					curr_data[pos++] = lit_len + ff_run;
					for (int j = 0; j < lit_len; j++) {
						curr_data[pos++] = literal[j];
					}
					curr_data[pos++] = 255;
					if (ff_run == 2) {
						curr_data[pos++] = 255;
					}
				}
			} else {
				// A row of only 0xFF bytes is written as 0x40 48.
				if (ff_run > 2) {
					curr_data[pos++] = 0x40;
					curr_data[pos++] = ff_run;
				} else {
					curr_data[pos++] = 0x24;
					curr_data[pos++] = ff_run;
					curr_data[pos++] = 255;
					if (ff_run == 2) {
						curr_data[pos++] = 255;
					}
				}
			}

			// 0x25 closes the row; a row of zero bytes is [count, 0x5E, 48, 0x25], four entries.
			curr_data[pos++] = 0x25;
			int data_len = pos;

			// element 0 holds the repeat count and is not compared
			boolean equal = false;
			// Rows are compared from element 1, so different repeat counts do not prevent a match.
			if (prev_data_len == data_len) {
				equal = true;
				for (int x = 1; x < data_len; x++) {
					if (prev_data[x] != curr_data[x]) {
						equal = false;
						break;
					}
				}
			}

			byte[] first_data = null;
			byte[] data = null;
			byte[] check_sum = null;

			if (!equal) {
				if (prev_data_len != 0) {
					// If the previous row would push the packet past 240 data bytes, the bytes
					// gathered so far are framed now and that row starts the next packet.
					if (group_len + prev_data_len > 240) {
						header[3] = group_len;
						try {
							first_data = new byte[4];
							for (int begin = 0; begin < 4; begin++) {
								first_data[begin] = (byte) header[begin];
							}
							// Example: data [0x08, 0x5E, 0x30, 0x25] of length 4 XORs to 0x43;
							// then XOR with 0x0D, 4 and 4 gives 0x4E.
							int checksum = xorChecksum(group_data, group_len) ^ 0xd ^ group_len ^ 4;
							data = new byte[group_len];
							for (int begin = 0; begin < group_len; begin++) {
								data[begin] = (byte) group_data[begin];
							}
							trailer[0] = 4;
							trailer[1] = checksum;
							check_sum = new byte[2];
							for (int begin = 0; begin < 2; begin++) {
								check_sum[begin] = (byte) trailer[begin];
							}
						} catch (Exception e) {
						}
						group_len = 0;
					}
					System.arraycopy(prev_data, 0, group_data, group_len, prev_data_len);
					group_len += prev_data_len;
				}
				for (int x = 0; x < data_len; x++) {
					prev_data[x] = curr_data[x];
				}
				// A newly stored row starts counting at 1.
				prev_data[0] = 1;
			} else {
				// Repeats are counted up to 60. The 61st identical row writes the counted copy
				// into the group and starts a new count, so one encoded row stands for at most 60
				// printed rows.
				if (prev_data[0] >= 60) {
					if (group_len + data_len > 240) {
						header[3] = group_len;
						try {
							first_data = new byte[4];
							for (int begin = 0; begin < 4; begin++) {
								first_data[begin] = (byte) header[begin];
							}
							int checksum = xorChecksum(group_data, group_len) ^ 0xd ^ group_len ^ 4;
							data = new byte[group_len];
							for (int begin = 0; begin < group_len; begin++) {
								data[begin] = (byte) group_data[begin];
							}
							trailer[0] = 4;
							trailer[1] = checksum;
							check_sum = new byte[2];
							for (int begin = 0; begin < 2; begin++) {
								check_sum[begin] = (byte) trailer[begin];
							}
						} catch (Exception e) {
						}
						group_len = 0;
					}
					System.arraycopy(prev_data, 0, group_data, group_len, data_len);
					group_len += data_len;
					prev_data[0] = 0;
				}
				prev_data[0]++;
			}

			int len = 0;
			if (first_data != null && first_data.length > 0) {
				len += first_data.length;
			}
			if (data != null && data.length > 0) {
				len += data.length;
			}
			if (check_sum != null && check_sum.length > 0) {
				len += check_sum.length;
			}

			byte[] row_ans = new byte[len];
			int offset = 0;

			if (first_data != null && first_data.length > 0) {
				System.arraycopy(first_data, 0, row_ans, 0, first_data.length);
				offset += first_data.length;
			}
			if (data != null && data.length > 0) {
				System.arraycopy(data, 0, row_ans, offset, data.length);
				offset += data.length;
			}
			if (check_sum != null && check_sum.length > 0) {
				System.arraycopy(check_sum, 0, row_ans, offset, check_sum.length);
			}

			if (len > 0) {
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "==================================================");
				}
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Packet :" + packetNo++ + " Length : " + len);
				}
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Packet Data :\n" + HexString.bufferToHex(row_ans, 0, len));
				}
				// A packet completed during this row is stored less its final byte.
				packets[packetsCtr] = new byte[len - 1];
				System.arraycopy(row_ans, 0, packets[packetsCtr], 0, len - 1);
				packetsCtr++;
			}

			prev_data_len = data_len;
		}

		// The last stored row always joins the final group, which is framed and stored even when
		// it is the only row. Eight rows of zero bytes give 8A C6 94 04 08 5E 30 25 04, nine
		// bytes, with the final byte 0x4E left out.
		System.arraycopy(prev_data, 0, group_data, group_len, prev_data_len);
		int total_len = group_len + prev_data_len;
		header[3] = total_len;

		byte[] first_data = null;
		byte[] data = null;
		byte[] check_sum = null;

		try {
			first_data = new byte[4];
			for (int begin = 0; begin < 4; begin++) {
				first_data[begin] = (byte) header[begin];
			}
			int checksum = xorChecksum(group_data, total_len) ^ 0xd ^ total_len ^ 4;
			data = new byte[total_len];
			for (int begin = 0; begin < total_len; begin++) {
				data[begin] = (byte) group_data[begin];
			}
			trailer[0] = 4;
			trailer[1] = checksum;
			check_sum = new byte[2];
			for (int begin = 0; begin < 2; begin++) {
				check_sum[begin] = (byte) trailer[begin];
			}
		} catch (Exception e) {
		}

		int len = 0;
		if (first_data != null && first_data.length > 0) {
			len += first_data.length;
		}
		if (data != null && data.length > 0) {
			len += data.length;
		}
		if (check_sum != null && check_sum.length > 0) {
			len += check_sum.length;
		}

		byte[] row_ans = new byte[len];
		int offset = 0;

		if (first_data != null && first_data.length > 0) {
			System.arraycopy(first_data, 0, row_ans, 0, first_data.length);
			offset += first_data.length;
		}
		if (data != null && data.length > 0) {
			System.arraycopy(data, 0, row_ans, offset, data.length);
			offset += data.length;
		}
		if (check_sum != null && check_sum.length > 0) {
			try {
				System.arraycopy(check_sum, 0, row_ans, offset, check_sum.length);
			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Error in logo packet...");
				}
				e.printStackTrace();
			}
		}

		if (len > 0) {
			packets[packetsCtr] = new byte[len - 1];
			System.arraycopy(row_ans, 0, packets[packetsCtr], 0, len - 1);
			packetsCtr++;
		}

		if (help) {
			Log.d("Prowess SDK 1.1.9Printer", "Total packets : " + packetsCtr);
		}

		byte[][] ans;
		try {
			// Packets are copied into an exactly sized array, and status 0 marks success.
			ans = new byte[packetsCtr][];
			if (help) {
				Log.d("Prowess SDK 1.1.9Printer", "\n<><><><><><><><><><><><><><><><><><><><><><><>");
			}
			if (help) {
				Log.d("Prowess SDK 1.1.9Printer", "Total Packets: " + packetsCtr);
			}
			for (int i = 0; i < packetsCtr; i++) {
				int currentLen = packets[i].length;
				ans[i] = new byte[currentLen];
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Row : " + i + " Curr Len : " + currentLen);
				}
				System.arraycopy(packets[i], 0, ans[i], 0, currentLen);
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Content : " + HexString.bufferToHex(ans[i]));
				}
			}
			if (help) {
				Log.d("Prowess SDK 1.1.9Printer", "\n************************************************");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			return null;
		}

		status = 0;
		return ans;
	}
private final static String LOG_TAG = "Prowess SDK 1.1.9Printer";
    // Values read from the bitmap file header
private int fileType;
/**
 * Bytes 2–5 of the file header, which in the BMP layout hold the file size.
 */
private int columnCount;
/**
 * Offset of the pixel data; readBmpHeader skips ahead to it after reading 54 header bytes.
 */
private int dataOffset;
private int headerSize;
private int bitsPerPixel;
private int imageSize;
/**
 * Drain thread started by startPolling and interrupted by stopPolling.
 */
DrainThread drainer;
private Timer pollTimer;
private TimerTask pollTask;
/**
 * Upper bounds of the 15-wide bands used by toLevelIndex.
 */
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
/**
 * Upper bounds for toStepIndex: steps of 24 up to 168, then 216 and 240, so the band from 169 to
 * 216 is twice as wide.
 */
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
        // Accepts upper-case letters, digits, space and + $ % - . /, the Code 39 character set;
        // lower-case letters are rejected.
        if ((ch >= 'A' && ch <= 'Z') ||
                (ch >= '0' && ch <= '9') ||
                ch == ' ' ||
                ch == '+' || ch == '$' || ch == '%' ||
                ch == '-' || ch == '.' || ch == '/') return true;
        else return false;
    }
    //Maps a value to a level index in steps of 15
    private int toLevelIndex(int x) {
        // 0–15 gives 0, each further 15 adds one, and values above 240 give 16: 100 falls in
        // 91–105 and gives 6.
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
        // Sends 8A CD 99 04 after draining input and reads up to 25 bytes. The text runs from byte
        // 3 up to, not including, the last byte read and is then trimmed: 14 bytes read give bytes
        // 3–12. Fewer than four bytes make the String length negative, which is caught and sets
        // status -1.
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
            // Here the timer is armed only after the write, so the 15 s count starts once the
            // command is out.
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
                        iRead = btistreamTest.read(recBuf);
                        break;
                    }
                }
            }
            if (help) Log.e(LOG_TAG, "Get Serial status: " + HexString.bufferToHex(recBuf));
            if (iRead > 0) {
                // Trim the null byte
                result1 = (new String(recBuf, 3, iRead - 4)).trim();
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
        // Sends 8A CA 04 after draining input. The version text runs from byte 2 to the byte
        // before the last one read, trimmed. Fewer than three bytes make the length negative,
        // which is caught and sets status -1.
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
                // This log call is not gated by help, so the version is always logged.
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
        // Starts a new drain thread and schedules the poll task to run once after pollDelayMillis;
        // a failure only sets status -1.
        try {
            drainer = new DrainThread();
            drainer.start();
            pollTimer = new Timer();
            pollTask = createPollTask();
            pollTimer.schedule(pollTask, pollDelayMillis);
        } catch (Exception e) {
            status = -1;
        }

    }
    /**
     * Cancels the shared timer and forgets it. With no timer armed, the null access is caught and
     * status becomes -1.
     */
    final void stopTimeout() {
        try {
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
        // 0x80 is success. After a 3 s pause, 'A', 'B', 'H', 'D' and 'P' map to paper out, platen
        // open, high head temperature, low head temperature and improper voltage. Any other byte,
        // including 0, gives -1 at once.
        if (help) Log.d("RETURNCODE", "INSIDE VERIFY" + bToTest);
        if (bToTest == (byte) 0x80) return 0;
        if (bToTest == 'A') {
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
    /**
     * Interrupts the drain thread, cancels the poll timer and sets stopped, so the drain loop
     * exits at its next check.
     */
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
        // Clears stopped, starts draining and returns only after stopped becomes true, checking
        // every 50 ms. stopped must be set outside this loop, for example by the drain thread when
        // a read fails. The method then stops polling and waits 500 ms before the caller writes
        // its command.
        try {
            if (help) Log.i(LOG_TAG, "FlushJunkData");
            stopped = false;
            startPolling();
            do {
                SystemClock.sleep(50);
            } while (!stopped);
            stopPolling();
            stopPolling();
            SystemClock.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
/**
 * Prints the queue retry times, which is the copy count, and stops at the first non-zero result.
 * The first entry's orientation picks the sender: reversed fonts send one line per frame, others
 * up to four lines per frame. The queue is not cleared, so the same entries print again on the
 * next call until iFlushBuf.
 */
private int retryCommand(int retry) {
        if (entries.isEmpty()) return -8;
        flushJunkData();
        int result = 0;
        for (int i = 0; i < retry; i++) {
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
        // Command bytes 0x8A 0xCD 0x96 0x04, written as signed values.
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
                    iRead--;
                }
                // After the optional shift, the reply must start with 0x8A; otherwise -1.
                if (recBuf[0] != -118) {
                    if (help) Log.d(LOG_TAG, "8a Not Received....");
                    return -1;
                }
                // The level arrives as one decimal digit per byte
                byte[] tmpArr2bt = null;
                // A 7-byte reply carries two digits in bytes 3 and 4, and an 8-byte reply three
                // digits in bytes 3–5. The low nibble of each byte is packed two per byte: digits
                // 8 and 5 give 0x85, while 1, 0, 0 give 0x01 0x00. Any other length returns -1.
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
                // The hex text of the packed digits is parsed as decimal: "85" gives 85 and "0100"
                // gives 100.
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
        // Sends 8A C0 04 after draining input, waits for the reply, pauses a further second and
        // decodes the first byte. Missing streams return -1 and a timeout returns -11.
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
        return decodeReturnCode(recBuf[0]);
    }
    /**
     * Checks whether the font code selects the line-by-line printing
     */
private static boolean getFontOrientation(byte Font) {
        // Mode bytes 0xD0–0xD7 have all of 0xD0 set and return true; 0x90–0x97 lack 0x40 and
        // return false.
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
        // The length goes high byte first: 9984 bytes (0x2700) give 0x27 then 0x00. A null buffer
        // gives a frame with length 0 and no data.
        byte frame[] = null;
        try {
            ByteBuffer cmdBuf = new ByteBuffer();
            cmdBuf.appendByte((byte) -118);// 8A
            cmdBuf.appendByte((byte) -58);  // C6
            cmdBuf.appendByte((byte) -102); // 9A
            int len = (buf == null ? 0 : buf.length);
            byte low = (byte) (len & 255);
            byte high = (byte) ((len >> 8) & 255);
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
     * Builds the value from the two bytes as hex text, with the byte at offset + 1 taken as high
     * when bigEndian is false: 0x42 0x4D gives "4D42", which is 19778.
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
        // Reads the 14-byte file header and 40 bytes of the info header in the standard BMP
        // layout, fills the header fields, width and height, and leaves the stream at the pixel
        // data. It rejects a type other than "BM" (closing the stream) and bit depths other than
        // 24 or 32. A negative (top-down) height fails the minimum-height test.
        byte[] bmpInfo = new byte[14];
        byte[] cleared = new byte[40];
        try {
            // read the file
            int byteRead = bufferedInputStream.read(bmpInfo, 0, 14);
            if (byteRead > 0 || byteRead == 14) {
                int tempAddr = 0;
                byte[] buf2 = new byte[2];
                System.arraycopy(bmpInfo, tempAddr, buf2, 0, 2);
                tempAddr += 2;
                fileType = readShort(buf2, 0, false);
                byte[] buf4 = new byte[4];
                System.arraycopy(bmpInfo, tempAddr, buf4, 0, 4);
                tempAddr += 4;
                columnCount = readInt(buf4, 0, false);
                // Bytes 6–9 are skipped; the pixel data offset is read from bytes 10–13.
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
                    // Bytes 12–13 of the info header are skipped before the bit count at 14–15.
                    tempAddr += 2;
                    System.arraycopy(cleared, tempAddr, buf2, 0, 2);
                    tempAddr += 2;
                    // compact tells the converters a pixel takes 3 bytes (24-bit) rather than 4
                    // (32-bit).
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
                    if (width != 384 || ((height % 2) != 0) || (height < 8)) {
                        return false;
                    }
                    bitsPerPixel = readShort(buf2, 0, false);
                    // The compression field is skipped before the image size is read.
                    tempAddr += 4;
                    System.arraycopy(cleared, tempAddr, buf4, 0, 4);
                    imageSize = readInt(buf4, 0, false);
                    // The pixels start at dataOffset, so what lies between the 54 bytes read and
                    // them (the rest of a larger header, colour masks) is skipped.
                    if (dataOffset > 54) {
                        bufferedInputStream.skip(dataOffset - 54);
                    }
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
     * Same hex-text approach as readShort, read as a signed 32-bit value, so a top-down bitmap's
     * negative height comes out negative.
     */
    private int readInt(byte[] value, int offset, boolean bigEndian) {
        // Little-endian 9C FF FF FF becomes "FFFFFF9C", 4294967196 as a long, and -100 after the
        // cast.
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
        return (int) Long.parseLong(HexString.bufferToHex(buf), 16);
    }
    // Checks whether a number given as string is a numeric and does not exceeds the given length.
    private boolean isNumeric(String a, int b) {
        // Only ASCII '0'–'9' pass. An empty string passes here, but printBarcode rejects empty
        // data first.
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
        // Each call makes a new Timer and overwrites the shared one, so each call needs a matching
        // stopTimeout; the task runs once after delayTimeoutMs.
        try {
            timer = new Timer();
            timerTask = createTimeoutTask();
            if (help)
                Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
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
        // Sends 8A C1 04 and polls for the reply every 200 ms. A first byte other than 0x80 is
        // decoded at once. On 0x80, a reply that came within 1.2 s is followed by a 4.5 s wait;
        // any further bytes are then read, and the first non-0x80 byte among them, if any, decides
        // the result.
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
                // Timing starts after the write and its 50 ms pause, so elapsed measures how long
                // the printer took to answer.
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
        // Sends 8A C2 04 and reads one reply byte with no timer armed, so the read blocks until
        // the printer answers or the stream fails; a 1.8 s pause follows. A failure leaves the
        // byte 0, which decodes to -1.
        byte retByte[] = new byte[1];
        byte cmdCreateFF[] = new byte[3];
        cmdCreateFF[0] = (byte) 0x8a;
        cmdCreateFF[1] = (byte) 0xc2;
        cmdCreateFF[2] = (byte) 0x04;
        if (sos != null && sis != null) {
            try {
                sos.flush();
                sos.write(cmdCreateFF);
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
        // Wraps a group of text pieces as 0x8A 0xC3, the bytes, then 0x04: a piece 0x90 'A'
        // becomes 8A C3 90 41 04.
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
private int toStepIndex(int x) {
        // 0–24 gives 0, then one step per 24 up to 168 (index 6); 169–216 gives 7, 217–240 gives 8
        // and above 240 gives 9. A grey level of 105 gives 4.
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
	private boolean allPrintable(byte[] data)
	{
		// Null or empty input fails; otherwise every byte must pass isPrintableChar.
		if(data==null || data.length==0)
			return false;
		for(int i=0;i<data.length;i++)
		{
			if(isPrintableChar(data[i])==false)
				return false;
		}
		return true;
	}
	int max3(int r, int g, int b)
    {
        int tmp = (r>g)?r:g;
        return ((tmp>b)?tmp:b);
    }
    int min3(int r, int g, int b)
    {
        int tmp = (r<g)?r:g;
        return ((tmp<b)?tmp:b);
    }
    /**
     * Midpoint of the largest and smallest of the three, not the middle value: (10, 200, 90) gives
     * 105, where the middle value would be 90.
     */
    int median3(int r, int g, int b)
    {
        int tmp1 = max3(r, g, b);
        int tmp2 = min3(r, g, b);
        return (tmp1 + tmp2)/2;
    }
    /* Packs the image pixels into a 1-bit-per-pixel raster (MSB first) and sends it */
    private int convertNew(OutputStream out, InputStream in)
    {
    	if(help)
    		Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>>> convertNew...");

    	int ppix = 4;
		int[] itt = new int[4];
    	try
    	{	if(help)
    			Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> Before new size.........!");
    		// One bit per pixel: 384 x 100 gives 4800 bytes, 48 per row.
    		int size = (width*height)/8;
    		int[] intarray = new int[size];
    		if(help)
    			Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> AFTER new size.....< 1 >....!");
    		if(compact)
    			ppix = 3;
    		if(help)
    			Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> AFTER new size.....< 2 >....!");
			byte[] chunk = new byte[8192];
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> AFTER new size.....< 2a >....!");
	        int bytesRead = 0;
	        ByteBuffer bb = new ByteBuffer();
	        while((bytesRead = in.read(chunk)) >= 0)
	        	bb.appendBytes(chunk, bytesRead);
	        byte[] bmpbuffer = bb.getBuffer();
	        if(help)
	    		Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> AFTER new size.....< 2b >....!");
	        int pixel = 0,
	            g00 = 0,
	            bpix = 0,
	            alpha = 128,
	            computed = 0;
			while(pixel < width*height)
	        {
				itt[0] = (int)bmpbuffer[g00];
				itt[1] = (int)bmpbuffer[g00+1];
				itt[2] = (int)bmpbuffer[g00+2];
				g00 += ppix;

				// The bytes are sign-extended, so a channel counts as dark only below 128, and all
				// three must be dark for the bit to be set.
				if(	((itt[0])^0xFF) >100 &&
					((itt[1])^0xFF) >100 &&
					((itt[2])^0xFF) >100 
				)
					bpix |= alpha;	/* black - 1 */
				alpha >>= 1;
				if(alpha == 0)
				{	intarray[computed] = bpix;
					computed++;
					bpix = 0;
					alpha = 128;
				}
				pixel++;
	        }
			if(help)
	    		Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>> AFTER new size.....< 3 >....!");
			/* Finished Processing an image */
			if(in != null)
			{	try 
				{   in.close();
				}
				catch(Exception ex) 
				{	if(help)
	        			Log.d("Prowess SDK 1.1.9Printer", "Image Pack Exception in packet formation\n");
				}
			}
			
			int rem = size%48;
			if(help)
	    		Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "infoWidth : "+ width+ ", infoHeight : "+height);

			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "The bmpbuffer after decoding - Length: "+size+", is multiple of 48....> "+rem);
			if(help)
	    		Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");
			// The packed size must be a multiple of 48 bytes, otherwise -9 is returned.
			if(rem == 0)
			{	byte[] buffer = new byte[size];
				byte[] next = new byte[size];
				
				for (int i=0;i<size;i++) 
				{	buffer[i] = (byte) (intarray[i] & 0xFF);
				}
				if(help)
		    		Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");
				if(help)
					Log.d("Prowess SDK 1.1.9Printer", "TRY....\n");
				// sendRasterRows encodes intarray row by row and sends each packet as it is
				// completed.
				return sendRasterRows(intarray, out);
			}
			else
			{	return -9;
			}
    	} 
    	catch (Exception e) 
    	{	e.printStackTrace();
    	}
    	// Reached after any exception, including a stream shorter than the header's pixel count.
    	return -1;
    }
    /**
     * Generates and returns the printable BMP packets of the BMP image held in
     * the given raw resource, without printing them.
     * 
     * @param context - Context used to open the resource
     * @param resId - Id of the raw resource holding the BMP image
     * @return - A byte[][] containing the printable packets, or null on failure;
     * the reason is then available from iGetReturnCode()
     */
    public byte[][] bGetBmpPackets( Context context, int resId)
    {	if(help)
    		Log.d("Prowess SDK 1.1.9Printer", "bGetBmpPackets(File)");
    	// Failures return null and leave the reason in status for iGetReturnCode. The codes are
    	// -51 without activation, the verifyConnection code, -1 for missing streams, -52 if the
    	// mode switch fails, and -9 for a missing resource or a rejected header.
    	if(gSetup.isActivationGranted() == false)
    	{	status = -51;
    		return null;
    	}    		
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
   			resetStreams();
   		
    	int statusCode = verifyConnection();
    	if(statusCode != 0)
    	{	status = statusCode;
    		return null;
    	}
		if(input == null || output == null)
		{	status = -1;
			return null;
		}
		// The printer must be in mode 1; a switch counts only if changeMode answers 10.
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
			{	status = -52;
				return null;
			}
		
		InputStream is = null;
		try
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Extracting the resourse");
			is = context.getResources().openRawResource(resId);
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resourse extracted");
		} 
		catch (Exception e) 
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resource not found");
			status = -9;
			return null;
		}
		if(readBmpHeader(null, is) == false)
		{	status = -9;
			return null;
		}
		if(help)
			Log.d("Prowess SDK 1.1.9Printer", "Got the file INFO........!");
		// The packets are only built here; iLogoPrint sends them later.
		return convertImage(null, is);
	}
    /**
     * Same checks as the resource variant, but reads from a file; a file that cannot be opened
     * sets status -9.
     */
    public byte[][] bGetBmpPackets(File f)
    {	if(help)
    		Log.d("Prowess SDK 1.1.9Printer", "bGetBmpPackets(File)");
    	if(gSetup.isActivationGranted() == false)
    	{	status = -51;
    		return null;
    	}
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
   			resetStreams();
	
   		int statusCode = verifyConnection();
    	if(statusCode != 0)
    	{	status = statusCode;
    		return null;
    	}
		if(input == null || output == null)
		{	status = -1;
			return null;
		}
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
			{	status = -52;
				return null;
			}
		
		FileInputStream is = null;
		try
		{	is = new FileInputStream(f);
		} 
		catch (Exception e) 
		{	e.printStackTrace();
			status = -9;
			return null;
		}
		if(readBmpHeader(null, is) == false)
		{	status = -9;
			return null;
		}
		if(help)
			Log.d("Prowess SDK 1.1.9Printer", "Got the file INFO........!");
	
		return convertImage(null, is);
	}
	/**
	 * Same as the File variant, with the path turned into a File first.
	 */
	public byte[][] bGetBmpPackets(String fileName)
	{
		if(help)
			Log.d("Prowess SDK 1.1.9Printer", "bGetBmpPackets(File)");
		if(gSetup.isActivationGranted() == false) {
			status = -51;
			return null;
		}
		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
			resetStreams();

		int statusCode = verifyConnection();
		if(statusCode != 0) {
			status = statusCode;
			return null;
		}
		if(input == null || output == null) {
			status = -1;
			return null;
		}
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10) {
				status = -52;
				return null;
			}

		FileInputStream is = null;
		try {
			File f = new File(fileName);
			is = new FileInputStream(f);
		}
		catch (Exception e) {
			e.printStackTrace();
			status = -9;
			return null;
		}
		if(readBmpHeader(null, is) == false) {
			status = -9;
			return null;
		}
		if(help)
			Log.d("Prowess SDK 1.1.9Printer", "Got the file INFO........!");

		return convertImage(null, is);
	}
    /* Generate the Bmp buffer from Image stream for printing */
	public int iBmpPrint(Context context, int resId)
	{	if(gSetup.isActivationGranted() == false)
			return -51;
		
   		// Unlike bGetBmpPackets, errors are returned directly rather than stored in status.
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
   			resetStreams();	
		
		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		
		InputStream is = null;
		try
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Extracting the resourse");
			is = context.getResources().openRawResource(resId);
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resourse extracted");
		} 
		catch (Exception e) 
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resource not found");
			return -9;
		}
		
		// printImageFile reads the header and sends the image through the 1-bit path in
		// convertNew.
		return printImageFile(output, null, is, false);
	}
	/**
	 * Prints a bitmap file through the 1-bit path; a file that cannot be opened gives -9 after the
	 * printer checks have already run.
	 */
	public int iBmpPrint(File file)
	{
		if(gSetup.isActivationGranted() == false)
			return -51;

		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
			resetStreams();

		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if((gSetup.getModeIndex() != 1))
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;

		FileInputStream is = null;
		try
		{
			is = new FileInputStream(file);
		}
		catch (Exception e)
		{	e.printStackTrace();
			return -9;
		}

		return printImageFile(output, null, is, false);
	}
	public int iBmpPrint(InputStream is)
	{	if(gSetup.isActivationGranted() == false)
			return -51;
		
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
   			resetStreams();		
		
		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		
		try
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Extracting the resourse");
			// A stream with fewer than 60 bytes available is rejected with -9 before any header is
			// read.
			if(is.available()<60)
			{	return -9;
			}
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resourse extracted");
		} 
		catch (Exception e) 
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resource not found");
			return -9;
		}

        File file = new File("");
        if(help)
        	Log.e("Prowess SDK 1.1.9Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		return printImageFile(output, file, is, false);
	}
	/**
	 * A null or empty path gives -10, checked only after the connection and mode checks.
	 */
	public int iBmpPrint(String bmpPathName)
	{
		if(gSetup.isActivationGranted() == false)
			return -51;

		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
			resetStreams();

		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;

		if(bmpPathName == null || bmpPathName.length() == 0)
			return -10;

		FileInputStream is = null;
		try
		{	File file = new File(bmpPathName);
			is = new FileInputStream(file);
		}
		catch (Exception e)
		{	e.printStackTrace();
			return -9;
		}

		return printImageFile(output, null, is, false);
	}
    /**
     * API to clear the data buffered by iPrinterAddData.
     * @return - 0 on success, otherwise an error code
     */
	public int iFlushBuf()
	{	int statusCode = 0;

		if(gSetup.isActivationGranted() == false)
			return -51;
		
	   	if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
   			resetStreams();
		
		statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		
		// Clears the shared queue. The connection and mode checks above must pass first, so the
		// queue cannot be cleared while those checks fail.
		entries.removeAllElements();
		if(help)
			Log.d("Prowess SDK 1.1.9Printer", "REMOVE ALL ELEMENTS CLEAR ");
		return 0;
	}
    /**
     * API to read the power adapter and battery state from the printer.
     * @return - The battery status, or an error code
     */
	public int iGetBatteryStatus()
	{	int statusCode = 0;

		if(gSetup.isActivationGranted() == false)
			return -51;
		
    	if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
    		resetStreams();

    	statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		// There is no stream check here; getBatteryStatus returns -10 itself for a null stream.
		return getBatteryStatus(output, input);
	}
    /**
     * API to get the stored return code, e.g. the reason why
     * bGetBmpPackets returned null.
     */
	public int iGetReturnCode()
	{
		return status;		
	}
	/**
	 * Same checks as iBmpPrint, but printImageFile is asked for the dithered greyscale path.
	 */
	public int iGreyscalePrint(Context context, int resId)
	{	if(gSetup.isActivationGranted() == false)
			return -51;
		
    	if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
    		resetStreams();
		
		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;

		InputStream is = null;
		try
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Extracting the resourse");
			is = context.getResources().openRawResource(resId);
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resourse extracted");
		} 
		catch (Exception e) 
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resource not found");
			return -9;
		}
		
		return printImageFile(output, null, is, true);
	}
	/**
	 * Greyscale print of a file; a file that cannot be opened gives -9.
	 */
	public int iGreyscalePrint(File file)
	{
		if(gSetup.isActivationGranted() == false)
			return -51;

		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
			resetStreams();

		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;

		FileInputStream is = null;
		try
		{
			is = new FileInputStream(file);
		}
		catch (Exception e)
		{	e.printStackTrace();
			return -9;
		}

		return printImageFile(output, null, is, true);
	}
	/**
	 * Greyscale print from a stream, which must have at least 60 bytes available.
	 */
	public int iGreyscalePrint(InputStream is)
	{	if(gSetup.isActivationGranted() == false)
			return -51;
		
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
    			resetStreams();
		
		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		
		try
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Extracting the resourse");
			if(is.available()<60)
			{	return -9;
			}
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resourse extracted");
		} 
		catch (Exception e) 
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resource not found");
			return -9;
		}

        File file = new File("");
        if(help)
			Log.e("Prowess SDK 1.1.9Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
        
		return printImageFile(output, file, is, true);
	}
	/**
	 * Greyscale print from a path; a null or empty path gives -10 after the printer checks.
	 */
	public int iGreyscalePrint(String bmpPathName)
	{
		if(gSetup.isActivationGranted() == false)
			return -51;

		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
			resetStreams();

		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;

		if(bmpPathName == null || bmpPathName.length() == 0)
			return -10;

		FileInputStream is = null;
		try
		{	File file = new File(bmpPathName);
			is = new FileInputStream(file);
		}
		catch (Exception e)
		{	e.printStackTrace();
			return -9;
		}

		return printImageFile(output, null, is, true);
	}
    /**
     * API to initiate a query for peripherals.
     *
     */
	public int iIdentifyPeripherals()
	{	int statusCode = 0;

		if(gSetup.isActivationGranted() == false)
			return -51;

   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
    			resetStreams();
		
		statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		// Returns byte 4 of the identity reply (0–255) or a negative error code.
		return queryIdentity(output, input);
	}
    /**
     * API to print logo packets generated earlier by bGetBmpPackets().
     * @param bmpPackets - The printable packets of the logo.
     * @return - 0 on success, otherwise an error code
     */

	public int iLogoPrint(byte[][] bmpPackets)
	{	int statusCode = 0;

		if(gSetup.isActivationGranted() == false)
			return -51;
		
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
    			resetStreams();
   		
		// Null streams or packets give -10 before the connection is verified.
		if(input == null || output == null || bmpPackets == null)
			return -10;
		statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		return printGraphics(output, input, bmpPackets);
	}
	/**
     * API to initiate paper feeding.
     *
     */
	public int iPaperFeed()
	{	int statusCode = 0;

		if(gSetup.isActivationGranted() == false)
			return -51;
		
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
    			resetStreams();
   		
		statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		// printerCreateFF arms no timeout, so this call blocks until the printer replies.
		return printerCreateFF(output, input);
	}
    /**
     * API to generate and print the desired barcode with the given content.
     * 
     * @param barcodeType - Selects the required barcode format.
     * 
     * @param content - A String object containing the data to be printed as barcode.
     * 
     * @return - 0 on success, otherwise an error code
     */
	public int iPrintBarcode(byte barcodeType, String content)
	{	int statusCode = 0;

		if(gSetup.isActivationGranted() == false)
			return -51;
		
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
    			resetStreams();
   		
		statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if(input == null || output == null)
			return -1;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		// Type and content checks happen in printBarcode, after the connection and mode checks.
		return printBarcode(output, input, barcodeType, content);
	}
    /**
     * API to buffer the required data to be printed by the printer.
     * <br> The data is kept in the internal buffer; printing happens later.
     * @param fontCode - Font mode, from 1 to 16.
     * @param printData - String data to be printed.
     * @return - 0 on success, -10 for empty data, -1 for an invalid font code,
     * -12 if the font orientation differs from the buffered entries.
     */

	public int iPrinterAddData(byte fontCode, String printData)
	{		
		if(gSetup.isActivationGranted() == false)
			return -51;
		
		// Empty text is rejected before any printer check.
		if(printData == null || printData.length() == 0)
			return -10;
		
   		if(gSetup.isFeatureFlagE() && gSetup.isFeatureFlagH())
    			resetStreams();
   		
		int statusCode = verifyConnection();
		if(statusCode != 0)
			return statusCode;
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
				return -52;
		
		if(help) 
			Log.d("Prowess SDK 1.1.9Printer", "printer mode add text");
		// An out-of-range font gives -1 here, while the byte[] and line variants give -10.
		if( !(fontCode >= 1 && fontCode <= 16) )			
			return -1;
		
		// busy and currentMode are static and are set before the orientation check, so a rejected
		// call still changes them.
		if(fontCode == 1)
		{	busy = false;
			currentMode = (byte)0x90;
		}
		else if(fontCode == 2)
		{	busy = false;
			currentMode = (byte)0x91;
		}
		else if(fontCode == 3)
		{	busy = true;
			currentMode = (byte)0x92;
		}
		else if(fontCode == 4)
		{	busy = true;
			currentMode = (byte)0x93;
		}
		else if(fontCode == 5)
		{	busy = false;
			currentMode = (byte)0x94;
		}
		else if(fontCode == 6)
		{	busy = false;
			currentMode = (byte)0x95;
		}
		else if(fontCode == 7)
		{	busy = true;
			currentMode = (byte)0x96;
		}
		else if(fontCode == 8)
		{	busy = true;
			currentMode = (byte)0x97;
		}
		else if(fontCode == 9)
		{	busy = false;
			currentMode = (byte)0xD0;
		}
		else if(fontCode == 10)
		{	busy = false;
			currentMode = (byte)0xD1;
		}
		else if(fontCode == 11)
		{	busy = true;
			currentMode = (byte)0xD2;
		}
		else if(fontCode == 12)
		{	busy = true;
			currentMode = (byte)0xD3;
		}
		else if(fontCode == 13)
		{	busy = false;
			currentMode = (byte)0xD4;
		}
		else if(fontCode == 14)
		{	busy = false;
			currentMode = (byte)0xD5;
		}
		else if(fontCode == 15)
		{	busy = true;
			currentMode = (byte)0xD6;
		}
		else if(fontCode == 16)
		{	busy = true;
			currentMode = (byte)0xD7;
		}
		
		PrintItem tmpItem = new PrintItem();
		
		tmpItem.fontCode = currentMode;
		tmpItem.text = printData; 
		tmpItem.doubleWidth = busy;
		tmpItem.isLine = true; 
		
		if(help)
			Log.d("Prowess SDK 1.1.9Printer", "Added data : \n" + printData);
		
		//check orientation
		if(entries.isEmpty()==false)
		{	int n = entries.size()-1;
			PrintItem lastItem = entries.get(n);
			// Only the last entry is compared; since every accepted entry passed this check, the
			// whole queue shares one orientation.
			if(getFontOrientation(lastItem.fontCode) != getFontOrientation(tmpItem.fontCode) )
			{
				if(help)
					Log.d("Prowess SDK 1.1.9Printer", "ORIENTATION MISMATCH");
				return -12;
			}
			else
			{
				if(help)
					Log.d("Prowess SDK 1.1.9Printer", "-------- SAME ORIENTATION ---------");
			}
		}
	    	
	    // The text is stored whole; splitting to 24 or 42 columns happens when printing.
	    entries.addElement(tmpItem);
	    	
	    return 0;
	}
	private static final String LOGTAG = "Prowess SDK 1.1.9Printer";
	private static final String help_tag = LOGTAG;
	/**
	 * Queues one row of raw bytes. Only the stream refresh runs before queuing; no activation,
	 * connection or mode check is made. Data longer than the row width (42 when the font sets
	 * busy, else 24) gives -13, and shorter data is padded with spaces.
	 */
	public int iPrinterAddData(byte printMode, byte[] dataStr) {
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		int ret = 0;
		// The data to add must be available
		if (dataStr == null || dataStr.length == 0)
			return -10;
		else {
			if (help)
				Log.d(help_tag, "printer mode add text");
			// An invalid mode gives -10, the same code as empty data.
			if (printMode < 1 || printMode > 16)
				return -10;
			switch (printMode) {
			case 1:
				busy = false;
				currentMode = (byte) 0x90;
				break;
			case 2:
				busy = false;
				currentMode = (byte) 0x91;
				break;
			case 3:
				busy = true;
				currentMode = (byte) 0x92;
				break;
			case 4:
				busy = true;
				currentMode = (byte) 0x93;
				break;
			case 5:
				busy = false;
				currentMode = (byte) 0x94;
				break;
			case 6:
				busy = false;
				currentMode = (byte) 0x95;
				break;
			case 7:
				busy = true;
				currentMode = (byte) 0x96;
				break;
			case 8:
				busy = true;
				currentMode = (byte) 0x97;
				break;
			case 9:
				busy = false;
				currentMode = (byte) 0xD0;
				break;
			case 10:
				busy = false;
				currentMode = (byte) 0xD1;
				break;
			case 11:
				busy = true;
				currentMode = (byte) 0xD2;
				break;
			case 12:
				busy = true;
				currentMode = (byte) 0xD3;
				break;
			case 13:
				busy = false;
				currentMode = (byte) 0xD4;
				break;
			case 14:
				busy = false;
				currentMode = (byte) 0xD5;
				break;
			case 15:
				busy = true;
				currentMode = (byte) 0xD6;
				break;
			case 16:
				busy = true;
				currentMode = (byte) 0xD7;
				break;
			}
			ret = 0;
			if (busy) {
				if (dataStr.length > 42) {
					return -13; // Illegal text size - Binary print
								// Mode
				}
			} else {
				if (dataStr.length > 24) {
					return -13; // Illegal text size - Non-Binary
								// Print mode
				}

			}

			PrintItem entry = new PrintItem();
			entry.fontCode = currentMode;
			String test = "";
			byte[] test2 = null;
			byte[] test3 = null;

			// Space templates of 42 and 24 characters supply the padding.
			test = "                                          ";
			test2 = test.getBytes();
			test = "                        ";
			test3 = test.getBytes();

			// Pad the entry with spaces up to the line width
			if (busy) {
				if (help)
					Log.d(help_tag, "Binary Small Font 42");
				entry.data = new byte[42];
				System.arraycopy(test2, 0, entry.data, 0, 42);
			} else {
				if (help)
					Log.d(help_tag, "Binary Small Font 24");
				entry.data = new byte[24];
				System.arraycopy(test3, 0, entry.data, 0, 24);
			}
			// The data overwrites the start of the space-filled row: 5 bytes in a 24-column font
			// leave 19 trailing spaces.
			System.arraycopy(dataStr, 0, entry.data, 0, dataStr.length);
			entry.doubleWidth = busy;
			entry.isLine = false;
			if (help) {
				Log.d(help_tag,
						"Added BIN data : \n" + HexString.bufferToHex(dataStr));
			}

			// All queued entries must share the same orientation
			if (!entries.isEmpty()) {
				int entryNo = entries.size() - 1;
				if (((getFontOrientation(entries.get(entryNo).fontCode)) != (getFontOrientation(entry.fontCode)))) {
					if (help)
						Log.d(help_tag, "ORIENTATION MISMATCH");
					return -12; // Orientation not supported
				} else {
					if (help)
						Log.d(help_tag, "-------- SAME ORIENTATION ---------");
				}
			}
			entries.addElement(entry);
			}
		
		return ret;
	}
	/**
	 * Queues a full-width line made of one repeated character. The character must be printable
	 * ASCII from 33 to 126, so a space is refused, and the mode must be 1–16; otherwise -10 is
	 * returned.
	 */
	public int iPrinterAddLine(byte printMode, char lineChar) {
		if(gSetup.isActivationGranted() == false){
			return -51; //allow to display error message on screen
		}
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		int pres = verifyConnection();
		if (pres != 0)
			return pres;

		if (gSetup.getModeIndex() != 1) {
			int ret = gSetup.changeMode(1, output, input);
			if (ret != 0x0A)
				return -52;
		}

		if ((lineChar < 33) || (lineChar > 126)) // if the line character is not
		// a printable ASCII character
		{
			return (-10);
		}
		if (printMode < 1 || printMode > 16)
			return -10;
		switch (printMode) {
		case 1:
			busy = false;
			currentMode = (byte) 0x90;
			break;
		case 2:
			busy = false;
			currentMode = (byte) 0x91;
			break;
		case 3:
			busy = true;
			currentMode = (byte) 0x92;
			break;
		case 4:
			busy = true;
			currentMode = (byte) 0x93;
			break;
		case 5:
			busy = false;
			currentMode = (byte) 0x94;
			break;
		case 6:
			busy = false;
			currentMode = (byte) 0x95;
			break;
		case 7:
			busy = true;
			currentMode = (byte) 0x96;
			break;
		case 8:
			busy = true;
			currentMode = (byte) 0x97;
			break;
		case 9:
			busy = false;
			currentMode = (byte) 0xD0;
			break;
		case 10:
			busy = false;
			currentMode = (byte) 0xD1;
			break;
		case 11:
			busy = true;
			currentMode = (byte) 0xD2;
			break;
		case 12:
			busy = true;
			currentMode = (byte) 0xD3;
			break;
		case 13:
			busy = false;
			currentMode = (byte) 0xD4;
			break;
		case 14:
			busy = false;
			currentMode = (byte) 0xD5;
			break;
		case 15:
			busy = true;
			currentMode = (byte) 0xD6;
			break;
		case 16:
			busy = true;
			currentMode = (byte) 0xD7;
			break;
		}

		int lineLen = 0;
		if (busy)
			lineLen = 42;
		else
			lineLen = 24;

		// The line is built from '"' characters and then every '"' is replaced by lineChar; the
		// string holds nothing else, so a 24-column line of '-' is 24 dashes.
		char c2 = '"';
		String line = "";
		while (lineLen > 0) {
			line = line + c2;
			lineLen--;
		}
		line = line.replace('"', lineChar);

		PrintItem entry = new PrintItem();
		entry.fontCode = currentMode;
		entry.text = line;
		entry.doubleWidth = busy;
		entry.isLine = true;
		if (help)
			Log.d(help_tag, "Added Line data : \n" + line);
		// All queued entries must share the same orientation
		if (!entries.isEmpty()) {
			int entryNo = entries.size() - 1;
			if (((getFontOrientation(entries.get(entryNo).fontCode)) != (getFontOrientation(entry.fontCode)))) {
				if (help)
					Log.d(help_tag, "ORIENTATION MISMATCH");
				return -12; // Orientation not supported
			} else {
				if (help)
					Log.d(help_tag, "-------- SAME ORIENTATION ---------");
			}
		}
		entries.addElement(entry);
		return 0;

	} // iPrinterAddLine
	/**
	 * No activation check is made here; the streams are checked after verifyConnection and before
	 * the mode switch.
	 */
	public int iPrinterDiagnostics(){
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		int pres = verifyConnection();
		if (pres != 0){
			return pres;
		}
		if(input == null || output == null){
			return -1;
		}
		
		if (gSetup.getModeIndex() != 1) {
			int ret = gSetup.changeMode(1, output, input);
			if (ret != 0x0A){
				return -52;
			}
		}
		return (runDiagnose(output,input));
	}
	/**
	 * Start printing the queued entries.
	 * 
	 * @param numCopies
	 *            number of copies
	 * @return error code
	 */

	public int iStartPrinting(int numCopies) {
		if(gSetup.isActivationGranted() == false){
			return -51; //allow to display error message on screen
		}

		
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		if (input == null || output == null)
			return -1;
		// Zero or negative copies give -10.
		if (numCopies < 1)
			return -10;
		int pres = verifyConnection();
		if (pres != 0)
			return pres;

		if (gSetup.getModeIndex() != 1) {
			int ret = gSetup.changeMode(1, output, input);
			if (ret != 0x0A)
				return -52;
		}

		// retryCommand prints the queue numCopies times, stops at the first failure and keeps the
		// queue.
		return (retryCommand(numCopies));
	}
	/**
	 * Perform a test print operation.
	 * 
	 * @return error code
	 */
	public int iTestPrint() {
		if (help)
			Log.e(help_tag, "In the API");
		
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		int pres = verifyConnection();
		if (pres != 0)
			return pres;

		if (gSetup.getModeIndex() != 1) {
			int ret = gSetup.changeMode(1, output, input);
			if (ret != 0x0A)
				return -52;
		}

		if (input == null || output == null)
			return -1;
		// testPrint may add a 4.5 s wait after a fast reply, so this call can take several
		// seconds.
		return (testPrint(output, input));
	}
	/**
	 * Returns null on failure, with the reason in status: the verifyConnection code, -52, -1 or
	 * -11 from the read.
	 */
	public String sGetFirmwareVersion() {
		if (help)
			Log.e(help_tag, "sGetFirmwareVersion");
		
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		int pres = verifyConnection();
		if (pres != 0) {
			status = pres;
			return null;
		}

		if (gSetup.getModeIndex() != 1) {
			pres = gSetup.changeMode(1, output, input);
			if (pres != 0x0A) {
				status = -52;
				return null;
			}
		}

		if (input == null || output == null) {
			status = -1;
			return null;
		}
		return (getFirmwareVersion(output, input));
	}
	/**
	 * 
	 * @return The serial number read from the printer, or null on error
	 */
	public String sGetSerialNumber() {
		if (help)
			Log.e(help_tag, "sGetSerialNumber");
		
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		int pres = verifyConnection();
		if (pres != 0) {
			status = pres;
			return null;
		}

		if (gSetup.getModeIndex() != 1) {
			pres = gSetup.changeMode(1, output, input);
			if (pres != 0x0A) {
				status = -52;
				return null;
			}
		}

		if (input == null || output == null) {
			status = -1;
			return null;
		}
		// getSerialNumber cuts the serial text from the reply; null means failure, and status
		// holds the reason.
		return (getSerialNumber(output, input));
	}
	/**
	 * 
	 * @return String value of the printer's serial number
	 */
	public String sGetSerialNumberNew() {
		String ret = null;
		try {
			ret = sGetSerialNumber();
			// String.replace swaps every occurrence of the prefix for the shorter form, not only
			// the leading one, before trimming.
			if (ret != null && ret.startsWith("LEP")) {
				ret = ret.replace("LEP", "L").trim();
				if (help)
					Log.e(help_tag, "sGetSerialNumberNew " + ret);
			}

		} catch (Exception e) {
			if (help) {
				Log.e(help_tag, "sGetSerialNumberNew Exception " + e);
				e.printStackTrace();
			}
		}

		// Exceptions from the lookup are caught, and a null result comes back unchanged.
		return ret;
	}

}
