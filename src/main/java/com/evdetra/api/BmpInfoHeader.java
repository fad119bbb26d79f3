package com.evdetra.api;

/**
 * Class BmpInfoHeader. The 40-byte BITMAPINFOHEADER of a BMP file.
 */
class BmpInfoHeader {
	int biSize;
	int biWidth;
	int biHeight;
	int biPlanes;
	int biBitCount;
	int biCompression;
	int biSizeImage;
	int biXPelsPerMeter;
	int biYPelsPerMeter;
	int biClrUsed;
	int biClrImportant;
}
