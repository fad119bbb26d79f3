/*
 * Inflates the check-ins layout for a fragment that CheckInsActivity looks up by id and shows;
 * passing false leaves attaching the view to the fragment manager.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

public class CheckInsFragment  extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_checkins, container, false);
    }

}
