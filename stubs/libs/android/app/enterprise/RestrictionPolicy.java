// Stand-in for the Samsung Knox SDK's RestrictionPolicy: the SDK is served by no registry. This
// device has no Knox, so no restriction is applied and the call answers false.
package android.app.enterprise;

public class RestrictionPolicy {

    public boolean allowWiFi(boolean allow) {
        return false;
    }
}
