/*
 * Fragment with no state or logic: its one method inflates the fragment_followup_work_details
 * layout for the given container without attaching it.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FollowupWorkDetailsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(in.dorsanex.siemens.R.layout.fragment_followup_work_details, container, false);
    }
}
