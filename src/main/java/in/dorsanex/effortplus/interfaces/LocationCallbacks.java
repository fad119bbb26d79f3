/*
 * Joins Play services connection, connection-failure and result callbacks with one extra
 * location-ready signal.
 */
package in.dorsanex.effortplus.interfaces;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

public interface LocationCallbacks extends GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {
    void onLocationReady();
}
