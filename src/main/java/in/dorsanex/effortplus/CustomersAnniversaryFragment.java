/*
 * Fragment that only inflates the customers-anniversary layout, leaving it unattached so the
 * fragment manager adds the view itself.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import in.dorsanex.siemens.R;

public class CustomersAnniversaryFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_customers_anniversary, container,false);
	}

}
