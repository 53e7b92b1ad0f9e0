/*
 * Covers the shows list screen: refreshing from the stored highest show number, how failures are
 * shown with and without listed shows, a slow database response, favourites, marking as listened,
 * the fast-scroll thumb's height and the listened threshold. setUp starts a loopback server and
 * binds the player service for each test. refresh() calls the swipe layout's listener directly,
 * reached through reflection, rather than acting out a swipe.
 */
package ru.welsavia.aerostat.ui.main.list;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.AppFastScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import solletia.hunky.core.Report;

import loopback.LoopbackServer;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.api.processor.GetNewShowReleasesProcessor;
import ru.welsavia.aerostat.storage.AerostatPrefs;
import ru.welsavia.aerostat.ui.main.MainActivity;
import ru.welsavia.aerostat.ui.main.show.ShowInfoFragment;
import ru.welsavia.aerostat.util.ShowReleaseUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class ShowsListFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.bindPlayerService();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        server.close();
    }

    /**
     * Waits for exactly the given row count, so the list is settled before the test acts.
     */
    private void launch(int rows) {
        activity = TestSupport.launch().get();
        waitUntil(() -> list().getChildCount() == rows);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.fr_recycler_view);
    }

    private String numbers() {
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            numbers.append(((TextView) list().getChildAt(i).findViewById(R.id.item_show_number)).getText()).append(' ');
        }
        return numbers.toString().trim();
    }

    /**
     * The listener is a private field of SwipeRefreshLayout, so it is read through field() and
     * called as a real swipe would.
     */
    private void refresh() throws Exception {
        Object swipeRefresh = activity.findViewById(R.id.fr_list_swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, swipeRefresh, "mListener")).onRefresh();
    }

    /** A private field of the androidx widgets, which offer no other way to reach it. */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private ShowRelease stored(int number) {
        return ShowReleaseUtils.getShowRelease(number, context);
    }

    @Test
    public void refreshAsksForShowsFromTheStoredNumber() throws Exception {
        TestSupport.insertShow(1, "Ирландия", "");
        AerostatPrefs.putMaxShowNumber(context, 3);
        // With a stored maximum of 3, launching lists only the one stored row.
        launch(1);

        refresh();
        waitUntil(() -> list().getChildCount() == 3);
        // The refresh adds 4 and 3 but not 2, so the request starts at the stored number, and the
        // maximum then becomes 4.
        assertEquals("4 3 1", numbers());
        assertEquals("Джордж Харрисон. Тихий битл", stored(3).getName());
        assertEquals(4, AerostatPrefs.getMaxShowNumber(context, 0));
    }

    @Test
    public void networkErrorsReachTheList() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline, which with no rows
        // shows the full-screen error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = TestSupport.launch().get();
        View errorText = activity.findViewById(R.id.network_error_text);
        waitUntil(() -> errorText.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_error_icon).getVisibility());
        View empty = activity.findViewById(R.id.empty_list_view);
        // Waits for a real height so the window positions below can be compared.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE && empty.getHeight() > 0);
        int[] emptyAt = new int[2], errorAt = new int[2];
        empty.getLocationInWindow(emptyAt);
        errorText.getLocationInWindow(errorAt);
        // The empty text must start at or below the error text's bottom edge.
        assertTrue("the empty and error texts overlap", emptyAt[1] >= errorAt[1] + errorText.getHeight());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        refresh();
        waitUntil(() -> list().getChildCount() == 4);
        assertEquals(View.GONE, errorText.getVisibility());
        assertEquals(4, AerostatPrefs.getMaxShowNumber(context, 0));

        // with shows listed, a failure is only a toast: offline, or the database answering with an error
        shadowOf(connectivity).setActiveNetworkInfo(null);
        refresh();
        waitUntil(() -> ShadowToast.showedToast(context.getString(R.string.smth_error)));
        assertEquals(View.GONE, errorText.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Points the system property at a path the loopback server does not serve, so the second
        // refresh fails with a server answer and raises a second toast.
        System.setProperty("firebase.database.url", server.getBaseUrl() + "/missing");
        refresh();
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void aDatabaseSilentForAMinuteIsATimeout() throws Exception {
        // The reply promises 100 bytes but trickles out 14 spaces, one every five seconds, over
        // about seventy seconds without completing; the processor must still report FAILURE.
        System.setProperty("firebase.database.url", TestSupport.answerOnce(out -> {
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes());
            for (int i = 0; i < 14; i++) {
                out.write(' ');
                Thread.sleep(5000);
            }
        }));
        // Runs the processor synchronously on this thread, starting from show number 1.
        Report report = new GetNewShowReleasesProcessor(1).execute(context, null);
        assertEquals(Report.Status.FAILURE, report.getStatus());
    }

    @Test
    public void favouriteFromTheStarAndFromTheShowMenu() {
        TestSupport.insertShow(1, "Ирландия", "");
        launch(1);
        list().getChildAt(0).findViewById(R.id.item_show_fav).performClick();
        waitUntil(() -> stored(1).isFavorite());
        // Adding a favourite also writes a Tracker log line naming the action and the show number.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("label=add_favorite, value=1")));
        list().getChildAt(0).findViewById(R.id.item_show_fav).performClick();
        waitUntil(() -> !stored(1).isFavorite());

        // Opening the show's detail screen shows only the favourite action that applies, add or
        // remove.
        list().getChildAt(0).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShowInfoFragment);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        waitUntil(() -> menu.findItem(R.id.action_add_fav) != null && menu.findItem(R.id.action_add_fav).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_fav).isVisible());
        menu.performIdentifierAction(R.id.action_add_fav, 0);
        waitUntil(() -> stored(1).isFavorite() && menu.findItem(R.id.action_remove_fav).isVisible());
        assertFalse(menu.findItem(R.id.action_add_fav).isVisible());
        menu.performIdentifierAction(R.id.action_remove_fav, 0);
        waitUntil(() -> !stored(1).isFavorite() && menu.findItem(R.id.action_add_fav).isVisible());
    }

    @Test
    public void markAndUnmarkAsListenedFromTheLongPressMenu() {
        TestSupport.insertShow(1, "Ирландия", "");
        launch(1);
        // The first pass marks the show listened and shows progress 100; the second unmarks it and
        // shows 0, with the menu's first item changing title between them.
        for (int progress : new int[] {100, 0}) {
            list().getChildAt(0).performLongClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(progress == 100 ? R.string.action_mark_as_listened_title
                    : R.string.action_unmark_as_listened_title), shadowOf(dialog).getItems()[0]);
            shadowOf(dialog).clickOnItem(0);
            waitUntil(() -> ((ProgressBar) list().getChildAt(0).findViewById(R.id.item_show_progress)).getProgress() == progress);
            assertEquals(progress == 100, stored(1).isListened());
        }
    }

    @Test
    public void fastScrollThumbKeepsItsMinimumHeight() throws Exception {
        // Three hundred rows make the list long enough to need a vertical scrollbar.
        for (int number = 1; number <= 300; number++) TestSupport.insertShow(number, "Show " + number, "");
        activity = TestSupport.launch().get();
        waitUntil(() -> list().getChildCount() > 0);
        // the scroller learns the list's size when drawn, then sizes its thumb on scrolling
        list().draw(new Canvas(Bitmap.createBitmap(list().getWidth(), list().getHeight(), Bitmap.Config.ARGB_8888)));
        // The scroll makes the scroller work out its thumb from the size it learned when drawn.
        list().scrollBy(0, 100);
        AppFastScroller scroller = null;
        for (int i = 0; i < list().getItemDecorationCount(); i++) {
            if (list().getItemDecorationAt(i) instanceof AppFastScroller) scroller = (AppFastScroller) list().getItemDecorationAt(i);
        }
        // Both values are private fields of AppFastScroller's superclass, read through reflection.
        assertEquals(true, field(AppFastScroller.class.getSuperclass(), scroller, "mNeedVerticalScrollbar"));
        // With 300 rows the computed thumb would be small, so it must be held at the minimum
        // height resource.
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.fastscroll_minimum_thumb_height),
                field(AppFastScroller.class.getSuperclass(), scroller, "mVerticalThumbHeight"));
    }

    @Test
    public void listenedFromNinetyPercent() {
        // The threshold is 0.9 of the show: 0.9 counts as listened and 0.89 does not.
        assertTrue(new ShowRelease(1, "", "", "", "", "", false, 0, 0, null, 0.9f).isListened());
        assertFalse(new ShowRelease(1, "", "", "", "", "", false, 0, 0, null, 0.89f).isListened());
    }
}
