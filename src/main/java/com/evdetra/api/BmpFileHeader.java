package com.evdetra.api;

/**
 * Class BmpFileHeader. The 14-byte BITMAPFILEHEADER of a BMP file: the "BM" type, the file
 * size, the reserved word and the offset of the pixel data.
 */
class BmpFileHeader {
	int bfType1;
	int bfType2;
	int bfSize;
	int bfReserved;
	int bfOffBits;
}
