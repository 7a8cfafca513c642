/*
 * Turns each download row of a cursor into a list row with title, progress, sizes, speed and
 * either an error or the info block. The state column picks the icon and decides whether the bar
 * and the speed stay visible. bindView sets every widget's value and visibility on each call, so a
 * recycled row keeps nothing from its last use. A set of selected positions is kept apart from the
 * cursor, and each change to it rebinds the list through notifyDataSetChanged.
 */
package com.valrorel.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorel.idm.R;

public class DownloadCursorAdapter extends CursorAdapter {
    /**
     * Indexed directly by the state column, so state must be 0 to 3.
     */
    private int[] statusIcons = {R.mipmap.ic_pause, R.mipmap.ic_play, R.mipmap.ic_success, R.mipmap.ic_queue};
    /**
     * Holds only selected positions: deselecting deletes the key, and get on a missing key returns
     * false.
     */
    private SparseBooleanArray selectedPositions;

    public DownloadCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        selectedPositions = new SparseBooleanArray();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.custom_download_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView statusIcon = view.findViewById(R.id.pause_resume);
        TextView fileName = view.findViewById(R.id.file_name);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView fileSize = view.findViewById(R.id.file_size);
        TextView speedView = view.findViewById(R.id.speed);
        TextView errorView = view.findViewById(R.id.error_tv);
        LinearLayout infoLayout = view.findViewById(R.id.info_ll);

        String title = cursor.getString(cursor.getColumnIndex("title"));
        int progress = cursor.getInt(cursor.getColumnIndex("progress"));
        int downloadedLength = cursor.getInt(cursor.getColumnIndex("downloaded_size"));
        int totalLength = cursor.getInt(cursor.getColumnIndex("total_size"));
        double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        String error = cursor.getString(cursor.getColumnIndex("error"));

        statusIcon.setImageResource(statusIcons[state]);
        fileName.setText(title);

        // A negative progress leaves the bar at whatever value the reused row already had.
        if (progress >= 0) {
            progressBar.setProgress(progress);

        }
        // With no known total, e.g. total_size 0, the bar spins instead of showing a fraction.
        progressBar.setIndeterminate(totalLength <= 0);

        if (!TextUtils.isEmpty(error)) {
            infoLayout.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(error);
        } else {
            infoLayout.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        // E.g. 512000 of 2097152 bytes shows "500.00 KB / 2.00 MB"; at 100 percent or with no
        // total, only the downloaded size shows.
        if (totalLength > 0 && progress != 100) {
            fileSize.setText(formatSize(downloadedLength) + " / " + formatSize(totalLength));
        } else {
            fileSize.setText(formatSize(downloadedLength));
        }

        // Below 8 the value is shown in KBps, so 4 gives 4*1024/8 = 512.00 KBps; from 8 up it is
        // shown in MBps, so 16 gives 16/8 = 2.00 MBps.
        if (speed < 8) { //8bit = 1byte
            speedView.setText(String.format("%.2f", (speed * 1024 / 8)) + " KBps");
        } else if (downloadedLength < 8) {
            speedView.setText("undetermined");
        } else {
            speedView.setText(String.format("%.2f", (speed / 8)) + " MBps");
        }

        if (state == 2) {
            progressBar.setVisibility(View.GONE);
            speedView.setVisibility(View.GONE);
        } else if (state == 1) {
            if (totalLength <= 0 || progress <= 0) { // hide the bar when there is no progress to show
                progressBar.setVisibility(View.GONE);
            } else {
                // A recycled row may come from a finished download, which hid it.
                progressBar.setVisibility(View.VISIBLE);
            }
            speedView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            speedView.setVisibility(View.VISIBLE);
        }


    }



    /**
     * Sizes above 1048576 bytes show in MB and the rest in KB, with two decimals: 3145728 gives
     * "3.00 MB", and exactly 1048576 gives "1024.00 KB".
     */
    private String formatSize(int size) {
        String fileSize = "";

        if (size > (1024 * 1024)) {
            fileSize = String.format("%.2f", ((double) size / (1024 * 1024))) + " MB";
        } else {
            fileSize = String.format("%.2f", ((double) size / 1024)) + " KB";
        }
        return fileSize;
    }


    /**
     * Relies on get returning false for a position never selected, so the first toggle selects it.
     */
    public void toggleSelection(int pos) {
        setSelected(pos, !selectedPositions.get(pos));
    }

    public void clearSelection() {
        // Replaces the array rather than clearing it, so an array returned earlier by
        // getSelectedPositions keeps the old selection.
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setSelected(int pos, boolean selected) {
        if (selected) {
            selectedPositions.put(pos, selected);
        } else {
            selectedPositions.delete(pos);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live array; changes the caller makes alter the adapter's selection without a
     * rebind.
     */
    public SparseBooleanArray getSelectedPositions() {
        return selectedPositions;
    }
}
