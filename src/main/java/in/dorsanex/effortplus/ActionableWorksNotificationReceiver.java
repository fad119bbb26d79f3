/*
 * Receives a broadcast and, whatever its content, refreshes actionable works through AppUtils with
 * the flag false.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionableWorksNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context outlives this receiver, whose own context is only valid during
        // onReceive.
        AppUtils.refreshActionableWorks(context.getApplicationContext(), false);
    }
}
