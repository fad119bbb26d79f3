// Stand-in for the WSQ fingerprint image encoder that the device SDK bundles: served by no
// registry and no codec is had here. encode always fails, which FpsImageAPI reports as a null image.
package com.evdetra.api;

import java.io.IOException;
import java.io.OutputStream;

class WsqEncoder {

	private WsqEncoder() {
	}

	static void encode(OutputStream output, BitmapData bitmap, float bitrate, boolean nistHeader,
			String comment) throws IOException {
		throw new IOException("WSQ encoding is not available in this build");
	}
}
