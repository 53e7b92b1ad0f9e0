// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.trackselection) that player/ExoPlayer.java
// calls, which no registry here serves in that version: only a parameter type of onTracksChanged.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
