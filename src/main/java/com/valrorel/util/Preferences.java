/*
 * Lazily created single instance over the default SharedPreferences of the application context,
 * giving typed getters and setters that carry their own defaults. Setters use commit, so each
 * write has finished before they return.
 */
package com.valrorel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valrorel.downloaderlib.MyApplication;

public class Preferences {

    private static Preferences instance;
    private final SharedPreferences prefs;
    /**
     * Taken from MyApplication when the single instance is first built.
     */
    private final Context context = MyApplication.getAppContext();

    private Preferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Preferences getInstance() {
        if (instance == null)
            instance = new Preferences();
        return instance;
    }

    public int getDownloadsCount() {
        // Stored as a string and parsed on every read, defaulting to 10; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(prefs.getString("downloads_count", "10"));
    }

    public void setPath(String path) {
        prefs.edit().putString("path", path).commit();
    }

    public String getPath() {
        // Until setPath stores a value, the public Downloads directory's absolute path is
        // returned.
        return prefs.getString("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    public boolean isGrabEnabled() {
        // Only the default differs; a stored value wins in both branches.
        if (MyApplication.isGrabEnabledByDefault())
            return prefs.getBoolean("grab", true);
        return prefs.getBoolean("grab", false);
    }

    public void setLastVisitedSite(String site) {
        prefs.edit().putString("LAST_VISITED_SITE", site).commit();
    }

    public boolean isFirstTime() {
        return prefs.getBoolean("first_time", true);
    }

    public void setFirstTime(boolean value){
        prefs.edit().putBoolean("first_time", value).commit();
    }

    public boolean isShowDownloadList() {
        return prefs.getBoolean("show_download_list", true);
    }

    public boolean isOnlyWifi(){
        return prefs.getBoolean("only_wifi",true);
    }

    public boolean isJsPromptEnabled(){
        // The stored key disables prompts and the result is inverted, so an unset key means
        // prompts are off.
        return !prefs.getBoolean("disable_js_prompt",true);
    }
}
