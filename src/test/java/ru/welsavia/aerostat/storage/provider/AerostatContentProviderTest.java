/*
 * Checks the show table's content provider: how it routes URIs and how it upgrades a version 3
 * database. The first test runs each resolver operation on the collection URI and the single-show
 * URI, reading rows back as a semicolon-joined string of names. It then calls the provider
 * directly with an unmatched path and expects IllegalArgumentException from each operation. The
 * second test rewrites the app's database file into a version 3 schema with two rows, then opens a
 * fresh provider so the upgrade runs on its first query.
 */
package ru.welsavia.aerostat.storage.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.provider.Contract.ShowReleaseTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class AerostatContentProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Builds a row with no cue URL, saved status 0, no saved path and zero progress, varying only
     * the number and name.
     */
    private static ContentValues values(int number, String name) {
        return ContentHelper.createShowReleaseContentValues(new ShowRelease(number, name, "01.01.2010",
                "", "http://x/" + number + ".mp3", null, false, 0, 0, null, 0f));
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Joins the names in the order the provider returns them; with a null sort order that is
     * newest number first, as the assertions show.
     */
    private String names(Uri uri, String selection) {
        StringBuilder names = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            while (cursor.moveToNext()) names.append(text(cursor, "show_name")).append(';');
        }
        return names.toString();
    }

    private static void refused(ThrowingRunnable call) {
        assertThrows(IllegalArgumentException.class, call);
    }

    @Test
    public void eachUriAndOperation() {
        Uri shows = ShowReleaseTable.CONTENT_URI;
        Uri two = ShowReleaseTable.buildShowUri(2);
        // insert answers with the new row's item URI, the collection URI plus the show number.
        assertEquals(shows + "/1", resolver.insert(shows, values(1, "Первый")).toString());
        // Three values but a count of 2: the second show number 1 is not counted, and the name
        // read back afterwards is still the first one, so the duplicate replaced nothing.
        assertEquals(2, resolver.bulkInsert(shows, new ContentValues[]{
                values(1, "Дубль"), values(2, "Второй"), values(3, "Третий")}));
        assertEquals("Третий;Второй;Первый;", names(shows, null));
        assertEquals("Второй;", names(two, null));

        ContentValues favorite = new ContentValues();
        favorite.put("show_favorite", true);
        assertEquals(1, resolver.update(ShowReleaseTable.buildShowUri(3), favorite, null, null));
        // A selection on the collection URI filters all rows; on show 2's URI it is combined with
        // the number, and show 2 is not a favourite, so the result is empty.
        assertEquals("Третий;", names(shows, "show_favorite = 1"));
        assertEquals("", names(two, "show_favorite = 1"));
        assertEquals(1, resolver.delete(ShowReleaseTable.buildShowUri(1), null, null));
        // Deleting through the collection URI with a selection removes the matching row and
        // reports a count of 1.
        assertEquals(1, resolver.delete(shows, "show_number = 3", null));
        assertEquals("Второй;", names(shows, null));

        ContentProvider provider = resolver.acquireContentProviderClient(shows).getLocalContentProvider();
        assertEquals("vnd.android.cursor.dir/vnd." + Contract.AUTHORITY + ".shows", provider.getType(shows));
        assertEquals("vnd.android.cursor.item/vnd." + Contract.AUTHORITY + ".shows", provider.getType(two));
        Uri wrong = Uri.parse("content://" + Contract.AUTHORITY + "/tracks");
        refused(() -> provider.query(wrong, null, null, null, null));
        refused(() -> provider.insert(wrong, favorite));
        // bulkInsert is accepted only on the collection URI, so the item URI is refused.
        refused(() -> provider.bulkInsert(two, new ContentValues[]{values(2, "Второй")}));
        refused(() -> provider.update(wrong, favorite, null, null));
        refused(() -> provider.delete(wrong, null, null));
        refused(() -> provider.getType(wrong));
    }

    @Test
    public void upgradesAVersion3DatabaseKeepingItsRows() {
        // the start-up check has the app's provider create aerostat.db: wait for it, then make it version 3
        resolver.query(ShowReleaseTable.CONTENT_URI, null, null, null, null).close();
        // Opens the file directly with SQLite, bypassing the provider, to build the older schema.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("aerostat.db"), null)) {
            db.execSQL("DROP TABLE shows");
            db.execSQL("CREATE TABLE shows (_id INTEGER PRIMARY KEY, show_number INTEGER UNIQUE NOT NULL,"
                    + " show_name TEXT NOT NULL, show_name_srch TEXT NOT NULL, show_subtitle TEXT NOT NULL,"
                    + " show_description TEXT NOT NULL, show_file_url TEXT NOT NULL, show_favorite INTEGER NOT NULL,"
                    + " show_saved_status INTEGER NOT NULL, show_downloading_index TEXT NOT NULL)");
            db.execSQL("INSERT INTO shows VALUES (1, 7, 'Блюз', 'блюз', '01.01.2008', 'Про блюз', 'http://old/7.mp3', 1, 1, '0')");
            db.execSQL("INSERT INTO shows VALUES (2, 12, 'Рок', 'рок', '08.01.2008', 'Про рок', 'http://old/12.mp3', 0, 0, '0')");
            // Version 3 makes the provider's open path treat the file as an older database and
            // upgrade it.
            db.setVersion(3);
        }
        // A freshly built provider opens the rewritten file, so the upgrade runs on this query.
        ContentProvider provider = Robolectric.setupContentProvider(AerostatContentProvider.class);
        try (Cursor cursor = provider.query(ShowReleaseTable.CONTENT_URI, null, null, null, "show_number")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            // After the upgrade the name, favourite flag and status 1 are kept, the name search
            // column is rebuilt as the number plus the upper-cased name, a description search
            // column is filled, and listening progress starts at 0.
            assertEquals("Блюз|1|1|7 БЛЮЗ|ПРО БЛЮЗ|0", text(cursor, "show_name") + "|" + text(cursor, "show_favorite")
                    + "|" + text(cursor, "show_saved_status") + "|" + text(cursor, "show_name_srch")
                    + "|" + text(cursor, "show_description_srch") + "|" + text(cursor, "show_listening_progress"));
            // A row with status 1 gets a saved path in the public Music folder's AerostatAudio
            // subfolder, while the unsaved row 12 gets null.
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                    + "/AerostatAudio/7.mp3", text(cursor, "show_saved_file_path"));
            // Audio and cue URLs are rebuilt from the show number padded to three digits, so 7
            // becomes 007.
            assertEquals("http://audio-archive.example/music/007.mp3", text(cursor, "show_file_url"));
            assertEquals("http://audio-archive.example/cue/007.cue", text(cursor, "show_cue_url"));
            cursor.moveToNext();
            assertEquals("Рок", text(cursor, "show_name"));
            assertNull(text(cursor, "show_saved_file_path"));
        }
    }
}
