/*
 * Inflates the pending-tasks fragment layout into its container without attaching it and adds no
 * behavior of its own.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

public class PendingTasksFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_pending_tasks,
				container, false);

		return rootView;
	}
}
