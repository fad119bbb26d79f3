/*
 * The status strip of the home and agenda screens: when the last sync ran and whether work is on,
 * as the navigation drawer's header shows them. The hosts call refreshStatus (or refresh) after a
 * sync, a resume or a change of working hours.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.SettingsStore;

public class StatusFragment extends Fragment {

    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusText = new TextView(getActivity());
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        statusText.setPadding(padding, padding / 2, padding, padding / 2);
        refreshStatus();
        return statusText;
    }

    public void refresh() {
        refreshStatus();
    }

    public void refreshStatus() {
        if (statusText == null || getActivity() == null) {
            return;
        }
        android.content.Context context = getActivity().getApplicationContext();
        String lastSyncTimeStr = SettingsStore.getInstance(context).getString("localSyncTime");
        String syncStatus = "Never";
        Date lastSyncTime = TextUtils.isEmpty(lastSyncTimeStr) ? null : DateUtils2.parse(lastSyncTimeStr);
        if (lastSyncTime != null) {
            // Today's sync shows only the time; earlier syncs also show the date.
            syncStatus = (DateUtils.isToday(lastSyncTime.getTime()) ? AppUtils.getTimeFormat(context)
                    : AppUtils.getDateTimeFormat(context)).format(lastSyncTime);
        }
        statusText.setText("Last sync: " + syncStatus + "    Work: " + (AppUtils.isWorking(context) ? "ON" : "OFF"));
    }
}
