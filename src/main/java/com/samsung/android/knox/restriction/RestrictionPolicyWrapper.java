/*
 * Thin wrapper over a RestrictionPolicy that forwards the allow-Wi-Fi setting and hands back the
 * policy's boolean result unchanged.
 */
package com.samsung.android.knox.restriction;

import android.app.enterprise.RestrictionPolicy;

public class RestrictionPolicyWrapper {
    private RestrictionPolicy policy = null;

    public RestrictionPolicyWrapper(RestrictionPolicy policy) {
        this.policy = policy;
    }

    public boolean allowWifi(boolean allow) {
        return this.policy.allowWiFi(allow);
    }
}
