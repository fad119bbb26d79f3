/*
 * Calls AppUtils.stopWorkAtEndOfDay with a null second argument on every broadcast this receiver
 * gets.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EndOfDayAlarmForStopworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.stopWorkAtEndOfDay(context, null);
	}

}
