/*
 * Fragment whose view is inflated from the fragment_my_effort layout without attaching it to the
 * container.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MyEffortFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        return inflater.inflate(in.dorsanex.siemens.R.layout.fragment_my_effort, container, false);
    }
}
