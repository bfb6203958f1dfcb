/*
 * Models a video presentable with one relation, a video track stored in sacoasset. getVideoTrack
 * calls initRelation with the registered key. The mapper's mapRelation resolves the inherited
 * presentable relations before reading the track's id from the column named by that key.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOPVideo.SACOPVideoMapper.class)
public class SACOPVideo extends SACOPresentable {
	
	public static final String REL_VIDEO_TRACK = "sacopvideo__sacoavideotrack_videotrack_id";
	private SACOAVideoTrack videoTrack;
	
	public SACOPVideo(SACOPVideoMapper mapper, Integer id) {
		super(mapper, id);
		registerRelations(REL_VIDEO_TRACK);
	}

	public SACOAVideoTrack getVideoTrack() {
		initRelation(REL_VIDEO_TRACK);
		return videoTrack;
	}

	public static List<? extends SACOPVideo> getAll(DocumentBase documentBase, SQLiteDatabase db, Filter filter) {
		return ModelProxy.getAll(documentBase, SACOPVideo.class, "sacopresentable", db, filter);
	}

	public static class SACOPVideoMapper extends SACOPresentableMapper {

		public SACOPVideoMapper(SQLiteDatabase db) {
			super(db);
		}
		
		@Override
		protected void mapRelation(DocumentBase documentBase, String relation,
				ModelProxy source) {
			super.mapRelation(documentBase, relation, source);
			ModelProxy instance;
			ProxyInfo proxyInfo;
			// Runs only for a null relation, meaning load all, or for this key. Without a matching
			// sacoasset row the track stays null.
			if (relation == null || REL_VIDEO_TRACK.equals(relation)) {
				proxyInfo = getRelationInfo(getInteger(REL_VIDEO_TRACK),
						"sacoasset");
				if (proxyInfo != null) {
					instance = ModelProxy.getInstance(documentBase,
							proxyInfo, this);
					((SACOPVideo) source).videoTrack = (SACOAVideoTrack) instance;
				}
			}			
		}
		

	}

}
