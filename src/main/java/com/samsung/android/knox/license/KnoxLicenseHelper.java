/*
 * Lazily created singleton that wraps the enterprise license manager and activates license keys
 * through it. A null context gives null straight away, and a null manager from the lookup also
 * gives null and leaves instance unset, so a later call retries.
 */
package com.samsung.android.knox.license;

import android.content.Context;

import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

public class KnoxLicenseHelper {
    private static KnoxLicenseHelper instance = null;

    /**
     * The manager is stored statically, so it belongs to the class, not to the one instance.
     */
    private static KnoxEnterpriseLicenseManager knoxLicenseManager = null;

    private KnoxLicenseHelper(KnoxEnterpriseLicenseManager licenseManager) {
        knoxLicenseManager = licenseManager;
    }

    public static KnoxLicenseHelper getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            synchronized (KnoxLicenseHelper.class) {
                // Rechecked under the class lock so that threads racing past the outer check
                // create only one instance.
                if (instance == null) {
                    KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
                    if (licenseManager != null) {
                        instance = new KnoxLicenseHelper(licenseManager);
                    }
                }
            }
        }
        return instance;
    }

    public void activateLicense(String licenseKey) {
        knoxLicenseManager.activateLicense(licenseKey);
    }
}
