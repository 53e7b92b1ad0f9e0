// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.source) that player/ExoPlayer.java calls,
// which no registry here serves in that version: only a parameter type of Player.EventListener.onTracksChanged.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
