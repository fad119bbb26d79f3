/*
 * Inflates fragment_work_edit as this fragment's view, leaving the attach to the container for the
 * fragment manager; the fragment has no fields or other logic.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WorkEditFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(in.dorsanex.siemens.R.layout.fragment_work_edit, container, false);
    }

}
