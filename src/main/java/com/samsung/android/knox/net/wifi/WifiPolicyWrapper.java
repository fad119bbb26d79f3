/*
 * Thin wrapper that forwards the Wi-Fi state-change permission to a WifiPolicy and returns the
 * policy's boolean result as is.
 */
package com.samsung.android.knox.net.wifi;

import android.app.enterprise.WifiPolicy;

public class WifiPolicyWrapper {
    private WifiPolicy policy = null;

    public WifiPolicyWrapper(WifiPolicy policy) {
        this.policy = policy;
    }

    public boolean setWifiStateChangeAllowed(boolean allow) {
        return this.policy.setWifiStateChangeAllowed(allow);
    }
}
