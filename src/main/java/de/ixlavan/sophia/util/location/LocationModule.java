/*
 * Ties platform location updates to a Fragment's lifecycle and passes each fix to one
 * LocationConsumer. attachTo must be called first, because enabling and disabling use the fragment
 * for context and permission checks. Tracking is live exactly while locationListener is non-null.
 * onPause stops updates and remembers whether they were running, and onResume restarts them.
 * saveStateTo stores that flag in a Bundle, and attachTo reads it back. If fine-location
 * permission is missing, enabling only requests it; onRequestPermissionsResult then either
 * finishes enabling or reports an error to the consumer.
 */
package de.ixlavan.sophia.util.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import de.ixlavan.sophia.util.TabActivityPermissionsWorkaround;

public class LocationModule implements LocationSource {

    private static final String LOCATION_TRACKING_ENABLED = "LocationModule.trackingEnabled";

    private LocationListener locationListener;
    private LocationConsumer consumer;
    /**
     * Set from saved state or by onPause, and read only by onResume. onResume does not clear it.
     */
    private boolean restoreLocationTracking;
    private Fragment fragment;

    public void attachTo(Fragment fragment, Bundle savedInstanceState) {
        this.fragment = fragment;
        if (savedInstanceState != null) {
            restoreLocationTracking = savedInstanceState.getBoolean(LOCATION_TRACKING_ENABLED);
        }
    }

    public void detach() {
        disableLocationTracking();
        consumer = null;
        fragment = null;
    }

    public void onResume() {
        if (restoreLocationTracking) {
            enableLocationTracking();
        }
    }

    public void onPause() {
        // Remember whether tracking was active so onResume can enable it again
        restoreLocationTracking = this.locationListener != null;

        if (locationListener != null) {
            disableLocationTracking();
        }
    }

    public void saveStateTo(Bundle outState) {
        // Saves true if tracking is live, or if it is pending a restore. onPause has already
        // nulled the listener by the time state is saved after a pause, so the listener alone
        // would lose the flag.
        outState.putBoolean(LOCATION_TRACKING_ENABLED, locationListener != null || restoreLocationTracking);
    }

    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == TabActivityPermissionsWorkaround.LOCATION_REQUEST_CODE) {
            // An empty result array, such as from an interrupted request, starts the flag false
            // and so counts as a denial.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allPermissionsGranted = allPermissionsGranted && (result == PackageManager.PERMISSION_GRANTED);
            }

            if (allPermissionsGranted) {
                enableLocationTracking();
            } else {
                if (consumer != null) {
                    consumer.onLocationError();
                }
            }
            // Returning true tells the caller that this request code was handled here.
            return true;
        } else {
            return false;
        }
    }

    public void setLocationConsumer(LocationConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void setLocationTrackingEnabled(boolean pEnabled) {
        if (pEnabled) {
            enableLocationTracking();
        } else {
            disableLocationTracking();
        }
    }

    private void enableLocationTracking() {
        // Needs the fragment from attachTo. After detach the fragment is null, and this call would
        // throw a NullPointerException.
        int permissionCheck = ContextCompat.checkSelfPermission(fragment.getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No listener is registered here. Tracking starts later from
            // onRequestPermissionsResult once the permission is granted.
            TabActivityPermissionsWorkaround.requestLocationPermissions(fragment);
            return;
        }

        LocationManager locationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Removes any earlier listener so that enabling twice never leaves two registrations
        // delivering duplicate fixes.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (consumer != null) {
                    consumer.updateLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        Criteria provider = new Criteria();
        provider.setAccuracy(Criteria.ACCURACY_FINE);
        provider.setPowerRequirement(Criteria.POWER_HIGH);
        // Asks for updates at most every 5000 ms and after at least 1 m of movement. The provider
        // is chosen by fine accuracy and high power. Callbacks arrive on the main looper, so
        // consumers run on the UI thread.
        locationManager.requestLocationUpdates(5000, 1, provider, locationListener, Looper.getMainLooper());
    }

    /**
     * Does nothing when tracking is already off. The fragment is only touched when a listener
     * exists.
     */
    private void disableLocationTracking() {
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }
}
