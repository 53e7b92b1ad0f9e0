package ru.welsavia.aerostat.player;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import loopback.LoopbackServer;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.AerostatPrefs;
import ru.welsavia.aerostat.storage.Playlist;
import ru.welsavia.aerostat.storage.provider.ContentHelper;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.ui.main.MainActivity;
import ru.welsavia.aerostat.util.Formatter;
import ru.welsavia.aerostat.util.ShowReleaseUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerServiceTest {

    private LoopbackServer server;
    private PodcastPlayerService service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        service = TestSupport.bindPlayerService();
        activity = TestSupport.launch().get();
        waitUntil(() -> ((RecyclerView) activity.findViewById(R.id.fr_recycler_view)).getChildCount() == 4);
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
        server.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private long position() {
        return service.getCurrentState().getCurrentPosition();
    }

    /** What the list's and the show screen's play buttons do. */
    private void play(int number) {
        MainActivity.playShowBroadcastMessage(activity, ShowReleaseUtils.getShowRelease(number, activity));
        waitUntil(() -> service.getCurrentState().isPlaying() && text(R.id.player_title).startsWith(number + " – "));
    }

    private void seek(int ms) {
        SeekBar seekBar = activity.findViewById(R.id.player_seek_bar);
        seekBar.setProgress(ms);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The system's part: the headset's or Bluetooth device's button through the media session. */
    private void mediaButton(int keyCode) {
        MediaSession session = ReflectionHelpers.getField(service, "mMediaSession");
        Object handler = ReflectionHelpers.getField(session, "mCallback");
        MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    }

    @Test
    public void controlsAndTheTrackOfTheMoment() {
        play(1);
        waitUntil(() -> text(R.id.player_track).equals("БГ – Вступление"));
        click(R.id.player_play_pause);
        assertTrue(service.getCurrentState().isPaused());
        click(R.id.player_rewind);
        assertEquals(0, position());
        click(R.id.player_forward);
        click(R.id.player_forward);
        click(R.id.player_forward);
        assertEquals(45000, position());
        assertEquals("00:45", text(R.id.player_elapsed));
        assertEquals("The Dubliners – The Irish Rover", text(R.id.player_track));
        click(R.id.player_rewind);
        assertEquals(30000, position());
        assertEquals("БГ – О Шейне Макгоуэне", text(R.id.player_track));
        click(R.id.player_play_pause);
        waitUntil(() -> position() > 30500);
        assertTrue(service.getCurrentState().isPlaying());
    }

    @Test
    public void theListeningTimeIsResumedWhenTheShowIsOpenedAgain() {
        play(1);
        click(R.id.player_play_pause);
        seek(40000);
        play(2);
        play(1);
        assertTrue(String.valueOf(position()), position() >= 40000 && position() < 41000);
    }

    @Test
    public void completionAndMediaButtonsGoOnInTheCurrentListAndOrder() {
        AerostatPrefs.putSortPlaylist(activity, true); // oldest first: 1, 2, 3, 4
        play(2);
        seek(95000);
        waitUntil(() -> text(R.id.player_title).startsWith("3 – ") && service.getCurrentState().isPlaying());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitUntil(() -> text(R.id.player_title).startsWith("4 – "));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitUntil(() -> text(R.id.player_title).startsWith("3 – "));

        // the end of the list stops playback: no bar, no notification, and a show can be played again
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitUntil(() -> text(R.id.player_title).startsWith("4 – ") && service.getCurrentState().isPlaying());
        seek(101000);
        waitUntil(() -> activity.findViewById(R.id.player_bar).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.player_bar).getVisibility());
        assertTrue(service.getCurrentState().isReleased() && shadowOf(service).isForegroundStopped());
        play(1);
    }

    @Test
    public void aFailedShowKeepsNoTrackOrTimeOfTheShowBefore() {
        play(1);
        click(R.id.player_forward);
        waitUntil(() -> text(R.id.player_track).equals("The Pogues – A Rainy Night in Soho"));
        click(R.id.player_play_pause);
        MainActivity.playShowBroadcastMessage(activity, TestSupport.insertShow(5, "Нет файла", ""));
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.smth_error)));
        assertEquals("5 – Нет файла", text(R.id.player_title));
        assertEquals(activity.getString(R.string.player_no_track_data_text), text(R.id.player_track));
        assertEquals("00:00 / 00:00", text(R.id.player_elapsed) + " / " + text(R.id.player_total));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.player_seek_bar)).getProgress());
    }

    @Test
    public void headsetUnplugPausesAndTheNotificationActionsControlThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        play(1);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitUntil(() -> service.getCurrentState().isPaused());

        View notification = shadowOf(service).getLastForegroundNotification().bigContentView
                .apply(app, new FrameLayout(app));
        tap(notification, R.id.notif_play_pause);
        assertTrue(service.getCurrentState().isPlaying());
        tap(notification, R.id.notif_play_pause);
        assertTrue(service.getCurrentState().isPaused());
        long paused = position();
        tap(notification, R.id.notif_forward);
        assertEquals(paused + 15000, position());
        tap(notification, R.id.notif_rewind);
        assertEquals(paused, position());
        tap(notification, R.id.notif_play_pause);
        tap(notification, R.id.notif_close);
        assertTrue(service.getCurrentState().isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The notification's button sends its PendingIntent: the system starts the service with it. */
    private void tap(View notification, int id) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        notification.findViewById(id).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    @Test
    public void nextAndPreviousStayInTheCurrentListWhenTheShowIsInIt() {
        // newest first, the default order: 4, 3, 2, 1
        ShowRelease four = mark(4, true, false), three = mark(3, false, true);
        ShowRelease two = mark(2, false, false), one = mark(1, true, true);
        AerostatPrefs.putCurrentPlaylist(activity, Playlist.FAVORITES);
        assertEquals(1, skip(four, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(4, skip(one, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(2, skip(three, KeyEvent.KEYCODE_MEDIA_NEXT));
        AerostatPrefs.putCurrentPlaylist(activity, Playlist.SAVED);
        assertEquals(1, skip(three, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(3, skip(one, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(1, skip(two, KeyEvent.KEYCODE_MEDIA_NEXT));
        AerostatPrefs.putCurrentPlaylist(activity, Playlist.ALL);
        assertEquals(3, skip(four, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(2, skip(one, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
    }

    private ShowRelease mark(int number, boolean favorite, boolean saved) {
        ShowRelease show = ShowReleaseUtils.getShowRelease(number, activity);
        show.setFavorite(favorite);
        show.setSavedStatus(saved ? ShowRelease.STATUS_SAVED : ShowRelease.STATUS_NOT_SAVED);
        show.setSavedFilePath(music(number).toString());
        ContentValues values = ContentHelper.createDownloadingStateValues(show);
        values.putAll(ContentHelper.createFavoriteContentValues(show));
        activity.getContentResolver().update(Contract.ShowReleaseTable.buildShowUri(number), values, null, null);
        return show;
    }

    private int skip(ShowRelease from, int keyCode) {
        String fromTitle = from.getNumber() + " – ";
        service.openShowRelease(from, false, false);
        waitUntil(() -> text(R.id.player_title).startsWith(fromTitle));
        mediaButton(keyCode);
        waitUntil(() -> !text(R.id.player_title).startsWith(fromTitle));
        return Integer.parseInt(text(R.id.player_title).split(" ")[0]);
    }

    private static Uri music(int number) {
        return Uri.fromFile(new File("stubs/server/data/music/" + number + ".mp3").getAbsoluteFile());
    }

    @Test
    public void exoPlayerIgnoresCallsThatDoNotFitItsState() {
        List<String> events = new ArrayList<>();
        ExoPlayer player = new ExoPlayer(activity);
        player.setListener(new Player.PlayerCallback() {
            public void onPlaying() { events.add("playing"); }
            public void onPreparing() { events.add("preparing"); }
            public void onPrepared() { events.add("prepared"); }
            public void onPaused() { events.add("paused"); }
            public void onError(String error) { events.add("error"); }
            public void onCompletion() { events.add("completed"); }
        });
        player.play();
        player.pause();
        player.getCurrentState().prepared();
        assertTrue(events.isEmpty());

        player.prepare(music(9));
        waitUntil(() -> events.contains("error"));
        player.release();
        player.prepare(music(1));
        player.play();
        waitUntil(() -> events.contains("prepared"));
        assertEquals(90000, player.getDuration());
        player.getCurrentState().completed();
        player.play();
        player.pause();
        player.getCurrentState().completed();
        player.seekTo(89000);
        player.play();
        waitUntil(() -> events.contains("completed"));
        player.play();
        player.release();
        player.pause();
        assertTrue(player.isReleased());
        assertEquals(Arrays.asList("preparing", "error", "preparing", "prepared", "playing", "paused", "playing",
                "completed"), events);
    }

    @Test
    public void mediaPlayerReportsASourceItCannotOpenAsAnError() {
        List<String> events = new ArrayList<>();
        MediaPlayer player = new MediaPlayer(activity);
        player.setListener(new Player.PlayerCallback() {
            public void onPlaying() { }
            public void onPreparing() { events.add("preparing"); }
            public void onPrepared() { }
            public void onPaused() { }
            public void onError(String error) { events.add("error"); }
            public void onCompletion() { }
        });
        player.prepare(Uri.parse("content://nowhere/1.mp3"));
        player.release();
        player.prepare(Uri.parse("content://nowhere/2.mp3"));
        assertEquals(Arrays.asList("preparing", "error", "preparing", "error"), events);
    }

    @Test
    public void formatsMinutesAndSecondsWithPadding() {
        assertEquals("00:00", Formatter.INSTANCE.formatSimpleTime(999));
        assertEquals("00:09", Formatter.INSTANCE.formatSimpleTime(9_999));
        assertEquals("01:05", Formatter.INSTANCE.formatSimpleTime(65_000));
        assertEquals("10:00", Formatter.INSTANCE.formatSimpleTime(600_000));
        assertEquals("75:30", Formatter.INSTANCE.formatSimpleTime(4_530_000));
    }
}
