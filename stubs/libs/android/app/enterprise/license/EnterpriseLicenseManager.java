// Stand-in for the Samsung Knox SDK's EnterpriseLicenseManager (ELM): the SDK is served by no
// registry. It always refuses: every activation is answered with a failed licence-status broadcast.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    /** Knox's error code for a licence key that is not valid. */
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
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
