/*
 * Shows the list of downloads as a screen of the main activity and lets the user open, resume,
 * pause, rename, delete or share them. Rows come from the download database through
 * LoadCursorTask, which queries off the main thread and hands the cursor to the adapter. A new
 * load starts on resume, after a delete or rename, and whenever a ContentsChangedEvent arrives
 * through EventBus. Long-pressing rows opens an action mode whose menu items depend on each
 * selected row's state column. File deletion runs in DeleteTask, while database rows are removed
 * at once on the main thread.
 */
package com.valrorel.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorel.adapter.DownloadCursorAdapter;
import com.valrorel.database.ContentsTable;
import com.valrorel.database.DownloadDatabase;
import com.valrorel.dialog.AddUrlDialog;
import com.valrorel.downloaderlib.ParcelableDownloadItem;
import com.valrorel.idm.AnalyticsTracker;
import com.valrorel.idm.R;
import com.valrorel.idm.SettingsActivity;
import com.valrorel.model.ContentsChangedEvent;
import com.valrorel.services.DownloadService;
import com.valrorel.storage.StorageFile;
import com.valrorel.util.Preferences;
import com.valrorel.util.UrlClassifier;
import com.valrorel.util.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Needs a host that getMainActivity() can return, which supplies the action bar, the browser,
 * download starts and ad-removal purchase.
 */
public class DownloadListFragment extends BaseFragment {


    private ImageView closePurchaseButton;
    private TextView purchaseText;
    /**
     * Created in onCreate and used for the list query, per-row lookups, deletes and renames.
     */
    private DownloadDatabase downloadRepository;
    /**
     * Starts with no cursor, so the list stays empty until the first LoadCursorTask delivers one.
     */
    private DownloadCursorAdapter downloadAdapter;
    private ListView downloadList;
    private Toolbar toolbar;
    /**
     * Posts the delayed purchase-banner check to the main thread.
     */
    private Handler handler;
    /**
     * Holds the most recently started load so that a newer request can cancel it before it
     * delivers.
     */
    private LoadCursorTask cursorLoadTask;
    private LinearLayout purchaseLayout;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list must be found before setupDownloadList, which attaches the adapter and
        // listeners to it.
        downloadList = findView(R.id.download_list);
        setupDownloadList();

        toolbar = findView(R.id.toolbar);
        if (toolbar != null) {
            // Only set up when the layout contains a toolbar.
            getMainActivity().setSupportActionBar(toolbar);
        }
        purchaseLayout = findView(R.id.purchase_LL);
        purchaseText = findView(R.id.purchase_TV);
        closePurchaseButton = findView(R.id.close_purchase);

        // Tapping the banner text starts the same ad-removal purchase as the menu_ads item.
        purchaseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getMainActivity().purchaseAdRemoval();
            }
        });

        // The close button only hides the banner for this view and changes no stored setting.
        closePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.slideOut(purchaseLayout);
            }
        });


        // handler is assigned only in onCreate, so that must have run before this point or
        // postDelayed throws. The banner is decided 2000 ms after the view is built.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                togglePurchaseBanner();
            }
        }, 2000);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onViewCreated and onResume, which query and change the database
        // through it.
        downloadRepository = new DownloadDatabase(getActivity());
        handler = new Handler();
        setHasOptionsMenu(true);
        // Analytics failures are caught and printed, so they never stop the fragment from being
        // created.
        try {
            Tracker tracker = AnalyticsTracker.getTracker(getActivity());
            // The screen name joins the download count, the grab flag and the storage path with
            // spaces.
            tracker.setScreenName("OnCreate Download list " + Preferences.getInstance().getDownloadsCount() + " " + Preferences.getInstance().isGrabEnabled() + " " + Preferences.getInstance().getPath());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Link types 1 and 2 both open the browser on the URL and differ only in the analytics screen
     * name. Any other value from UrlClassifier is ignored.
     */
    private void handleLink(String url, int linkType) {
        switch (linkType) {

            case 1:
                getMainActivity().openBrowser(url);
                try {
                    Tracker tracker = AnalyticsTracker.getTracker(getActivity());
                    tracker.setScreenName("Direct link " + Preferences.getInstance().getDownloadsCount());
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 2:
                getMainActivity().openBrowser(url);
                try {
                    Tracker tracker = AnalyticsTracker.getTracker(getActivity());
                    tracker.setScreenName("Youtube link " + Preferences.getInstance().getDownloadsCount());
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }

    private void setupDownloadList() {
        // The third argument turns on the adapter's auto-requery behaviour.
        downloadAdapter = new DownloadCursorAdapter(getActivity(), null, true);
        downloadList.setAdapter(downloadAdapter);
        // Modal multiple choice makes a long press start the action mode handled by the listener
        // below.
        downloadList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);


        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem returns its cursor moved to the tapped position.
                Cursor cursor = (Cursor) downloadAdapter.getItem(position);
                // Only the six columns read by cursorToItem are filled in.
                ParcelableDownloadItem download = cursorToItem(cursor);

                // A completed row opens its file. Any other row is resumed or paused, depending on
                // its state.
                if (download.progress == 100) {
                    if (!TextUtils.isEmpty(download.fileName)) {
                        StorageFile file = new StorageFile(download.directory, download.fileName);

                        Intent intent;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && file.getUri().toString().startsWith("file://")) {
                            Uri fileUri = FileProvider.getUriForFile(getActivity(),
                                    getActivity().getPackageName(), new File(download.directory, download.fileName));
                            intent = Utils.createViewIntent(getActivity(), fileUri, "Open via");
                        } else {
                            intent = Utils.createViewIntentForFile(file, "Open via");
                        }


                        // Checking for a handler first avoids ActivityNotFoundException when no
                        // installed app can open the file type.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);

                        }
                    }
                } else {
                    if (download.state == 1) {
                        // The full record is fetched again because cursorToItem does not fill
                        // savedPath or retries, which startDownload needs.
                        ParcelableDownloadItem paused = downloadRepository.getDownloadById(download.downloadId);

                        getMainActivity().startDownload(paused.fileName, paused.savedPath, paused.retries, true);
                    } else if (download.state == 0 || download.state == 3) {

                        // State 0 or 3 sends the row id to DownloadService under the PAUSE_ID
                        // extra. Rows in any other state do nothing on tap.
                        Intent intent = new Intent(getActivity(), DownloadService.class);
                        intent.putExtra("PAUSE_ID", download.downloadId);
                        getActivity().startService(intent);
                    }


                }
            }
        });

        downloadList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The count comes from the list view, while the set of selected positions comes
                // from the adapter, which the next line updates.
                int checkedItemCount = downloadList.getCheckedItemCount();
                downloadAdapter.toggleSelection(position);
                SparseBooleanArray selectedPositions = downloadAdapter.getSelectedPositions();
                Menu menu = mode.getMenu();
                // With several rows checked, rename is hidden. Share stays visible only if every
                // selected row has state 2, and the loop stops at the first row that does not.
                if (checkedItemCount > 1) {
                    menu.findItem(R.id.rename_file).setVisible(false);
                    menu.findItem(R.id.share).setVisible(true);

                    for (int i = 0; i < selectedPositions.size(); i++) {
                        Cursor cursor = (Cursor) downloadAdapter.getItem(selectedPositions.keyAt(i));
                        int state = cursor.getInt(cursor.getColumnIndex("state"));
                        if (state != 2) {
                            menu.findItem(R.id.share).setVisible(false);
                            break;
                        }
                    }

                } else if (checkedItemCount == 1) {
                    // With one row checked, the loop reads only entries marked true and sets
                    // rename and share from that row's state, stopping once a state-2 row is
                    // found.
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        boolean isSelected = selectedPositions.valueAt(i);
                        if (isSelected) {
                            Cursor cursor = (Cursor) downloadAdapter.getItem(selectedPositions.keyAt(i));
                            int state = cursor.getInt(cursor.getColumnIndex("state"));
                            menu.findItem(R.id.rename_file).setVisible(state == 2);
                            menu.findItem(R.id.share).setVisible(state == 2);
                            if (state == 2) {
                                break;
                            }


                        }
                    }
                }


                // The title is just the count, for example "3" when three rows are checked.
                mode.setTitle(checkedItemCount + "");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.download_list_menu, menu);

                // Returning true lets the action mode start with the inflated menu.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu did not need updating.
                return false;
            }


            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Intent intent = null;
                switch (item.getItemId()) {
                    case R.id.rename_file:
                        SparseBooleanArray selectedItemPositions = downloadAdapter.getSelectedPositions();
                        // Rename is only visible when one row is checked, so the first key of the
                        // selection is taken as that row.
                        int selectedPosition = selectedItemPositions.keyAt(0);
                        Cursor cursor = (Cursor) downloadAdapter.getItem(selectedPosition);
                        showRenameDialog(cursor);
                        // Finishing the mode triggers onDestroyActionMode, which clears the
                        // adapter's selection.
                        mode.finish();
                        return true;
                    case R.id.delete:

                        SparseBooleanArray deletedPositions = downloadAdapter.getSelectedPositions();
                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                        List<Pair<String, String>> paths = new ArrayList<>();
                        // The rows are read through the adapter's current cursor, so directory,
                        // title and id must all be gathered before the reload below replaces that
                        // cursor.
                        for (int i = deletedPositions.size() - 1; i >= 0; i--) {
                            if (deletedPositions.valueAt(i)) {
                                int position = deletedPositions.keyAt(i);
                                Cursor rowCursor = (Cursor) downloadAdapter.getItem(position);
                                String directory = rowCursor.getString(rowCursor.getColumnIndex("destination_directory"));
                                String name = rowCursor.getString(rowCursor.getColumnIndex("title"));
                                paths.add(new Pair<>(directory, name));
                                // The database row is deleted right away on the main thread. Only
                                // the files are removed later by DeleteTask.
                                downloadRepository.deleteDownload(rowCursor.getInt(rowCursor.getColumnIndex(ContentsTable.ID_COLUMN)));

                            }
                        }

                        //noinspection unchecked
                        new DeleteTask().execute(paths.toArray(new Pair[0]));

                        // Cancelling a running load makes its onCancelled close its cursor, so
                        // only the fresh load reaches the adapter.
                        if (cursorLoadTask != null) {
                            cursorLoadTask.cancel(true);
                        }
                        cursorLoadTask = new LoadCursorTask();
                        cursorLoadTask.execute();

                        mode.finish();
                        return true;

                    case R.id.share:
                        SparseBooleanArray selected = downloadAdapter.getSelectedPositions();
                        ArrayList<StorageFile> files = new ArrayList<>();
                        ArrayList<Uri> filesFileProvider = new ArrayList<>();
                        for (int i = selected.size() - 1; i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                Cursor itemCursor = (Cursor) downloadAdapter.getItem(selected.keyAt(i));
                                String directory = itemCursor.getString(itemCursor.getColumnIndex("destination_directory"));
                                String name = itemCursor.getString(itemCursor.getColumnIndex("title"));
                                StorageFile sf = new StorageFile(directory, name);
                                // Only files that can be written are shared. Selected rows whose
                                // file fails canWrite are skipped silently.
                                if (sf.canWrite()) {


                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && sf.getUri().toString().startsWith("file://")) {
                                        Uri fileUri = FileProvider.getUriForFile(getActivity(),
                                                getActivity().getPackageName(), new File(directory, name));

                                        filesFileProvider.add(fileUri);

                                    } else {
                                        files.add(sf);
                                    }


                                }
                            }
                        }


                        // Content URIs from FileProvider take precedence. Plain files are shared
                        // only when no provider URI was collected.
                        if (filesFileProvider.size() > 0) {
                            intent = Utils.createShareIntent(getContext(), filesFileProvider, "Share Via");
                        } else if (files.size() > 0) {
                            intent = Utils.createShareIntentForFiles(files, "Share Via");
                        }

                        // The intent stays null when no file qualified, and then nothing is
                        // started.
                        if (intent != null) {
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);

                            }
                        }
                        // Share leaves the action mode open, unlike rename and delete.
                        return true;


                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Clearing the selection here keeps the adapter from carrying checked rows into
                // the next action mode.
                downloadAdapter.clearSelection();
            }


        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // EventBus throws when a subscriber registers twice, so both registration calls check
        // first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every time onResume() runs it starts a fresh load, which replaces cursorLoadTask without
        // cancelling an earlier one.
        cursorLoadTask = new LoadCursorTask();
        cursorLoadTask.execute();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);

        }
        try {
            Tracker tracker = AnalyticsTracker.getTracker(getActivity());
            tracker.setScreenName("Open IDM screen " + Preferences.getInstance().getDownloadsCount());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread, because it starts an AsyncTask and changes the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ContentsChangedEvent event) {
        Log.e("eventbus", "event received, activity " + event.changed);
        // Events whose changed flag is false are only logged.
        if (event.changed) {
            if (cursorLoadTask != null) {
                cursorLoadTask.cancel(true);
            }
            cursorLoadTask = new LoadCursorTask();
            cursorLoadTask.execute();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The ad-removal item is hidden once removal has been bought. This runs each time the menu
        // is prepared.
        menu.findItem(R.id.menu_ads).setVisible(!getMainActivity().isAdRemoved());
        try {
            Tracker tracker = AnalyticsTracker.getTracker(getActivity());
            tracker.setScreenName("Open menu");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_add_url:
                AddUrlDialog dialog = new AddUrlDialog();
                dialog.show(getActivity());
                // The listener is set after show(), so AddUrlDialog is expected to call it only on
                // user action.
                dialog.setListener(new AddUrlDialog.Listener() {


                    @Override
                    public void onUrlAdded(String url) {
                        // The classified type picks the branch in handleLink.
                        int linkType = UrlClassifier.classifyUrl(url);
                        handleLink(url, linkType);
                    }
                });


                break;

            case R.id.browse:
                getMainActivity().openBrowser();
                break;

            case R.id.menu_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                // The custom slide animation replaces the default transition to the settings
                // screen.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.menu_about:

                showAboutDialog();
                break;

            case R.id.menu_ads:
                getMainActivity().purchaseAdRemoval();


                break;

            case R.id.menu_chat:
                // Opens the URL with ACTION_VIEW and does not check that any app can handle it.
                Intent chatIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.messenger.com/t/000000000000000"));
                startActivity(chatIntent);
                break;

            case R.id.menu_more_apps:
                Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer&hl=en"));
                startActivity(moreAppsIntent);
                break;


        }

        // Returns true for every item, including ids this switch does not handle.
        return true;
    }


    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The layout is inflated with no parent because the dialog supplies its own container.
        View about = inflater.inflate(R.layout.dialog_about, null);
        TextView tv = about.findViewById(R.id.about_version);
        tv.setText(getResources().getString(R.string.version) + " " + Utils.getAppVersion(getActivity()) + "\n");
        tv.append(getResources().getString(R.string.copyright));
        tv.append("\n\n");
        tv.append(getResources().getString(R.string.icon_credit));



        builder.setView(about);

        AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * A null cursor gives an empty item whose fields keep their default values.
     */
    private ParcelableDownloadItem cursorToItem(Cursor cursor) {

        if (cursor != null) {
            ParcelableDownloadItem item = new ParcelableDownloadItem();

            item.fileName = cursor.getString(cursor.getColumnIndex("title"));
            item.progress = cursor.getInt(cursor.getColumnIndex("progress"));
            // total_size is read as an int.
            item.totalLength = cursor.getInt(cursor.getColumnIndex("total_size"));
            item.directory = cursor.getString(cursor.getColumnIndex("destination_directory"));
            item.downloadId = cursor.getLong(cursor.getColumnIndex(ContentsTable.ID_COLUMN));
            item.state = cursor.getInt(cursor.getColumnIndex("state"));

            return item;
        } else {
            return new ParcelableDownloadItem();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The adapter may hold no cursor if no load ever delivered one. The exception that
            // follows is caught and printed.
            downloadAdapter.getCursor().close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showRenameDialog(Cursor cursor) {
        // The values are copied out of the cursor now, because the adapter may swap and close it
        // before the Save button is pressed.
        final long id = cursor.getLong(cursor.getColumnIndex(ContentsTable.ID_COLUMN));
        final String directory = cursor.getString(cursor.getColumnIndex("destination_directory"));
        final String name = cursor.getString(cursor.getColumnIndex("title"));
        final StorageFile file = new StorageFile(directory, name);
        // A file that cannot be written shows a "File not found!" toast instead of the dialog.
        if (file.canWrite()) {
            final String oldName = file.getName();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Rename File");
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View frameView = inflater.inflate(R.layout.rename_file_dialog, null);
            final EditText input = frameView.findViewById(R.id.rename_et);
            input.setText(oldName);
            builder.setView(frameView);
            showKeyboard(input);
            // Preselect the name without its extension
            if (oldName.contains(".")) {
                // For "clip.part.mp4" lastIndexOf finds the last dot at index 9, so "clip.part" is
                // selected.
                input.setSelection(0, oldName.lastIndexOf("."));
            } else {
                input.setSelection(0, oldName.length());
            }
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newName = input.getText().toString();
                    // An empty name closes the dialog without a change. The database is renamed
                    // only if the rename on storage succeeded, but the list is reloaded in either
                    // case.
                    if (newName.length() > 0) {
                        if (file.renameTo(newName)) {
                            downloadRepository.renameDownload(id, newName);
                        }
                        cursorLoadTask = new LoadCursorTask();
                        cursorLoadTask.execute();
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            // Asks for the soft keyboard to be visible when the dialog window opens, as well as
            // the showKeyboard call above.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show();
        } else {
            Toast toast = Toast.makeText(getContext(), "File not found!", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Focus must be requested first, because showSoftInput only acts on the view that has focus.
     */
    public void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Runs 2000 ms after the view is built, when the fragment may already be detached, so a null
     * host activity hides the banner.
     */
    private void togglePurchaseBanner() {

        if (getMainActivity() != null && !getMainActivity().isAdRemoved()) {


            Utils.slideIn(purchaseLayout);
        } else {
            Utils.slideOut(purchaseLayout);
        }
    }

    /**
     * Queries on a worker thread and delivers on the main thread, where the adapter may be
     * changed.
     */
    private class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void[] params) {
            return loadCursor(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            deliverCursor(cursor);
        }

        // A cancelled load delivers nothing, so the cursor it opened is closed here.
        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }

        protected Cursor loadCursor(Void[] params) {
            try {
                // Any exception from the query is printed and turned into a null result.
                return downloadRepository.queryAllDownloads();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        protected void deliverCursor(Cursor cursor) {
            super.onPostExecute(cursor);
            // A null result leaves the current cursor in place. changeCursor closes the previous
            // cursor when it swaps in the new one.
            if (cursor != null) {
                downloadAdapter.changeCursor(cursor);
            }
        }
    }

    /**
     * Deletes files for (directory, title) pairs in the background while its own "Deleting..."
     * dialog is shown.
     */
    private class DeleteTask extends AsyncTask<Pair<String, String>, Void, Void> {
        private ProgressDialog progressDialog;

        public DeleteTask() {
            // Built on the calling thread with the current activity, so the task must be created
            // while the fragment is attached.
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setMessage("Deleting...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread, which is the main thread when started from
            // the action mode.
            progressDialog.show();
        }

        protected Void doInBackground(Pair<String, String>[] params) {
            return deleteFiles(params);
        }

        protected void onPostExecute(Void aVoid) {
            dismissProgress(aVoid);
        }

        protected void dismissProgress(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after every pair has been handled.
            progressDialog.dismiss();
        }

        protected Void deleteFiles(Pair<String, String>[] params) {

            for (Pair<String, String> directoryAndName : params) {

                String directory = directoryAndName.first;
                String name = directoryAndName.second;
                StorageFile sf = new StorageFile(directory, name);

                // A file that fails canWrite is skipped without an error.
                if (sf != null && sf.canWrite()) {
                    sf.delete();
                }
                // Also remove the partial segment files of the download
                for (int i = 0; i < 5; i++) {
                    // For a file "movie.mp4" this tries "movie.mp4__0" through "movie.mp4__4" in
                    // the same directory.
                    StorageFile partFile = new StorageFile(directory, name + "__" + i);
                    if (partFile != null && partFile.canWrite()) {
                        partFile.delete();
                    }

                }
            }
            // The task yields no result, and its end only dismisses the dialog.
            return null;
        }
    }
}
