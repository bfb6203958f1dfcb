/*
 * Models a language record from the sacolanguage table as a lazily loaded proxy. Its four text
 * attributes are filled together by mapAttributes the first time any attribute getter finds them
 * uninitialised. Its three relations are filled by mapRelation when a relation getter calls
 * initRelation. The help-presentation relation is the counterpart of the guiding presentation's
 * help-language key.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOLanguage.SACOLanguageMapper.class)
public class SACOLanguage extends ModelProxy {

	public static final String BASE_TABLE_NAME = "sacolanguage";

	public static final String ATTR_DISPLAY_NAME = "displayname";
	public static final String ATTR_LANG_CODE = "langcode";
	public static final String ATTR_LOCALE_IDENTIFIER = "localeidentifier";
	public static final String ATTR_UI_STRINGS = "uistrings";

	/**
	 * Relation keys. The help-presentation and thumbnail keys also name the foreign-key columns
	 * read in mapRelation.
	 */
	private static final String REL_CONTENT_ENTITIES = "sacoentity_contententities_id";
	public static final String REL_HELP_PRESENTATION = "sacoguidingpresentation_helppresentation_id";
	public static final String REL_THUMBNAIL = "sacoathumbnailimage_thumbnail_id";

	private String displayName;
	private String langCode;
	private String localeIdentifier;
	private String uiStrings;
	private List<SACOEntity> contentEntities;
	private SACOGuidingPresentation helpPresentation;
	private SACOAThumbnailImage thumbnail;

	public SACOLanguage(SACOLanguageMapper mapper, Integer id) {
		super(mapper, id);
		registerRelations(REL_CONTENT_ENTITIES, REL_HELP_PRESENTATION, REL_THUMBNAIL);
	}

	/**
	 * The first attribute getter to run triggers one initAttributes call that fills all four
	 * attributes, so later getters skip mapping.
	 */
	public String getDisplayName() {
		if (!areAttributesInited())
			initAttributes();
		return displayName;
	}

	public String getLangCode() {
		if (!areAttributesInited())
			initAttributes();
		return langCode;
	}

	public String getLocaleIdentifier() {
		if (!areAttributesInited())
			initAttributes();
		return localeIdentifier;
	}

	public String getUiStrings() {
		if (!areAttributesInited())
			initAttributes();
		return uiStrings;
	}

	public List<SACOEntity> getContentEntities() {
		initRelation(REL_CONTENT_ENTITIES);
		return contentEntities;
	}

	public SACOGuidingPresentation getHelpPresentation() {
		initRelation(REL_HELP_PRESENTATION);
		return helpPresentation;
	}

	public SACOAThumbnailImage getThumbnail() {
		initRelation(REL_THUMBNAIL);
		return thumbnail;
	}

	
	public static List<? extends SACOLanguage> getAll(
			DocumentBase documentBase, SQLiteDatabase db, Filter filter) {
		return ModelProxy.getAll(documentBase, SACOLanguage.class,
				BASE_TABLE_NAME, db, filter);
	}

	/**
	 * Returns the values of one attribute column across the sacolanguage rows matching filter,
	 * without building proxies.
	 */
	public static List<String> collectValues(String attributeName,
			SQLiteDatabase db, Filter filter) {
		return Mapper.collectValues(attributeName, BASE_TABLE_NAME, db, filter);
	}

	public static class SACOLanguageMapper extends Mapper {

		public SACOLanguageMapper(SQLiteDatabase db) {
			super(db);
		}

		@Override
		protected void mapAttributes(ModelProxy source) {
			SACOLanguage sacoLanguage = (SACOLanguage) source;
			sacoLanguage.displayName = getString(ATTR_DISPLAY_NAME);
			sacoLanguage.langCode = getString(ATTR_LANG_CODE);
			sacoLanguage.localeIdentifier = getString(ATTR_LOCALE_IDENTIFIER);
			sacoLanguage.uiStrings = getString(ATTR_UI_STRINGS);
		}

		/**
		 * This mapper extends Mapper directly and has no superclass relations to resolve first; a
		 * null relation maps all three.
		 */
		@Override
		protected void mapRelation(DocumentBase documentBase, String relation,
				ModelProxy source) {
			ModelProxy instance;
			List<ProxyInfo> proxyInfos;
			ProxyInfo proxyInfo;
			List<? extends ModelProxy> instances;
			if (relation == null || REL_CONTENT_ENTITIES.equals(relation)) {
				// Content entities are the sacoentity rows whose language column holds this
				// language's id.
				proxyInfos = getRelationInfos(source.getId(),
						"sacoentity",
						"sacolanguage_language_id");
				instances = ModelProxy.getInstances(documentBase, proxyInfos,
						this, SACOEntity.class);
				((SACOLanguage) source).contentEntities = (List<SACOEntity>) instances;
			}
			if (relation == null || REL_HELP_PRESENTATION.equals(relation)) {
				// The help presentation id is read from this language's own column and looked up
				// in sacoentity. The result is cast to a guiding presentation, so that row must
				// map to that class.
				proxyInfo = getRelationInfo(
						getInteger(REL_HELP_PRESENTATION),
						"sacoentity");
				if (proxyInfo != null) {
					instance = ModelProxy.getInstance(documentBase, proxyInfo,
							this);
					((SACOLanguage) source).helpPresentation = (SACOGuidingPresentation) instance;
				}
			}
			if (relation == null || REL_THUMBNAIL.equals(relation)) {
				// Thumbnails live in the sacoasset table; a missing row leaves the field
				// unchanged.
				proxyInfo = getRelationInfo(getInteger(REL_THUMBNAIL),
						"sacoasset");
				if (proxyInfo != null) {
					instance = ModelProxy.getInstance(documentBase, proxyInfo,
							this);
					((SACOLanguage) source).thumbnail = (SACOAThumbnailImage) instance;
				}
			}

		}

		@Override
		protected String getBaseTableName() {
			return BASE_TABLE_NAME;
		}

	}

}
