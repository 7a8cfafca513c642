/*
 * Hosts an in-app web browser whose address box either loads a URL or runs a Google search, and
 * offers host-name suggestions from a history store. It also watches every link and resource the
 * page loads for media files. Each navigation or loaded resource is handed as a CollectUrlTask to
 * a pool of worker threads, which call collectMediaUrl. Matches go into the shared mediaItems
 * list, seenUrls marks URLs already taken, and the floating button is shown through the
 * main-thread handler. Tapping that button lists the collected items in a dialog, where the user
 * picks some to download through MainActivity or to share as text. onCreate must run before
 * onViewCreated, since the view setup uses the list, map, handler, history and adapter it builds.
 */
package com.valrorel.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorel.adapter.GrabItemAdapter;
import com.valrorel.database.DownloadDatabase;
import com.valrorel.idm.AnalyticsTracker;
import com.valrorel.idm.R;
import com.valrorel.model.GrabItem;
import com.valrorel.util.Preferences;
import com.valrorel.util.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Implements TextWatcher so edits in the location box drive suggestion lookups, and
 * View.OnClickListener so one onClick serves both the floating grab button and the close button.
 */
public class BrowserFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    private AutoCompleteTextView locationBox;
    /**
     * Collected media as (file name, URL) pairs, newest first. It is wrapped as a synchronized
     * list because pool threads add to it while the dialog and navigate read or clear it on the
     * main thread.
     */
    private List<Pair<String, String>> mediaItems;
    /**
     * Set as the last step of onViewCreated; loadOrDefer reads it to decide whether webView exists
     * yet or the URL must wait in pendingUrl.
     */
    public boolean ready;
    /**
     * Holds a URL given to loadOrDefer before the view was ready; onActivityCreated loads it once
     * and then sets it back to null.
     */
    private String pendingUrl;
    private SwipeRefreshLayout refreshLayout;
    /**
     * URLs already recorded as media, so repeated loads of the same resource skip the extension
     * checks. It is cleared together with mediaItems on each top-level navigation.
     */
    private Hashtable<String, Boolean> seenUrls;
    private ExecutorService executor;
    /**
     * Created in onCreate on the main thread, so runnables that pool threads post to it change the
     * floating button on the UI thread.
     */
    private Handler handler;
    private DownloadDatabase history;
    private SuggestionAdapter suggestionAdapter;
    /**
     * The newest suggestion lookup, kept so the next keystroke can cancel it before starting
     * another.
     */
    private SuggestionTask suggestionTask;
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {
            // Pull-to-refresh is enabled only while the page is scrolled to the very top, so a
            // downward swipe in the middle of a page scrolls the page instead of reloading it.
            if (webView != null && refreshLayout != null) {
                if (webView.getScrollY() == 0)
                    refreshLayout.setEnabled(true);
                else
                    refreshLayout.setEnabled(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = findView(R.id.progressBar);
        locationBox = findView(R.id.locationBox);
        locationBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the soft keyboard's Go action, and also a hardware Enter key-down when
                // an event is supplied. The keyboard is hidden and focus cleared so the loading
                // page is visible, and returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_GO || (event != null &&
                        (event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    navigate(locationBox.getText().toString());
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(locationBox.getWindowToken(), 0);
                    locationBox.clearFocus();
                    return true;
                }
                return false;
            }
        });

        findView(R.id.fab).setOnClickListener(this);

        webView = findView(R.id.webView);
        // JavaScript, script-opened windows and DOM storage are enabled so script-driven pages run
        // and issue the resource requests that the grabber inspects.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture,
                                          Message resultMsg) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);

                // At 100 the bar is hidden; any lower value shows it again. For example, a new
                // page reporting 10 after a finished one makes the bar visible again.
                if (progress == 100)
                    progressBar.setVisibility(View.GONE);
                else if (progressBar.getVisibility() != View.VISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // With the JS prompt preference off, the result is cancelled and true is returned,
                // so the WebView shows no dialog and the page receives a cancelled answer.
                // onJsConfirm and onJsPrompt below follow the same rule.
                if (Preferences.getInstance().isJsPromptEnabled())
                    return super.onJsAlert(view, url, message, result);
                else {
                    result.cancel();
                    return true;
                }
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (Preferences.getInstance().isJsPromptEnabled())
                    return super.onJsConfirm(view, url, message, result);
                else {
                    result.cancel();
                    return true;
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (Preferences.getInstance().isJsPromptEnabled())
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                else {
                    result.cancel();
                    return true;
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // A top-level navigation starts a new page, so the previous page's items and seen
                // URLs are cleared before the target URL itself is checked.
                if (Preferences.getInstance().isGrabEnabled()) {
                    mediaItems.clear();
                    seenUrls.clear();


                    // executor is null after onDestroy(), so callbacks that arrive after teardown are
                    // dropped.
                    if (executor != null)
                        executor.submit(new CollectUrlTask(request.getUrl().toString()));
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (Preferences.getInstance().isGrabEnabled()) {
                    mediaItems.clear();
                    seenUrls.clear();
                    if (executor != null)
                        executor.submit(new CollectUrlTask(url));
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.e("request, resource", url);

                // Every subresource the page fetches passes through here. Unlike navigation it
                // does not clear the lists, so items accumulate for the current page.
                if (Preferences.getInstance().isGrabEnabled() && executor != null)
                    executor.submit(new CollectUrlTask(url));

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                locationBox.setText(url);

                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(Uri.parse(url).getHost())) {
                    history.addHistory(Uri.parse(url).getHost());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The finished URL is saved in preferences as the last visited site.
                Preferences.getInstance().setLastVisitedSite(url);

                // Stops the spinner that a pull-to-refresh started through webView.reload().
                if (refreshLayout != null && refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Log.e("request, download", url);
                // A download offered by the page becomes a one-item list named after the URL's
                // last path segment, and it is passed to MainActivity only if the user confirms
                // the dialog.
                final List<Pair<String, String>> items = new ArrayList<>();
                items.add(new Pair<>(Uri.parse(url).getLastPathSegment(), url));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Warning");
                builder.setMessage("Do you want to download " + Uri.parse(url).getLastPathSegment());

                builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        getMainActivity().startDownloads(items);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        findView(R.id.close).setOnClickListener(this);

        refreshLayout = findView(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        // Five daemon threads run the media checks, so queued checks never keep the process alive.
        // onDestroy() interrupts them with shutdownNow.
        executor = Executors.newFixedThreadPool(5, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        });

        if (webView.getViewTreeObserver() != null) {
            webView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }

        locationBox.addTextChangedListener(this);
        // suggestionAdapter, history, mediaItems, seenUrls and handler are created in onCreate.
        // This setup relies on that having run first.
        locationBox.setAdapter(suggestionAdapter);
        // Picking a suggestion has already put its text into the box, so navigate reads the chosen
        // host from there and the keyboard is then dismissed as for the Go action.
        locationBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                navigate(locationBox.getText().toString());
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(locationBox.getWindowToken(), 0);
                locationBox.clearFocus();
            }
        });

        ready = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is synchronized because pool threads and the main thread share it. seenUrls is
        // a Hashtable, whose methods are synchronized, for the same reason.
        mediaItems = Collections.synchronizedList(new ArrayList<Pair<String, String>>());
        seenUrls = new Hashtable<>();
        handler = new Handler();
        history = new DownloadDatabase(getActivity());
        suggestionAdapter = new SuggestionAdapter(getActivity(), R.layout.simple_dropdown_item);
    }

    public void navigate(String keyword) {

        if (TextUtils.isEmpty(keyword))
            return;

        mediaItems.clear();

        // The regex matches a single backslash, so every backslash is removed. For example,
        // "example.com\/page" becomes "example.com/page".
        keyword = keyword.replaceAll("\\\\", "");

        if (Utils.isValidWebUrl(keyword)) {

            if (Uri.parse(keyword).getScheme() != null) {
                if (webView != null)
                    webView.loadUrl(keyword);
            } else {
                if (webView != null)
                    webView.loadUrl("http://" + keyword);
            }
        } else {
            if (webView != null)
                webView.loadUrl("https://www.google.com/search?q=" + Uri.encode(keyword));

            // Analytics errors are caught and printed, so a tracking failure never stops the
            // search that was already started.
            try {
                Tracker tracker = AnalyticsTracker.getTracker(getActivity());
                tracker.setScreenName("OnCreate IDM google search");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    // Loads a URL that was requested before the view was ready
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!TextUtils.isEmpty(pendingUrl)) {
            navigate(pendingUrl);
            pendingUrl = null;
        }
    }


    /**
     * Entry point for callers outside the fragment. Until onViewCreated has finished, the URL is
     * stored instead of loaded, and onActivityCreated picks it up afterwards.
     */
    public void loadOrDefer(String url) {
        if (ready) {
            navigate(url);
        } else {
            pendingUrl = url;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each non-empty edit cancels the previous lookup and starts a new one; a cancelled
        // AsyncTask does not reach onPostExecute, so an older lookup does not overwrite the list.
        // An emptied box clears the dropdown directly.
        final String keyword = s.toString();
        if (keyword.length() > 0) {
            if (suggestionTask != null)
                suggestionTask.cancel(true);
            suggestionTask = new SuggestionTask();
            suggestionTask.execute(keyword);
        } else {
            suggestionAdapter.clear();
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on a pool thread for each navigated or loaded URL, and only while grabbing is enabled
     * and the URL is unseen. A last path segment with a listed extension adds (segment, URL). A
     * YouTube watch URL instead adds (video id + ".mp4", rewritten URL). In both cases the button
     * is shown if needed, and when the list is empty the button is hidden.
     */
    private void collectMediaUrl(String url) {

        if (Preferences.getInstance().isGrabEnabled() && !seenUrls.containsKey(url)) {
            final Uri uri = Uri.parse(url);
            Log.e("url path", uri.getPath() + " ---->   " + uri.getLastPathSegment());

            // The extension test is case-sensitive, so "clip.mp4" matches while "clip.MP4" does
            // not. Query strings are not part of the path segment, so "clip.mp4?t=1" still
            // matches.
            if (uri.getLastPathSegment() != null &&
                    (uri.getLastPathSegment().endsWith(".mp3") || uri.getLastPathSegment().endsWith(".wav") || uri.getLastPathSegment().endsWith(".ogg") || uri.getLastPathSegment().endsWith(".aac") || uri.getLastPathSegment().endsWith(".m4a") || uri.getLastPathSegment().endsWith(".wma") ||
                            uri.getLastPathSegment().endsWith(".mp4") || uri.getLastPathSegment().endsWith(".mkv") || uri.getLastPathSegment().endsWith(".avi") || uri.getLastPathSegment().endsWith(".webm") || uri.getLastPathSegment().endsWith(".flv") || uri.getLastPathSegment().endsWith(".3gp") || uri.getLastPathSegment().endsWith(".m3u8") || uri.getLastPathSegment().endsWith(".pdf"))
                    ) {

                Pair<String, String> pair;

                if (uri.getLastPathSegment() != null) {
                    pair = new Pair<>(uri.getLastPathSegment(), url);
                    boolean added;
                    // Checked and added in one step, as the pool threads grab at once.
                    synchronized (mediaItems) {
                        added = !mediaItems.contains(pair);
                        if (added)
                            mediaItems.add(0, pair);
                    }
                    if (added) {
                        // A URL is marked seen only when its pair was new. A URL whose pair was
                        // already present stays unmarked, so it is checked again later but never
                        // produces a duplicate.
                        seenUrls.put(url, true);

                        // Only the visibility change is posted to the main-thread handler, because
                        // views must be changed on the UI thread.
                        if (findView(R.id.fab).getVisibility() != View.VISIBLE)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findView(R.id.fab).setVisibility(View.VISIBLE);
                                }
                            });
                    }
                }
            } else if (uri.getHost() != null && uri.getHost().contains("youtu") && url.contains("v=") && url.contains("watch?")) {
                String downloadUrl = url.replace("youtu", "ssyoutu");
                Pair<String, String> pair;
                String videoId = uri.toString().substring(uri.toString().indexOf("v=") + 2);
                if (videoId.contains("&"))
                    videoId = videoId.substring(0, videoId.indexOf("&"));
                pair = new Pair<>(videoId + ".mp4", downloadUrl);
                synchronized (mediaItems) {
                    if (!mediaItems.contains(pair)) {
                        mediaItems.add(0, pair);
                    }
                }
                // Unlike the extension branch, the URL is marked seen even when an equal pair was
                // already in the list.
                seenUrls.put(url, true);
                Log.e("youtube", downloadUrl);

                if (findView(R.id.fab).getVisibility() != View.VISIBLE)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            findView(R.id.fab).setVisibility(View.VISIBLE);
                        }
                    });
            }

            // Hides the button when nothing has been collected, for example after a navigation
            // cleared the list. The check only runs for unseen URLs while grabbing is enabled.
            if (mediaItems.size() == 0 && findView(R.id.fab).getVisibility() == View.VISIBLE)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        findView(R.id.fab).setVisibility(View.GONE);
                    }
                });

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab)
            showDownloadDialog();
        else if (v.getId() == R.id.close)
            getMainActivity().showFirstPage();
    }

    @Override
    public boolean handleBackPressed() {
        // Back first walks the page history. false is returned once no earlier page exists, or
        // after onDestroy has nulled webView, so the activity then handles back itself.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    /**
     * Copies the collected pairs into a GrabItemAdapter, where tapping a row toggles its
     * selection. Download passes all selected pairs to MainActivity. If exactly one is selected
     * and its URL contains "ssyoutu", that URL is loaded in the browser instead. Share sends the
     * selected URLs as newline-separated text through a chooser. With nothing selected, neither
     * button does anything.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.custom_grab_layout, null, false);
        ListView grabList = rootView.findViewById(R.id.grab_list);
        final GrabItemAdapter adapter = new GrabItemAdapter(getActivity());
        // The list stays locked while it is copied, so a pool thread cannot insert at index 0
        // mid-loop and shift the indices being read.
        synchronized (mediaItems) {
            for (int i = 0; i < mediaItems.size(); i++) {
                if (mediaItems.get(i) != null) {
                    GrabItem item = new GrabItem(mediaItems.get(i).first, mediaItems.get(i).second, "");
                    adapter.add(item);
                }
            }
        }

        grabList.setAdapter(adapter);
        grabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping flips the row's selected flag and redraws the list so the new state
                // shows; the buttons below read these flags.
                adapter.getItem(position).selected = !adapter.getItem(position).selected;
                adapter.notifyDataSetChanged();
            }
        });
        builder.setView(rootView);

        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                List<Pair<String, String>> downloadItems = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).selected) {
                        downloadItems.add(new Pair<String, String>(adapter.getItem(i).getName(), adapter.getItem(i).getUrl()));
                    }
                }

                if (downloadItems.size() > 0) {
                    // A single selected rewritten YouTube URL is opened as a page instead of being
                    // queued. Two or more selected items, even rewritten ones, all go to
                    // startDownloads.
                    if (downloadItems.size() == 1 && downloadItems.get(0).second.contains("ssyoutu")) {
                        navigate(downloadItems.get(0).second);
                    } else if (downloadItems.size() > 0)
                        getMainActivity().startDownloads(downloadItems);
                }
            }
        });

        builder.setNegativeButton("Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> selected = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).selected) {
                        selected.add(adapter.getItem(i).getUrl());
                    }
                }

                if (selected.size() > 0) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String shareBody = joinLines(selected);
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(intent, "Share"));
                }
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Joins items with a newline between them and none at the end. For example, ["a","b","c"]
     * gives "a\nb\nc", a single item comes back unchanged, and an empty list gives "".
     */
    private String joinLines(List<String> items) {
        String result = "";
        for (int i = 0; i < items.size(); i++) {
            if (i > 0)
                result += "\n";

            result += items.get(i);
        }

        return result;
    }

    // Releases the web view and stops the grab workers
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are nulled so the null checks in the web callbacks, onPause() and onResume() skip work
        // from here on. shutdownNow interrupts running checks and drops queued ones.
        webView.onPause();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        executor.shutdownNow();
        executor = null;
    }

    // Pauses the web view
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null)
            webView.onPause();
    }

    // Resumes the web view
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null)
            webView.onResume();
    }

    /**
     * Carries one URL to a pool thread. run only calls collectMediaUrl, so every check shares
     * mediaItems and seenUrls with the main thread.
     */
    private class CollectUrlTask implements Runnable {
        private final String url;

        public CollectUrlTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            collectMediaUrl(url);
        }
    }

    /**
     * Searches history on a background thread using only the first parameter, the typed keyword.
     * The results then replace the adapter's contents on the main thread in onPostExecute.
     */
    private class SuggestionTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected List<String> doInBackground(String... params) {
            return loadSuggestions(params);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            showSuggestions(result);
        }

        protected List<String> loadSuggestions(String... params) {
            return history.searchHistory(params[0]);
        }

        protected void showSuggestions(List<String> list) {
            super.onPostExecute(list);
            suggestionAdapter.clear();
            suggestionAdapter.addAll(list);
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter for the location box dropdown whose contents are set only by SuggestionTask. Each
     * row has a delete button that removes that host from history and from the list.
     */
    private class SuggestionAdapter extends ArrayAdapter<String> implements Filterable {
        private final int layoutRes;

        public SuggestionAdapter(Context context, int layoutRes) {
            super(context, layoutRes);
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SuggestionViewHolder holder;

            // Rows are inflated once and their label and delete button are cached in a holder on
            // the view tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
                holder = new SuggestionViewHolder();
                holder.label = convertView.findViewById(android.R.id.text1);
                holder.deleteButton = convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (SuggestionViewHolder) convertView.getTag();
            }

            holder.label.setText(getItem(position));
            // The listener is set again on every bind because a recycled row may now show a
            // different position. Tapping delete removes the host from the database and from the
            // adapter, then redraws.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    history.deleteHistory(getItem(position));
                    remove(getItem(position));
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // The filter returns empty results and only notifies. AutoCompleteTextView therefore
            // shows the list exactly as SuggestionTask filled it, instead of filtering the history
            // matches a second time.
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    return new FilterResults();
                }
            };
        }

        class SuggestionViewHolder {
            TextView label;
            ImageView deleteButton;
        }
    }
}
