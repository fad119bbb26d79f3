// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager: the SDK is served by no registry.
// This device has no Knox, so the Knox API level is 0.
package com.samsung.android.knox;

public class EnterpriseDeviceManager {

    private EnterpriseDeviceManager() {
    }

    /** The Knox API level of the device; 0 when the device has no Knox. */
    public static int getAPILevel() {
        return 0;
    }
}
