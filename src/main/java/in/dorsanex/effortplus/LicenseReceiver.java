/*
 * Receives the Knox license status broadcast and stores the outcome in the "elmLicenseEnabled"
 * setting. It shows a short toast and relays the result inside the app as SplashActivity's enabled
 * or failed local broadcast.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.SettingsStore;

public class LicenseReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if(intent.getAction().equals( "com.samsung.android.knox.intent.action.LICENSE_STATUS" )) {
			String status = intent.getStringExtra( "com.samsung.android.knox.intent.extra.LICENSE_STATUS" );
			SettingsStore preferences = SettingsStore.getInstance(context);
			// Only a status of "success", in any letter case, counts as activation. A missing or
			// other status takes the failure path, whose toast shows the error code extra, or 0
			// when it is absent.
			if(status != null && "success".equalsIgnoreCase(status)) {
				Toast.makeText( context,"License activation: " + status, Toast.LENGTH_SHORT).show();
				preferences.setSetting("elmLicenseEnabled","true");
				// The setting is written and the application notified before the local broadcast
				// is sent.
				EffortApplication.getInstance().onLicenseEnabled();
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SplashActivity.ACTION_ELM_LICENSE_ENABLED));
			} else {
				int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
				Toast.makeText(context, "License activation failed: "+errorCode, Toast.LENGTH_SHORT).show();
				preferences.setSetting("elmLicenseEnabled","false");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SplashActivity.ACTION_ELM_LICENSE_FAILED));
			}
		}
	}
}
