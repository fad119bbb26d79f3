/*
 * Shows the custom entities screen by inflating fragment_custom_entities without attaching it, so
 * the fragment manager can add it to the container.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class CustomEntitesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(in.dorsanex.siemens.R.layout.fragment_custom_entities, container, false);
    }
}
