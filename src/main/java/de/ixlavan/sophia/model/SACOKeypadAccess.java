/*
 * Keypad access adds no fields to the access model. getAll reads it from the shared sacoaccess
 * table, and its mapper only passes the database up, so all mapping is inherited.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOKeypadAccess.SACOKeypadAccessMapper.class)
public class SACOKeypadAccess extends SACOAccess {

	public SACOKeypadAccess(SACOKeypadAccessMapper mapper, Integer id) {
		super(mapper, id);
	}

	public static List<? extends SACOKeypadAccess> getAll(
			DocumentBase documentBase, SQLiteDatabase db, Filter filter) {
		return ModelProxy.getAll(documentBase, SACOKeypadAccess.class,
				"sacoaccess", db, filter);
	}

	public static class SACOKeypadAccessMapper extends SACOAccessMapper {

		public SACOKeypadAccessMapper(SQLiteDatabase db) {
			super(db);
		}

	}

}
