package de.ixlavan.sophia.util;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Location permissions use request code 43947, which support fragments can't request, and a tab's
 * activity gets no permission result of its own: request through the activity and route the result back.
 */
public final class TabActivityPermissionsWorkaround {

    public static final int LOCATION_REQUEST_CODE = 43947;

    private TabActivityPermissionsWorkaround() { }

    /**
     * When the fragment's activity is a tab inside a host activity, the request goes through the
     * host, because only the host gets the result; handlePermissionResult passes it back down.
     */
    public static void requestLocationPermissions(Fragment fragment) {
        Activity activity = fragment.getActivity();
        Activity target = activity.getParent() != null ? activity.getParent() : activity;
        // not through ActivityCompat: a stand-alone FragmentActivity would reject the code (lower 8 bits only);
        // before API 23 the permissions are granted at install, so nothing asks
        target.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_REQUEST_CODE);
    }

    public static void handlePermissionResult(TabActivity tabActivity, int requestCode, String[] permissions,
                                              int[] grantResults) {
        // Only the tab that is current receives the result.
        tabActivity.getCurrentActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void delegatePermissionsResultToHtmlFragment(FragmentActivity activity, int requestCode,
                                                               String[] permissions, int[] grantResults) {
        // Every attached fragment receives the result, whatever the request code; null entries in
        // the fragment list are skipped.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
