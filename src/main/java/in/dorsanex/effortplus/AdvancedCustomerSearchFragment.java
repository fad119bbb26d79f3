/*
 * Chooses between two customer search layouts from a stored setting and the running platform
 * version.
 */
package in.dorsanex.effortplus;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

public class AdvancedCustomerSearchFragment extends Fragment {
    SettingsStore preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.preferences = SettingsStore.getInstance(getActivity());
        // The setting defaults to true, so floating labels are used unless the setting is stored
        // as false.
        boolean useFloatingLabels = this.preferences.getBoolean("showFloatingEditText", true);
        // Both conditions must hold; below Honeycomb the plain layout is always used, whatever the
        // setting says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && useFloatingLabels) {
            return inflater.inflate(R.layout.fragment_advanced_customer_search_float, container, false);
        }
        return inflater.inflate(R.layout.fragment_advanced_customer_search, container, false);
    }
}
