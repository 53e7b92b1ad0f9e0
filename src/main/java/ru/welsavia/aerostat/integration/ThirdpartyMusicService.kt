/*
 * Contract for building Intents from an artist and title: trackIntent suspends and may return
 * null, while searchIntent returns one directly.
 */
package ru.welsavia.aerostat.integration

import android.content.Intent

interface ThirdpartyMusicService {
    suspend fun trackIntent(artist: String, title: String): Intent?

    fun searchIntent(artist: String, title: String): Intent
}
