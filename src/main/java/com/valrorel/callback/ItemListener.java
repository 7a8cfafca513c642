package com.valrorel.callback;

import com.valrorel.downloaderlib.DownloadItem;

/**
 * DownloadManager both implements this interface and forwards item changes to another one.
 */
public interface ItemListener {

    /**
     * Called when a download item changes.
     *
     * @param item the changed item
     */
    public void onItemChanged(DownloadItem item);


}
