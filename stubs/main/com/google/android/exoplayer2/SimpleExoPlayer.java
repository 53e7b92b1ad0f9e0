// Stand-in for the ExoPlayer 2 API that player/ExoPlayer.java calls, which no registry here serves in that
// version. There is no audio renderer or device here, so this player keeps time instead of playing sound:
// prepare() loads the media's duration on a background thread, then the position follows
// SystemClock.uptimeMillis() while playWhenReady is set. Listeners are called on the creating thread's Looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endRunnable = this::ended;

    private Thread loader;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long durationMs = -1;
    private long positionMs;  // position at anchorMs
    private long anchorMs;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        if (!released) listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        if (released) return;
        stop();
        state = STATE_BUFFERING;
        durationMs = -1;
        positionMs = 0;
        loader = new Thread(() -> {
            Thread self = Thread.currentThread();
            try {
                long duration = mediaSource.load();
                handler.post(() -> { if (loader == self) loaded(duration); });
            } catch (Exception e) {
                handler.post(() -> { if (loader == self) failed(e); });
            }
        }, "SimpleExoPlayer:Loader");
        loader.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        freeze();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
    }

    public void seekTo(long positionMs) {
        freeze();
        this.positionMs = clamp(positionMs);
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            state = STATE_READY;
            report(STATE_READY);
        }
        scheduleEnd();
    }

    public void setVolume(float volume) {
        // no sound is output here, so there is nothing for the volume to act on
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (advancing()) position += SystemClock.uptimeMillis() - anchorMs;
        return clamp(position);
    }

    public long getDuration() {
        return durationMs;
    }

    public void stop() {
        if (loader != null) loader.interrupt();
        loader = null;
        handler.removeCallbacksAndMessages(null);
        freeze();
        state = STATE_IDLE;
    }

    public void release() {
        stop();
        released = true;
        listeners.clear();
    }

    private void loaded(long durationMs) {
        loader = null;
        this.durationMs = durationMs;
        positionMs = clamp(positionMs);
        anchorMs = SystemClock.uptimeMillis();
        state = STATE_READY;
        report(STATE_READY);
        scheduleEnd();
    }

    private void failed(Exception cause) {
        loader = null;
        state = STATE_IDLE;
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (Player.EventListener listener : listeners) {
            if (!released) listener.onPlayerError(error);
        }
    }

    private void ended() {
        freeze();
        positionMs = durationMs;
        state = STATE_ENDED;
        report(STATE_ENDED);
    }

    private void report(int playbackState) {
        for (Player.EventListener listener : listeners) {
            if (!released) listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private boolean advancing() {
        return playWhenReady && state == STATE_READY;
    }

    // Fixes the running position into positionMs, from now on.
    private void freeze() {
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.uptimeMillis();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (advancing() && durationMs >= 0) handler.postDelayed(endRunnable, durationMs - positionMs);
    }

    private long clamp(long position) {
        return Math.max(0, durationMs >= 0 ? Math.min(position, durationMs) : position);
    }
}
