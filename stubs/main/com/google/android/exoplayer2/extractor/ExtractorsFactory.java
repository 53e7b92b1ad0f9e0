// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.extractor) that player/ExoPlayer.java calls,
// which no registry here serves in that version: what ExtractorMediaSource needs to learn a media's duration.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface ExtractorsFactory {

    // Reads the opened source (length in bytes, -1 if unknown) and returns its duration in ms.
    long readDurationMs(DataSource source, long length) throws IOException;
}
