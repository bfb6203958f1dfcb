/*
 * Forwards location fixes and location errors into the page shown in a WebView. It does this by
 * loading javascript: URLs that call SAGeolocation._locationChanged or _locationError, and any
 * exception thrown by the page is caught and logged to the browser console. Each Location is
 * formatted as a JavaScript object with a coords object and a timestamp.
 */
package de.ixlavan.sophia.util.location;

import android.location.Location;
import android.os.Build;
import android.webkit.WebView;

import java.util.Locale;

public class JavascriptLocationConsumer implements LocationConsumer {

    private final WebView webView;

    public JavascriptLocationConsumer(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void updateLocation(Location location) {
        String javascriptCall = String.format("javascript:try {SAGeolocation._locationChanged(%s);} catch (error) { console.log(error); }", convertToJson(location));
        webView.loadUrl(javascriptCall);
    }

    @Override
    public void onLocationError() {
        // The error code passed to the page is always 0, whatever the cause of the failure.
        String javascriptCall = "javascript: try { SAGeolocation._locationError(0); } catch (error) { console.log(error); }";
        webView.loadUrl(javascriptCall);
    }

    /**
     * The keys are unquoted, so the result is a JavaScript object literal rather than strict JSON.
     * It only works because it is spliced into script source. Vertical accuracy is reported as 0
     * below API 26, where Location has no such value.
     */
    private static String convertToJson(Location pLocation) {
        // Fixed locale so numbers always use '.' as decimal separator
        String locationAsJson = String.format(Locale.US, "{coords: {latitude: %f, longitude: %f, accuracy: %f, altitude: %f, altitudeAccuracy: %f, velocity: %f, heading: %f}, timestamp: %d }"
                , pLocation.getLatitude(), pLocation.getLongitude(), pLocation.getAccuracy(), pLocation.getAltitude()
                , (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? pLocation.getVerticalAccuracyMeters() : 0f
                , pLocation.getSpeed(), pLocation.getBearing(), pLocation.getTime());
        return locationAsJson;
    }
}
