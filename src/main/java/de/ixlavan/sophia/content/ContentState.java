/*
 * Lifecycle states of content, stored by name; UNAVAILABLE means no row.
 */
package de.ixlavan.sophia.content;

public enum ContentState {
    UNAVAILABLE,
    AVAILABLE,
    DEPLOYING,
    INSTALLED,
};
