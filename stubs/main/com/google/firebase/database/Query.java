// Stand-in for com.google.firebase:firebase-database, which no registry here serves: the real
// client syncs with Google's servers; this one reads the location once over the Realtime Database
// REST form, GET <url>/<path>.json with <url> from the system property firebase.database.url, then
// orders and filters the children itself. The read runs on a background thread, which also calls
// the listener, exactly once.
package com.google.firebase.database;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {

    private static final int TIMEOUT_MILLIS = 15 * 1000;

    final String path;
    private final String orderBy;
    private final Double startAt;

    Query(String path, String orderBy, Double startAt) {
        this.path = path;
        this.orderBy = orderBy;
        this.startAt = startAt;
    }

    public Query orderByChild(String name) {
        return new Query(path, name, startAt);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // This stub calls the listener on this worker thread, unlike Firebase, which delivers the
        // result on the main thread.
        new Thread(() -> {
            DataSnapshot snapshot;
            try {
                Object value = read();
                snapshot = new DataSnapshot(value, select(DataSnapshot.childrenOf(value)));
            } catch (Exception e) {
                // In this stub every failure ends in onCancelled, network errors and non-200
                // replies included, unlike Firebase, whose client waits out a lost connection
                // rather than cancelling the listener.
                listener.onCancelled(new DatabaseError(e.toString()));
                return;
            }
            listener.onDataChange(snapshot);
        }, "firebase-database-read").start();
    }

    private Object read() throws Exception {
        String base = System.getProperty(FirebaseDatabase.URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            throw new IllegalStateException("system property " + FirebaseDatabase.URL_PROPERTY + " is not set");
        }
        URL url = new URL(base.replaceAll("/+$", "") + "/" + path + ".json");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONTokener tokener = new JSONTokener(body.toString("UTF-8"));
            Object value = tokener.nextValue();
            if (tokener.nextClean() != 0) {
                throw tokener.syntaxError("unexpected data after the JSON value");
            }
            return value;
        } finally {
            connection.disconnect();
        }
    }

    // Children come ordered by key; a stable sort by the named child keeps key order among equals.
    private List<DataSnapshot> select(List<DataSnapshot> children) {
        if (orderBy == null) {
            return children;
        }
        Collections.sort(children, (a, b) -> compare(a.childValue(orderBy), b.childValue(orderBy)));
        if (startAt == null) {
            return children;
        }
        List<DataSnapshot> selected = new ArrayList<>();
        for (DataSnapshot child : children) {
            if (compare(child.childValue(orderBy), startAt) >= 0) {
                selected.add(child);
            }
        }
        return selected;
    }

    // Firebase's order of child values: missing/null, false, true, numbers, strings, objects.
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }
}
