/*
 * Models an attachment presentable that links to an attach bundle and an audio track, both stored
 * in the sacoasset table. Each getter asks initRelation for its key. The mapper's mapRelation then
 * fills the matching field, after first resolving the presentable relations it inherits.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOPAttach.SACOPAttachMapper.class)
public class SACOPAttach extends SACOPresentable {

	/**
	 * These keys double as the foreign-key column names read by getInteger in mapRelation.
	 */
	public static final String REL_ATTACH_BUNDLE = "sacopattach__sacoaattachbundle_attachbundle_id";
	public static final String REL_AUDIO_TRACK = "sacopattach__sacoaaudiotrack_audiotrack_id";
	private SACOAAttachBundle attachBundle;
	private SACOAAudioTrack audioTrack;

	public SACOPAttach(SACOPAttachMapper mapper, Integer id) {
		super(mapper, id);
		registerRelations(REL_ATTACH_BUNDLE,REL_AUDIO_TRACK);
	}

	public SACOAAttachBundle getAttachBundle() {
		initRelation(REL_ATTACH_BUNDLE);
		return attachBundle;
	}

	public SACOAAudioTrack getAudioTrack() {
		initRelation(REL_AUDIO_TRACK);
		return audioTrack;
	}

	public static List<? extends SACOPAttach> getAll(
			DocumentBase documentBase, SQLiteDatabase db, Filter filter) {
		return ModelProxy.getAll(documentBase, SACOPAttach.class,
				"sacopresentable", db, filter);
	}

	public static class SACOPAttachMapper extends SACOPresentableMapper {

		public SACOPAttachMapper(SQLiteDatabase db) {
			super(db);
		}

		@Override
		protected void mapRelation(DocumentBase documentBase, String relation,
				ModelProxy source) {
			super.mapRelation(documentBase, relation, source);
			ModelProxy instance;
			ProxyInfo proxyInfo;
			if (relation == null || REL_ATTACH_BUNDLE.equals(relation)) {
				// The stored id is looked up in sacoasset. When no row matches, the field stays as
				// it was, so the getter can return null.
				proxyInfo = getRelationInfo(getInteger(REL_ATTACH_BUNDLE),
						"sacoasset");
				if (proxyInfo != null) {
					instance = ModelProxy.getInstance(
							documentBase, proxyInfo, this);
					((SACOPAttach) source).attachBundle = (SACOAAttachBundle) instance;
				}
			}
			if (relation == null || REL_AUDIO_TRACK.equals(relation)) {
				proxyInfo = getRelationInfo(getInteger(REL_AUDIO_TRACK),
						"sacoasset");
				if (proxyInfo != null) {
					instance = ModelProxy.getInstance(
							documentBase, proxyInfo, this);
					((SACOPAttach) source).audioTrack = (SACOAAudioTrack) instance;
				}
			}
		}


	}

}
