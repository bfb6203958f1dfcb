package de.ixlavan.sophia.model;

/**
 * Basis-Klasse für DatenModelle
 * 
 */
public abstract class DocumentBase {
    /**
     * Thread-sicherer Pool verwendeter Proxy-Instanzen, welches jede Instanz mit einem Schwach-Referenzen verwaltet
     */
    final ProxyInstancePool proxyInstancePool = new ProxyInstancePoolImpl();
    
   /**
    * Schliesst das Dokument.
    */
    public void close() {
        // Proxies handed out earlier stay usable, but later lookups build fresh instances, so one
        // id can then have two proxies.
        proxyInstancePool.clear();
    }

    /**
     * Ermittelte, ob das Dokument geoeffnet ist.
     * 
     * @return <code>true</code>, wenn geoeffnet, sonst <code>false</code>
     */
    public abstract boolean isOpen();
    
    /**
     * Oeffnet das Dokument.
     */
    public abstract void open();
}
