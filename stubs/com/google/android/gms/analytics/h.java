package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker (not served), under the name the app calls: a(String)
 * sets the screen, a(Map) sends a hit, which is only logged here.
 */
public class h {

    private String screenName;

    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void a(Map<String, String> hit) {
        Log.i("Analytics", screenName + " " + hit);
    }
}
