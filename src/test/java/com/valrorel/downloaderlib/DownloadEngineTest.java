/*
 * End-to-end Robolectric tests that start downloads through MainActivity and deliver the
 * started-service intents to a real DownloadService by hand. They then check the rows in
 * DownloadDatabase, the files in the download folder and the Range headers the local TestServer
 * saw. Helpers wait on row states, tap list rows to pause and resume, and wait for the service to
 * stop itself before final checks. Each test tunes the server (delay per chunk, stall, gzip, range
 * support) to drive the engine through segmenting, queueing, pausing, error and resume paths.
 */
package com.valrorel.downloaderlib;

import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;
import android.widget.ListView;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.idm.MainActivity;
import com.valrorel.idm.R;
import com.valrorel.idm.TestHost;
import com.valrorel.idm.TestServer;
import com.valrorel.services.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads started through MainActivity and run by the real DownloadService against a local
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    /**
     * This is 3145728 bytes; the range checks below show segment boundaries at 1048576 and
     * 2097152.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    private TestServer server;
    private File folder;
    private MainActivity activity;
    private DownloadDatabase database;
    private ServiceController<DownloadService> service;
    /**
     * Counts up with each delivered intent, the way start command ids are numbered.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = new TestServer();
        folder = TestHost.downloadFolder();
        activity = Robolectric.setupActivity(MainActivity.class);
        database = new DownloadDatabase(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(String... urls) {
        List<Pair<String, String>> items = new ArrayList<>();
        for (String url : urls) {
            // The names are empty, so file names must come from the server.
            items.add(new Pair<>("", url));
        }
        activity.startDownloads(items);
        // startDownloads only records intents in the shadow application; nothing runs until they
        // are delivered here.
        deliverServiceIntents();
    }

    // What the system does with startService: the running service gets each intent, or a new one.
    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A new service is built only when none exists or the last one stopped itself, so a
            // pause intent reaches the manager that is running the download.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    private ParcelableDownloadItem row(String url) {
        return database.getDownloadByUrl(url);
    }

    private void waitForState(final String url, final int state) throws InterruptedException {
        // Null means the row has not been saved yet.
        TestHost.waitFor(url + " in state " + state, () -> row(url) != null && row(url).state == state);
    }

    // A finished row can be merged once more while the last part closes: wait for the service to stop.
    private void waitForDone(String... urls) throws InterruptedException {
        for (String url : urls) {
            waitForState(url, 2);
        }
        TestHost.waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    private byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    private int rowCount() {
        Cursor rows = database.queryAllDownloads();
        int count = rows.getCount();
        rows.close();
        return count;
    }

    private ListView list() throws InterruptedException {
        final ListView list = activity.findViewById(R.id.download_list);
        // Waits until the adapter has caught up with the database, then populates the shadow list
        // so its items can be clicked.
        TestHost.waitFor("the list to show the rows", () -> list.getCount() == rowCount());
        shadowOf(list).populateItems();
        return list;
    }

    private void waitForError(String url, final String text) throws InterruptedException {
        // A failed download leaves its row in state 1, and the error text is then looked for on
        // that row in the list.
        waitForState(url, 1);
        TestHost.waitForRowError(list(), text);
    }

    @Test
    public void fetchesSegmentsWithRangeAndMergesThem() throws Exception {
        byte[] body = TestHost.bytes(SIZE, 1);
        String url = server.put("/media/video.mp4", body);

        start(url);
        waitForDone(url);

        // The file name is the last part of the url path, progress ends at 100, and totalLength
        // equals the body size.
        ParcelableDownloadItem item = row(url);
        assertEquals("video.mp4", item.fileName);
        assertEquals(100, item.progress);
        assertEquals(SIZE, item.totalLength);
        assertArrayEquals(body, file("video.mp4"));
        // With boundaries at 1048576 and 2097152, the second and third segments ask for exactly
        // these inclusive ranges, ending at 3145727, the last byte.
        assertTrue(server.ranges.contains("bytes=1048576-2097151"));
        assertTrue(server.ranges.contains("bytes=2097152-3145727"));
    }

    @Test
    public void theWakeLockIsHeldUntilTheLastDownloadEnds() throws Exception {
        // Slow chunks keep the big download running after the small one has finished.
        server.delayPerChunk = 20;
        String small = server.put("/small.bin", TestHost.bytes(50000, 12));
        String big = server.put("/large.bin", TestHost.bytes(SIZE, 13));
        start(small, big);
        waitForState(small, 2);
        // The big download is still running in state 0, so the shared wake lock must still be
        // held; it is released only after the last download ends.
        assertEquals(0, row(big).state);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitForDone(big);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aServerThatWouldCompressStillSendsTheFileItself() throws Exception {
        // The server gzips its responses; the saved file must still equal the raw 300000 bytes.
        server.gzip = true;
        byte[] body = new byte[300000];
        java.util.Arrays.fill(body, (byte) 'a');
        String url = server.put("/notes.txt", body);

        start(url);
        waitForDone(url);
        assertArrayEquals(body, file("notes.txt"));
    }

    @Test
    public void aServerThatStopsSendingEndsTheDownloadWithAnError() throws Exception {
        // The server stops sending for 12000 ms; the test expects the row to end in state 1 with
        // an I/O error text.
        server.stall = 12000;
        String url = server.put("/stalled.bin", TestHost.bytes(100000, 14));

        start(url);
        waitForError(url, "I/O exception!");
    }

    @Test
    public void serverWithoutRangeGivesOneWholeSegment() throws Exception {
        // Without range support the whole body arrives as one segment, so no second part file such
        // as plain.bin__1 is created.
        server.honourRange = false;
        byte[] body = TestHost.bytes(SIZE, 2);
        String url = server.put("/plain.bin", body);

        start(url);
        waitForDone(url);

        assertArrayEquals(body, file("plain.bin"));
        assertFalse(new File(folder, "plain.bin__1").exists());
    }

    @Test
    public void serverErrorShowsOnTheRow() throws Exception {
        // Only /present.bin is served, so the request for /missing.bin fails and its row shows a
        // server error.
        String url = server.put("/present.bin", new byte[10]).replace("present", "missing");

        start(url);
        waitForError(url, "Server Error ");
    }

    @Test
    public void noNetworkStartsNothing() {
        // With no active network canDownload fails, and no service intent is started.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.startDownloads(java.util.Collections.singletonList(new Pair<>("", server.put("/a.bin", new byte[10]))));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadsOverTheCountWaitInTheQueue() throws Exception {
        // Only one download may run at a time, so the second goes straight to state 3 once start
        // has delivered its intents.
        TestHost.prefs().putString("downloads_count", "1").commit();
        server.delayPerChunk = 40;
        byte[] first = TestHost.bytes(200000, 3);
        byte[] second = TestHost.bytes(300000, 4);
        String firstUrl = server.put("/first.bin", first);
        String secondUrl = server.put("/second.bin", second);

        start(firstUrl, secondUrl);
        assertEquals(3, row(secondUrl).state);

        // Paused while its part waits behind the first, the second does not start when it ends.
        final File part = new File(folder, "first.bin__0");
        // Waits until the first download's part file has bytes before tapping.
        TestHost.waitFor("the first on disk", () -> part.length() > 0);
        // Row 0 is the second download, since the row saved later comes first; tapping it pauses
        // that queued item.
        list().performItemClick(null, 0, 0);
        deliverServiceIntents();
        waitForDone(firstUrl);
        // After the first download finishes, the second stays paused and never created its part
        // file.
        assertEquals(1, row(secondUrl).state);
        assertFalse(new File(folder, "second.bin__0").exists());

        server.delayPerChunk = 0;
        // Tapping the paused row resumes it at full speed, and both files must then match their
        // bodies byte for byte.
        resume(secondUrl);
        assertArrayEquals(first, file("first.bin"));
        assertArrayEquals(second, file("second.bin"));
    }

    @Test
    public void existingFilesAreKeptOrGivenAUniqueName() throws Exception {
        byte[] body = TestHost.bytes(100000, 5);
        String url = server.put("/same.bin", body);
        // A file with the same name and the same bytes already sits in the folder.
        Files.write(new File(folder, "same.bin").toPath(), body);
        start(url);
        waitForDone(url);
        assertEquals(6, server.ranges.size());
        // Only one file remains: the identical existing file is kept and no renamed copy is added.
        assertEquals(1, folder.list().length);

        byte[] earlier = TestHost.bytes(SIZE + 777, 7);
        String first = server.put("/media/movie.bin", earlier);
        start(first);
        waitForDone(first);
        assertTrue(new File(folder, "movie.bin__2").exists());

        // A second movie.bin with different bytes must not overwrite the first; it gets a name
        // like movie-<digits>.bin, and movie.bin keeps the earlier body.
        byte[] later = TestHost.bytes(2 * 1024 * 1024 + 5000, 8);
        String other = server.put("/v2/movie.bin", later);
        start(other);
        waitForDone(other);
        String name = row(other).fileName;
        assertTrue(name, name.matches("movie-\\d+\\.bin"));
        assertArrayEquals(later, file(name));
        assertArrayEquals(earlier, file("movie.bin"));
    }

    // Starts the download slowly and taps its row once the part has bytes on disk.
    private void pauseMidway(String url, String part) throws InterruptedException {
        server.delayPerChunk = 40;
        start(url);
        final File onDisk = new File(folder, part);
        // More than 100000 bytes in the part file shows the transfer is under way before the
        // pause.
        TestHost.waitFor("bytes on disk", () -> onDisk.length() > 100000);

        list().performItemClick(null, 0, 0);
        // The intent is only peeked, not removed: the tap must have queued a PAUSE_ID for this
        // row's id, and deliverServiceIntents then hands it to the running service.
        Intent pause = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(row(url).downloadId, pause.getLongExtra("PAUSE_ID", -1));
        deliverServiceIntents();
        waitForState(url, 1);
        // Waiting for the stop means the resume creates a new service, as it would after a real
        // pause.
        TestHost.waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        server.delayPerChunk = 0;
    }

    private void resume(String url) throws InterruptedException {
        // Tapping a paused row starts it again, followed by the same delivery and wait as a first
        // start.
        list().performItemClick(null, 0, 0);
        deliverServiceIntents();
        waitForDone(url);
    }

    @Test
    public void pausedDownloadResumesByteIdenticalAndIsDeletedWithItsParts() throws Exception {
        byte[] body = TestHost.bytes(SIZE, 6);
        final String url = server.put("/big.bin", body);
        // big.bin__1 is a part file; pausing while it grows must leave no merged big.bin.
        pauseMidway(url, "big.bin__1");
        assertFalse(new File(folder, "big.bin").exists());
        assertEquals(1, row(url).state);

        resume(url);
        assertArrayEquals(body, file("big.bin"));
        assertTrue(server.ranges.size() > 5 + 3 + 5 + 3);

        // Deleting the row from its list menu must remove every file in the folder as well as the
        // row itself.
        TestHost.listAction(list(), 0, R.id.delete);
        TestHost.waitFor("the files to go", () -> folder.list().length == 0);
        assertNull(row(url));
    }

    @Test
    public void aResumeAnsweredWithTheWholeFileStartsThePartAgain() throws Exception {
        byte[] body = TestHost.bytes(500000, 15);
        String url = server.put("/song.bin", body);
        pauseMidway(url, "song.bin__0");

        // On resume the server answers a range with the whole file; the test expects the engine to
        // fetch that part again so the merged file is still exact.
        server.rangeFromZeroOnly = true;
        resume(url);
        assertArrayEquals(body, file("song.bin"));
    }
}
