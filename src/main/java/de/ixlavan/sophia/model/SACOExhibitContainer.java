/*
 * Concrete container type with no fields of its own: it inherits its attributes and relations from
 * SACOContainer, and its mapper only passes the database to SACOContainerMapper, so the inherited
 * methods do all of the mapping.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOExhibitContainer.SACOExhibitContainerMapper.class)
public class SACOExhibitContainer extends SACOContainer
{
	/* Constructor */
	public SACOExhibitContainer(SACOExhibitContainerMapper m, Integer id)
	{
		super(m, id);
	}

	/**
	 * Returns a list containing all instances of type SACOExhibitContainer.
	 */
	public static List<? extends SACOExhibitContainer> getAll(DocumentBase db, SQLiteDatabase ddb, Filter filter)
	{
		return ModelProxy.getAll(db, SACOExhibitContainer.class, SACOEntity.BASE_TABLE_NAME, ddb, filter);
	}

	/**
	 * The corresponding mapper class.
	 */
	public static class SACOExhibitContainerMapper extends SACOContainerMapper
	{
		/* Constructor */
		public SACOExhibitContainerMapper(SQLiteDatabase ddb)
		{
			super(ddb);
		}
	}
}
