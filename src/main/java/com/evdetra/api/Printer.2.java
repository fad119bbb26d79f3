package com.evdetra.api;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer {
	int status = 0;
	private int width;
	private int height;
	private boolean compact = false;
	private OutputStream output;
	private InputStream input;
	private int lineOffset = 0;
	/**
	 * These fields are volatile so the polling loops see changes made on another thread.
	 */
	static volatile boolean cancelled;
	static volatile boolean help = Setup.help;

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

			// Only 384-pixel-wide images with an even height are accepted; anything else returns
			// -9 before the file stream is read.
			if (!(xPixels == 384 && yPixels % 2 == 0)) {
				Log.e("Prowess SDK 1.1.9Printer",
						"Size not Supported  Width: " + width + ", Height: "
								+ height);
				return -9;
			}

			// Each source pixel takes 4 bytes, or 3 in compact mode, and only the first three
			// bytes of each are used.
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

			for (int i = 0; i < (xPixels * yPixels); i++) {
				infoRGB[0] = buffer[ccw];
				infoRGB[1] = buffer[ccw + 1];
				infoRGB[2] = buffer[ccw + 2];
				ccw += bytesPixel;

				int q = (infoRGB[0] & 0xff);
				int w = (infoRGB[1] & 0xff);
				int e = (infoRGB[2] & 0xff);

				// The grey level is the median of the three channel bytes, so it always lies in
				// 0..255 and the clamps below never trigger.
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
				// The height is rounded up to a multiple of 3 for the 3x3 cells, so 100 rows
				// becomes 102. The extra rows in graydata stay zero.
				int realLen = height;
				if (realLen % 3 != 0) {
					realLen += (3 - (height % 3));
				}

				int grayLength = realLen * 384;
				int[] graydata = new int[grayLength];
				// This allows 48 bytes per output line (384 / 8). The length is always a multiple
				// of 48, so the k2 check below always passes.
				length = realLen * 48;
				bufferdata = new int[length];

				System.arraycopy(tptgray, 0, graydata, 0, lengthtral);

				ByteBuffer mainBuffer = new ByteBuffer();

				int lineCnt = 0, currStrt = 0;
				int int_p1, int_p2, int_p3;
				int b1 = 0, b2 = 0, b3 = 0;
				int bit_count = 0;

				// Each pass handles one band of three source rows and emits three output lines.
				// Because of the integer division, leftover rows (height % 3) are not printed.
				while (lineCnt < (height / 3)) {
					ByteBuffer line1 = new ByteBuffer();
					ByteBuffer line2 = new ByteBuffer();
					ByteBuffer line3 = new ByteBuffer();
					b1 = 0;
					b2 = 0;
					b3 = 0;
					bit_count = 0;

					currStrt = i;

					// The loop steps through one row in 3-pixel cells, giving 128 cells for a
					// width of 384.
					for (i = currStrt; i < (width + currStrt); i += 3) {
						int_p1 = toStepIndex(graydata[i]);
						int_p2 = toStepIndex(graydata[i + 1]);
						int_p3 = toStepIndex(graydata[i + 2]);

						// The second and third rows of the cell are found one and two widths
						// further on in graydata.
						int dotlineoffsetup = width * 1;
						int int_p4 = toStepIndex(graydata[i + dotlineoffsetup]);
						int int_p5 = toStepIndex(graydata[i + dotlineoffsetup
								+ 1]);
						int int_p6 = toStepIndex(graydata[i + dotlineoffsetup
								+ 2]);

						dotlineoffsetup = width * 2;

						int int_p7 = toStepIndex(graydata[i + dotlineoffsetup]);
						int int_p8 = toStepIndex(graydata[i + dotlineoffsetup
								- 2]);
						int int_p9 = toStepIndex(graydata[i + dotlineoffsetup
								- 1]);

						// one packed dot pattern per output line for this 3x3 cell
						int[] dots = ditherCell(int_p1, int_p2, int_p3, int_p4,
								int_p5, int_p6, int_p7, int_p8, int_p9);
						// Eight 3-bit cells fill 24 bits, so every 8 cells flush 3 bytes per line.
						// 128 cells therefore give 48 bytes per line.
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
					// The loop has only advanced through the first row of the band; this skips the
					// two rows already read as cell rows 2 and 3.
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
					mainBuffer.appendBytes(bLine1);
					mainBuffer.appendBytes(bLine2);
					mainBuffer.appendBytes(bLine3);
				}

				byte[] bBmpBuffer = mainBuffer.getBuffer();

				if (help) Log.d("Prowess SDK 1.1.9Printer",
						"DITHER Ends.... : " + bBmpBuffer.length
						+ ", LenExp: " + length);

				// The dithered output is copied as unsigned values. If it is shorter than length,
				// the tail of bufferdata stays zero.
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
			// The input stream is closed here on success only; the early returns above leave it
			// open.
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
			// Output lines are reversed top to bottom, 48 bytes (width / 8) per line, and bytes
			// within a line keep their order.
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
				stmt = buildStatusFrame(newBuf);
				if (help) Log.d("Prowess SDK 1.1.9Printer",
						">>>>>>>>>> " + HexString.bufferToHex(stmt));
				return sendPackets(outStream, stmt);
			}

			else {

				if (help) Log.d("Prowess SDK 1.1.9Printer", "BigFile: " + hLength);
				// The packet count is rounded up. For example, 20160 bytes gives 3 packets of
				// 9984, 9984 and 192 bytes.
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
					response = sendPackets(outStream, pkt);
					// Sending stops at the first packet whose decoded response is non-zero, and
					// that code is returned.
					if (response != 0) {
						return response;
					}
				}

				return response;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	private int printImageFile(OutputStream outStream, File file,
			InputStream fileStream, boolean ditherOption) {
		// The header has to be read first because it sets width, height and compact, which the
		// converters rely on.
		boolean ret = readBmpHeader(file, fileStream);
		int isPrinted;
		if (ret != true)
			return -9;
		flushJunkData();
		if (ditherOption) {
			if (help) Log.e("Prowess SDK 1.1.9Printer",
					"<<<<<<<<<< NEW DITHERING GREYSCALE WAY 1 >>>>>>>>>>>>");
			// Passing null for the file is accepted here because printDitheredImage reads only
			// from fileStream.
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
			startTimeout();

			// The pauses before and after the write give the printer time before its reply is
			// polled.
			SystemClock.sleep(50);

			outStream.write(bytes);

			SystemClock.sleep(500);

			// This busy-waits until a reply byte arrives. It returns -11 only if cancelled is set
			// while no data is available.
			synchronized (fileStream) {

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
		// Byte 4 of the reply is returned as an unsigned 0..255 value. Any negative return is an
		// error code.
		ver = ver | (bytesarray[4] & 0xFF);
		if (help) Log.d(
				"Prowess SDK 1.1.9Printer",
				"Response of identity command : " + Integer.toHexString(ver));
		return ver;
	}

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
		flushJunkData();
		cancelled = false;

		// Types 1, 2 and 5 accept digits only, and types 3 and 4 accept printable bytes. The
		// length limit is 25 for types 1 and 3 and 12 for the rest. Too long returns -13 and bad
		// characters return -14.
		if (barcodeType == 1) {
			if (barcodeData.length() > 25)
				return -13;
			if (!isNumeric(barcodeData, 25))
				return -14;
			// Each frame is a type-specific 3-byte header, the data as hex, then a trailing 04.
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

		// If the read failed, rspPacket[0] is still 0 and is decoded as it is.
		rspCode = decodeReturnCode(rspPacket[0]);

		return rspCode;
	}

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

			// One dot-data row is written and one reply is awaited per pass. Cancelled is reset
			// before each row so a timeout applies only to that row.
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
					SystemClock.sleep(100);
					fileStream.read(rspPacket);
				}

				// A reply byte of -128 (0x80 as a signed byte) lets the next row be sent. Any
				// other value stops the loop, and that byte is decoded.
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

	private int sendPackets(OutputStream outStream, byte[] buffer) {
		int rspCode;
		byte[] rspPacket = new byte[10];

		cancelled = false;

		try {
			outStream.flush();

			startTimeout();
			outStream.write(buffer);

			SystemClock.sleep(5);

			// The reply is read from this.input, not from the stream the caller passed in. The
			// lock keeps other waiters off the same stream.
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
	 * The result is the XOR of the first len entries, and it is 0 when len is 0.
	 */
	private int xorChecksum(int buf[], int len) {
		int checksum = 0;
		int i = 0;
		for (i = 0; i < len; i++) {
			checksum = checksum ^ buf[i];
		}
		return (checksum);
	}
}
