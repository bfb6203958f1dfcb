/*
 * Concrete exhibit entity that adds a flag and an ordering string to SACOEntity's attributes and
 * two to-many relations, presentations and subjects, each read through a join table. Getters load
 * lazily in the same way as SACOEntity, and the nested mapper runs the inherited mapping before
 * its own. getAll queries sacoentity for SACOExhibit without adding a type filter here.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOExhibit.SACOExhibitMapper.class)
public class SACOExhibit extends SACOEntity
{
	/* To-many relation presentations */
	private List<SACOStandardPresentation> presentations;

	/* To-many relation subjects */
	private List<SACOSubject> subjects;

	/* Own attributes */
	private Boolean autoStartFirstPresentation;
	private String presentationOrdering;

	/* Relation names */
	private static final String REL_PRESENTATIONS = "sacoexhibit__sacostandardpresentation_presentations_id";
	/**
	 * Like SACOContainer's children, these names are only keys for registerRelations and the
	 * mapRelation check; the links themselves live in join tables.
	 */
	private static final String REL_SUBJECTS = "sacoexhibit__sacosubject_subjects_id";

	/* Attribute names */
	public static final String ATTR_AUTO_START_FIRST_PRESENTATION = "sacoexhibit__autostartfirstpresentation";
	public static final String ATTR_PRESENTATION_ORDERING = "sacoexhibit__presentationordering";

	/* Constructor */
	public SACOExhibit(SACOExhibitMapper m, Integer id)
	{
		super(m, id);
		this.registerRelations(REL_PRESENTATIONS, REL_SUBJECTS);
	}

	/**
	 * The attribute "autoStartFirstPresentation".
	 */
	public Boolean getAutoStartFirstPresentation()
	{
		// A boxed Boolean, so it may be null; using it directly as an if condition without a check
		// throws NullPointerException.
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.autoStartFirstPresentation;
	}

	/**
	 * The attribute "presentationOrdering".
	 */
	public String getPresentationOrdering()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.presentationOrdering;
	}

	/**
	 * The relation "presentations".
	 */
	public List<SACOStandardPresentation> getPresentations()
	{
		this.initRelation(REL_PRESENTATIONS);
		return this.presentations;
	}

	/**
	 * The relation "subjects".
	 */
	public List<SACOSubject> getSubjects()
	{
		this.initRelation(REL_SUBJECTS);
		return this.subjects;
	}

	/**
	 * Returns a list containing all instances of type SACOExhibit.
	 */
	public static List<? extends SACOExhibit> getAll(DocumentBase db, SQLiteDatabase ddb, Filter filter)
	{
		return ModelProxy.getAll(db, SACOExhibit.class, SACOEntity.BASE_TABLE_NAME, ddb, filter);
	}

	/**
	 * The corresponding mapper class.
	 */
	public static class SACOExhibitMapper extends SACOEntityMapper
	{
		/* Constructor */
		public SACOExhibitMapper(SQLiteDatabase ddb)
		{
			super(ddb);
		}

		/**
		 * Performs the initialization of attributes.
		 */
		protected void mapAttributes(ModelProxy entity)
		{
			super.mapAttributes(entity);
			((SACOExhibit) entity).autoStartFirstPresentation = this.getBoolean(ATTR_AUTO_START_FIRST_PRESENTATION);
			((SACOExhibit) entity).presentationOrdering = this.getString(ATTR_PRESENTATION_ORDERING);
		}

		/**
		 * Performs the initialization of relations.
		 */
		protected void mapRelation(DocumentBase db, String name, ModelProxy entity)
		{
			// Calling super first maps the four inherited relations, so a null name maps six in
			// all.
			super.mapRelation(db, name, entity);
			if (name == null || REL_PRESENTATIONS.equals(name))
			{
				// Presentations come from the join table
				// sacostandardpresentation_exhibits___sacoexhibit_presentations, which pairs
				// sacostandardpresentation_id with sacoexhibit_id; rows paired with this exhibit's
				// id are resolved in sacoentity as SACOStandardPresentation instances.
				List<ProxyInfo> info = this.getRelationInfos(entity.getId(), SACOEntity.BASE_TABLE_NAME, "sacostandardpresentation_exhibits___sacoexhibit_presentations", "sacostandardpresentation_id", "sacoexhibit_id");
				((SACOExhibit) entity).presentations = ModelProxy.getInstances(db, info, this, SACOStandardPresentation.class);
			}
			if (name == null || REL_SUBJECTS.equals(name))
			{
				// Subjects use the same many-to-many lookup, with sacosubject_id as the far column
				// of its join table.
				List<ProxyInfo> info = this.getRelationInfos(entity.getId(), SACOEntity.BASE_TABLE_NAME, "sacosubject_exhibits___sacoexhibit_subjects", "sacosubject_id", "sacoexhibit_id");
				((SACOExhibit) entity).subjects = ModelProxy.getInstances(db, info, this, SACOSubject.class);
			}
		}
	}
}
