/*
 * Callback interface for pausing and resuming an image switch.
 */
package de.ixlavan.sophia.widget;

public interface ImageSwitchController {

  void resumeImageSwitch();

  void pauseImageSwitch();
}
