/*
 * Builds Android intents that open a song in the Yandex Music app. trackIntent first calls
 * trackSearch, which sends a GET request to a search endpoint and decodes the JSON reply into the
 * nested SearchResult classes, then links to the first hit by its album and track ids.
 * searchIntent makes no network call and passes the app a text query instead.
 */
package ru.welsavia.aerostat.integration.yandex

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.github.kittinunf.fuel.coroutines.awaitObjectResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.httpGet
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.welsavia.aerostat.integration.ThirdpartyMusicService

class YandexMusic : ThirdpartyMusicService {

    /**
     * Lets decoding keep only the fields declared in SearchResult and skip every other key in the
     * response.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun trackIntent(artist: String, title: String): Intent {
        val searchResult = trackSearch("$artist - $title")
        // first() throws NoSuchElementException when the search returns no items; the same holds
        // for an empty albums list below.
        val track = searchResult.tracks.items.first()
        return Intent().apply {
            action = Intent.ACTION_VIEW
            component = ComponentName(
                "ru.yandex.music",
                "ru.yandex.music.url.ui.UrlActivity"
            )
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            data = Uri.parse("https://music.yandex.ru/album/${track.albums.first().id}/track/${track.id}?play=false")
        }
    }

    override fun searchIntent(artist: String, title: String): Intent {
        return Intent().apply {
            action = MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH
            component = ComponentName(
                "ru.yandex.music",
                "ru.yandex.music.url.ui.UrlActivity"
            )
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Uses the same "artist - title" text that trackIntent sends to the search endpoint.
            putExtra(SearchManager.QUERY, "$artist - $title")
        }
    }

    private suspend fun trackSearch(query: String): SearchResult {
        // Asks for the first page of track results, and takes the decoded body from the third part
        // of Fuel's response triple.
        return "https://music.yandex.ru/handlers/music-search.jsx".httpGet(
            listOf(
                "text" to query,
                "type" to "tracks",
                "page" to "0"
            )
        ).awaitObjectResponse(object : ResponseDeserializable<SearchResult> {
            override fun deserialize(content: String): SearchResult {
                return json.decodeFromString(SearchResult.serializer(), content)
            }
        }).third
    }

    @Serializable
    data class SearchResult(
        val tracks: Tracks
    ) {
        @Serializable
        data class Tracks(
            val items: List<Item>
        ) {
            @Serializable
            data class Item(
                val id: Long,
                val albums: List<Album>
            ) {
                @Serializable
                data class Album(
                    val id: Long,
                    val title: String
                )
            }
        }
    }
}
