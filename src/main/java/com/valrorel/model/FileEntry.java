/*
 * Parcelable pair of path and display name, passed in a list extra to the folder choosers. path
 * and then name are written and read in the same order, which a Parcel requires. CREATOR rebuilds
 * each entry through the Parcel constructor.
 */
package com.valrorel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder in the choosers: its path (a file path or a document URI string) and its name.
 */
public class FileEntry implements Parcelable {

    public String path;
    public String name;

    public FileEntry() {
    }

    protected FileEntry(Parcel in) {
        path = in.readString();
        name = in.readString();
    }

    public static final Creator<FileEntry> CREATOR = new Creator<FileEntry>() {
        @Override
        public FileEntry createFromParcel(Parcel in) {
            return new FileEntry(in);
        }

        @Override
        public FileEntry[] newArray(int size) {
            return new FileEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
    }
}
