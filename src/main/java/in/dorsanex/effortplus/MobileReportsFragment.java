/*
 * Gives a reports fragment its view by inflating fragment_mobile_reports with attachToRoot false,
 * which leaves the fragment framework to add the view to the container.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MobileReportsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(in.dorsanex.siemens.R.layout.fragment_mobile_reports, container, false);
    }
}
