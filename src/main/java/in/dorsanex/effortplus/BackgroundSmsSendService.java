package in.dorsanex.effortplus;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;

import in.dorsanex.effortplus.dao.SimCardChangeDao;
import in.dorsanex.effortplus.model.SimChangeMessage;

/**
 * Sends the queued SIM-change messages (sim_card_change_messages not yet processed) by SMS to
 * their receiver numbers. SMSTheftReceiver gets each sent result with the message as "message"
 * and deletes the ones that went out, so a failed one is sent again on the next run.
 */
public class BackgroundSmsSendService extends JobIntentService {

    /**
     * Cleared while the sync services are stopped (sign out, form discard); SyncService sets it
     * again after a sync.
     */
    public static boolean enabled = true;

    static void enqueueSend(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, BackgroundSmsSendService.class, 1003, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        if (!enabled || !AppUtils.hasPermission(Manifest.permission.SEND_SMS, context)) {
            return;
        }
        for (SimChangeMessage message : SimCardChangeDao.getInstance(context).getUnprocessedMessages()) {
            Intent sentIntent = new Intent(context, SMSTheftReceiver.class);
            // A data URI per message keeps each PendingIntent, and its extra, apart.
            sentIntent.setData(Uri.parse("content://in.dorsanex.effort.sim_change_sent/" + message.getId()));
            sentIntent.putExtra("message", message);
            PendingIntent sent = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE);
            AppUtils.sendSms(message.getReceiverNumber(), message.getMessageBody(), sent);
        }
    }
}
