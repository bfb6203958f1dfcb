package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Abstract superclass for all asset packages.
 * 
 * Must be subclassed. Cannot be used on its own. Also holds information of the asset's original file.
 *
 */
public abstract class SACOAsset extends ModelProxy
{

    /**
     * Shared table for every asset subtype. Subclasses inherit this constant, so their getAll
     * calls read "sacoasset" as well.
     */
    public static final String BASE_TABLE_NAME =  "sacoasset";

    /**
     * Asset columns have no prefix, while subclass columns such as "sacoimage__height" carry a
     * type prefix.
     */
    public static final String ATTR_DOCUMENT_BOOKMARK =  "documentbookmark";

    private byte[] documentBookmark;

    public static final String ATTR_DOCUMENT_U_R_L =  "documenturl";

    private String documentURL;

    public static final String ATTR_IDENTIFIER =  "identifier";

    private String identifier;

    public static final String ATTR_ORIGINAL_BOOKMARK =  "originalbookmark";

    private byte[] originalBookmark;

    public static final String ATTR_ORIGINAL_U_R_L =  "originalurl";

    private String originalURL;

    public SACOAsset(de.ixlavan.sophia.model.SACOAsset.SACOAssetMapper mapper, Integer id)
    {
        super(mapper, id);
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAsset
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAsset
     */
    public static java.util.List<? extends SACOAsset> getAll(DocumentBase documentBase,
            SQLiteDatabase dbTransaction, Filter filter)
    {
        // Restricts results to the six asset types listed and combines the caller's filter with
        // them by AND. A new asset subclass is not returned here until its type name is added to
        // this OR list.
        filter = new Filter(Filter.Type.AND).add(
                new Filter(Filter.Type.OR).add("type", "SACOAAttachBundle")
                        .add("type", "SACOAVideoTrack")
                        .add("type", "SACOAStandardImage")
                        .add("type", "SACOAAudioTrack")
                        .add("type", "SACOAWeblink")
                        .add("type", "SACOAThumbnailImage")).add(filter);
        return ModelProxy.getAllSubtypes(documentBase,
                de.ixlavan.sophia.model.SACOAsset.class, BASE_TABLE_NAME, dbTransaction,
                filter);
    }


    /** get List of attribute values for the attribute specified by attrName
     * 
     * @param attrName
     *          The attributeName whose values should be collected
     *            
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * 
     * @param filter
     *            Optional filter
     * @return List of values
     */
    public static List<String> collectValues(String attrName, SQLiteDatabase dbTransaction,
            Filter filter)
    {
       // No type filter is added here, so values come from any "sacoasset" row that matches the
       // caller's filter.
       return Mapper.collectValues(attrName, BASE_TABLE_NAME, dbTransaction,
                filter);
    }


    /**
     * Returns the stored array itself, so any change the caller makes to it alters this instance's
     * value.
     */
    public byte[] getDocumentBookmark()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return documentBookmark;
    }

    public String getDocumentURL()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return documentURL;
    }

    public String getIdentifier()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return identifier;
    }

    public byte[] getOriginalBookmark()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return originalBookmark;
    }

    public String getOriginalURL()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return originalURL;
    }

    public static abstract class SACOAssetMapper extends Mapper
    {

        public SACOAssetMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected String getBaseTableName()
        {
            return BASE_TABLE_NAME;
        }


        /**
         * Root of the asset attribute chain. Every subclass mapper shown either calls this first
         * or does not override it, so these five columns are always mapped.
         */
        @Override
        protected void mapAttributes(ModelProxy model)
        {
            SACOAsset sacoAsset = (SACOAsset) model;
            sacoAsset.documentBookmark = getBinary(ATTR_DOCUMENT_BOOKMARK);
            sacoAsset.documentURL = getString(ATTR_DOCUMENT_U_R_L);
            sacoAsset.identifier = getString(ATTR_IDENTIFIER);
            sacoAsset.originalBookmark = getBinary(ATTR_ORIGINAL_BOOKMARK);
            sacoAsset.originalURL = getString(ATTR_ORIGINAL_U_R_L);
        }


        /**
         * Assets have no relations of their own. It stays empty so that subclasses can call
         * super.mapRelation unconditionally.
         */
        @Override
        protected void mapRelation(DocumentBase baseObj, String relationName, ModelProxy modelObj)
        {
        }

    }
}
