// Stand-in for com.google.android.gms:play-services-analytics, which no registry here serves and
// whose service can't be reached: keeps every hit it is sent (see getHits) and logs it; nothing is
// sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final GoogleAnalytics analytics;
    private final int configResId;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public synchronized void send(Map<String, String> hit) {
        hits.add(new LinkedHashMap<>(hit));
        Log.i(TAG, "tracker 0x" + Integer.toHexString(configResId) + (analytics.dryRun ? " dry run" : "") + " hit: " + hit);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
