// Stand-in for the WSQ fingerprint image decoder that the device SDK bundles: served by no
// registry and no codec is had here. decode always fails, which FpsImageAPI reports as a null image.
package com.evdetra.api;

import java.io.IOException;
import java.io.InputStream;

class WsqDecoder {

	private WsqDecoder() {
	}

	static BitmapData decode(InputStream input) throws IOException {
		throw new IOException("WSQ decoding is not available in this build");
	}
}
