/*
 * Concrete access type stored in the sacoaccess table that adds one lazily loaded to-one relation,
 * attachBundle, to what SACOAccess provides. The constructor registers the relation name, and
 * getAttachBundle calls initRelation before returning the field. The nested mapper fills the field
 * by reading the bundle's id from the column named by REL_ATTACH_BUNDLE and resolving that id in
 * the sacoasset table.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOAttachAccess.SACOAttachAccessMapper.class)
public class SACOAttachAccess extends SACOAccess
{
	/* To-one relation attachBundle */
	private SACOAAttachBundle attachBundle;

	/* Relation names */
	public static final String REL_ATTACH_BUNDLE = "sacoattachaccess__sacoaattachbundle_attachbundle_id";

	/* Constructor */
	public SACOAttachAccess(SACOAttachAccessMapper m, Integer id)
	{
		super(m, id);
		this.registerRelations(REL_ATTACH_BUNDLE);
	}

	/**
	 * The relation "attachBundle".
	 */
	public SACOAAttachBundle getAttachBundle()
	{
		this.initRelation(REL_ATTACH_BUNDLE);
		return this.attachBundle;
	}

	/**
	 * Returns a list containing all instances of type SACOAttachAccess.
	 */
	public static List<? extends SACOAttachAccess> getAll(DocumentBase db, SQLiteDatabase ddb, Filter filter)
	{
		return ModelProxy.getAll(db, SACOAttachAccess.class, "sacoaccess", ddb, filter);
	}

	/**
	 * The corresponding mapper class.
	 */
	public static class SACOAttachAccessMapper extends SACOAccessMapper
	{
		/* Constructor */
		public SACOAttachAccessMapper(SQLiteDatabase ddb)
		{
			super(ddb);
		}

		/**
		 * Performs the initialization of relations.
		 */
		protected void mapRelation(DocumentBase db, String name, ModelProxy entity)
		{
			super.mapRelation(db, name, entity);
			// super runs first so the inherited relations are mapped as well; a null name maps
			// this relation together with them.
			if (name == null || REL_ATTACH_BUNDLE.equals(name))
			{
				Integer id = this.getInteger(REL_ATTACH_BUNDLE);
				ProxyInfo info = this.getRelationInfo(id, "sacoasset");
				if (info != null)
					((SACOAttachAccess) entity).attachBundle = (SACOAAttachBundle) ModelProxy.getInstance(db, info, this);
			}
		}
	}
}
