/*
 * Inflates the custom-entity view layout without attaching it to the container and returns it as
 * the fragment's view; no data is bound in either lifecycle method.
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
public class ViewCustomEntityFragment extends Fragment {

    public ViewCustomEntityFragment() {
        // Required empty public constructor
    }

    /**
     * Only delegates to the superclass; no setup happens after the activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewRoot = inflater.inflate(R.layout.fragment_view_custom_entity, container, false);
        return viewRoot;
    }

}
