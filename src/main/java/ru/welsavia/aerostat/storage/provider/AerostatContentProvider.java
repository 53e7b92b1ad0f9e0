package ru.welsavia.aerostat.storage.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import ru.welsavia.aerostat.storage.provider.Contract.ShowReleaseTable;
import ru.welsavia.aerostat.util.Logger;

/**
 * Serves one table, shows, under two Uris: the whole table, and single shows addressed by show
 * number under "/id/". Unknown Uris throw IllegalArgumentException.
 */
public class AerostatContentProvider extends ContentProvider {

    private static final int SHOWS = 10;
    private static final int SHOWS_NUMBER = 11;
    private static final String TAG = "AerostatContentProvider";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(Contract.AUTHORITY, ShowReleaseTable.PATH, SHOWS);
        sUriMatcher.addURI(Contract.AUTHORITY, ShowReleaseTable.PATH + "/id/*", SHOWS_NUMBER);
    }

    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        Logger.v(TAG, "onCreate");
        // Creating the helper does not open the file; the database opens on the first get*Database
        // call.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Logger.v(TAG, "query, " + uri.toString());

        String table;
        switch (sUriMatcher.match(uri)) {
            case SHOWS:
                table = ShowReleaseTable.TABLE_NAME;
                // With no caller order the table's default order applies; item queries keep the
                // caller's order, which may be null.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ShowReleaseTable.DEFAULT_SORT_ORDER;
                }
                Logger.v(TAG, "SHOWS");
                break;

            case SHOWS_NUMBER:
                table = ShowReleaseTable.TABLE_NAME;
                String showNumber = ShowReleaseTable.getShowNumber(uri);
                // The caller's selection comes first, so its '?' args must come before the show
                // number, which appendSelectionArgs adds at the end.
                selection = concatSelections(selection, ShowReleaseTable.SHOW_NUMBER + " = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{String.valueOf(showNumber)});
                Logger.v(TAG, "SHOW_NUMBER, " + showNumber);
                break;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches this Uri and its descendants, so a notifyChange on an item Uri also
        // refreshes a cursor over the whole table.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns additionalSelection alone when selection is null or empty; otherwise joins both with
     * AND.
     */
    private String concatSelections(String selection, String additionalSelection) {
        if (TextUtils.isEmpty(selection)) {
            return additionalSelection;
        } else {
            return selection + " AND " + additionalSelection;
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        Logger.v(TAG, "getType, " + uri.toString());
        switch (sUriMatcher.match(uri)) {
            case SHOWS:
                return ShowReleaseTable.CONTENT_TYPE;

            case SHOWS_NUMBER:
                return ShowReleaseTable.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Logger.v(TAG, "insert, " + uri.toString());
        String table;
        Uri contentUri;
        switch (sUriMatcher.match(uri)) {
            case SHOWS:
                table = ShowReleaseTable.TABLE_NAME;
                contentUri = ShowReleaseTable.CONTENT_URI;
                break;

            // The show number in an item Uri is not used here; the values alone decide which row
            // is written.
            case SHOWS_NUMBER:
                table = ShowReleaseTable.TABLE_NAME;
                contentUri = ShowReleaseTable.CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // On a show_number or _id clash the old row is deleted and a new one inserted, so columns
        // missing from values are lost. Other failures throw SQLException instead of returning -1.
        long id = db.replaceOrThrow(table, null, values);
        // The returned Uri ends in the SQLite row id, not the show number that item Uris use.
        Uri nUri = ContentUris.withAppendedId(contentUri, id);
        getContext().getContentResolver().notifyChange(nUri, null);
        return nUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Logger.v(TAG, "delete, " + uri.toString());
        String table;
        switch (sUriMatcher.match(uri)) {
            case SHOWS:
                table = ShowReleaseTable.TABLE_NAME;
                Logger.v(TAG, "SHOWS");
                break;

            case SHOWS_NUMBER:
                table = ShowReleaseTable.TABLE_NAME;
                String showNumber = ShowReleaseTable.getShowNumber(uri);
                selection = concatSelections(selection, ShowReleaseTable.SHOW_NUMBER + " = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{String.valueOf(showNumber)});
                Logger.v(TAG, "SHOW_NUMBER, " + showNumber);
                break;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.v(TAG, "update, " + uri.toString());
        String table;
        switch (sUriMatcher.match(uri)) {
            case SHOWS:
                table = ShowReleaseTable.TABLE_NAME;
                Logger.v(TAG, "SHOWS");
                break;

            case SHOWS_NUMBER:
                table = ShowReleaseTable.TABLE_NAME;
                String showNumber = ShowReleaseTable.getShowNumber(uri);
                selection = concatSelections(selection, ShowReleaseTable.SHOW_NUMBER + " = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{String.valueOf(showNumber)});
                Logger.v(TAG, "SHOW_NUMBER, " + showNumber);
                break;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, ContentValues[] valuesArray) {
        // Only the table Uri is accepted; every row goes into shows.
        Logger.v(TAG, "bulkInsert start");
        int count = 0;
        SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case SHOWS:
                Logger.v(TAG, "SHOWS");
                break;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // All inserts commit together. If one throws, endTransaction runs without
        // setTransactionSuccessful and the whole batch is rolled back.
        try {
            sqlDB.beginTransaction();
            for (ContentValues contentValue : valuesArray) {
                // CONFLICT_IGNORE leaves an existing row with the same show_number untouched, so
                // local fields such as favorite or saved status survive a refresh. Ignored rows
                // return -1 and are not counted.
                long id = sqlDB.insertWithOnConflict(ShowReleaseTable.TABLE_NAME, null, contentValue,
                        SQLiteDatabase.CONFLICT_IGNORE);
                if (id > 0) {
                    count++;
                }
            }
            sqlDB.setTransactionSuccessful();
        } finally {
            sqlDB.endTransaction();
        }
        Logger.v(TAG, "bulkInsert done, count = " + count);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Owns the shows schema and moves it forward one version at a time.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        static final String DB_NAME = "aerostat.db";
        /**
         * Raising this needs a matching case in onUpgrade and the new column in
         * SQL_CREATE_TABLE_SHOWS.
         */
        static final int DB_VERSION = 10;

        public static final String ADD_COLUMN = " ADD COLUMN ";
        public static final String ALTER_TABLE = "ALTER TABLE ";
        private static final String COMMA = ", ";
        /**
         * A fresh install runs only onCreate, never the steps, so this schema must already hold
         * every column the upgrade steps add.
         */
        private static final String SQL_CREATE_TABLE_SHOWS = "CREATE TABLE shows (_id INTEGER PRIMARY KEY, show_number INTEGER UNIQUE NOT NULL, show_name TEXT NOT NULL, show_name_srch TEXT NOT NULL, show_subtitle TEXT NOT NULL, show_description TEXT NOT NULL, show_description_srch TEXT NOT NULL, show_file_url TEXT NOT NULL, show_cue_url TEXT, show_favorite INTEGER NOT NULL, show_saved_status INTEGER NOT NULL, show_downloading_index TEXT NOT NULL, show_saved_file_path TEXT, show_listening_progress REAL);";
        private static final String SQL_DELETE_TABLE_SHOWS = "DROP TABLE IF EXISTS shows";
        private static final String START_TAG = " (";
        private static final String STOP_TAG = ");";
        private static final String TAG = "DbOpenHelper";
        private static final String TYPE_INTEGER = " INTEGER";
        private static final String TYPE_INTEGER_PRIMARY_KEY = TYPE_INTEGER + " PRIMARY KEY";
        private static final String TYPE_TEXT = " TEXT";
        private static final String TYPE_REAL = " REAL";
        private static final String NOT_NULL = " NOT NULL";
        private static final String UNIQUE = " UNIQUE";

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE_SHOWS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.w(TAG, "Database will be update from version " + oldVersion + " to version " + newVersion);
            // Targets below 4 have no step path, so the table is dropped and rebuilt empty and
            // every stored row is lost.
            if (newVersion < 4) {
                dropAndRecreateTables(db);
            } else {
                int version = oldVersion;
                // Each version after oldVersion up to newVersion runs its step once, in ascending
                // order, because later steps rely on columns that earlier steps add. For example,
                // 7 to 10 runs steps 8, 9 and 10, and a version without a case changes nothing.
                while (++version <= newVersion) {
                    switch (version) {
                        case 4:
                            updateDbTo4(db);
                            break;

                        case 5:
                            updateDbTo5(db);
                            break;

                        case 6:
                            updateDbTo6(db);
                            break;

                        case 7:
                            updateDbTo7(db);
                            break;

                        case 8:
                            updateDbTo8(db);
                            break;

                        case 9:
                            updateDbTo9(db);
                            break;

                        case 10:
                            updateDbTo10(db);
                            break;
                    }
                }
            }
            Logger.w(TAG, "Database update completed.");
        }

        /**
         * Rewrites the file URL and the search name of every row from its show number.
         */
        private void updateDbTo6(SQLiteDatabase db) {
            NumberFormat formatter = new DecimalFormat("000");
            Cursor cursor = db.query(ShowReleaseTable.TABLE_NAME, null, null, null, null, null, null);
            // The array is sized by the row count and filled by cursor position; an empty table
            // leaves it empty and nothing is written.
            ContentValues[] contentValuesArray = new ContentValues[cursor.getCount()];
            if (cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    // Pads the number to at least three digits: 7 gives "007", 123 stays "123",
                    // 1234 stays "1234".
                    String showNumberStr = formatter.format(values.getAsInteger(ShowReleaseTable.SHOW_NUMBER));
                    values.put(ShowReleaseTable.SHOW_FILE_URL,
                            "http://legacy-audio.example/music/" + showNumberStr + ".mp3");
                    // The search name is the unpadded number, a space and the upper-cased name, so
                    // 7 and "Night" give "7 NIGHT".
                    values.put(ShowReleaseTable.SHOW_NAME_SEARCH,
                            values.getAsString(ShowReleaseTable.SHOW_NUMBER) + " " +
                                    values.getAsString(ShowReleaseTable.SHOW_NAME).toUpperCase());
                    contentValuesArray[cursor.getPosition()] = values;
                } while (cursor.moveToNext());
            }
            // Every row is read out and the cursor closed before any write.
            cursor.close();
            int updateCounter = 0;
            for (ContentValues contentValues : contentValuesArray) {
                // Each row keeps its _id and show_number, so REPLACE overwrites it in place
                // instead of adding a row.
                long id = db.insertWithOnConflict(ShowReleaseTable.TABLE_NAME, null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    updateCounter++;
                }
            }
            Logger.w(TAG, "Database updateCounter = " + updateCounter);
        }

        /**
         * Adds the saved file path column and fills it for shows already saved.
         */
        private void updateDbTo5(SQLiteDatabase db) {
            db.execSQL(ALTER_TABLE + ShowReleaseTable.TABLE_NAME + ADD_COLUMN + ShowReleaseTable.SHOW_SAVED_FILE_PATH + TYPE_TEXT);

            // Only rows with saved status 1 get a path; the others keep null in the new column.
            Cursor cursor = db.query(ShowReleaseTable.TABLE_NAME,
                    new String[]{ShowReleaseTable.SHOW_FILE_URL, ShowReleaseTable._ID},
                    ShowReleaseTable.SHOW_SAVED_STATUS + " = 1", null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    // The file name is the last path segment of the URL, so ".../music/007.mp3"
                    // gives "007.mp3".
                    String fileName = Uri.parse(
                            cursor.getString(cursor.getColumnIndex(ShowReleaseTable.SHOW_FILE_URL))).getLastPathSegment();
                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                            + File.separator + "AerostatAudio"
                            + File.separator + fileName;
                    ContentValues values = new ContentValues(1);
                    values.put(ShowReleaseTable.SHOW_SAVED_FILE_PATH, filePath);
                    db.update(
                            ShowReleaseTable.TABLE_NAME,
                            values,
                            ShowReleaseTable._ID + " = " + cursor.getLong(cursor.getColumnIndex(ShowReleaseTable._ID)),
                            null);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        /**
         * Fills the search name of every row from its number and name by re-inserting each full
         * row.
         */
        private void updateDbTo4(SQLiteDatabase db) {
            Cursor cursor = db.query(ShowReleaseTable.TABLE_NAME, null, null, null, null, null, null);
            ContentValues[] contentValuesArray = new ContentValues[cursor.getCount()];
            if (cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    values.put(ShowReleaseTable.SHOW_NAME_SEARCH,
                            values.getAsString(ShowReleaseTable.SHOW_NUMBER) + " " +
                                    values.getAsString(ShowReleaseTable.SHOW_NAME).toUpperCase());
                    contentValuesArray[cursor.getPosition()] = values;
                } while (cursor.moveToNext());
            }
            cursor.close();
            int updateCounter = 0;
            for (ContentValues contentValues : contentValuesArray) {
                long id = db.insertWithOnConflict(ShowReleaseTable.TABLE_NAME, null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id > 0) {
                    updateCounter++;
                }
            }
            Logger.w(TAG, "Database updateCounter = " + updateCounter);
        }

        private void dropAndRecreateTables(SQLiteDatabase db) {
            Logger.w(TAG, "Database will be dropped!");
            db.execSQL(SQL_DELETE_TABLE_SHOWS);
            onCreate(db);
        }

        /**
         * Adds the upper-cased description search column and fills it for every row.
         */
        private void updateDbTo7(SQLiteDatabase db) {
            db.execSQL(ALTER_TABLE + ShowReleaseTable.TABLE_NAME + ADD_COLUMN + ShowReleaseTable.SHOW_DESCRIPTION_SEARCH + TYPE_TEXT);

            Cursor cursor = db.query(ShowReleaseTable.TABLE_NAME,
                    new String[]{ShowReleaseTable.SHOW_DESCRIPTION, ShowReleaseTable._ID},
                    null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String description = cursor.getString(
                            cursor.getColumnIndex(ShowReleaseTable.SHOW_DESCRIPTION));
                    ContentValues values = new ContentValues(1);
                    // show_description is NOT NULL, so toUpperCase always has a value.
                    values.put(ShowReleaseTable.SHOW_DESCRIPTION_SEARCH, description.toUpperCase());
                    db.update(
                            ShowReleaseTable.TABLE_NAME,
                            values,
                            ShowReleaseTable._ID + " = " + cursor.getLong(cursor.getColumnIndex(ShowReleaseTable._ID)),
                            null);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        /**
         * Adds the cue URL column and sets it for every row from the padded show number.
         */
        private void updateDbTo8(SQLiteDatabase db) {
            db.execSQL(ALTER_TABLE + ShowReleaseTable.TABLE_NAME + ADD_COLUMN + ShowReleaseTable.SHOW_CUE_URL + TYPE_TEXT);

            NumberFormat formatter = new DecimalFormat("000");
            Cursor cursor = db.query(ShowReleaseTable.TABLE_NAME, null, null, null, null, null, null);

            int updateCounter = 0;

            if (cursor.moveToFirst()) {
                do {

                    int showNumber = cursor.getInt(cursor.getColumnIndex(ShowReleaseTable.SHOW_NUMBER));
                    // Same three-digit padding as step 6, so show 42 gives a cue file named
                    // "042.cue".
                    String showNumberStr = formatter.format(showNumber);
                    String url = "http://audio-archive.example/cue/" + showNumberStr + ".cue";
                    ContentValues values = new ContentValues(1);
                    values.put(ShowReleaseTable.SHOW_CUE_URL, url);
                    updateCounter += db.update(
                            ShowReleaseTable.TABLE_NAME,
                            values,
                            ShowReleaseTable._ID + " = " + cursor.getLong(cursor.getColumnIndex(ShowReleaseTable._ID)),
                            null);
                } while (cursor.moveToNext());
            }
            cursor.close();
            Logger.w(TAG, "Database updateCounter = " + updateCounter);
        }

        /**
         * Points every row's file URL at a new location; the logged count is the number of rows
         * changed.
         */
        private void updateDbTo9(SQLiteDatabase db) {
            NumberFormat formatter = new DecimalFormat("000");
            Cursor cursor = db.query(ShowReleaseTable.TABLE_NAME, null, null, null, null, null, null);

            int updateCounter = 0;

            if (cursor.moveToFirst()) {
                do {

                    int showNumber = cursor.getInt(cursor.getColumnIndex(ShowReleaseTable.SHOW_NUMBER));
                    String showNumberStr = formatter.format(showNumber);
                    // Only the file URL changes; the search fields written by earlier steps stay
                    // as they are.
                    String url = "http://audio-archive.example/music/" + showNumberStr + ".mp3";
                    ContentValues values = new ContentValues(1);
                    values.put(ShowReleaseTable.SHOW_FILE_URL, url);
                    updateCounter += db.update(
                            ShowReleaseTable.TABLE_NAME,
                            values,
                            ShowReleaseTable._ID + " = " + cursor.getLong(cursor.getColumnIndex(ShowReleaseTable._ID)),
                            null);
                } while (cursor.moveToNext());
            }
            cursor.close();
            Logger.w(TAG, "Database updateCounter = " + updateCounter);
        }

        /**
         * Adds the listening progress column and sets it for existing rows.
         */
        private void updateDbTo10(SQLiteDatabase db) {
            db.execSQL(ALTER_TABLE + ShowReleaseTable.TABLE_NAME +
                    ADD_COLUMN + ShowReleaseTable.SHOW_LISTENING_PROGRESS + TYPE_REAL);

            Cursor cursor = db.query(ShowReleaseTable.TABLE_NAME, null, null, null, null, null, null);

            int updateCounter = 0;

            if (cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues(1);
                    // Existing rows get 0.0 so they don't read null, since the new column has no
                    // default.
                    values.put(ShowReleaseTable.SHOW_LISTENING_PROGRESS, 0.0f);
                    updateCounter += db.update(
                            ShowReleaseTable.TABLE_NAME,
                            values,
                            ShowReleaseTable._ID + " = " + cursor.getLong(cursor.getColumnIndex(ShowReleaseTable._ID)),
                            null);
                } while (cursor.moveToNext());
            }
            cursor.close();
            Logger.w(TAG, "Database updateCounter = " + updateCounter);
        }
    }
}
