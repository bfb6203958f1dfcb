/*
 * Lookup of live proxy instances by type name plus id, which ModelProxy checks before it creates
 * new ones.
 */
package de.ixlavan.sophia.model;

import java.util.List;

interface ProxyInstancePool {

    boolean contains(ProxyInfo mapperInfo);

    void add(ProxyInfo mapperInfo, ModelProxy modelInstance);

    ModelProxy get(ProxyInfo mapperInfo);

    List<ModelProxy> get(List<ProxyInfo> mapperInfos);

    /**
     * Returns the infos that have no instance yet.
     */
    List<ProxyInfo> filterExisting(List<ProxyInfo> mapperInfos);

    void clear();
}
