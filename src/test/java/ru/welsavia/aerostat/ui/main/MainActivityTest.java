/*
 * Launches MainActivity against the loopback server and checks that its four shows are listed,
 * newest first, under the all-shows title, and that the first row shows number 4 with its title
 * and date.
 */
package ru.welsavia.aerostat.ui.main;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import loopback.LoopbackServer;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;

import static org.junit.Assert.assertEquals;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    @Test
    public void launcherShowsTheShowsFromTheServer() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (LoopbackServer server = TestSupport.startServer()) {
            TestSupport.bindPlayerService();
            MainActivity activity = TestSupport.launch().get();
            RecyclerView list = activity.findViewById(R.id.fr_recycler_view);
            // Rows appear only after the list is fetched and stored, so wait for all four before
            // reading them.
            waitUntil(() -> list.getChildCount() == 4);

            assertEquals(activity.getString(R.string.all_shows_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            View first = list.getChildAt(0);
            assertEquals("4", ((TextView) first.findViewById(R.id.item_show_number)).getText().toString());
            assertEquals("Песни далёких островов", ((TextView) first.findViewById(R.id.item_show_title)).getText().toString());
            assertEquals("22.04.2007", ((TextView) first.findViewById(R.id.item_show_subtitle)).getText().toString());
        }
    }
}
