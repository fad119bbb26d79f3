package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Class ClscrTimeoutTask. Runs when the 10 second response timeout of Clscr expires.
 */
class ClscrTimeoutTask extends TimerTask {

	/** Field clscr. */
	final Clscr clscr;

	ClscrTimeoutTask(Clscr clscr) {
		this.clscr = clscr;
	}

	@Override
	public void run() {
		if (Clscr.help)
			Log.d(Clscr.TAG, "Timeout Happened..........!");
		// Only the flag is set; the waiting loop in Clscr sees it, cancels the timer and returns
		// READ_TIME_OUT.
		clscr.timedOut = true;
	}
}
