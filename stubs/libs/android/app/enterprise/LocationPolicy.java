// Stand-in for the Samsung Knox SDK's LocationPolicy: the SDK is served by no registry. This
// device has no Knox, so no policy is applied and every call answers false.
package android.app.enterprise;

public class LocationPolicy {

    public boolean setGPSStateChangeAllowed(boolean allow) {
        return false;
    }

    public boolean startGPS(boolean start) {
        return false;
    }
}
