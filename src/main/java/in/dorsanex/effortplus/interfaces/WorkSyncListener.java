/*
 * Serializable sync request with the same signature as WorkSyncCallback, so implementations can
 * travel in a Bundle.
 */
package in.dorsanex.effortplus.interfaces;

import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;

import java.io.Serializable;

public interface WorkSyncListener extends Serializable {
    void onSyncRequested(String flag, CheckInOutContinueOptionsDto checkInOutOptions, boolean isAutoStopped, boolean exportSavedData, CurrentLocationCallback currentLocationCallback);
}
