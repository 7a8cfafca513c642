package com.valrorel.idm;

import android.content.Context;

import com.google.android.gms.analytics.h;

/**
 * Hands out the app's one analytics tracker.
 */
public class AnalyticsTracker {

    private static h tracker;

    public static synchronized h getTracker(Context context) {
        if (tracker == null) {
            tracker = new h();
        }
        return tracker;
    }
}
