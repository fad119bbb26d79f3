/*
 * Handles each intent it receives on the IntentService worker thread by starting a sync through
 * AppUtils.startSync, labelled with this service's source string.
 */
package in.dorsanex.effortplus;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class PendingItemSyncService extends IntentService {

    public PendingItemSyncService() {
        super(PendingItemSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("PendingItemSyncService", "Calling Sync Service");
        AppUtils.startSync(getApplicationContext(), "FromPendingItemSyncService");
    }
}
