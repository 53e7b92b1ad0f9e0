/*
 * Holds the content provider's authority, MIME type prefixes and the shows table's column names.
 * ShowReleaseTable builds per-show URIs that getShowNumber parses back, produces a SQL subquery
 * counting name matches for a filter, and turns one cursor row into a ShowRelease. Neither class
 * can be instantiated.
 */
package ru.welsavia.aerostat.storage.provider;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import ru.welsavia.aerostat.api.model.ShowRelease;

public class Contract {

    public static final String AUTHORITY = "ru.welsavia.aerostat.storage.provider.AerostatContentProvider";
    static final String SCHEME = "content://";

    /**
     * Path segment between the table path and the show number in single-show URIs.
     */
    private static final String PATH_ID = "id";

    private static final String CONTENT_URI_PREFIX = SCHEME + AUTHORITY + "/";
    /**
     * The table name is appended, giving vnd.android.cursor.item/vnd.<AUTHORITY>.shows for a
     * single row; the dir prefix below is its multi-row counterpart.
     */
    private static final String CONTENT_ITEM_TYPE_PREFIX = "vnd.android.cursor.item/vnd." + AUTHORITY + ".";
    private static final String CONTENT_TYPE_PREFIX = "vnd.android.cursor.dir/vnd." + AUTHORITY + ".";

    private static final String TAG = Contract.class.getSimpleName();

    private Contract() {
    }

    public static final class ShowReleaseTable implements BaseColumns {

        /**
         * The table name offered by this provider
         */
        static final String TABLE_NAME = "shows";
        static final String PATH = TABLE_NAME;

        /**
         * Colomns
         */
        public static final String SHOW_NUMBER = "show_number";
        public static final String SHOW_NAME = "show_name";
        /**
         * sqlFoundInNamesCount matches filters against this column, not SHOW_NAME.
         */
        public static final String SHOW_NAME_SEARCH = "show_name_srch";
        public static final String SHOW_SUBTITLE = "show_subtitle";
        public static final String SHOW_DESCRIPTION = "show_description";
        public static final String SHOW_DESCRIPTION_SEARCH = "show_description_srch";
        public static final String SHOW_FILE_URL = "show_file_url";
        public static final String SHOW_CUE_URL = "show_cue_url";
        public static final String SHOW_FAVORITE = "show_favorite";
        public static final String SHOW_SAVED_FILE_PATH = "show_saved_file_path";
        public static final String SHOW_SAVED_STATUS = "show_saved_status";
        public static final String SHOW_DOWNLOADING_INDEX = "show_downloading_index";
        public static final String SHOW_LISTENING_PROGRESS = "show_listening_progress";

        /**
         * Additional temp columns
         */
        public static final String FOUND_IN_NAMES_COUNT = "found_in_name_count";

        /**
         * Highest show number first.
         */
        static final String DEFAULT_SORT_ORDER = SHOW_NUMBER + " DESC";

        static final String CONTENT_TYPE = CONTENT_TYPE_PREFIX + TABLE_NAME;
        static final String CONTENT_ITEM_TYPE = CONTENT_ITEM_TYPE_PREFIX + TABLE_NAME;

        /**
         * Content base URI
         */
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_PREFIX + PATH);

        private ShowReleaseTable() {
        }

        /**
         *
         * @param showNumber number of the requested show
         * @return content uri of the requested show
         */
        public static Uri buildShowUri(int showNumber) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(showNumber + "").build();
        }

        static String getShowNumber(Uri uri) {
            // Index 2 is the number segment of a buildShowUri URI, returned as a string; fewer
            // than three segments makes get throw IndexOutOfBoundsException.
            return uri.getPathSegments().get(2);
        }

        /**
         * Returns a parenthesised subquery counting rows whose search name contains filter
         * anywhere; for abc it is (SELECT count(*) FROM shows WHERE show_name_srch LIKE '%abc%').
         */
        public static String sqlFoundInNamesCount(String filter) {
            return "(SELECT count(*) FROM " + TABLE_NAME + " WHERE " + SHOW_NAME_SEARCH +
                    " LIKE " + "'%" + filter + "%')";
        }

        /**
         * Reads the cursor's current row, so the caller must position it and include every column
         * used; favorite is true for any value above zero, and the downloading index, read as
         * text, must parse as a long or parseLong throws.
         */
        public static ShowRelease getShowInfo(Cursor cur) {
            return new ShowRelease(
                    cur.getInt(cur.getColumnIndex(ShowReleaseTable.SHOW_NUMBER)),
                    cur.getString(cur.getColumnIndex(ShowReleaseTable.SHOW_NAME)),
                    cur.getString(cur.getColumnIndex(ShowReleaseTable.SHOW_SUBTITLE)),
                    cur.getString(cur.getColumnIndex(ShowReleaseTable.SHOW_DESCRIPTION)),
                    cur.getString(cur.getColumnIndex(ShowReleaseTable.SHOW_FILE_URL)),
                    cur.getString(cur.getColumnIndex(ShowReleaseTable.SHOW_CUE_URL)),
                    cur.getInt(cur.getColumnIndex(ShowReleaseTable.SHOW_FAVORITE)) > 0,
                    cur.getInt(cur.getColumnIndex(ShowReleaseTable.SHOW_SAVED_STATUS)),
                    Long.parseLong(cur.getString(cur.getColumnIndex(ShowReleaseTable.SHOW_DOWNLOADING_INDEX))),
                    cur.getString(cur.getColumnIndex(ShowReleaseTable.SHOW_SAVED_FILE_PATH)),
                    cur.getFloat(cur.getColumnIndex(ShowReleaseTable.SHOW_LISTENING_PROGRESS)));
        }
    }

}
