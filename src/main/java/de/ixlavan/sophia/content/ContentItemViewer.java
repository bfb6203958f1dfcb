/*
 * Callback that shows one content item, given an action and its ID.
 */
package de.ixlavan.sophia.content;

public interface ContentItemViewer {

    public void displayContentItem(String action, String contentItemID);

}
