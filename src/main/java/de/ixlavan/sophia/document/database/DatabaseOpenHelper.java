/*
 * Builds the path of the package's SQLite file once, opens it lazily on the first request and
 * reuses that handle until close releases it.
 */
package de.ixlavan.sophia.document.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the content database of a document package read-only; the package is never written to.
 */
public class DatabaseOpenHelper {

    private static final String DATABASE_NAME = "SOPHiAContent.sqlite";

    private final String path;
    private SQLiteDatabase database;

    public DatabaseOpenHelper(Context context, String documentPath) {
        this.path = new File(documentPath, DATABASE_NAME).getPath();
    }

    public SQLiteDatabase getReadableDatabase() {
        if (database == null) {
            database = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return database;
    }

    public void close() {
        if (database != null) {
            database.close();
            // Resetting to null lets a later getReadableDatabase call reopen the file instead of
            // returning a closed handle.
            database = null;
        }
    }
}
