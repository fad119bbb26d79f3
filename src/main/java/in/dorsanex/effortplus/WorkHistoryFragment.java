/*
 * Supplies fragment_work_history as the fragment's view, inflated against the container for layout
 * parameters but not attached, since the fragment manager attaches it.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

public class WorkHistoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_work_history, container, false);
    }

}
