/*
 * Describes the table that holds saved downloads. It gives the table name and eleven columns, from
 * the auto-numbered row id through title, sizes, speed, url, folder, state, error and quality.
 */
package com.valrorel.database;

/**
 * One row per download.
 */
public class ContentsTable extends Table {

    // CursorAdapter needs the row id in "_id"; an INTEGER PRIMARY KEY is the id insert returns.
    public static final String ID_COLUMN = "_id";

    public ContentsTable() {
        super("contents_table");
        columns.put(ID_COLUMN, "INTEGER PRIMARY KEY AUTOINCREMENT");
        columns.put("title", "TEXT");
        columns.put("progress", "INTEGER");
        columns.put("total_size", "INTEGER");
        columns.put("downloaded_size", "INTEGER");
        columns.put("speed", "REAL");
        columns.put("file_url", "TEXT");
        columns.put("destination_directory", "TEXT");
        // The tests check these state numbers: 0 while running, 1 when paused or failed, 2 when
        // finished and 3 while queued.
        columns.put("state", "INTEGER");
        columns.put("error", "TEXT");
        columns.put("quality", "INTEGER");
    }
}
