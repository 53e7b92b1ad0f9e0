/*
 * Declares a media player contract: prepare a Uri, control playback, seeking and volume, query
 * position and duration, release it, and receive lifecycle notifications through a registered
 * callback.
 */
package ru.welsavia.aerostat.player;

import android.net.Uri;

public interface Player {

    PlayerState getCurrentState();

    void prepare(Uri uri);

    void play();

    void pause();

    boolean isPlaying();

    void seekTo(long timeMs);

    void setVolume(float audioVolume);

    long getCurrentPosition();

    long getDuration();

    void release();

    boolean isReleased();

    void setListener(PlayerCallback listener);

    /**
     * Lifecycle notifications for a player; errors are reported as a String message rather than an
     * exception.
     */
    interface PlayerCallback {
        void onPlaying();

        void onPreparing();

        void onPrepared();

        void onPaused();

        void onError(String error);

        void onCompletion();
    }

}
