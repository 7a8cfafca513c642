/*
 * Pairs a table name with a mutable map from column name to SQL type; subclasses fill the map in
 * their constructors.
 */
package com.valrorel.database;

import java.util.Hashtable;

/**
 * A table's name and its columns (column name to SQL type) for TableSchemaHelper.
 */
public class Table {

    /**
     * Not a column: the value stored under this key is the column list of the primary key clause.
     */
    public static final String PRIMARY_KEY_COLUMN = "primary_key";

    private final String name;
    /**
     * A Hashtable does not keep insertion order, so the primary key entry may be iterated after
     * the real columns.
     */
    protected final Hashtable<String, String> columns = new Hashtable<>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Hashtable<String, String> getColumns() {
        return columns;
    }
}
