/*
 * Presentation states; PlaybackStateAdapter starts at IDLE and sets the last four.
 */
package de.ixlavan.sophia.presentation;

public enum PresentationState {
    IDLE,
    PRESENTING,
    COMPLETE,
    SKIPPED,
    CANCELED,
    ERROR
}
