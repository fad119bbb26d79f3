/*
 * Lazily created singleton around the platform enterprise license manager, used to activate a
 * license key. getInstance returns null for a null context, and also when the manager lookup
 * yields null. In that case no instance is stored, so the next call tries the lookup again.
 */
package com.samsung.android.knox.license;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;

public class EnterpriseLicenseHelper {
    private static EnterpriseLicenseHelper instance = null;

    private static EnterpriseLicenseManager licenseManager = null;

    private EnterpriseLicenseHelper(EnterpriseLicenseManager licenseManager2) {
        licenseManager = licenseManager2;
    }

    public static EnterpriseLicenseHelper getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            synchronized (EnterpriseLicenseHelper.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each building an instance.
                if (instance == null) {
                    EnterpriseLicenseManager licenseManager2 = EnterpriseLicenseManager.getInstance(context);
                    if (licenseManager2 != null) {
                        instance = new EnterpriseLicenseHelper(licenseManager2);
                    }
                }
            }
        }
        return instance;
    }

    public void activateLicense(String licenseKey) {
        licenseManager.activateLicense(licenseKey);
    }
}
