/*
 * Checks the show playlist: tracks parsed from a show's CUE file, and taps that look a track up
 * through Yandex Music's search and open the result. It also covers what happens when the CUE or
 * the search is slow, missing or cut off. Two loopback servers serve the shows and the search
 * answers. setUp swaps in a Fuel client that logs every search, can hold it back on a latch, and
 * sends it to whatever URL searchAnswer names at that moment. Tests set searchAnswer or
 * searchAnswered before the request they aim at, and tearDown restores Fuel's original client.
 */
package ru.welsavia.aerostat.ui.main.show;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.kittinunf.fuel.core.Client;
import com.github.kittinunf.fuel.core.FuelManager;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import loopback.LoopbackServer;
import ru.welsavia.aerostat.AerostatApplication;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.api.model.CueTrackData;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.cue.CueHelper;
import ru.welsavia.aerostat.ui.main.MainActivity;
import ru.welsavia.aerostat.util.ShowReleaseUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class ShowPlayListFragmentTest {

    private LoopbackServer server;
    /**
     * Serves files from src/test/resources/yandex; searchAnswer points at one of them.
     */
    private LoopbackServer yandex;
    private Client fuelClient;
    private URL searchAnswer;
    private final List<String> searches = new ArrayList<>();
    /**
     * A count of zero lets every search through at once. A test swaps in a count of one to hold a
     * search until it calls countDown.
     */
    private CountDownLatch searchAnswered = new CountDownLatch(0);
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        yandex = new LoopbackServer(new File("src/test/resources/yandex"));
        searchAnswer = new URL(yandex.getBaseUrl() + "/music-search.json");
        fuelClient = FuelManager.Companion.getInstance().getClient();
        // Yandex Music's search, answered on loopback
        FuelManager.Companion.getInstance().setClient(new Client() {
            @Override
            public Response executeRequest(Request request) {
                // Records the URL decoded as UTF-8 before redirecting, so tests can compare
                // against the readable query text the app built.
                searches.add(URLDecoder.decode(request.getUrl().toString(), StandardCharsets.UTF_8));
                try {
                    searchAnswered.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // The URL is replaced only after logging. The request then goes through the client
                // saved from FuelManager, so a real HTTP call reaches the loopback server.
                request.setUrl(searchAnswer);
                return fuelClient.executeRequest(request);
            }

            @Override
            public Object awaitRequest(Request request, Continuation<? super Response> continuation) {
                // The suspending variant runs the same blocking code and returns the Response
                // directly instead of suspending.
                return executeRequest(request);
            }
        });
        TestSupport.bindPlayerService();
        activity = TestSupport.launch().get();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        // FuelManager's instance is shared, so without restoring the original client later tests
        // would keep using this one.
        FuelManager.Companion.getInstance().setClient(fuelClient);
        yandex.close();
        server.close();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the show's screen as the list does, then its playlist. */
    private RecyclerView playlistOf(int number) {
        // The show may not be in the provider yet, so the helper polls ShowReleaseUtils before
        // broadcasting it.
        waitUntil(() -> ShowReleaseUtils.getShowRelease(number, activity) != null);
        MainActivity.openShowInfoBroadcastMessage(activity, ShowReleaseUtils.getShowRelease(number, activity));
        waitUntil(() -> current() instanceof ShowInfoFragment);
        activity.findViewById(R.id.playlistButton).performClick();
        waitUntil(() -> current() instanceof ShowPlayListFragment);
        return activity.findViewById(R.id.playlistRecyclerView);
    }

    private static String track(RecyclerView tracks, int position) {
        // Joins title and subtitle with an en dash, the form the expected lists use.
        return ((TextView) tracks.getChildAt(position).findViewById(R.id.title)).getText() + " – "
                + ((TextView) tracks.getChildAt(position).findViewById(R.id.subtitle)).getText();
    }

    private Intent tapTrack(RecyclerView tracks, int position) {
        tracks.getChildAt(position).performClick();
        Intent[] started = new Intent[1];
        // The array holds the intent because a lambda can only capture an effectively final
        // variable. Polling stops at the first activity started after the click.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void tracksFromTheCueWithoutTheHostAndATapOpensTheTrackInYandexMusic() {
        RecyclerView tracks = playlistOf(1);
        waitUntil(() -> tracks.getChildCount() == 3);
        assertEquals(Arrays.asList("The Pogues – A Rainy Night in Soho", "The Dubliners – The Irish Rover",
                "Мельница – Ночная кобыла"), Arrays.asList(track(tracks, 0), track(tracks, 1), track(tracks, 2)));

        Intent intent = tapTrack(tracks, 2);
        // The search query joins performer and title with a plain hyphen, unlike the en dash shown
        // in the list.
        assertEquals(Arrays.asList("https://music.yandex.ru/handlers/music-search.jsx"
                + "?text=Мельница - Ночная кобыла&type=tracks&page=0"), searches);
        assertEquals("ru.yandex.music", intent.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://music.yandex.ru/album/3763108/track/30823467?play=false", intent.getDataString());
    }

    @Test
    public void aFailedSearchFallsBackToTheSearchIntent() throws Exception {
        // Points the redirected search at a file the loopback server lacks, so the search fails.
        // The tap then falls back to a play-from-search intent for the same package, with
        // performer and title as the query.
        searchAnswer = new URL(yandex.getBaseUrl() + "/missing.json");
        RecyclerView tracks = playlistOf(1);
        waitUntil(() -> tracks.getChildCount() == 3);
        Intent intent = tapTrack(tracks, 0);
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, intent.getAction());
        assertEquals("ru.yandex.music", intent.getComponent().getPackageName());
        assertEquals("The Pogues - A Rainy Night in Soho", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void leavingThePlaylistBeforeTheCueOrTheTrackArrivesShowsAndOpensNothing() throws Exception {
        // what would crash the app: exceptions that nothing caught
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The previous default handler is kept and restored in finally, even if the steps throw,
        // so later tests run with the usual handler.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            leaveThePlaylistBeforeTheCueOrTheTrackArrives();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        // Comparing against an empty list prints any collected exceptions when the check fails.
        assertEquals(Collections.emptyList(), uncaught);
    }

    private void leaveThePlaylistBeforeTheCueOrTheTrackArrives() throws Exception {
        // Holds back the CUE answer until the test has left the playlist.
        CountDownLatch cueAnswered = new CountDownLatch(1);
        byte[] cue = Files.readAllBytes(new File("stubs/server/data/cue/1.cue").toPath());
        // answerOnce takes a writer for one raw HTTP response. The show's CUE URL is its base plus
        // /9.cue, and the response carries the bytes of stubs/server/data/cue/1.cue with a
        // matching Content-Length.
        TestSupport.insertShow(9, "Медленная сеть", "", TestSupport.answerOnce(out -> {
            cueAnswered.await();
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + cue.length + "\r\n\r\n").getBytes());
            out.write(cue);
        }) + "/9.cue");
        playlistOf(9);
        activity.onBackPressed();
        waitUntil(() -> current() instanceof ShowInfoFragment);
        cueAnswered.countDown();
        File cueFile = new File(AerostatApplication.getInstance().getCueFilesDirPath(), "9.cue");
        // The download must still reach full length after the playlist is gone; only then does the
        // missing error dialog show that nothing reacted to it.
        waitUntil(() -> cueFile.length() == cue.length);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());

        // A new latch with a count of one holds the next search. The Fuel client reads this field
        // on each request, so the change takes effect there.
        searchAnswered = new CountDownLatch(1);
        activity.onBackPressed();
        RecyclerView tracks = playlistOf(1);
        waitUntil(() -> tracks.getChildCount() == 3);
        tracks.getChildAt(0).performClick();
        // One logged search means the request is in flight and blocked, so leaving now happens
        // before its answer.
        waitUntil(() -> searches.size() == 1);
        activity.onBackPressed();
        waitUntil(() -> current() instanceof ShowInfoFragment);
        searchAnswered.countDown();
        // A dialog is showing while the search runs. Once it closes and the looper idles, no
        // activity may have been started for the track.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCueThatCannotBeFetchedShowsTheDialog() throws Exception {
        // Show 7 goes through the three-argument helper and its CUE cannot be fetched, so the
        // playlist shows the no-connection dialog and stays empty.
        TestSupport.insertShow(7, "Без сети", "CUE не скачать");
        RecyclerView tracks = playlistOf(7);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_error_no_internet_connection_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, tracks.getChildCount());

        // cut off midway: no part of it is kept to be parsed later
        ShowRelease cutOff = TestSupport.insertShow(10, "Обрыв", "", TestSupport.answerOnce(out -> out.write(
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nTITLE \"Аэростат 10\"\n".getBytes(StandardCharsets.UTF_8))));
        // The chunked response declares a chunk of 0x400 bytes, that is 1024, but sends only one
        // short line before closing. getCueData must therefore throw IOException and leave no
        // 10.cue behind.
        assertThrows(IOException.class, () -> CueHelper.getCueData(cutOff));
        assertFalse(new File(AerostatApplication.getInstance().getCueFilesDirPath(), "10.cue").exists());
    }

    @Test
    public void aCueInTheCueFolderIsParsedWithStopTimesFromTheNextStart() throws Exception {
        ShowRelease show = TestSupport.insertShow(8, "Из папки", "CUE уже скачан");
        File cue = new File(AerostatApplication.getInstance().getCueFilesDirPath(), "8.cue");
        // Written in windows-1251 with INDEX times as minutes:seconds:frames; the third start is
        // past one hour.
        Files.write(cue.toPath(), ("TITLE \"Аэростат 8\"\n"
                + "  TRACK 01 AUDIO\n    TITLE \"Вступление\"\n    PERFORMER \"БГ\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Город золотой\"\n    PERFORMER \"Аквариум\"\n    INDEX 01 02:30:00\n"
                + "  TRACK 03 AUDIO\n    TITLE \"Сайгон\"\n    PERFORMER \"Аквариум\"\n    INDEX 01 61:05:00\n")
                .getBytes(Charset.forName("windows-1251")));
        List<CueTrackData> tracks = CueHelper.getCueData(show);
        // Sorted by start time so the assertion has a fixed order to compare.
        tracks.sort(Comparator.comparingLong(CueTrackData::getStartTime));
        List<String> parsed = new ArrayList<>();
        for (CueTrackData t : tracks) {
            parsed.add(t.getPerformer() + " " + t.getTitle() + " " + t.getStartTime() + "-" + t.getStopTime());
        }
        // Times are in milliseconds: 02:30:00 gives 150000, and 61:05:00 gives 61*60+5 = 3665
        // seconds, so 3665000. Each stop is the next track's start, and the last track ends at
        // Long.MAX_VALUE.
        assertEquals(Arrays.asList("БГ Вступление 0-150000", "Аквариум Город золотой 150000-3665000",
                "Аквариум Сайгон 3665000-" + Long.MAX_VALUE), parsed);

        // A file with no TRACK entries parses to an empty list rather than failing.
        Files.write(cue.toPath(), "REM DATE 2010\nTITLE \"Aerostat 8\"\nFILE \"8.mp3\" MP3\n".getBytes());
        assertTrue(CueHelper.getCueData(show).isEmpty());
    }
}
