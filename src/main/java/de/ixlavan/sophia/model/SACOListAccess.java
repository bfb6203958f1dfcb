package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Like the keypad variant, it only narrows the type. All data is mapped by SACOAccessMapper from
 * the sacoaccess table.
 */
@DataMapper(SACOListAccess.SACOListAccessMapper.class)
public class SACOListAccess extends SACOAccess {

	public SACOListAccess(SACOListAccessMapper mapper, Integer id) {
		super(mapper, id);
	}

	public static List<? extends SACOListAccess> getAll(
			DocumentBase documentBase, SQLiteDatabase db, Filter filter) {
		return ModelProxy.getAll(documentBase, SACOListAccess.class,
				"sacoaccess", db, filter);
	}

	public static class SACOListAccessMapper extends SACOAccessMapper {

		public SACOListAccessMapper(SQLiteDatabase db) {
			super(db);
		}

	}

}
