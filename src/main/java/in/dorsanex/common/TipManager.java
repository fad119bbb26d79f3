/*
 * Shows a tip fragment in an activity's layout container when the settings store allows it.
 * getInstance hands out one lazily created shared manager. showTip builds a CheckInTipFragment
 * carrying the text, the ad flag and a tip id, then commits a transaction that either places it in
 * the given container or hides it.
 */
package in.dorsanex.common;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import in.dorsanex.effortplus.CheckInTipFragment;
import in.dorsanex.effortplus.Refreshable2;
import in.dorsanex.effortplus.dao.SettingsStore;

public class TipManager {

    String textKey = "tiplabeltext";
    public static String canShowAdsKey = "canShowAdds";
    private static TipManager instance = null;
    SettingsStore prefs;

    public static TipManager getInstance() {
        if (instance == null) {
            instance = new TipManager();
        }
        return instance;
    }
    

    public void showTip(Context context, String text, String tipId, int layoutId, Refreshable2 fireCheckInListener, boolean canShowAds) {
        try {
            prefs = SettingsStore.getInstance(context);

            CheckInTipFragment fragment = new CheckInTipFragment();
            fragment.listener = fireCheckInListener;
            Bundle args = new Bundle();
            // Concatenation turns a null text into the string "null" instead of failing.
            args.putString(textKey, "" + text);
            args.putBoolean(canShowAdsKey, canShowAds);
            // The id is prefixed with this class's name, so tipId "home" becomes
            // "in.dorsanex.common.TipManagerhome".
            args.putString("tipId", this.getClass().getName() + tipId);
            FragmentTransaction fragmentTransaction = ((FragmentActivity) context).getSupportFragmentManager()
                    .beginTransaction();
            // Shown only when a "checkInCustomer" value is stored and "canShowTip" is true, which
            // it is when unset.
            if (prefs.getLong("checkInCustomer") != null && prefs.getBoolean("canShowTip",true)  ) {
                fragment.setArguments(args);
                fragmentTransaction.replace(layoutId, fragment);
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.hide(fragment);
            }
            // Any exception, such as a context that is not a FragmentActivity, ends the method
            // without showing anything.
            fragmentTransaction.commit();

        } catch (Exception e) {
            /* do nothing here */
        }
    }
}
