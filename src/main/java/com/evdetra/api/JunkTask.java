package com.evdetra.api;

import java.util.TimerTask;

/**
 * Class JunkTask. Runs after the junk delay of Clscr and stops its junk flush thread.
 */
class JunkTask extends TimerTask {

	/** Field clscr. */
	final Clscr clscr;

	JunkTask(Clscr clscr) {
		this.clscr = clscr;
	}

	@Override
	public void run() {
		// The handler is cleared first, so the interrupt is not reported to it as a failure.
		clscr.junkThread.setUncaughtExceptionHandler(null);
		clscr.junkThread.interrupt();
		clscr.junkThread = null;
		// junkFlushed releases flushJunkData even though the flush was cut short.
		clscr.junkFlushed = true;
	}
}
