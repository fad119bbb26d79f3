/*
 * Gates subclasses behind runtime permissions. onCreate calls onPermissionsGranted at once when
 * everything is granted. Otherwise it requests only the missing permissions, and the result
 * callback chooses between the granted and denied callbacks. The pending-request flag is saved
 * across recreation so a rotation during the system dialog does not fire a second request.
 */
package in.dorsanex.effortplus;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePermissionActivity extends AppCompatActivity {
    private Bundle savedState;
    /**
     * True while a system permission dialog is pending. Saved under "inPermission".
     */
    private boolean inPermissionRequest=false;
    // Provide a way for concrete classes to implement what
    // permissions they require
    protected abstract String[] getRequiredPermissions();

    // Callback on concrete implementations when permissions
    // have been granted
    protected abstract void onPermissionsGranted(Bundle savedInstanceState);

    // Callback on concrete implementations when permissions
    // have been denied.
    protected abstract void onPermissionsDenied();

    /**
     * Helper method to check if all required permissions
     * have been granted
     */
    private boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) return false;
        }

        return true;
    }

    /**
     * Helper method to return only that permissions that have
     * not yet been granted
     */
    private String[] filterDeniedPermissions(String[] permissions) {
        // Keeps the input order and includes only permissions not yet granted.
        List<String> filtered = new ArrayList<>();
        for (String permission : permissions) {
            if(!isPermissionGranted(permission)) {
                filtered.add(permission);
            }
        }

        String[] deniedPermissions = new String[filtered.size()];
        return filtered.toArray(deniedPermissions);
    }

    protected boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedState = savedInstanceState;

        if(savedInstanceState != null){
            // Restores the pending flag so a recreated activity knows a request is still in
            // flight.
            inPermissionRequest = savedInstanceState.getBoolean("inPermission",false);
        }

        // If already granted, take the user forward...
        if(hasAllPermissions(getRequiredPermissions())) {
            onPermissionsGranted(this.savedState);
        }
        // If permissions to be request, request them
        else if(!inPermissionRequest) {
            // Request only the permissions that have not been granted yet
            inPermissionRequest = true;
            ActivityCompat.requestPermissions(this,
                    filterDeniedPermissions(getRequiredPermissions()),
                    61125);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Ok, not in permission request anymore
        inPermissionRequest = false;

        // Only the request code used in onCreate is handled, though the pending flag is cleared
        // for any code.
        switch (requestCode) {
            case 61125: {
                // Check permissions denied or granted...
                if (hasAllPermissions(getRequiredPermissions())) {
                    // Passes the state captured by the original onCreate.
                    onPermissionsGranted(savedState);
                } else {
                    onPermissionsDenied();
                }

                return;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("inPermission",inPermissionRequest);
    }
}
