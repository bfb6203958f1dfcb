/*
 * Holds the id and type name of one row, as read by Mapper. getProxyClassName adds the fixed
 * package so Class.forName can load the proxy, for example "X" becomes
 * "de.ixlavan.sophia.model.X".
 */
package de.ixlavan.sophia.model;

/**
 * Infos von Proxy-Referenzen
 * 
 */
class ProxyInfo implements Comparable<ProxyInfo> {
    public static String GENERATED_PACKAGE_NAME = "de.ixlavan.sophia.model";
    public Integer id;
    public String className;


    public String getProxyClassName() {
         return GENERATED_PACKAGE_NAME + "." + className;
    }

    
    /**
     * Orders by class name first, then by id.
     */
    @Override public int compareTo(ProxyInfo another) {
        if (className.equals(another.className))
            return id.compareTo(another.id);
        
        return className.compareTo(another.className);
    }
}
