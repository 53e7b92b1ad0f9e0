// Stand-in for the ExoPlayer 2 API that player/ExoPlayer.java calls, which no registry here serves in that
// version: only passed to ExoPlayerFactory; this stand-in doesn't buffer, so there is nothing to control.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
