/*
 * Wraps an ExoPlayer instance in a state machine that turns the app's Player calls into library
 * calls and callbacks. Every public method delegates to currentState. Calls a state does not
 * support fall back to the base State, which logs "illegal state" and ignores them, or returns
 * zero or false. The library's event listener drives the preparation, completion and error
 * transitions, while play and pause drive the rest. A new SimpleExoPlayer is built on each prepare
 * from EMPTY and destroyed by release, which returns to EMPTY from any state.
 */
package ru.welsavia.aerostat.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import ru.welsavia.aerostat.util.Logger;

/**
 * Callers must call prepare, wait for onPrepared, and then call play. Calls made in a state that
 * does not handle them are logged and dropped.
 */
public class ExoPlayer implements Player {

    private static final String TAG = "ExoPlayer";

    /**
     * Exists only between prepare and release and is null in EMPTY. Only states reached after
     * prepare override the getters that read it.
     */
    private SimpleExoPlayer simpleExoPlayer;

    /**
     * Replaced on every transition with a new state object. The states hold no data of their own.
     */
    private PlayerState currentState;

    private Context context;

    /**
     * Optional. Every notification checks it for null, and it can be set or replaced at any time.
     */
    private PlayerCallback listener;

    public ExoPlayer(Context context) {
        this.context = context;
        // Starts with no library player; nothing is allocated until prepare.
        this.currentState = new EMPTY();
    }

    @Override
    public PlayerState getCurrentState() {
        return currentState;
    }

    @Override
    public void prepare(Uri musicUri) {
        currentState.prepare(musicUri);
    }

    @Override
    public void play() {
        currentState.play();
    }

    @Override
    public void pause() {
        currentState.pause();
    }

    @Override
    public boolean isPlaying() {
        return currentState.isPlaying();
    }

    @Override
    public void seekTo(long position) {
        currentState.seekTo(position);
    }

    @Override
    public void setVolume(float volume) {
        currentState.setVolume(volume);
    }

    @Override
    public long getCurrentPosition() {
        return currentState.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return currentState.getDuration();
    }

    @Override
    public void release() {
        currentState.release();
    }

    @Override
    public boolean isReleased() {
        return currentState.isReleased();
    }

    @Override
    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }

    private class ExoPlayerEventListener implements com.google.android.exoplayer2.Player.EventListener {

        /**
         * Each prepare attaches a new listener, so this flag starts false again for every new
         * player.
         */
        private boolean isPrepared = false;

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger.d(TAG, "onPlayerStateChanged playbackState: " + playbackState + "; isPrepared: " + isPrepared);
            switch (playbackState) {
                case com.google.android.exoplayer2.Player.STATE_ENDED:
                    // ENDED reaches completed in every state, but only PLAYING handles it; the
                    // other states just log it.
                    currentState.completed();

                    break;
                case com.google.android.exoplayer2.Player.STATE_READY:
                    // Only the first READY signals preparation. Later READY events, such as after
                    // a seek or buffering, are ignored.
                    if (!isPrepared) {
                        isPrepared = true;
                        currentState.prepared();
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Moves any state to ERROR through the shared State.error and forwards the library's
            // message.
            currentState.error(error.getMessage());
        }
    }

    /**
     * Base for all states: it rejects transitions by logging, reports zero position and duration,
     * reports neither playing nor paused, and says released. Subclasses override only the calls
     * they allow.
     */
    private class State implements PlayerState {

        @Override
        public void prepare(Uri musicUri) {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void prepared() {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void play() {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void completed() {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void pause() {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void seekTo(long position) {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void setVolume(float volume) {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void release() {
            Logger.d(TAG, "release");
            // The state changes first, so after this call the object is EMPTY and ready for a new
            // prepare, even when leaving ERROR or COMPLETED.
            currentState = new EMPTY();
            if (simpleExoPlayer != null) {
                simpleExoPlayer.stop();
                simpleExoPlayer.release();
                simpleExoPlayer = null;
            }
        }

        @Override
        public boolean isReleased() {
            Logger.e(TAG, "illegal state");
            // Only EMPTY inherits this, and every other state overrides it to return false, so
            // true means no library player exists.
            return true;
        }

        @Override
        public void error(String errorMessage) {
            Logger.d(TAG, "error");
            // Any state can enter ERROR. From there only release leads anywhere else.
            currentState = new ERROR();
            if (listener != null) {
                listener.onError(errorMessage);
            }
        }

        @Override
        public long getCurrentPosition() {
            return 0;
        }

        @Override
        public long getDuration() {
            return 0;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public boolean isPaused() {
            return false;
        }
    }

    /**
     * Idle state with no library player. prepare and release are the only calls it handles.
     */
    private class EMPTY extends State {

        @Override
        public void prepare(Uri musicUri) {
            Logger.d(TAG, "prepare uri: " + musicUri);
            // The state is switched and onPreparing is sent before begin, so the READY event that
            // ends preparation finds PREPARING current.
            PREPARING preparingState = new PREPARING();
            currentState = preparingState;
            if (listener != null) {
                listener.onPreparing();
            }
            preparingState.begin(musicUri);
        }

    }

    private class PREPARING extends State {

        private void begin(Uri musicUri) {
            // The listener is added before prepare so that no state change from the new player is
            // missed.
            simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector(), new DefaultLoadControl());

            simpleExoPlayer.addListener(new ExoPlayerEventListener());

            String userAgent = Util.getUserAgent(context, "Aerostat");
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent, bandwidthMeter);

            // Produces Extractor instances for parsing the media data.
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            // The two null arguments mean no handler and listener for load events. Playback
            // failures still arrive through onPlayerError.
            MediaSource audioSource = new ExtractorMediaSource(musicUri, dataSourceFactory, extractorsFactory, null, null);
            simpleExoPlayer.prepare(audioSource);
        }

        @Override
        public void prepared() {
            Logger.d(TAG, "prepared");
            // Reached from the first READY event. The player is loaded but does not play until
            // play is called.
            currentState = new PREPARED();
            if (listener != null) {
                listener.onPrepared();
            }
        }

        @Override
        public boolean isReleased() {
            return false;
        }

    }

    /**
     * Entered from the library's error callback. The player is kept, so position and duration stay
     * readable until release.
     */
    private class ERROR extends State {

        @Override
        public long getCurrentPosition() {
            return simpleExoPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return simpleExoPlayer.getDuration();
        }

        @Override
        public boolean isReleased() {
            return false;
        }

    }

    /**
     * Entered when playback ends in PLAYING. Its getters return zero, and only release leaves it.
     */
    private class COMPLETED extends State {

        @Override
        public boolean isReleased() {
            return false;
        }

    }

    private class PREPARED extends State {

        @Override
        public void play() {
            Logger.d(TAG, "play");
            // The state flips right away, without waiting for the library to confirm that playback
            // has started.
            simpleExoPlayer.setPlayWhenReady(true);
            currentState = new PLAYING();
            if (listener != null) {
                listener.onPlaying();
            }
        }

        @Override
        public void pause() {
            Logger.d(TAG, "pause");
            // Pausing before ever playing is allowed and goes straight to PAUSED.
            simpleExoPlayer.setPlayWhenReady(false);
            currentState = new PAUSED();
            if (listener != null) {
                listener.onPaused();
            }
        }

        @Override
        public void seekTo(long position) {
            Logger.d(TAG, "seekTo: " + position);
            // Seeking keeps the current state, and the READY event that follows is ignored because
            // isPrepared is already set.
            simpleExoPlayer.seekTo(position);
        }

        @Override
        public void setVolume(float volume) {
            Logger.d(TAG, "setVolume");
            simpleExoPlayer.setVolume(volume);
        }

        @Override
        public long getCurrentPosition() {
            return simpleExoPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return simpleExoPlayer.getDuration();
        }

        @Override
        public boolean isReleased() {
            return false;
        }

    }

    private class PLAYING extends State {

        @Override
        public void pause() {
            Logger.d(TAG, "pause");
            simpleExoPlayer.setPlayWhenReady(false);
            currentState = new PAUSED();
            if (listener != null) {
                listener.onPaused();
            }
        }

        @Override
        public void seekTo(long position) {
            Logger.d(TAG, "seekTo: " + position);
            simpleExoPlayer.seekTo(position);
        }

        @Override
        public void setVolume(float volume) {
            Logger.d(TAG, "setVolume");
            simpleExoPlayer.setVolume(volume);
        }

        @Override
        public void completed() {
            Logger.d(TAG, "completed");
            // The player is not stopped here; it stays allocated until release, while COMPLETED
            // reports zero position and duration.
            currentState = new COMPLETED();
            if (listener != null) {
                listener.onCompletion();
            }
        }

        @Override
        public long getCurrentPosition() {
            return simpleExoPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return simpleExoPlayer.getDuration();
        }

        @Override
        public boolean isPlaying() {
            // Follows the state rather than the library, so buffering while in PLAYING still
            // reports true.
            return true;
        }

        @Override
        public boolean isReleased() {
            return false;
        }
    }

    private class PAUSED extends State {

        /**
         * Overrides State.play even without the annotation, and resumes through playWhenReady just
         * as PREPARED.play does.
         */
        public void play() {
            Logger.d(TAG, "play");
            simpleExoPlayer.setPlayWhenReady(true);
            currentState = new PLAYING();
            if (listener != null) {
                listener.onPlaying();
            }
        }

        @Override
        public void seekTo(long position) {
            Logger.d(TAG, "seekTo: " + position);
            simpleExoPlayer.seekTo(position);
        }

        @Override
        public void setVolume(float volume) {
            Logger.d(TAG, "setVolume");
            simpleExoPlayer.setVolume(volume);
        }

        @Override
        public boolean isPaused() {
            return true;
        }

        @Override
        public boolean isReleased() {
            return false;
        }

        @Override
        public long getCurrentPosition() {
            return simpleExoPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return simpleExoPlayer.getDuration();
        }

    }

}
