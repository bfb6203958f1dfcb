/*
 * Proxy for bundle rows stored in table "sacoasset", which adds two lazily loaded single-value
 * relations. The constructor registers both relation names. Each getter calls initRelation, so the
 * mapper resolves that relation only on first access or after a full load. SACOAAttachBundleMapper
 * first runs the parent mapping, then turns each stored id into a pooled proxy.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * ModelProxy reads this annotation to pick the mapper class and to find a constructor taking that
 * mapper and an Integer.
 */
@DataMapper(SACOAAttachBundle.SACOAAttachBundleMapper.class)
public class SACOAAttachBundle extends SACOAsset {
    public static final String REL_ATTACH_ACCESS = "sacoaattachbundle__sacoattachaccess_attachaccess_id";
    public static final String REL_PRESENTABLE_ATTACH = "sacoaattachbundle__sacopattach_presentableattach_id";

    private SACOAttachAccess attachAccess;
    private SACOPAttach presentableAttach;
    
    
    /**
     * The parameter type must match the annotated mapper class exactly, because the constructor is
     * looked up with getConstructor.
     */
    public SACOAAttachBundle(SACOAAttachBundleMapper modelMapper, Integer modelId) {
        super(modelMapper, modelId);

        registerRelations(REL_ATTACH_ACCESS, REL_PRESENTABLE_ATTACH);
    }
    

    public SACOAttachAccess getAttachAccess() {
        initRelation(REL_ATTACH_ACCESS);
        
        return attachAccess;
    }
    
    public SACOPAttach getPresentableAttach() {
        initRelation(REL_PRESENTABLE_ATTACH);
        
        return presentableAttach;
    }
    
    
    /**
     * Ermittelt alle Instanzen vom Typ {@link SACOAAttachBundle}
     * 
     * @param filter
     *            Abfrage-Filter
     * @return Liste von {@link ModelProxy}-Instanzen
     */
    public static List<? extends SACOAAttachBundle> getAll(DocumentBase document,  SQLiteDatabase database, Filter filter) {
        // ModelProxy.getAll adds a filter on type = "SACOAAttachBundle", so only rows of exactly
        // this type are returned, not subtypes.
        return ModelProxy.getAll(document, SACOAAttachBundle.class, "sacoasset", database, filter);
    }
    
    
    public static class SACOAAttachBundleMapper extends SACOAsset.SACOAssetMapper {
        public SACOAAttachBundleMapper(SQLiteDatabase database) {
            super(database);
        }
        
        /**
         * Liest Relationen.
         * 
         * Der Mapper der Elternklasse wird ausgeführt
         * 
         * @param document
         *            Datenmodell
         * @param relation
         *            Relation, welche gemapt werden soll, <code>null</code> steht für alle Relationen.
         * @param proxy
         *            Das gemappte Proxy-Objekt.
         */
        @Override
        protected void mapRelation(DocumentBase document, String relation, final ModelProxy proxy)
        {
            // The parent runs first, so inherited relations are filled for a null name and for
            // their own names alike.
            super.mapRelation(document, relation, proxy);
            
            if (relation == null || REL_ATTACH_ACCESS.equals(relation)) {
                // Reads the stored id and finds that row's id and type in "sacoaccess". If there
                // is no row, the field keeps its previous value.
                ProxyInfo clsInfo = getRelationInfo(getInteger("sacoaattachbundle__sacoattachaccess_attachaccess_id"), "sacoaccess");
                if (clsInfo != null)
                    ((SACOAAttachBundle) proxy).attachAccess = (SACOAttachAccess) ModelProxy.getInstance(document, clsInfo, this);
            }
            
            if (relation == null || REL_PRESENTABLE_ATTACH.equals(relation)) {
                // Same pattern for the presentable attachment, looked up in "sacopresentable".
                ProxyInfo clsInfo = getRelationInfo(getInteger("sacoaattachbundle__sacopattach_presentableattach_id"), "sacopresentable");
                if (clsInfo != null)
                    ((SACOAAttachBundle) proxy).presentableAttach = (SACOPAttach) ModelProxy.getInstance(document, clsInfo, this);
            }
        }
    }

}
