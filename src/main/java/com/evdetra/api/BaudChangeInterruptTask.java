package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Class BaudChangeInterruptTask. A TimerTask used to interrupt BaudChange
 * operations if they take too long to complete.
 */
class BaudChangeInterruptTask extends TimerTask {

	/** Field baudChange. */
	final BaudChange baudChange;

	/**
	 * Constructor for BaudChangeInterruptTask.
	 * 
	 * @param baudChange
	 *            Field baudChange.
	 */
	BaudChangeInterruptTask(BaudChange baudChange) {
		this.baudChange = baudChange;
	}

	@Override
	public void run() {
		if (BaudChange.help)
			Log.d("Prowess SDK 1.1.9BaudChange", "Timer Task to interrupt thread.........");
		// The handler is cleared before the interrupt, so the drain thread's exception reaches no
		// handler.
		baudChange.junkDrainer.setUncaughtExceptionHandler(null);
		baudChange.junkDrainer.interrupt();
		baudChange.junkDrainer = null;
		// Setting this flag releases whatever is waiting for the drain to end.
		baudChange.junkFlushed = true;
	}
}
