/*
 * Keeps a SQLite record of known content with one row per ID and version, holding its lifecycle
 * state, type, file path and a free-form data string. updateContent writes or deletes rows, and
 * the getters read them back. Identifiers are rebuilt through createContentIdentifier, so document
 * rows come back as DocumentIdentifier. The database opens on the first query, and cleanup closes
 * the helper. A missing row reads as state UNAVAILABLE, a null path and null data.
 */
package de.ixlavan.sophia.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.ixlavan.sophia.document.DocumentIdentifier;

import java.util.LinkedList;
import java.util.List;

public class ContentRegistry {

    private static final String LOG_TAG = "ContentRegistry";
    private static boolean DEBUG;

    private static final String CONTENT_TABLE = "content";
    private static final String COL_TYPE = "type";
    private static final String COL_ID = "id";
    private static final String COL_VERSION = "version";
    private static final String COL_PATH = "path";
    private static final String COL_DATA = "data";
    private static final String COL_STATE = "state";

    /**
     * Selects the row for one identifier; UNIQUE(id, version) guarantees at most one match.
     */
    private static final String WHERE_ID_AND_VERSION = COL_ID + "=? AND " + COL_VERSION + "=?";
    /**
     * The state name is embedded as a literal, so this matches only rows that updateContent stored
     * with state INSTALLED.
     */
    private static final String WHERE_ID_AND_STATE_INSTALLED = COL_ID + "=? AND " + COL_STATE + "='" + ContentState.INSTALLED.name() + "'";

    private static class ContentHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "content-registry";
        private static final int DATABASE_VERSION = 1;

        /**
         * The UNIQUE pair is what lets CONFLICT_REPLACE in updateContent act as an upsert.
         */
        private static final String CREATE_CONTENT_TABLE_STATEMENT =
                "CREATE TABLE " + CONTENT_TABLE + " (" +
                        COL_ID + " TEXT NOT NULL," +
                        COL_VERSION + " INTEGER NOT NULL," +
                        COL_STATE + " TEXT NOT NULL," +
                        COL_TYPE + " TEXT," +
                        COL_PATH + " TEXT DEFAULT NULL," +
                        COL_DATA + " TEXT DEFAULT NULL," +
                        "UNIQUE(" + COL_ID + "," + COL_VERSION + ")" +
                        ");";

        ContentHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CONTENT_TABLE_STATEMENT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private final ContentHelper openHelper;

    public ContentRegistry(Context context) {
        this.openHelper = new ContentHelper(context);
    }

    /**
     * Closes the helper's database; a later query reopens it through getReadableDatabase or
     * getWritableDatabase.
     */
    public void cleanup() {
        this.openHelper.close();
    }

    public ContentState getContentState(ContentIdentifier id) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // Default used when no row exists, so unregistered content reads as UNAVAILABLE.
        ContentState state = ContentState.UNAVAILABLE;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    CONTENT_TABLE,
                    new String[]{COL_STATE},
                    WHERE_ID_AND_VERSION,
                    new String[]{
                            id.id,
                            String.valueOf(id.version)
                    },
                    null, null, null
            );

            if (cursor.moveToFirst()) {
                // Stored values come from state.name(), so valueOf maps them back to the same
                // constant.
                state = ContentState.valueOf(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return state;
    }

    /**
     * Returns identifiers for every INSTALLED version of one content ID and never returns null;
     * the array is empty when nothing matches. Example: rows (a,1,INSTALLED) and (a,2,DEPLOYING)
     * give one identifier, for version 1.
     */
    public ContentIdentifier[] getInstalledContentVersions(String contentID) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        ContentIdentifier[] versions = null;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    CONTENT_TABLE,
                    new String[]{COL_TYPE, COL_ID, COL_VERSION},
                    WHERE_ID_AND_STATE_INSTALLED,
                    new String[]{
                            contentID
                    },
                    null, null, null
            );

            if (cursor.getCount() > 0) {
                // The array is sized from the cursor count and filled in cursor order; the cursor
                // starts before the first row, so moveToNext visits each row.
                versions = new ContentIdentifier[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    versions[i] = createContentIdentifier(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(2));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (versions != null ? versions : new ContentIdentifier[0]);
    }

    /**
     * Writes the whole row for an identifier. UNAVAILABLE deletes the row; any other state inserts
     * the row or replaces it with the given state, path and data. Because the replace rewrites
     * every column, a null path or data passed here clears the stored value.
     */
    public void updateContent(ContentIdentifier id, ContentState state, String path, String data) {
        if (DEBUG)
            Log.d(LOG_TAG, String.format("Update state of content %s v%d. state=%s, path=%s, data=%s", id.id, id.version, state.name(), path, data));

        SQLiteDatabase db = openHelper.getWritableDatabase();
        if (state == ContentState.UNAVAILABLE) {
            unregister(id);
        } else {
            int numColumns = 5;
            ContentValues values = new ContentValues(numColumns);
            values.put(COL_ID, id.id);
            values.put(COL_VERSION, id.version);
            values.put(COL_TYPE, id.type);
            values.put(COL_STATE, state.name());
            values.put(COL_PATH, path);
            values.put(COL_DATA, data);

            // CONFLICT_REPLACE removes the conflicting (id, version) row and inserts the new one,
            // so a repeated identifier never adds a second row.
            db.insertWithOnConflict(CONTENT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Deleting an identifier that has no row changes nothing.
     */
    public void unregister(ContentIdentifier id) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.delete(CONTENT_TABLE, WHERE_ID_AND_VERSION, new String[]{id.id, String.valueOf(id.version)});
    }

    public String getContentPath(ContentIdentifier id) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String path = null;
        Cursor cursor = null;
        try {
            cursor = db.query(CONTENT_TABLE,
                    new String[]{COL_PATH},
                    WHERE_ID_AND_VERSION,
                    new String[]{id.id, String.valueOf(id.version)},
                    null, null, null);

            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * True when more than one registered row, of any ID or version, has this identifier's path.
     * False when the identifier has no row or a null path. Example: versions 1 and 2 of one ID
     * stored with the same directory give a count of 2, so the result is true.
     */
    public boolean isSharedContentPath(ContentIdentifier id) {
        String path = getContentPath(id);
        if (path == null) {
            return false;
        }

        SQLiteDatabase db = openHelper.getWritableDatabase();
        boolean isShared = false;
        Cursor cursor = null;
        try {
            String query = String.format("SELECT count(*) FROM %s WHERE %s=?", CONTENT_TABLE, COL_PATH);

            cursor = db.rawQuery(query, new String[]{path});
            // The count includes this identifier's own row, so a path is shared only when the
            // count is above one.
            if (cursor.moveToFirst() && cursor.getInt(0) > 1)
                isShared = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isShared;
    }

    /**
     * Updates only the data column; if the identifier has no row, nothing is written, so the row
     * must first be created with updateContent.
     */
    public void setContentData(ContentIdentifier id, String data) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues values = new ContentValues(1);
        values.put(COL_DATA, data);
        db.update(CONTENT_TABLE, values, WHERE_ID_AND_VERSION, new String[]{id.id, String.valueOf(id.version)});
    }

    public String getContentData(ContentIdentifier id) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String data = null;
        Cursor cursor = null;
        try {
            cursor = db.query(CONTENT_TABLE,
                    new String[]{COL_DATA},
                    WHERE_ID_AND_VERSION,
                    new String[]{id.id, String.valueOf(id.version)},
                    null, null, null);

            if (cursor.moveToFirst()) {
                data = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Returns every row whatever its state, in cursor order, as newly built identifiers.
     */
    public List<ContentIdentifier> getRegisteredContents() {
        List<ContentIdentifier> identifiers = new LinkedList<>();
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTENT_TABLE,
                    new String[]{COL_TYPE, COL_ID, COL_VERSION},
                    null,
                    null,
                    null, null, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    identifiers.add(createContentIdentifier(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(2)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return identifiers;
    }

    /**
     * Maps the stored type back to a class: the document type gives a DocumentIdentifier, and any
     * other type, including null, gives a plain ContentIdentifier.
     */
    private static ContentIdentifier createContentIdentifier(String contentType, String contentID, int contentVersion) {
        if ("SOPHiA".equals(contentType)) {
            return new DocumentIdentifier(contentID, contentVersion);
        } else {
            return new ContentIdentifier(contentType, contentID, contentVersion);
        }
    }
}
