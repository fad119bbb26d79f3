package com.evdetra.api;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

public class Printer {
    static volatile boolean help = Setup.help;
    private int width;
    private int height;
    int status = 0;
    private boolean compact = false;

    // Compares a 4x4 block of levels with an ordered-dither threshold matrix; each row sets the top four bits of one value.
    private int[] encodeThresholds(int level0, int level1, int level2, int level3, int level4, int level5, int level6,
            int level7, int level8, int level9, int level10, int level11, int level12, int level13, int level14,
            int level15) {
        // Only the high nibble of each row is used; the low four bits are always zero.
        int[] bits = new int[4];
        // The thresholds run from 1 to 16, so a level of 0 always sets its bit and a level of 16
        // or more sets only the bit for the threshold of 16 (level12).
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

    private static String[] splitPadded(String str, int nCols) {
        String[] result;
        // An empty string still yields one row, made only of nCols spaces.
        if (str.length() == 0) {
            result = new String[1];
            result[0] = "";
            for (int i = 0; i < nCols; i++) {
                result[0] = String.valueOf(result[0]) + " ";
            }
            return result;
        }
        // Rounds up so a partial last chunk gets its own entry, e.g. a length of 10 with nCols 4
        // gives 3 chunks: 4, 4 and 2 characters.
        int newLen = (int) Math.ceil((double) str.length() / nCols);
        String[] result2 = new String[newLen];
        int count = 0;
        int startIdx = 0;
        int endIdx = nCols;
        while (count < newLen - 1) {
            result2[count] = str.substring(startIdx, endIdx);
            startIdx = endIdx;
            endIdx += nCols;
            count++;
        }
        result2[newLen - 1] = str.substring(startIdx);
        // The last chunk is padded to nCols with spaces; the padding counts platform-encoded
        // bytes, so multi-byte characters can make a row shorter in characters.
        if (result2[newLen - 1].length() != nCols) {
            byte[] buffer = new byte[nCols];
            byte[] src = result2[newLen - 1].getBytes();
            int src_len = src.length;
            if (src_len > nCols) {
                src_len = nCols;
            }
            System.arraycopy(src, 0, buffer, 0, src_len);
            for (int i2 = nCols - 1; i2 >= src_len; i2--) {
                buffer[i2] = 32;
            }
            result2[newLen - 1] = new String(buffer);
        }
        return result2;
    }

    private byte[][] convertImage(File imageFile, InputStream fis) {
        if (help) {
            Log.d("Prowess SDK 1.1.9Printer", ">>>>>>>>> convertAndPrintNew...");
        }
        try {
            int[] pixel = new int[4];
            // One bit per pixel, so width * height must be a multiple of 8; any remainder pixels
            // fill bits that are never stored.
            int lengBuf = width * height / 8;
            int[] pixmap = new int[lengBuf];
            int bytesPerPixel = 4;
            // Compact input is packed RGB with 3 bytes per pixel; otherwise each pixel takes 4
            // bytes and the fourth is skipped.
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
            // The whole stream is read into memory before decoding, 8192 bytes at a time; read
            // returns -1 only at end of stream.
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
                // Java bytes are signed, so a dark byte such as 10 gives 10 ^ 0xff = 245, which
                // passes, while any negative value (128 to 255 unsigned) gives a negative result
                // and never counts as dark.
                if ((pixel[0] ^ 0xff) > 100 && (pixel[1] ^ 0xff) > 100 && (pixel[2] ^ 0xff) > 100) {
                    bytevalue2 |= bytevalue;
                }
                bytevalue >>= 1;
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
            // excess only feeds the log message; the packets are built from pixmap regardless of
            // it.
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
            // A status of 0 means success; -9 marks bad data or a missing file and -1 other I/O
            // failures.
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

    private static byte[][] textToRows(String printData, boolean b) {
        Vector lineVector = new Vector();
        int startIndex = 0;
        while (true) {
            // Splits on the newline character (10); a trailing newline yields a final empty line,
            // which is then padded to a full row of spaces.
            int i = printData.indexOf(10, startIndex);
            if (i == -1) {
                i = printData.length();
            }
            lineVector.addElement(printData.substring(startIndex, i));
            if (i == printData.length()) {
                // The flag picks the row width: 42 bytes when true, 24 when false.
                return toPaddedRows(lineVector, b ? (byte) 42 : (byte) 24);
            }
            startIndex = i + 1;
        }
    }

    private static byte[][] toPaddedRows(Vector data, byte width) {
        // Builds a data.size() by width array of bytes; rows longer than width are cut and shorter
        // ones filled with spaces (32) from the end.
        byte[][] bArr = (byte[][]) Array.newInstance((Class<?>) Byte.TYPE, data.size(), width);
        for (int i = 0; i < bArr.length; i++) {
            byte[] rowData = ((String) data.elementAt(i)).getBytes();
            int len = rowData.length;
            if (len > width) {
                len = width;
            }
            System.arraycopy(rowData, 0, bArr[i], 0, len);
            for (int j = width - 1; j >= len; j--) {
                bArr[i][j] = 32;
            }
        }
        return bArr;
    }
}
