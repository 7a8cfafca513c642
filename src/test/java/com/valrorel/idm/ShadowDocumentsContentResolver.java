package com.valrorel.idm;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part: Robolectric hands providers the pre-O query form, which a DocumentsProvider
 * refuses; a device passes the Bundle form.
 */
@Implements(ContentResolver.class)
public class ShadowDocumentsContentResolver extends ShadowContentResolver {

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                           CancellationSignal signal) {
        ContentProvider provider = getProvider(uri);
        if (provider instanceof DocumentsProvider) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), signal);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder, signal);
    }
}
