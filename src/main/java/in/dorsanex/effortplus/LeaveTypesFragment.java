/*
 * Inflates fragment_leave_types as the fragment's view without attaching it to the container, and
 * adds no other behaviour.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

public class LeaveTypesFragment extends Fragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_leave_types, container, false);

		return rootView;
	}
}
