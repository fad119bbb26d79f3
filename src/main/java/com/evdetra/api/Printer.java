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

public class Printer {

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

	public static final byte BARCODE2OF5COMPRESSED = (byte)1;
	public static final byte BARCODE2OF5UNCOMPRESSED = (byte)2;
	public static final byte BARCODE3OF9COMPRESSED = (byte)3;
	public static final byte BARCODE3OF9UNCOMPRESSED = (byte)4;
	public static final byte BARCODEEAN13STANDARD = (byte)5;

	private static final byte startMarker = (byte) 0x8A;
	private static final byte endMarker = (byte) 0xC3;
	private static final String TAG = "Prowess SDK 1.1.9Printer";
	static volatile boolean help = Setup.help;
	private static final int errorCode = -6;
	private static final byte defaultMode = (byte)4;
	private static final byte pageMode = (byte)4;
	private static final int maxLength = 240;
	private static Timer staticTimer;
	private static boolean closed;
	private static boolean ready;
	static volatile boolean busy;
	private static byte currentMode;
	private static Vector<PrintItem> entries;
	byte fontCode = 0;
	byte[] responseBuffer;
	byte[] statusBuffer;
	int status = 0;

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
	private Timer timer;
	private TimerTask timerTask;
	private TimerTask secondaryTask;

	private InputStream input;
	private OutputStream output;

	Setup gSetup;

	private int lineOffset = 0;
	private long pollDelayMillis = 200;

	volatile boolean stopped = false;
	private long delayTimeoutMs = 15000;
	private boolean compact = false;


	/**
	 * All three arguments are required; the queue of entries is static, so creating a new Printer
	 * clears entries queued through any earlier instance.
	 */
	public Printer(Setup gSetup, OutputStream output, InputStream input) throws Exception {
		if(gSetup==null || output==null || input==null)
			throw new Exception("Null Parameters");
		this.input = input;
		this.output = output;
		entries = new Vector<PrintItem>();
		this.gSetup = gSetup;

		gSetup.setFeatureFlagH(false);

	}

	/**
	 * Reloads both streams from the setup, for use after the underlying connection has been
	 * replaced.
	 */
	private void resetStreams() {
		 input = gSetup.getInputStream();
		 output = gSetup.getOutputStream();
		 gSetup.setFeatureFlagH(false);
		if(help) Log.d(TAG, "IO streams Printer re initialized");
	}

	/**
	 * Checks the peripheral, the library and the license before any print; returns a PR_ code,
	 * PR_SUCCESS when printing may proceed.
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

			// The printer is reset with the current streams before the license check, so
			// verifyDevice below talks over the same streams.
			gSetup.resetPrinter(output, input);

			if( gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST ) {

				// In the device list mode an already initialized setup skips the device check.
				if (gSetup.isInitialized()) {
					return PR_SUCCESS;
				}

				ret = gSetup.verifyDevice(null, output, input);
				// verifyDevice reports a match as 10, which is mapped here to PR_SUCCESS; any
				// other value means the device is not on the list.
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
				// A license mode other than the three known ones is refused.
				ret = PR_ILLEGAL_LIBRARY;
			}
		}

		return ret;
	}


	/**
	 * Blocks the calling thread for three seconds; an exception ends the wait early without
	 * logging the finish.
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
					// The limit of -1 keeps trailing empty strings, so a text ending in a newline
					// still produces a blank printed line.
					String[] lines = line.text.split("\n", -1);

					boolean dw = line.doubleWidth;
					boolean rev = isFontOrientation(line.fontCode);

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
						// For 180 degree fonts both the lines and their wrapped pieces are walked
						// backwards, so the rotated print reads top to bottom once the paper is
						// turned.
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

					// Binary entries are passed through unsplit, only prefixed with the font code,
					// whatever the font orientation.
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
				// Logging starts at offset 1 to skip the font code byte that prependByte put in
				// front.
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

			// A single line, or none, goes out as one frame; larger queues take the per-line path
			// below.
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

				// One line per packet: with lim 1, q equals sz and r is 0, so lim stays sz and
				// each line becomes its own frame.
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

				int i8 = 0;
				byte[][] dataToPrint = new byte[lim][];
				ByteBuffer buf = new ByteBuffer();
				String pr = "";
				int totByte = 0;
				buf.appendBytes( packets[0] );// Add The First One

				for( int i = 0; i < sz; i++ )
				{
					if(i==0) continue;
					pr = pr.concat(String.format(" i:%3d", i));
					if(i % 1 == 0 )
					{


						dataToPrint[i8++] = buf.getBuffer();
						pr = pr.concat(String.format(" >r:%2d Len: %d\n", r, dataToPrint[i8-1].length));
						String sh = "<" + new String(dataToPrint[i8-1]) + ">";

						totByte += dataToPrint[i8-1].length;
						dataToPrint[i8-1] = buildDataFrame(dataToPrint[i8-1]);
						if(help) Log.d(TAG, ">> " + pr + ", cmdLen: " + dataToPrint[i8-1].length);
						if(help) Log.i(TAG, ">> " + sh);

						buf = new ByteBuffer();
						pr = "";
					}

					buf.appendBytes(packets[i]);

					if(i==sz-1) {

						dataToPrint[i8++] = buf.getBuffer();
						pr = pr.concat(String.format(" >r:%2d Len: %d\n", r, dataToPrint[i8 - 1].length));
						String sh = "<" + new String(dataToPrint[i8-1]) + ">";
						totByte += dataToPrint[i8-1].length;
						dataToPrint[i8-1] = buildDataFrame(dataToPrint[i8-1]);
						if(help) Log.d(TAG, ">> " + pr + ", cmdLen: " + dataToPrint[i8-1].length);
						if(help) Log.i(TAG, ">> " + sh);

						buf = new ByteBuffer();
						pr = "";
					}

				}

				if( !(i8 == lim) )
				{
					if(help) Log.d(TAG, ":::>>> Everthing NOT ok....! " + i8);
				}
				else {
					if(help) Log.d(TAG, ":::>>> Total Now: " + totByte);
					if(help) Log.d(TAG, ":::>>> Everthing looks ok....! " + i8);
				}

				return sendPackets(dataToPrint);

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Reached only when an exception was caught above; 10 matches none of the PR_ codes.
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
			List<byte[]> listToPrint = new ArrayList<byte[]>();

			for (int i = 0; i < entries.size(); ++i) {
				if(help) Log.d(TAG, ">>> ");
				PrintItem line = entries.get(i);

				byte F = line.fontCode;
				if(line.isLine) {
					String[] lines = line.text.split("\n", -1);

					boolean dw = line.doubleWidth;
					boolean rev = isFontOrientation(line.fontCode);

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

			// Four or fewer lines fit a single frame, so they are concatenated and framed once
			// without the grouping loop.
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

				// Groups of four lines per frame: for 10 lines q is 2 and r is 2, so lim becomes 3
				// frames holding 4, 4 and 2 lines.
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

				int i8 = 0;
				byte[][] dataToPrint = new byte[lim][];
				ByteBuffer buf = new ByteBuffer();
				String pr = "";
				int totByte = 0;
				// The first packet is appended before the loop, so the loop starts at index 1 and
				// every flush at a multiple of four closes the group begun four packets earlier.
				buf.appendBytes( packets[0] );// Add The First One

				for( int i = 0; i < sz; i++ )
				{
					if(i==0) continue;
					pr = pr.concat(String.format(" i:%3d", i));
					// At indexes 4, 8, 12 the buffered lines are framed before the current packet
					// is appended, so each frame holds packets i-4 to i-1.
					if(i % 4 == 0 )
					{


						dataToPrint[i8++] = buf.getBuffer();
						pr = pr.concat(String.format(" >r:%2d Len: %d\n", r, dataToPrint[i8-1].length));
						String sh = "<" + new String(dataToPrint[i8-1]) + ">";

						totByte += dataToPrint[i8-1].length;
						dataToPrint[i8-1] = buildDataFrame(dataToPrint[i8-1]);
						if(help) Log.d(TAG, ">> " + pr + ", cmdLen: " + dataToPrint[i8-1].length);
						if(help) Log.i(TAG, ">> " + sh);

						buf = new ByteBuffer();
						pr = "";
					}

					buf.appendBytes(packets[i]);

					// The last packet always closes the final frame, whether or not it filled a
					// whole group of four; this flush plus the periodic ones yields exactly lim
					// frames.
					if(i==sz-1) {

						dataToPrint[i8++] = buf.getBuffer();
						pr = pr.concat(String.format(" >r:%2d Len: %d\n", r, dataToPrint[i8 - 1].length));
						String sh = "<" + new String(dataToPrint[i8-1]) + ">";
						totByte += dataToPrint[i8-1].length;
						dataToPrint[i8-1] = buildDataFrame(dataToPrint[i8-1]);
						if(help) Log.d(TAG, ">> " + pr + ", cmdLen: " + dataToPrint[i8-1].length);
						if(help) Log.i(TAG, ">> " + sh);

						buf = new ByteBuffer();
						pr = "";
					}

				}

				// When i8 differs from lim the mismatch is only logged and the packets are sent
				// anyway.
				if( !(i8 == lim) )
				{
					if(help) Log.d(TAG, ":::>>> Everthing NOT ok....! " + i8);
				}
				else {
					if(help) Log.d(TAG, ":::>>> Total Now: " + totByte);
					if(help) Log.d(TAG, ":::>>> Everthing looks ok....! " + i8);
				}

				return sendPackets(dataToPrint);

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return 10;

	}

	/**
	 * One queued print entry: text when isLine is true, otherwise raw bytes in data, both sent
	 * after fontCode.
	 */
	private class PrintItem {
		public byte[] data = null;
		public String text;
		public byte fontCode;
		public boolean doubleWidth;

		public boolean isLine = true;

	}

    /**
     * Background reader that discards unsolicited bytes from the input stream until stopped is set
     * or reading fails.
     */
    class DrainThread extends Thread {
        private DrainThread() {
        }

        @Override
        public void run() {
            try {
                while (true) {
                    int bytesAvailable = 0;

                    // The stream is locked for both the check and the read so this thread does not
                    // race other readers of the same stream.
                    synchronized(input) {
                        bytesAvailable = input.available();
                    }

                    SystemClock.sleep(50);
                    // The stopped flag is only checked after the 50 ms sleep, so stopping may take
                    // up to about 75 ms to take effect.
                    if (bytesAvailable != 0 || stopped) {
                        SystemClock.sleep(25);
                        if (stopped) {
                            break;
                        }

                        // Discard whatever is pending on the input stream
                        if (bytesAvailable > 0 && !stopped) {
                            byte[] inputBuffer = new byte[bytesAvailable];
                            synchronized(input) {
                                input.read(inputBuffer);
                            }
                        }

                        SystemClock.sleep(50);
                    }
                }
            } catch (Exception e) {
                // Any failure also marks the reader as stopped, so callers see it the same way as
                // a requested stop.
                stopped = true;
                e.printStackTrace();
            }

            super.run();
        }
    }

}
