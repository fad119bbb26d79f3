package com.samsung.android.knox.net.wifi;

import android.app.enterprise.WifiPolicy;

/**
 * This class passes calls straight through to WifiPolicy, and a null policy fails on first use.
 */
public class WifiPolicyWrapper {
    private WifiPolicy policy = null;

    public WifiPolicyWrapper(WifiPolicy policy2) {
        this.policy = policy2;
    }

    public boolean setWifiStateChangeAllowed(boolean allow) {
        return this.policy.setWifiStateChangeAllowed(allow);
    }
}
