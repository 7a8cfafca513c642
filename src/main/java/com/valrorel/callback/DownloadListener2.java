/*
 * Callback contract reporting a download's start details, or an error code with its message.
 */
package com.valrorel.callback;

import java.util.List;

public interface DownloadListener2 {

    public void onStart(String title, String fileName, List<String> urls, int totalSize, boolean isNamed);

    public void onError(int errorCode, String error);


}
