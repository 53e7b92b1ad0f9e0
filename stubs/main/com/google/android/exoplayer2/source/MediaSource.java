// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.source) that player/ExoPlayer.java calls,
// which no registry here serves in that version: what SimpleExoPlayer.prepare() needs from a source.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    // Opens the media and returns its duration in ms; blocking, called off the main thread.
    long load() throws IOException;
}
