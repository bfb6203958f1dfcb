/*
 * Adds no fields of its own. Its mapper inherits all mapping from SACOContainerMapper, and getAll
 * loads this concrete type from the sacoentity table with the caller's filter unchanged.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

@DataMapper(SACOTourContainer.SACOTourContainerMapper.class)
public class SACOTourContainer extends SACOContainer {

	// Constructor
	public SACOTourContainer(final SACOTourContainerMapper mapper,
			final Integer id) {
		super(mapper, id);
	}

	// Base type specific database access methods
	public static List<? extends SACOTourContainer> getAll(DocumentBase db,
			SQLiteDatabase database, Filter filter) {
		// No type filter is added because the concrete class is passed directly.
		return ModelProxy.getAll(db,
				SACOTourContainer.class, "sacoentity", database, filter);
	}

	// Mapper class
	public static class SACOTourContainerMapper extends SACOContainerMapper {

		// Constructor
		public SACOTourContainerMapper(final SQLiteDatabase database) {
			super(database);
		}

	}

}
