/*
 * Robolectric tests for DownloadDatabase, covering several behaviours. They check saving, updating
 * and reading download rows, and that a second item with the same savedPath reuses the existing
 * row. They check the startup repair of interrupted states, renaming, deleting and substring
 * search over history. A last test builds its own TableSchemaHelper to confirm the primary key
 * clause reaches the schema when that key is the last map entry.
 */
package com.valrorel.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.valrorel.downloaderlib.ParcelableDownloadItem;
import com.valrorel.idm.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {

    private DownloadDatabase database;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        database = new DownloadDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Each item has one url that is also its savedPath, a fixed folder and file name, and the
     * given state.
     */
    private ParcelableDownloadItem item(String url, int state) {
        ParcelableDownloadItem item = new ParcelableDownloadItem(new String[]{url}, "/downloads", url);
        item.fileName = "file.bin";
        item.state = state;
        return item;
    }

    /**
     * Counts all download rows and closes the cursor.
     */
    private int count() {
        Cursor cursor = database.queryAllDownloads();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void savesUpdatesAndReusesRowsBySavedPath() {
        ParcelableDownloadItem first = item("http://a/1", 0);
        // Saving returns true and fills downloadId from the inserted row, so the id must be
        // positive.
        assertTrue(database.saveDownload(first));
        assertTrue(first.downloadId > 0);

        // Saving the same object again updates its row; progress and retries must come back
        // unchanged.
        first.progress = 40;
        first.retries = 720;
        database.saveDownload(first);
        ParcelableDownloadItem read = database.getDownloadById(first.downloadId);
        assertEquals(40, read.progress);
        assertEquals(720, read.retries);
        assertEquals("http://a/1", read.savedPath);

        // A new object with the same savedPath gets the first row's id instead of a new row, so
        // the count stays at 1.
        ParcelableDownloadItem again = item("http://a/1", 1);
        database.saveDownload(again);
        assertEquals(first.downloadId, again.downloadId);
        assertEquals(1, count());

        ParcelableDownloadItem other = item("http://a/2", 2);
        database.saveDownload(other);
        assertNotEquals(first.downloadId, other.downloadId);
        // The row saved later comes first in queryAllDownloads, and getDownloadByUrl finds it by
        // its url.
        Cursor cursor = database.queryAllDownloads();
        cursor.moveToFirst();
        assertEquals(other.downloadId, cursor.getLong(cursor.getColumnIndex(ContentsTable.ID_COLUMN)));
        cursor.close();
        assertEquals(other.downloadId, database.getDownloadByUrl("http://a/2").downloadId);
    }

    @Test
    public void renamesDeletesAndPausesInterruptedRows() {
        ParcelableDownloadItem running = item("http://a/1", 0);
        ParcelableDownloadItem paused = item("http://a/2", 1);
        ParcelableDownloadItem done = item("http://a/3", 2);
        ParcelableDownloadItem queued = item("http://a/4", 3);
        for (ParcelableDownloadItem item : Arrays.asList(running, paused, done, queued)) {
            database.saveDownload(item);
        }

        // Of the four states, only 0 and 3 count as interrupted: both become 1, the returned count
        // is 2, and state 2 stays as it is.
        assertEquals(2, database.resumeInterruptedDownloads());
        assertEquals(1, database.getDownloadById(running.downloadId).state);
        assertEquals(1, database.getDownloadById(queued.downloadId).state);
        assertEquals(2, database.getDownloadById(done.downloadId).state);

        database.renameDownload(done.downloadId, "renamed.bin");
        assertEquals("renamed.bin", database.getDownloadById(done.downloadId).fileName);

        // deleteDownload takes an int id and returns how many rows it removed; afterwards the id
        // reads as null and three rows remain.
        assertEquals(1, database.deleteDownload((int) done.downloadId));
        assertNull(database.getDownloadById(done.downloadId));
        assertEquals(3, count());
    }

    @Test
    public void historyIsAddedFoundBySubstringAndDeleted() {
        assertTrue(database.addHistory("www.example.com"));
        database.addHistory("media.example.org");
        database.addHistory("other.net");

        // Search matches "example" anywhere in the host and returns matches in insertion order,
        // leaving out other.net.
        assertEquals(Arrays.asList("www.example.com", "media.example.org"), database.searchHistory("example"));
        database.deleteHistory("www.example.com");
        assertEquals(Collections.singletonList("media.example.org"), database.searchHistory("example"));
    }

    @Test
    public void aPrimaryKeyHandedOutLastStillClosesTheTable() {
        // Columns a and b plus the primary key entry, which names a as the key column.
        final Table keyed = new Table("keyed");
        keyed.getColumns().put("a", "TEXT");
        keyed.getColumns().put("b", "TEXT");
        keyed.getColumns().put(Table.PRIMARY_KEY_COLUMN, "a");
        // This is the precondition of the test: with these keys the Hashtable yields the primary
        // key entry last, the case where the create statement must still be closed.
        assertEquals(Table.PRIMARY_KEY_COLUMN, new ArrayList<>(keyed.getColumns().keySet()).get(2));

        // An anonymous helper with only this table, version 1 and its own file, so the download
        // tables play no part.
        SQLiteDatabase db = new TableSchemaHelper(RuntimeEnvironment.getApplication(), "keyed.db", 1) {
            @Override
            protected List<Table> getTables() {
                return Collections.singletonList(keyed);
            }
        }.getWritableDatabase();
        db.execSQL("insert into keyed (a, b) values (?, ?)", new Object[]{"x", "1"});
        try {
            // A second row with the same key a must raise a constraint error, which proves the key
            // clause reached the schema.
            db.execSQL("insert into keyed (a, b) values (?, ?)", new Object[]{"x", "2"});
            fail("the primary key lets a repeated key in");
        } catch (SQLiteConstraintException expected) {
        }
    }
}
