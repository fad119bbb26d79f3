// Stand-in for the Samsung Knox SDK's WifiPolicy: the SDK is served by no registry. This device
// has no Knox, so no policy is applied and the call answers false.
package android.app.enterprise;

public class WifiPolicy {

    public boolean setWifiStateChangeAllowed(boolean allow) {
        return false;
    }
}
