/*
 * Abstract base for presentations stored in the sacoentity table, adding four Boolean flags and a
 * many-to-one link to a presentable on top of the SACOEntity fields. Flag getters call
 * initAttributes when areAttributesInited reports false, and the presentable getter calls
 * initRelation first. The nested mapper fills both, running the inherited SACOEntity mapping
 * before its own. getAll limits results to the three concrete presentation types.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class SACOPresentation extends SACOEntity {

	// Attributes
	public static final String ATTR_AUTO_DISMISS = "sacopresentation__autodismiss";
	public static final String ATTR_AUTO_START = "sacopresentation__autostart";
	public static final String ATTR_ENABLE_U_I = "sacopresentation__enableui";
	public static final String ATTR_SHOW_PROGRESS = "sacopresentation__showprogress";

	// Relations
	public static final String REL_PRESENTABLE = "sacopresentation__sacopresentable_presentable_id";

	// Attributes
	private Boolean autoDismiss;
	private Boolean autoStart;
	private Boolean enableUI;
	private Boolean showProgress;

	// Relations
	private SACOPresentable presentable;

	// Constructor
	public SACOPresentation(final SACOPresentationMapper mapper,
			final Integer id) {
		super(mapper, id);
		registerRelations(REL_PRESENTABLE);
	}

	// Getters for attributes
	public Boolean getAutoDismiss() {
		// All four flag getters check the same shared state before calling initAttributes, and
		// mapAttributes sets the four flags together.
		if (!areAttributesInited())
			initAttributes();
		return autoDismiss;
	}

	public Boolean getAutoStart() {
		if (!areAttributesInited())
			initAttributes();
		return autoStart;
	}

	public Boolean getEnableUI() {
		if (!areAttributesInited())
			initAttributes();
		return enableUI;
	}

	public Boolean getShowProgress() {
		if (!areAttributesInited())
			initAttributes();
		return showProgress;
	}

	// Getters for relations
	public SACOPresentable getPresentable() {
		initRelation(REL_PRESENTABLE);
		return presentable;
	}

	// Base type specific database access methods
	public static List<? extends SACOPresentation> getAll(DocumentBase db,
			SQLiteDatabase database, Filter filter) {
		// sacoentity is the table here, not a presentation table of its own. Subjects and other
		// entities share it, so the OR on type names keeps only the three presentation types.
		return getAllSubtypes(
				db,
				SACOPresentation.class,
				"sacoentity",
				database,
				new Filter(Filter.Type.AND).add(
						new Filter(Filter.Type.OR)
								.add("type",
										"SACOGuidingPresentation")
								.add("type",
										"SACOStandardPresentation")
								.add("type",
										"SACOAdditionalPresentation"))
						.add(filter));
	}

	// Mapper class
	public abstract static class SACOPresentationMapper extends
			SACOEntityMapper {

		// Constructor
		public SACOPresentationMapper(final SQLiteDatabase database) {
			super(database);
		}

		// Mapping methods
		@Override
		protected void mapAttributes(final ModelProxy target) {
			// Calls super first so the inherited SACOEntity attributes land on the same target
			// before the four flags are read.
			super.mapAttributes(target);
			// Attributes
			((SACOPresentation) target).autoDismiss = getBoolean(ATTR_AUTO_DISMISS);
			((SACOPresentation) target).autoStart = getBoolean(ATTR_AUTO_START);
			((SACOPresentation) target).enableUI = getBoolean(ATTR_ENABLE_U_I);
			((SACOPresentation) target).showProgress = getBoolean(ATTR_SHOW_PROGRESS);
		}

		@Override
		protected void mapRelation(final DocumentBase db,
				final String relationName, final ModelProxy target) {
			// Inherited relations are mapped first with the same relationName, so a null name maps
			// both the entity relations and the presentable link.
			super.mapRelation(db, relationName, target);
			// presentable (ManyToOne)
			if (relationName == null || REL_PRESENTABLE.equals(relationName)) {
				// The presentable is looked up in the sacopresentable table through
				// SACOPresentable's constant. On the other side, SACOPresentable resolves its
				// presentation in sacoentity. A null info leaves the field unchanged.
				final ProxyInfo info = getRelationInfo(
						getInteger(REL_PRESENTABLE),
						SACOPresentable.BASE_TABLE_NAME);
				if (info != null)
					((SACOPresentation) target).presentable = (SACOPresentable) ModelProxy.getInstance(
							db, info, this);
			}
		}

	}

}
