// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.upstream) that player/ExoPlayer.java calls,
// which no registry here serves in that version: only passed to DefaultDataSourceFactory; nothing is measured.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
