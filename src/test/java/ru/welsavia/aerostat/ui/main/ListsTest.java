/*
 * Checks MainActivity's show list: searching, sorting, the favourites and saved playlists, and the
 * label rows that split search results. setUp stores four shows through TestSupport and waits for
 * the default order 13 12 2 1. rows() turns the visible list into a short string, and expect()
 * polls until it matches, then asserts once more so a timeout reports the actual rows.
 */
package ru.welsavia.aerostat.ui.main;

import android.content.ContentValues;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.storage.AerostatPrefs;
import ru.welsavia.aerostat.storage.Playlist;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.main.list.ShowReleaseRecyclerAdapter;

import static org.junit.Assert.assertEquals;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.insertShow(1, "Ирландия", "Баллады");
        TestSupport.insertShow(2, "Rock'n'roll", "Ирландия и Америка");
        TestSupport.insertShow(12, "Блюз", "Дельта");
        TestSupport.insertShow(13, "Фолк", "2 часа песен");
        TestSupport.bindPlayerService();
        activity = TestSupport.launch().get();
        expect("13 12 2 1");
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    /** The listed rows: show numbers, N and D for the "found in name" and "found in description" labels. */
    private String rows() {
        RecyclerView list = activity.findViewById(R.id.fr_recycler_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Label rows are plain TextViews and are read whole; show rows contribute only their
            // number, so a search can read as "N 1 D 2".
            CharSequence text = row instanceof TextView ? ((TextView) row).getText()
                    : ((TextView) row.findViewById(R.id.item_show_number)).getText();
            rows.append(' ').append(text);
        }
        // Label texts are swapped for N and D after joining, so expected strings need no localized
        // text.
        return rows.toString().trim().replace(context.getString(R.string.search_label_from_name), "N")
                .replace(context.getString(R.string.search_label_from_description), "D");
    }

    private void expect(String rows) {
        try {
            waitUntil(() -> rows.equals(rows()));
        } catch (AssertionError e) {
            assertEquals(rows, rows());
        }
    }

    /**
     * An empty result means no rows plus the empty view showing the message for that playlist or
     * search.
     */
    private void expectEmpty(int message) {
        expect("");
        TextView empty = activity.findViewById(R.id.empty_list_view);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(message), empty.getText().toString());
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The search item is added once the menu is built; setQuery with submit false filters as the
     * text changes.
     */
    private void search(String query) {
        waitUntil(() -> menu().findItem(R.id.action_search) != null);
        ((SearchView) menu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    /**
     * Updates the row through the resolver, and the list refreshes on its own, which expect() then
     * waits for.
     */
    private void set(int number, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        context.getContentResolver().update(Contract.ShowReleaseTable.buildShowUri(number), values, null, null);
    }

    @Test
    public void searchByNameDescriptionAndNumberThenSort() {
        // "ирланд" matches show 1's name and show 2's description, and the name match is listed
        // first.
        search("ирланд");
        expect("N 1 D 2");
        // Digits match the show number, so "13" finds show 13 under the name label.
        search("13");
        expect("N 13");
        search("zzz");
        expectEmpty(R.string.empty_msg_search);
        search("");
        expect("13 12 2 1");

        // Each sort action flips the order, so two presses return to newest first.
        menu().performIdentifierAction(R.id.action_sort, 0);
        expect("1 2 12 13");
        menu().performIdentifierAction(R.id.action_sort, 0);
        expect("13 12 2 1");
    }

    @Test
    public void favoritesAndSavedLists() {
        menu().performIdentifierAction(R.id.action_favorites, 0);
        expectEmpty(R.string.empty_msg_favorites);
        // The chosen playlist is stored in preferences as well as shown.
        assertEquals(Playlist.FAVORITES, AerostatPrefs.getCurrentPlaylist(context));
        set(2, Contract.ShowReleaseTable.SHOW_FAVORITE, 1);
        set(12, Contract.ShowReleaseTable.SHOW_FAVORITE, 1);
        expect("12 2");
        search("Блюз");
        expect("12");
        // Within favourites, show 2's description contains the query, yet the result is empty.
        search("ирланд");
        expectEmpty(R.string.empty_msg_search);

        menu().performIdentifierAction(R.id.action_saved, 0);
        expectEmpty(R.string.empty_msg_saved);
        assertEquals(Playlist.SAVED, AerostatPrefs.getCurrentPlaylist(context));
        set(1, Contract.ShowReleaseTable.SHOW_SAVED_STATUS, 1);
        set(13, Contract.ShowReleaseTable.SHOW_SAVED_STATUS, 2);
        expect("13 1");
    }

    @Test
    public void quotesNumbersAndLabelsInTheFilters() {
        // digits match the show number first; the name matches still come before the description ones
        search("2");
        // Shows 2 and 12 come under the name label and 13, whose description starts with "2",
        // under the description label.
        expect("N 2 12 D 13");
        RecyclerView list = activity.findViewById(R.id.fr_recycler_view);
        ShowReleaseRecyclerAdapter adapter = (ShowReleaseRecyclerAdapter) list.getAdapter();
        // Adapter positions include the label rows: N at 0, 2 at 1, 12 at 2, D at 3, so show 13 is
        // at 4.
        assertEquals(13, adapter.getItemByPosition(4).getNumber());
        int[] removed = {-1};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] = positionStart;
            }
        });
        adapter.showProgressFooter();
        adapter.hideProgressFooter();
        // The footer goes after the five items, at position 5, and its removal is reported at that
        // position.
        assertEquals(5, removed[0]);
        // An eleven-digit query matches nothing, and the list shows the search message instead.
        search("12345678901");
        expectEmpty(R.string.empty_msg_search);
        search("дельт");
        expect("D 12");
        // The apostrophe in the query reaches the filter and matches show 2's name "Rock'n'roll".
        search("k'n");
        expect("N 2");

        menu().performIdentifierAction(R.id.action_favorites, 0);
        for (int number : new int[] {1, 2, 12, 13}) set(number, Contract.ShowReleaseTable.SHOW_FAVORITE, 1);
        expect("13 12 2 1");
        search("2");
        // In favourites the same "2" finds 2 and 12 without labels and leaves out show 13, whose
        // match is only in its description.
        expect("2 12");
        search("12345678901");
        expectEmpty(R.string.empty_msg_search);
        search("k'n");
        expect("2");
    }
}
