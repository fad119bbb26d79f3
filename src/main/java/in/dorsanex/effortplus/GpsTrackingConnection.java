/*
 * Singleton connection callback for the fused location provider. Once the shared Google API client
 * connects, it asks for high-accuracy updates at the configured tracking interval, delivered as
 * broadcasts to FusedTrackReceiver. Connection failures are only logged, and a suspension does
 * nothing.
 */
package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortplus.dao.SettingsStore;

public class GpsTrackingConnection implements	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	private static Context appContext;
	private static GpsTrackingConnection instance;
	public static GoogleApiClient locationClient;

	/**
	 * Creates the single instance lazily; every call replaces the stored context that onConnected
	 * uses to read settings.
	 */
	public static GpsTrackingConnection getInstance(Context context) {
		if (instance == null) {
			instance = new GpsTrackingConnection();
		}
		appContext = context;

		return instance;
	}

	private GpsTrackingConnection() {

	}

	@Override
	public void onConnected(Bundle connectionHint) {

		EffortApplication.log("GPSTrackClientHandler",
				"Connected to location client.");

		// Updates are requested only while the client is present and connected.
		if (locationClient != null && locationClient.isConnected()) {
			LocationRequest req = new LocationRequest();

			req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			
			// Default interval is 10 * 60 * 1000 = 600000 ms, or 10 minutes, when the setting is
			// absent. The same value is passed to both setInterval and setFastestInterval.
			long trackFrequency = SettingsStore.getInstance(appContext).getLongOr("trackFrequency", 10 * 60 * 1000);
			req.setInterval(trackFrequency);
			req.setFastestInterval(trackFrequency);
			
			Intent locationUpdateIntent = new Intent(EffortApplication.getInstance().getApplicationContext(), FusedTrackReceiver.class);
			// Request code 6 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
			// FusedTrackReceiver across calls and updates its extras, so repeated connections
			// target the same broadcast.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(EffortApplication.getInstance().getApplicationContext(), 6, locationUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Delivery goes through the PendingIntent, so each fix reaches FusedTrackReceiver.
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, req, pendingIntent);

			EffortApplication.log("GPSTrackClientHandler",
					"Requested GPS(Fused) location updates (for tracking).");
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		EffortApplication.log("GPSTrackClientHandler",
				"Connection to location client failed.");
	}
}
