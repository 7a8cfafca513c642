/*
 * Persists downloads in contents_table and visited sites in history_table, with getTables telling
 * the base helper which tables to create. saveDownload and resumeInterruptedDownloads write rows
 * and then post a ContentsChangedEvent, while delete and rename write without posting. Reads by id
 * or by file_url go through readDownloadList, which maps columns onto a ParcelableDownloadItem.
 * queryAllDownloads hands out an open cursor, newest id first. Both toContentValues and
 * readDownloadList store the download's savedPath in the file_url column and its retries in the
 * quality column.
 */
package com.valrorel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrorel.downloaderlib.ParcelableDownloadItem;
import com.valrorel.model.ContentsChangedEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * database related functions
 */
public class DownloadDatabase extends TableSchemaHelper {
    public static String DATABASE_NAME = "t9_short_db";
    private static int DATABASE_VERSION = 2;

    public DownloadDatabase(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int) .
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        super.onUpgrade(sqLiteDatabase, oldVersion, newVersion);

        // create new table when upgrading
        if (newVersion < 2)
            createTables(sqLiteDatabase);
    }

    /**
     * Returns a list of tables.
     *
     * @return tableList the table list to be returned.
     */
    @Override
    protected List<Table> getTables() {
        // The base helper creates these in list order with CREATE TABLE IF NOT EXISTS, so tables
        // that already exist are left as they are.
        List<Table> tableList = new ArrayList<>();

        tableList.add(new ContentsTable());
        tableList.add(new HistoryTable());

        return tableList;
    }

    public boolean saveDownload(ParcelableDownloadItem download) {
        // A non-negative id is treated as an existing row; the update's changed-row count is not
        // checked before returning true.
        if (download.downloadId >= 0) {
            // modify file item
            getWritableDatabase().update("contents_table", toContentValues(download), ContentsTable.ID_COLUMN + "=" + download.downloadId, null);
        } else {
            // For an unsaved item, an existing row with the same file_url supplies its id, and a
            // row is inserted only when none exists.
            download.downloadId = findIdByUrl(download.savedPath);
            // insert returns -1 on failure, which leaves the id negative and makes the method
            // return false.
            if (download.downloadId == -1) {
                // insert
                download.downloadId = getWritableDatabase().insert("contents_table", null, toContentValues(download));
            }
        }

        // return false if saving the item failed
        if (download.downloadId >= 0) {
            // The event is posted only when EventBus has a subscriber for it.
            if (EventBus.getDefault().hasSubscriberForEvent(ContentsChangedEvent.class))
                EventBus.getDefault().post(new ContentsChangedEvent(true));

            return true;
        } else {
            return false;
        }

    }

    public boolean addHistory(String site) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("history_site", site);

        // insert gives the new row id or -1 on failure, so a positive id counts as success; a
        // repeated site is inserted again as a separate row.
        if (getWritableDatabase().insert("history_table", null, contentValues) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Substring match via LIKE, so "%" and "_" inside text act as wildcards; any exception is logged
     * and the rows read so far are returned.
     */
    public List<String> searchHistory(String text) {

        List<String> list = new ArrayList<>();
        String query = "select history_site from history_table where history_site like ?";

        // Logs the query text at error level, and each result below, on every search.
        Log.e("query", query);

        try {
            // The text is wrapped in % on both sides, so "ex" matches any stored site containing
            // it; a null cursor or no rows gives an empty list.
            Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{"%" + text + "%"});

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(cursor.getColumnIndex("history_site")));
                    Log.e("result ", list.get(list.size() - 1));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the download with the given id, or null.
     */
    public ParcelableDownloadItem getDownloadById(long id) {
        ParcelableDownloadItem result = null;
        List<ParcelableDownloadItem> items;
        // The id is a long joined straight into the SQL; the descending order puts the highest
        // matching id first if several rows match.
        String query = "select * from contents_table where " + ContentsTable.ID_COLUMN + "=" + id + " ORDER BY " + ContentsTable.ID_COLUMN + " DESC";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);

        if (cursor != null) {
            try {
                // All matching rows are read, then only the first is kept.
                items = readDownloadList(cursor);

                if (items.size() > 0) {
                    result = items.get(0);
                }
            } finally {
                // Closed in finally, so a failure while reading still releases the cursor.
                cursor.close();
            }
        }

        return result;
    }

    public ParcelableDownloadItem getDownloadByUrl(String url) {
        ParcelableDownloadItem result = null;
        List<ParcelableDownloadItem> items;
        String query = "select * from contents_table where file_url=? ORDER BY " + ContentsTable.ID_COLUMN + " DESC";
        // String.valueOf on a null url yields the text "null", which is then matched as a value.
        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(url)});

        if (cursor != null) {
            try {
                items = readDownloadList(cursor);

                // With several rows for one file_url, the newest id is returned.
                if (items.size() > 0) {
                    result = items.get(0);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * returns cursor of all the downloads (to be passed to the adapter)
     */

    public Cursor queryAllDownloads() {
        // The cursor is returned open; whoever takes it, such as a CursorAdapter, is responsible
        // for closing it.
        return getReadableDatabase().rawQuery("select * from contents_table ORDER BY " + ContentsTable.ID_COLUMN + " DESC", null);
    }

    /**
     * reads all the downloads from the cursor (list)
     */

    private List<ParcelableDownloadItem> readDownloadList(Cursor cursor) {
        List<ParcelableDownloadItem> downloads = new ArrayList<>();

        // moveToFirst is false for an empty cursor, giving an empty list; the cursor ends past its
        // last row and is not closed here.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ParcelableDownloadItem download = new ParcelableDownloadItem();
                download.downloadId = cursor.getLong(cursor.getColumnIndex(ContentsTable.ID_COLUMN));
                download.fileName = cursor.getString(cursor.getColumnIndex("title"));
                download.progress = cursor.getInt(cursor.getColumnIndex("progress"));
                download.totalLength = cursor.getInt(cursor.getColumnIndex("total_size"));
                download.downloadedBytes = cursor.getInt(cursor.getColumnIndex("downloaded_size"));
                download.speed = cursor.getDouble(cursor.getColumnIndex("speed"));
                download.savedPath = cursor.getString(cursor.getColumnIndex("file_url"));
                download.state = cursor.getInt(cursor.getColumnIndex("state"));
                download.directory = cursor.getString(cursor.getColumnIndex("destination_directory"));
                // quality holds retries and file_url holds savedPath, mirroring toContentValues,
                // so changing one side alone breaks the round trip.
                download.retries = cursor.getInt(cursor.getColumnIndex("quality"));

                downloads.add(download);

            } while (cursor.moveToNext());
        }

        return downloads;
    }


    private long findIdByUrl(String url) {
        long id = -1;
        String query = "select _id from contents_table where file_url=?"; // exact match rather than LIKE

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(url)});

        if (cursor == null) {
            return id;
        }

        // With no ORDER BY, the first row SQLite returns decides the id if several share the url;
        // no row leaves -1.
        if (cursor.moveToFirst()) {
            try {
                id = cursor.getLong(cursor.getColumnIndex(ContentsTable.ID_COLUMN));
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return id;
    }

    /**
     * making new value to save to database
     */
    private ContentValues toContentValues(ParcelableDownloadItem download) {
        // No id column is put, so insert lets SQLite assign the id and update leaves it unchanged.
        ContentValues values = new ContentValues();

        values.put("title", download.fileName);
        values.put("progress", download.progress);
        values.put("total_size", download.totalLength);
        values.put("downloaded_size", download.downloadedBytes);
        values.put("speed", download.speed);
        values.put("file_url", download.savedPath);
        values.put("destination_directory", download.directory);
        values.put("state", download.state);
        values.put("error", download.error);
        values.put("quality", download.retries);

        return values;
    }


    // moves downloads left in state 0 or 3 to state 1
    public int resumeInterruptedDownloads() {
        ContentValues values = new ContentValues();
        values.put("state", 1);

        // update returns the number of rows changed: two in state 0 and one in state 3 give 3, and
        // the event fires only when the count is above 0.
        int notResumedDownloads = getWritableDatabase().update("contents_table", values, "state=0 or state=3", null);

        if (notResumedDownloads > 0 && EventBus.getDefault().hasSubscriberForEvent(ContentsChangedEvent.class))
            EventBus.getDefault().post(new ContentsChangedEvent(true));

        return notResumedDownloads;
    }

    public int deleteDownload(int rowId) {
        // Returns the number of rows deleted, 0 when no row has that id; no ContentsChangedEvent
        // is posted.
        return getWritableDatabase().delete("contents_table", ContentsTable.ID_COLUMN + "=?", new String[]{String.valueOf(rowId)});
    }

    public void renameDownload(long rowId, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);

        // No ContentsChangedEvent is posted, and the number of rows changed is not returned.
        getWritableDatabase().update("contents_table", values, ContentsTable.ID_COLUMN + "=" + rowId, null);
    }

    public void deleteHistory(String site) {
        // Deletes every row with exactly this site, including duplicates left by addHistory.
        getWritableDatabase().delete("history_table", "history_site=?", new String[]{site});
    }
}
