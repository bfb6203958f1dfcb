/*
 * Models a video track asset as a lazily filled proxy whose one relation lists the video
 * presentations that use it. The constructor registers the relation key. The getter calls
 * initRelation with it and returns a field that only the nested mapper's mapRelation assigns.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * video asset
 *
 */
@DataMapper(de.ixlavan.sophia.model.SACOAVideoTrack.SACOAVideoTrackMapper.class)
public class SACOAVideoTrack extends de.ixlavan.sophia.model.SACOAsset
{

    /**
     * Key that must match in registerRelations, initRelation and the mapRelation comparison.
     */
    private static final String REL_VIDEO_PRESENTATIONS =  "sacoavideotrack__sacopvideo_videopresentations_id";
    private java.util.List<de.ixlavan.sophia.model.SACOPVideo> videoPresentations;

    public SACOAVideoTrack(de.ixlavan.sophia.model.SACOAVideoTrack.SACOAVideoTrackMapper mapper, Integer id)
    {
        super(mapper, id);
        registerRelations(REL_VIDEO_PRESENTATIONS);
    }


    /**
     * all video presentations that use this video track.
     * 
     * @return the videoPresentations
     */
    public java.util.List<de.ixlavan.sophia.model.SACOPVideo> getVideoPresentations()
    {
        // Returns null until mapRelation has run for this key or for a null name; nothing else
        // writes videoPresentations.
        initRelation(REL_VIDEO_PRESENTATIONS);
        return videoPresentations;
    }

    /**
     * get List of of de.ixlavan.sophia.model.SACOAVideoTrack
     * 
     * @param filter
     *            Optional filter
     *            
     * @param documentBase
     *            The DocumentBase to use
     * 
     * @param dbTransaction
     *            The SQLiteDatabase to be used in the current transaction
     * @return List of SACOAVideoTrack
     */
    public static java.util.List<? extends SACOAVideoTrack> getAll(DocumentBase documentBase,
            SQLiteDatabase dbTransaction, Filter filter)
    {
        // Uses the inherited asset base table and passes the caller's filter through unchanged.
        return ModelProxy.getAll(documentBase, de.ixlavan.sophia.model.SACOAVideoTrack.class,
                BASE_TABLE_NAME, dbTransaction, filter);
    }

    public static class SACOAVideoTrackMapper extends SACOAssetMapper
    {

        public SACOAVideoTrackMapper(SQLiteDatabase database)
        {
            super(database);
        }


        @Override
        protected void mapRelation(DocumentBase baseObj, String relationName, ModelProxy modelObj)
        {
            // Calls the asset mapper first; that method is empty, so only the block below fills
            // anything.
            super.mapRelation(baseObj, relationName, modelObj);
            
            // A null name maps every relation of this class, here just the one.
            if (relationName == null || REL_VIDEO_PRESENTATIONS.equals(relationName))
            {
                SACOAVideoTrack sacoaVideoTrack = (SACOAVideoTrack) modelObj;
                // Finds presentable rows whose video track column refers to this track's id, then
                // wraps them as SACOPVideo proxies sharing this mapper.
                java.util.List<ProxyInfo> proxyInfos = getRelationInfos(modelObj.getId(),
                        "sacopresentable",
                        "sacopvideo__sacoavideotrack_videotrack_id");
                sacoaVideoTrack.videoPresentations = ModelProxy.getInstances(baseObj, proxyInfos, this,
                        de.ixlavan.sophia.model.SACOPVideo.class);
            }
        }

    }
}
