/*
 * Fragment that only inflates the route-plan customer-activities layout, leaving the returned view
 * unattached for the fragment manager to add.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

public class CustomersRouteActivitiesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_route_plan_customer_activities, container,false);
	}

}
