/*
 * The customers of an assigned route ("routeName") on a map: one marker per customer of the
 * comma-separated local ids in "customerids" that has a location, in route order, with the map
 * fitted to them. A marker's info window opens the customer.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortplus.dao.CustomerRepository;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.siemens.R;

public class CustomersRouteMapActivity extends BaseActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers_route_map);
        // The toolbar title is the route name passed in the Intent; no "routeName" extra gives a
        // null title.
        showToolbar(getIntent().getStringExtra("routeName"));
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int count = 0;
        String ids = getIntent().getStringExtra("customerids");
        // A null or empty "customerids" gives no ids, so the loop runs zero times and no markers
        // are added. trim() lets "3, 5" parse, but a part that is not a number makes parseLong
        // throw NumberFormatException.
        for (String id : TextUtils.isEmpty(ids) ? new String[0] : ids.split(",")) {
            Customer customer = customerRepository.getCustomer(Long.parseLong(id.trim()));
            // Customers without both coordinates are skipped, and count is not advanced for them.
            // For ids "4,9,2" where 9 has no location, the markers read "1. ..." for 4 and "2.
            // ..." for 2.
            if (customer != null && customer.getLatitude() != null && customer.getLongitude() != null) {
                LatLng place = new LatLng(customer.getLatitude(), customer.getLongitude());
                Marker marker = map.addMarker(new MarkerOptions().position(place)
                        .title(++count + ". " + customer.getName()).snippet(customer.getAddress()));
                // The marker keeps the customer's local id, which the info window listener reads
                // back.
                marker.setTag(customer.getLocalId());
                bounds.include(place);
            }
        }
        // LatLngBounds.Builder.build() throws when no point was included, so the camera is moved
        // only when there is at least one marker.
        if (count > 0) {
            // The bounds need the map's size, known once it has loaded.
            final LatLngBounds customersBounds = bounds.build();
            // 100 is the padding in pixels around the fitted bounds.
            map.setOnMapLoadedCallback(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(customersBounds, 100)));
        }
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The cast holds because every marker added above got a Long tag, the customer's
                // local id.
                startActivity(new Intent(CustomersRouteMapActivity.this, CustomerActivity.class).putExtra("_id", (Long) marker.getTag()));
            }
        });
    }
}
