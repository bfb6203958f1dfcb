package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Abstract base class for all modules that can be associated with one or more container.
 *
 */
public abstract class SACOAccess extends ModelProxy
{

    /**
     * Base table for all access modules. Its attribute and relation column names carry no type
     * prefix.
     */
    public static final String BASE_TABLE_NAME =  "sacoaccess";
    public static final String ATTR_DISPLAY_NAME =  "displayname";
    private String displayName;
    public static final String ATTR_IDENTIFIER =  "identifier";
    private String identifier;
    /**
     * Must match the branch in SACOAccessMapper.mapRelation, the only place containers is
     * assigned.
     */
    private static final String REL_CONTAINERS =  "sacocontainer_containers_id";
    private java.util.List<de.ixlavan.sophia.model.SACOContainer> containers;

    public SACOAccess(de.ixlavan.sophia.model.SACOAccess.SACOAccessMapper mapper, Integer id)
    {
        super(mapper, id);
        // Registered so that the container list is loaded only on the first getContainers call.
        registerRelations(REL_CONTAINERS);
    }


    /**
     * user defined name
     * 
     * @return the displayName
     */
    public String getDisplayName()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return displayName;
    }


    /**
     * user defined identifier
     * 
     * @return the identifier
     */
    public String getIdentifier()
    {
        if (!areAttributesInited())
        {
            initAttributes();
        }
        return identifier;
    }


    /**
     * all container objects that choose the receiver as their primary access module.
     * 
     * @return the containers
     */
    public java.util.List<de.ixlavan.sophia.model.SACOContainer> getContainers()
    {
        initRelation(REL_CONTAINERS);
        return containers;
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAccess
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAccess
     */
    public static java.util.List<? extends SACOAccess> getAll(DocumentBase documentBase,
            SQLiteDatabase dbTransaction, Filter filter)
    {
        // Only the three access subtypes listed are returned, and the caller's filter is combined
        // with them by AND. A new access subclass must be added to this OR list to be found.
        filter = new Filter(Filter.Type.AND).add(
                new Filter(Filter.Type.OR).add("type", "SACOAttachAccess")
                        .add("type", "SACOListAccess")
                        .add("type", "SACOKeypadAccess")).add(filter);
        return ModelProxy.getAllSubtypes(documentBase,
                de.ixlavan.sophia.model.SACOAccess.class, BASE_TABLE_NAME, dbTransaction,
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
       // No type filter is added here, so values come from any "sacoaccess" row that matches the
       // caller's filter.
       return Mapper.collectValues(attrName, BASE_TABLE_NAME, dbTransaction,
                filter);
    }

    public static abstract class SACOAccessMapper extends Mapper
    {

        public SACOAccessMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected String getBaseTableName()
        {
            return BASE_TABLE_NAME;
        }


        @Override
        protected void mapAttributes(ModelProxy model)
        {
            // There is no super call, so Mapper's own mapAttributes is not run. This method is the
            // root of the access attribute chain.
            SACOAccess sacoAccess = (SACOAccess) model;
            sacoAccess.displayName = getString(ATTR_DISPLAY_NAME);
            sacoAccess.identifier = getString(ATTR_IDENTIFIER);
        }


        @Override
        protected void mapRelation(DocumentBase baseObj, String relationName, ModelProxy modelObj)
        {
            // There is no super call here either. A null relationName maps this relation along
            // with any that subclasses add.
            if (relationName == null || REL_CONTAINERS.equals(relationName))
            {
                SACOAccess sacoAccess = (SACOAccess) modelObj;
                // Containers are "sacoentity" rows whose primary access module column holds this
                // module's id. A container that uses this module only in another role is therefore
                // not listed.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(modelObj.getId(),
                        "sacoentity",
                        "sacocontainer__sacoaccess_primaryaccessmodule_id");
                sacoAccess.containers = ModelProxy.getInstances(baseObj, proxyInfos, this,
                        de.ixlavan.sophia.model.SACOContainer.class);
            }
        }

    }
}
