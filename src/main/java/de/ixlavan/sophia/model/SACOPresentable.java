/*
 * Maps rows of the sacopresentable table onto objects that are filled on demand. Attribute getters
 * call initAttributes when areAttributesInited reports false, then read the field that the nested
 * mapper's mapAttributes sets. Relation getters call initRelation with the relation key before
 * reading the field that mapRelation sets. getAll narrows every query to four concrete type names,
 * and subclasses supply the concrete mapper.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class SACOPresentable extends ModelProxy {

	// Attributes
	public static final String ATTR_IDENTIFIER = "identifier";

	// Relations
	public static final String REL_PRESENTATION = "sacopresentation_presentation_id";
	private static final String REL_WEB_LINKS = "sacoaweblink_weblinks_id";

	// Static stuff
	public static final String BASE_TABLE_NAME = "sacopresentable";

	// Attributes
	private String identifier;

	// Relations
	private SACOPresentation presentation;
	private List<SACOAWeblink> webLinks;

	// Constructor
	public SACOPresentable(final SACOPresentableMapper mapper, final Integer id) {
		super(mapper, id);
		// The getters and mapRelation below use these same constants as keys, so the key passed to
		// initRelation is the name mapRelation compares against.
		registerRelations(REL_PRESENTATION, REL_WEB_LINKS);
	}

	// Getters for attributes
	public String getIdentifier() {
		if (!areAttributesInited())
			initAttributes();
		return identifier;
	}

	// Getters for relations
	public SACOPresentation getPresentation() {
		initRelation(REL_PRESENTATION);
		return presentation;
	}

	public List<SACOAWeblink> getWebLinks() {
		initRelation(REL_WEB_LINKS);
		return webLinks;
	}

	// Base type specific database access methods
	public static List<? extends SACOPresentable> getAll(DocumentBase db,
			SQLiteDatabase database, Filter filter) {
		// The query is the AND of two parts: an OR that accepts any of the four presentable type
		// names in the type column, and the caller's filter. For example, a caller filter on
		// identifier only matches rows that are also one of these four types.
		return getAllSubtypes(
				db,
				SACOPresentable.class,
				BASE_TABLE_NAME,
				database,
				new Filter(Filter.Type.AND).add(
						new Filter(Filter.Type.OR)
								.add("type", "SACOPSingleImage")
								.add("type", "SACOPTranscription")
								.add("type", "SACOPVideo")
								.add("type", "SACOPAttach"))
						.add(filter));
	}

	public static List<String> collectValues(String attribute,
			SQLiteDatabase database, Filter filter) {
		// Reads values of one column straight from the base table through Mapper, with the
		// caller's filter and no type restriction added.
		return Mapper.collectValues(attribute, BASE_TABLE_NAME, database,
				filter);
	}

	// Mapper class
	public abstract static class SACOPresentableMapper extends Mapper {

		// Constructor
		public SACOPresentableMapper(final SQLiteDatabase database) {
			super(database);
		}

		// Mapping methods
		@Override
		protected String getBaseTableName() {
			return BASE_TABLE_NAME;
		}

		@Override
		protected void mapAttributes(final ModelProxy target) {
			// Attributes
			((SACOPresentable) target).identifier = getString(ATTR_IDENTIFIER);
		}

		@Override
		protected void mapRelation(final DocumentBase db,
				final String relationName, final ModelProxy target) {
			// presentation (ManyToOne)
			if (relationName == null || REL_PRESENTATION.equals(relationName)) {
				// The integer in the presentation column is looked up in sacoentity, the table
				// SACOPresentation.getAll also queries. When no info comes back, the field keeps
				// whatever value it had.
				final ProxyInfo info = getRelationInfo(
						getInteger(REL_PRESENTATION),
						"sacoentity");
				if (info != null)
					((SACOPresentable) target).presentation = (SACOPresentation) ModelProxy.getInstance(
							db, info, this);
			}

			// webLinks (OneToMany)
			if (relationName == null || REL_WEB_LINKS.equals(relationName)) {
				// One-to-many: web links are found in sacoasset by their column that points back
				// at this presentable's id, and the results are typed as SACOAWeblink.
				final List<ProxyInfo> infos = getRelationInfos(
						target.getId(),
						"sacoasset",
						"sacoaweblink__sacopresentable_presentable_id");
				((SACOPresentable) target).webLinks = ModelProxy.getInstances(db, infos,
						this, SACOAWeblink.class);
			}
		}

	}

}
