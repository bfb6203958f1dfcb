package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * Abstract base class for standard images and thumbnail images. 
 *
 */
public abstract class SACOAImage extends de.ixlavan.sophia.model.SACOAsset
{

    /**
     * These columns carry the "sacoaimage__" prefix, unlike the unprefixed asset columns read by
     * SACOAssetMapper.
     */
    public static final String ATTR_HEIGHT =  "sacoaimage__height";
    private java.lang.Integer height;
    public static final String ATTR_IMAGE_DATA =  "sacoaimage__imagedata";
    private String imageData;
    public static final String ATTR_IS_CACHED =  "sacoaimage__iscached";
    private java.lang.Boolean isCached;
    public static final String ATTR_WIDTH =  "sacoaimage__width";
    private java.lang.Integer width;

    public SACOAImage(de.ixlavan.sophia.model.SACOAImage.SACOAImageMapper mapper, Integer id)
    {
        super(mapper, id);
    }


    /**
     * holds the image height
     * 
     * @return the height
     */
    public java.lang.Integer getHeight()
    {
        // mapAttributes fills every attribute in one pass. Whichever getter is called first also
        // loads the height, image data, cache flag and width.
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return height;
    }


    /**
     * The image data
     * 
     * @return the imageData
     */
    public String getImageData()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return imageData;
    }


    /**
     * A flag that indicates if this image is cached
     * 
     * @return the isCached
     */
    public java.lang.Boolean getIsCached()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return isCached;
    }


    /**
     * holds the image width
     * 
     * @return the width
     */
    public java.lang.Integer getWidth()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return width;
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAImage
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAImage
     */
    public static java.util.List<? extends SACOAImage> getAll(DocumentBase documentBase, SQLiteDatabase dbTransaction,
            Filter filter)
    {
        // Wraps the caller's filter in an AND so that only rows typed SACOAStandardImage or
        // SACOAThumbnailImage are returned. A new image subclass is not found until its type is
        // added to this OR list.
        filter = new Filter(Filter.Type.AND).add(new Filter(Filter.Type.OR).add("type", "SACOAStandardImage")
                .add("type", "SACOAThumbnailImage")).add(filter);
        return ModelProxy.getAllSubtypes(
                documentBase,
                de.ixlavan.sophia.model.SACOAImage.class,
                BASE_TABLE_NAME,
                dbTransaction,
                filter);
    }

    public static abstract class SACOAImageMapper extends SACOAssetMapper
    {

        public SACOAImageMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected void mapAttributes(ModelProxy model)
        {
            // The superclass runs first, so the asset columns inherited from SACOAsset are filled
            // too.
            super.mapAttributes(model);

            // The model must be a SACOAImage subclass, otherwise this cast throws
            // ClassCastException.
            SACOAImage sacoaImage = (SACOAImage) model;
            sacoaImage.height = getInteger(ATTR_HEIGHT);
            sacoaImage.imageData = getString(ATTR_IMAGE_DATA);
            sacoaImage.isCached = getBoolean(ATTR_IS_CACHED);
            sacoaImage.width = getInteger(ATTR_WIDTH);
        }

    }
}
