/*
 * Keeps, for each type name, a WeakHashMap from proxy to id, so an instance drops out once nothing
 * else references it. A lookup by id scans the map values one by one.
 */
package de.ixlavan.sophia.model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;

class ProxyInstancePoolImpl implements ProxyInstancePool {
    /**
     * Only the outer map is synchronized; the inner WeakHashMaps are used without their own lock.
     */
    private final SortedMap<String, WeakHashMap<ModelProxy, Integer>> instancePool =
            Collections.synchronizedSortedMap(new TreeMap<String, WeakHashMap<ModelProxy, Integer>>());


    @Override
    public boolean contains(ProxyInfo mapperInfo) {
        // Both the type name and the id must be present; if either is absent, the result is false.
        return instancePool.containsKey(mapperInfo.className) && instancePool.get(mapperInfo.className).containsValue(mapperInfo.id);
    }


    @Override
    public synchronized void add(ProxyInfo mapperInfo, ModelProxy modelInstance) {
        WeakHashMap<ModelProxy, Integer> map = null;

        if (instancePool.containsKey(mapperInfo.className) == false) {
            map = new WeakHashMap<ModelProxy, Integer>();

            instancePool.put(mapperInfo.className, map);
        } else {
            map = instancePool.get(mapperInfo.className);
        }

        // The instance is the key, so two instances with the same id are both kept, and get
        // returns whichever one it meets first.
        map.put(modelInstance, mapperInfo.id);
    }


    @Override
    public ModelProxy get(ProxyInfo mapperInfo) {
        WeakHashMap<ModelProxy, Integer> clsMap = instancePool.get(mapperInfo.className);

        if (clsMap != null && clsMap.containsValue(mapperInfo.id)) {
            for (Map.Entry<ModelProxy, Integer> entry: clsMap.entrySet()) {
                // Returns the first live entry with this id, or null when none remains.
                if (entry.getValue().equals(mapperInfo.id))
                    return entry.getKey();
            }
        }

        return null;
    }


    @Override
    public List<ModelProxy> get(List<ProxyInfo> mapperInfos) {
        LinkedList<ModelProxy> result = new LinkedList<ModelProxy>();

        for (ProxyInfo mapperInfo : mapperInfos) {
            // Infos with no live instance are skipped, so the result can be shorter than the input
            // and its positions need not line up with it.
            if (contains(mapperInfo))
                result.add(get(mapperInfo));
        }

        return result;
    }


    @Override
    public List<ProxyInfo> filterExisting(List<ProxyInfo> mapperInfos) {
        LinkedList<ProxyInfo> result = new LinkedList<ProxyInfo>();

        for (ProxyInfo mapperInfo : mapperInfos) {
            if (contains(mapperInfo) == false)
                result.add(mapperInfo);
        }

        return result;
    }


    @Override
    public void clear() {
        // Drops every type map at once; the instances themselves stay usable but are no longer
        // found.
        instancePool.clear();
    }

}
