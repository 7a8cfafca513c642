/*
 * Checks that each setting changes the app's behaviour. setUp opens SettingsActivity from
 * MainActivity's menu, and the tests tap preferences and then act on the main activity, which
 * stays created, to see each value take effect. Two folder choosers are driven by hand:
 * DirectoryChooser over the file system, and DirectoryChooser21 over a document tree from a
 * registered LocalDocumentsProvider. Each chooser is built from the intent that settings started,
 * and its result intent is handed back to settings with receiveResult. Downloads come from a
 * TestServer and finish through TestHost.runDownload, so the files in the chosen folder can be
 * compared byte for byte.
 */
package com.valrorel.idm;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorel.filebrowser.DirectoryChooser;
import com.valrorel.filebrowser.DirectoryChooser21;
import com.valrorel.model.FileEntry;
import com.valrorel.services.DownloadService;
import com.valrorel.stubs.LocalDocumentsProvider;
import com.valrorel.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private TestServer server;
    /**
     * Stays created behind settings, so downloads, the browser and the list can be checked after
     * each change.
     */
    private MainActivity main;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Settings is built from the intent the menu started, so it receives exactly the extras
        // the app passes.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("deprecation")
    private Preference preference(String key) {
        return settings.findPreference(key);
    }

    @SuppressWarnings("deprecation")
    private void tap(String key) {
        // performClick acts as a user tap: it toggles a checkbox preference or starts whatever the
        // preference opens.
        preference(key).performClick(settings.getPreferenceScreen());
    }

    private void startDownload(String url) {
        // Starts a single download from one pair holding an empty name and the URL.
        main.startDownloads(Collections.singletonList(new Pair<>("", url)));
    }

    private void clickRow(Activity chooser, int position) {
        // Both choosers use the same list, create-folder, path-bar and button ids, so these
        // helpers serve either one.
        ListView list = chooser.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    private ArrayList<String> rows(Activity chooser) {
        ListView list = chooser.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is itself a TextView holding an entry's name.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private void createFolder(Activity chooser, String name) {
        chooser.findViewById(R.id.create_folder).performClick();
        ((EditText) TestHost.latestDialog().findViewById(R.id.add_url)).setText(name);
        TestHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(10);
    }

    private String pathBar(Activity chooser) {
        return ((TextView) chooser.findViewById(R.id.pathBar)).getText().toString();
    }

    @Test
    public void eachSettingTakesEffectWhereItIsRead() {
        // The defaults are grab on, 10 downloads at once, and the current download path as the
        // summary.
        assertTrue(((CheckBoxPreference) preference("grab")).isChecked());
        assertEquals("10", ((EditTextPreference) preference("downloads_count")).getText());
        assertEquals(Preferences.getInstance().getPath(), preference("path").getSummary());

        // Wi-Fi only (the default) with Wi-Fi off: nothing starts, and the user is told why.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Wi-Fi is reported as disconnected while downloads are limited to Wi-Fi, which is the
        // default, so the start is refused and a toast says why.
        String url = server.put("/a.bin", new byte[10]);
        startDownload(url);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Downloads are set to Wi-Fi only", ShadowToast.getTextOfLatestToast());
        // With Wi-Fi only turned off, the next start reaches DownloadService. With
        // show_download_list turned off, the browser stays shown instead of giving way to the
        // list.
        tap("only_wifi");
        tap("show_download_list");
        main.openBrowser();
        startDownload(url);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TestHost.idle(10);
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("browser").isHidden());

        ((EditTextPreference) preference("downloads_count")).setText("1");
        // The count is read back from Preferences right after setText, so the change is stored
        // without leaving settings.
        assertEquals(1, Preferences.getInstance().getDownloadsCount());

        // With JS prompts no longer disabled, onJsAlert returns false and leaves the dialog to the
        // WebView.
        tap("disable_js_prompt");
        WebView view = main.findViewById(R.id.webView);
        assertFalse(shadowOf(view).getWebChromeClient().onJsAlert(view, url, "hi", new android.webkit.JsResult(null)));

        // With grab turned off, a loaded .mp4 resource is not collected, and the floating button
        // stays gone even after 500 ms of idling.
        tap("grab");
        shadowOf(view).getWebViewClient().onLoadResource(view, server.put("/clip.mp4", new byte[10]));
        TestHost.idle(500);
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void directoryChooserEntersCreatesChoosesRefusesAndCancels() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "Music").mkdirs();
        // A dot folder is created so the check below can confirm that the listing leaves it out.
        new File(storage, ".hidden").mkdirs();
        tap("path");
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(DirectoryChooser.class.getName(), request.getComponent().getClassName());
        // The chooser is started with a list of storage roots whose first entry is internal
        // storage.
        ArrayList<FileEntry> start = request.getParcelableArrayListExtra("initial.directory.list");
        assertEquals("Internal storage", start.get(0).name);

        DirectoryChooser chooser = Robolectric.buildActivity(DirectoryChooser.class, request).setup().get();
        // At the top level the path bar reads Devices. Entering internal storage shows its
        // absolute path and the row of buttons.
        assertEquals("Devices", pathBar(chooser));
        assertEquals("Internal storage", rows(chooser).get(0));
        clickRow(chooser, 0);
        assertEquals(storage.getAbsolutePath(), pathBar(chooser));
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.btn_layout).getVisibility());
        assertTrue(rows(chooser).contains("Music"));
        assertFalse(rows(chooser).contains(".hidden"));
        // Entering Music and then pressing back returns to the parent folder instead of closing
        // the chooser.
        clickRow(chooser, rows(chooser).indexOf("Music"));
        chooser.onBackPressed();
        assertEquals(storage.getAbsolutePath(), pathBar(chooser));

        // Films is created and entered, so choosing picks Films. The result reaches settings,
        // which stores the path and shows it as the summary.
        createFolder(chooser, "Films");
        File films = new File(storage, "Films");
        assertTrue(films.isDirectory());
        assertEquals(films.getAbsolutePath(), pathBar(chooser));
        chooser.findViewById(R.id.choose).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(films.getAbsolutePath(), Preferences.getInstance().getPath());
        assertEquals(films.getAbsolutePath(), preference("path").getSummary());

        DirectoryChooser second = Robolectric.buildActivity(DirectoryChooser.class, request).setup().get();
        clickRow(second, 0);
        clickRow(second, rows(second).indexOf("Music"));
        // The folder is deleted after being entered, so choosing it fails the write check: a toast
        // shows and the chooser stays open. Cancel then finishes it with RESULT_CANCELED.
        new File(storage, "Music").delete();
        second.findViewById(R.id.choose).performClick();
        assertEquals("Cannot write into this directory, permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
        second.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertTrue(second.isFinishing());

        // Started without a starting list, it offers internal storage.
        assertEquals(Collections.singletonList("Internal storage"), rows(Robolectric.setupActivity(DirectoryChooser.class)));
    }

    @Test
    public void documentTreeChooserPicksAFolderThatDownloadsGoInto() throws Exception {
        // getFile returns the local file behind a document id such as root/Movies, so folders can
        // be created and checked directly.
        LocalDocumentsProvider provider = TestHost.registerDocumentsProvider();
        provider.getFile("root/Movies").mkdirs();
        tap("document_tree");
        Intent openTree = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, openTree.getAction());
        // The granted result is a tree URI for the root document.
        Intent granted = new Intent().setData(DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "root"));
        shadowOf(settings).receiveResult(openTree, Activity.RESULT_OK, granted);
        // Once the tree is granted, settings opens DirectoryChooser21 on it.
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(DirectoryChooser21.class.getName(), request.getComponent().getClassName());

        DirectoryChooser21 chooser = Robolectric.buildActivity(DirectoryChooser21.class, request).setup().get();
        // The chooser first lists the tree's root document. Each click enters a folder, so two
        // clicks reach Movies.
        assertEquals(Collections.singletonList("root"), rows(chooser));
        clickRow(chooser, 0);
        assertEquals(Collections.singletonList("Movies"), rows(chooser));
        clickRow(chooser, 0);
        createFolder(chooser, "Clips");
        assertTrue(provider.getFile("root/Movies/Clips").isDirectory());
        // The path bar ends with the document id encoded by Uri.encode, so its slashes appear as
        // %2F.
        assertTrue(pathBar(chooser).endsWith(Uri.encode("root/Movies/Clips")));
        chooser.onBackPressed();
        assertEquals(Collections.singletonList("Clips"), rows(chooser));
        clickRow(chooser, 0);
        chooser.findViewById(R.id.choose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Choosing leaves the folder empty, so the write check leaves no file behind.
        assertEquals(0, provider.getFile("root/Movies/Clips").list().length);
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        // A body of 1,500,000 bytes.
        byte[] body = TestHost.bytes(1500000, 11);
        String url = server.put("/clip.mp4", body);
        // Wi-Fi only is switched off directly in the preferences so that this download is not held
        // back.
        TestHost.prefs().putBoolean("only_wifi", false).commit();
        startDownload(url);
        TestHost.runDownload();
        // The download is written into the chosen document folder.
        assertArrayEquals(body, Files.readAllBytes(provider.getFile("root/Movies/Clips/clip.mp4").toPath()));

        ListView list = main.findViewById(R.id.download_list);
        // The row appears asynchronously, so the list's count is polled.
        TestHost.waitFor("the row", () -> list.getCount() == 1);
        shadowOf(list).populateItems();
        // Rename and delete act on the document, not just the row: the renamed document holds the
        // same bytes, and deleting the row removes the document.
        TestHost.listAction(list, 0, R.id.rename_file);
        ((EditText) TestHost.latestDialog().findViewById(R.id.rename_et)).setText("renamed.mp4");
        TestHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(10);
        assertArrayEquals(body, Files.readAllBytes(provider.getFile("root/Movies/Clips/renamed.mp4").toPath()));
        TestHost.waitFor("the new name", () -> {
            shadowOf(list).populateItems();
            return "renamed.mp4".equals(((TextView) list.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        });
        TestHost.listAction(list, 0, R.id.delete);
        TestHost.waitFor("the file to go", () -> !provider.getFile("root/Movies/Clips/renamed.mp4").exists());

        // A folder that can't be written into any more is refused.
        provider.getFile("root/Gone").mkdirs();
        DirectoryChooser21 second = Robolectric.buildActivity(DirectoryChooser21.class, request).setup().get();
        clickRow(second, 0);
        clickRow(second, rows(second).indexOf("Gone"));
        // Deleted after being entered, so choosing it fails exactly as in the file-system case.
        provider.getFile("root/Gone").delete();
        second.findViewById(R.id.choose).performClick();
        assertEquals("Cannot write into this directory, permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());

        // A download into a chosen folder that has gone since says the file can't be saved.
        TestHost.prefs().putString("path", DocumentsContract.buildDocumentUriUsingTree(granted.getData(), "root/Gone").toString()).commit();
        // The path setting now holds a document URI for the deleted folder. The download fails and
        // its row shows the save error; it is the only row, because the earlier one was deleted.
        startDownload(url);
        TestHost.runDownload();
        TestHost.waitForRowError(list, "Can not save file, no permission or invalid path!");
        assertEquals(1, list.getCount());
    }
}
