package com.valrorel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This simple class handles a logic of creating tables automatically by receiving
 * table information from children classes.
 */
public abstract class TableSchemaHelper extends SQLiteOpenHelper {

    protected Context context;

    /**
     * Constructor.
     *
     * @param context      The context.
     * @param databaseName The database name.
     * @param version      The version code of database.
     */
    public TableSchemaHelper(Context context, String databaseName, int version) {

        // A null cursor factory makes queries return the default cursor type.
        super(context, databaseName, null, version);

        this.context = context;
    }

    /**
     * Initialize a database file by creating definite tables.
     *
     * @param database The database object.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        createTables(database);
    }

    /**
     * Create tables with receiving information from children classes.
     *
     * @param database The database object.
     */
    protected void createTables(SQLiteDatabase database) {

        List<Table> listOfTables = getTables();
        // A null or empty table list creates nothing and leaves an empty database.
        if (listOfTables == null || listOfTables.size() <= 0)
            return;

        for (Table currentTable : listOfTables) {
            database.execSQL(
                    buildCreateTableSql(
                            currentTable.getName(),
                            currentTable.getColumns()));
        }
    }

    /**
     * This function builds a SQL for creating a database table.
     *
     * @param name    A table name.
     * @param columns Column information of the table.
     * @return Return a built SQL string.
     */
    private String buildCreateTableSql(String name, Hashtable<String, String> columns) {
        // IF NOT EXISTS lets createTables run again on an existing database without failing on
        // tables already present.
        String sql = "CREATE TABLE IF NOT EXISTS " + name + " (";
        Iterator<Map.Entry<String, String>> iterator = columns.entrySet().iterator();
        String primaryColumn = "";

        String columnName, columnInfo;

        while (iterator.hasNext()) {

            Map.Entry<String, String> entry = iterator.next();

            columnName = entry.getKey();
            columnInfo = entry.getValue();

            // This key is not a column: its value is the column list for the primary key clause
            // added at the end.
            if (columnName.equals(Table.PRIMARY_KEY_COLUMN)) {
                primaryColumn = columnInfo;
                // Met last, it closes the SQL in place of the column before it, whose comma goes.
                if (!iterator.hasNext())
                    sql = sql.substring(0, sql.length() - 1) + ", primary key (" + primaryColumn + ") )";
                continue;
            }

            // Hashtable iteration has no declared order, so the column order of the created table
            // is not fixed.
            sql += " " + columnName + " " + columnInfo;

            // Add a comma except the last entry.
            if (iterator.hasNext())
                sql += ",";
            else {
                // Add a primary key clause at if it needs.
                if (!primaryColumn.isEmpty())
                    sql += ", primary key (" + primaryColumn + ")";
                sql += " )";
            }
        }

        return sql;
    }

    /**
     * Does nothing by default.
     *
     * @param database   The database object.
     * @param oldVersion An old version code of database.
     * @param newVersion A new version code of database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Subclasses list the tables to create; null or an empty list creates none.
     */
    protected abstract List<Table> getTables();
}
