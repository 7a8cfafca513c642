package com.valrorel.idm;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.downloaderlib.ParcelableDownloadItem;
import com.valrorel.services.DownloadService;

import com.valrorel.stubs.LocalDocumentsProvider;
import com.valrorel.util.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the device gives the app: mounted storage, a documents provider; and fresh singletons for
 * each test's application.
 */
public class TestHost {

    public static void prepare() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test's application is a new process: no singleton of an earlier one is left.
        Field instance = Preferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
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

    // Lets the main looper run, as the app's threads post to it, until the condition holds.
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
            Thread.sleep(20);
        }
    }

    // Waits, as the list refreshes, until its first row shows the error.
    public static void waitForRowError(ListView list, String text) throws InterruptedException {
        waitFor("the error on the row", () -> {
            shadowOf(list).populateItems();
            View row = list.getChildAt(0);
            TextView error = row == null ? null : row.findViewById(R.id.error_tv);
            return error != null && error.getVisibility() == View.VISIBLE && text.equals(error.getText().toString());
        });
    }

    // An empty download folder, set as the app's, with downloads allowed without Wi-Fi.
    public static File downloadFolder() {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        folder.mkdirs();
        prefs().putString("path", folder.getPath()).putBoolean("only_wifi", false).commit();
        return folder;
    }

    public static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // A long press checks the row, which opens the action mode; then the action is tapped.
    public static void listAction(ListView list, int position, int action) {
        list.setItemChecked(position, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        assertTrue(mode.getMenu().findItem(action).isVisible());
        actions.onActionItemClicked(mode, mode.getMenu().findItem(action));
    }

    // Runs the download the app handed to DownloadService, as the system would, until the service stops.
    public static ParcelableDownloadItem runDownload() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        waitFor("the service to finish", () -> shadowOf(service).isStoppedBySelf());
        return new DownloadDatabase(service).getDownloadByUrl(((ParcelableDownloadItem) intent.getParcelableExtra("DOWNLOAD")).savedPath);
    }

    public static byte[] bytes(int length, long seed) {
        byte[] bytes = new byte[length];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }
}
