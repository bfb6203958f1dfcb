/*
 * Subjects live in the sacoentity table and link to each other and to other entities. Each subject
 * has one parent field, a list of children, and lists of related subjects, exhibits and standard
 * presentations. Getters load one relation by key through initRelation, and the nested mapper
 * fills the chosen relation after the inherited SACOEntity ones. Parent and children are two views
 * of one column: the parent id stored on a child row.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOSubject.SACOSubjectMapper.class)
public class SACOSubject extends SACOEntity {

	// Relations
	private static final String REL_CHILDREN = "sacosubject__sacosubject_children_id_reflexive";
	private static final String REL_EXHIBITS = "sacosubject__sacoexhibit_exhibits_id";
	public static final String REL_PARENT_SUBJECT = "sacosubject__sacosubject_parentsubject_id";
	private static final String REL_PRESENTATIONS = "sacosubject__sacostandardpresentation_presentations_id";
	private static final String REL_RELATED_SUBJECTS = "sacosubject__sacosubject_relatedsubjects_id_reflexive";

	// Relations
	private List<SACOSubject> children;
	private List<SACOExhibit> exhibits;
	private SACOSubject parentSubject;
	private List<SACOStandardPresentation> presentations;
	private List<SACOSubject> relatedSubjects;

	// Constructor
	public SACOSubject(final SACOSubjectMapper mapper, final Integer id) {
		super(mapper, id);
		// Of these five keys, two (children and related subjects) point back to SACOSubject
		// itself, and a third, the parent, does too.
		registerRelations(REL_CHILDREN, REL_EXHIBITS, REL_PARENT_SUBJECT,
				REL_PRESENTATIONS, REL_RELATED_SUBJECTS);
	}

	// Getters for relations
	public List<SACOSubject> getChildren() {
		initRelation(REL_CHILDREN);
		return children;
	}

	public List<SACOExhibit> getExhibits() {
		initRelation(REL_EXHIBITS);
		return exhibits;
	}

	public SACOSubject getParentSubject() {
		initRelation(REL_PARENT_SUBJECT);
		return parentSubject;
	}

	public List<SACOStandardPresentation> getPresentations() {
		initRelation(REL_PRESENTATIONS);
		return presentations;
	}

	public List<SACOSubject> getRelatedSubjects() {
		initRelation(REL_RELATED_SUBJECTS);
		return relatedSubjects;
	}

	// Base type specific database access methods
	public static List<? extends SACOSubject> getAll(DocumentBase db,
			SQLiteDatabase database, Filter filter) {
		// Subjects share sacoentity with presentations. The concrete class is passed with the
		// caller's filter and no type filter added.
		return ModelProxy.getAll(db, SACOSubject.class,
				"sacoentity", database, filter);
	}

	// Mapper class
	public static class SACOSubjectMapper extends SACOEntityMapper {

		// Constructor
		public SACOSubjectMapper(final SQLiteDatabase database) {
			super(database);
		}

		// Mapping methods
		@Override
		protected void mapRelation(final DocumentBase db,
				final String relationName, final ModelProxy target) {
			// Inherited SACOEntity relations are mapped first, with the same relationName.
			super.mapRelation(db, relationName, target);
			// children (OneToMany, reflexive)
			if (relationName == null || REL_CHILDREN.equals(relationName)) {
				// Children are the subjects whose parent column, the same column named by
				// REL_PARENT_SUBJECT, holds this subject's id. For example, if subjects 7 and 9
				// store 4 there, then subject 4's children are 7 and 9.
				final List<ProxyInfo> infos = getRelationInfos(
						target.getId(),
						"sacoentity",
						"sacosubject__sacosubject_parentsubject_id");
				((SACOSubject) target).children = ModelProxy.getInstances(db, infos,
						this, SACOSubject.class);
			}

			// exhibits (ManyToMany)
			if (relationName == null || REL_EXHIBITS.equals(relationName)) {
				// The exhibit id column comes first and the subject id column second, matching the
				// order of the other join-table lookups.
				final List<ProxyInfo> infos = getRelationInfos(
						target.getId(),
						"sacoentity",
						"sacoexhibit_subjects___sacosubject_exhibits",
						"sacoexhibit_id",
						"sacosubject_id");
				((SACOSubject) target).exhibits = ModelProxy.getInstances(db, infos, this,
						SACOExhibit.class);
			}

			// parentSubject (ManyToOne)
			if (relationName == null || REL_PARENT_SUBJECT.equals(relationName)) {
				// Reads this row's own parent column. When no info is found, parentSubject keeps
				// its previous value.
				final ProxyInfo info = getRelationInfo(
						getInteger(REL_PARENT_SUBJECT),
						"sacoentity");
				if (info != null)
					((SACOSubject) target).parentSubject = (SACOSubject) ModelProxy.getInstance(
							db, info, this);
			}

			// presentations (ManyToMany)
			if (relationName == null || REL_PRESENTATIONS.equals(relationName)) {
				// Matches SACOStandardPresentation.subjects from the other direction, but through
				// a join table whose name lists the two sides the other way round.
				final List<ProxyInfo> infos = getRelationInfos(
						target.getId(),
						"sacoentity",
						"sacostandardpresentation_subjects___sacosubject_presentations",
						"sacostandardpresentation_id",
						"sacosubject_id");
				((SACOSubject) target).presentations = ModelProxy.getInstances(db, infos,
						this, SACOStandardPresentation.class);
			}

			// relatedSubjects (ManyToMany with reflexive relation)
			if (relationName == null || REL_RELATED_SUBJECTS.equals(relationName)) {
				// Both columns belong to subjects, so the _reflexive suffix keeps them apart.
				// sacosubject_id is passed first, in the place the related type's column takes in
				// the other lookups.
				final List<ProxyInfo> infos = getRelationInfos(
						target.getId(),
						"sacoentity",
						"sacosubject_relatedsubjects___sacosubject_relatedsubjects",
						"sacosubject_id",
						"sacosubject_id_reflexive");
				((SACOSubject) target).relatedSubjects = ModelProxy.getInstances(db,
						infos, this, SACOSubject.class);
			}
		}

	}

}
