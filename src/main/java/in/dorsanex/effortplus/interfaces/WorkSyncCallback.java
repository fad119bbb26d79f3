/*
 * Serializable sync request carrying a flag string, check-in/out options, auto-stop and export
 * switches, and a location callback.
 */
package in.dorsanex.effortplus.interfaces;

import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;
import in.dorsanex.effortplus.model.CurrentLocationCallback;

import java.io.Serializable;

public interface WorkSyncCallback extends Serializable {
    void onSyncRequested(String flag, CheckInOutContinueOptionsDto checkInOutOptions, boolean isAutoStopped, boolean exportSavedData, CurrentLocationCallback currentLocationCallback);
}
