/*
 * Makes a DownloadItem passable through an Android Parcel, adding the savedPath string. Writing
 * and reading follow one sequence: writeToParcel emits the base fields and then savedPath. The
 * protected constructor lets DownloadItem read the base fields before reading savedPath, so both
 * sides must change together.
 */
package com.valrorel.downloaderlib;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableDownloadItem extends DownloadItem implements Parcelable {


    protected ParcelableDownloadItem(Parcel in) {
        super(in);
        savedPath = in.readString();
    }

    /**
     * Framework hook that rebuilds items through the protected Parcel constructor.
     */
    public static final Creator<ParcelableDownloadItem> CREATOR = new Creator<ParcelableDownloadItem>() {
        @Override
        public ParcelableDownloadItem createFromParcel(Parcel in) {
            return createItem(in);
        }

        public ParcelableDownloadItem createItem(Parcel in) {
            return new ParcelableDownloadItem(in);
        }

        @Override
        public ParcelableDownloadItem[] newArray(int size) {
            return newItemArray(size);
        }

        public ParcelableDownloadItem[] newItemArray(int size) {
            return new ParcelableDownloadItem[size];
        }
    };

    public String savedPath;

    public ParcelableDownloadItem(String[] urls, String directory, String savedFile) {
        super(urls, directory);
        this.savedPath = savedFile;
    }

    /**
     * An empty URL array and directory, so writeToParcel writes a URL count of 0.
     */
    public ParcelableDownloadItem() {
        super(new String[]{}, "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Title, kind, cancelled and segments are not written. The URL count goes before the URLs so
     * the reader knows how many strings follow.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(downloadId);
        dest.writeString(fileName);
        dest.writeInt(this.progress);
        dest.writeInt(this.totalLength);
        dest.writeInt(this.downloadedBytes);
        dest.writeDouble(this.speed);
        dest.writeString(directory);
        dest.writeInt(state);
        dest.writeString(error);
        dest.writeInt(retries);
        dest.writeInt(urls.length);
        for (String url : urls) {
            dest.writeString(url);
        }
        dest.writeString(savedPath);
    }
}
