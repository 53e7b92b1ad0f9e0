package ru.welsavia.aerostat.ui.main;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import loopback.LoopbackServer;
import ru.welsavia.aerostat.R;
import ru.welsavia.aerostat.TestSupport;
import ru.welsavia.aerostat.player.PodcastPlayerService;
import ru.welsavia.aerostat.ui.main.show.ShowInfoFragment;
import ru.welsavia.aerostat.ui.main.show.ShowPlayListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.welsavia.aerostat.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private LoopbackServer server;
    private PodcastPlayerService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        service = TestSupport.bindPlayerService();
        controller = TestSupport.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.fr_recycler_view);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void launcherShowsTheShowsFromTheServer() {
        waitUntil(() -> list().getChildCount() == 4);
        assertEquals(activity.getString(R.string.all_shows_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        View first = list().getChildAt(0);
        assertEquals("4", ((TextView) first.findViewById(R.id.item_show_number)).getText().toString());
        assertEquals("Песни далёких островов", ((TextView) first.findViewById(R.id.item_show_title)).getText().toString());
        assertEquals("22.04.2007", ((TextView) first.findViewById(R.id.item_show_subtitle)).getText().toString());
    }

    @Test
    public void showInfoThenPlaylistThenPlay() {
        waitUntil(() -> list().getChildCount() == 4);
        list().getChildAt(3).performClick();
        waitUntil(() -> current() instanceof ShowInfoFragment);
        assertEquals("1 — Ирландия: от баллад до панка", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        activity.findViewById(R.id.playButton).performClick();
        TextView title = (TextView) activity.getPlayerTitleView();
        waitUntil(() -> service.getCurrentState().isPlaying());
        assertEquals("1 – Ирландия: от баллад до панка", title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_bar).getVisibility());
        assertEquals("01:30", ((TextView) activity.findViewById(R.id.player_total)).getText().toString());

        activity.findViewById(R.id.player_play_pause).performClick();
        assertTrue(service.getCurrentState().isPaused());
        SeekBar seekBar = activity.findViewById(R.id.player_seek_bar);
        seekBar.setProgress(20000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(20000, service.getCurrentState().getCurrentPosition());
        waitUntil(() -> ((TextView) activity.findViewById(R.id.player_track)).getText().toString()
                .equals("The Pogues – A Rainy Night in Soho"));


        activity.findViewById(R.id.playlistButton).performClick();
        waitUntil(() -> current() instanceof ShowPlayListFragment);
        RecyclerView tracks = activity.findViewById(R.id.playlistRecyclerView);
        waitUntil(() -> tracks.getChildCount() == 3);
        assertEquals("The Pogues", ((TextView) tracks.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
