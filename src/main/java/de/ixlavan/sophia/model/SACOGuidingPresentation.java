/*
 * Models a guiding presentation as a lazily loaded proxy that adds a help language, intro and
 * outro containers, and preceding and succeeding standard presentations to the inherited
 * presentation data. The constructor registers the five relation keys. Each getter calls
 * initRelation with its key before returning the field, and the nested mapper's mapRelation fills
 * that field. mapRelation resolves inherited relations first, then runs only the block whose key
 * matches, or every block when the key is null.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOGuidingPresentation.SACOGuidingPresentationMapper.class)
public class SACOGuidingPresentation extends SACOPresentation {

	/**
	 * Relation keys passed to registerRelations and initRelation. The help-language key also
	 * serves as the foreign-key column read in mapRelation, while the four list keys only select a
	 * branch there.
	 */
	public static final String REL_HELP_LANGUAGE = "sacoguidingpresentation__sacolanguage_helplanguage_id";
	private static final String REL_INTRO_CONTAINERS = "sacoguidingpresentation__sacocontainer_introcontainers_id";
	private static final String REL_OUTRO_CONTAINERS = "sacoguidingpresentation__sacocontainer_outrocontainers_id";
	private static final String REL_PRECEDING_PRESENTATIONS = "sacoguidingpresentation__sacostandardpresentation_precedingpresentations_id";
	private static final String REL_SUCCEEDING_PRESENTATIONS = "sacoguidingpresentation__sacostandardpresentation_succeedingpresentations_id";

	private SACOLanguage helpLanguage;
	private List<SACOContainer> introContainers;
	private List<SACOContainer> outroContainers;
	private List<SACOStandardPresentation> precedingPresentations;
	private List<SACOStandardPresentation> succeedingPresentations;

	public SACOGuidingPresentation(SACOGuidingPresentationMapper mapper,
			Integer id) {
		super(mapper, id);
		// All five keys are registered so that the getters below can request them through
		// initRelation.
		registerRelations(REL_HELP_LANGUAGE, REL_INTRO_CONTAINERS,
				REL_OUTRO_CONTAINERS, REL_PRECEDING_PRESENTATIONS,
				REL_SUCCEEDING_PRESENTATIONS);

	}

	public SACOLanguage getHelpLanguage() {
		initRelation(REL_HELP_LANGUAGE);
		return helpLanguage;
	}

	public List<SACOContainer> getIntroContainers() {
		initRelation(REL_INTRO_CONTAINERS);
		return introContainers;
	}

	public List<SACOContainer> getOutroContainers() {
		initRelation(REL_OUTRO_CONTAINERS);
		return outroContainers;
	}

	public List<SACOStandardPresentation> getPrecedingPresentations() {
		initRelation(REL_PRECEDING_PRESENTATIONS);
		return precedingPresentations;
	}

	public List<SACOStandardPresentation> getSucceedingPresentations() {
		initRelation(REL_SUCCEEDING_PRESENTATIONS);
		return succeedingPresentations;
	}

	/**
	 * Loads guiding presentations from the shared sacoentity table, narrowed by filter, through
	 * this class's mapper.
	 */
	public static List<? extends SACOGuidingPresentation> getAll(
			DocumentBase documentBase, SQLiteDatabase db, Filter filter) {
		return ModelProxy.getAll(documentBase, SACOGuidingPresentation.class,
				"sacoentity", db, filter);
	}

	public static class SACOGuidingPresentationMapper extends
			SACOPresentationMapper {

		public SACOGuidingPresentationMapper(SQLiteDatabase db) {
			super(db);
		}

		@Override
		protected void mapRelation(DocumentBase documentBase, String relation,
				ModelProxy source) {
			// Inherited relations are mapped first. A null relation therefore loads the whole
			// chain, and a specific key still reaches the superclass branches.
			super.mapRelation(documentBase, relation, source);
			ModelProxy instance;
			List<? extends ModelProxy> instances;
			List<ProxyInfo> proxyInfos;
			ProxyInfo proxyInfo;
			if (relation == null || REL_HELP_LANGUAGE.equals(relation)) {
				// The foreign key is read from the column named by the relation key itself and
				// looked up in sacolanguage. When no row is found, the field is left untouched.
				Integer id = getInteger(REL_HELP_LANGUAGE);
				proxyInfo = getRelationInfo(id, SACOLanguage.BASE_TABLE_NAME);
				if (proxyInfo != null) {
					instance = ModelProxy.getInstance(documentBase, proxyInfo,
							this);
					((SACOGuidingPresentation) source).helpLanguage = (SACOLanguage) instance;
				}
			}

			// For the list relations the lookup runs the other way: it finds sacoentity rows whose
			// back-reference column holds this presentation's id.
			if (relation == null || REL_INTRO_CONTAINERS.equals(relation)) {
				Integer id = source.getId();
				proxyInfos = getRelationInfos(id,
						"sacoentity",
						"sacocontainer__sacoguidingpresentation_intropresentation_id");
				instances = ModelProxy.getInstances(documentBase, proxyInfos,
						this, SACOContainer.class);
				((SACOGuidingPresentation) source).introContainers = (List<SACOContainer>) instances;
			}

			if (relation == null || REL_OUTRO_CONTAINERS.equals(relation)) {
				Integer id = source.getId();
				proxyInfos = getRelationInfos(id,
						"sacoentity",
						"sacocontainer__sacoguidingpresentation_outropresentation_id");
				instances = ModelProxy.getInstances(documentBase, proxyInfos,
						this, SACOContainer.class);
				((SACOGuidingPresentation) source).outroContainers = (List<SACOContainer>) instances;
			}

			// Preceding presentations are the standard presentations whose outro column points at
			// this presentation; succeeding ones below use the intro column.
			if (relation == null || REL_PRECEDING_PRESENTATIONS.equals(relation)) {
				Integer id = source.getId();
				proxyInfos = getRelationInfos(id,
						"sacoentity",
						"sacostandardpresentation__sacoguidingpresentation_outro_id");
				instances = ModelProxy.getInstances(documentBase, proxyInfos,
						this, SACOStandardPresentation.class);
				((SACOGuidingPresentation) source).precedingPresentations = (List<SACOStandardPresentation>) instances;
			}

			if (relation == null || REL_SUCCEEDING_PRESENTATIONS.equals(relation)) {
				Integer id = source.getId();
				proxyInfos = getRelationInfos(id,
						"sacoentity",
						"sacostandardpresentation__sacoguidingpresentation_intro_id");
				instances = ModelProxy.getInstances(documentBase, proxyInfos,
						this, SACOStandardPresentation.class);
				((SACOGuidingPresentation) source).succeedingPresentations = (List<SACOStandardPresentation>) instances;
			}

		}

	}

}
