/*
 * Exercises MainActivity end to end under Robolectric. It covers the list screen at start, the
 * add-URL dialog, the browser fragment with its location box, history suggestions, refresh and
 * back handling, JavaScript dialogs, grabbing media seen in loaded pages, page downloads, HLS
 * playlists, and the remove-ads purchase flow. A TestServer serves byte bodies at paths, and put()
 * returns their URLs for the browser and downloads to fetch. TestHost.runDownload returns the
 * finished item, after which the file in the download folder is compared byte for byte. Each test
 * arranges its data before calling launch(), and tearDown stops the server and clears the purchase
 * flag so that tests stay independent.
 */
package com.valrorel.idm;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.downloaderlib.ParcelableDownloadItem;
import com.valrorel.fragments.BrowserFragment;
import com.valrorel.model.GrabItem;
import com.valrorel.services.DownloadService;
import com.valrorel.stubs.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * A fresh server is created for each test and stopped in tearDown.
     */
    private TestServer server;
    private File folder;
    /**
     * Set by launch(); browser(), browserShown() and webView() all need it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        folder = TestHost.downloadFolder();
    }

    @After
    public void tearDown() {
        server.stop();
        // The purchase flag is set through a static call, so it is cleared after every test.
        // Otherwise the purchase made at the end of removingAdsEndsUnpaidAndKeepsTheAds would
        // leave ads removed for later tests.
        BillingClient.setPurchasedForTest("remove_ads", false);
    }

    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        TestHost.idle(100);
    }

    private BrowserFragment browser() {
        // The browser is a fragment tagged "browser" that is hidden and shown rather than removed,
        // so it can still be found after it closes.
        return (BrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("browser");
    }

    private boolean browserShown() {
        // Idles first so that pending fragment transactions commit before isHidden is read.
        TestHost.idle(10);
        return !browser().isHidden();
    }

    private ShadowWebView webView() {
        // The shadow records loaded URLs, reloads, back calls and the registered clients. The
        // tests use these to drive the WebView without a real engine.
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void startsOnTheListWithMenuBannerAndInterruptedDownloadsPaused() {
        // The saved row keeps the item's default state. app.onCreate runs the application's
        // start-up again once the row exists, and the row is then drawn with the play icon, the
        // icon for a paused row.
        ParcelableDownloadItem running = new ParcelableDownloadItem(new String[]{"http://a/1"}, folder.getPath(), "http://a/1");
        running.fileName = "left.bin";
        new DownloadDatabase(app).saveDownload(running);
        app.onCreate();
        launch();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("IDM", toolbar.getTitle());
        // The menu items are read only after another idle, once the toolbar's menu has been built.
        TestHost.idle(100);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_add_url).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_ads).isVisible());
        assertFalse(browserShown());

        // The purchase banner is hidden at first and appears only after 2,000 ms of idling. Its
        // close button hides it again once a further 1,000 ms have passed.
        assertEquals(View.GONE, activity.findViewById(R.id.purchase_LL).getVisibility());
        TestHost.idle(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_LL).getVisibility());
        activity.findViewById(R.id.close_purchase).performClick();
        TestHost.idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.purchase_LL).getVisibility());

        ListView list = activity.findViewById(R.id.download_list);
        shadowOf(list).populateItems();
        // The interrupted download is the only row in the list.
        assertEquals(1, list.getCount());
        ImageView icon = list.getChildAt(0).findViewById(R.id.pause_resume);
        assertEquals(R.mipmap.ic_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addUrlOpensALinkInTheBrowserAndIgnoresAnEmptyOne() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_add_url);
        // Confirming with nothing typed leaves the browser hidden.
        TestHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(browserShown());

        shadowOf(activity).clickMenuItem(R.id.menu_add_url);
        // The dialog's field is found by its class in the dialog's view tree, not by an id.
        EditText field = TestHost.find(TestHost.latestDialog().getWindow().getDecorView(), EditText.class);
        // Only the URL inside the text is loaded; the words around it are dropped.
        field.setText("look at http://example.com/page");
        TestHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(browserShown());
        assertEquals("http://example.com/page", webView().getLastLoadedUrl());
    }

    @Test
    public void browserLoadsSearchesKeepsHistoryAndGoesBack() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.browse);
        assertTrue(browserShown());

        AutoCompleteTextView location = activity.findViewById(R.id.locationBox);
        location.setText("example.com/a");
        location.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/a", webView().getLastLoadedUrl());
        // Text with spaces is treated as a search, with its spaces encoded as %20 in the q
        // parameter.
        location.setText("cats and dogs");
        location.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.google.com/search?q=cats%20and%20dogs", webView().getLastLoadedUrl());
        // Another keyboard action comes with no key event, and loads nothing.
        location.setText("example.com/b");
        location.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://www.google.com/search?q=cats%20and%20dogs", webView().getLastLoadedUrl());

        WebView view = activity.findViewById(R.id.webView);
        // A page start writes its URL into the location box and records its host in history.
        // Typing part of the host later suggests that host alone, not the full URL.
        webView().getWebViewClient().onPageStarted(view, "http://media.example.org/x", null);
        assertEquals("http://media.example.org/x", location.getText().toString());
        location.setText("example");
        // The suggestions arrive asynchronously, so the adapter's count is polled.
        TestHost.waitFor("suggestions", () -> location.getAdapter().getCount() == 1);
        assertEquals("media.example.org", location.getAdapter().getItem(0));
        // The suggestion row is built straight from the adapter. Its delete button removes the
        // entry from both the adapter and the database's search history.
        View row = location.getAdapter().getView(0, null, (android.view.ViewGroup) view.getParent());
        row.findViewById(R.id.delete).performClick();
        assertEquals(0, location.getAdapter().getCount());
        assertTrue(new DownloadDatabase(app).searchHistory("example").isEmpty());

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipelayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The swipe listener is private, so it is read by reflection and called the way a
        // pull-to-refresh would call it; it reloads the page once.
        assertEquals(1, webView().getReloadInvocations());
        // With back history, back goes back inside the WebView and the browser stays shown.
        // Without it, back hides the browser.
        webView().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView().getGoBackInvocations());
        assertTrue(browserShown());
        webView().setCanGoBack(false);
        activity.onBackPressed();
        assertFalse(browserShown());

        activity.openBrowser();
        // The close button hides a browser that openBrowser has shown.
        activity.findViewById(R.id.close).performClick();
        assertFalse(browserShown());
    }

    @Test
    public void jsDialogsFollowTheSetting() {
        launch();
        WebView view = activity.findViewById(R.id.webView);
        // The shadow records whether the result was cancelled, so a JsResult with no receiver is
        // enough here.
        JsResult alert = new JsResult(null);
        // By default the alert is reported as handled and its result is cancelled, so no dialog
        // appears.
        assertTrue(webView().getWebChromeClient().onJsAlert(view, "http://a", "hi", alert));
        assertTrue(shadowOf(alert).wasCancelled());

        // With the setting turned off, onJsConfirm returns false and leaves the result untouched,
        // which leaves the dialog to the WebView's own handling.
        TestHost.prefs().putBoolean("disable_js_prompt", false).commit();
        JsResult confirm = new JsResult(null);
        assertFalse(webView().getWebChromeClient().onJsConfirm(view, "http://a", "ok?", confirm));
        assertFalse(shadowOf(confirm).wasCancelled());
    }

    private ListView grabDialog() {
        // The floating button shows only once grabbed media exist. While it is hidden, an empty
        // ListView is returned so that polling sees a count of 0 instead of failing on a missing
        // dialog.
        View fab = activity.findViewById(R.id.fab);
        TestHost.idle(10);
        if (fab.getVisibility() != View.VISIBLE) {
            return new ListView(activity);
        }
        fab.performClick();
        return TestHost.latestDialog().findViewById(R.id.grab_list);
    }

    @Test
    public void grabbedMediaAreListedAndTheSelectedDownloadedOrShared() throws Exception {
        byte[] body = TestHost.bytes(50000, 7);
        String clip = server.put("/v/clip.mp4", body);
        launch();
        activity.openBrowser();
        WebView view = activity.findViewById(R.id.webView);
        // Of the three resources, the stylesheet is not listed, while the watch link and the .mp4
        // are, so the dialog ends up with two rows.
        webView().getWebViewClient().onLoadResource(view, "http://example.com/style.css");
        webView().getWebViewClient().onLoadResource(view, "https://www.youtube.com/watch?v=abc123&t=5");
        webView().getWebViewClient().onLoadResource(view, clip);
        // The pages' resources are checked on several threads: wait until the dialog lists both.
        TestHost.waitFor("both media in the dialog", () -> grabDialog().getCount() == 2);
        ListView grabbed = grabDialog();
        shadowOf(grabbed).populateItems();
        // The two rows may arrive in either order, so the clip's position is found by its name and
        // the watch link takes the other position.
        int clipRow = ((GrabItem) grabbed.getItemAtPosition(0)).getName().equals("clip.mp4") ? 0 : 1;
        GrabItem youtube = (GrabItem) grabbed.getItemAtPosition(1 - clipRow);
        // The watch link is listed as its v parameter plus .mp4, abc123.mp4. Its URL keeps the
        // same path and query on a different host.
        assertEquals("abc123.mp4", youtube.getName());
        assertEquals("https://www.ssyoutube.com/watch?v=abc123&t=5", youtube.getUrl());
        // A row click toggles that row's checkbox; afterwards only the clicked row is checked.
        assertTrue(shadowOf(grabbed).performItemClick(clipRow));
        shadowOf(grabbed).populateItems();
        assertTrue(((CheckBox) grabbed.getChildAt(clipRow).findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) grabbed.getChildAt(1 - clipRow).findViewById(R.id.checkBox)).isChecked());

        // The negative button shares the selected links: it starts a chooser wrapping text that is
        // exactly the clip's URL.
        TestHost.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle(10);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(clip, share.getStringExtra(Intent.EXTRA_TEXT));

        // A new dialog is opened and the clip is picked again. The positive button downloads it
        // and hides the browser, and the saved file matches the served body.
        grabbed = grabDialog();
        shadowOf(grabbed).performItemClick(clipRow);
        TestHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(browserShown());
        ParcelableDownloadItem done = TestHost.runDownload();
        assertArrayEquals(body, Files.readAllBytes(new File(folder, done.fileName).toPath()));
    }

    @Test
    public void aPageDownloadAsksThenStarts() throws Exception {
        byte[] body = TestHost.bytes(20000, 8);
        String url = server.put("/files/report.pdf", body);
        launch();
        activity.openBrowser();
        // The listener receives the URL, a user agent, no content disposition, the MIME type and
        // the length. The app asks first and starts the download only after the positive button.
        webView().getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", body.length);
        TestHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(10);

        // The file name is the last part of the URL's path.
        assertEquals("report.pdf", TestHost.runDownload().fileName);
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "report.pdf").toPath()));
    }

    @Test
    public void hlsPlaylistOffersQualitiesAndMergesTheChosenSegments() throws Exception {
        // The master lists two variants: 640x360 at low.m3u8, and 1280x720 at 720/high.m3u8, a
        // path relative to the master's folder /hls/.
        String master = server.put("/hls/show.m3u8", ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n720/high.m3u8\n").getBytes());
        // The chosen playlist's segments are named relative to its own folder.
        server.put("/hls/720/high.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                + "#EXTINF:10,\nhigh0.ts\n#EXTINF:10,\nhigh1.ts\n#EXT-X-ENDLIST\n").getBytes());
        // Segments of 30,000 and 20,000 bytes, so the merged file should be 50,000 bytes with the
        // first segment's bytes first.
        byte[] first = TestHost.bytes(30000, 9);
        byte[] second = TestHost.bytes(20000, 10);
        server.put("/hls/720/high0.ts", first);
        server.put("/hls/720/high1.ts", second);
        launch();

        // An empty name with a quality of 0 makes the app fetch the master and offer its variants
        // in a dialog, which shows asynchronously.
        activity.startDownload("", master, 0, true);
        TestHost.waitFor("the quality dialog", () -> TestHost.latestDialog() != null && TestHost.latestDialog().isShowing());
        ListView qualities = TestHost.latestDialog().findViewById(R.id.grab_list);
        shadowOf(qualities).populateItems();
        // Variants are labelled by their height: 640x360 shows as 360p at position 0, so position
        // 1 is the 720 variant.
        assertEquals("360p", ((android.widget.TextView) qualities.getChildAt(0)).getText().toString());
        shadowOf(qualities).performItemClick(1);
        // The service start is polled because the variant playlist is fetched asynchronously.
        TestHost.waitFor("the download to start", () -> shadowOf(app).peekNextStartedService() != null);

        ParcelableDownloadItem done = TestHost.runDownload();
        // The name is the master's name with .ts, and retries holds 720, the chosen height.
        assertEquals("show.ts", done.fileName);
        assertEquals(720, done.retries);
        byte[] merged = Files.readAllBytes(new File(folder, "show.ts").toPath());
        byte[] expected = new byte[first.length + second.length];
        // The expected bytes are the segments joined in playlist order.
        System.arraycopy(first, 0, expected, 0, first.length);
        System.arraycopy(second, 0, expected, first.length, second.length);
        assertArrayEquals(expected, merged);

        // A resume passes the kept quality, which is fetched without asking.
        activity.startDownload("show.ts", master, 720, true);
        // Passing the kept name and quality 720 skips the dialog. The started service gets one URL
        // per segment, two here, and its NAMED extra is false.
        TestHost.waitFor("the download to start", () -> shadowOf(app).peekNextStartedService() != null);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(2, ((ParcelableDownloadItem) again.getParcelableExtra("DOWNLOAD")).urls.length);
        assertFalse(again.getBooleanExtra("NAMED", true));
    }

    @Test
    public void removingAdsEndsUnpaidAndKeepsTheAds() {
        launch();
        // Idles until the banner has appeared, as in the start-up test.
        TestHost.idle(2000);
        // The purchase does not complete, so both the menu item and the banner's text leave the
        // ads in place; the menu item also shows a toast saying so.
        shadowOf(activity).clickMenuItem(R.id.menu_ads);
        assertEquals("Purchase not completed: ads stay", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.purchase_TV).performClick();
        assertFalse(activity.isAdRemoved());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TestHost.idle(100);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_ads).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_LL).getVisibility());

        // Once the product is marked purchased, the remove-ads item is hidden after
        // supportInvalidateOptionsMenu rebuilds the menu.
        BillingClient.setPurchasedForTest("remove_ads", true);
        activity.supportInvalidateOptionsMenu();
        TestHost.idle(100);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_ads).isVisible());
    }
}
