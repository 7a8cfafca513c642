/*
 * Downloads one file or byte range over HTTP into a StorageFile, resuming from the bytes already
 * on disk. execute first asks getResumeOffset for the on-disk length, then connects with an
 * optional Range header, checks the response code, and copies the body in 8192-byte chunks while
 * writing progress and speed into request. Each change goes to DownloadManager.updateProgress and
 * the item listener, and cancel sets a flag that the copy loop polls. Failures are recorded in
 * info.error and info.title, with up to three tries for host-lookup failures and for exceptions
 * that are not IOExceptions.
 */
package com.valrorel.downloaderlib;

import android.util.Log;

import com.valrorel.callback.ItemListener;
import com.valrorel.storage.StorageFile;
import com.valrorel.util.Utils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Runs one download on the calling thread. Progress goes to request and info, and itemListener is
 * told of each change.
 */
public class DownloadTask extends BaseTask {
    private DownloadRequest request;
    private final ItemListener itemListener;
    /**
     * Shared with cancel(): its cancelled flag is the only way to stop a running copy, and state,
     * error and title are written here.
     */
    private DownloadItem info;

    @Override
    public Object getResult() {
        return getInfo();
    }

    public DownloadTask(DownloadRequest request, ItemListener listener, DownloadItem info) {
        this.info = info;
        this.itemListener = listener;
        this.request = request;
        Log.e("Downloader", "create new download " + request.fileName+" length "+request.length);
    }

    @Override
    public void cancel() {
        if (info != null) {
            info.cancelled = true;
        }
    }

    public DownloadItem getInfo() {
        return info;
    }


    @Override
    public void execute() {

        // Three tries in total; only UnknownHostException and exceptions outside IOException use
        // them, and every other outcome returns on the first pass.
        int nofConnectAttempts = 3;
        while (nofConnectAttempts > 0) {
            InputStream input = null;
            BufferedOutputStream output = null;
            // Reset on each try; it becomes 1 only when the copy loop stops because of cancel.
            info.state = 0;
            try {

                //resume
                long total = getResumeOffset(request.fileName, request.directory);
                // -1 means the file on disk already has request.length bytes, so nothing is
                // fetched.
                if (total == -1) {
                    // the file on disk is already complete
                    request.progress = 100;
                    request.speed = 0;
                    request.downloadedBytes = request.length;
                    // Reports completion again after getResumeOffset has already done so; no
                    // connection is opened and no retry follows.
                    DownloadManager.updateProgress(info);
                    if (itemListener != null) {
                        itemListener.onItemChanged(info);
                    }
                    Log.e("Downloader", "download finish early " + request.fileName);
                    return;
                }

                // Each try opens a fresh connection, and getResumeOffset re-reads the on-disk
                // length first.
                URL url = new URL(request.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                String range = null;
                // A timeout here surfaces as an IOException, which ends the task without a retry.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                // Asks for an unencoded body so that the byte counts match request.length and the
                // Range offsets.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Gecko/20100101 Firefox/56.0");
                urlConnection.setRequestProperty("Connection", "keep-alive");
                // Resumes from the bytes already on disk. For example, startByte 0, 4096 bytes on
                // disk and endByte 9999 give "bytes=4096-9999". Without a usable range, total
                // goes back to 0 so progress counts the whole body.
                if (request.partial && request.endByte > request.startByte) {
                    range = "bytes=" + (request.startByte + total) + "-" + request.endByte;
                    urlConnection.setRequestProperty("Range", range);
                } else {
                    total = 0;
                }


                urlConnection.connect();
                Log.e("Download", "Range bytes=" + (request.startByte + total) + "-" + request.endByte);
                Log.e("Download", "Response code " + urlConnection.getResponseCode());
                // A 200 to a Range past byte 0 carries the whole body from byte 0: a part that is
                // the whole body starts again from its first byte, any other part refuses it.
                boolean wholeBody = range != null && request.startByte + total > 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                // For example, startByte 0 and length 10000 resumed at 4096 that gets a 200 with
                // Content-Length 10000 resets total to 0, so the file is rewritten from its first
                // byte.
                if (wholeBody && request.startByte == 0 && urlConnection.getContentLengthLong() == request.length) {
                    total = 0;
                    wholeBody = false;
                }
                // A 200 passes unless wholeBody is still set, and a 206 passes; every other code,
                // and a refused whole body, is recorded as a server error and ends the task
                // without a retry.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK || wholeBody) {
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        info.error = "Server Error ";
                        info.title = "Server Error " + urlConnection.getResponseCode();
                        urlConnection.disconnect();

                        Log.e("Download", info.error);

                        if (itemListener != null) {
                            itemListener.onItemChanged(info);
                        }
                        return;
                    }
                }

                input = urlConnection.getInputStream();

                StorageFile file = new StorageFile(request.directory, request.fileName);
                file.createIfMissing();
                // Passes true only when resuming from a nonzero offset; after a reset or without a
                // range, total is 0 and false is passed.
                output = new BufferedOutputStream(file.openOutputStream(total > 0));

                try (InputStream existing = file.openInputStream()) {
                    existing.skip(total);
                }

                byte data[] = new byte[8192];
                int count;

                double bytesInReceivedSec = 0;
                long timeCounter = System.currentTimeMillis();
                long timeUI = 0;
                // Stops at end of stream or once cancel has set the flag; the flag is checked
                // after each read, so the chunk read just before a cancel is not written.
                while ((count = input.read(data)) > 0 && info.cancelled == false) {

                    total += count;
                    bytesInReceivedSec += count;

                    // Progress includes the resume offset: 2500 bytes on disk plus 2500 read
                    // against length 10000 gives 50. When the length is 0 or less it is -1.
                    if (request.length > 0)
                        request.progress = (int) (total * 100.0 / request.length);
                    else
                        request.progress = -1;

                    request.downloadedBytes = total;

                    // At most once per second the speed is recomputed and DownloadManager is
                    // updated. timeUI starts at 0, so the first listener call always goes through.
                    if (System.currentTimeMillis() - timeCounter > 1000) {
                        long duration = System.currentTimeMillis() - timeCounter;

                        // Megabits per second counted in MiB: 2,097,152 bytes over 1000 ms give 2
                        // / 1000 * 1000 * 8 = 16.
                        request.speed = ((bytesInReceivedSec / (1024 * 1024)) / duration) * 1000 * 8;

                        bytesInReceivedSec = 0;
                        timeCounter = System.currentTimeMillis();
                        DownloadManager.updateProgress(info);
                        if (itemListener != null) {

                            if (System.currentTimeMillis() - timeUI >= 1000) {
                                itemListener.onItemChanged(info);
                                timeUI = System.currentTimeMillis();
                            }
                        }
                    }

                    output.write(data, 0, count);

                }//end while

                // The part must be on disk before its end is reported, since that starts the merge.
                output.flush();
                // A cancelled download keeps its partial progress and gets state 1; a finished one
                // is set to 100 even when the length was unknown.
                if (info.cancelled) {
                    info.state = 1;
                    request.speed = 0;
                } else {
                    request.progress = 100;
                    request.speed = 0;
                }

                DownloadManager.updateProgress(info);

                if (itemListener != null) {
                    itemListener.onItemChanged(info);
                }

            } catch (FileNotFoundException ex) {
                // Caught before IOException, which it extends; a file that cannot be opened is not
                // retried.
                info.error = "Can not save file, no permission or invalid path!";
                info.title = "File " + Utils.joinUrl(request.directory, request.fileName) + " " + ex.toString();

                if (itemListener != null) {
                    itemListener.onItemChanged(info);
                }

                return;
            } catch (UnknownHostException ex) {
                // UnknownHostException also extends IOException, so it must come before that
                // clause. The finally block closes this try's streams before continue starts the
                // next one.
                nofConnectAttempts--;
                if (nofConnectAttempts > 0)
                    continue;

                // With the tries used up, control falls through to the log and return below the
                // try.
                info.error = "No Internet ";
                info.title = ex.toString();

                if (itemListener != null) {
                    itemListener.onItemChanged(info);
                }

                ex.printStackTrace();
            } catch (IOException ex) {
                info.error = "I/O exception!";
                info.title = ex.toString();

                if (itemListener != null) {
                    itemListener.onItemChanged(info);
                }
                return;
            } catch (Exception ex) {
                // Any other exception that is not an IOException uses the same three tries; the
                // last one is reported as a timeout.
                nofConnectAttempts--;

                if (nofConnectAttempts > 0)
                    continue;

                info.error = "Connection Timeout ";
                info.title = ex.toString();

                if (itemListener != null) {
                    itemListener.onItemChanged(info);
                }

                ex.printStackTrace();
            } finally {

                // Runs on every path, including continue and the early returns; input and output
                // stay null when the try ends before the body is opened.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.e("Downloader", "download finish " + request.fileName);
            return;
        }

    }

    /**
     * Returns -1 when a writable file already holds exactly request.length bytes, and reports 100
     * itself first. Otherwise it returns the file's length, or 0 when the file cannot be written.
     * Example: length 10000 with 4096 bytes on disk gives 4096, and 10000 bytes on disk gives -1.
     */
    private long getResumeOffset(String fileName, String directory) {
        long total = 0;
        StorageFile file = new StorageFile(directory, fileName);
        if (file != null && file.canWrite()) {
            if (file.getLength() > 0 && file.getLength() == request.length) {
                request.progress = 100;
                DownloadManager.updateProgress(info);
                if (itemListener != null) {
                    itemListener.onItemChanged(info);
                }
                return -1;
            } else
                total = file.getLength();
        }
        return total;
    }
}
