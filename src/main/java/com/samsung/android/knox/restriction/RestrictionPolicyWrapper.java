package com.samsung.android.knox.restriction;

import android.app.enterprise.RestrictionPolicy;

/**
 * This class passes calls straight through to RestrictionPolicy, and a null policy fails on first
 * use.
 */
public class RestrictionPolicyWrapper {
    private RestrictionPolicy policy = null;

    public RestrictionPolicyWrapper(RestrictionPolicy policy2) {
        this.policy = policy2;
    }

    public boolean allowWifi(boolean allow) {
        return this.policy.allowWiFi(allow);
    }
}
