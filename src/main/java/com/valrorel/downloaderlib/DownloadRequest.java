/*
 * Mutable holder for one segment's byte range, target file and live counters; progress starts at
 * -1 until a value is stored.
 */
package com.valrorel.downloaderlib;

/**
 * One segment of a download: the byte range startByte..endByte of url, fetched into
 * directory/fileName. A segment that is not partial fetches the whole body.
 */
public class DownloadRequest {

    public String url;
    public String directory;
    public String fileName;
    public boolean partial;
    public long startByte;
    public long endByte;
    public long length;
    public long downloadedBytes;
    public int progress = -1;
    public double speed;
}
