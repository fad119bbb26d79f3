package com.evdetra.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bitmap with attached metadata and text lines.
 */
class BitmapWithMetadata extends BitmapData {

	/**
	 * Field serialVersionUID. (value is -4243273616650162026)       
	 */
	private static final long serialVersionUID = -4243273616650162026L;
	/**
	 * A LinkedHashMap keeps metadata in the order the caller's map gave it.
	 */
	private final Map<String, String> metadata = new LinkedHashMap<String, String>();
	private final List<String> lines = new ArrayList<String>();

	
	/**
	 * Constructor for BitmapWithMetadata.
	 * @param pixels byte[]    
	 * @param width int    
	 * @param height int    
	 * @param ppi int    
	 * @param colorsPerPixel int    
	 * @param lossy int
	 */
	public BitmapWithMetadata(byte[] pixels, int width, int height, int ppi,
                              int colorsPerPixel, int lossy) {
		// Passing null gives an empty map and, since no lines follow, an empty list.
		this(pixels, width, height, ppi, colorsPerPixel, lossy, null);
	}

	/**
	 * Constructor for BitmapWithMetadata.
	 * @param pixels byte[]    
	 * @param width int    
	 * @param height int    
	 * @param ppi int    
	 * @param colorsPerPixel int    
	 * @param lossy int    
	 * @param metadata Map<String,String>    
	 * @param lines String[]
	 */
	public BitmapWithMetadata(byte[] pixels, int width, int height, int ppi,
			int colorsPerPixel, int lossy, Map<String, String> metadata,
			String... lines) {
		super(pixels, width, height, ppi, colorsPerPixel, lossy);
		if (metadata != null)
			this.metadata.putAll(metadata);
		// Null entries are dropped, so getLines never holds a null.
		if (lines != null) 
			for (String line : lines)
				if (line != null)
					this.lines.add(line);
	}
	

	/**
	 * Method getMetadata. 
	 * @return Map<String,String>           
	 */
	public Map<String, String> getMetadata() {
		// The live map is returned, so callers can change this object's metadata.
		return metadata;
	}

	/**
	 * Method getLines. 
	 * @return List<String>           
	 */
	public List<String> getLines() {
		return lines;
	}
}
