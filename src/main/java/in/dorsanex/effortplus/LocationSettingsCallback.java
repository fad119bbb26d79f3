package in.dorsanex.effortplus;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Receives the answer of a location settings check (SettingsApi.checkLocationSettings(...)
 * .setResultCallback(this)): the result is handed to onLocationSettingsResult, where a screen can
 * start the resolution of a RESOLUTION_REQUIRED status.
 */
public interface LocationSettingsCallback extends ResultCallback {

    void onLocationSettingsResult(Result result);

    @Override
    default void onResult(Result result) {
        onLocationSettingsResult(result);
    }
}
