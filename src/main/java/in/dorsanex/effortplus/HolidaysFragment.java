/*
 * Fragment that only inflates fragment_holidays, without attaching it to the container;
 * HolidaysActivity looks it up by the holidaysFragment id.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class HolidaysFragment extends Fragment {

    public HolidaysFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_holidays, container, false);
    }

}
