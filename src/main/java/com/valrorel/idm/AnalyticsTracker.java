/*
 * Builds one shared Tracker on the first call; because the method is synchronized, callers that
 * race on that first call all get the same instance.
 */
package com.valrorel.idm;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * Hands out the app's one analytics tracker.
 */
public class AnalyticsTracker {

    private static Tracker tracker;

    public static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
