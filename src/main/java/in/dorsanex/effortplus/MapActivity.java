/*
 * A map centred on the place in the "latitude" and "longitude" extras, with a marker titled with
 * "name" and "address". Without a place it shows the device's own location.
 */
package in.dorsanex.effortplus;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

public class MapActivity extends BaseActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        String name = getIntent().getStringExtra("name");
        // Falls back to "Map" when no "name" extra is given.
        showToolbar(name != null ? name : "Map");
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Both extras are needed to place the marker; with only one, the map falls through to the
        // device-location branch.
        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")) {
            LatLng place = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
            // Title comes from "name" and snippet from "address"; either may be absent.
            map.addMarker(new MarkerOptions().position(place).title(getIntent().getStringExtra("name"))
                    .snippet(getIntent().getStringExtra("address")));
            // Uses the same zoom level 15 as the picker screen.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
        } else if (AppUtils.hasPermission(EffortProvider.FINE_LOCATION_PERMISSION, getApplicationContext())) {
            // Without the fine-location permission the map shows neither marker nor blue dot.
            map.setMyLocationEnabled(true);
        }
    }
}
