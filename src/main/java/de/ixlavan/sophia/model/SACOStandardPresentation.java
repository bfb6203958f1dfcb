/*
 * Concrete presentation that adds three sort key path strings and five relations: lists of
 * additional presentations, exhibits and subjects, plus single intro and outro guiding
 * presentations. The nested mapper extends the presentation mapper, so mapping runs from
 * SACOEntity through SACOPresentation to here. List relations come from join tables, and single
 * ones come from integer columns on the row. Each getter first triggers the lazy load for its
 * attribute or relation.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The annotation names the nested mapper class, the same type the constructor takes.
 */
@DataMapper(SACOStandardPresentation.SACOStandardPresentationMapper.class)
public class SACOStandardPresentation extends SACOPresentation {

	// Attributes
	public static final String ATTR_SORT_KEY_PATH_ADDITIONAL = "sacostandardpresentation__sortkeypathadditional";
	public static final String ATTR_SORT_KEY_PATH_EXHIBITS = "sacostandardpresentation__sortkeypathexhibits";
	public static final String ATTR_SORT_KEY_PATH_SUBJECTS = "sacostandardpresentation__sortkeypathsubjects";

	// Relations
	private static final String REL_ADDITIONAL_PRESENTATIONS = "sacostandardpresentation__sacoadditionalpresentation_additionalpresentations_id";
	private static final String REL_EXHIBITS = "sacostandardpresentation__sacoexhibit_exhibits_id";
	public static final String REL_INTRO = "sacostandardpresentation__sacoguidingpresentation_intro_id";
	public static final String REL_OUTRO = "sacostandardpresentation__sacoguidingpresentation_outro_id";
	private static final String REL_SUBJECTS = "sacostandardpresentation__sacosubject_subjects_id";

	// Attributes
	private String sortKeyPathAdditional;
	private String sortKeyPathExhibits;
	private String sortKeyPathSubjects;

	// Relations
	private List<SACOAdditionalPresentation> additionalPresentations;
	private List<SACOExhibit> exhibits;
	private SACOGuidingPresentation intro;
	private SACOGuidingPresentation outro;
	private List<SACOSubject> subjects;

	// Constructor
	public SACOStandardPresentation(
			final SACOStandardPresentationMapper mapper, final Integer id) {
		super(mapper, id);
		// These five keys are in addition to REL_PRESENTABLE, which the SACOPresentation
		// constructor registers when super runs.
		registerRelations(REL_ADDITIONAL_PRESENTATIONS, REL_EXHIBITS,
				REL_INTRO, REL_OUTRO, REL_SUBJECTS);
	}

	// Getters for attributes
	public String getSortKeyPathAdditional() {
		// The three sort key getters share one attribute load, and mapAttributes sets all three
		// together after the parent attributes.
		if (!areAttributesInited())
			initAttributes();
		return sortKeyPathAdditional;
	}

	public String getSortKeyPathExhibits() {
		if (!areAttributesInited())
			initAttributes();
		return sortKeyPathExhibits;
	}

	public String getSortKeyPathSubjects() {
		if (!areAttributesInited())
			initAttributes();
		return sortKeyPathSubjects;
	}

	// Getters for relations
	public List<SACOAdditionalPresentation> getAdditionalPresentations() {
		initRelation(REL_ADDITIONAL_PRESENTATIONS);
		return additionalPresentations;
	}

	public List<SACOExhibit> getExhibits() {
		initRelation(REL_EXHIBITS);
		return exhibits;
	}

	public SACOGuidingPresentation getIntro() {
		initRelation(REL_INTRO);
		return intro;
	}

	public SACOGuidingPresentation getOutro() {
		initRelation(REL_OUTRO);
		return outro;
	}

	public List<SACOSubject> getSubjects() {
		initRelation(REL_SUBJECTS);
		return subjects;
	}

	// Base type specific database access methods
	public static List<? extends SACOStandardPresentation> getAll(
			DocumentBase db, SQLiteDatabase database, Filter filter) {
		// This is a concrete type, so the caller's filter is passed on as it is, without the OR on
		// type names that the abstract bases build.
		return ModelProxy.getAll(db,
				SACOStandardPresentation.class,
				"sacoentity", database, filter);
	}

	// Mapper class
	public static class SACOStandardPresentationMapper extends
			SACOPresentationMapper {

		// Constructor
		public SACOStandardPresentationMapper(final SQLiteDatabase database) {
			super(database);
		}

		// Mapping methods
		@Override
		protected void mapAttributes(final ModelProxy target) {
			// Parent attributes go first, including the four presentation flags, and then the
			// three sort key paths are read.
			super.mapAttributes(target);
			// Attributes
			((SACOStandardPresentation) target).sortKeyPathAdditional = getString(ATTR_SORT_KEY_PATH_ADDITIONAL);
			((SACOStandardPresentation) target).sortKeyPathExhibits = getString(ATTR_SORT_KEY_PATH_EXHIBITS);
			((SACOStandardPresentation) target).sortKeyPathSubjects = getString(ATTR_SORT_KEY_PATH_SUBJECTS);
		}

		@Override
		protected void mapRelation(final DocumentBase db,
				final String relationName, final ModelProxy target) {
			// SACOEntity and SACOPresentation relations are mapped before these five blocks, all
			// with the same relationName.
			super.mapRelation(db, relationName, target);
			// additionalPresentations (ManyToMany)
			if (relationName == null
					|| REL_ADDITIONAL_PRESENTATIONS.equals(relationName)) {
				// Many-to-many through a join table. As in every join-table call in these mappers,
				// the related type's id column is passed before this type's own id column.
				final List<ProxyInfo> infos = getRelationInfos(
						target.getId(),
						"sacoentity",
						"sacoadditionalpresentation_standardpresentations___sacostandardpresentation_additionalpresentations",
						"sacoadditionalpresentation_id",
						"sacostandardpresentation_id");
				((SACOStandardPresentation) target).additionalPresentations = ModelProxy.getInstances(
						db, infos, this, SACOAdditionalPresentation.class);
			}

			// exhibits (ManyToMany)
			if (relationName == null || REL_EXHIBITS.equals(relationName)) {
				// Exhibits are also looked up in sacoentity, matched through the
				// exhibit-to-standard-presentation join table.
				final List<ProxyInfo> infos = getRelationInfos(
						target.getId(),
						"sacoentity",
						"sacoexhibit_presentations___sacostandardpresentation_exhibits",
						"sacoexhibit_id",
						"sacostandardpresentation_id");
				((SACOStandardPresentation) target).exhibits = ModelProxy.getInstances(
						db, infos, this, SACOExhibit.class);
			}

			// intro (ManyToOne)
			if (relationName == null || REL_INTRO.equals(relationName)) {
				// Intro and outro are both guiding presentations in sacoentity, each found by its
				// own integer column on this row. A null info leaves the field as it was, and the
				// cast expects the row to map to a SACOGuidingPresentation.
				final ProxyInfo info = getRelationInfo(getInteger(REL_INTRO),
						"sacoentity");
				if (info != null)
					((SACOStandardPresentation) target).intro = (SACOGuidingPresentation) ModelProxy.getInstance(
							db, info, this);
			}

			// outro (ManyToOne)
			if (relationName == null || REL_OUTRO.equals(relationName)) {
				final ProxyInfo info = getRelationInfo(getInteger(REL_OUTRO),
						"sacoentity");
				if (info != null)
					((SACOStandardPresentation) target).outro = (SACOGuidingPresentation) ModelProxy.getInstance(
							db, info, this);
			}

			// subjects (ManyToMany)
			if (relationName == null || REL_SUBJECTS.equals(relationName)) {
				// This side of the subject link is read from
				// sacosubject_presentations___sacostandardpresentation_subjects. SACOSubject reads
				// its presentations from a join table whose name lists the two sides the other way
				// round.
				final List<ProxyInfo> infos = getRelationInfos(
						target.getId(),
						"sacoentity",
						"sacosubject_presentations___sacostandardpresentation_subjects",
						"sacosubject_id",
						"sacostandardpresentation_id");
				((SACOStandardPresentation) target).subjects = ModelProxy.getInstances(db,
						infos, this, SACOSubject.class);
			}
		}

	}

}
