/*
 * Lets a caller switch location tracking on or off.
 */
package de.ixlavan.sophia.util.location;

public interface LocationSource {


    void setLocationTrackingEnabled(boolean enabled);
}
