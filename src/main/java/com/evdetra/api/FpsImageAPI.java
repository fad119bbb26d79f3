/*
 * Converts 8-bit grayscale images, stored as a 12-byte header followed by one byte per pixel, into
 * and out of WSQ (through WsqEncoder and WsqDecoder), an 8-bit palette BMP, a 24-bit BMP built
 * from an Android Bitmap, and a record with a fixed byte header. It also decodes a band-split,
 * arithmetic-coded format. bGetUncompressedRawData reads the sizes from the header and calls
 * decodeCompressedImage, which runs decodeWsqFrame. That method calls initTables, then
 * readFrequencyTable and arithmeticDecode once per pass, then writeYccToRgb, then releaseTables.
 * The tables and counters those helpers use are static fields shared by every call. Several
 * conversions handle only 256 x 400 images.
 */
package com.evdetra.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class FpsImageAPI {

	private static final String TAG = "Prowess SDK 1.1.9" + FpsImageAPI.class.getSimpleName();

	/**
	 * After readFrequencyTable, freqTable[s] holds the cumulative upper bound of symbol s and
	 * cumFreqTable[s] its lower bound, while totalFreq holds the sum of all 256 frequencies. All
	 * three are static and are replaced by initTables, so two decodes running at once would
	 * overwrite each other's tables.
	 */
	private static int freqTable[];
	private static int cumFreqTable[];
	private static int totalFreq;

	/**
	 * These are the bounds of the 16-bit coding interval used by arithmeticDecode: 0xFFFF is the
	 * top, and the quarter, half and three-quarter points drive its renormalization cases.
	 */
	private static final int RANGE_MAX = 65535;
	private static final int RANGE_QUARTER = 16384;
	private static final int RANGE_HALF = 32768;
	private static final int RANGE_THREE_QUARTER = 49152;

	/**
	 * Counts arithmeticDecode calls since the last reset. A count of 2 switches that method to a
	 * fixed output start offset.
	 */
	private static int resetCounter;
	private static int decodeLevel = 5;
	/**
	 * decodeWsqFrame and its helpers return these negative codes, and decodeCompressedImage maps
	 * them onto ERR_INVALID_ARGS, ERR_PASSTHROUGH or ERR_GENERIC.
	 */
	private static final int ERR_NULL_INPUT = -691;
	private static final int ERR_BAD_HEADER = -692;
	
	private static final int ERR_PASSTHROUGH = -6;
	private static final int ERR_INVALID_ARGS = -5;
	private static final int ERR_CORRUPT_DATA = -376;
	private static final int ERR_OVERRUN = -690;
	private static final int ERR_PASSTHROUGH_ALT = -6;
	private static final int ERR_GENERIC = -1;
	
	
	private static final int RESULT_OK = 0;
	
	/**
	 * A copy of Setup.help taken when the class is initialized. When it is false, all debug
	 * logging below is skipped, but Log.e error messages that are not guarded still print.
	 */
	private static final boolean help=Setup.help;



	/**
	 * Decodes one frame from input into original, one byte per pixel. It returns 0 on success or a
	 * negative code. The first two bytes give the pass count and a scale for each band. Each pass
	 * then carries its own frequency table and its own arithmetic-coded data, and the decoded
	 * bands are recombined into pixels at the end.
	 */
	private static int decodeWsqFrame(int mode, byte[] original, int width,
			int height, byte[] input, int inputLength) {
		int[] cascadeLevels = new int[4]; 
		int[] componentFlags = new int[4]; 
		int[] outputSizes = new int[4]; 
		int i;
		int error_code = 0;

		// Only mode 0 is accepted. Any other value gets the same code as a null buffer.
		if (mode != 0)
			return ERR_NULL_INPUT;

		if (original == null)
			return ERR_NULL_INPUT;

		// The product is taken as a long so that large dimensions cannot wrap into a size that
		// looks valid. The input must also hold at least the two header bytes.
		if (width <= 0 || height <= 0
				|| (long) width * height > original.length
				|| input == null || inputLength < 2 || inputLength > input.length)
			return ERR_BAD_HEADER;

		// The high nibble of byte 0 is the number of extra passes, and its low nibble is the scale
		// exponent of the base band. Byte 1 holds the exponents of the remaining bands, where 0
		// means the band is absent. For example, 0x13 gives 1 and 3. A first byte with its top bit
		// set shifts to a negative count, which falls to the default case and is rejected.
		cascadeLevels[0] =  (int)input[0] >> 4;
		cascadeLevels[1] = input[0] & 15;
		cascadeLevels[2] = input[1] >> 4;
		cascadeLevels[3] = input[1] & 15; 

		if (cascadeLevels[1] == 0)
			return ERR_BAD_HEADER;

		// The fourth band cannot be present without the third.
		if ((cascadeLevels[2] == 0) && (cascadeLevels[3] != 0)) {
			return ERR_BAD_HEADER;
		}
		// These are the row counts per band. For a 400-row image with every band present they are
		// 100, 200 and 100.
		componentFlags[0] = height / 4; /* first quarter bands */
		componentFlags[1] = (cascadeLevels[2] == 0) ? 0 : (height / 2); /* first half bands */
		componentFlags[2] = (cascadeLevels[3] == 0) ? 0 : componentFlags[0]; /* first quarter bands */

		// The pass count chooses how the bands are grouped into passes, and outputSizes[i] is
		// where pass i starts in yccOut. For 256 x 400 with three passes, the starts are 0, 25600
		// and 76800, and the passes cover 100, 200 and 100 rows.
		switch (cascadeLevels[0]) {

		// A single pass decodes all present bands back to back, starting at offset 0.
		case 0:
			outputSizes[0] = 0;
			componentFlags[0] = (componentFlags[0] + componentFlags[1])
			+ componentFlags[2]; 
			break;
		case 1:
			if(cascadeLevels[1] != 0){
				outputSizes[0] = 0;
				componentFlags[0] = componentFlags[0];
				outputSizes[1] = componentFlags[0] * width;
				componentFlags[1] = componentFlags[1] + componentFlags[2]; 
			}else return ERR_BAD_HEADER ;
			break;
		case 2:
			if(cascadeLevels[2] != 0){
				outputSizes[0] = 0;
				componentFlags[0] = componentFlags[0];
				outputSizes[1] = componentFlags[0] * width;
				componentFlags[1] = componentFlags[1]; 
				outputSizes[2] = outputSizes[1] + (componentFlags[1] * width);
				componentFlags[2] = componentFlags[2];		 
			}else return ERR_BAD_HEADER ;
			break; 
		default:
			return ERR_BAD_HEADER;
		}

		// Each exponent n becomes a multiplier of 2^(n-1), so 3 becomes 4. A value of 0 stays 0,
		// which tells writeYccToRgb to skip that band.
		if (cascadeLevels[1] != 0)
			cascadeLevels[1] = 1 << (cascadeLevels[1] - 1);
		if (cascadeLevels[2] != 0)
			cascadeLevels[2] = 1 << (cascadeLevels[2] - 1);
		if (cascadeLevels[3] != 0)
			cascadeLevels[3] =  1 << (cascadeLevels[3] - 1);

		// Fresh zeroed tables must exist before readFrequencyTable, which stores nothing when they
		// are null.
		int i_i_Errval = initTables();
		byte[] yccOut = new byte[(width * height)];
		byte i_szCmpBytes[];

		int inputOffset = 2; 

		// Both helpers index from 0, so each gets a copy of the unread input. The offset advances
		// by the byte count each helper returns, so the next table or coded stream starts right
		// after the previous one.
		for (i = 0; i <= cascadeLevels[0]; i++) {

			int bytesRemaining = inputLength - inputOffset;
			i_szCmpBytes = new byte[bytesRemaining];
			System.arraycopy(input, inputOffset, i_szCmpBytes, 0, bytesRemaining);

			i_i_Errval = readFrequencyTable(i_szCmpBytes);
			if (i_i_Errval < 0)
				break;
			inputOffset += i_i_Errval;
			bytesRemaining = inputLength - inputOffset;
			i_szCmpBytes = new byte[bytesRemaining];
			System.arraycopy(input, inputOffset, i_szCmpBytes, 0, bytesRemaining);
			// Clearing the counter makes the pass decode into passOut starting at index 0.
			resetCounter = 0;
			byte[] passOut = new byte[componentFlags[i] * width];
			i_i_Errval = arithmeticDecode(i_szCmpBytes, bytesRemaining, width,
					componentFlags[i], passOut);
			if (i_i_Errval < 0)
				break;
			System.arraycopy(passOut, 0, yccOut, outputSizes[i], passOut.length);
			inputOffset += i_i_Errval;
		}
		// On failure the frame is not rebuilt and original is left unchanged. On success
		// error_code stays 0, because writeYccToRgb only ever returns 0.
		if (i_i_Errval < 0) {
			error_code = i_i_Errval;			
		} else {
			i_i_Errval = writeYccToRgb(original, width, height, yccOut,
					cascadeLevels[1], cascadeLevels[2], cascadeLevels[3]);
		}

		// Runs on both the success and the failure path, so the tables are dropped after every
		// decode that reaches this point.
		releaseTables();
		 if (help) Log.d(TAG, "retval l_i_Ret : "+error_code);
		return error_code;
	}

	/**
	 * Decodes exactly height * width symbols into yccOut with an integer arithmetic decoder.
	 * [uBase, uValue] is the current interval and symbol holds the next 16 code bits, read most
	 * significant bit first. It returns the number of input bytes consumed, counting a partly used
	 * final byte, or ERR_OVERRUN.
	 */
	private static int arithmeticDecode(byte[] compressedData,
			int noOfCmpBytes, int width, int height, byte[] yccOut) {
		int symbol, numBits, segmentSize;
		long uValue, uBase, uLength; 
		int i, k, symValue, decoded;

		// resetCounter is static. The caller clears it before each call, so the output starts at
		// index 0 of yccOut. Decoding is not reentrant.
		resetCounter++;
		symbol = 0;
		segmentSize = height * width;
		uBase = 0;
		uValue = RANGE_MAX;
		// numBits is the position of the next bit inside compressedData[k], where 7 is the most
		// significant bit.
		numBits = 7;

		int remainingBytes = noOfCmpBytes;
		k = 0;

		// Primes the code value with its first 16 bits, which consumes two bytes.
		for (i = 0; i < 16; i++) {
			symbol = (symbol << 1) + ((compressedData[k] >> (numBits)) & 1);
			if (numBits-- == 0) {
				k++;
				// remainingBytes drops by one each time a byte is finished, and running out stops
				// decoding with ERR_OVERRUN.
				if (remainingBytes-- == 0) {
					return ERR_OVERRUN ;
				}
				numBits = 7;
			}
		}
		symValue = 0;

		// a call made while resetCounter is already 1 writes its output after the first quarter
		if(resetCounter==2){
			// 25600 is one quarter of a 256 x 400 image (102400 / 4). This places the
			// output where the second band starts for that image size only.
			symValue = 25600;
			resetCounter = 0;
		}
		i = 0;

		while (i < segmentSize) {

			// The offset of the code value inside the interval is scaled to the range
			// 0..totalFreq-1. For example, with a total of 10, a range of 65536 and symbol - uBase
			// = 32767, the value is (32768*10-1)/65536 = 4. With cumulative bounds 3, 5, 9, 10,
			// findSymbolIndex then picks symbol 1.
			uLength = uValue - uBase + 1;		
			decoded = findSymbolIndex((int)(((symbol - uBase + 1) * FpsImageAPI.totalFreq - 1) / uLength));
			if (symValue >= yccOut.length) {
				return ERR_OVERRUN;
			}
			yccOut[symValue++] = (byte) decoded;	
			i++;

			// uValue must be updated before uBase because both formulas need the old uBase.
			// Continuing the example, symbol 1 (bounds 3..5) narrows the interval to uValue =
			// 5*65536/10 - 1 = 32767 and uBase = 3*65536/10 = 19660.
			uValue = uBase + ((freqTable[decoded] * uLength) / FpsImageAPI.totalFreq) - 1;
			uBase = uBase + ((uLength * cumFreqTable[decoded]) / FpsImageAPI.totalFreq);

			while (true) {

				// Each case scales the interval up again: in the lower half it only doubles, in
				// the upper half it first subtracts half, and when it straddles the middle it
				// first subtracts a quarter. In the example, 32767 < 32768, so the interval
				// doubles to 39320..65535 and one more bit is read.
				if (uValue < RANGE_HALF) {
					// interval lies in the lower half: only rescale
				} else if (uBase >= RANGE_HALF) { 
					symbol -= RANGE_HALF;
					uValue -= RANGE_HALF;
					uBase -= RANGE_HALF;	

				} else if ((uBase >= RANGE_QUARTER)
						&& (uValue < RANGE_THREE_QUARTER)) { 
					symbol -= RANGE_QUARTER;
					uValue -= RANGE_QUARTER;
					uBase -= RANGE_QUARTER;

				} else {
					break;
				}

				// Doubling uBase and setting uValue to 2*uValue+1 keeps the interval inclusive at
				// both ends. The code value shifts in one new bit to match.
				uBase += uBase;
				uValue += uValue + 1;

				symbol = (symbol << 1) + ((compressedData[k] >> (numBits)) & 1);
				if (numBits-- == 0) {
					k++;
					if (remainingBytes-- == 0) {
						if (help) Log.d(TAG, "loop :end y " + k);
						if (help) Log.d(TAG, "loop :end " + remainingBytes);
						return ERR_OVERRUN;
					}
					numBits = 7;
				}
			}
		}

		// A byte whose bits were only partly used still counts as consumed, so the next table
		// starts at a byte boundary.
		if (numBits != 7) {
			if (remainingBytes-- == 0) {
				if (help) Log.d(TAG, "COMP_arit_decode i_i_CompressedSize in if loop :end "+ remainingBytes);
				return ERR_OVERRUN;
			}
		}
		   
		return noOfCmpBytes - remainingBytes;
	}

	/**
	 * Rebuilds pixels from four quarter-size planes. Each sample of the planes yields one 2 x 2
	 * block of imageBuffer from a base value plus three signed detail values, each scaled by its
	 * multiplier. The result is clamped to 0..255.
	 */
	private static int writeYccToRgb(byte[] imageBuffer, int width, int height,
			byte[] ycc, int Rd, int Gd, int Bd) {

		byte p1[], p2[]; 
		byte p3[], iv[]; 
		int col, cnt; 
		byte R = 0, G = 0, B = 0;
		int y, x, off, len;

		// Each plane holds width*height/4 bytes, and the planes sit one after another at quarter
		// offsets in ycc.
		len = (width * height) / 4; 
		p1 = new byte[len];
		p2 = new byte[len];
		p3 = new byte[len];
		iv = new byte[len];

		off = 0;
		cnt = 0;
		System.arraycopy(ycc, off, p1, 0, len);
		if (Gd != 0) {
			off = len;
			System.arraycopy(ycc, off, p2, 0, len);

			off = (width * height) * 2 / 4;
			System.arraycopy(ycc, off, p3, 0, len);
		}
		if (Bd != 0) {
			off = (width * height) * 3 / 4;
			System.arraycopy(ycc, off, iv, 0, len);
		}

		// Each 2 x 2 block is visited once, in row order, and cnt indexes all four planes
		// together. A 256 x 400 image gives 200 * 128 = 25600 blocks, which matches len.
		for (y = 0; y < height; y = y + 2) {
			for (x = 0; x < width; x = x + 2) {
				// The base plane is stored as differences and summed here modulo 256. Stored
				// values 10 and 5 become 10 and 15.
				if (cnt != 0) {	
					p1[cnt] = (byte)((p1[cnt] + p1[cnt - 1]) & 0x0ff);
				}

				// The mask turns the signed product back into 0..255. For example, a byte of 200
				// is read as -56, and with Rd = 1 it masks back to 200.
				col = ((p1[cnt]) * Rd) & 0x0ff;

				if (Gd != 0) {
					// The casts keep these as signed bytes, so a detail of -3 with multiplier 4
					// becomes -12. A multiplier of 0 leaves the detail at 0.
					B = (byte)(p2[cnt] * Gd);
					R = (byte)(p3[cnt] * Gd);
				}
				if (Bd != 0) {
					G = (byte)(iv[cnt] * Bd);
				}
				cnt++;
				// The four pixels are col+B+R+G, col-B+R-G, col+B-R-G and col-B-R+G. With col 100,
				// B -12 and R = G = 0, the top row is 88, 112 and the bottom row is 88, 112.
				int col1 =   (col) + (B); 
				int col4 =  col1 + (R)+ (G) ;

				if (col4 < 0) {
					col4 = 0;
				} else if (col4 > 255) {
					col4 = 255;
				}
				off = (width * y) + x;
				imageBuffer[off] =  (byte)(col4 & 0x0ff);

				int col2 = (col) - (B);
				int col3 = col2 + (R)- (G) ;

				if (col3 < 0) {
					col3 = 0;
				} else if (col3 > 255) {
					col3 = 255;
				}
				off = off + 1;
				imageBuffer[off] = (byte)(col3 & 0x0ff);

				col =  col1 - (R) - (G);
				if (col < 0) {
					col = 0;
				} else if (col > 255) {
					col = 255;
				}
				off = (width * (y + 1)) + (x);
				imageBuffer[off] = (byte)(col & 0x0ff);

				col2 =  col2 - (R) + (G);
				if (col2 < 0) {
					col2 = 0;
				} else if (col2 > 255) {
					col2 = 255;
				}
				off = off + 1;
				imageBuffer[off] = (byte)(0x0ff & col2);
			}
		}
		return 0;
	}

	/**
	 * Converts Compressed Image to Raw.
	 */

	private static int decodeCompressedImage(byte[] compressedImageData, int cmpImageSize, byte[] decompressedData, int uncompressedSize) {

		// Checks the sizes, reads the dimensions from the 12-byte header, decodes the rest with
		// decodeWsqFrame, and on success writes a 12-byte raw header followed by the pixels into
		// decompressedData.
		int size = 0;
		if (compressedImageData == null) {
			return ERR_INVALID_ARGS;
		}

		if (cmpImageSize < 12) {
			return ERR_INVALID_ARGS;
		}
		if (decompressedData== null) {
			return ERR_INVALID_ARGS;
		}
		// The output must be larger than the input. This also makes imgsize smaller than size, so
		// the copy into outwsqhdr always fits.
		if (uncompressedSize <= cmpImageSize) {
			return ERR_INVALID_ARGS;
		}

		size = uncompressedSize - 12;

		int i_i_ImgWidth, i_i_Imgheight;
		byte[] outrawData = new byte[size];
		byte[] outwsqhdr = new byte[size];
		int imgsize= cmpImageSize -12 ;
		System.arraycopy(compressedImageData, 12, outwsqhdr, 0, imgsize);
		// Width and height are little-endian 16-bit values at bytes 4-5 and 2-3. For example, 0x00
		// followed by 0x01 gives 256.
		int width1 = compressedImageData[4] & 0xFF;
		int width2 = compressedImageData[5] & 0xFF;
		int height1 = compressedImageData[2] & 0xFF;
		int height2 = compressedImageData[3] & 0xFF;
		i_i_ImgWidth = width1 + (width2*256) ;
		i_i_Imgheight = height1 + (height2*256); 
		// The pixel count from the header must equal the size the caller derived, which is
		// uncompressedSize - 12.
		if ((long) i_i_ImgWidth * i_i_Imgheight != size) {
			return ERR_INVALID_ARGS;
		}
		if (help) Log.d(TAG, "NoofRows : " + i_i_Imgheight);
		if (help) Log.d(TAG, "NoofColumns: " + i_i_ImgWidth );
		int i_i_CmpSize = imgsize;

		int err = decodeWsqFrame(0, outrawData, i_i_ImgWidth,
				i_i_Imgheight, outwsqhdr, i_i_CmpSize);

		if (err < 0) {

			// Decoder failures collapse to three codes, and any code not listed, such as
			// ERR_NULL_INPUT or the -11 from readFrequencyTable, becomes ERR_GENERIC.
			if ( err ==  ERR_BAD_HEADER || err == ERR_OVERRUN || err == ERR_CORRUPT_DATA ){
				return  ERR_INVALID_ARGS;
			}else if (err == ERR_PASSTHROUGH ){
				return  ERR_PASSTHROUGH; 

			}else 
				return ERR_GENERIC ; 

		}else{

			// Header bytes 0-9 are copied unchanged and bytes 10-11 are set to fixed values.
			// bConvertRaw2bmp later reads byte 11 as the bit count.
			System.arraycopy(compressedImageData, 0, decompressedData, 0,10);

			decompressedData[10] =  (byte) 0x2c;	
			decompressedData[11] = (byte) 0x08; 

			System.arraycopy(outrawData, 0, decompressedData, 12, size);

			return RESULT_OK;

		}
	}

	/**
	 * Converting bitmap to RGB565 format from other color format.
	 * @param bitmap
	 * @return converted bitmap
	 */
	private static Bitmap convertToRgb565(Bitmap bitmap) {
		Bitmap destConvertedBitmap = null;
		try {
			// An RGB_565 input is returned as the same object rather than a copy. Any exception
			// yields null.
			if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
				destConvertedBitmap = bitmap;
			} else {
				destConvertedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(destConvertedBitmap);
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
			destConvertedBitmap = null;
		}
		return destConvertedBitmap;
	}

	/**
	 * merging the 3 images to be as single image.
	 * @param leftImage
	 * @param middleImage
	 * @param rightImage
	 * @return merged bitmap
	 */
	private static Bitmap mergeBitmaps(Bitmap leftImage, Bitmap middleImage,
			Bitmap rightImage) {
		if (help) Log.d(TAG, "mergeBitmap");
		// All three images must share one height, otherwise the result is null.
		if ((leftImage.getHeight() != middleImage.getHeight())
				|| (leftImage.getHeight() != rightImage.getHeight())) {
			return null;
		}
		int canvasWidth = leftImage.getWidth() + middleImage.getWidth()
		+ rightImage.getWidth();
		if(help) Log.d(TAG, "Resultant Width : "+canvasWidth);
		// The result is as wide as the three images together, and they are drawn left to right at
		// x offsets that add up their widths.
		Bitmap cs = Bitmap.createBitmap(canvasWidth, leftImage.getHeight(),
				Bitmap.Config.RGB_565);
		Canvas comboImage = new Canvas(cs);
		comboImage.drawBitmap(leftImage, 0f, 0f, null);
		comboImage.drawBitmap(middleImage, leftImage.getWidth(), 0f, null);
		comboImage.drawBitmap(rightImage, leftImage.getWidth() + middleImage.getWidth(), 0f,
				null);
		return cs;
	}

	/**
	 * checking for row boundries.
	 * @param width
	 * @param i
	 * @return true for row boundry.
	 */
	private static boolean isRowBoundary(int width, int i) {
		// Returns true for positive multiples of width-1. With width 5 it is true at 4, 8 and 12.
		return (i>0 && (i % (width-1)) == 0);
	}

	/**
	 * Puts a fixed 12-byte header in front of the pixels. The header does not depend on the
	 * bitmap's width or height, which are only logged, and the result is the pixel count plus 12
	 * bytes long.
	 */
	private static byte[] prependWsqHeader(BitmapData bitmapData) {
		if(help) Log.d(TAG, "convertBit");

		int i_i_Width = bitmapData.getWidth();
		int i_i_Height = bitmapData.getHeight();
		byte ba_ProcessedImageData[] = bitmapData.getPixels();

		int i_i_AdditionalRawBytes = 12;
		byte[] arrayHeader;
		String bm= "000a90010001f401f4012c08";

		arrayHeader =HexString.hexToBuffer(bm);
		if(help) Log.d(TAG, "Header Data : "+ HexString.bufferToHex(arrayHeader));
		byte[] ai_RAwWSQData = new byte[(ba_ProcessedImageData.length + i_i_AdditionalRawBytes)];
		System.arraycopy(arrayHeader, 0, ai_RAwWSQData, 0, arrayHeader.length);

		System.arraycopy(ba_ProcessedImageData, 0, ai_RAwWSQData, 12, ba_ProcessedImageData.length);

		if (help) Log.e(TAG, "Processed Image Width:" + i_i_Width + ", Height:"
				+ i_i_Height+", Len:"+ba_ProcessedImageData.length);
		if (help) Log.w(TAG, "Processed Raw Data Len : " +ai_RAwWSQData.length);

		return ai_RAwWSQData;
	}

	/**
	 * Low byte first, so 0x1234 becomes 0x34, 0x12.
	 */
	private static byte[] shortToBytes(short i) {
		return new byte[] { (byte) ((i & 0xff)), (byte) ((i& 0xff00) >> 8) };

	}

	/**
	 * Linear search for the first symbol whose cumulative upper bound exceeds value. With bounds
	 * 3, 5, 9 and value 4 it returns 1, and it returns 0 when no bound is larger.
	 */
	private static int findSymbolIndex(int value) {

		int index = 0;
		for (int i = 0; i < 256; i++) {
			if (freqTable[i] > value) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Accepts only data whose first two bytes are 0x00 and 0x0A, and returns width*height + 12
	 * from the header. A 256 x 400 image gives 102412. The long product rejects sizes that would
	 * not fit in an int.
	 */
	private static int getUncompressedSize(byte[] wsqData, int wsqDataSize) {

		if (wsqData == null) {
			return ERR_INVALID_ARGS;
		}
		if (wsqDataSize <= 0) {
			return ERR_INVALID_ARGS;
		}	
		int rettrnSize = 0;
		if (wsqData[0] == 0 && wsqData[1] == 0x0A) {
			int i_i_ImgWidth = 0;
			int i_i_Imgheight = 0;
			int width1 = wsqData[4] & 0xFF;
			int width2 = wsqData[5] & 0xFF;
			int height1 = wsqData[2] & 0xFF;
			int height2 = wsqData[3] & 0xFF;
			i_i_ImgWidth = width1 + (width2*256) ;
			i_i_Imgheight = height1 + (height2*256); 
			long pixelCount = (long) i_i_ImgWidth * i_i_Imgheight;
			if (pixelCount == 0 || pixelCount + 12 > Integer.MAX_VALUE) {
				return ERR_INVALID_ARGS;
			}
			rettrnSize = (int) (pixelCount + 12);
		}else{
			return ERR_INVALID_ARGS;
		}
		return rettrnSize;
	}


	//Implementation of Java level API's


	public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData) {
		// Any exception, including an input shorter than 12 bytes, ends in null.
		try {
			if (help) Log.d(TAG, "ConvertRaw2ISOFIR");
			byte[] bOutData = null;
			byte[] bTemp;

			if (bUncompressedRawImageData == null
					|| bUncompressedRawImageData.length == 0) {
				if (bUncompressedRawImageData == null)
					 Log.e(TAG, "Invalid bUncompressedRawImageData ");
				else
					 Log.e(TAG,
							"Invalid bUncompressedRawImageData Length "
							+ bUncompressedRawImageData.length);
				return null;
			}

			bTemp = new byte[bUncompressedRawImageData.length];
			// The buffer is the input length plus 34 bytes, which is the pixel count plus 46. The
			// fixed header is copied first and exactly the pixel bytes follow it, without the
			// 12-byte raw header.
			bOutData = new byte[bTemp.length + (12 + 34) - (12)];

			System.arraycopy(bUncompressedRawImageData, 12, bTemp, 0,
					bUncompressedRawImageData.length - 12);

			byte[] Head = HexString.hexToBuffer("464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000");
			System.arraycopy(Head, 0, bOutData, 0, Head.length);
			System.arraycopy(bTemp, 0, bOutData, Head.length, bTemp.length - 12);

			return bOutData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData,
			float fBitrate, boolean NIST) {
		try {

			int j = 0,k=0;	
			// Only 256 x 400 images with their 12-byte header are accepted, 102412 bytes in all.
			int bMkExpectedSize = (256 * 400) + 12; 
			byte[] bWSQImage = null;

			if (bRAWImageData == null
					|| bRAWImageData.length != bMkExpectedSize) {
				if (bRAWImageData == null)
					 Log.e(TAG, "Invalid bRAWImageData ");
				else
					 Log.e(TAG, "Invalid bRAWImageData Length "+ bRAWImageData.length);

				return null;
			}

			// Both bounds are inclusive. A NaN fails both comparisons and is rejected.
			if (!(fBitrate >= 0.75f && fBitrate <= 2.25f)) {
				 Log.e(TAG,"fBitrate out of Range [0.75 - 2.25]");
				return null;
			}
			if(help) Log.i(TAG, "fBitrate is in Range [0.75 - 2.25]");

			if(help) Log.i(TAG, "bConvertRAW2WSQ Raw_Len: " + bRAWImageData.length);
			if (help) Log.i(TAG, (NIST) ? "NIST Header is Required" 
					: "NIST Header is NOT Required");

			// Skip the first 12 header bytes
			byte[] bData = new byte[bRAWImageData.length - 12];
			System.arraycopy(bRAWImageData, 12, bData, 0, bData.length);

			if(help) Log.e(TAG, "Creating Bitmap");
			byte[] bTempImg = new byte[bData.length];
			// Writes the rows in reverse order. Output row 0 is input row 399, taken from
			// bData[102144..102399].
			for(int i=400-1; i >= 0 ; i--)

			{
				for(j = 0; j<256; j++)
				{
					bTempImg[k++] = bData[(256 *i) +j ]; 

				}
			} 
			if (help) Log.e(TAG, "Bitmap Rotated");
			BitmapData bmpData = new BitmapData(bTempImg, 256,
					400, -1, 8, 1);
			if (help) Log.e(TAG, "Bitmap Generated.... Encoding WSQ.... ");
			// The encoder writes into an in-memory buffer whose bytes are returned.
			ByteArrayOutputStream outputFilePath = new ByteArrayOutputStream();
			WsqEncoder.encode(outputFilePath, bmpData,fBitrate, NIST, "");
			bWSQImage = outputFilePath.toByteArray();
			if (help) { 
				if (bWSQImage != null)
					Log.e(TAG, "Error bout len ....... "+bWSQImage.length);
				else
					Log.e(TAG, "Error due to bytos.......");

			}
			return bWSQImage;

		} catch (Exception e) {
			if(help) Log.e(TAG, "Exception in conversion.... ");
			if(help) e.printStackTrace();
			return null;
		}

	}

	public static byte[] bConvertRaw2bmp(byte[] bUncompressedRawImageData) {
		byte out[] = null;
		byte rawData[];

		if (help) Log.d(TAG, "ConvertRaw2bmp");

		if (bUncompressedRawImageData == null
				|| bUncompressedRawImageData.length == 0) {
			if (bUncompressedRawImageData == null)
				 Log.e(TAG, "Invalid bUncompressedRawImageData ");
			else
				 Log.e(TAG,
						"Invalid bUncompressedRawImageData Length "
						+ bUncompressedRawImageData.length);

			return null;
		}

		try {
			rawData = new byte[bUncompressedRawImageData.length];
			// The output has room for a 14-byte file header, a 40-byte info header and a 1024-byte
			// palette in front of the raw data.
			out = new byte[rawData.length + (14 + 40 + 1024)];

			BmpFileHeader BFileHdr = new BmpFileHeader();
			BmpInfoHeader BInfoHdr = new BmpInfoHeader();

			System.arraycopy(bUncompressedRawImageData, 0, rawData, 0,
					rawData.length);

			BFileHdr.bfType1 = 0x42;
			BFileHdr.bfType2 = 0X4D;
			// The declared file size counts only the pixels, not the 12-byte raw header.
			BFileHdr.bfSize = 14 + 40 + 1024 + (bUncompressedRawImageData.length - 12);
			BFileHdr.bfReserved = 0x00;
			BFileHdr.bfOffBits = 14 + 40 + 1024;

			BInfoHdr.biSize = 40;
			// The width bytes are masked before they are combined, so neither byte
			// sign-extends into the result.
			BInfoHdr.biWidth = ((rawData[5] & 0xFF) << 8 | (rawData[4] & 0xFF));
			// The height is written at bytes 22-23 straight from raw header bytes 2-3, with bytes
			// 24-25 set to 0.
			BInfoHdr.biHeight = (rawData[3] << 8 | rawData[2]);
			BInfoHdr.biPlanes = 1;
			// Raw header byte 11 is read here, which decodeCompressedImage sets on its output, but
			// byte 28 of the output always gets 8.
			BInfoHdr.biBitCount = (int) rawData[11];
			BInfoHdr.biCompression = 0;
			BInfoHdr.biSizeImage = 0;
			BInfoHdr.biXPelsPerMeter = 0;
			BInfoHdr.biYPelsPerMeter = 0;
			BInfoHdr.biClrUsed = 0;
			BInfoHdr.biClrImportant = 0;

			out[0] = (byte) BFileHdr.bfType1;
			out[1] = (byte) BFileHdr.bfType2;
			out[2] = (byte) BFileHdr.bfSize;
			out[3] = (byte) (BFileHdr.bfSize >> 8);
			out[4] = (byte) (BFileHdr.bfSize >> 16);
			out[5] = (byte) (BFileHdr.bfSize >> 24);
			out[6] = (byte) 0x00;
			out[7] = (byte) 0x00;
			out[8] = (byte) 0x00;
			out[9] = (byte) 0x00;
			out[10] = (byte) (14 + 40 + 1024);
			out[11] = (byte) ((14 + 40 + 1024) >> 8);
			out[12] = (byte) ((14 + 40 + 1024) >> 16);
			out[13] = (byte) ((14 + 40 + 1024) >> 24);

			out[14] = (byte) (BInfoHdr.biSize);
			out[15] = (byte) (BInfoHdr.biSize >> 8);
			out[16] = (byte) (BInfoHdr.biSize >> 16);
			out[17] = (byte) (BInfoHdr.biSize >> 24);
			out[18] = (byte) (BInfoHdr.biWidth);
			out[19] = (byte) (BInfoHdr.biWidth >> 8);
			out[20] = (byte) (BInfoHdr.biWidth >> 16);
			out[21] = (byte) (BInfoHdr.biWidth >> 24);
			out[22] = rawData[2];		
			out[23] = rawData[3];
			out[24] = (byte) 0;
			out[25] = (byte) 0;
			out[26] = (byte) (BInfoHdr.biPlanes);
			out[27] = (byte) (BInfoHdr.biPlanes >> 8);
			out[28] = (byte) 8;
			out[29] = (byte) 0;
			out[30] = (byte) (BInfoHdr.biCompression);
			out[31] = (byte) (BInfoHdr.biCompression >> 8);
			out[32] = (byte) (BInfoHdr.biCompression >> 16);
			out[33] = (byte) (BInfoHdr.biCompression >> 24);
			out[34] = (byte) (BInfoHdr.biSizeImage);
			out[35] = (byte) (BInfoHdr.biSizeImage >> 8);
			out[36] = (byte) (BInfoHdr.biSizeImage >> 16);
			out[37] = (byte) (BInfoHdr.biSizeImage >> 24);
			out[38] = (byte) (BInfoHdr.biXPelsPerMeter);			
			out[39] = (byte) (BInfoHdr.biXPelsPerMeter >> 8);
			out[40] = (byte) (BInfoHdr.biXPelsPerMeter >> 16);
			out[41] = (byte) (BInfoHdr.biXPelsPerMeter >> 24);	
			out[42] = (byte) (BInfoHdr.biYPelsPerMeter);
			out[43] = (byte) (BInfoHdr.biYPelsPerMeter >> 8);
			out[44] = (byte) (BInfoHdr.biYPelsPerMeter >> 16);
			out[45] = (byte) (BInfoHdr.biYPelsPerMeter >> 24);
			out[46] = (byte) (BInfoHdr.biClrUsed);
			out[47] = (byte) (BInfoHdr.biClrUsed >> 8);
			out[48] = (byte) (BInfoHdr.biClrUsed >> 16);
			out[49] = (byte) (BInfoHdr.biClrUsed >> 24);
			out[50] = (byte) (BInfoHdr.biClrImportant);	
			out[51] = (byte) (BInfoHdr.biClrImportant >> 8);
			out[52] = (byte) (BInfoHdr.biClrImportant >> 16);
			out[53] = (byte) (BInfoHdr.biClrImportant >> 24);

			int i;
			int j = 54;
			// Writes a grayscale palette of 256 four-byte entries (i, i, i, 0), so j ends at 54 +
			// 1024 = 1078, right where the pixels start.
			for (i = 0; i <= 255; i++) {
				out[j++] = (byte) i;
				out[j++] = (byte) i;
				out[j++] = (byte) i;
				out[j++] = (byte) 0;
			}
			// Rows are copied in stored order with no padding, which lines up only when the width
			// is a multiple of 4, such as 256. With a positive height a BMP reader shows the first
			// stored row at the bottom.
			System.arraycopy(rawData, 12, out, j, rawData.length - 12);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
		return out;
	}

	/**
	 * 
	 * bConvertWSQ2BMP
	 */
	public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData) {
		try {
			
			if(help) Log.d(TAG, "bConvertWSQ2BMP");

			if(bWSQImageData == null || bWSQImageData.length == 0)
			{
				if(bWSQImageData == null)
					Log.e(TAG, "Invalid bWSQImageData ");
				else 
					Log.e(TAG, "Invalid bWSQImageData Length " + bWSQImageData.length);

				return null;
			}

			// Convert WSQ to raw  
			byte[] bRawData =  bConvertWsq2Raw(bWSQImageData);
			// Add the BMP header
			return bConvertRaw2bmp(bRawData);

		} catch (Exception e) {		
			return null;
		} 	
	}

	/**
	 * 
	 *  bConvertWSQ2RAW
	 */

	public static byte[] bConvertWsq2Raw(byte[] bWSQImageData) {
		try {
			if(help) Log.d(TAG, "bConvertWSQ2RAW");
			// Invalid conditions in Decoder
			if (bWSQImageData == null || bWSQImageData.length == 0) {
				if (bWSQImageData == null)
					 Log.e(TAG, "Invalid bWSQImageData ");
				else
					 Log.e(TAG, "Invalid bWSQImageData Length "+ bWSQImageData.length);

				return null; 
			}		

			// Convert WSQ to RAW
			BitmapData bmpData = WsqDecoder.decode(new ByteArrayInputStream(bWSQImageData));
			byte[] bOut = null;
			// The header is fixed and does not depend on the decoded size.
			bOut =prependWsqHeader(bmpData);
			if(help) Log.e(TAG, ">>>>> Len of bOut : "+ bOut.length );

			// Prepare header data 

			byte[] temRawHdr = new byte[12];
			System.arraycopy(bOut, 0, temRawHdr, 0, 12);
			byte[] bTempRawData = new byte[bOut.length - 12];
			byte[] bRotRawData = new byte[bOut.length - 12];
			System.arraycopy(bOut, 12, bTempRawData, 0, bOut.length - 12);
			if(help) Log.e(TAG, "Copy Complete....");
			int k = 0;

			// Flip the rows vertically
			for(int i = 400 - 1; i >= 0; i--)
			{
				for(int j = 0;j < 256; j++)
				{
					bRotRawData[k++] = bTempRawData[i*256+ j];
				}
			}
			if(help) Log.e(TAG, "INVERT Complete....");
			byte[] bExport = new byte[bOut.length];
			System.arraycopy(temRawHdr, 0, bExport, 0, 12);
			System.arraycopy(bRotRawData, 0, bExport, 12, bOut.length -12);
			if(help) Log.e(TAG, "Hdr + Data Complete....");
			return bExport;


		} catch (Exception e) {
			e.printStackTrace();
			return null; 
		}
	}

	/**
	 * getting Bitmap Data.
	 * 
	 * @param bitmap
	 * @return bmp byte array.
	 */
	public static byte[] bGetBmpFileData(Bitmap bitmap) {
		Bitmap rgb565Bitmap = null;
		if (bitmap == null) {
			return null;
		}
		// Only 384-pixel-wide bitmaps are accepted, which is the width that bGetFpsImageBmpData
		// produces.
		if(bitmap.getWidth()!=384){
			Log.e(TAG, "Invalid Input BMP Image, " + " Width:" + bitmap.getWidth() + ", Height:" + bitmap.getHeight());
			return null;
		}
		int i_i_width;
		int i_i_height;

		byte[] unalignedWidthDataBytes = null;
		int i_i_FullySpacedRowLen = 0;
		int i_i_NoofAditionalSpacingBytesForUnaligned = 0;
		boolean isImageDataNotAligned = false;

		// If conversion fails, rgb565Bitmap is null, and the call on it inside the try ends in
		// null.
		if(bitmap.getConfig() == Bitmap.Config.RGB_565) {

			rgb565Bitmap =	bitmap;

		} else {
			rgb565Bitmap =	convertToRgb565(bitmap);
		}
		try {
			i_i_width = rgb565Bitmap.getWidth();
			i_i_height = rgb565Bitmap.getHeight();

			// Each row is padded with (4 - width % 4) pixels of 3 bytes each. Width 382 gets 6
			// bytes, making a row of 1146 + 6 = 1152 bytes, which is a multiple of 4.
			if (needsRowPadding(i_i_width)) {
				i_i_NoofAditionalSpacingBytesForUnaligned = (4 - (i_i_width % 4));
				unalignedWidthDataBytes = new byte[i_i_NoofAditionalSpacingBytesForUnaligned * 3];
				for (int i = 0; i < unalignedWidthDataBytes.length; i++) {
					unalignedWidthDataBytes[i] = (byte) 0xFF;
				}
				isImageDataNotAligned = true;
			}

			int[] pixels = new int[i_i_width * i_i_height];

			// Size of the pixel data including the padding bytes of every row.
			i_i_FullySpacedRowLen = i_i_width * i_i_height * 3 + i_i_NoofAditionalSpacingBytesForUnaligned * i_i_height * 3;

			// Encode Image body.

			// Get pixel data from the bitmap object.
			rgb565Bitmap.getPixels(pixels, 0, i_i_width, 0, 0, i_i_width, i_i_height);

			final int bfHeaderSize = 14;
			int bfFileSize = bfHeaderSize + 40 + i_i_FullySpacedRowLen;

			// The buffer is allocated at exactly the file size, so writing more bytes than counted
			// throws and the method returns null.
			ByteBuffer buffer = ByteBuffer.allocate(bfFileSize);

			// Begin building BMP header.
			buffer.put((byte) 0x42); // 'B'
			buffer.put((byte) 0x4D); // 'M'
			buffer.put(intToBytes4(bfFileSize));
			buffer.put(shortToBytes((short) 0)); // 'reserved1'
			buffer.put(shortToBytes((short) 0)); // 'reserved2'
			buffer.put(intToBytes4(54));         // 'offset'
			// End building BMP header.

			// Begin building DIB header.
			buffer.put(intToBytes4(40));         //'header size'
			buffer.put(intToBytes4(i_i_width));
			buffer.put(intToBytes4(i_i_height));
			buffer.put(shortToBytes((short) 1)); // 'nplanes'
			buffer.put(shortToBytes((short) 24)); // 'bitspx'
			buffer.put(intToBytes4(0));          // 'compression'
			buffer.put(intToBytes4(i_i_FullySpacedRowLen));
			buffer.put(intToBytes4(0));          // 'hres'
			buffer.put(intToBytes4(0));          // 'vres'
			buffer.put(intToBytes4(0));          // 'colors'
			buffer.put(intToBytes4(0));          // 'imp colors'
			// End building DIB header.

			// BMP rows are stored bottom-up.
			for (int i = i_i_height; i > 0; i--) {
				for (int j = (i - 1) * i_i_width; j < i * i_i_width; j++) {

					// Each pixel is written blue, green, red, the byte order BMP uses for 24-bit
					// pixels.
					buffer.put(pixelToBgrBytes(pixels[j]));

					if (isImageDataNotAligned) {
						if (isRowBoundary(i_i_width, j)) {
							buffer.put(unalignedWidthDataBytes);
						}
					}
				}
			}

			return buffer.array();
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}

	}

	/**
	 * 
	 * Getting Data of Fps Scanned Bitmap.
	 * 
	 * @param inputBitmap
	 * @return byte array of FpsBitmap data
	 */


	public static byte[] bGetFpsImageBmpData(Bitmap inputBitmap) {
		// 64 white columns on each side bring 256 up to the 384 width that bGetBmpFileData
		// requires. Any other size is rejected with null.
		if (inputBitmap.getWidth() == 256 && inputBitmap.getHeight() == 400) {

			// pad the image with white 64 pixel columns on both sides to get the 384 width needed for the bmp conversion
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);

			Bitmap leftImage = Bitmap.createBitmap(64, 400, Bitmap.Config.RGB_565);
			Canvas leftCanvas = new Canvas(leftImage);
			leftCanvas.drawPaint(paint);
			leftCanvas.save();
			leftCanvas.restore();
			Bitmap rightImage = Bitmap.createBitmap(64, 400, Bitmap.Config.RGB_565);
			Canvas rightCanvas = new Canvas(rightImage);
			rightCanvas.drawPaint(paint);
			rightCanvas.save();
			rightCanvas.restore();
			inputBitmap = mergeBitmaps(leftImage, inputBitmap, rightImage);
			if (help) Log.d(TAG, "The Final bitmap is  " + " Width:" + inputBitmap.getWidth() + ", Height:" + inputBitmap.getHeight());

		} else {
			 Log.e(TAG, "Invalid Input Fps Image, " + " Width:" + inputBitmap.getWidth() + ", Height:" + inputBitmap.getHeight());
			return null;
		}
		return bGetBmpFileData(inputBitmap);
	}

	/**
	 * Converting Compressed Image to Raw. <br>
	 * Decompressed Image Length = (Image Width * Image Height + 12)
	 * 
	 * @param bCompressedRawData
	 *            Compressed Image Bytes containing the 12 byte Image header.
	 * 
	 * @return Decompressed Raw Image Bytes, containing 12 bytes of Header.
	 */
	public static byte[] bGetUncompressedRawData(byte[] bCompressedRawData) {
		int uncompressedSize = 0;		
		if(help) Log.d(TAG, "bGetUncompressedRawData");

		if (bCompressedRawData == null|| bCompressedRawData.length == 0) {
			if (bCompressedRawData == null)
				 Log.e(TAG, "Invalid bCompressedRawData ");
			else
				 Log.e(TAG, "Invalid bCompressedRawData Length "+ bCompressedRawData.length );

			return null;
		}		
		try {
			// A negative result means the marker bytes are wrong or the dimensions are zero or too
			// large.
			uncompressedSize = getUncompressedSize(bCompressedRawData,bCompressedRawData.length);
			if (uncompressedSize < 0) {
				Log.e(TAG, "Invalid bCompressedRawData Header ");
				return null;
			}
			byte[] decompressedData = new byte[uncompressedSize];
			int decodeResult = decodeCompressedImage(bCompressedRawData,bCompressedRawData.length, decompressedData , uncompressedSize);
			if (decodeResult < 0) {
				Log.e(TAG, "Decoding bCompressedRawData failed: " + decodeResult);
				return null;
			}
			return decompressedData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True when the width is not a multiple of 4.
	 */
	private static boolean needsRowPadding(int width) {
		return width % 4 > 0;
	}


	/**
	 * Little-endian. For example, 1078 becomes 0x36, 0x04, 0, 0.
	 */
	private static byte[] intToBytes4(int i) {
		return new byte[] { (byte) (i & 0xFF), (byte) ((i & 0xFF00) >> 8),
				(byte) ((i & 0xFF0000) >> 16), (byte) ((i & 0xFF000000) >> 24) };
	}

	/**
	 * Takes the low three bytes of an ARGB int in order, so 0xFF112233 becomes 0x33, 0x22, 0x11,
	 * and alpha is dropped.
	 */
	private static byte[] pixelToBgrBytes(int p) {
		return new byte[] { (byte) (p & 0xFF), (byte) ((p & 0xFF00) >> 8),
				(byte) ((p & 0xFF0000) >> 16) };
	}

	/**
	 * Parses 256 symbol frequencies from the start of compressedData, then turns them into
	 * cumulative bounds for arithmeticDecode. It returns the number of bytes read, which the
	 * caller uses to find the coded data. A truncated array throws.
	 */
	private static int readFrequencyTable(byte[] compressedData) {
		int compressedDataOffset = 0;
		int i, symbol, k;

		i = 0;
		symbol = 0;
		while (symbol < 256) {
			k = compressedData[compressedDataOffset++];
			// A byte with its top bit clear is a literal frequency from 0 to 127. A byte with its
			// top bit set is either a run of zeros or, when bit 0x40 is also set, a 14-bit
			// frequency.
			if ((k & 0x80) != 0) {
				k = k & 0x7f;
				// A zero run longer than the symbols left returns -11. The decrement after the
				// loop offsets the increment at the bottom, so a run of k moves ahead exactly k
				// symbols, and a run of 0 moves ahead none.
				if ((k & 0x40) == 0) {
					for (i = 0; i < k; i++) {
						if (symbol == 256) { 
							return -11; 
						}
						if(freqTable != null){
							freqTable[symbol++] = 0;
						}	
					}
					symbol--;
				} else {
					if(freqTable != null){
						{
							// The low 6 bits of k are combined with the next byte shifted left by
							// 6. For example, 0xC5 followed by 0x02 gives 5 + 2*64 = 133.
							freqTable[symbol] =
								(k & 0x3f) + ((compressedData[compressedDataOffset++] & 0xFF) << 6);
						}
					}

				}
			} else {
				if(freqTable != null){
					freqTable[symbol] = k & 0x7f;
				}	
			}

			symbol++;
		}


		/* accumulate cumulative freq table */
		if(cumFreqTable != null){
			cumFreqTable[0] = 0;
		}	
		// freqTable becomes a running total and cumFreqTable[i] gets the total before i.
		// Frequencies 3, 2, 4 become upper bounds 3, 5, 9 and lower bounds 0, 3, 5. When every
		// frequency is 0, totalFreq is 0 and the division in arithmeticDecode throws.
		for( i = 1; i < 256; i++)
		{
			if(freqTable != null && cumFreqTable != null){
				freqTable[i] += freqTable[i - 1];
				cumFreqTable[i] = freqTable[i - 1];
			}	

		}
		if(freqTable != null){
			totalFreq = freqTable[255];
		}	
		return compressedDataOffset;
	}

	/**
	 * Resets totalFreq and allocates zeroed tables. It must run before readFrequencyTable, which
	 * skips storing into null tables.
	 */
	private static int initTables() {
		totalFreq = 0;
		freqTable = new int[256 * 4];
		cumFreqTable = new int[256 * 4];
		return 0;
	}

	/**
	 * Drops both tables, so initTables must run again before the next decode stores anything.
	 */
	private static int releaseTables() {
		cumFreqTable = null;
		freqTable = null;
		return 0;
	}

}
