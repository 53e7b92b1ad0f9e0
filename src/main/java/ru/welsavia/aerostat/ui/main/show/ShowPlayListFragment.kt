/*
 * Shows the tracklist of one show release and opens a tapped track in a third-party music service.
 * When the view is created, cue data for the release is loaded off the main thread. Background
 * tracks are filtered out and the rest sorted by start time before they go to the adapter; if
 * loading fails, an error dialog appears instead. A tap asks the service for a track intent on the
 * IO dispatcher and falls back to a search intent. Both coroutines run in the view lifecycle
 * scope, so they are cancelled when the view is destroyed.
 */
package ru.welsavia.aerostat.ui.main.show

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welsavia.aerostat.R
import ru.welsavia.aerostat.api.model.ShowRelease
import ru.welsavia.aerostat.cue.CueHelper
import ru.welsavia.aerostat.integration.ThirdpartyMusicService
import ru.welsavia.aerostat.ui.common.BaseFragment
import ru.welsavia.aerostat.ui.common.CurrentShowChangesListener
import ru.welsavia.aerostat.ui.main.ToolbarModeSwitcher

class ShowPlayListFragment : BaseFragment(), CurrentShowChangesListener {

    /**
     * Built lazily on first access, so the service is only created once a track is tapped.
     */
    internal val yandexMusic: ThirdpartyMusicService by lazy(YandexMusicInitializer)

    companion object {
        // Both properties are set before the fragment is shown, so getTitle and onViewCreated can
        // read showRelease.
        @JvmStatic
        fun getNewInstance(showRelease: ShowRelease, isCurrentPlayingShow: Boolean) =
            ShowPlayListFragment().apply {
                this.showRelease = showRelease
                this.isPlayingCurrentShow = isCurrentPlayingShow
            }
    }

    var showRelease: ShowRelease by ShowReleaseBundleProperty("ShowRelease", null)
    private var isPlayingCurrentShow: Boolean by BooleanBundleProperty("Boolean", null)

    /**
     * The adapter lives on the fragment, not the view, so loaded items outlive a recreated view;
     * onViewCreated relies on this to skip reloading.
     */
    private val playlistAdapter = PlaylistAdapter { audioData ->
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // The non-cancelable dialog keeps further taps out while the intent is being fetched.
            val progressDialog = AlertDialog.Builder(context!!)
                .setCancelable(false)
                .setView(R.layout.dialog_progress)
                .create()
            try {
                progressDialog.show()

                val intent = withContext(Dispatchers.IO) {
                    yandexMusic.trackIntent(audioData.performer, audioData.title)
                }
                progressDialog.dismiss()
                startActivity(intent)
            } catch (e: Exception) {
                // The track could not be opened directly, so fall back to a search
                try {
                    progressDialog.dismiss()
                    ensureActive() // left the screen: nothing to open
                    startActivity(yandexMusic.searchIntent(audioData.performer, audioData.title))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(requireContext(), R.string.missing_external_app_error, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * For example, number 42 and name "Spring" give "42 — Spring".
     */
    override fun getTitle() = "${showRelease.number} — ${showRelease.name}"
    /**
     * A null subtitle becomes an empty string.
     */
    override fun getSubtitle() = showRelease.subTitle ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_play_list_yandex_music, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RecyclerView>(R.id.playlistRecyclerView).layoutManager = LinearLayoutManager(context)
        this.view!!.findViewById<RecyclerView>(R.id.playlistRecyclerView)
            .addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        this.view!!.findViewById<RecyclerView>(R.id.playlistRecyclerView).adapter = playlistAdapter
        invalidateToolbarMode()

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // Cue data is loaded only while the adapter is empty. A release with no tracks left
            // after filtering is therefore fetched again on every new view.
            if (playlistAdapter.items.isEmpty()) {
                try {
                    playlistAdapter.items = withContext(Dispatchers.Default) {
                        CueHelper.getCueData(showRelease)
                    }.filter {
                        // Drops entries whose performer equals the localized background-track
                        // string.
                        it.performer != getString(R.string.prefix_track_name_bg)
                    }.sortedBy { it.startTime }
                    // Setting the adapter again makes the RecyclerView rebuild its rows from the
                    // new items.
                    this@ShowPlayListFragment.view!!.findViewById<RecyclerView>(R.id.playlistRecyclerView).adapter =
                        playlistAdapter
                } catch (e: Exception) {
                    ensureActive() // left the screen: no dialog
                    AlertDialog.Builder(context!!)
                        .setMessage(getString(R.string.dialog_error_no_internet_connection_msg))
                        .setPositiveButton(R.string.common_close) { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()
                }
            }
        }
    }

    override fun onCurrentShowChange(currentShowRelease: ShowRelease?) {
        // The flag is true only when a show is playing and its number matches this release's
        // number; null gives false.
        isPlayingCurrentShow = (currentShowRelease != null)
                && (showRelease.number == currentShowRelease.number)
    }

    override fun getToolbarMode() = ToolbarModeSwitcher.TOOLBAR_MODE_PLAYLIST
}
