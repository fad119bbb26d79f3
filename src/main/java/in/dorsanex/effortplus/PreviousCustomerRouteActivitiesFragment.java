/*
 * Shows the fragment_previous_customer_activities layout and holds no state or logic.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PreviousCustomerRouteActivitiesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(in.dorsanex.siemens.R.layout.fragment_previous_customer_activities, container, false);
    }
}
