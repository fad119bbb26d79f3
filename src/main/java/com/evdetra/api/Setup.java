/*
 * Activates a device SDK from an AES-encrypted license and then drives a connected device over a
 * caller-supplied pair of byte streams. blActivateLibrary decrypts the license from a raw
 * resource, or from an external-storage file if one exists, and splits it into lines. The
 * license-type line sets licenseMode, initialized, libraryLoaded, activationGranted and the
 * peripheral enable flags, and a dialog may be shown. The public iIsDeviceConnected,
 * iReInitializeStreams and iResetDevice need libraryLoaded and activationGranted; they store the
 * streams, drain stale input on a background thread and send fixed command frames through
 * sendCommand. changeMode switches the device between peripheral modes tracked in currentMode,
 * verifyDevice matches the name the device reports against the license lines, and a static Timer
 * raises responseTimedOut to end waits for a reply.
 */
package com.evdetra.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup {

   /**
    * Shared by every instance. It is cleared before each send in sendCommand and changeMode, and
    * their wait loops poll it until data arrives or it turns true.
    */
   static volatile boolean responseTimedOut = false;			//Raised when the response timer expires
   /**
    * Gates every debug log and printStackTrace in this class. The static initializer at the bottom
    * sets it false.
    */
   static volatile boolean help  = false;

   final static String SDK = "Prowess SDK 1.1.9";
   final static String TAG = SDK + "Setup";
   
   /**
    * SUCCESS is 10, not 0, so callers must compare results with SUCCESS rather than test for zero;
    * FAILURE and PARAM_ERROR are also returned as the literals -1 and -3.
    */
   public final static int SUCCESS = 		10;
   public final static int FAILURE = 		-1;
   public final static int PARAM_ERROR = 	-3;
   /**
    * The public i* methods return -50 when activation has not run to the point of marking the
    * library loaded, and -51 when it ran but granted no activation, for example with a demo
    * license.
    */
   public final static int ILLEGAL_LIBRARY = 	-50;
   public final static int DEMO_VERSION = 	-51;
   
   /**
    * These numbers match the paramInt cases of changeMode, the values getModeIndex returns and the
    * ordinals of DeviceMode, so the three must stay in step.
    */
   static final int MODE_PRINTER = 1;
   static final int MODE_FPS = 2;
   static final int MODE_PRIMARY_SMARTCARD = 3;
   static final int MODE_SECONDARY_SMARTCARD = 4;
   static final int MODE_SERIAL_PORT_1 = 5;
   static final int MODE_SERIAL_PORT_2 = 6;
   static final int MODE_CLSCR = 7;
   static final int MODE_SAM = 8;
   /**
    * getModeIndex returns -25 while currentMode is INVALID_MODE. changeMode returns
    * MODE_NOT_ENABLED when the license left the requested peripheral's flag off.
    */
   static final int INVALID_MODE_INDEX = -25;
   static final int MODE_NOT_ENABLED = -52;

   
   /**
    * Number of bytes taken from the head of the license stream as the AES initialisation vector
    * before the rest is decrypted.
    */
   private static final int IV_LENGTH   = 16;
   /**
    * scrModeCommand holds the same bytes that changeMode sends for mode 3, and printerModeCommand
    * the same bytes it sends for mode 1.
    */
   private static final byte[] scrModeCommand = { -118, -55, -109, 4, 94 };
   private static final byte[] printerModeCommand  = { -118, -55, -110, 4, 95 };
   private static final byte[] resetCommand  = { -118, -56, 4 };
   
   
   /**
    * Static, so one timer serves all instances. scheduleTimeout replaces it with a new Timer each
    * time, and cancelTimeout cancels it and clears the reference.
    */
   private static Timer timeoutTimer;
	private TimerTask timeoutTask;
	private boolean libraryLoaded = false;
	private boolean activationGranted = false;
	private boolean printerMagEnabled = false;
	private boolean fpsEnabled = false;
	private boolean primarySmartCardEnabled = false;
	private boolean secondarySmartCardEnabled = false;
	private boolean serialPort1Enabled = false;
	private boolean serialPort2Enabled = false;
	private boolean samEnabled = false;
	private boolean contactlessEnabled = false;
	private boolean gpsEnabled = false;
	/**
	 * Starts as INVALID_MODE. It becomes PRINTER_MAG_MODE after activation, probe, reinitialise or
	 * reset, and changeMode updates it only when the device acknowledges a switch.
	 */
	DeviceMode currentMode;
	private boolean flagG;
	private boolean flagH;
	boolean flagI;
	boolean flagJ;
	/**
	 * Milliseconds between starting JunkFlushThread and running the flush timer task from
	 * createFlushTask.
	 */
	private long flushDelay = 300L;
	/**
	 * The stream JunkFlushThread drains. flushJunkData sets it before starting the thread, because
	 * run synchronizes on it and would throw on null.
	 */
	InputStream flushStream;
	/**
	 * Ends the drain. flushJunkData waits for it, the drain thread sets it when its loop fails,
	 * and stopFlushThread sets it after stopping the thread.
	 */
	volatile boolean flushDone;
	private volatile boolean resetDone;
	private long responseTimeout;
	private volatile boolean initialized;
	LicenseMode licenseMode;
	private static String reservedValue = "";
	/**
	 * Its bytes in the platform default charset become the AES key in decryptLicense. AES accepts
	 * only 16, 24 or 32 key bytes, and any other length makes Cipher.init throw, which
	 * blActivateLibrary's final catch turns into the demo state.
	 */
	private static String licenseKey = "YOUR_LICENSE_KEY";
	/**
	 * setFeatureFlagE(true) sets E through N together; A to D change only through their own
	 * setters.
	 */
	boolean featureFlagA;
	boolean featureFlagB;
	boolean featureFlagC;
	boolean featureFlagD;
	boolean featureFlagE;
	boolean featureFlagF;
	boolean featureFlagG;
	boolean featureFlagH;
	boolean featureFlagI;
	boolean featureFlagJ;
	boolean featureFlagK;
	boolean featureFlagL;
	boolean featureFlagM;
	boolean featureFlagN;
	JunkFlushThread flushThread;
    private Timer flushTimer;
    private TimerTask flushTask;
    InputStream inputStream;
    private InputStream responseStream;
    OutputStream outputStream;
    /**
     * Holds every decrypted license line, not only device names. Before activation it is empty, so
     * verifyDevice can match nothing.
     */
    String[] deviceList;
    /**
     * Set only at the end of a recognised license path. Once true, blActivateLibrary returns true
     * at once without reading the license again.
     */
    private volatile boolean libraryReady;
    /**
     * Saved on each activation call and used to build the alert and info dialogs.
     */
    Context context;
    int modeIndex;

   private static final String DEMO_LIBRARY_MESSAGE = "The Prowess SDK library being used by this Application is a demo version only.\nRights reserved by Acme Instruments Co.";
   private static final String SDK_TITLE = "Prowess SDK";
   private static final String DEMO_LICENSE_MESSAGE = "This License is a Demo Version of Prowess SDK\nPartially Activated";
   private static final String FULL_VERSION_MESSAGE = "This is a Full Version of Prowess SDK";
   private static final String ILLEGAL_VERSION_MESSAGE = "This is an Illegal Version of Prowess SDK and is Inactivated";
   private static final String VERSION = "1.1.9";
   
   /**
    * Sets the starting state: demo license mode, INVALID_MODE, no streams, an empty device list, a
    * 3000 ms response timeout and every flag false. libraryReady is false when the final check
    * runs, so that check does not throw.
    */
   public Setup()
     throws Exception
   {
    this.flushStream = null;
    this.flushDone = false;
    
    this.responseStream = null;
    this.licenseMode = LicenseMode.DEMO_MODE;
    this.libraryReady = false;
    this.inputStream = null;
    this.outputStream = null;
    this.deviceList = new String[0];
    this.featureFlagA = false;
    this.featureFlagB = false;
    this.featureFlagC = false;
    this.featureFlagD = false;
    this.featureFlagE = false;
    this.featureFlagF = false;
    this.featureFlagG = false;
    this.featureFlagH = false;
    this.featureFlagI = false;
    this.featureFlagJ = false;
    this.featureFlagK = false;
    this.featureFlagL = false;
    this.featureFlagM = false;
    this.featureFlagN = false;
    this.currentMode = DeviceMode.INVALID_MODE;
    this.flagG = false;
    this.flagH = false;
    this.flagI = false;
    this.flagJ = false;
    this.resetDone = false;
    this.responseTimeout = 3000L;
    this.initialized = false;
    
    if (this.libraryReady)
    	throw new Exception();
   } 
   /**
    * Each call makes a new Timer and overwrites the static reference. Every path that schedules
    * must therefore reach cancelTimeout, as sendCommand and changeMode do on reply, timeout and
    * exception. Exceptions are swallowed, so a failed schedule leaves the wait loop relying on
    * data arriving.
    */
   private void scheduleTimeout(long paramLong)
   {
	    try
	    {
	      timeoutTimer = new Timer();
	      this.timeoutTask = createTimeoutTask();
	      if (help) {
	        Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
	      }
	      timeoutTimer.schedule(this.timeoutTask, paramLong);
	    }
	    catch (Exception localException) {}
	  }
   
   /**
    * Shows a non-cancelable AlertDialog whose icon is a PNG decoded from the embedded hex string,
    * with one OK button handled by DialogCancelListener. The Context must be able to host a
    * dialog, such as an Activity, as Android requires.
    */
   private void showAlert(Context context, String Title, String Message)
   {
    byte[] ImageBytes = HexString.hexToBuffer("89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082");
    // If decoding fails BitmapFactory returns null, and the drawable is built from that null
    // bitmap.
    Bitmap Image = BitmapFactory.decodeByteArray(ImageBytes, 0, ImageBytes.length);
    
    BitmapDrawable  BMDrawable = new BitmapDrawable(context.getResources(), Image);
	AlertDialog.Builder AlertBox = new AlertDialog.Builder(context);
	AlertBox.setTitle(Title);
	AlertBox.setIcon(BMDrawable).setMessage(Message)
	.setCancelable(false)
	.setPositiveButton("OK", new DialogCancelListener(this));
	AlertDialog Alert = AlertBox.create();
	Alert.show();

   }
   /**
    * Sends one command frame and, when paramBoolean is true, waits for and returns the reply.
    * Steps: clear the timeout flag, flush, pause 50 ms, arm the timeout, write, then under the
    * input stream's lock spin until bytes are available or the timer fires. It returns null on
    * timeout, on any exception, or when no reply was expected. Example: a 7-byte reply gives i = 7
    * and a returned array of length 7.
    */
   private synchronized byte[] sendCommand(final byte[] paramArrayOfByte, OutputStream paramOutputStream, InputStream paramInputStream, boolean paramBoolean)
   {
	  // The reply is capped at 25 bytes. Anything longer stays in the stream until the next drain.
	  final byte[] arrayOfByte = new byte[25];
	  int i = 0; 
	  try
	  {
	      if (help) {
	        Log.d("Prowess SDK 1.1.9Setup", "Command is " + HexString.bufferToHex(paramArrayOfByte));
	      }
	      responseTimedOut = false;
	      paramOutputStream.flush();
	      SystemClock.sleep(50L);
	      // 1500 ms when no reply is expected, 3000 ms when one is. The short timer still matters
	      // because the loop below checks the flag once before moving on.
	      long l = 1500L;
	      if (paramBoolean) {
	        l = 3000L;
	      }
	      scheduleTimeout(l);
	      paramOutputStream.write(paramArrayOfByte);
	      // Reads of the same stream in JunkFlushThread also lock on it, so the drain cannot take
	      // reply bytes in the middle of this read.
	      synchronized (paramInputStream)
	      {
	        // Without an expected response the timeout is checked only once
	        do {
	          if (responseTimedOut) {
	            cancelTimeout();
	            if (help) {
	              Log.d("Prowess SDK 1.1.9Setup", "No Response ");
	            }
	            return null;
	          }
	        } while ((paramBoolean) && (paramInputStream.available() <= 0));
	        cancelTimeout();
	        // The 500 ms pause after the first byte shows up lets the rest of the reply arrive
	        // before the single read takes it.
	        SystemClock.sleep(500L);
	        if (paramBoolean) {
	          i = paramInputStream.read(arrayOfByte);
	        }
	      }
	      if ((i > 0) && (paramBoolean))
	      {
	        // An extra 1000 ms settle after a good reply, before control returns to the caller.
	        SystemClock.sleep(1000L);
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "Response is : " + i + " : " + HexString.bufferToHex(arrayOfByte, 0, i));
	        }
	      }
	      else if (help)
	      {
	        Log.d("Prowess SDK 1.1.9Setup", "Response is not Expected");
	      }
	    }
	    catch (Exception localException)
	    {
	      // The timer must be cancelled here as well. Otherwise it would fire later and set
	      // responseTimedOut while another command is waiting.
	      cancelTimeout();
	      if (help)
	      {
	        Log.e("Prowess SDK 1.1.9Setup", "sendrecv Exception Generated : " + localException);
	        localException.printStackTrace();
	      }
	      return null;
	    }
	    if (paramBoolean) {
	      // The round trip through hex copies the first i bytes into an array of exact length; for
	      // example i = 4 yields a four-byte result.
	      return HexString.hexToBuffer(HexString.bufferToHex(arrayOfByte, 0, i));
	    }
	    return null;
   } 
   /**
    * Reads a 16-byte IV from the stream head and decrypts the rest with AES/CFB8/NoPadding keyed
    * by paramString's bytes. It decodes the plaintext as text and splits it on newlines. Each of
    * the first eight lines keeps only the trimmed text after its first colon; later lines are
    * returned untouched. Example: "City: Foo" becomes "Foo", while a line with no colon gives
    * indexOf -1 and so substring(0), the whole line trimmed.
    */
   private static String[] decryptLicense(InputStream paramInputStream, String paramString) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
	    byte[] arrayOfByte1 = new byte[IV_LENGTH];
	    paramInputStream.read(arrayOfByte1);
	    if (help) {
	      Log.d("Prowess SDK 1.1.9Setup", ">>> Decrypting");
	    }
	    Cipher localCipher = Cipher.getInstance("AES/CFB8/NoPadding");
	    // Mode 2 is Cipher.DECRYPT_MODE. CFB8 works byte by byte, so no padding is needed and the
	    // plaintext is as long as the ciphertext.
	    localCipher.init(2, new SecretKeySpec(paramString.getBytes(), "AES"), new IvParameterSpec(arrayOfByte1));
	    InputStream cipherStream = new CipherInputStream(paramInputStream, localCipher);
	    byte[] arrayOfByte2 = new byte[1024];
	    StringBuffer localStringBuffer = new StringBuffer();
	    while (true) {
	      int x = cipherStream.read(arrayOfByte2);
	      if (x < 0) {
	        break;
	      }
	      // Each chunk becomes a String on its own, using the platform default charset.
	      localStringBuffer.append(new String(arrayOfByte2, 0, x));
	    }
	    paramString = localStringBuffer.toString();
	    if (help) {
	      Log.d("Prowess SDK 1.1.9Setup", "Decoded Data : \n" + paramString);
	    }
	    // A trailing "\r" before each "\n" would stay on the line. Only the first eight lines are
	    // trimmed here, and verifyDevice trims each entry when it compares.
	    String[] lines = paramString.split("\n");
	    if (help) {
	      Log.d("Prowess SDK 1.1.9Setup", "Decoded Data Lines: " + lines.length);
	    }
	    for (int i = 0; i < lines.length; i++)
	    {
	      // The first eight lines are "label: value" pairs
	      if (i < 8) {
	        lines[i] = lines[i].substring(1 + lines[i].indexOf(":")).trim();
	      }
	      if (help) {
	        Log.d("Prowess SDK 1.1.9Setup", "Data i : " + (i + 1) + " : " + lines[i].trim());
	      }
	    }
	    if (help) {
	      Log.d("Prowess SDK 1.1.9Setup", ">>> Decrypting Over " + lines.length);
	    }
	    return lines;
	  }
   /**
    * Builds a title-less dialog in code. A black vertical layout inside a ScrollView holds the
    * image from the class resource "support", the text s aligned right, and s1 aligned left, both
    * in white medium text. After show, a DialogDismissThread is started with the dialog. An
    * IOException while loading the image only leaves the ImageView empty.
    */
   private void showInfoDialog(Context context, String s, String s1) {
	    Bitmap bitmap = null;
	    URL url = Setup.class.getResource("support");
	    Dialog dialog;
	    LinearLayout linearlayout;
	    ScrollView scrollview;
	    LinearLayout linearlayout1;
	    ImageView imageview;
	    LinearLayout linearlayout2;
	    TextView textview;
	    LinearLayout linearlayout3;
	    TextView textview1;
	    try {
	      InputStream inputstream = url.openStream();
	      bitmap = BitmapFactory.decodeStream(inputstream);
	      inputstream.close();
	    } catch (IOException ioexception) {
	      if (help) {
	        Log.i("Prowess SDK 1.1.9Setup", "Image 1 Error");
	      }
	      ioexception.printStackTrace();
	    }
	    dialog = new Dialog(context);
	    // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView, which
	    // comes last here.
	    dialog.requestWindowFeature(1);
	    linearlayout = new LinearLayout(context);
	    linearlayout.setOrientation(1);
	    // -1 is MATCH_PARENT and -2 WRAP_CONTENT; for gravity, 1 centres horizontally, 3 is left
	    // and 5 is right; orientation 1 is vertical and 0 horizontal.
	    linearlayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
	    linearlayout.setGravity(1);
	    linearlayout.setPadding(5, 5, 5, 5);
	    linearlayout.setBackgroundColor(0xff000000);
	    scrollview = new ScrollView(context);
	    scrollview.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
	    linearlayout1 = new LinearLayout(context);
	    linearlayout1.setOrientation(0);
	    linearlayout1.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
	    linearlayout1.setGravity(3);
	    imageview = new ImageView(context);
	    imageview.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
	    imageview.setImageBitmap(bitmap);
	    imageview.setScaleType(ImageView.ScaleType.FIT_XY);
	    linearlayout1.addView(imageview);
	    linearlayout.addView(linearlayout1);
	    linearlayout2 = new LinearLayout(context);
	    linearlayout2.setOrientation(0);
	    linearlayout2.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
	    linearlayout2.setGravity(5);
	    linearlayout2.setPadding(5, 5, 5, 5);
	    textview = new TextView(context);
	    textview.setText(s);
	    textview.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	    // -1 as a colour int is 0xFFFFFFFF, opaque white.
	    textview.setTextColor(-1);
	    linearlayout2.addView(textview);
	    linearlayout.addView(linearlayout2);
	    linearlayout3 = new LinearLayout(context);
	    linearlayout3.setOrientation(0);
	    linearlayout3.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
	    linearlayout3.setGravity(3);
	    linearlayout3.setPadding(5, 5, 5, 5);
	    textview1 = new TextView(context);
	    textview1.setTextColor(-1);
	    textview1.setText(s1);
	    textview1.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	    linearlayout3.addView(textview1);
	    linearlayout.addView(linearlayout3);
	    scrollview.addView(linearlayout);
	    dialog.setContentView(scrollview, new ViewGroup.LayoutParams(-1, -1));
	    dialog.show();
	    (new DialogDismissThread(this, dialog)).start();
	  }
   /**
    * Supplies the one-shot task that startFlushThread schedules flushDelay milliseconds after the
    * drain thread starts.
    */
   private TimerTask createFlushTask()
   {
     return new SetupInterruptTask(this);
   }
   /**
    * Parses the hex string and reads its second byte as a peripheral bitmask: 0x01 FPS, 0x02
    * primary smart card, 0x04 secondary, 0x08 GPS, 0x10 contactless, 0x20 SAM, 0x40 printer and
    * magnetic card, 0x80 both serial ports. It only sets flags true and clears none, except in the
    * catch, which clears all nine and returns false. Example: "8FC7" gives 0xC7 = 1100 0111,
    * enabling FPS, both smart cards, printer and serial ports, while GPS, contactless and SAM keep
    * their values.
    */
   private boolean activatePeripherals(String paramString) {
	    try {
	      if (help) {
	        Log.d("Prowess SDK 1.1.9Setup", "ActivatePeriphrals Input: " + paramString);
	      }
	      String str = "Enabled Periphrals : \n";
	      byte [] inputbytes = HexString.hexToBuffer(paramString);
	      // The byte is signed, but masking still tests each bit; for 0xFF, held as -1, the test
	      // -1 & 0x80 gives 0x80, which is nonzero.
	      byte d = inputbytes[1];
	      if ((d & 1) != 0) {
	        str = str + "FPS \n";
	        fpsEnabled = true;
	      }
	      if ((d & 2) != 0)
	      {
	        str = str + "Primary SmartCard \n";
	        primarySmartCardEnabled = true;
	      }
	      if ((d & 4) != 0)
	      {
	        str = str + "Secondary SmartCard \n";
	        secondarySmartCardEnabled = true;
	      }
	      if ((d & 8) != 0)
	      {
	        str = str + "GPS \n";
	        gpsEnabled = true;
	      }
	      if ((d & 0x10) != 0)
	      {
	        str = str + "ContactLess Card \n";
	        contactlessEnabled = true;
	      }
	      if ((d & 0x20) != 0)
	      {
	        str = str + "SAM Module \n";
	        samEnabled = true;
	      }
	      if ((d & 0x40) != 0)
	      {
	        str = str + "Printer and Magnetic Card \n";
	        printerMagEnabled = true;
	      }
	      if ((d & 0x80) != 0)
	      {
	        str = str + "Peripheral Serial Port 1 & 2 \n";
	        serialPort2Enabled = true;
	        serialPort1Enabled = true;
	      }
	      if (help) {
	        Log.d("Prowess SDK 1.1.9Setup", "Dev Peripherals Enabled: " + str);
	      }
	      return true;
	    }
	    catch (Exception localException)
	    {
	      gpsEnabled = false;
	      contactlessEnabled = false;
	      samEnabled = false;
	      serialPort2Enabled = false;
	      serialPort1Enabled = false;
	      secondarySmartCardEnabled = false;
	      primarySmartCardEnabled = false;
	      fpsEnabled = false;
	      printerMagEnabled = false;
	    }
	    return false;
   }
   /**
    * Starts the drain thread first and then a fresh Timer that runs the flush task once after
    * flushDelay, 300 ms by default. Exceptions are swallowed, leaving whatever part had started.
    */
   private void startFlushThread()
   {
     try
     {
       this.flushThread = new JunkFlushThread();
       this.flushThread.start();
       this.flushTimer = new Timer();
       this.flushTask = createFlushTask();
       this.flushTimer.schedule(this.flushTask, this.flushDelay);
     }
     catch (Exception localException) {}
   }
   /**
    * Blocks the caller, polling every 25 ms until flushDone becomes true. Nothing in this method
    * sets it, so the wait ends only when the drain thread's catch sets it or another path such as
    * the createFlushTask task or stopFlushThread does. Afterwards it stops the thread and timer
    * and pauses 10 ms before the caller sends its first command.
    */
   private void flushJunkData(InputStream paramInputStream) {
	    try {
	      this.flushStream = paramInputStream;
	      if (help) {
	        Log.i("Prowess SDK 1.1.9Setup", "FlushJunkData");
	      }
	      this.flushDone = false;
	      startFlushThread();
	      do {
	        SystemClock.sleep(25L);
	      } while (!this.flushDone);
	      stopFlushThread();
	      stopFlushThread();
	      SystemClock.sleep(10L);
	      if (help) {
	        Log.i("Prowess SDK 1.1.9Setup", "Junk Over ......!");
	      }
	    } catch (Exception localException) {
	      localException.printStackTrace();
	    }
   }
   /**
    * Interrupts the drain thread, cancels the flush timer, clears the references and sets
    * flushDone. If flushThread is already null the NullPointerException is swallowed at the first
    * step, so a repeated call changes nothing.
    */
   private void stopFlushThread()
   {
     try
     {
       this.flushThread.interrupt();
       this.flushThread = null;
       this.flushTimer.cancel();
       this.flushTask = null;
       this.flushTimer = null;
       this.flushThread = null;
       this.flushDone = true;
     }
     catch (Exception localException) {}
   }
   /**
    * Supplies the task that scheduleTimeout arms for one wait.
    */
   private TimerTask createTimeoutTask()
   {
     return new SetupTimeoutTask(this);
   }
   /**
    * Cancels the shared timer and clears it. With no timer armed the NullPointerException is
    * swallowed, so a second call does nothing.
    */
   final void cancelTimeout()
   {
     try
     {
       timeoutTimer.cancel();
       this.timeoutTask = null;
       timeoutTimer = null;
       if (help) {
         Log.d("Prowess SDK 1.1.9Setup", "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
       }
     }
     catch (Exception localException) {}
   }
   /**
    * Returns -3 (PARAM_ERROR) if either stream is null. Otherwise it stores the streams, sets
    * feature flags E to N, drains stale input and sends the printer mode frame with no reply
    * expected. It waits 500 ms, sends the reset frame expecting a reply, then settles 1500 ms. It
    * returns SUCCESS whether or not the reset reply arrived, because sendCommand reports failure
    * only by returning null.
    */
   private int resetDevice(OutputStream paramOutputStream, InputStream paramInputStream) {
	    if ((paramOutputStream == null) || (paramInputStream == null)) {
	      return -3;
	    }
	    try {
	      setInputStream(paramInputStream);
	      setOutputStream(paramOutputStream);
	      setFeatureFlagE(true);
	      flushJunkData(paramInputStream);
	      byte[] arrayOfByte = sendCommand(printerModeCommand, paramOutputStream, paramInputStream, false);
	      if ((arrayOfByte != null) && (help)) {
	        Log.d("Prowess SDK 1.1.9Setup", "Sending Printer Mode: " + HexString.bufferToHex(arrayOfByte));
	      }
	      SystemClock.sleep(500L);
	      arrayOfByte = sendCommand(resetCommand, paramOutputStream, paramInputStream, true);
	      if ((arrayOfByte != null) && (help)) {
	        Log.d("Prowess SDK 1.1.9Setup", "Reset Deivce : " + HexString.bufferToHex(arrayOfByte));
	      }
	      SystemClock.sleep(1500L);
	      setResetDone(true);
	      if (help) {
	        Log.d("Prowess SDK 1.1.9Setup", "Device MODE is Reset");
	      }
	      this.currentMode = DeviceMode.PRINTER_MAG_MODE;
	      return SUCCESS;
	    } catch (Exception localException) {
	      localException.printStackTrace();
	    }
	    return FAILURE;
	  }
   
   /**
    * Same start as resetDevice, but sends only the printer mode frame, then settles 1000 ms and
    * records PRINTER_MAG_MODE without any reset.
    */
   private int reinitializeStreams(OutputStream paramOutputStream, InputStream paramInputStream) {
	    if ((paramOutputStream == null) || (paramInputStream == null)) {
	      return -3;
	    }
	    try {
	      setInputStream(paramInputStream);
	      setOutputStream(paramOutputStream);
	      setFeatureFlagE(true);
	      flushJunkData(paramInputStream);
	      byte[] response = sendCommand(printerModeCommand, paramOutputStream, paramInputStream, false);
	      if ((response != null) && (help)) {
	        Log.d("Prowess SDK 1.1.9Setup", "Sending Printer Mode: " + HexString.bufferToHex(response));
	      }
	      SystemClock.sleep(1000L);
	     
	      this.currentMode = DeviceMode.PRINTER_MAG_MODE;
	      return SUCCESS;
	    } catch (Exception localException) {
	      localException.printStackTrace();
	    }
	    return FAILURE;
	  }

   /**
    * Probes for a live device. After the drain it sends the scrModeCommand bytes and needs a
    * reply: with none it returns -1 (FAILURE). With a reply it sends the printer mode frame, whose
    * reply is only logged, and records PRINTER_MAG_MODE.
    */
   private int probeDevice(OutputStream paramOutputStream, InputStream paramInputStream) {
	    if ((paramOutputStream == null) || (paramInputStream == null)) {
	      return -3;
	    }
	    try {
	      setInputStream(paramInputStream);
	      setOutputStream(paramOutputStream);
	      setFeatureFlagE(true);
	      
	      //Clear any junk characters before the first command is sent
	      flushJunkData(paramInputStream);
	      
	      if (help) {
	        Log.d("Prowess SDK 1.1.9Setup", "Sending SCR Mode: " + HexString.bufferToHex(scrModeCommand));
	      }
	      byte[] arrayOfByte2 = sendCommand(scrModeCommand, paramOutputStream, paramInputStream, true);
	      SystemClock.sleep(1000L);
	      if (arrayOfByte2 != null) {
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "Response SCR Mode: " + HexString.bufferToHex(arrayOfByte2));
	        }
	        byte[] prnResponse = sendCommand(printerModeCommand, paramOutputStream, paramInputStream, true);
	        if ((prnResponse != null) && (help)) {
	          Log.d("Prowess SDK 1.1.9Setup", "Response Prn Mode: " + HexString.bufferToHex(prnResponse));
	        }
	      }
	      else {
	        if (help) {
	          Log.e("Prowess SDK 1.1.9Setup", "Response SCR Mode Not Received ");
	        }
	        return -1;
	      }
	      this.currentMode = DeviceMode.PRINTER_MAG_MODE;
	      return SUCCESS;
	    } catch (Exception localException) {
	      localException.printStackTrace();
	    }
	    return FAILURE;
	  }
   
   
   boolean isLibraryLoaded() {
     return this.libraryLoaded;
   }
   boolean isActivationGranted()
   {
     return this.activationGranted;
   }
   boolean isPrinterMagEnabled()
   {
     return this.printerMagEnabled;
   }
   boolean isFpsEnabled()
   {
     return this.fpsEnabled;
   }
   /**
    * Switches the device to mode paramInt (1 to 8) and returns SUCCESS, MODE_NOT_ENABLED or
    * FAILURE. Input is drained first, even for requests that end early. Mode 1 checks the enable
    * flag before the current mode, while modes 2 to 8 return SUCCESS for the current mode before
    * checking the flag. After writing the frame it waits 2500 ms for FPS or 200 ms otherwise, arms
    * a 3000 ms timeout and reads up to 8192 bytes once data is available.
    */
   synchronized int changeMode(int paramInt, OutputStream paramOutputStream, InputStream paramInputStream)
   {
	    if (help) {
	      Log.d("Prowess SDK 1.1.9Setup", "iModeChange From " + this.currentMode.name());
	    }
	    if (help) {
	      // Indexes DeviceMode by ordinal, which matches paramInt only because INVALID_MODE holds
	      // ordinal 0.
	      Log.d("Prowess SDK 1.1.9Setup", "iModeChange to " + DeviceMode.values()[paramInt]);
	    }
	    byte[] command = null;
	    flushJunkData(paramInputStream);
	    byte[] arrayOfByte1 = { -118, -55, -110, 4, 95 }; //Printer
	    byte[] arrayOfByte2 = { -118, -55, -111, 4, 92  }; //FPS
	    byte[] arrayOfByte3 = { -118, -55, -109, 4, 94  }; //primarysc
	    byte[] arrayOfByte4 = { -118, -55, -108, 4, 89 }; //secondarysc
	    byte[] arrayOfByte5 = { -118, -55, -106, 4, 91 }; //SERIAL PORT 1
	    byte[] arrayOfByte6 = { -118, -55, -103, 4, 84 }; //SERIAL PORT 2
	    byte[] arrayOfByte7 = { -118, -55, -112, 4, 93  }; //SAM
	    byte[] arrayOfByte8 = { -118, -55, -104, 4, 85  }; //CLSCR
	    
	    switch (paramInt)
	    {
	    case 1: 
	      if (!isPrinterMagEnabled()) {
	        return MODE_NOT_ENABLED;
	      }
	      if (this.currentMode == DeviceMode.PRINTER_MAG_MODE) {
	        return SUCCESS;
	      }
	      command = arrayOfByte1;
	      break;
	    case 2: 
	      if (this.currentMode == DeviceMode.FPS_MODE) {
	        
	        return SUCCESS;
	      }
	      if (!isFpsEnabled())
	      {
	        return MODE_NOT_ENABLED;
	      }
	      command = arrayOfByte2;
	      break;
	    case 3: 
	      if (this.currentMode == DeviceMode.PRIMARY_SMARTCARD_MODE) {
	        return SUCCESS;
	      }
	      if (!isPrimarySmartCardEnabled())
	      {
	        return MODE_NOT_ENABLED;
	      }
	      command = arrayOfByte3;
	      break;
	    case 4: 
	      if (this.currentMode == DeviceMode.SECONDARY_SMARTCARD_MODE) {
	        
	        return SUCCESS;
	      }
	      if (!isSecondarySmartCardEnabled())
	      {
	        return MODE_NOT_ENABLED;
	      }
	      command = arrayOfByte4;
	      break;
	    case 5:
	      if (this.currentMode == DeviceMode.SERIAL_PORT_1_MODE) {
	        
	        return SUCCESS;
	      }
	      if (!isSerialPort1Enabled())
	      {
	        return MODE_NOT_ENABLED;
	      }
	      command = arrayOfByte5;
	      break;
	    case 6: 
	      if (this.currentMode == DeviceMode.SERIAL_PORT_2_MODE) {
	        return SUCCESS;
	      }
	      if (!isSerialPort2Enabled())
	      {
	        return MODE_NOT_ENABLED;
	      }
	      command = arrayOfByte6;
	      break;
	    case 7: 
	      if (this.currentMode == DeviceMode.CLSCR_MODE) {
	        return SUCCESS;
	      }
	      if (!isContactlessEnabled())
	      {
	        return MODE_NOT_ENABLED;
	      }
	      command =  arrayOfByte8;
	      break;
	    case 8: 
	      if (this.currentMode == DeviceMode.SAM_MODE) {
	        return SUCCESS;
	      }
	      if (!isSamEnabled())
	      {
	        return MODE_NOT_ENABLED;
	      }
	      command =  arrayOfByte7;
	      break;
	    default: 
	      return FAILURE;
	    }
	    
	    byte[] arrayOfByte14 = new byte[8192];
	    int i = 0;
	    try
	    {
	      // The timeout is armed only after the fixed pause further down, so for FPS the total
	      // wait can reach about 2.5 s plus 3 s.
	      responseTimedOut = false;
	      paramOutputStream.flush();
	      SystemClock.sleep(20L);
	      if (help) {
	        Log.d("Prowess SDK 1.1.9Setup", "Mode change  command: " + HexString.bufferToHex(command));
	      }
	      paramOutputStream.write(command);
	      synchronized (paramInputStream)
	      {
	        if (paramInt == 2) {
	          SystemClock.sleep(2500L);
	        } else {
	          SystemClock.sleep(200L);
	        }
	        scheduleTimeout(3000L);
	        do
	        {
	          if (responseTimedOut)
	          {
	            cancelTimeout();
	            if (help) {
	              Log.d("Prowess SDK 1.1.9Setup", "Mode Change No Response ");
	            }
	            // A silent device is taken as success for the printer mode only, and currentMode
	            // is set as if it had acknowledged. Every other mode fails on timeout and keeps
	            // its previous currentMode.
	            if (paramInt == 1) {
	              this.currentMode = DeviceMode.PRINTER_MAG_MODE;
	              if (help) {
	                Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 1 " + this.currentMode);
	              }
	              return SUCCESS;
	            }
	            return FAILURE;
	          }
	        }
	        while (paramInputStream.available() <= 0);
	        cancelTimeout();
	        i = paramInputStream.read(arrayOfByte14);
	        if ((help) && (i > 0)) {
	          Log.d("Prowess SDK 1.1.9Setup", "Mode change resp: " + HexString.bufferToHex(arrayOfByte14, 0, i));
	        }
	      }
	    }
	    catch (IOException localIOException)
	    {
	      localIOException.printStackTrace();
	      if (help) {
	        Log.e("Prowess SDK 1.1.9Setup", "Mode change Exception is Generated.....!");
	      }
	      return FAILURE;
	    }
	    boolean outcome = false;
	    // Serial port modes acknowledge in the first byte, the others in the last
	    if ((paramInt == 5) || (paramInt == 6))
	    {
	      // Byte.MIN_VALUE is the byte 0x80. Example: for mode 5 a reply whose first byte is 0x80
	      // succeeds; for mode 3 the last of the i bytes read must be 0x80.
	      if ((arrayOfByte14[0] == Byte.MIN_VALUE))
	        outcome = true;
	    }
	    else
	    {
	        if ((arrayOfByte14[(i - 1)] == Byte.MIN_VALUE))
	          outcome = true;
	      }
	    // currentMode changes only on an acknowledged switch. Modes 3 and 4 also set flagI and
	    // flagJ in opposite ways, so exactly one of them marks the active smart card slot.
	    if (outcome)
	    {
	      switch (paramInt)
	      {
	      case 1: 
	        this.currentMode = DeviceMode.PRINTER_MAG_MODE;
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 1 " + this.currentMode);
	        }
	        break;
	      case 2: 
	        this.currentMode = DeviceMode.FPS_MODE;
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 2 " + this.currentMode);
	        }
	        break;
	      case 3: 
	        this.currentMode = DeviceMode.PRIMARY_SMARTCARD_MODE;
	        this.flagI = true;
	        this.flagJ = false;
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 3 " + this.currentMode);
	        }
	        break;
	      case 4: 
	        this.currentMode = DeviceMode.SECONDARY_SMARTCARD_MODE;
	        this.flagI = false;
	        this.flagJ = true;
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 4 " + this.currentMode);
	        }
	        break;
	      case 5: 
	        this.currentMode = DeviceMode.SERIAL_PORT_1_MODE;
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 5 " + this.currentMode);
	        }
	        break;
	      case 6: 
	        this.currentMode = DeviceMode.SERIAL_PORT_2_MODE;
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 6 " + this.currentMode);
	        }
	        break;
	      case 7: 
	        this.currentMode = DeviceMode.CLSCR_MODE;
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 8 " + this.currentMode);
	        }
	        break;
	      case 8: 
	        this.currentMode = DeviceMode.SAM_MODE;
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup", "check current mode command: 7 " + this.currentMode);
	        }
	        break;
	      default:
	        break;
	      }
	      
	      return SUCCESS;
	    }
	    if (help) {
	      Log.e("Prowess SDK 1.1.9Setup", "Mode change Fail");
	    }
	    return FAILURE;
   }

   
   /**
    * Returns SUCCESS at once once initialized is true, which activation already sets for demo and
    * full licenses, so only Device_List licenses reach the query. Null streams give FAILURE, and a
    * failed switch to printer mode gives MODE_NOT_ENABLED whatever the cause. It writes the query
    * frame, waits 1 s, reads once into 30 bytes and takes bytes 3 to 22 as text. The text after
    * the first colon is the name, which must equal a trimmed deviceList entry.
    */
   synchronized int verifyDevice(String paramName, OutputStream paramOutputStream, InputStream paramInputStream)
   {
	    String deviceName = "";
	    if (isInitialized()) {
	      return SUCCESS;
	    }
	    if ((paramInputStream == null) || (paramOutputStream == null)) {
	      return FAILURE;
	    }
	    this.responseStream = paramInputStream;

	    byte[] response = new byte[30];
	    if (getModeIndex() != 1) {
	      int i = changeMode(1, paramOutputStream, paramInputStream);
	      if (i != SUCCESS)
	        return MODE_NOT_ENABLED;
	    }
	    byte[] arrayOfByte2 = { -118, -51, -103, 4 }; //Device
	    deviceName = "";
	    try
	    {
	      paramOutputStream.flush();
	      SystemClock.sleep(100L);
	      paramOutputStream.write(arrayOfByte2);
	      SystemClock.sleep(1000L);
	      int k = 0;
	      synchronized (paramInputStream)
	      {
	        k = paramInputStream.read(response);
	      }
	      if (help)
	      {
	        Log.d(TAG, "Response 1 is " + HexString.bufferToHex(response, 0, k));
	      }
	      byte[] newresponse = new byte[30];
	      // The copy always takes 20 bytes from offset 3, whatever k was. The unused tail of
	      // newresponse stays zero, and String.trim removes those zero chars because it strips
	      // every char at or below space.
	      System.arraycopy(response, 3, newresponse, 0, 20);
	      if (help)
	      {
	        Log.d(TAG, "Response 2 is " + HexString.bufferToHex(newresponse));
	      }
	      deviceName = new String(newresponse);
	      if (help)
	      {
	        Log.d(TAG, "Response 3 is " + deviceName.trim());
	      }
	      deviceName = deviceName.trim();
	      
	      // Example: text "ID:ABC123" gives i1 = 2 and name "ABC123". With no colon i1 is -1, and
	      // substring(0) keeps the whole trimmed text.
	      int i1 = deviceName.indexOf(":");

	      deviceName = deviceName.substring(i1 + 1);
	    }
	    catch (IOException localIOException)
	    {
	      if (help) {
	        Log.d(TAG, "Exception Generated...!");
	      }
	      localIOException.printStackTrace();
	      return FAILURE;
	    }
	    String[] arrayOfString = this.deviceList;

	    if (help) {
	      Log.d(TAG, ">>>> The device is : " + deviceName);
	    }
	    boolean bl = false;
	    // deviceList holds every license line, header lines included, so any line equal to the
	    // reported name verifies the device.
	    for (int y = 0; y < arrayOfString.length; y++) {
	      if (deviceName.equals(arrayOfString[y].trim()))
	      {
	        bl = true;
	        setInitialized(true);
	        if (help) {
	          Log.d(TAG, "The impress device " + arrayOfString[y] + " is verified");
	        }
	        break;
	      }
	    }
	    if (bl)
	    {
	      if (help) {
	        Log.d(TAG, "The impress device " + deviceName + " is verified");
	      }
	      setInitialized(true);
	      return SUCCESS;
	    }
	    if (help) {
	      Log.d(TAG, "The impress device " + deviceName + " is NOT verified");
	    }
	    return FAILURE;
   }
 
   void setLicenseMode(LicenseMode licenseMode)
   {
     this.licenseMode = licenseMode;
   }
   void setOutputStream(OutputStream outputStream)
   {
     this.outputStream = outputStream;
   }
   boolean isFeatureFlagH()
   {
     return this.featureFlagH;
   }
   boolean isFeatureFlagL()
   {
     return this.featureFlagL;
   }
   boolean isFeatureFlagI()
   {
     return this.featureFlagI;
   }
   boolean isFeatureFlagJ()
   {
     return this.featureFlagJ;
   }
   boolean isFeatureFlagK()
   {
     return this.featureFlagK;
   }
   boolean isPrimarySmartCardEnabled()
   {
     return this.primarySmartCardEnabled;
   }
   boolean isSecondarySmartCardEnabled()
   {
     return this.secondarySmartCardEnabled;
   }
   boolean isSerialPort1Enabled()
   {
     return this.serialPort1Enabled;
   }
   boolean isSerialPort2Enabled()
   {
     return this.serialPort2Enabled;
   }
   boolean isSamEnabled()
   {
     return this.samEnabled;
   }
   boolean isContactlessEnabled()
   {
     return this.contactlessEnabled;
   }
   boolean isGpsEnabled()
   {
     return this.gpsEnabled;
   }
   boolean isFlagG()
   {
     return this.flagG;
   }
   boolean isFlagH()
   {
     return this.flagH;
   }
   boolean isFlagI()
   {
     return this.flagI;
   }
   boolean isFlagJ()
   {
     return this.flagJ;
   }
   /**
    * Maps currentMode to the same numbers changeMode accepts, and to -25 (INVALID_MODE_INDEX) for
    * INVALID_MODE. verifyDevice uses it to skip a needless switch to printer mode.
    */
   int getModeIndex()
   {
     switch (this.currentMode)
     {
     default: 
       return -25;
     case PRINTER_MAG_MODE: 
       return 1;
     case FPS_MODE: 
       return 2;
     case PRIMARY_SMARTCARD_MODE: 
       return 3;
     case CLSCR_MODE: 
       return 7;
     case SECONDARY_SMARTCARD_MODE: 
       return 4;
     case SAM_MODE: 
       return 8;
     case SERIAL_PORT_1_MODE: 
       return 5;
     case SERIAL_PORT_2_MODE: 
       return 6;
     }
   }
   
   boolean isResetDone()
   {
     return this.resetDone;
   }
   boolean isInitialized()
   {
     return this.initialized;
   }
   LicenseMode getLicenseMode()
   {
     return this.licenseMode;
   }

   InputStream getInputStream()
   {
     return this.inputStream;
   }
   OutputStream getOutputStream()
   {
     return this.outputStream;
   }
   boolean isFeatureFlagA()
   {
     return this.featureFlagA;
   }
   boolean isFeatureFlagB()
   {
     return this.featureFlagB;
   }
   boolean isFeatureFlagC()
   {
     return this.featureFlagC;
   }
   boolean isFeatureFlagD()
   {
     return this.featureFlagD;
   }
   boolean isFeatureFlagE()
   {
     return this.featureFlagE;
   }
   boolean isFeatureFlagM()
   {
     return this.featureFlagM;
   }
   boolean isFeatureFlagN()
   {
     return this.featureFlagN;
   }
   boolean isFeatureFlagF()
   {
     return this.featureFlagF;
   }
   boolean isFeatureFlagG()
   {
     return this.featureFlagG;
   }

   /**
    * Opens the raw resource with this id and passes the stream to the main activation method.
    * Because of this extra frame, the onCreate check there also looks one frame deeper.
    */
   public boolean blActivateLibrary(Context paramContext, int paramInt) {
	    return blActivateLibrary(paramContext, paramContext.getResources().openRawResource(paramInt));
	  }
   public boolean blActivateLibrary(Context context, InputStream libraryStream) {
	    this.context = context;
	    if (this.libraryReady) {
	      return true;
	    }
	    try {
		    StackTraceElement[] arrayOfStackTraceElement = Thread.currentThread().getStackTrace();
		    int i = 3;
		    // Frames 0 to 2 belong to the stack walk itself and this method, so frame 3 is the
		    // direct caller. Frame 4 covers a call through the resource-id overload.
		    if (!arrayOfStackTraceElement[i].getMethodName().contains("onCreate"))
		    {
		      i = 4;
		      if (!arrayOfStackTraceElement[i].getMethodName().contains("onCreate")) {
		        Log.e(TAG, "Not in onCreate Method, Library is not Activated");
		        return false;
		      }
		    }
		    if (help) {
		      Log.d(TAG, "onCreate Method Verified");
		    }
	    			BufferedInputStream libraryBuffer = new BufferedInputStream(libraryStream);
				
				File externalStorage = Environment.getExternalStorageDirectory();
				
				// A license file on external storage takes precedence over the given stream
				try {
		if (help)Log.e("Prowess SDK 1.1.9Setup","Location : "+externalStorage+"/Prowess/ExtLicense");
		
					FileInputStream External_Lic = new FileInputStream(externalStorage+"/Prowess/ExtLicense");
					
					libraryBuffer = new BufferedInputStream(External_Lic);
					if (help)Log.e("Prowess SDK 1.1.9Setup","<<<<<<<<<<External License Detected>>>>>>>>>>>");
				} catch (FileNotFoundException e) {
		if (help)Log.e("Prowess SDK 1.1.9Setup","<<<<<<<<<<External License Not Present>>>>>>>>>>>");
				}				
	    	      
	      
			String[] lines;
			String[] array;
			
				if (help)Log.d("Prowess SDK 1.1.9Setup","Enq/Deq Just Started....!");
			// A wrong key, a short stream or bad data can throw here or later in this block, and
			// every such exception reaches the final catch, which sets the demo state.
			lines = decryptLicense(libraryBuffer, licenseKey);
			array = this.deviceList = lines;
			
			if (help)Log.d("Prowess SDK 1.1.9Setup","Setup 0 Library: " + array[0]);
			if (help)Log.d("Prowess SDK 1.1.9Setup","Setup 1 Cutomer Name: " + array[1]);
			if (help)Log.d("Prowess SDK 1.1.9Setup","Setup 2 Customer Address: " + array[2]);
			if (help)Log.d("Prowess SDK 1.1.9Setup","Setup 3 Customer City: " + array[3]);
			if (help)Log.d("Prowess SDK 1.1.9Setup","Setup 4 Status Alert Box: " + array[4]);
			if (help)Log.d("Prowess SDK 1.1.9Setup","Setup 5 Demo/Full Versoin: " + array[5]);
			if (help)Log.d("Prowess SDK 1.1.9Setup","Setup 6 Peripherals: " + array[6]);
			if (help)Log.d("Prowess SDK 1.1.9Setup","Setup 7 Version: " + array[7]+"\n");
		

	      boolean needinfo = true;
	      if (array[0].equals("Prowess_Licence"))
	      {
	    	  if (help) {
	    	    System.out.println("Proper Library" );
	    	  }
	          // Reaching this line needs at least five license lines and the next check at least
	          // six. A license with the right marker but fewer lines throws
	          // ArrayIndexOutOfBoundsException and ends in the final catch.
	          needinfo = !array[4].equals("Dont_Disp_AlertBox");
	    	  
	        boolean isDemoVersion = false;
	        // Demo licenses set initialized at once, so verifyDevice returns SUCCESS without
	        // asking the device for its name.
	        if (array[5].equals("Demo_Version"))
	        {
	          setLicenseMode(LicenseMode.DEMO_MODE);
	          setInitialized(true);
	          isDemoVersion = true;
	        }
	        
	        String str1 = "";
	        boolean isFulVersion = false;
	        // All three types count as full. Validity sets neither licenseMode nor initialized
	        // here, so it keeps the constructor's DEMO_MODE and initialized stays false, meaning
	        // verifyDevice will query the device.
	        if ((array[5].equals("Full_Version")) || (array[5].equals("Device_List")) || array[5].equals("Validity"))
	        {
	          if (array[5].equals("Full_Version"))
	          {
	            setLicenseMode(LicenseMode.FULL_VERSION);
	            setInitialized(true);
	          }
	          
	          
	          else if (array[5].equals("Device_List"))
	          {
	            // initialized stays false, so verifyDevice must match the device's reported name
	            // before it reports SUCCESS. Device names start at index 9, after the eight label
	            // lines and one untouched line, and are only logged here.
	            setLicenseMode(LicenseMode.DEVICE_LIST);
	            setInitialized(false);
	            String str4 = "Prowess SDK is Licensed to ";
	            String str2 = "";
	            
	            str4 = str4 + array[1] + " " + array[3];
	            if (!str4.contains("Acme")) {
	              str4 = str4 + " Issued by Acme Instruments Co. Springfield";
	            }
	            str2 = str2 + "\nLicensed to connect with below devices\n\n";
	            for (int w = 9; w < array.length; w++) {
	              str2 = str2 + array[w].trim() + "\n";
	            }
	            Log.i("Prowess SDK 1.1.9Setup", str4);
	            Log.i("Prowess SDK 1.1.9Setup", str2);
	          }
	          isFulVersion = true;
	        }
	        // Every recognised license enables all nine peripheral flags, because both bytes of
	        // "FFFF" have every bit set. If parsing fails, the library is marked loaded but not
	        // activated, and false is returned.
	        if (!activatePeripherals("FFFF"))
	        {
	          setLibraryLoaded(true);
	          setActivationGranted(false);
	          return false;	
	        }
	        // The dialog text depends on the type: demo gives the header plus the demo message, a
	        // type that is neither demo nor full gives the illegal message alone, and full gives
	        // just the header line. For Device_List the dialog body is str1, the header line set
	        // just above.
	        if (needinfo)
	        {
	          String str5 = array[1];
	          String str3 = array[3];
	          if (help) {
	            Log.d("Prowess SDK 1.1.9Setup","Setup Show Aleart Box");
	            Log.d("Prowess SDK 1.1.9Setup","Setup Name: " + str5);
	            Log.d("Prowess SDK 1.1.9Setup","Setup City: " + str3);
	          }
	          String str6 = "Acme Instruments Co. \n";
	          if (isDemoVersion) {
	            str6 = str6 + "This License is a Demo Version of Prowess SDK\nPartially Activated";
	          } else if (!isFulVersion) {
	            str6 = "This is an Illegal Version of Prowess SDK and is Inactivated";
	          }
	          if (help) {
	            Log.d("Prowess SDK 1.1.9Setup",">>>>>>>>>>>>>>> Msg Preparation ????");
	          }
	          if (isFulVersion) {
	            if (help) {
	              Log.d("Prowess SDK 1.1.9Setup",">>>>>>>>>>>>>>> In Full mode");
	            }
	            if (array[5].equals("Device_List")) {
	              setLicenseMode(LicenseMode.DEVICE_LIST);
	              
	              if (help) {
	                Log.d("Prowess SDK 1.1.9Setup", ">>>>>>>>>>>>>>> Type Device_List ");
	              }
	              str1 = "Acme Instruments Co. \n";
	              String str7 = "";
	              int i3;
	              
	              str7 = str7 + "\nLicensed to connect with below devices\n\n";
	              
	              for (i3 = 9; i3 < array.length; i3++) {
	                str7 = str7 + array[i3].trim() + "\n";
	              }
	              
	            } 
	          }
	          
	          if (getLicenseMode() == LicenseMode.DEVICE_LIST) {
	            showInfoDialog(context, "Version: 1.1.9", str1);
	          } else {
	            showInfoDialog(context, "Version: 1.1.9", str6);
	            Log.i("Prowess SDK 1.1.9Setup", str6);
	          }
	          str1 = str6;
	        }
	        // A demo license sets no activation grant but carries on to the end and returns true.
	        // The public i* methods will then return -51, and later activation calls return true
	        // at once because libraryReady is set.
	        if ((isDemoVersion) && (!isFulVersion)) {
	          if (help) {
	            Log.d("Prowess SDK 1.1.9Setup","Setup Running in Demo Mode " + str1);
	          }
	          setLicenseMode(LicenseMode.DEMO_MODE);
	          setInitialized(true);
	          setLibraryLoaded(true);
	          setActivationGranted(false);
	          if (help) {
	            Log.d("Prowess SDK 1.1.9Setup","Setup Hi.demo......... " + libraryLoaded);
	          }
	        }
	        else if ((!isFulVersion) && (!isDemoVersion)) {
	          setLibraryLoaded(true);
	          setLicenseMode(LicenseMode.DEMO_MODE);
	          setInitialized(true);
	          setActivationGranted(false);
	          if (help) {
	            Log.d("Prowess SDK 1.1.9Setup","Setup Improper Library1");
	          }
	          return false;
	        }
	        if (isFulVersion) {
	          if (help) {
	            Log.d("Prowess SDK 1.1.9Setup", "Setup Running in Full Mode " + str1);
	          }
	          setActivationGranted(true);
	          setLibraryLoaded(true);
	          
	          if (help) {
	            Log.d("Prowess SDK 1.1.9Setup", "Setup Hi.full......... " + activationGranted);
	          }
	        }
	        // Recognised licenses start in printer mode, and libraryReady makes later calls return
	        // true without re-reading.
	        this.currentMode = DeviceMode.PRINTER_MAG_MODE;
	        this.libraryReady = true;
	      }
	      else 
	      {
	        // A wrong marker, for example from a wrong key or corrupt data, gives the demo state
	        // and an alert, and returns false with libraryReady still false.
	        if (help) {
	          Log.d("Prowess SDK 1.1.9Setup","Setup Improper License String");
	        }
	        setLibraryLoaded(true);
	        setActivationGranted(false);
	        setLicenseMode(LicenseMode.DEMO_MODE);
	        setInitialized(true);

	        showAlert(context,"Prowess SDK",DEMO_LIBRARY_MESSAGE);
	        return false;
	      }
	    
	    }
	    catch (Exception localException) {
	      // Any exception gives the demo state. Unlike the other failure paths, it enables the
	      // peripheral flags for bitmask 0xC7 (FPS, both smart cards, printer and serial ports),
	      // then shows the alert and returns false.
	      setLibraryLoaded(true);
	      setActivationGranted(false);
	      setLicenseMode(LicenseMode.DEMO_MODE);
	      activatePeripherals("8FC7");
	      setInitialized(true);
	      showAlert(context,"Prowess SDK",DEMO_LIBRARY_MESSAGE);
	      if (help) {
	        Log.d("Prowess SDK 1.1.9Setup", "Setup Activation Exception");
	        localException.printStackTrace();
	      }
	      return false;
	    }
	    return true;
	  }
   void setInputStream(InputStream paramInputStream)
   {
     this.inputStream = paramInputStream;
   }
   void setLibraryLoaded(boolean libraryLoaded)
   {
     this.libraryLoaded = libraryLoaded;
   }
   void setActivationGranted(boolean activationGranted)
   {
     this.activationGranted = activationGranted;
   }
   void setFlagG(boolean flagG)
   {
     this.flagG = flagG;
   }
   void setFlagH(boolean flagH)
   {
     this.flagH = flagH;
   }
   void setFlagI(boolean flagI)
   {
     this.flagI = flagI;
   }

   /**
    * Gated by activation: -50 before the library is marked loaded, -51 without an activation
    * grant, otherwise the result of probeDevice.
    */
   public int iIsDeviceConnected(OutputStream paramOutputStream, InputStream paramInputStream)
   {
     if (help) {
       Log.d(TAG, "iReInitializeStreams");
     }
     if (!isLibraryLoaded())
     {
       return -50;
     }
     if (!isActivationGranted())
     {
       return -51;
     }
     return probeDevice(paramOutputStream, paramInputStream);
   }
   
   /**
    * Same gates as iIsDeviceConnected, then reinitializeStreams, which reattaches the streams and
    * sets printer mode without a reset.
    */
   public int iReInitializeStreams(OutputStream paramOutputStream, InputStream paramInputStream)
   {
     if (help) {
       Log.d(TAG, "iReInitializeStreams");
     }
     if (!isLibraryLoaded())
     {
       return -50;
     }
     if (!isActivationGranted())
     {
       return -51;
     }
     return reinitializeStreams(paramOutputStream, paramInputStream);
   }

   
   /**
    * Same gates, then the full reset sequence of resetDevice.
    */
   public int iResetDevice(OutputStream paramOutputStream, InputStream paramInputStream)
   {
     if (help) {
       Log.d(TAG, "iResetDevice");
     }
     if (!isLibraryLoaded())
     {
       return -50;
     }
     if (!isActivationGranted())
     {
       return -51;
     }
     return resetDevice(paramOutputStream, paramInputStream);
   }
   /**
    * True only after a full-type license was activated; demo and illegal outcomes leave it false.
    */
   public boolean isLibActivated()
   {
     return isActivationGranted();
   }
   void setFlagJ(boolean flagJ)
   {
     this.flagJ = flagJ;
   }
   void setResetDone(boolean resetDone)
   {
     this.resetDone = resetDone;
   }
   void setInitialized(boolean initialized)
   {
     this.initialized = initialized;
   }
   void setFeatureFlagA(boolean FeatureFlagA)
   {
     this.featureFlagA = FeatureFlagA;
   }
   void setFeatureFlagB(boolean FeatureFlagB)
   {
     this.featureFlagB = FeatureFlagB;
   }
   /**
    * Runs once per instance, since resetDone stays true after the first run. It repeats
    * resetDevice's frame sequence and delays on the given streams, without gate checks, stream
    * storage or a drain, and returns nothing even if the reset reply is missing.
    */
   void resetPrinter(OutputStream outputStream, InputStream inputStream) {
     if (isResetDone()) {
       return;
     }
     if (help) {
       Log.d(TAG, "Resetting");
     }
     byte[] result = sendCommand(printerModeCommand, outputStream, inputStream, false);
     if ((result != null) && (help)) {
       Log.d(TAG, "Printer Mode: " + HexString.bufferToHex(result));
     }
     SystemClock.sleep(500L);
     result = sendCommand(resetCommand, outputStream, inputStream, true);
     if ((result != null) && (help)) {
       Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(result));
     }
     SystemClock.sleep(1500L);
     setResetDone(true);
     if (help) {
       Log.d(TAG, "Device is Reset");
     }
     this.currentMode = DeviceMode.PRINTER_MAG_MODE;
   }
   void setFeatureFlagC(boolean FeatureFlagC)
   {
     this.featureFlagC = FeatureFlagC;
   }
   void setFeatureFlagD(boolean FeatureFlagD)
   {
     this.featureFlagD = FeatureFlagD;
   }
   /**
    * Passing true also sets F to N. Passing false clears only E and leaves the others as they are.
    */
   void setFeatureFlagE(boolean FeatureFlagE)
   {
     this.featureFlagE = FeatureFlagE;
     if (FeatureFlagE)
     {
       this.featureFlagF = true;
       this.featureFlagG = true;
       this.featureFlagH = true;
       this.featureFlagI = true;
       this.featureFlagJ = true;
       this.featureFlagK = true;
       this.featureFlagL = true;
       this.featureFlagM = true;
       this.featureFlagN = true;
     }
   }
   void setFeatureFlagM(boolean FeatureFlagM)
   {
     this.featureFlagM = FeatureFlagM;
   }
   void setFeatureFlagN(boolean FeatureFlagN)
   {
     this.featureFlagN = FeatureFlagN;
   }
   void setFeatureFlagF(boolean FeatureFlagF)
   {
     this.featureFlagF = FeatureFlagF;
   }
   void setFeatureFlagG(boolean FeatureFlagG)
   {
     this.featureFlagG = FeatureFlagG;
   }
   void setFeatureFlagH(boolean FeatureFlagH)
   {
     this.featureFlagH = FeatureFlagH;
   }
   void setFeatureFlagL(boolean FeatureFlagL)
   {
     this.featureFlagL = FeatureFlagL;
   }
   void setFeatureFlagI(boolean FeatureFlagI)
   {
     this.featureFlagI = FeatureFlagI;
   }
   void setFeatureFlagJ(boolean FeatureFlagJ)
   {
     this.featureFlagJ = FeatureFlagJ;
   }
   void setFeatureFlagK(boolean FeatureFlagK)
   {
     this.featureFlagK = FeatureFlagK;
   }

   /**
    * The ordinals, INVALID_MODE 0 up to SAM_MODE 8, equal the mode numbers changeMode accepts. Its
    * log line depends on this order.
    */
   static enum DeviceMode
   {
     INVALID_MODE,  PRINTER_MAG_MODE,  FPS_MODE,  PRIMARY_SMARTCARD_MODE,  SECONDARY_SMARTCARD_MODE,  SERIAL_PORT_1_MODE,  SERIAL_PORT_2_MODE,  CLSCR_MODE,  SAM_MODE;
     
     private DeviceMode() {}
   }
   
   /**
    * blActivateLibrary sets it from the license-type line; the constructor starts it at DEMO_MODE.
    */
   enum LicenseMode
	  {
	    DEMO_MODE,  FULL_VERSION,   DEVICE_LIST,    VALIDITY;
	    
	    private LicenseMode()
	    {
	    }
	  }
   
   // Drains unsolicited bytes from the stream until the flush timer or an interrupt stops it
   class JunkFlushThread extends Thread
   {
     private JunkFlushThread() {}
     
     /**
      * Each pass checks available() under the stream's lock, sleeps 25 ms, then reads and discards
      * exactly that many bytes if the flush is not done. SystemClock.sleep does not throw on
      * interrupt, so the loop ends only when flushDone is seen or a stream call throws. The catch
      * sets flushDone, which releases the wait in flushJunkData.
      */
     @Override
     public void run() {
       try {
         boolean flag = true;
         do {
           int j;
           synchronized (flushStream) {
        	 j = flushStream.available();
           }
           SystemClock.sleep(25L);
          
           if ((j != 0) || (flushDone)) {
             if (flushDone)
               break;
             if ((j > 0) && (!flushDone)) {
               byte[] arrayOfByte = new byte[j];
               int i = 0;
               synchronized (flushStream) {
            	 i = flushStream.read(arrayOfByte);
               }
               if (help) {
                 Log.i(TAG, "Something Junk is Available.......: " + j + ", and read: " + i);
               }
             }
             SystemClock.sleep(15L);
           }
         }
         while (flag);
       } catch (Exception localException) {
         if (help) {
           Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
         }
         flushDone = true;
         localException.printStackTrace();
       }
       super.run();
     }
   }
   
   /**
    * Loading the class turns debug logging off and clears any pending timeout flag.
    */
   static 
   {
     help = false;
     responseTimedOut = false;
   }
}
