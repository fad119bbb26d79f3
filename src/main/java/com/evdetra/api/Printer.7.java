package com.evdetra.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Printer front end: every public call first requires activation, then a verified connection, then
 * printer mode index 1, and only then touches the streams or the buffered entries.
 */
public class Printer {
	
	static volatile boolean help = Setup.help;
	Setup gSetup;

	private InputStream input;
	private OutputStream output;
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
	static volatile boolean cancelled;
	/**
	 * Last failure code from the bGetBmpPackets variants, returned by iGetReturnCode.
	 */
	int status = 0;
	
	/**
	 * Static and shared by all instances; it holds the device font byte from the most recent
	 * iPrinterAddData call.
	 */
	private static byte currentMode;

	private static Timer timer;
	
	/**
	 * Static buffer of pending text lines shared across instances; iFlushBuf empties it.
	 */
	private static Vector<PrintItem> entries;
	private static boolean busy;
	private TimerTask timerTask;
	
	private int width;
	private int height;
	
	private boolean compact = false;

	/**
	 * Returns false for null or empty data, so an empty array never counts as all printable.
	 */
	private boolean allPrintable(byte[] data)
	{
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
     * Midpoint of the largest and smallest channel, not the true median; for 10, 200 and 50 it
     * gives (200+10)/2 = 105.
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
    		// One bit per pixel, so the packed size is width*height/8; a width*height not
    		// divisible by 8 leaves the last partial byte out of intarray.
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
	        // The whole stream is read into memory first, because the pixel loop indexes the
	        // buffer directly rather than reading as it goes.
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
			// Each source pixel takes ppix bytes (4, or 3 when compact), and only the first three
			// are tested; eight pixels fill one output byte, MSB first, so a 16x4 image gives 64
			// pixels and 8 packed bytes.
			while(pixel < width*height)
	        {
				// Java bytes are signed, so these values run from -128 to 127 and the XOR with
				// 0xFF below works on that signed range rather than on 0 to 255.
				itt[0] = (int)bmpbuffer[g00];
				itt[1] = (int)bmpbuffer[g00+1];
				itt[2] = (int)bmpbuffer[g00+2];
				g00 += ppix;

				// A pixel is marked black (bit set) only when all three channels pass the
				// threshold; one bright channel leaves the bit clear.
				if(	((itt[0])^0xFF) >100 &&
					((itt[1])^0xFF) >100 &&
					((itt[2])^0xFF) >100 
				)
					bpix |= alpha;	/* black - 1 */
				// The mask starts at 128 and halves per pixel; after the eighth shift it reaches
				// 0, the finished byte is stored and the mask resets to 128.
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
			
			// The packed data is only sent when its length is a whole multiple of 48 bytes; any
			// remainder makes the method return -9 without sending.
			int rem = size%48;
			if(help)
	    		Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "infoWidth : "+ width+ ", infoHeight : "+height);

			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "The bmpbuffer after decoding - Length: "+size+", is multiple of 48....> "+rem);
			if(help)
	    		Log.d("Prowess SDK 1.1.9Printer", "~~~~~~~~~~~~~~~~~~~~");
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
				// The int array is sent, not the byte copy built just above.
				return sendRasterRows(intarray, out);
			}
			else
			{	return -9;
			}
    	} 
    	catch (Exception e) 
    	{	e.printStackTrace();
    	}
    	// Any exception while reading or packing ends up here as -1.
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
    	// On failure these bGetBmpPackets variants return null and leave the reason in status for
    	// iGetReturnCode: -51 not activated, -1 no streams, -52 mode change refused, -9 unreadable
    	// or invalid BMP.
    	if(gSetup.isActivationGranted() == false)
    	{	status = -51;
    		return null;
    	}    		
   		// Streams are reset only when both feature flags are set; this happens before the
   		// connection check so that the check sees the new streams.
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
		// changeMode must answer 10 to count as success; any other answer is reported as -52.
		if( (gSetup.getModeIndex() != 1) )
			if(gSetup.changeMode(1, output, input) != 10)
			{	status = -52;
				return null;
			}
		
		InputStream is = null;
		try
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Extracting the resourse");
			is = (InputStream)context.getResources().openRawResource(resId);
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resourse extracted");
		} 
		catch (Exception e) 
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resource not found");
			status = -9;
			return null;
		}
		// The header must be read from the same stream before conversion, so convertImage starts
		// at the pixel data with width and height already set.
		if(readBmpHeader(null, is) == false)
		{	status = -9;
			return null;
		}
		if(help)
			Log.d("Prowess SDK 1.1.9Printer", "Got the file INFO........!");
		return convertImage(null, is);
	}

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
			is = (InputStream)context.getResources().openRawResource(resId);
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resourse extracted");
		} 
		catch (Exception e) 
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resource not found");
			return -9;
		}
		
		return printImageFile(output, null, is, false);
	}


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
			// A stream with fewer than 60 bytes available is rejected as -9, since it cannot hold
			// a full BMP header; available() may under-report on some streams.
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

        // This path passes a File built from an empty name instead of null, unlike the file, path
        // and resource variants.
        File file = new File("");
        if(help)
        	Log.e("Prowess SDK 1.1.9Printer", "<<<<<<<<<< NEW IMAGE WAY >>>>>>>>>>>>");
		return printImageFile(output, file, is, false);
	}
	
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

		// An empty or null path is reported as -10, but only after the connection and mode checks
		// have already run.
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
		
		// Only the pending text entries are dropped; nothing is sent to the printer.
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
			is = (InputStream)context.getResources().openRawResource(resId);
			if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resourse extracted");
		} 
		catch (Exception e) 
		{	if(help)
				Log.d("Prowess SDK 1.1.9Printer", "Resource not found");
			return -9;
		}
		
		// The last argument selects greyscale handling; the iBmpPrint variants pass false on the
		// same path.
		return printImageFile(output, null, is, true);
	}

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
   		
		// Here missing streams or packets give -10 and are checked before the connection, while
		// other calls give -1 for missing streams after it.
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
		return feedPaper(output, input);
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
		
		// Empty text is refused before any connection or mode work, so it costs no I/O.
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
		// Codes outside 1 to 16 are refused with -1 and leave currentMode and busy untouched.
		if( !(fontCode >= 1 && fontCode <= 16) )			
			return -1;
		
		// Codes 1 to 8 map to 0x90 to 0x97 and 9 to 16 to 0xD0 to 0xD7; in each group of four, the
		// third and fourth codes set the doubleWidth flag (busy), e.g. 3, 4, 7, 8.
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
			if(isFontOrientation(lastItem.fontCode) != isFontOrientation(tmpItem.fontCode) )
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
	    	
	    entries.addElement(tmpItem);
	    	
	    return 0;
	}
	
}
