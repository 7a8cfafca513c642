/*
 * Wraps a location given either as a content URI string or a plain file path, plus an optional
 * child name, and resolves it afresh to a DocumentFile on every call. getDocumentFile picks the
 * branch: a content URI goes through fromTreeUri and, when a name is set, a findFile lookup in
 * that tree, while a plain path becomes a file-backed DocumentFile. Most public methods return
 * false, 0 or null when resolution fails, while the stream openers and isDirectory throw
 * FileNotFoundException instead. Streams are opened through the ContentResolver of the context
 * that MyApplication supplies.
 */
package com.valrorel.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.valrorel.downloaderlib.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageFile {
    private final String path;
    /**
     * Child name inside path; when empty, path itself is the target. It is also the only source of
     * the extension behind getMimeType.
     */
    private String name;

    public StorageFile(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public boolean canWrite() {
        DocumentFile file = getDocumentFile();
        return (file != null && file.canWrite());
    }

    public long getLength() {
        DocumentFile file = getDocumentFile();
        return file != null ? file.length() : 0;
    }

    private Context getContext() {
        return MyApplication.getAppContext();
    }

    /**
     * Creates the named child in a content-URI tree. When a MIME type is known for the name's
     * extension, the extension is stripped and carried by the type instead, e.g. "clip.mp4" is
     * passed as "clip" with video/mp4; with no known type the full name is passed.
     */
    public boolean create() {
        String type = getMimeType();
        boolean result = false;

        DocumentFile file;
        if (isContentUri())
            file = fromTreeUri(getContext(), Uri.parse(path));
        else {
            DocumentFile.fromFile(new File(path));
            file = null;
        }
        if (file != null) {
            file = file.createFile(type, (type == null) ? name : stripExtension(name));
            // For a plain path, file stays null, so only a content URI can return true. A refused
            // creation also returns null.
            result = file != null && file.getUri() != null;
        }
        return result;
    }

    /**
     * Creates only when the target is not writable, so false comes back both when it was already
     * writable and when creation failed; the result alone does not tell whether the file exists.
     */
    public boolean createIfMissing() {
        return !canWrite() && create();
    }

    public boolean canRead() {
        DocumentFile file = getDocumentFile();
        return (file != null && file.canRead());
    }

    public boolean renameTo(String displayName) {
        DocumentFile file = getDocumentFile();
        return (file != null && file.renameTo(displayName));
    }

    /**
     * Resolution runs on every call with no caching, so each method sees current storage. In the
     * tree branch findFile returns null when no child has that name, which callers report as
     * missing.
     */
    private DocumentFile getDocumentFile() {
        DocumentFile file;
        if (isContentUri()) {
            file = fromTreeUri(getContext(), Uri.parse(path));
            if (file != null)
                return TextUtils.isEmpty(name) ? file : file.findFile(name);
            else return null;
        } else {
            if (TextUtils.isEmpty(name))
                file = DocumentFile.fromFile(new File(path));
            else
                file = DocumentFile.fromFile(new File(path, name));
        }
        return file;
    }

    private boolean isContentUri() {
        return !TextUtils.isEmpty(path) && path.startsWith("content://");
    }

    /**
     * Takes the text after the last dot, or "" when there is no dot or the dot is last: "a.tar.gz"
     * gives "gz", "a." gives "", ".hidden" gives "hidden".
     */
    private String getExtension() {
        String extension = "";
        if (!TextUtils.isEmpty(name)) {
            int index = name.lastIndexOf(".");
            if (index != -1 && index < name.length() - 1)
                extension = name.substring(index + 1);
        }
        return extension;
    }

    /**
     * The index must be above 0, so ".env" stays ".env" while "clip.mp4" becomes "clip".
     */
    private String stripExtension(String name) {
        int index = name.lastIndexOf(".");
        if (index > 0)
            name = name.substring(0, index);
        return name;
    }

    /**
     * Null when the extension is empty or unknown; create relies on that null to keep the full
     * name.
     */
    public String getMimeType() {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension());
    }

    public InputStream openInputStream() throws FileNotFoundException {
        DocumentFile file = getDocumentFile();
        if (file == null)
            throw new FileNotFoundException();
        return getContext().getContentResolver().openInputStream(file.getUri());
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        return openOutputStream(false);
    }

    /**
     * "w" writes from the first byte without truncating; append adds after the bytes on disk.
     */
    public OutputStream openOutputStream(boolean append) throws FileNotFoundException {
        DocumentFile file = getDocumentFile();
        if (file == null)
            throw new FileNotFoundException();
        return getContext().getContentResolver().openOutputStream(file.getUri(), append ? "wa" : "w");
    }

    public boolean delete() {
        DocumentFile file = getDocumentFile();
        return (file != null && file.delete());
    }

    /**
     * DocumentFile.fromTreeUri (support 28.0.0) always opens the tree's root, so a folder's
     * document URI under a tree is first made a tree of its own.
     */
    public static DocumentFile fromTreeUri(Context context, Uri uri) {
        // A tree URI has two path segments, tree and its id; more means a document under a tree,
        // e.g. tree/X/document/Y has four, so it is rebuilt as a tree rooted at document Y.
        if (uri.getPathSegments().size() > 2)
            uri = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), DocumentsContract.getDocumentId(uri));
        return DocumentFile.fromTreeUri(context, uri);
    }

    public String getName() {
        DocumentFile file = getDocumentFile();
        return (file != null) ? file.getName() : null;
    }

    /**
     * Throws rather than returning false, so callers can tell a missing entry from an entry that
     * is a plain file.
     */
    public boolean isDirectory() throws FileNotFoundException {
        DocumentFile file = getDocumentFile();
        if (file == null)
            throw new FileNotFoundException();
        return file.isDirectory();
    }

    public Uri getUri() {
        DocumentFile file = getDocumentFile();
        return (file != null) ? file.getUri() : null;
    }
}
