/*
 * Static getters and setters over one private SharedPreferences file, each backed by a fixed key.
 * Every write goes through apply, which updates the in-memory copy at once and saves to disk in
 * the background. The last played show is stored as two ints, with a show number of -1 meaning
 * that nothing is recorded. The current playlist enum is stored as a string and parsed back with
 * valueOf.
 */
package ru.welsavia.aerostat.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences access.
 */
public class AerostatPrefs {

    private static final String TAG = "AerostatPrefs";


    private static final String PREFS_NAME_DEFAULT = "aerostat_prefs";


    /**
     * Stored values are found by these key strings. Renaming one leaves its earlier value
     * unreadable under the new key.
     */
    private static final String KEY_MAX_SHOW_NUMBER = "key_nsnumber";
    private static final String KEY_DOWNLOAD_PATH = "key_download";
    private static final String KEY_LAST_PLAYED_NUMBER = "key_last_played_number";
    private static final String KEY_LAST_PLAYED_TIME = "key_last_played_time";
    private static final String KEY_SORT_PLAYLIST = "key_sort_playlist";
    private static final String KEY_CURRENT_PLAYLIST = "key_current_playlist";
    private static final String KEY_SHOWCASE_WAS_SHOWN = "key_showcase_was_shown";


    private static SharedPreferences getPrefs(Context context) {
        return getNamedPrefs(context, PREFS_NAME_DEFAULT);
    }

    private static SharedPreferences getNamedPrefs(Context context, String prefsName) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * The last show number available
     */
    public static int getMaxShowNumber(Context context, int defaultValue) {
        return getPrefs(context).getInt(KEY_MAX_SHOW_NUMBER, defaultValue);
    }

    public static void putMaxShowNumber(Context context, int maxNumber) {
        getPrefs(context).edit()
                .putInt(KEY_MAX_SHOW_NUMBER, maxNumber)
                .apply();
    }

    /**
     * Show release download path: to internal or external storage
     */
    public static String getDownloadPath(Context context, String defaultValue) {
        return getPrefs(context).getString(KEY_DOWNLOAD_PATH, defaultValue);
    }

    public static void putDownloadPath(Context context, String downloadPath) {
        getPrefs(context).edit()
                .putString(KEY_DOWNLOAD_PATH, downloadPath)
                .apply();
    }

    /**
     * Show release that was played last, with its played time
     */
    public static LastPlayed getLastPlayed(Context context, LastPlayed defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        // The sentinel -1 means nothing was saved. A real show number of -1 would also read back
        // as absent.
        int showNumber = prefs.getInt(KEY_LAST_PLAYED_NUMBER, -1);
        int playedTime = prefs.getInt(KEY_LAST_PLAYED_TIME, 0);
        // For example, after putLastPlayed(new LastPlayed(42, 1500)) this returns (42, 1500).
        // After putLastPlayed(null) it returns defaultValue.
        return showNumber != -1
                ? new LastPlayed(showNumber, playedTime)
                : defaultValue;
    }

    public static void putLastPlayed(Context context, LastPlayed lastPlayed) {
        // A null argument writes the sentinel pair (-1, 0), which clears the entry for
        // getLastPlayed.
        getPrefs(context).edit()
                .putInt(KEY_LAST_PLAYED_NUMBER, lastPlayed != null ? lastPlayed.showNumber : -1)
                .putInt(KEY_LAST_PLAYED_TIME, lastPlayed != null ? lastPlayed.playedTime : 0)
                .apply();
    }


    public static boolean getSortPlaylist(Context context) {
        return getPrefs(context).getBoolean(KEY_SORT_PLAYLIST, false);
    }

    public static void toggleSortPlaylist(Context context) {
        // This is a separate read and write, so it is not atomic. The first toggle on a fresh
        // install stores true, because the default is false.
        putSortPlaylist(context, !getSortPlaylist(context));
    }

    public static void putSortPlaylist(Context context, boolean sortPlaylist) {
        getPrefs(context).edit()
                .putBoolean(KEY_SORT_PLAYLIST, sortPlaylist)
                .apply();
    }

    public static Playlist getCurrentPlaylist(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not a constant name.
        // When nothing is stored, it falls back to ALL.
        return Playlist.valueOf(getPrefs(context).getString(KEY_CURRENT_PLAYLIST, Playlist.ALL.toString()));
    }

    public static void putCurrentPlaylist(Context context, Playlist playlist) {
        getPrefs(context).edit()
                .putString(KEY_CURRENT_PLAYLIST, playlist.toString())
                .apply();
    }

    public static Boolean getShowcaseWasShown(Context context) {
        return getPrefs(context).getBoolean(KEY_SHOWCASE_WAS_SHOWN, false);
    }

    public static void putShowcaseWasShown(Context context, Boolean isShow) {
        // isShow is unboxed by putBoolean, so passing null throws NullPointerException.
        getPrefs(context).edit()
                .putBoolean(KEY_SHOWCASE_WAS_SHOWN, isShow)
                .apply();
    }

    /**
     * An immutable pair of show number and played time, as read from or written to the two
     * last-played keys.
     */
    public static class LastPlayed {

        public final int showNumber;
        public final int playedTime;

        public LastPlayed(int showNumber, int playedTime) {
            this.showNumber = showNumber;
            this.playedTime = playedTime;
        }
    }

}
