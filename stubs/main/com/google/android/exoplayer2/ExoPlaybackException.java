// Stand-in for the ExoPlayer 2 API that player/ExoPlayer.java calls, which no registry here serves in that
// version: the error handed to Player.EventListener.onPlayerError; its message is the cause's message.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
