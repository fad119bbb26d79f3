package com.evdetra.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * Class SmartCardTimeoutTask. A timer task that handles the timeout event for
 * smart card operations.
 */
class SmartCardTimeoutTask extends TimerTask {

	/** Field sc. */
	final SmartCard sc;

	/**
	 * Constructor for SmartCardTimeoutTask.
	 * 
	 * @param abSmartCard
	 *            Field sc.
	 */
	SmartCardTimeoutTask(SmartCard abSmartCard) {
		sc = abSmartCard;
	}

	@Override
	public void run() {
		if (SmartCard.help)
			Log.d("Prowess SDK 1.1.9Smartcard", "Timeout Happened..........!");
		// Only flags are set here; the smart card code must poll timedOut to notice the timeout.
		sc.timedOut = true;
		sc.lastError = -1;
	}
}
