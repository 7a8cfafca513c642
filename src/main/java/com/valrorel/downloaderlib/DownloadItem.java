/*
 * Mutable state for one download drawn from one or more URLs: progress, sizes, speed, a numeric
 * state code, error text and the segment requests it is split into. An item is built either from
 * URLs and a directory or rebuilt from a Parcel.
 */
package com.valrorel.downloaderlib;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class DownloadItem {

    public String fileName;
    public String title;
    public String[] urls;

    public int progress;
    public int totalLength;
    public int downloadedBytes;
    public double speed;
    public String directory;
    public int state = 0;
    public short kind;
    public long downloadId = -1;
    public static short TYPE_RAW = 1;
    public static short TYPE_NAMED = 2;
    public static int DEFAULT_SEGMENTS = 10;

    public int retries;

    public boolean cancelled;
    public List<DownloadRequest> segments;
    public String error;

    /**
     * Reads fields in exactly the order ParcelableDownloadItem.writeToParcel writes them. Title,
     * kind, cancelled and segments are not carried, so segments starts empty and kind is reset to
     * TYPE_NAMED.
     */
    public DownloadItem(Parcel in) {
        downloadId = in.readLong();
        fileName = in.readString();
        progress = in.readInt();
        totalLength = in.readInt();
        downloadedBytes = in.readInt();
        speed = in.readDouble();
        directory = in.readString();
        state = in.readInt();
        error = in.readString();
        retries = in.readInt();

        int length = in.readInt();
        urls = new String[length];
        for (int i = 0; i < length; i++) {
            urls[i] = in.readString();
        }
        segments = new ArrayList<>();
        kind = TYPE_NAMED;
    }


    public DownloadItem(String[] urls, String directory) {

        this.urls = urls;
        this.directory = directory;
        kind = TYPE_NAMED;
        progress = -1;
        // An empty error lets DownloadManager.onItemChanged treat a fresh item as error-free.
        error = "";
        cancelled = false;
        speed = 0;
        segments = new ArrayList<>();


    }


}
