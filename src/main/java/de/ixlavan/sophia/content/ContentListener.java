/*
 * Callback that is notified once content becomes available, with no details.
 */
package de.ixlavan.sophia.content;

public interface ContentListener {

    public void onContentAvailable();
}
