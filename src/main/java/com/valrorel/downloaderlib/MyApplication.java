package com.valrorel.downloaderlib;

import android.app.Application;
import android.content.Context;

import com.valrorel.database.DownloadDatabase;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so it is null for any caller that runs before the application is created.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Downloads a dead process left running or queued can't go on by themselves: show them paused.
        DownloadDatabase database = new DownloadDatabase(this);
        database.resumeInterruptedDownloads();
        database.close();
    }

    public static Context getAppContext() {
        return appContext;
    }

    // This build grabs media links in the browser unless the user turns it off.
    public static boolean isGrabEnabledByDefault() {
        return true;
    }
}
