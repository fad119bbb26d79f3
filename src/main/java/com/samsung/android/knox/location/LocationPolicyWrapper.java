/*
 * Thin wrapper that forwards GPS calls to the LocationPolicy given to the constructor and returns
 * the policy's boolean result unchanged.
 */
package com.samsung.android.knox.location;

import android.app.enterprise.LocationPolicy;

public class LocationPolicyWrapper {
    private LocationPolicy policy = null;

    public LocationPolicyWrapper(LocationPolicy policy) {
        this.policy = policy;
    }

    public boolean setGpsStateChangeAllowed(boolean allow) {
        return this.policy.setGPSStateChangeAllowed(allow);
    }

    public boolean startGps(boolean start) {
        return this.policy.startGPS(start);
    }
}
