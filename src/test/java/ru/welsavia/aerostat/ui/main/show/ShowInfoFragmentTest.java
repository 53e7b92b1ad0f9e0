/*
 * Drives the show screen end to end under Robolectric. Each test starts a loopback server, binds
 * the player service, launches the main activity and waits for the show list to fill. Tests reach
 * the screen by tapping a list row or through the activity's broadcast helper. They then read
 * state back from views, the toolbar menu and the window's decor view, not from fragment fields.
 * The tests about menus and scrolling mark the showcase tutorial as seen, because on a first visit
 * it would cover the screen.
 */
package ru.welsavia.aerostat.ui.main.show;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import eightbitlab.com.blurview.BlurAlgorithm;
import loopback.LoopbackServer;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.AerostatPrefs;
import ru.welsavia.aerostat.storage.provider.ContentHelper;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.common.showcase.AppShowcaseView;
import ru.welsavia.aerostat.ui.main.MainActivity;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.welsavia.aerostat.TestSupport.findText;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class ShowInfoFragmentTest {

    private LoopbackServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.bindPlayerService();
        activity = TestSupport.launch().get();
        // Waits for exactly four rows so the positions passed to open() exist. The list is newest
        // first, so position 0 holds show number 4, as the first test asserts.
        waitUntil(() -> list() != null && list().getChildCount() == 4);
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        server.close();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.fr_recycler_view);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the show at this place in the list (newest first) and waits for its screen. */
    private ShowInfoFragment open(int position) {
        // getChildAt counts only rows that are laid out, so the helper waits for more than
        // position children before clicking one.
        waitUntil(() -> list() != null && list().getChildCount() > position);
        list().getChildAt(position).performClick();
        // The fragment swap is not immediate, so the helper polls the container until it holds the
        // show screen.
        waitUntil(() -> current() instanceof ShowInfoFragment);
        return (ShowInfoFragment) current();
    }

    private String visibleMenu() {
        StringBuilder visible = new StringBuilder();
        // Checks the five state items in a fixed order and joins the resource names of the visible
        // ones with spaces, so expected strings depend on that order. With only add-to-favourites
        // and download visible the result is "action_add_fav action_download"; with none visible
        // it is the empty string.
        for (int id : new int[]{R.id.action_add_fav, R.id.action_remove_fav, R.id.action_download,
                R.id.action_cancel_loading, R.id.action_delete}) {
            if (((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible()) {
                visible.append(activity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        return visible.toString().trim();
    }

    private void setSavedStatus(ShowRelease show, int status) {
        show.setSavedStatus(status);
        // Sets the status on the object, then writes the download state values built from it into
        // the provider row for that show number. Callers then wait for the menu to reflect the
        // stored status.
        activity.getContentResolver().update(Contract.ShowReleaseTable.buildShowUri(show.getNumber()),
                ContentHelper.createDownloadingStateValues(show), null, null);
    }

    private int playButtonVisibility() {
        return activity.findViewById(R.id.playButton).getVisibility();
    }

    private MaterialShowcaseView showcase() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Scans only the direct children of the decor view. A null result means no showcase is
        // attached, which the tests use to assert that it was dismissed.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) return (MaterialShowcaseView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void showFromTheListWithItsPlayButtonAndMenuByState() {
        // Marks the tutorial as seen so no showcase covers the toolbar and play button during this
        // test.
        AerostatPrefs.putShowcaseWasShown(activity, true);
        ShowInfoFragment fragment = open(0);
        assertEquals(4, fragment.getShowRelease().getNumber());
        assertEquals(fragment.getShowRelease().getDescription(),
                ((TextView) activity.findViewById(R.id.showDescriptionText)).getText().toString());

        assertEquals(View.VISIBLE, playButtonVisibility());
        activity.findViewById(R.id.playButton).performClick();
        // Once play is tapped the button hides, and reopening the same show from the list keeps it
        // hidden.
        waitUntil(() -> playButtonVisibility() == View.GONE);
        activity.onBackPressed();
        fragment = open(0);
        assertEquals(View.GONE, playButtonVisibility());

        // The menu moves through four states. First it is neither a favourite nor saved; then it
        // is a favourite; then downloading swaps download for cancel; then saved swaps cancel for
        // delete.
        waitUntil(() -> visibleMenu().equals("action_add_fav action_download"));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_fav, 0);
        waitUntil(() -> visibleMenu().equals("action_remove_fav action_download"));
        setSavedStatus(fragment.getShowRelease(), ShowRelease.STATUS_DOWNLOADING);
        waitUntil(() -> visibleMenu().equals("action_remove_fav action_cancel_loading"));
        setSavedStatus(fragment.getShowRelease(), ShowRelease.STATUS_SAVED);
        waitUntil(() -> visibleMenu().equals("action_remove_fav action_delete"));
    }

    @Test
    public void showcaseOnTheFirstVisitOnlyThenThePlayerTitle() {
        // No showcase flag is set here, so the first open starts the tutorial.
        open(0);
        waitUntil(() -> showcase() != null);
        assertNotNull(findText(showcase(), activity.getString(R.string.showcase_desc1_text)));

        findText(showcase(), activity.getString(R.string.showcase_button_ok)).performClick();
        waitUntil(() -> showcase() != null);
        assertNotNull(findText(showcase(), activity.getString(R.string.showcase_desc2_text)));
        // The second step must centre on the player title. The showcase keeps its y position in a
        // private field, which is read by reflection and compared with the point ViewTarget
        // computes for that view.
        assertEquals(new ViewTarget(activity.getPlayerTitleView()).getPoint().y,
                (int) ReflectionHelpers.getField(showcase(), "mYPosition"));
        findText(showcase(), activity.getString(R.string.showcase_button_ok)).performClick();
        assertNull(showcase());

        activity.onBackPressed();
        // A second show opened after the tutorial ends must not bring it back. Idling the main
        // looper for a second lets any delayed showcase post run before the check.
        open(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(showcase());
    }

    @Test
    public void scrollingHidesThePlayButtonOnlyWhileTheShowIsOnScreen() {
        AerostatPrefs.putShowcaseWasShown(activity, true);
        // Two hundred lines of description make the scroll view tall enough to move by 500 pixels.
        MainActivity.openShowInfoBroadcastMessage(activity, TestSupport.insertShow(5, "Длинный", "строка\n".repeat(200)));
        waitUntil(() -> current() instanceof ShowInfoFragment);
        activity.findViewById(R.id.playlistButton).performClick();
        waitUntil(() -> current() instanceof ShowPlayListFragment);
        // a scroll elsewhere in the window, as the window reports it
        ViewTreeObserver window = activity.getWindow().getDecorView().getViewTreeObserver();
        // dispatchOnScrollChanged is not public, hence the reflective call. This one arrives while
        // the playlist covers the show screen.
        ReflectionHelpers.callInstanceMethod(window, "dispatchOnScrollChanged");

        activity.onBackPressed();
        waitUntil(() -> current() instanceof ShowInfoFragment);
        activity.findViewById(R.id.scrollView).scrollTo(0, 500);
        ReflectionHelpers.callInstanceMethod(window, "dispatchOnScrollChanged");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The play button is moved down by the same 500 pixels the scroll view moved.
        assertEquals(500f, activity.findViewById(R.id.playButton).getTranslationY(), 0f);
    }

    @Test
    public void aShowcaseTakenOffTheWindowReleasesItsBlur() {
        boolean[] destroyed = {false};
        // This blur returns the bitmap unchanged and only records whether destroy was called.
        AppShowcaseView showcase = new AppShowcaseView(activity, new BlurAlgorithm() {
            public Bitmap blur(Bitmap bitmap, float blurRadius) { return bitmap; }
            public void destroy() { destroyed[0] = true; }
            public boolean canModifyBitmap() { return true; }
            public Bitmap.Config getSupportedBitmapConfig() { return Bitmap.Config.ARGB_8888; }
        });
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Attaching the showcase to the decor view and then detaching it must be enough to destroy
        // the blur, with no other call.
        decor.addView(showcase);
        decor.removeView(showcase);
        assertTrue(destroyed[0]);
    }
}
