/*
 * Inflates the normal job view layout and keeps a reference to its pending-jobs text view.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

public class ViewJobFragment extends Fragment{

	/**
	 * Null until onCreateView runs, then the pendingJobTextView inside the inflated layout.
	 */
	TextView pendingJobView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_normal_job_view, container, false);
		pendingJobView = (TextView)rootView.findViewById(R.id.pendingJobTextView);
        return rootView;
	}

}
