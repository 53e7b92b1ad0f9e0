// Stand-in for the ExoPlayer 2 API (com.google.android.exoplayer2.trackselection) that player/ExoPlayer.java
// calls, which no registry here serves in that version: only passed to ExoPlayerFactory; the stand-in
// player has a single audio track, so there is nothing to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
