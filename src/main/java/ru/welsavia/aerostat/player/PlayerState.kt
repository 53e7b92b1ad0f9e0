/*
 * Contract for a media player's state: read-only playback flags, position and duration, plus calls
 * for loading, seeking, volume and playback.
 */
package ru.welsavia.aerostat.player

import android.net.Uri

interface PlayerState {

    val isPlaying: Boolean

    val isReleased: Boolean

    val isPaused: Boolean

    val currentPosition: Long

    val duration: Long

    /**
     * Takes a nullable Uri, so callers may pass no source.
     */
    fun prepare(uri: Uri?)

    fun prepared()

    fun seekTo(timeMs: Long)

    fun setVolume(audioVolume: Float)

    fun play()

    fun pause()

    fun completed()

    fun error(error: String)

    fun release()
}
