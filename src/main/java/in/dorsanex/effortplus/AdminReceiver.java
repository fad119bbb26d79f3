package in.dorsanex.effortplus;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device administrator, which SplashActivity asks the user to enable before it
 * activates the Knox licence. When the user removes the administrator again, Knox can no longer
 * be managed, so the licence is marked as not enabled.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        EffortApplication.log("AdminReceiver", "Device administrator disabled.");
        EffortApplication.getInstance().disableKnox(context);
    }
}
