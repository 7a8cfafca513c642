/*
 * Stacks the download list and the browser in one container and changes only which of the two is
 * visible. Requested links are checked against the network rules, turned into
 * ParcelableDownloadItem objects and passed by intent to DownloadService. Playlist links go
 * through MediaGrabber first, and its callback builds and sends the item. A back press goes first
 * to the visible fragment, then moves from the browser to the list, and only then leaves the
 * activity. Ad removal is a purchase state read from BillingClient.
 */
package com.valrorel.idm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.widget.Toast;

import com.valrorel.callback.DownloadListener2;
import com.valrorel.downloaderlib.ParcelableDownloadItem;
import com.valrorel.fragments.BaseFragment;
import com.valrorel.fragments.BrowserFragment;
import com.valrorel.fragments.DownloadListFragment;
import com.valrorel.services.DownloadService;
import com.valrorel.stubs.BillingClient;
import com.valrorel.util.MediaGrabber;
import com.valrorel.util.Preferences;
import com.valrorel.util.Utils;

import java.util.List;

/**
 * Hosts the download list (the first page) and the browser, and hands downloads to
 * DownloadService.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The same product key is used both to buy and to check the ad-removal purchase.
     */
    private static final String AD_REMOVAL = "remove_ads";

    private DownloadListFragment downloadListFragment;
    private BrowserFragment browserFragment;
    private final BillingClient billing = new BillingClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On a first launch both fragments are added with the browser hidden. After recreation the
        // fragment manager has restored them, so they are looked up by tag rather than created a
        // second time.
        if (savedInstanceState == null) {
            downloadListFragment = new DownloadListFragment();
            browserFragment = new BrowserFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, downloadListFragment, "list")
                    .add(R.id.container, browserFragment, "browser")
                    .hide(browserFragment)
                    .commit();
        } else {
            downloadListFragment = (DownloadListFragment) getSupportFragmentManager().findFragmentByTag("list");
            browserFragment = (BrowserFragment) getSupportFragmentManager().findFragmentByTag("browser");
        }
    }

    private void showPage(Fragment shown, Fragment hidden) {
        // Both fragments stay attached and only their visibility changes, so neither is rebuilt
        // when the pages switch.
        getSupportFragmentManager().beginTransaction().hide(hidden).show(shown).commit();
    }

    public void showFirstPage() {
        showPage(downloadListFragment, browserFragment);
    }

    public void openBrowser() {
        showPage(browserFragment, downloadListFragment);
    }

    public void openBrowser(String url) {
        openBrowser();
        browserFragment.loadOrDefer(url);
    }

    @Override
    public void onBackPressed() {
        // Exactly one of the two pages is visible, so the browser's hidden flag tells which one
        // the back press belongs to.
        BaseFragment shown = browserFragment.isHidden() ? downloadListFragment : browserFragment;
        // The visible fragment gets the first chance to consume the press; the activity acts only
        // if it declines.
        if (shown.handleBackPressed()) {
            return;
        }
        if (shown == browserFragment) {
            showFirstPage();
        } else {
            super.onBackPressed();
        }
    }

    // (name, url) pairs from the browser.
    public void startDownloads(List<Pair<String, String>> items) {
        // The network check runs once for the whole batch; if it fails, nothing is sent and the
        // page does not change.
        if (!canDownload()) {
            return;
        }
        for (Pair<String, String> item : items) {
            // Every browser link is sent with quality 0 and named true; the engine test passes
            // empty names and still gets the server's file name.
            download(item.first, item.second, 0, true);
        }
        // A batch brings the list page back to the front only when this preference is on.
        if (Preferences.getInstance().isShowDownloadList()) {
            showFirstPage();
        }
    }

    public void startDownload(String name, String url, int quality, boolean named) {
        if (canDownload()) {
            download(name, url, quality, named);
        }
    }

    /**
     * A .m3u8 playlist becomes one download of its segments named by MediaGrabber, saved under the
     * playlist url with the quality kept for a resume; any other link is one download, named by the
     * server when named is true.
     */
    private void download(String name, String url, int quality, boolean named) {
        if (Utils.classifyStreamUrl(url) == 4) {
            // The item is sent only from onStart; onError shows a toast and nothing is queued.
            new MediaGrabber(this, url, new DownloadListener2() {
                @Override
                public void onStart(String title, String fileName, List<String> urls, int totalSize, boolean isNamed) {
                    // The third constructor argument becomes savedPath, the value rows are matched
                    // on, so starting the same link again reuses its row.
                    ParcelableDownloadItem item = new ParcelableDownloadItem(urls.toArray(new String[0]), Preferences.getInstance().getPath(), fileName);
                    item.fileName = title;
                    // totalSize is stored in the retries field, which the database saves and reads
                    // back; the database test round-trips 720 this way.
                    item.retries = totalSize;
                    sendToService(item, isNamed);
                }

                @Override
                public void onError(int errorCode, String error) {
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }, quality).grab();
        } else {
            // A plain link is its own one-element url list and its own savedPath.
            ParcelableDownloadItem item = new ParcelableDownloadItem(new String[]{url}, Preferences.getInstance().getPath(), url);
            item.fileName = name;
            sendToService(item, named);
        }
    }

    /**
     * DOWNLOAD and NAMED are the extra keys DownloadService reads; startService creates the
     * service if it is not already running.
     */
    private void sendToService(ParcelableDownloadItem item, boolean named) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("DOWNLOAD", item);
        intent.putExtra("NAMED", named);
        startService(intent);
    }

    /**
     * Reachability is checked before the Wi-Fi-only rule, so at most one reason is shown, and the
     * result is true only when no reason was set.
     */
    private boolean canDownload() {
        String reason = null;
        if (!Utils.isNetworkAvailable()) {
            reason = "No network connection";
        } else if (Preferences.getInstance().isOnlyWifi() && !Utils.isWifiConnected()) {
            reason = "Downloads are set to Wi-Fi only";
        }
        if (reason != null) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
        return reason == null;
    }

    /**
     * A failed purchase only shows a toast; the options menu is invalidated whichever way the
     * purchase ends.
     */
    public void purchaseAdRemoval() {
        if (!billing.purchase(this, AD_REMOVAL)) {
            Toast.makeText(this, "Purchase not completed: ads stay", Toast.LENGTH_LONG).show();
        }
        supportInvalidateOptionsMenu();
    }

    public boolean isAdRemoved() {
        return billing.isPurchased(AD_REMOVAL);
    }
}
