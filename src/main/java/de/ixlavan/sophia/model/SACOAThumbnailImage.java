/*
 * Models a thumbnail image asset: the inherited image and asset attributes plus two lazily filled
 * back references, to content entities and to languages. The constructor registers both relation
 * keys. Each getter calls initRelation with its key before returning a list field that only the
 * nested mapper's mapRelation assigns. Attribute mapping is inherited from the image mapper
 * unchanged.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * thumbnail image asset.
 * 
 */
@DataMapper(de.ixlavan.sophia.model.SACOAThumbnailImage.SACOAThumbnailImageMapper.class)
public class SACOAThumbnailImage extends de.ixlavan.sophia.model.SACOAImage
{

    /**
     * Key shared by registerRelations, initRelation and the comparison in mapRelation. Its string
     * differs from the standard image's content entity key even though both fill a SACOEntity
     * list.
     */
    private static final String REL_CONTENT_ENTITIES =  "sacoathumbnailimage__sacoentity_contententities_id";
    private java.util.List<de.ixlavan.sophia.model.SACOEntity> contentEntities;
    private static final String REL_LANGUAGES =  "sacoathumbnailimage__sacolanguage_languages_id";
    private java.util.List<de.ixlavan.sophia.model.SACOLanguage> languages;

    public SACOAThumbnailImage(de.ixlavan.sophia.model.SACOAThumbnailImage.SACOAThumbnailImageMapper mapper, Integer id)
    {
        super(mapper, id);
        registerRelations(REL_CONTENT_ENTITIES, REL_LANGUAGES);
    }


    /**
     * include all entities that use this thumbnail image.
     * 
     * @return the contentEntities
     */
    public java.util.List<de.ixlavan.sophia.model.SACOEntity> getContentEntities()
    {
        // Returns null until mapRelation has run for this key or for a null name, because only
        // that method assigns contentEntities.
        initRelation(REL_CONTENT_ENTITIES);
        return contentEntities;
    }


    /**
     * all languages that use this media asset
     * 
     * @return the languages
     */
    public java.util.List<de.ixlavan.sophia.model.SACOLanguage> getLanguages()
    {
        initRelation(REL_LANGUAGES);
        return languages;
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAThumbnailImage
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAThumbnailImage
     */
    public static java.util.List<? extends SACOAThumbnailImage> getAll(DocumentBase documentBase,
            SQLiteDatabase dbTransaction, Filter filter)
    {
        // Reads from the inherited asset base table and passes the caller's filter on unchanged,
        // adding no type restriction of its own.
        return ModelProxy.getAll(documentBase,
                de.ixlavan.sophia.model.SACOAThumbnailImage.class, BASE_TABLE_NAME, dbTransaction, filter);
    }

    public static class SACOAThumbnailImageMapper extends SACOAImageMapper
    {

        public SACOAThumbnailImageMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected void mapRelation(DocumentBase baseObj, String relationName, ModelProxy modelObj)
        {
            // Calls the inherited mapRelation first; through the image mapper this ends in the
            // asset mapper's empty method.
            super.mapRelation(baseObj, relationName, modelObj);
            
            // A null relation name maps both lists; a given name maps only the matching one.
            if (relationName == null || REL_CONTENT_ENTITIES.equals(relationName))
            {
                SACOAThumbnailImage sacoaThumbnailImage = (SACOAThumbnailImage) modelObj;
                // Finds entity rows whose thumbnail column refers to this thumbnail's id and wraps
                // them as SACOEntity proxies.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(modelObj.getId(),
                        "sacoentity",
                        "sacoathumbnailimage_thumbnail_id");
                sacoaThumbnailImage.contentEntities = ModelProxy.getInstances(baseObj, proxyInfos, this,
                        de.ixlavan.sophia.model.SACOEntity.class);
            }
            if (relationName == null || REL_LANGUAGES.equals(relationName))
            {
                SACOAThumbnailImage sacoaThumbnailImage = (SACOAThumbnailImage) modelObj;
                // Same column name as the entity lookup, but on the language table, so languages
                // are matched by their own thumbnail column against this thumbnail's id.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(modelObj.getId(),
                        "sacolanguage",
                        "sacoathumbnailimage_thumbnail_id");
                sacoaThumbnailImage.languages = ModelProxy.getInstances(baseObj, proxyInfos, this,
                        de.ixlavan.sophia.model.SACOLanguage.class);
            }
        }

    }
}
