/*
 * Models an audio track asset as a lazily filled proxy that lists the attach presentables and
 * single image presentations referring to it. The constructor registers both relation keys. Each
 * getter calls initRelation with its key and then returns a list field that only the nested
 * mapper's mapRelation assigns. The static getAll reads tracks from the inherited asset base
 * table.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * Audio track asset, used by attach presentables and single image presentations.
 *
 */
@DataMapper(de.ixlavan.sophia.model.SACOAAudioTrack.SACOAAudioTrackMapper.class)
public class SACOAAudioTrack extends de.ixlavan.sophia.model.SACOAsset
{

    /**
     * Relation key used in three places: registerRelations in the constructor, initRelation in the
     * getter, and the name comparison in mapRelation. All three must stay the same string or the
     * list is never filled.
     */
    private static final String REL_ATTACH_PRESENTABLES =  "sacoaaudiotrack__sacopattach_attachpresentables_id";
    private java.util.List<de.ixlavan.sophia.model.SACOPAttach> attachPresentables;
    private static final String REL_SINGLE_IMAGE_PRESENTATIONS =  "sacoaaudiotrack__sacopsingleimage_singleimagepresentations_id";
    private java.util.List<de.ixlavan.sophia.model.SACOPSingleImage> singleImagePresentations;

    public SACOAAudioTrack(de.ixlavan.sophia.model.SACOAAudioTrack.SACOAAudioTrackMapper mapper, Integer id)
    {
        super(mapper, id);
        registerRelations(REL_ATTACH_PRESENTABLES, REL_SINGLE_IMAGE_PRESENTATIONS);
    }


    /**
     * holds all Attach-Presentables that use this audio track
     * 
     * @return the attachPresentables
     */
    public java.util.List<de.ixlavan.sophia.model.SACOPAttach> getAttachPresentables()
    {
        // Nothing in this class writes attachPresentables except mapRelation, so the getter
        // returns null until that method has run for this key or for a null name.
        initRelation(REL_ATTACH_PRESENTABLES);
        return attachPresentables;
    }


    /**
     * holds all Single Image Presentations that use this audio track as background audio
     * 
     * @return the singleImagePresentations
     */
    public java.util.List<de.ixlavan.sophia.model.SACOPSingleImage> getSingleImagePresentations()
    {
        initRelation(REL_SINGLE_IMAGE_PRESENTATIONS);
        return singleImagePresentations;
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAAudioTrack
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAAudioTrack
     */
    public static java.util.List<? extends SACOAAudioTrack> getAll(DocumentBase documentBase,
            SQLiteDatabase dbTransaction, Filter filter)
    {
        // Uses the inherited BASE_TABLE_NAME and passes the caller's filter on unchanged.
        // SACOAImage.getAll, by contrast, wraps its filter in a type OR.
        return ModelProxy.getAll(documentBase, de.ixlavan.sophia.model.SACOAAudioTrack.class,
                BASE_TABLE_NAME, dbTransaction, filter);
    }

    public static class SACOAAudioTrackMapper extends SACOAssetMapper
    {

        public SACOAAudioTrackMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected void mapRelation(DocumentBase baseObj, String relationName, ModelProxy modelObj)
        {
            // Calls the asset mapper first so relations declared higher in the hierarchy are
            // mapped before this class's own; that superclass method has an empty body.
            super.mapRelation(baseObj, relationName, modelObj);
            
            // A null relation name maps both relations in one call. A given name maps only its own
            // block, so asking for REL_SINGLE_IMAGE_PRESENTATIONS leaves attachPresentables
            // untouched.
            if (relationName == null || REL_ATTACH_PRESENTABLES.equals(relationName))
            {
                SACOAAudioTrack sacoaAudioTrack = (SACOAAudioTrack) modelObj;
                // Looks up presentable rows through the attach presentable's audio track column,
                // keyed by this track's id. The rows are then wrapped as SACOPAttach proxies that
                // share this mapper.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(modelObj.getId(),
                        "sacopresentable",
                        "sacopattach__sacoaaudiotrack_audiotrack_id");
                sacoaAudioTrack.attachPresentables = ModelProxy.getInstances(baseObj, proxyInfos, this,
                        de.ixlavan.sophia.model.SACOPAttach.class);
            }
            if (relationName == null || REL_SINGLE_IMAGE_PRESENTATIONS.equals(relationName))
            {
                SACOAAudioTrack sacoaAudioTrack = (SACOAAudioTrack) modelObj;
                // Same lookup pattern as above, on the same table, but through the single image
                // presentation's audio track column.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(modelObj.getId(),
                        "sacopresentable",
                        "sacopsingleimage__sacoaaudiotrack_audiotrack_id");
                sacoaAudioTrack.singleImagePresentations = ModelProxy.getInstances(baseObj, proxyInfos, this,
                        de.ixlavan.sophia.model.SACOPSingleImage.class);
            }
        }

    }
}
