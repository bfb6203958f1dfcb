package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Proxy-Basis-Klasse
 * 
 * 
 */
public abstract class ModelProxy {
    public static final String ATTR_ID = "id";
    protected static final String ATTR_TYPE = "type";
    
    private DocumentBase document;
    
    private Mapper modelMapper;
    private boolean attributesInited = false;
    private boolean fullyLoaded = false;
    private Integer modelId = null;
    /**
     * Relations not yet mapped. This is set to null together with modelMapper once the proxy is
     * fully loaded.
     */
    private TreeSet<String> relationsToLoad = new TreeSet<String>();
    
    
    protected ModelProxy(Mapper modelMapper, Integer id) {
        if (id == null)
            throw new NullPointerException("The ModelProxy id cannot be null");

        this.modelMapper = modelMapper;
        this.modelId = id;
    }
    
    
    /**
     * Set by createInstances right after construction, so it is null inside constructors.
     */
    public DocumentBase getDocument() {
        return document;
    }
    
    
    /**
     * Ermittelt die Objekt-ID (Primärschlüssel).
     */
    public Integer getId() {
        return modelId;
    }
    
    
    /**
     * Ermittelt, ob das Proxy-Objekt vollständig geladen wurde.
     * 
     * @return <code>true</code>, wenn das Objekt vollständig geladen wurde, andernfalls <code>false</code>.
     */
    public boolean isFullyLoaded() {
        return fullyLoaded;
    }
    
    
    /**
     * Ermittelt, ob die Datentyp-Eigenschaften des Proxy-Objektes gemappt wurden.
     * 
     * @return <code>true</code>, wenn die Eigenschaften bereits gemappt wurden, andernfalls <code>false</code>.
     */
    public final boolean areAttributesInited() {
        return attributesInited;
    }
    
    
    /**
     * Mappt die Datentyp-Eigenschaften dieses Proxy-Objektes.
     */
    public final void initAttributes() {
        // attributesInited is set only after the mapper returns, so a failing read is retried on
        // the next call.
        if (fullyLoaded || attributesInited)
            return;
        
        modelMapper.initAttributes(this);
        
        attributesInited = true;

        checkLoadStatus();
    }
    
    
   /**
     * Ermitteln, ob die Relationen des Proxy-Objektes gemappt wurden.
     * 
     * @return <code>true</code>, wenn die Eigenschaften bereits gemappt wurden, andernfalls <code>false</code>.
     */
    public final boolean areRelationsInited() {
        return fullyLoaded;
    }
    
    /**
     * Registriert Relationen, welche geladen werden müssen.
     * 
     * @param relations
     *            Liste von Relationen, welche zukünftig mit {@link #initRelation(String)} geladen werden können.
     */
    protected void registerRelations(String... relations) {
        for (String relation : relations)
            relationsToLoad.add(relation);
    }
    
    /**
     * Ermitteln, ob eine Relation gemappt wurde.
     * 
     * @return <code>true</code>, wenn die Eigenschaft gemappt wurde, sonst <code>false</code>.
     */
    public final boolean isRelationInited(String relationName) {
        // A null set means the proxy is fully loaded. Names that were never registered count as
        // mapped, so initRelation ignores them.
        return (relationsToLoad == null || relationsToLoad.contains(relationName) == false);
    }
    
    /**
     * Mappt alle Relationen des Proxy-Objektes.
     */
    public final void initRelations() {
        // After full loading the mapper and the relation set are null; this check keeps them from
        // being touched.
        if (fullyLoaded)
            return;
        
        modelMapper.initRelations(document, this);
        
        relationsToLoad.clear();
        
        checkLoadStatus();
    }
    
    /**
     * Mappt nur eine Relation des Proxy-Objektes.
     * 
     * Wird von den "Get"-Funktionen der Relationen aufgerufen.
     */
    protected final void initRelation(String relationName) {
        if (fullyLoaded || isRelationInited(relationName))
            return;
        
        modelMapper.initRelation(document, relationName, this);
        
        relationsToLoad.remove(relationName);
        
        checkLoadStatus();
    }
    
    
    private void checkLoadStatus() {
        // Full loading needs the attributes and every registered relation. A proxy with no
        // relations is fully loaded after initAttributes alone.
        fullyLoaded = (attributesInited && relationsToLoad.isEmpty());
        
        if (fullyLoaded) {
            // nun brauchen wir den Mapper und die Liste der Relationen nicht mehr...
            modelMapper = null;
            relationsToLoad = null;
        }
    }
    
    
    /**
     * Ermittelt eine Modell-Proxy-Instanz.
     * 
     * @return Eine Proxy-Instanz oder <code>null</code>, wenn das Erzeugen nicht möglich war.
     */
    public static ModelProxy getInstance(DocumentBase document, ProxyInfo info, Mapper modelMapper) {
        return ModelProxy.getInstance(document, info, modelMapper.getDatabase());
    }

    
    /**
     * Synchronized on ModelProxy.class, so the pool check and the creation happen together and one
     * id gets one instance per document.
     */
    private static synchronized ModelProxy getInstance(DocumentBase document, ProxyInfo info, SQLiteDatabase database) {
        return document.proxyInstancePool.contains(info)
            ? document.proxyInstancePool.get(info)
            : ModelProxy.createInstance(document, info, database);
    }

    
    /**
     * Ermittelt eine Liste von Instanzen eines Typs
     */
    public static synchronized <T extends ModelProxy> List<T> getInstances(DocumentBase document, List<ProxyInfo> infos, Mapper mapper, Class<T> clazz) {
        return ModelProxy.getInstances(document, infos, mapper.getDatabase(), clazz);
    }

    
    @SuppressWarnings("unchecked") private static synchronized <T extends ModelProxy> List<T> getInstances(DocumentBase document, List<ProxyInfo> infos, SQLiteDatabase database, Class<T> clazz) {
        List<T> instances = new LinkedList<T>();

        // Pooled instances come first, then new ones, so the result is not in the order of infos.
        // The cast is unchecked, and getAllSubtypes relies on this to return subclasses.
        for (ModelProxy instance : document.proxyInstancePool.get(infos))
            instances.add((T) instance);

        // erzeugen der restlichen Instanzen...

        instances.addAll((List<T>)
            ModelProxy.createInstances(document, database, document.proxyInstancePool.filterExisting(infos))
        );

        return instances;
    }

    
    private static ModelProxy createInstance(DocumentBase document, ProxyInfo info, SQLiteDatabase database) {
        LinkedList<ProxyInfo> infos = new LinkedList<ProxyInfo>();
        infos.add(info);

        List<ModelProxy> instances = createInstances(document, database, infos);

        if (instances.isEmpty() == false)
            return instances.get(0);

        return null;
    }
    
    /**
     * Infos are grouped by class so reflection and mapper creation happen once per class. All
     * proxies of a group share one Mapper.
     */
    private static List<ModelProxy> createInstances(DocumentBase document, SQLiteDatabase database, List<ProxyInfo> infos) {
        List<ModelProxy> instances = new LinkedList<ModelProxy>();
        
        // wir teilen die Infos nach Klassenname auf...
        
        Map<String,LinkedList<ProxyInfo>> infoMap = new HashMap<String,LinkedList<ProxyInfo>>();

        for (ProxyInfo info : infos) {
            LinkedList<ProxyInfo> clazzInfos = infoMap.get(info.getProxyClassName());
            
            if (clazzInfos == null) {
                clazzInfos = new LinkedList<ProxyInfo>();
                infoMap.put(info.getProxyClassName(), clazzInfos);
            }
            
            clazzInfos.add(info);
        }
        
        for (String clazzName : infoMap.keySet()) {
            LinkedList<ProxyInfo> clazzInfos = infoMap.get(clazzName);
            
            try {
                Class<?> clazz = Class.forName(clazzName);
                // Needs a @DataMapper annotation and a public constructor taking the exact mapper
                // class and an Integer. Any failure skips the rest of that class group with only a
                // printed trace, so fewer instances than infos may come back.
                Class<? extends Mapper> mapperClazz = clazz.getAnnotation(DataMapper.class).value();
                Constructor<?> constructor = clazz.getConstructor(mapperClazz, Integer.class);

                Mapper mapper = Mapper.createMapper(mapperClazz, database);

                for (ProxyInfo info : clazzInfos) {
                    ModelProxy instance = (ModelProxy) constructor.newInstance(mapper, info.id);
                    instance.document = document;

                    instances.add(instance);
                    document.proxyInstancePool.add(info, instance);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return instances;
    }

    
    /**
     * Ermittelt alle Instanzen einen Proxy-Typen.
     */
    protected static <T extends ModelProxy> List<T> getAll(DocumentBase document, Class<T> clazz, String tableName, SQLiteDatabase database, Filter filter) {
        // The type column must equal the class's simple name, which leaves out subclasses. A null
        // filter adds nothing.
        return ModelProxy.getInstances(document, Mapper
            .getAll(tableName, database, new Filter(Filter.Type.AND).add(ATTR_TYPE, clazz.getSimpleName()).add(filter)), database, clazz);
    }
    
    /**
     * Ermittelt alle Instanzen einen Proxy-Typen und dessen Ableitungen.
     */
    protected static <T extends ModelProxy> List<T> getAllSubtypes(DocumentBase document, Class<T> clazz, String tableName, SQLiteDatabase database, Filter filter) {
        return ModelProxy.getInstances(document, Mapper.getAll(tableName, database, filter), database, clazz);
    }
}
