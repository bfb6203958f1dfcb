/*
 * Abstract base for the container entity types, adding two ordering attributes and four relations
 * to SACOEntity: a to-many list of child entities, intro and outro guiding presentations, and a
 * primary access module. Attribute getters call initAttributes while areAttributesInited is false,
 * and relation getters call initRelation with their own name. The nested mapper extends
 * SACOEntityMapper and runs the inherited mapping before setting these fields. getAll narrows the
 * shared sacoentity query to the two container type names.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class SACOContainer extends SACOEntity
{
	/* To-many relation children */
	private List<SACOEntity> children;

	/* To-one relation introPresentation */
	private SACOGuidingPresentation introPresentation;

	/* To-one relation outroPresentation */
	private SACOGuidingPresentation outroPresentation;

	/* To-one relation primaryAccessModule */
	private SACOAccess primaryAccessModule;

	/* Own attributes */
	private String childOrdering;
	private String sortKeyPath;

	/* Relation names */
	private static final String REL_CHILDREN = "sacocontainer__sacoentity_children_id";
	public static final String REL_INTRO_PRESENTATION = "sacocontainer__sacoguidingpresentation_intropresentation_id";
	public static final String REL_OUTRO_PRESENTATION = "sacocontainer__sacoguidingpresentation_outropresentation_id";
	public static final String REL_PRIMARY_ACCESS_MODULE = "sacocontainer__sacoaccess_primaryaccessmodule_id";

	/* Attribute names */
	public static final String ATTR_CHILD_ORDERING = "sacocontainer__childordering";
	public static final String ATTR_SORT_KEY_PATH = "sacocontainer__sortkeypath";

	/* Constructor */
	public SACOContainer(SACOContainerMapper m, Integer id)
	{
		super(m, id);
		this.registerRelations(REL_CHILDREN, REL_INTRO_PRESENTATION, REL_OUTRO_PRESENTATION, REL_PRIMARY_ACCESS_MODULE);
	}

	/**
	 * The attribute "childOrdering".
	 */
	public String getChildOrdering()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.childOrdering;
	}

	/**
	 * The attribute "sortKeyPath".
	 */
	public String getSortKeyPath()
	{
		if (!this.areAttributesInited())
			this.initAttributes();
		return this.sortKeyPath;
	}

	/**
	 * The relation "children".
	 */
	public List<SACOEntity> getChildren()
	{
		this.initRelation(REL_CHILDREN);
		return this.children;
	}

	/**
	 * The relation "introPresentation".
	 */
	public SACOGuidingPresentation getIntroPresentation()
	{
		this.initRelation(REL_INTRO_PRESENTATION);
		return this.introPresentation;
	}

	/**
	 * The relation "outroPresentation".
	 */
	public SACOGuidingPresentation getOutroPresentation()
	{
		this.initRelation(REL_OUTRO_PRESENTATION);
		return this.outroPresentation;
	}

	/**
	 * The relation "primaryAccessModule".
	 */
	public SACOAccess getPrimaryAccessModule()
	{
		this.initRelation(REL_PRIMARY_ACCESS_MODULE);
		return this.primaryAccessModule;
	}

	/**
	 * Returns a list containing all instances of type SACOContainer.
	 */
	public static List<? extends SACOContainer> getAll(DocumentBase db, SQLiteDatabase ddb, Filter filter)
	{
		// Wraps the caller's filter: for a filter X the query becomes (type is
		// SACOExhibitContainer OR type is SACOTourContainer) AND X, so a SACOExhibit row is
		// excluded whatever X matches.
		filter = new Filter(Filter.Type.AND)
				.add(new Filter(Filter.Type.OR)
						.add("type", "SACOExhibitContainer")
						.add("type", "SACOTourContainer")
				)
				.add(filter);

		return ModelProxy.getAllSubtypes(db, SACOContainer.class, SACOEntity.BASE_TABLE_NAME, ddb, filter);
	}

	/**
	 * The corresponding mapper class.
	 */
	public static abstract class SACOContainerMapper extends SACOEntityMapper
	{
		/* Constructor */
		public SACOContainerMapper(SQLiteDatabase ddb)
		{
			super(ddb);
		}

		/**
		 * Performs the initialization of attributes.
		 */
		protected void mapAttributes(ModelProxy entity)
		{
			// The inherited SACOEntity attributes are assigned first, then the two container
			// columns.
			super.mapAttributes(entity);
			((SACOContainer) entity).childOrdering = this.getString(ATTR_CHILD_ORDERING);
			((SACOContainer) entity).sortKeyPath = this.getString(ATTR_SORT_KEY_PATH);
		}

		/**
		 * Performs the initialization of relations.
		 */
		protected void mapRelation(DocumentBase db, String name, ModelProxy entity)
		{
			// Calling super first fills the four SACOEntity relations too, so a null name maps all
			// eight relations.
			super.mapRelation(db, name, entity);
			if (name == null || REL_CHILDREN.equals(name))
			{
				// Children are the sacoentity rows whose sacocontainer_parentcontainer_id column
				// holds this container's id, the same column SACOEntity maps as parentContainer,
				// so this list is the inverse of each child's parentContainer relation.
				List<ProxyInfo> info = this.getRelationInfos(entity.getId(), SACOEntity.BASE_TABLE_NAME, "sacocontainer_parentcontainer_id");
				((SACOContainer) entity).children = ModelProxy.getInstances(db, info, this, SACOEntity.class);
			}
			if (name == null || REL_INTRO_PRESENTATION.equals(name))
			{
				Integer id = this.getInteger(REL_INTRO_PRESENTATION);
				// Intro and outro presentations are looked up in sacoentity; when getRelationInfo
				// returns null the field keeps its prior value, which is null on a new proxy.
				ProxyInfo info = this.getRelationInfo(id, SACOEntity.BASE_TABLE_NAME);
				if (info != null)
					((SACOContainer) entity).introPresentation = (SACOGuidingPresentation) ModelProxy.getInstance(db, info, this);
			}
			if (name == null || REL_OUTRO_PRESENTATION.equals(name))
			{
				Integer id = this.getInteger(REL_OUTRO_PRESENTATION);
				ProxyInfo info = this.getRelationInfo(id, SACOEntity.BASE_TABLE_NAME);
				if (info != null)
					((SACOContainer) entity).outroPresentation = (SACOGuidingPresentation) ModelProxy.getInstance(db, info, this);
			}
			if (name == null || REL_PRIMARY_ACCESS_MODULE.equals(name))
			{
				Integer id = this.getInteger(REL_PRIMARY_ACCESS_MODULE);
				// Unlike the other three relations, the primary access module is resolved in the
				// sacoaccess table rather than sacoentity.
				ProxyInfo info = this.getRelationInfo(id, "sacoaccess");
				if (info != null)
					((SACOContainer) entity).primaryAccessModule = (SACOAccess) ModelProxy.getInstance(db, info, this);
			}
		}
	}
}
