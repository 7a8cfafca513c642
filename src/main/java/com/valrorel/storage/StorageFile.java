package com.valrorel.storage;

import android.content.Context;
import android.net.Uri;
import android.support.v4.g.a_2;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.valrorel.downloaderlib.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageFile {
    private final String path;
    private String name;

    public StorageFile(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public boolean canWrite() {
        a_2 file = getDocumentFile();
        return (file != null && file.h());
    }

    public long getLength() {
        a_2 file = getDocumentFile();
        return file != null ? file.d() : 0;
    }

    private Context getContext() {
        return MyApplication.getAppContext();
    }

    public boolean create() {
        String type = getMimeType();
        boolean result = false;

        a_2 file;
        if (isContentUri())
            file = a_2.a(getContext(), Uri.parse(path));
        else {
            a_2.a(new File(path));
            file = null;
        }
        if (file != null) {
            // A known MIME type means the name is passed without its extension ("clip.mp4" becomes
            // "clip"). With no known type the full name is kept.
            file = file.a(type, (type == null) ? name : stripExtension(name));
            // For a plain path, file stays null, so only a content URI can return true.
            result = file.a() != null;
        }
        return result;
    }

    public boolean createIfMissing() {
        // Returns false when the file is already writable. create() only runs when canWrite() is
        // false.
        return !canWrite() && create();
    }

    public boolean canRead() {
        a_2 file = getDocumentFile();
        return (file != null && file.g());
    }

    public boolean renameTo(String displayName) {
        a_2 file = getDocumentFile();
        return (file != null && file.c(displayName));
    }

    /**
     * For a content URI, a non-empty name is applied to the resolved location and an empty name
     * uses the location itself. Plain paths join path and name as a File. Null comes back only
     * when the content URI resolves to nothing.
     */
    private a_2 getDocumentFile() {
        a_2 file;
        if (isContentUri()) {
            file = a_2.a(getContext(), Uri.parse(path));
            if (file != null)
                return TextUtils.isEmpty(name) ? file : file.b(name);
            else return null;
        } else {
            if (TextUtils.isEmpty(name))
                file = a_2.a(new File(path));
            else
                file = a_2.a(new File(path, name));
        }
        return file;
    }

    private boolean isContentUri() {
        // Null or empty paths are treated as plain paths.
        return !TextUtils.isEmpty(path) && path.startsWith("content://");
    }

    private String getExtension() {
        String extension = "";
        if (!TextUtils.isEmpty(name)) {
            int index = name.lastIndexOf(".");
            // A trailing dot gives no extension: "a." yields "", while "a.b.mp4" yields "mp4".
            if (index != -1 && index < name.length() - 1)
                extension = name.substring(index + 1);
        }
        return extension;
    }

    private String stripExtension(String name) {
        int index = name.lastIndexOf(".");
        // Using index > 0 keeps leading-dot names such as ".nomedia" whole.
        if (index > 0)
            name = name.substring(0, index);
        return name;
    }

    public String getMimeType() {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension());
    }

    public InputStream openInputStream2() throws FileNotFoundException {
        a_2 file = getDocumentFile();
        if (file == null)
            throw new FileNotFoundException();
        return getContext().getContentResolver().openInputStream(file.a());
    }

    public OutputStream openOutputStream2() throws FileNotFoundException {
        a_2 file = getDocumentFile();
        if (file == null)
            throw new FileNotFoundException();
        return getContext().getContentResolver().openOutputStream(file.a());
    }

    public String getName() {
        a_2 file = getDocumentFile();
        return (file != null) ? file.b() : null;
    }

    public boolean isDirectory() throws FileNotFoundException {
        a_2 file = getDocumentFile();
        if (file == null)
            throw new FileNotFoundException();
        return file.c();
    }

    public Uri getUri() {
        a_2 file = getDocumentFile();
        return (file != null) ? file.a() : null;
    }
}
