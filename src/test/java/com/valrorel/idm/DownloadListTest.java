/*
 * Drives the main screen's download list under Robolectric. Each test first saves rows through
 * row(), which writes them to the download database, and then calls launch(), which starts
 * MainActivity and lays out the list so child() and text() can read it. The assertions check how
 * each row draws its state, that tapping or long-pressing finished rows hands their files out as
 * content URIs wrapped in chooser intents, and that the About menu entries show text or start view
 * intents. setUp registers a chooser activity before any test runs, because the open and share
 * tests read the wrapped intent from the chooser that was started.
 */
package com.valrorel.idm;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.downloaderlib.ParcelableDownloadItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download list's rows, taps and long-press actions, and the About dialog and links.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    /**
     * The test application, passed to the database and used for its package manager.
     */
    private Application app;
    /**
     * Every saved row points at this folder, and the tests write the files that finished rows
     * refer to here.
     */
    private File folder;
    /**
     * Set by launch() and null until it is called, so child() and text() need launch() to have run
     * first.
     */
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        app = RuntimeEnvironment.getApplication();
        folder = TestHost.downloadFolder();
        // A chooser to hand the open and share intents to.
        ComponentName chooser = new ComponentName("android", "Chooser");
        // The package manager needs both the activity and an intent filter with the DEFAULT
        // category, so that an implicit ACTION_CHOOSER intent resolves to this component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    /**
     * Saves a row before launch() so the activity finds it on start. The URL and file name both
     * come from name, and the size is fixed at 2 MiB, or 2,097,152 bytes. Downloaded bytes follow
     * the percentage: a progress of 25 gives 2,097,152 × 25 / 100 = 524,288 bytes, and Math.max
     * turns a negative progress into 0. Callers use the returned item's downloadId afterwards.
     */
    private ParcelableDownloadItem row(String name, int state, int progress, String error) {
        ParcelableDownloadItem item = new ParcelableDownloadItem(new String[]{"http://a/" + name}, folder.getPath(), "http://a/" + name);
        item.fileName = name;
        item.state = state;
        item.progress = progress;
        item.totalLength = 2 * 1024 * 1024;
        item.downloadedBytes = item.totalLength * Math.max(progress, 0) / 100;
        item.speed = 16;
        item.error = error;
        new DownloadDatabase(app).saveDownload(item);
        return item;
    }

    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        TestHost.idle(100);
        list = activity.findViewById(R.id.download_list);
        // Robolectric does not lay out a ListView by itself. populateItems creates the child
        // views, so without it getChildAt, and with it child(), would return null.
        shadowOf(list).populateItems();
    }

    /**
     * The child index matches the adapter position only because populateItems lays out from the
     * first row and these lists are short.
     */
    private View child(int position) {
        return list.getChildAt(position);
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView, and
     * NullPointerException if the row has no view with that id.
     */
    private String text(int position, int id) {
        return ((TextView) child(position).findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowStateProgressSizeSpeedAndError() {
        // The rows are saved with states 3, 2, 1 and 0, and the assertions below find them at
        // positions 0 to 3 in the opposite order: running, paused, finished, queued.
        row("queued.bin", 3, 0, "");
        row("done.bin", 2, 100, "");
        row("paused.bin", 1, 0, "Server Error ");
        row("running.bin", 0, 25, "");
        launch();

        // One icon per position: the running row offers pause, the paused row play, the finished
        // row success, and the queued row the queue icon.
        int[] icons = {R.mipmap.ic_pause, R.mipmap.ic_play, R.mipmap.ic_success, R.mipmap.ic_queue};
        for (int position = 0; position < 4; position++) {
            ImageView icon = child(position).findViewById(R.id.pause_resume);
            assertEquals(icons[position], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals("running.bin", text(0, R.id.file_name));
        assertEquals(25, ((ProgressBar) child(0).findViewById(R.id.progressBar)).getProgress());
        // At progress 25 the size line shows downloaded over total: 524,288 bytes as 512.00 KB
        // over 2,097,152 bytes as 2.00 MB.
        assertEquals("512.00 KB / 2.00 MB", text(0, R.id.file_size));
        assertEquals("2.00 MBps", text(0, R.id.speed));
        assertEquals(View.VISIBLE, child(0).findViewById(R.id.speed).getVisibility());

        // The paused row carries an error, so its text is shown exactly, trailing space included,
        // while the size and speed block and the progress bar are hidden.
        assertEquals("Server Error ", text(1, R.id.error_tv));
        assertEquals(View.GONE, child(1).findViewById(R.id.info_ll).getVisibility());
        assertEquals(View.GONE, child(1).findViewById(R.id.progressBar).getVisibility());

        // The finished row shows only the total size, with no downloaded part and no progress bar.
        assertEquals("2.00 MB", text(2, R.id.file_size));
        assertEquals(View.GONE, child(2).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aPausedRowInAFinishedRowsViewShowsItsProgress() throws Exception {
        ParcelableDownloadItem done = row("done.bin", 2, 100, "");
        launch();
        // The finished row starts with its progress bar hidden. The test then checks that the bar
        // is made visible again when this same view is bound to a paused row.
        assertEquals(View.GONE, child(0).findViewById(R.id.progressBar).getVisibility());

        // The finished row goes and a paused one comes in one refresh, which reuses the row's view.
        new DownloadDatabase(app).deleteDownload((int) done.downloadId);
        // A paused row at 40 with no error, unlike the paused row in the first test, so its bar
        // should show.
        row("half.bin", 1, 40, "");
        // The list refreshes on its own schedule, so each check lays the list out again and reads
        // the first row's name until the new row is bound.
        TestHost.waitFor("the paused row", () -> {
            shadowOf(list).populateItems();
            return "half.bin".equals(text(0, R.id.file_name));
        });
        assertEquals(View.VISIBLE, child(0).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void tappingAFinishedRowOpensTheFileThroughTheFileProvider() throws Exception {
        // A 100-byte file is written so that the finished row refers to a real file in the
        // download folder.
        Files.write(new File(folder, "movie.mp4").toPath(), new byte[100]);
        row("movie.mp4", 2, 100, "");
        launch();

        // Tapping a finished row starts a chooser; the ACTION_VIEW intent is read from the
        // chooser's EXTRA_INTENT.
        list.performItemClick(child(0), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        // The authority is the app's package, so the file goes out as a content URI rather than a
        // file path. The read-grant flag lets the chosen app open it.
        assertEquals("com.valrorel.idm", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith("/downloads/movie.mp4"));
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void longPressRenamesAFinishedFileAndRow() throws Exception {
        Files.write(new File(folder, "old.txt").toPath(), "hello".getBytes());
        ParcelableDownloadItem item = row("old.txt", 2, 100, "");
        launch();

        // Picks rename from the row's long-press actions. The dialog's field starts out filled
        // with the current name.
        TestHost.listAction(list, 0, R.id.rename_file);
        EditText name = TestHost.latestDialog().findViewById(R.id.rename_et);
        assertEquals("old.txt", name.getText().toString());
        name.setText("new.txt");
        // Confirming renames both the file on disk, which keeps its contents, and the database
        // row, as the three checks after the idle show.
        TestHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(10);

        assertFalse(new File(folder, "old.txt").exists());
        assertEquals("hello", new String(Files.readAllBytes(new File(folder, "new.txt").toPath())));
        assertEquals("new.txt", new DownloadDatabase(app).getDownloadById(item.downloadId).fileName);
    }

    @Test
    public void longPressSharesFinishedFilesOnly() throws Exception {
        Files.write(new File(folder, "a.pdf").toPath(), new byte[10]);
        row("a.pdf", 2, 100, "");
        row("b.bin", 1, 10, "");
        launch();

        // Position 0 holds the paused b.bin, because paused rows come before finished ones as in
        // the first test. Checking it starts the list's choice action mode, which is held in a
        // private field and read by reflection to inspect the menu.
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Share is hidden while an unfinished row is selected. Unchecking the row and finishing
        // the mode clear the selection before the next action.
        assertFalse(mode.getMenu().findItem(R.id.share).isVisible());
        list.setItemChecked(0, false);
        mode.finish();

        // Position 1 holds the finished a.pdf. Sharing it starts a chooser that wraps
        // ACTION_SEND_MULTIPLE with one content URI under the app's authority.
        TestHost.listAction(list, 1, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).toString().startsWith("content://com.valrorel.idm/"));
    }

    @Test
    public void aboutShowsVersionAndCreditsAndTheLinksOpen() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        TextView about = TestHost.latestDialog().findViewById(R.id.about_version);
        assertEquals("Version 1.1.0\nCopyright © Valrorel\n\nIcons: plain placeholder shapes", about.getText().toString());

        // The chat and more-apps entries start their ACTION_VIEW intents directly, with no
        // chooser, so only each link's host is checked.
        shadowOf(activity).clickMenuItem(R.id.menu_chat);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("www.messenger.com", chat.getData().getHost());
        shadowOf(activity).clickMenuItem(R.id.menu_more_apps);
        assertEquals("play.google.com", shadowOf(activity).getNextStartedActivity().getData().getHost());
    }
}
