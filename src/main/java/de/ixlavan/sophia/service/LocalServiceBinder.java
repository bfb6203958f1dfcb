/*
 * Binder that gives an in-process caller the service that created it, held weakly so the binder
 * does not keep it alive.
 */
package de.ixlavan.sophia.service;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalServiceBinder<S extends Service> extends Binder {

    private final WeakReference<S> serviceRef;

    public LocalServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }

    public S getService() {
        return serviceRef.get();
    }
}
