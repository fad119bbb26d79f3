package com.evdetra.api;
import android.os.SystemClock;
import android.util.Log;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Printer {

	Setup gSetup;
	private OutputStream output = null;
	private InputStream input = null;
	private TimerTask timerTask;
	private static Timer timer;

	/**
	 * Set only by the String-returning calls, which cannot return an int code.
	 */
	int status = 0; // Error code of the last failed call
	volatile boolean stopped = false; // flag to indicate the sub-thread cannot run again
	static private Vector<PrintItem> entries;
	static private boolean busy;
	static private byte currentMode;
	/**
	 * Copied once from Setup.help when the class loads. Later changes to Setup.help are not seen
	 * here.
	 */
	static volatile boolean help = Setup.help;


	private static final String LOGTAG = "Prowess SDK 1.1.9Printer";
	
	private static final String help_tag = LOGTAG;

	
	public int iPrinterAddData(byte printMode, byte[] dataStr) {
		// The streams are reset before each call only when both feature flags are set.
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		int ret = 0;
		// The data to add must be available
		if (dataStr == null || dataStr.length == 0)
			return -10;
		else {
			if (help)
				Log.d(help_tag, "printer mode add text");
			// The range check guarantees that the switch below sets busy and currentMode. Without
			// it, both would keep their values from the previous call.
			if (printMode < 1 || printMode > 16)
				return -10;
			// Odd and even codes alternate in pairs. Codes 3, 4, 7, 8, 11, 12, 15 and 16 set busy
			// to true, which selects the 42-wide layout.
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
				// Line width depends on the mode chosen above: 42 bytes when busy is true, 24
				// otherwise. Longer data is rejected with -13 and nothing is queued.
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

			// These literals must be at least 42 and 24 characters long, or the arraycopy calls
			// below throw.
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
			// Copy the caller's bytes over the space padding, so a shorter text keeps trailing
			// spaces. For example, 10 bytes in a 24-wide line leave 14 spaces at the end.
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
				if (((isFontOrientation(entries.get(entryNo).fontCode)) != (isFontOrientation(entry.fontCode)))) {
					if (help)
						Log.d(help_tag, "ORIENTATION MISMATCH");
					// The entry is dropped, and entries already queued stay unchanged.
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
	
	public int iPrinterAddLine(byte printMode, char lineChar) {
		// The activation check runs before any stream or connection work, so -51 is returned even
		// when the printer is disconnected.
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
			// changeMode must return 0x0A for success. Any other value is reported to the caller
			// as -52.
			if (ret != 0x0A)
				return -52;
		}

		// Only characters 33 to 126 are accepted, so space and control characters are rejected
		// with -10.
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

		// The line is built from a placeholder and then replaced. Because the whole line is
		// placeholders, lineChar '"' also works. For example, mode 1 with '-' gives 24 dashes.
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
			if (((isFontOrientation(entries.get(entryNo).fontCode)) != (isFontOrientation(entry.fontCode)))) {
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
		// Null streams return -1 before the copy count is checked.
		if (input == null || output == null)
			return -1;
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

		// numCopies is at least 1 here.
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
		return (testPrint(output, input));
	}

	public String sGetFirmwareVersion() {
		if (help)
			Log.e(help_tag, "sGetFirmwareVersion");
		
		if (this.gSetup.isFeatureFlagE() && this.gSetup.isFeatureFlagH())
			resetStreams();
		int pres = verifyConnection();
		// This method returns a String, so the error code is kept in status for the caller to
		// read.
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
		return (getFirmwareNumber(output, input));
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
			// replace changes every "LEP" in the string, not only the prefix. For example,
			// "LEP123" becomes "L123". Exceptions are swallowed, and null is returned.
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

		return ret;
	}

	/**
	 * Add-data entries fill data, and line entries fill text. isLine defaults to true, so data
	 * entries must clear it.
	 */
	private class PrintItem {
		public String text;
		public byte[] data;
		public boolean doubleWidth, isLine;
		public byte fontCode;

		PrintItem() {
			data = null;
			isLine = true;
		}

	}
	
	/**
	 * Reads and discards pending input until stopped is set. It does not exit on its own.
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
					// available and read both lock on input, so other users of the stream locked
					// the same way do not interleave with the drain.
					synchronized (input) {
						idata = input.available();
					}
					SystemClock.sleep(50);
					// Checking stopped again after the sleep lets a stop request made during the
					// pause end the loop without reading.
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
				// Any read failure also ends the drain permanently.
				stopped = true; // Turn Stop flag on so that the loop breaks
								// off..
				e.printStackTrace();
			}
			super.run();
		}
	}

}
