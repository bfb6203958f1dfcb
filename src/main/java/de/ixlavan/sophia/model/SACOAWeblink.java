package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * <p>
 * A link to a webpage or file.
 * 
 */
@DataMapper(de.ixlavan.sophia.model.SACOAWeblink.SACOAWeblinkMapper.class)
public class SACOAWeblink extends de.ixlavan.sophia.model.SACOAsset
{

    public static final String ATTR_DISPLAY_NAME =  "sacoaweblink__displayname";
    private String displayName;
    public static final String ATTR_OPEN_EXTERNALLY =  "sacoaweblink__openexternally";
    private java.lang.Boolean openExternally;
    /**
     * Public, unlike the list relation keys. It also serves as the column name from which
     * mapRelation reads the presentable's id.
     */
    public static final String REL_PRESENTABLE =  "sacoaweblink__sacopresentable_presentable_id";
    private de.ixlavan.sophia.model.SACOPresentable presentable;

    public SACOAWeblink(de.ixlavan.sophia.model.SACOAWeblink.SACOAWeblinkMapper mapper, Integer id)
    {
        super(mapper, id);
        // The presentable field is assigned only in mapRelation, so this key must match its branch
        // there.
        registerRelations(REL_PRESENTABLE);
    }


    /**
     * A user defined name
     * 
     * @return the displayName
     */
    public String getDisplayName()
    {
        // The first call loads the display name and open flag together with all asset attributes.
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return displayName;
    }


    /**
     * Determines if the weblink will be opened internally or externally.
     * 
     * @return the openExternally
     */
    public java.lang.Boolean getOpenExternally()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return openExternally;
    }


    /**
     * The presentable that visualizes this weblink.
     * 
     * @return the presentable
     */
    public de.ixlavan.sophia.model.SACOPresentable getPresentable()
    {
        // Unlike the list relations, this resolves to a single object from an id stored on the
        // weblink row.
        initRelation(REL_PRESENTABLE);
        return presentable;
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAWeblink
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAWeblink
     */
    public static java.util.List<? extends SACOAWeblink> getAll(DocumentBase documentBase,
            SQLiteDatabase dbTransaction, Filter filter)
    {
        return ModelProxy.getAll(documentBase, de.ixlavan.sophia.model.SACOAWeblink.class,
                BASE_TABLE_NAME, dbTransaction, filter);
    }

    public static class SACOAWeblinkMapper extends SACOAssetMapper
    {

        public SACOAWeblinkMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected void mapAttributes(ModelProxy model)
        {
            // The superclass fills the asset columns before the weblink's own columns are added.
            super.mapAttributes(model);

            SACOAWeblink sacoaWeblink = (SACOAWeblink) model;
            sacoaWeblink.displayName = getString(ATTR_DISPLAY_NAME);
            sacoaWeblink.openExternally = getBoolean(ATTR_OPEN_EXTERNALLY);
        }


        @Override
        protected void mapRelation(DocumentBase baseObj, String relationName, ModelProxy modelObj)
        {
            super.mapRelation(baseObj, relationName, modelObj);
            
            if (relationName == null || REL_PRESENTABLE.equals(relationName))
            {
                SACOAWeblink sacoaWeblink = (SACOAWeblink) modelObj;
                // The presentable id is read from this weblink's own row, not looked up on the
                // presentable side.
                java.lang.Integer id = getInteger(REL_PRESENTABLE);
                ProxyInfo proxyInfo = getRelationInfo(id, "sacopresentable");
                // When no presentable row is found, the field is left unchanged. On the first load
                // that leaves it null, so getPresentable can return null.
                if (proxyInfo != null)
                {
                    sacoaWeblink.presentable = (de.ixlavan.sophia.model.SACOPresentable) ModelProxy.getInstance(baseObj,
                            proxyInfo, this);
                }
            }
        }

    }
}
