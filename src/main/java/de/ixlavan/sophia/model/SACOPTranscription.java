/*
 * Models a transcription presentable whose only addition is a text attribute. It registers no
 * relations, so its mapper extends only mapAttributes, and the getter triggers a single attribute
 * load that fills the inherited fields and the text together.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOPTranscription.SACOPTranscriptionMapper.class)
public class SACOPTranscription extends SACOPresentable {

	public static final String ATTR_TRANSCRIPTION_TEXT = "sacoptranscription__transcriptiontext";
	private String transcriptionText;

	public SACOPTranscription(SACOPTranscriptionMapper mapper, Integer id) {
		super(mapper, id);
	}

	public String getTranscriptionText() {
		if(!areAttributesInited())
			initAttributes();
		return transcriptionText;
	}

	public static List<? extends SACOPTranscription> getAll(
			DocumentBase documentBase, SQLiteDatabase db, Filter filter) {
		return ModelProxy.getAll(documentBase, SACOPTranscription.class,
				"sacopresentable", db, filter);
	}

	public static class SACOPTranscriptionMapper extends SACOPresentableMapper {

		public SACOPTranscriptionMapper(SQLiteDatabase db) {
			super(db);
		}

		@Override
		protected void mapAttributes(ModelProxy source) {
			// Super runs first so that the inherited attributes are set in the same pass as the
			// text.
			super.mapAttributes(source);
			((SACOPTranscription)source).transcriptionText = getString(ATTR_TRANSCRIPTION_TEXT);
		}
		
		

	}

}
