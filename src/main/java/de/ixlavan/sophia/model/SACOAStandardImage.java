/*
 * Models a standard image asset with the inherited image attributes, an added display name, and
 * two lazily filled back references: to content entities and to single image presentations.
 * Attribute getters call initAttributes while areAttributesInited is false, and the mapper's
 * mapAttributes assigns displayName after the image and asset mappers have set their fields.
 * Relation getters call initRelation with a registered key and return a list that only mapRelation
 * writes.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * this class extends the image by the displayName attribute.
 * 
 */
@DataMapper(de.ixlavan.sophia.model.SACOAStandardImage.SACOAStandardImageMapper.class)
public class SACOAStandardImage extends de.ixlavan.sophia.model.SACOAImage
{

    /**
     * Column read into displayName by mapAttributes. Unlike the relation keys it is public.
     */
    public static final String ATTR_DISPLAY_NAME =  "sacoastandardimage__displayname";
    private String displayName;
    private static final String REL_CONTENT_ENTITIES =  "sacoastandardimage__sacoentity_contententities_id";
    private java.util.List<de.ixlavan.sophia.model.SACOEntity> contentEntities;
    private static final String REL_SINGLE_IMAGE_PRESENTATIONS =  "sacoastandardimage__sacopsingleimage_singleimagepresentations_id";
    private java.util.List<de.ixlavan.sophia.model.SACOPSingleImage> singleImagePresentations;

    public SACOAStandardImage(de.ixlavan.sophia.model.SACOAStandardImage.SACOAStandardImageMapper mapper, Integer id)
    {
        super(mapper, id);
        // Both keys registered here are the ones the getters pass to initRelation and the ones
        // mapRelation compares against.
        registerRelations(REL_CONTENT_ENTITIES, REL_SINGLE_IMAGE_PRESENTATIONS);
    }


    /**
     * a name for the picture. 
     * 
     * @return the displayName
     */
    public String getDisplayName()
    {
        // Uses the same areAttributesInited check as the inherited image and asset getters, so a
        // value is only loaded when that check reports the attributes as not yet loaded.
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return displayName;
    }


    /**
     * include all entities that include this connected standard image as part of its content.
     * 
     * @return the contentEntities
     */
    public java.util.List<de.ixlavan.sophia.model.SACOEntity> getContentEntities()
    {
        // Returns null until mapRelation has assigned contentEntities for this key or for a null
        // name; no other code in this class writes the field.
        initRelation(REL_CONTENT_ENTITIES);
        return contentEntities;
    }


    /**
     * all single image presentations that use this image.
     * 
     * @return the singleImagePresentations
     */
    public java.util.List<de.ixlavan.sophia.model.SACOPSingleImage> getSingleImagePresentations()
    {
        initRelation(REL_SINGLE_IMAGE_PRESENTATIONS);
        return singleImagePresentations;
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAStandardImage
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAStandardImage
     */
    public static java.util.List<? extends SACOAStandardImage> getAll(DocumentBase documentBase,
            SQLiteDatabase dbTransaction, Filter filter)
    {
        // Passes the caller's filter unchanged to getAll on the inherited asset base table.
        // SACOAImage.getAll instead adds an OR over both image types.
        return ModelProxy.getAll(documentBase, de.ixlavan.sophia.model.SACOAStandardImage.class,
                BASE_TABLE_NAME, dbTransaction, filter);
    }

    public static class SACOAStandardImageMapper extends SACOAImageMapper
    {

        public SACOAStandardImageMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected void mapAttributes(ModelProxy model)
        {
            // The image mapper runs first and itself calls the asset mapper first. As a result,
            // asset fields, then height, imageData, isCached and width, then displayName are
            // assigned in one pass.
            super.mapAttributes(model);

            // The cast assumes the model is a SACOAStandardImage; any other type throws
            // ClassCastException here.
            SACOAStandardImage sacoaStandardImage = (SACOAStandardImage) model;
            sacoaStandardImage.displayName = getString(ATTR_DISPLAY_NAME);
        }


        @Override
        protected void mapRelation(DocumentBase baseObj, String relationName, ModelProxy modelObj)
        {
            // Delegates to the image mapper, which does not override mapRelation, so this reaches
            // the asset mapper's empty method.
            super.mapRelation(baseObj, relationName, modelObj);
            
            // A null name fills both relation lists; a matching name fills only its own.
            if (relationName == null || REL_CONTENT_ENTITIES.equals(relationName))
            {
                SACOAStandardImage sacoaStandardImage = (SACOAStandardImage) modelObj;
                // Single-column lookup: entity rows whose image column refers to this image's id.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(modelObj.getId(),
                        "sacoentity",
                        "sacoastandardimage_image_id");
                sacoaStandardImage.contentEntities = ModelProxy.getInstances(baseObj, proxyInfos, this,
                        de.ixlavan.sophia.model.SACOEntity.class);
            }
            if (relationName == null || REL_SINGLE_IMAGE_PRESENTATIONS.equals(relationName))
            {
                SACOAStandardImage sacoaStandardImage = (SACOAStandardImage) modelObj;
                // Instead of one column, passes a link table name plus its presentation id column
                // and its image id column, keyed by this image's id.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(modelObj.getId(),
                        "sacopresentable",
                        "sacopsingleimage_images___sacoastandardimage_singleimagepresentations", "sacopsingleimage_id",
                        "sacoastandardimage_id");
                sacoaStandardImage.singleImagePresentations = ModelProxy.getInstances(baseObj, proxyInfos, this,
                        de.ixlavan.sophia.model.SACOPSingleImage.class);
            }
        }

    }
}
