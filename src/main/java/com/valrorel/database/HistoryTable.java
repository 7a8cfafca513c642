/*
 * Describes the browser history table: an auto-numbered _id and one text column per visited host.
 */
package com.valrorel.database;

/**
 * The hosts visited in the browser.
 */
public class HistoryTable extends Table {

    public HistoryTable() {
        super("history_table");
        columns.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        columns.put("history_site", "TEXT");
    }
}
