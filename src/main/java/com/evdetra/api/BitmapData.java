package com.evdetra.api;

import java.io.Serializable;

/**
 * This class contains the bitmap parameters.
 */
class BitmapData implements Serializable {
	/**
	 * Field serialVersionUID. (value is -8632563339133022850)
	 */
	private static final long serialVersionUID = -8632563339133022850L;
	/**
	 * The array is kept as given and returned without copying, so changes by the caller show
	 * through getPixels.
	 */
	private final byte[] pixels;
	private final int ppi, lossy, depth, height, width,length;

	/**
	 * Constructor for Bitmap.
	 * 
	 * @param pixels
	 *            Field pixels.
	 * @param width
	 *            Field width.
	 * @param height
	 *            Field height.
	 * @param ppi
	 *            Field ppi.
	 * @param colorsPerPixel
	 *            Field colorsPerPixel.
	 * @param lossy
	 *            Field lossy.
	 */
	public BitmapData(byte[] pixels, int width, int height, int ppi,
			int colorsPerPixel, int lossy) {
		this.pixels = pixels;
		// length is fixed at construction and is 0 for a null array; it does not follow width,
		// height or depth.
		this.length = pixels != null ? pixels.length : 0;
		this.width = width;
		this.height = height;
		this.ppi = ppi;
		// The constructor's colorsPerPixel is stored and returned as depth.
		this.depth = colorsPerPixel;
		this.lossy = lossy;
	}

	/**
	 * Method getPpi.
	 * 
	 * @return int - Bitmap Pixels Per Inch.
	 */
	public int getPpi() {
		return ppi;
	}

	/**
	 * Method getPixels.
	 * 
	 * @return byte[] - Bitmap Pixels.
	 */
	public byte[] getPixels() {
		return pixels;
	}

	/**
	 * Method getLossy.
	 * 
	 * @return int - Lossy compression mode.
	 */
	public int getLossy() {
		return lossy;
	}

	/**
	 * Method getDepth.
	 * 
	 * @return int - Bitmap color depth or bits per pixel.
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * Method getHeight.
	 * 
	 * @return int - Bitmap Height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Method getLength.
	 * 
	 * @return int - Length of the pixel data in bytes.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Method getWidth.
	 * 
	 * @return int - Bitmap Width.
	 */
	public int getWidth() {
		return width;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The pixel bytes are left out of the text.
		return "Bitmap [" + width + " x " + height + " x " + depth + ", ppi = "
				+ ppi + ", lossy = " + lossy + "]";
	}
}
