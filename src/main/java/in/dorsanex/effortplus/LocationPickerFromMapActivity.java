/*
 * Picks a place on a map. The marker starts at the "latitude" and "longitude" extras (titled with
 * "of"), else at the device's location once the map knows it; a tap on the map moves it. Done
 * returns RESULT_OK with the marker's "latitude" and "longitude" as text, the form the callers
 * store.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.siemens.R;

/**
 * Keeps one marker for the whole screen: marker stays null until the first placement, and after
 * that it is only moved, never replaced.
 */
public class LocationPickerFromMapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Item id of the Done action; onOptionsItemSelected compares against it and nothing else.
     */
    private static final int MENU_DONE = 1;

    /**
     * Set in onMapReady; placeMarker relies on it, so no marker can be placed before the map is
     * ready.
     */
    private GoogleMap map;
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker_from_map);
        showToolbar("Pick location");
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before any placeMarker call below, because placeMarker adds the marker through
        // this field.
        map = googleMap;
        // Both extras must be present for a preset place; the 0 defaults are never used, since
        // hasExtra has been checked first.
        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")) {
            placeMarker(new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0)));
        } else if (AppUtils.hasPermission(EffortProvider.FINE_LOCATION_PERMISSION, getApplicationContext())) {
            // Shows the blue dot only after the fine-location permission check, which the
            // my-location layer needs.
            map.setMyLocationEnabled(true);
            // This listener fires for every new fix, but the check below lets only the first fix
            // place the marker.
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // The null check stops a later fix from pulling back a marker the user has
                    // already moved by tapping.
                    if (marker == null) {
                        placeMarker(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                }
            });
        }
        // Set in every branch, so even with no extras and no permission, a tap can still place the
        // first marker.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                placeMarker(latLng);
            }
        });
    }

    /**
     * The first call adds the marker, titled with the "of" extra, and zooms to level 15. Later
     * calls only move the marker and leave the camera where the user put it.
     */
    private void placeMarker(LatLng place) {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(place).title(getIntent().getStringExtra("of")));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
        } else {
            marker.setPosition(place);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS keeps Done in the toolbar instead of the overflow menu.
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            // With no marker there is no result; finishing then leaves the caller with
            // RESULT_CANCELED.
            if (marker != null) {
                Intent result = new Intent();
                // The coordinates go back as text from String.valueOf, so a latitude of 12.5 comes
                // back as "12.5".
                result.putExtra("latitude", String.valueOf(marker.getPosition().latitude));
                result.putExtra("longitude", String.valueOf(marker.getPosition().longitude));
                setResult(RESULT_OK, result);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
