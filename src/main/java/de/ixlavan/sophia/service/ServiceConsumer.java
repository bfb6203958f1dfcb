/*
 * Callbacks through which a LocalServiceConnection reports connect and disconnect.
 */
package de.ixlavan.sophia.service;

public interface ServiceConsumer<S> {

    void onServiceConnected(S service);
    void onServiceDisconnected();
}
