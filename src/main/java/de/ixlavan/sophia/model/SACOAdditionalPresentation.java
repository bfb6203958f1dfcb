/*
 * Models an additional presentation, a presentation subtype with one lazily filled back reference
 * to the standard presentations that use it. The constructor registers the relation key. The
 * getter calls initRelation and returns a list that only the nested mapper's mapRelation assigns
 * after the presentation mapper has mapped its own relations.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * An additional presentation that is used by standard presentations.
 * 
 */
@DataMapper(de.ixlavan.sophia.model.SACOAdditionalPresentation.SACOAdditionalPresentationMapper.class)
public class SACOAdditionalPresentation extends de.ixlavan.sophia.model.SACOPresentation
{

    /**
     * Relation key shared by registerRelations, initRelation and the comparison in mapRelation;
     * all three must stay the same string.
     */
    private static final String REL_STANDARD_PRESENTATIONS =  "sacoadditionalpresentation__sacostandardpresentation_standardpresentations_id";
    private java.util.List<de.ixlavan.sophia.model.SACOStandardPresentation> standardPresentations;

    public SACOAdditionalPresentation(de.ixlavan.sophia.model.SACOAdditionalPresentation.SACOAdditionalPresentationMapper mapper,
            Integer id)
    {
        super(mapper, id);
        registerRelations(REL_STANDARD_PRESENTATIONS);
    }


    /**
     * all standard presentations that use this additional presentation. 
     * 
     * @return the standardPresentations
     */
    public java.util.List<de.ixlavan.sophia.model.SACOStandardPresentation> getStandardPresentations()
    {
        // Returns null until mapRelation has run for this key or for a null name, since no other
        // code here writes standardPresentations.
        initRelation(REL_STANDARD_PRESENTATIONS);
        return standardPresentations;
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAdditionalPresentation
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAdditionalPresentation
     */
    public static java.util.List<? extends SACOAdditionalPresentation> getAll(DocumentBase documentBase,
            SQLiteDatabase dbTransaction, Filter filter)
    {
        // Names the entity table directly, with no type filter added, and passes the caller's
        // filter unchanged.
        return ModelProxy.getAll(documentBase,
                de.ixlavan.sophia.model.SACOAdditionalPresentation.class, "sacoentity", dbTransaction, filter);
    }

    public static class SACOAdditionalPresentationMapper extends SACOPresentationMapper
    {

        public SACOAdditionalPresentationMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected void mapRelation(DocumentBase baseObj, String relationName, ModelProxy modelObj)
        {
            // Runs the presentation mapper's relation mapping first, so inherited relations are
            // filled before this class's own.
            super.mapRelation(baseObj, relationName, modelObj);
            
            // A null name maps this relation along with the inherited ones; a different non-null
            // name skips it.
            if (relationName == null || REL_STANDARD_PRESENTATIONS.equals(relationName))
            {
                SACOAdditionalPresentation sacoaAdditionalPresentation = (SACOAdditionalPresentation) modelObj;
                // Passes a link table plus its standard presentation id column and its additional
                // presentation id column, keyed by this presentation's id, instead of a single
                // column on the entity table.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(
                        modelObj.getId(),
                        "sacoentity",
                        "sacostandardpresentation_additionalpresentations___sacoadditionalpresentation_standardpresentations",
                        "sacostandardpresentation_id",
                        "sacoadditionalpresentation_id");
                sacoaAdditionalPresentation.standardPresentations = ModelProxy.getInstances(baseObj, proxyInfos,
                        this, de.ixlavan.sophia.model.SACOStandardPresentation.class);
            }
        }

    }
}
