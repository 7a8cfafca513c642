/*
 * Runs downloads on a thread pool in three stages. A split task probes each URL and seeds segment
 * download tasks, segment progress comes back through onItemChanged, and at 100 percent a merge
 * task joins the part files into the target file. Every task passes through startTask, which
 * submits it while the active count is below Preferences' downloads count and otherwise queues it;
 * onFinish frees a slot and drains the queue in order. The downloads table rejects duplicate ids,
 * and the wake lock is taken when tasks start and released once none is active. The lists and the
 * table are changed in synchronized methods, because split tasks call startTask from pool threads.
 */
package com.valrorel.downloaderlib;

import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.valrorel.callback.ItemListener;
import com.valrorel.storage.StorageFile;
import com.valrorel.util.Preferences;
import com.valrorel.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadManager implements ItemListener, BaseTask.TaskListener {

    private final ItemListener listener;
    private ExecutorService executor;
    /**
     * Items keyed by downloadId. A present id makes enqueue reject an item, and both cancel and
     * the split task remove it.
     */
    private Hashtable<Long, DownloadItem> downloads;
    /**
     * Tasks already submitted to the executor; their count is what is compared with Preferences'
     * downloads count.
     */
    private List<BaseTask> activeTasks;
    /**
     * Tasks waiting for a free slot; onFinish starts them first-in first-out.
     */
    private List<BaseTask> pendingTasks;
    /**
     * May be null, in which case every wake-lock step is skipped.
     */
    private PowerManager.WakeLock wakeLock;


    private DownloadManager(ItemListener listener) {


        this.listener = listener;
        // Fifteen daemon threads at maximum priority; daemon threads do not keep the JVM alive. If
        // the downloads count exceeds fifteen, surplus submitted tasks wait in the executor's own
        // queue while still counting as active.
        this.executor = Executors.newFixedThreadPool(15, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            }
        });

        this.downloads = new Hashtable<>();
        this.activeTasks = new ArrayList<>();
        this.pendingTasks = new ArrayList<>();


    }

    public DownloadManager(PowerManager.WakeLock wakeLock, ItemListener listener) {
        this(listener);
        this.wakeLock = wakeLock;
    }

    /**
     * Registers the item, sets state 0 and reports it, then hands a split task to startTask. When
     * the active list is already at the limit, the item is reported again with state 3, matching
     * startTask's choice to queue the split task rather than run it. An item whose id is already
     * registered, including a second item still holding the default -1, is only logged.
     */
    public synchronized void enqueue(DownloadItem item) {
        if (item != null && !downloads.containsKey(item.downloadId)) {
            downloads.put(item.downloadId, item);
            item.state = 0;
            if (listener != null) {
                listener.onItemChanged(item);
            }

            SegmentSplitTask downloadTask = new SegmentSplitTask(item);

            if (activeTasks.size() >= Preferences.getInstance().getDownloadsCount()) {


                item.state = 3;
                if (listener != null) {
                    listener.onItemChanged(item);
                }

            }


            startTask(downloadTask);

        } else {
            Log.e("DM", "duplicate link");
        }
    }


    /**
     * True when no active task reports being unfinished, including when none is active. In that
     * case it also releases a held wake lock, so a caller checking idleness ends the wake lock as
     * a side effect.
     */
    public synchronized boolean isIdle() {
        if (activeTasks != null) {
            for (BaseTask task : activeTasks) {
                if (!task.isFinished()) {
                    return false;
                }
            }
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        return true;
    }

    /**
     * Only this method submits to the executor. The listener is set before submission, so a
     * finished task reaches onFinish. The wake lock is taken even when the task ends up pending or
     * dropped.
     */
    private synchronized void startTask(BaseTask task) {

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Tasks of cancelled items are dropped: neither submitted nor put on the pending list.
        if (activeTasks.size() < Preferences.getInstance().getDownloadsCount() && !((DownloadItem) task.getResult()).cancelled) {

            task.setListener(this);
            activeTasks.add(task);
            executor.submit(task);


        } else if (!((DownloadItem) task.getResult()).cancelled) {
            pendingTasks.add(task);
        }
    }

    @Override
    public void onStart(BaseTask task) {

    }

    /**
     * Frees the finished task's slot, then moves pending tasks into free slots in queue order.
     * startTask drops a pending task whose item was cancelled without filling the slot, so the
     * loop keeps going past it. If nothing is left active, for example because every remaining
     * pending task was dropped, the wake lock is released.
     */
    @Override
    public synchronized void onFinish(BaseTask task) {


        activeTasks.remove(task);
        Log.e("task", "DONE HERE " + activeTasks.size());
        while (activeTasks.size() < Preferences.getInstance().getDownloadsCount() && pendingTasks.size() > 0) {

            BaseTask newTask = pendingTasks.remove(0);

            startTask(newTask);

        }
        if (activeTasks.isEmpty() && wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    /**
     * Searches running tasks first, then queued tasks: a queued split task is removed, a queued
     * part cancels its item, whose queued tasks are then dropped. Pending tasks are only searched
     * when some task is active. The item is always dropped from downloads, and if a listener exists it
     * gets state 1.
     */
    public synchronized void cancel(DownloadItem item) {

        boolean done = false;
        if (activeTasks.size() > 0) {
            for (BaseTask t : activeTasks) {
                DownloadItem downloadItem = (DownloadItem) t.getResult();
                // Tasks are matched by item id rather than by object, and only the first
                // unfinished active match is cancelled.
                if (downloadItem != null && !t.isFinished()) {
                    done = downloadItem.downloadId == item.downloadId;
                    if (done) {
                        t.cancel();
                        break;
                    }
                }
            }
            if (!done && pendingTasks.size() > 0) {
                for (BaseTask t : pendingTasks) {
                    if (t instanceof SegmentSplitTask) {
                        DownloadItem queuedItem = ((SegmentSplitTask) t).getItem();

                        if (queuedItem != null && !t.isFinished()) {
                            done = queuedItem.downloadId == item.downloadId;
                            if (done) {


                                // The removal inside the for-each is followed at once by break,
                                // which keeps the iterator from throwing
                                // ConcurrentModificationException.
                                pendingTasks.remove(t);
                                downloads.remove(item.downloadId);

                                break;
                            }
                        }
                    } else if (((DownloadItem) t.getResult()).downloadId == item.downloadId) {
                        done = true;
                        t.cancel();
                        break;
                    }
                }
            }
        }


        // State 1 and the report happen even when no task matched the id.
        if (listener != null) {
            item.state = 1;
            listener.onItemChanged(item);


        }

        if (downloads.containsKey(item.downloadId))
            this.downloads.remove(item.downloadId);

    }

    /**
     * Receives item updates, including the split task's failure report. At progress 100 it starts
     * a merge instead of forwarding, so the outer listener learns of completion only from
     * MergeTask. Otherwise a non-empty error first cancels the item, which already reports it with
     * state 1; the item is then forwarded again, so the listener sees it twice.
     */
    @Override
    public void onItemChanged(DownloadItem item) {
        Log.e("proress", item.progress + "");
        if (item.progress == 100) {

            // Raises the byte count to the total, so a finished item never shows fewer bytes than
            // its length.
            if (item.downloadedBytes < item.totalLength) {
                item.downloadedBytes = item.totalLength;
            }
            // The merge goes through startTask like any other task, so it may wait in the pending
            // list.
            startTask(new MergeTask(item));
        } else {


            if (!TextUtils.isEmpty(item.error)) {

                cancel(item);


            }
            if (listener != null) {


                listener.onItemChanged(item);


            }


        }
    }

    /**
     * Keeps only the text after the last forward or back slash, so "dir/sub\file.bin" gives
     * "file.bin". A name with no slash comes back whole, because lastIndexOf gives -1 and
     * substring starts at 0. "dir/" gives an empty string, and "." and ".." also become empty,
     * which the split task treats as no name.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(slash + 1);
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Rebuilds the item's totals from its segments while holding the item's monitor. Speeds and
     * bytes are summed, and progress is the mean of segment progress: a segment at -1 adds nothing
     * but still counts in the divisor. With segment progress 80, -1 and 40, the item shows (80 +
     * 40) / 3 = 40.
     */
    public static void updateProgress(DownloadItem item) {
        synchronized (item) {

            int progress = 0;
            int downloadedBytes = 0;
            double speed = 0;
            for (int i = 0; i < item.segments.size(); i++) {
                if (item.segments.get(i).progress != -1) {
                    progress += item.segments.get(i).progress;
                }

                speed += item.segments.get(i).speed;
                downloadedBytes += item.segments.get(i).downloadedBytes;
            }
            item.progress = progress / item.segments.size();
            item.speed = speed;
            item.downloadedBytes = downloadedBytes;

        }


    }

    /**
     * First stage for one item: probes every URL, settles the file name and total length, adds one
     * DownloadRequest per byte range to item.segments, and then starts a DownloadTask for each.
     */
    private class SegmentSplitTask extends BaseTask {

        /**
         * 1 MiB; a file is planned with at most one segment per whole mebibyte it contains.
         */
        private final int segmentSize = 1048576;
        private final DownloadItem item;

        @Override
        public Object getResult() {
            return getItem();
        }

        public SegmentSplitTask(DownloadItem item) {
            this.item = item;
        }

        /**
         * Counts, up to 5, how many ranged requests from byte 0 the server answers with 206 or
         * 200. Each connection stays open until all probes end, so later probes run while earlier
         * ones are still held. The first other status stops probing, while an exception only skips
         * that attempt. For example, 206, 206 and then 503 gives 2.
         */
        private int countConnections(String url) {
            HttpURLConnection[] connections = new HttpURLConnection[5];
            int cons = 0;
            for (int i = 0; i < 5; i++) {
                try {
                    connections[i] = (HttpURLConnection) new URL(url).openConnection();
                    connections[i].setConnectTimeout(10000);
                    connections[i].setRequestProperty("Accept-Encoding", "identity");
                    connections[i].setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Gecko/20100101 Firefox/56.0");
                    connections[i].setRequestProperty("Connection", "keep-alive");
                    connections[i].setRequestProperty("Range", "bytes=0-");
                    if (connections[i].getResponseCode() == HttpURLConnection.HTTP_PARTIAL || connections[i].getResponseCode() == HttpURLConnection.HTTP_OK) {
                        cons++;
                    } else {
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (HttpURLConnection connection : connections) {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return cons;
        }

        /**
         * Only flags the item; execute checks the flag between URLs, between segments and before
         * starting each part.
         */
        @Override
        public void cancel() {
            if (item != null) {
                item.cancelled = true;
            }
        }

        public DownloadItem getItem() {
            return item;
        }

        @Override
        protected void execute() {

            List<DownloadTask> seedTasks = new ArrayList<>();
            Log.e("SegmentSplitter", "Size " + item.urls.length);
            // Reset here because the loop adds each URL's length, so a multi-URL item's total is
            // the sum over all of its URLs.
            item.totalLength = 0;
            for (int urlIndex = 0; urlIndex < item.urls.length && !item.cancelled; urlIndex++) {


                String urlSource = item.urls[urlIndex];
                HttpURLConnection urlConnection = null;
                try {
                    long fileLength = 0;
                    int response = -1;
                    urlConnection = (HttpURLConnection) new URL(urlSource).openConnection();

                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linu…) Gecko/20100101 Firefox/56.0");
                    urlConnection.setRequestProperty("Connection", "keep-alive");
                    // Asking for the range from byte 0 makes a server that supports ranges answer
                    // 206, which is what allows splitting below.
                    urlConnection.setRequestProperty("Range", "bytes=0-");
                    urlConnection.connect();
                    // A name found in the reply replaces any earlier one, so with several URLs the
                    // last URL that supplies a name wins. The time in milliseconds is used only
                    // while no name has been set.
                    if (item.kind == DownloadItem.TYPE_NAMED) {
                        String file = baseName(Utils.getFileName(Uri.parse(urlSource), urlConnection));
                        if (!TextUtils.isEmpty(file)) {
                            item.fileName = file;
                        } else if (TextUtils.isEmpty(item.fileName)) {
                            item.fileName = String.valueOf(System.currentTimeMillis());
                        }

                        if (TextUtils.isEmpty(item.fileName)) {
                            item.fileName = baseName(Utils.getFileName(Uri.parse(urlSource), urlConnection));
                        }
                    }
                    // An unknown length (-1) is taken as 0, which sends this URL to the
                    // single-request branch.
                    fileLength = urlConnection.getContentLength();
                    if (fileLength < 0) {
                        fileLength = 0;
                    }
                    response = urlConnection.getResponseCode();
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    item.totalLength += fileLength;
                    Log.e("SegmentSplitter", "File Length " + fileLength);

                    // The segment count is the smallest of the downloads count, the whole
                    // mebibytes in the file and the accepted probe connections. A 5,000,000-byte
                    // file with a limit of 10 and 5 accepted probes gets min(10, 4, 5) = 4
                    // segments.
                    if (response == HttpURLConnection.HTTP_PARTIAL && fileLength > 0) {
                        //split parts here
                        int threads = Math.min(Math.min(
                                Preferences.getInstance().getDownloadsCount(), (int) (fileLength / segmentSize)), countConnections(urlSource));

                        // Zero comes from a file under 1 MiB, a limit of 0 or no accepted probe;
                        // one whole-file segment is used then.
                        if (threads == 0) {
                            threads = 1;
                        }
                        Log.e("SegmentSplitter", "Max segments " + threads);
                        // The remainder is added to every segment and the last end is clamped. For
                        // 3,145,730 bytes in 3 segments, 1,048,576 plus 2 gives 1,048,578, so the
                        // ranges are 0–1,048,577, 1,048,578–2,097,155 and 2,097,156–3,145,729, the
                        // last being 1,048,574 bytes long.
                        long segmentLength = fileLength / threads;
                        long remainder = fileLength % threads;
                        if (remainder != 0) {
                            segmentLength += remainder;
                        }

                        for (int i = 0; i < threads && !item.cancelled; i++) {


                            DownloadRequest request = new DownloadRequest();
                            request.partial = true;
                            request.directory = item.directory;
                            // Part names use the index in item.segments. That index runs on across
                            // URLs, so parts of different URLs never share a name.
                            request.fileName = item.fileName + "__" + item.segments.size();
                            request.url = urlSource;
                            request.startByte = i * segmentLength;
                            request.endByte = request.startByte + segmentLength - 1;
                            if (request.endByte >= fileLength) {
                                request.endByte = fileLength - 1;
                            }

                            request.length = request.endByte - request.startByte + 1;
                            item.segments.add(request);


                            // Tasks are only collected here; none starts until every URL is
                            // planned and the file name is final.
                            seedTasks.add(new DownloadTask(request, DownloadManager.this, item));
                        }
                    } else {


                        // Without a 206 reply and a known length, the URL becomes one unsplit
                        // request and partial is not set. An unknown length gives endByte -1 and
                        // length 0.
                        DownloadRequest request = new DownloadRequest();

                        request.directory = item.directory;
                        request.fileName = item.fileName + "__" + item.segments.size();
                        request.url = urlSource;
                        request.startByte = 0;
                        request.endByte = fileLength - 1;
                        request.length = request.endByte - request.startByte + 1;
                        item.segments.add(request);
                        seedTasks.add(new DownloadTask(request, DownloadManager.this, item));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    // Removing the id lets the item be enqueued again. Through onItemChanged the
                    // non-empty error leads to cancel, which reports state 1; if cancel finds this
                    // split task active, it sets item.cancelled, which ends the URL loop and skips
                    // seeding.
                    item.error = "No internet!";
                    DownloadManager.this.downloads.remove(item.downloadId);
                    DownloadManager.this.onItemChanged(item);

                }

            }
            Log.e("SegmentSplitter", "Done length " + item.totalLength);

            if (seedTasks.size() > 0 && !item.cancelled) {
                StorageFile storageFile = new StorageFile(item.directory, item.fileName);
                // When the target can't be written, the item keeps its name and the parts start
                // anyway.
                if (storageFile.canWrite()) {
                    Log.e("file length ", storageFile.getLength() + " " + item.totalLength);
                    // An existing file of exactly the known total length counts as already
                    // downloaded, and no segment is fetched.
                    if (item.totalLength > 0 && storageFile.getLength() == item.totalLength) {
                        item.progress = 100;
                        item.state = 2;
                        item.downloadedBytes = item.totalLength;
                        DownloadManager.this.downloads.remove(item.downloadId);
                        if (DownloadManager.this.listener!=null){
                            DownloadManager.this.listener.onItemChanged(item);
                        }

                        return;
                    }
                    item.fileName = Utils.uniqueName(item.fileName);
                    // The parts follow the new name, so parts of the existing file are not resumed.
                    for (int i = 0; i < item.segments.size(); i++) {
                        item.segments.get(i).fileName = item.fileName + "__" + i;
                    }
                }

                // Parts go through startTask from this pool thread while this split task still
                // holds an active slot. With the limit reached, some parts wait in the pending
                // list until onFinish frees room.
                for (DownloadTask task : seedTasks) {
                    if (!item.cancelled) {

                        DownloadManager.this.startTask(task);
                    } else {
                        break;
                    }

                }
            }
        }

    }

    /**
     * Final stage, started from onItemChanged at 100 percent. It writes the part files into the
     * target file in item.segments order, which is ascending byte order within each URL and URL
     * order across them.
     */
    private class MergeTask extends BaseTask {

        private final DownloadItem item;

        @Override
        public Object getResult() {
            return getItem();
        }

        public MergeTask(DownloadItem item) {
            this.item = item;

        }

        @Override
        protected void execute() {

            Log.e("merge", "started " + item.urls.length);

            BufferedOutputStream bufferedOutputStream = null;
            try {

                StorageFile storageFile = new StorageFile(item.directory, item.fileName);
                storageFile.createIfMissing();

                bufferedOutputStream = new BufferedOutputStream(storageFile.openOutputStream());
                for (DownloadRequest request : item.segments) {
                    // A cancel between parts closes the output and returns with no state change or
                    // report, leaving the target partly written.
                    if (item.cancelled) {
                        bufferedOutputStream.close();
                        return;
                    }
                    StorageFile file = new StorageFile(request.directory, request.fileName);

                    BufferedInputStream from = new BufferedInputStream(file.openInputStream());

                    byte[] buffer = new byte[4096];
                    try {
                        int r;
                        // A read failure in one segment is logged and fails the merge.
                        while ((r = from.read(buffer)) > 0) {
                            bufferedOutputStream.write(buffer, 0, r);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Filename", file.getName());
                        throw e;
                    } finally {
                        from.close();
                    }

                    file.canRead();


                }
                bufferedOutputStream.close();


            } catch (Exception e) {
                e.printStackTrace();
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                // A failed merge is an error on the row, as a failed segment is; the item pauses.
                item.error = "I/O exception!";
                item.title = e.toString();
                DownloadManager.this.cancel(item);
                return;
            }
            // State 2 and the report to the outer listener come only after every part has been
            // copied and the output closed.
            item.state = 2;
            if (item.totalLength < 0) {
                item.totalLength = item.downloadedBytes;
            }

            if (DownloadManager.this.listener != null) {
                DownloadManager.this.listener.onItemChanged(item);
            }

        }

        /**
         * Flags the item so the merge stops before its next part.
         */
        @Override
        public void cancel() {
            if (item != null) {
                item.cancelled = true;
            }
        }

        public DownloadItem getItem() {
            return item;
        }
    }
}
