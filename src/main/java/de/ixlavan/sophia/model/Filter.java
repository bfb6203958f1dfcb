package de.ixlavan.sophia.model;

import java.util.LinkedList;

/**
 * Sql-Filter für Datenbank-Abfragen
 * 
 */
public class Filter {
    /**
     * Joins every condition added to this filter. A nested filter keeps its own type inside
     * parentheses.
     */
    public static enum Type {AND, OR}
    
    private final Type type;
    private final StringBuilder sqlFilter;
    private final LinkedList<String> sqlFilterArgs;
    
    
    public Filter(Type type) {
        this.type = type;
        this.sqlFilter = new StringBuilder();
        this.sqlFilterArgs = new LinkedList<String>();
    }
    
    
    /**
     * The raw SQL is taken as is and has no bound arguments of its own. Only later add calls
     * append arguments.
     */
    public Filter(Type type, String sql) {
        this(type);
        sqlFilter.append(sql);
    }


    public Filter(String columnName, Object value) {
        this(Type.AND);
        
        add(columnName, value);
    }


    /**
     * Fuegt ein einfachen Vergleicher zum Filter hinzu.
     * 
     * @param column
     *            Tabellen-Spalte
     * @param value
     *            Vergleichswert. Null-Werte werden auf die Abfrage {@code IS NULL} umgesetzt.
     */
    public Filter add(String column, Object value) {
        // Arguments are kept as strings to match rawQuery. A proxy is bound by its id, and a
        // Boolean as 1 or 0 to match Mapper.getBoolean.
        if (value instanceof ModelProxy) {
            sqlFilterArgs.add(((ModelProxy) value).getId().toString());

        } else if (value != null) {
            if (value instanceof Boolean)
                sqlFilterArgs.add(((Boolean) value) ? "1" : "0");
            else
                sqlFilterArgs.add(value.toString());
        }

        if (sqlFilter.length() > 0)
            sqlFilter.append(String.format(" %s ", type));

        // A null value adds IS NULL and no argument, which keeps placeholders and arguments
        // aligned. Example: create("a", 1, "b", null) gives "a=? AND b IS NULL" with arguments
        // ["1"]. Column names go into the text unbound.
        if (value != null)
            sqlFilter.append(String.format("%s=?", column));
        else
            sqlFilter.append(String.format("%s IS NULL", column));

        return this;
    }
    
    /**
     * Fuegt einen Filter zum Filter hinzu.
     */
    public Filter add(Filter filter) {
        // A null filter adds nothing.
        if (filter != null) {
            if (sqlFilter.length() > 0)
                sqlFilter.append(String.format(" %s ", type));

            // The inner arguments are appended after the outer ones, matching the order of their
            // placeholders in the text.
            sqlFilter.append(" (").append(filter.sqlFilter).append(") ");
            sqlFilterArgs.addAll(filter.sqlFilterArgs);
        }

        return this;
    }

    /**
     * Ermittelt die SQL-Filter-Zeichenkette.
     */
    public String getSQLFilter() {
        return sqlFilter.toString();
    }

    /**
     * Ermittelt die SQL-Filter-Argumente.
     */
    public String[] getSQLFilterArgs() {
        return sqlFilterArgs.toArray(new String[]{});
    }
    
    
    /**
     * Erzeugt einen Filter mit Hilfe einer Liste von Spaltenname/Wert-Paaren als Parameter
     * 
     * @param filterParams
     *            Liste von Parametern. Eine ungerade Anzahl von Parametern führt zur Ausnahme.
     * @throws IllegalArgumentException
     *            bei ungerader Anzahl von Parametern
     */
    public static Filter create(Object... filterParams) {
        Filter filter = new Filter(Filter.Type.AND);

        if (filterParams.length % 2 != 0)
            throw new IllegalArgumentException("Filter parameters must be provided in pairs");

        // Even entries are column names and must be Strings; odd entries are their values.
        for (int i = 0, length = filterParams.length / 2; i < length; ++i) {
            int idx = i * 2;
            filter.add((String) filterParams[idx], filterParams[idx + 1]);
        }
        
        return filter;
    }
}
