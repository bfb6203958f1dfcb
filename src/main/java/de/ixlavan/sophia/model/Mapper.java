/*
 * Reads one row of a base table into proxy objects, and finds related rows as ProxyInfo entries
 * (id plus type name). Each mapper instance owns one CursorHandler. mapData, initAttributes and
 * initRelation call fetch with the proxy id, let the subclass hooks read columns through the get*
 * readers, then close the cursor in a finally block, so the readers only work between those two
 * calls. The static helpers build queries from a Filter for ModelProxy's instance lists, and
 * createMapper builds subclasses through their SQLiteDatabase constructor.
 */
package de.ixlavan.sophia.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

/**
 * Mapper-Basisklasse für Proxy-Objekte
 * 
 */
abstract public class Mapper {
    /**
     * Holds at most one open row cursor at a time; every get* reader reads from it, so they all
     * see the row of the last fetch.
     */
    private final CursorHandler handler;
    
    
    /**
     * getBaseTableName is called here, before the subclass constructor body has run, so
     * implementations must not depend on subclass instance fields.
     */
    public Mapper(SQLiteDatabase database) {
        this.handler = new DefaultCursorHandler(database, getBaseTableName());
    }
    
    protected SQLiteDatabase getDatabase() {
        return handler.database;
    }
    
    
    /**
     * Alle Daten werden gemappt.
     * 
     * Eine Vereinigung der Methoden {@link #mapAttributes(ModelProxy)} und {@link #mapRelation(DocumentBase, String, ModelProxy)} für alle Relationen.
     * 
     * @param model
     *            Datenmodell
     * @param proxy
     *            Das gemappte Proxy-Objekt
     */
    public void mapData(DocumentBase model, ModelProxy proxy)
    {
        // fetch does nothing if a cursor is still open, so the attribute and relation hooks below
        // both read the same single row.
        handler.fetch(proxy.getId());
        
        try {
            mapAttributes(proxy);
            mapRelation(model, null, proxy);
        } finally {
            // Closing also resets the cursor to null; without this the next fetch, even for
            // another id, would return early and keep reading the old row.
            handler.close();
        }
    }
    
    /**
     * Same fetch/close bracket as mapData, but only the plain value attributes are read.
     */
    protected void initAttributes(ModelProxy proxy) {
        handler.fetch(proxy.getId());
        
        try {
            mapAttributes(proxy);
        } finally {
            handler.close();
        }
    }
    
    protected void initRelations(DocumentBase model, ModelProxy proxy) {
        // A null relation name tells mapRelation to map every relation.
        initRelation(model, null, proxy);
    }
    
    protected void initRelation(DocumentBase model, String relationAttr, ModelProxy proxy) {
        handler.fetch(proxy.getId());
        
        try {
            mapRelation(model, relationAttr, proxy);
        } finally {
            handler.close();
        }
    }
    
    /**
     * Liest reine Datentyp-Attribute.
     * 
     * @param proxy
     *            Aktuelles Proxy-Objekt
     */
    abstract protected void mapAttributes(ModelProxy proxy);
    
    
    /**
     * Liest Relationen.
     * 
     * Es müssen die gleichen Objekte gemappt werden, wie in {@link #mapAttributes(ModelProxy)}.
     * 
     * @param model
     *            Datenmodell
     * @param relation
     *            Relation, welche gemapt werden soll, <code>null</code> steht für alle Relationen.
     * @param proxy
     *            Das gemappte Proxy-Objekt.
     */
    abstract protected void mapRelation(DocumentBase model, String relation, ModelProxy proxy);
    
    
    /**
     * Ermittelt die Tabelle, welche die ID (Primärschlüssel) enthält.
     */
    abstract protected String getBaseTableName();
    
    /**
     * Liest einen {@link Boolean}-Wert ein.
     */
    protected boolean getBoolean(String columnName) {
        // After close the handler returns null here, so calling any reader outside a fetch/close
        // bracket throws a NullPointerException.
        Cursor cursor = handler.getCursor();
        int value = cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
        
        // Any non-zero stored integer counts as true; for example 2 gives true and 0 gives false.
        return (value != 0);
    }
    
    /**
     * Liest einen {@link Integer}-Wert ein.
     */
    protected int getInteger(String columnName) {
        Cursor cursor = handler.getCursor();
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }
    
    /**
     * Liest einen {@link Float}-Wert ein.
     */
    protected float getFloat(String columnName) {
        Cursor cursor = handler.getCursor();
        return cursor.getFloat(cursor.getColumnIndexOrThrow(columnName));
    }
    
    /**
     * Liest einen {@link String}-Wert ein.
     */
    protected String getString(String columnName) {
        Cursor cursor = handler.getCursor();
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }
    
    /**
     * Liest einen Binärwert ein.
     */
    protected byte[] getBinary(String columnName) {
        Cursor cursor = handler.getCursor();
        return cursor.getBlob(cursor.getColumnIndexOrThrow(columnName));
    }
    
    /**
     * Liest eine Proxy-Info ein
     */
    protected ProxyInfo getRelationInfo(Integer id, String tableName) {
        // Only the id is bound as a parameter; the table name goes into the SQL text as given. The
        // id must be non-null because of toString.
        List<ProxyInfo> entityInfos = readProxyInfos(String.format("SELECT id, type FROM %s WHERE id=?", tableName), id.toString());

        // Returns the first matching row, or null when the id has no row, so callers must check
        // for null.
        if (entityInfos != null && entityInfos.size() > 0)
            return entityInfos.get(0);
        
        return null;
    }
    
    /**
     * Liest Proxy-Infos ein
     */
    protected List<ProxyInfo> getRelationInfos(Integer id, String tableName, String columnName) {
        // One-to-many lookup: every row of tableName whose columnName holds the id.
        return readProxyInfos(
                String.format("SELECT id, type FROM %s WHERE %s=?", tableName, columnName), id.toString());
    }
    
    /**
     * Liest Proxy-Infos ein
     */
    protected List<ProxyInfo> getRelationInfos(Integer id, String entityTableName, String relationTableName, String columnName, String idColumnName) {
        // Many-to-many lookup through a link table; for example tables a and r with columns x and
        // y give "SELECT OBJ.id, OBJ.type from a AS OBJ JOIN r AS R ON OBJ.id=R.x WHERE R.y=?".
        return readProxyInfos(String.format(
                "SELECT OBJ.id, OBJ.type from %s AS OBJ JOIN %s AS R ON OBJ.id=R.%s WHERE R.%s=?",
                entityTableName, relationTableName, columnName, idColumnName), id.toString());
    }
    
    /**
     * Füllt eine Liste von Proxy-Infos aus der Datenbank.
     */
    protected List<ProxyInfo> readProxyInfos(String query, String... queryParams) {
        return readProxyInfos(handler.getDatabase(), query, queryParams);
    }
    
    /**
     * The query must select the id first and the type name second, because both are read by
     * position. An empty result gives an empty list, never null.
     */
    private static List<ProxyInfo> readProxyInfos(SQLiteDatabase database, String query, String... queryParams) {
        Cursor cursor = database.rawQuery(query, queryParams);
        
        List<ProxyInfo> proxyInfos = new LinkedList<ProxyInfo>();
        
        if (cursor.getCount() > 0) {
            // A fresh cursor starts before the first row, so moveToNext visits every row, starting
            // with the first.
            while (cursor.moveToNext()) {
                ProxyInfo info = new ProxyInfo();
                info.id = cursor.getInt(0);
                info.className = cursor.getString(1);

                proxyInfos.add(info);
            }
        }
        
        cursor.close();
        
        return proxyInfos;
    }

    /**
     * Erzeugt eine Mapper-Instanz mit Hilfe der Reflection-Machanismen
     */
    protected static <T extends Mapper> T createMapper(Class<T> mapperClass, SQLiteDatabase database) {
        // The mapper class needs a public constructor that takes exactly one SQLiteDatabase. On
        // any failure the stack trace is printed and null is returned.
        try {
            return mapperClass.getConstructor(SQLiteDatabase.class).newInstance(database);
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Ermittelt alle Proxy-Infos, welche den Filterkriterien entsprechen
     */
    protected static List<ProxyInfo> getAll(String tableName, SQLiteDatabase database, Filter filter) {
        // The filter text follows WHERE directly, so a non-null filter is required here, unlike in
        // collectValues.
        return readProxyInfos(database, new StringBuilder(
                String.format("SELECT id, type from %s WHERE ", tableName)).append(filter.getSQLFilter()).toString(), filter.getSQLFilterArgs());
    }
    
    /**
     * Ermittelt alle Werte einer Spalte, welche den Filterkriterien entsprechen
     * 
     * @param column
     *            Name der Tabelle Spalte
     * @param tableName
     *            Name der Tabelle
     * @param database
     *            Datenbank
     * @param filter
     *            SQL-Filter-Zeichenkette
     */
    public static List<String> collectValues(String column, String tableName, SQLiteDatabase database, Filter filter) {
        // For example, column "name", table "t" and filter "a=?" give "SELECT DISTINCT name FROM t
        // WHERE name NOT NULL AND (a=?)". Rows where the column is NULL are left out.
        StringBuilder queryBuilder = new StringBuilder(String.format("SELECT DISTINCT %s FROM %s WHERE %s NOT NULL", column, tableName, column));
        
        if (filter != null)
            queryBuilder.append(String.format(" AND (%s)", filter.getSQLFilter()));
        
        // With no filter, null is passed as the argument array, matching the SQL above, which then
        // has no placeholders.
        Cursor cursor = database.rawQuery(queryBuilder.toString(), (filter != null) ? filter.getSQLFilterArgs() : null);
        
        LinkedList<String> values = new LinkedList<String>();
        
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                values.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        
        cursor.close();
        
        return values;
    }
    
    
    /**
     * Wraps the database and the base table name together with the one cursor of the current
     * fetch.
     */
    private static abstract class CursorHandler {
        protected final SQLiteDatabase database;
        protected final String tableName;
        protected Cursor cursor;

        public CursorHandler(SQLiteDatabase database, String tableName) {
            this.database = database;
            this.tableName = tableName;
        }

        /**
         * Can be called repeatedly; once the cursor is null, later calls do nothing.
         */
        public void close() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        abstract public void fetch(Integer id);

        public Cursor getCursor() {
            return cursor;
        }

        public SQLiteDatabase getDatabase() {
            return database;
        }
    }

    private static class DefaultCursorHandler extends CursorHandler {
        public DefaultCursorHandler(SQLiteDatabase database, String baseTableName) {
            super(database, baseTableName);
        }

        @Override
        public void fetch(Integer id) {
            // The early return makes nested fetch calls reuse the outer row instead of opening a
            // second cursor.
            if (cursor != null)
                return;

            cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE id=? LIMIT 1", tableName), new String[] { id.toString() });
            // The result of moveToFirst is not checked, so the readers assume the id exists in the
            // base table.
            cursor.moveToFirst();
        }
    }
}
