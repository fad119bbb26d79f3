// Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager (KLM): the SDK is served by no
// registry. It always refuses: every activation is answered with a failed licence-status broadcast.
package com.sec.enterprise.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    /** Knox's error code for a licence key that is not valid. */
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /** Answers, as Knox does, with a licence-status broadcast; here the status is always "fail". */
    public void activateLicense(String licenseKey) {
        Intent status = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        status.setPackage(context.getPackageName());
        status.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
        status.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
        context.sendBroadcast(status);
    }
}
