/*
 * Service connection for in-process binding. On connect it unwraps the LocalServiceBinder, keeps
 * the service weakly and hands it to a consumer; on disconnect it drops the reference and tells
 * the consumer.
 */
package de.ixlavan.sophia.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

public class LocalServiceConnection<S extends Service> implements ServiceConnection {

   private final ServiceConsumer<S> consumer;
   private WeakReference<S> serviceRef;

   public LocalServiceConnection(ServiceConsumer<S> consumer) {
       this.consumer = consumer;
   }

   public void onServiceConnected(ComponentName name, IBinder binder) {
       S service = ((LocalServiceBinder<S>)binder).getService();
       setService(service);
       consumer.onServiceConnected(service);
   }

   public void onServiceDisconnected(ComponentName name) {
       serviceRef = null;
       consumer.onServiceDisconnected();
   }

    /**
     * A null service clears the reference, so isConnected reports false afterwards.
     */
    protected void setService(S service) {
        if(service != null)
            this.serviceRef = new WeakReference<S>(service);
        else
            this.serviceRef = null;
    }

    public S getService() {
        if(serviceRef != null)
            return serviceRef.get();
        else
            return null;
    }

    /**
     * False before a connection, after a disconnect, and once the service object has been
     * collected.
     */
    public boolean isConnected() {
        return serviceRef != null && serviceRef.get() != null;
    }

    protected ServiceConsumer<S> getConsumer() {
        return consumer;
    }
}
