package com.valrorel.idm;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;

import com.valrorel.stubs.LocalDocumentsProvider;
import com.valrorel.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device gives the app: mounted storage, a documents provider; and a fresh Preferences
 * singleton for each test's application.
 */
public class TestHost {

    public static void prepare() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field instance = Preferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static LocalDocumentsProvider registerDocumentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info).get();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
