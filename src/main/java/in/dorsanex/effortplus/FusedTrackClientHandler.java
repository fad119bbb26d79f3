/*
 * Receives GoogleApiClient connection callbacks. On connect, it asks the fused location provider
 * for balanced-power updates delivered as broadcasts to FusedTrackReceiver. One shared instance
 * keeps the Context from the most recent getInstance call, and that Context is used to read the
 * tracking interval. The static googleApiClient must be assigned and connected before onConnected
 * runs, or no request is made.
 */
package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;

import in.dorsanex.effortplus.dao.SettingsStore;

public class FusedTrackClientHandler implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
	com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
 
	private static Context appContext;
	
	private static FusedTrackClientHandler instance = null;
	
	public static com.google.android.gms.common.api.GoogleApiClient googleApiClient;

	private FusedTrackClientHandler() { }
	public static FusedTrackClientHandler getInstance(Context context) {
		if (instance == null) {
			instance = new FusedTrackClientHandler();
		}
		// The context is replaced on every call, so settings are read through whichever context
		// was passed last.
		appContext = context;
		return instance;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		EffortApplication.log("FusedTrackClientHandler",
				"Connection to location client failed.");
	}

	@Override
	public void onConnected(Bundle bundle) {
		EffortApplication.log("FusedTrackClientHandler", "Connected to location client.");
		// Requests updates only when a client is set and its isConnected() check passes.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			SettingsStore settingsStore = SettingsStore.getInstance(appContext);
			// Default is 10 × 60 × 1000 = 600,000 ms, ten minutes. Setting the fastest interval to
			// the same value keeps updates from coming more often than that.
			long trackFrequency = settingsStore.getLongOr(
					"trackFrequency", 10 * 60 * 1000);
			locationRequest .setInterval(trackFrequency);
			locationRequest
					.setFastestInterval(trackFrequency);
			Intent intent = new Intent(EffortApplication.getInstance()
					.getApplicationContext(), FusedTrackReceiver.class);
			// FLAG_UPDATE_CURRENT reuses a matching PendingIntent. A later connect therefore
			// replaces the earlier update request registered on it instead of adding another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					EffortApplication.getInstance().getApplicationContext(), 6, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

 
			com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest,pendingIntent);
			EffortApplication.log("FusedTrackClientHandler",
					"Requested fused location updates (for tracking).");
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
 	}
 }
