// Stand-in for the ExoPlayer 2 API that player/ExoPlayer.java calls, which no registry here serves in that
// version: creates the time-keeping SimpleExoPlayer stand-in on the calling thread.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
