/*
 * Wraps Android's MediaPlayer in a state machine, where each public call is forwarded to the
 * object in currentState. Each state class either does the work and replaces currentState with the
 * next state, or falls back to the base class, which logs "illegal state". A track moves EMPTY →
 * PREPARING → PREPARED → PLAYING ⇄ PAUSED → COMPLETED. Errors from any state lead to ERROR, and
 * release from any state returns to EMPTY. The native player's asynchronous callbacks feed the
 * same machine, and the optional listener is told of each transition after currentState has
 * changed.
 */
package ru.welsavia.aerostat.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;

import java.io.IOException;

import ru.welsavia.aerostat.util.Logger;

public class MediaPlayer implements Player {
    private static final String TAG = "MediaPlayer";

    /**
     * Created only by PREPARING.begin and cleared by release. While it is null the current state
     * is EMPTY, whose getters return 0 without touching it.
     */
    private android.media.MediaPlayer mediaPlayer;
    private Context context;
    private PlayerCallback listener;
    /**
     * Replaced by the state objects themselves, never by the outer methods, so the transition
     * rules live entirely inside the state classes.
     */
    private PlayerState currentState;

    public MediaPlayer(Context context) {
        this.context = context;
        // EMPTY accepts only prepare and release. Every other call logs an error and returns 0 or
        // false.
        currentState = new EMPTY();
    }

    @Override
    public PlayerState getCurrentState() {
        return currentState;
    }

    @Override
    public void prepare(Uri uri) {
        currentState.prepare(uri);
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
    public void seekTo(long timeMs) {
        currentState.seekTo(timeMs);
    }

    @Override
    public void setVolume(float audioVolume) {
        currentState.setVolume(audioVolume);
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

    /**
     * Callbacks go to whatever state is current when they fire. For example, onPrepared arriving
     * after a release lands on EMPTY and is only logged.
     */
    private android.media.MediaPlayer.OnPreparedListener onPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(android.media.MediaPlayer mp) {
            currentState.prepared();
        }
    };

    private android.media.MediaPlayer.OnCompletionListener onCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(android.media.MediaPlayer mp) {
            currentState.completed();
        }
    };

    private android.media.MediaPlayer.OnErrorListener onErrorListener = new android.media.MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            currentState.error(String.format("what: %s; extra: %s", what, extra));
            // Returning true marks the error as handled, so Android does not also call the
            // completion listener afterwards.
            return true;
        }
    };

    /**
     * Default for every state: commands are rejected with a log, getters report 0 or false, and
     * release and error are accepted everywhere.
     */
    private class State implements PlayerState {

        @Override
        public void prepare(Uri uri) {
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
        public void seekTo(long timeMs) {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void setVolume(float audioVolume) {
            Logger.e(TAG, "illegal state");
        }

        @Override
        public void release() {
            Logger.d(TAG, "release");

            // Switching to EMPTY first means a later prepare is accepted, and position and
            // duration queries return 0 instead of reaching a released native player.
            currentState = new EMPTY();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

        }

        /**
         * Only EMPTY relies on this default, so "released" means "back at EMPTY", which includes a
         * fresh instance.
         */
        @Override
        public boolean isReleased() {
            Logger.e(TAG, "illegal state");
            return true;
        }

        @Override
        public void error(String message) {
            Logger.d(TAG, "error");
            // Leaves mediaPlayer in place, so ERROR can still read position and duration until
            // release is called.
            currentState = new ERROR();
            if (listener != null) {
                listener.onError(message);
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
        public boolean isPaused() {
            return false;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

    }

    /**
     * Only release leaves this state. A new prepare is rejected until the caller releases.
     */
    private class ERROR extends State {
        @Override
        public long getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return mediaPlayer.getDuration();
        }

        @Override
        public boolean isReleased() {
            return false;
        }
    }

    /**
     * A finished track must be released before prepare will accept the next one.
     */
    private class COMPLETED extends State {
        @Override
        public boolean isReleased() {
            return false;
        }
    }

    private class PLAYING extends State {
        @Override
        public void pause() {
            Logger.d(TAG, "pause");
            mediaPlayer.pause();

            currentState = new PAUSED();
            if (listener != null) {
                listener.onPaused();
            }
        }

        @Override
        public void seekTo(long timeMs) {
            Logger.d(TAG, "seekTo: " + timeMs);
            // The native API takes int milliseconds, so the long is narrowed here. For example,
            // 90000L becomes 90000.
            mediaPlayer.seekTo((int) timeMs);
        }

        @Override
        public void setVolume(float audioVolume) {
            Logger.d(TAG, "setVolume");
            // The same volume is applied to the left and right channels.
            mediaPlayer.setVolume(audioVolume, audioVolume);
        }

        @Override
        public void completed() {
            Logger.d(TAG, "completed");
            currentState = new COMPLETED();
            if (listener != null) {
                listener.onCompletion();
            }
        }

        @Override
        public long getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return mediaPlayer.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return true;
        }

        @Override
        public boolean isReleased() {
            return false;
        }

    }

    private class PREPARED extends State {
        @Override
        public void play() {
            Logger.d(TAG, "play");
            mediaPlayer.start();

            currentState = new PLAYING();
            if (listener != null) {
                listener.onPlaying();
            }
        }

        /**
         * The native player was never started here, so no native pause is needed. PAUSED.play then
         * starts it normally.
         */
        @Override
        public void pause() {
            Logger.d(TAG, "pause");
            currentState = new PAUSED();
            if (listener != null) {
                listener.onPaused();
            }
        }

        @Override
        public void seekTo(long timeMs) {
            Logger.d(TAG, "seekTo: " + timeMs);
            mediaPlayer.seekTo((int) timeMs);
        }

        @Override
        public void setVolume(float audioVolume) {
            Logger.d(TAG, "setVolume");
            mediaPlayer.setVolume(audioVolume, audioVolume);
        }

        @Override
        public long getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return mediaPlayer.getDuration();
        }

        @Override
        public boolean isReleased() {
            return false;
        }
    }

    /**
     * Waits for the native onPrepared callback. Until it arrives, playback commands are rejected.
     */
    private class PREPARING extends State {

        @Override
        public void prepared() {
            Logger.d(TAG, "prepared");
            currentState = new PREPARED();
            if (listener != null) {
                listener.onPrepared();
            }
        }

        @Override
        public boolean isReleased() {
            return false;
        }

        private void begin(Uri uri) {
            mediaPlayer = new android.media.MediaPlayer();
            // setDataSource can throw IOException and the setters can throw runtime exceptions.
            // Either one turns into error(), which moves the machine to ERROR.
            try {
                mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.setOnPreparedListener(onPreparedListener);
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                mediaPlayer.setOnErrorListener(onErrorListener);
                // Returns immediately. Readiness arrives later through onPreparedListener, or
                // failure through onErrorListener.
                mediaPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                Logger.d(TAG, "mediaPlayer error: " + e);
                error(e.getMessage());
            }
        }

    }

    private class PAUSED extends State {
        @Override
        public void play() {
            Logger.d(TAG, "play");
            mediaPlayer.start();

            currentState = new PLAYING();
            if (listener != null) {
                listener.onPlaying();
            }
        }

        @Override
        public void seekTo(long timeMs) {
            Logger.d(TAG, "seekTo: " + timeMs);
            mediaPlayer.seekTo((int) timeMs);
        }

        @Override
        public void setVolume(float audioVolume) {
            Logger.d(TAG, "setVolume");
            mediaPlayer.setVolume(audioVolume, audioVolume);
        }

        @Override
        public long getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return mediaPlayer.getDuration();
        }

        @Override
        public boolean isPaused() {
            return true;
        }

        @Override
        public boolean isReleased() {
            return false;
        }

    }

    private class EMPTY extends State {
        @Override
        public void prepare(Uri uri) {
            Logger.d(TAG, "prepare uri: " + uri);
            PREPARING preparing = new PREPARING();
            // currentState is set before begin so that a synchronous failure inside begin, which
            // sets ERROR, is not overwritten afterwards. The listener also hears onPreparing
            // before any onError.
            currentState = preparing;
            if (listener != null) {
                listener.onPreparing();
            }
            preparing.begin(uri);
        }
    }

}
