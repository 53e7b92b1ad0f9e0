/*
 * A single shared instance keeps one Google Analytics tracker per enum key, creating each tracker
 * lazily. It builds event hits, sends them through that tracker and logs them. The tracker map is
 * only reached through the synchronized sendEventGA.
 */
package ru.welsavia.aerostat.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import ru.welsavia.aerostat.R;

public class GAHelper {
    private static final String TAG = "GAHelper";

    /**
     * Holds a single key, so the map caches at most one tracker.
     */
    private enum GATrackerName {
        APP_TRACKER
    }

    private HashMap<GATrackerName, Tracker> mGATrackers = new HashMap<>();
    private static GAHelper mInstance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized GAHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GAHelper();
        }
        return mInstance;
    }

    private GAHelper() {

    }

    /*
     * Creates or returns tracker from hash map GA
     */
    private Tracker getTrackerGA(GATrackerName trackerId, Context context) {
        // The tracker is built from R.xml.ga_tracker on the first call for a key. Later calls
        // reuse it, so the context matters only on that first call.
        if (!mGATrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker = analytics.newTracker(R.xml.ga_tracker);
            mGATrackers.put(trackerId, tracker);
        }
        return mGATrackers.get(trackerId);
    }

    /*
     * Sends GA event for certain tracker
     */
    public synchronized void sendEventGA(String category, String action, String label, Long value, Context context) {
        Tracker t = getTrackerGA(GATrackerName.APP_TRACKER, context);
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
        // A null value leaves the event without a value field.
        if (value != null) {
            builder.setValue(value);
        }
        t.send(builder.build());
        Logger.d(TAG, "sendEventGA: " + builder.build().toString());
    }
}
