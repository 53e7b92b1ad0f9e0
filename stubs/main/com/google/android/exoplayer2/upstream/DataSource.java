// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.upstream) that player/ExoPlayer.java calls,
// which no registry here serves in that version: a readable media stream and the factory making them.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    // Opens the Uri; returns its length in bytes, or -1 when unknown.
    long open(Uri uri) throws IOException;

    // Reads up to length bytes; returns the count read, or -1 at the end of the media.
    int read(byte[] buffer, int offset, int length) throws IOException;

    // Closes what open() opened; safe to call when open() failed.
    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
