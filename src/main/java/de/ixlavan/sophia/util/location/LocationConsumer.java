/*
 * Receives location fixes, or notice that location could not be obtained.
 */
package de.ixlavan.sophia.util.location;

import android.location.Location;

public interface LocationConsumer {

    void updateLocation(Location location);

    void onLocationError();
}
