/*
 * Receives the result of a SIM-change SMS send. Only when the caller holds the provider permission
 * and the send reports RESULT_OK does it delete the SimChangeMessage carried in the "message"
 * extra from SimCardChangeDao.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.SimChangeMessage;
import in.dorsanex.effortplus.dao.SimCardChangeDao;

public class SMSTheftReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!AppUtils.hasPermission(EffortProvider.PERMISSION, context)) {
            return;
        }

        if (intent == null) {
            return;
        }

        // A failed or cancelled send returns here and leaves the stored SIM-change record in
        // place.
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }
        if (intent.getExtras().containsKey("message")) {
            SimChangeMessage simChangeMessage = (SimChangeMessage) intent.getSerializableExtra("message");
            if (simChangeMessage != null) {
                SimCardChangeDao.getInstance(context).delete(simChangeMessage);
            }
        }
    }
}
