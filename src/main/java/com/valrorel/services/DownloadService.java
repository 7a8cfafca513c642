/*
 * Background service that owns one DownloadManager holding a partial wake lock, and one
 * DownloadDatabase. Each start command either pauses a saved download by its id, or saves and
 * enqueues a new one, and then restarts a one-second idle check. The check reposts itself every
 * second until the manager is idle, then stops the service. The manager reports every item change
 * through onItemChanged, which writes the row.
 */
package com.valrorel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.valrorel.callback.ItemListener;
import com.valrorel.database.DownloadDatabase;
import com.valrorel.downloaderlib.DownloadItem;
import com.valrorel.downloaderlib.DownloadManager;
import com.valrorel.downloaderlib.ParcelableDownloadItem;

/**
 * Runs the DownloadManager: starts the ParcelableDownloadItem under DOWNLOAD (NAMED says whether
 * it takes the server's file name), pauses the row whose id is under PAUSE_ID, saves every change
 * and stops once nothing runs.
 */
public class DownloadService extends Service implements ItemListener {

    private DownloadManager downloadManager;
    private DownloadDatabase database;
    private Handler handler;
    private final Runnable stopWhenIdle = new Runnable() {
        @Override
        public void run() {
            if (downloadManager.isIdle()) {
                stopSelf();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        database = new DownloadDatabase(this);
        handler = new Handler();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is handed to the manager; the engine test shows it held until the last
        // download ends.
        downloadManager = new DownloadManager(powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "idm:downloads"), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("PAUSE_ID")) {
            // The -1 default never applies here because hasExtra was checked; an id with no row is
            // ignored.
            ParcelableDownloadItem item = database.getDownloadById(intent.getLongExtra("PAUSE_ID", -1));
            if (item != null) {
                downloadManager.cancel(item);
            }
        } else if (intent != null && intent.hasExtra("DOWNLOAD")) {
            ParcelableDownloadItem item = intent.getParcelableExtra("DOWNLOAD");
            // NAMED defaults to true, so an intent without it asks for the server's file name.
            item.kind = intent.getBooleanExtra("NAMED", true) ? DownloadItem.TYPE_NAMED : DownloadItem.TYPE_RAW;
            // The row id keys the item in the manager, so it is saved first.
            database.saveDownload(item);
            downloadManager.enqueue(item);
        }
        // Removing the pending check before posting a new one keeps a single check queued, however
        // many commands arrive.
        handler.removeCallbacks(stopWhenIdle);
        handler.postDelayed(stopWhenIdle, 1000);
        // Not sticky: a killed process does not bring the service back with a null intent, and
        // MyApplication later marks the leftover rows as paused.
        return START_NOT_STICKY;
    }

    @Override
    public void onItemChanged(DownloadItem item) {
        // The cast holds because this service only enqueues ParcelableDownloadItem objects.
        database.saveDownload((ParcelableDownloadItem) item);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
