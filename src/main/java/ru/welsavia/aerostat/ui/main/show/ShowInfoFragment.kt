/*
 * Shows one show release's description with a playlist button and a floating play button, and
 * keeps its options menu in step with the release's stored state. The release given to
 * getNewInstance is reloaded through a CursorLoader keyed by its number, and every finished load
 * invalidates the options menu so that onCreateOptionsMenu rebuilds the favourite and download
 * items from the newest data. The play button stays hidden while this show is the current one,
 * whether set at creation or reported through onCurrentShowChange. Otherwise a scroll listener
 * slides it away and back. On first run a two-step showcase points at the playlist button and then
 * at MainActivity's player title.
 */
package ru.welsavia.aerostat.ui.main.show

import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.math.abs

import ru.welsavia.aerostat.R
import ru.welsavia.aerostat.api.model.ShowRelease
import ru.welsavia.aerostat.storage.AerostatPrefs
import ru.welsavia.aerostat.storage.provider.Contract
import ru.welsavia.aerostat.ui.common.BaseFragment
import ru.welsavia.aerostat.ui.common.CurrentShowChangesListener
import ru.welsavia.aerostat.ui.common.showcase.AppShowcaseConfig
import ru.welsavia.aerostat.ui.common.showcase.AppShowcaseView
import ru.welsavia.aerostat.ui.common.showcase.MaterialShowcaseRectangleRoundCornersShape
import ru.welsavia.aerostat.ui.main.MainActivity
import ru.welsavia.aerostat.ui.main.ToolbarModeSwitcher
import ru.welsavia.aerostat.util.Logger
import ru.welsavia.aerostat.util.ShowReleaseUtils

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class ShowInfoFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor>, CurrentShowChangesListener {

    /**
     * getToolbarMode picks playlist mode only while this is true and show mode otherwise.
     */
    private var isPlaylistShowing = false

    var showRelease: ShowRelease by ShowReleaseBundleProperty("ShowRelease", null)
    /**
     * Both delegated properties are assigned in getNewInstance before the fragment is attached.
     */
    private var isPlayingCurrentShow: Boolean by BooleanBundleProperty("Boolean", null)

    /**
     * Lazy because resources need an attached fragment. It is first read inside the scroll
     * listener, and the value is a pixel threshold for one scroll step.
     */
    private val deltaScrollForShowFloating by lazy {
        resources.getDimensionPixelOffset(R.dimen.delta_scroll_for_floating)
    }

    /**
     * Records the animated state, which is separate from View visibility, so that
     * setShowPlayButton can skip repeated animations.
     */
    private var isPlayButtonShowing = true

    /**
     * Kept in a field so that onDestroyView can pass the same instance to
     * removeOnScrollChangedListener.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * For number 42 and name "Night" the title is "42 — Night", with an em dash.
     */
    override fun getTitle() = showRelease.number.toString() + " \u2014 " + showRelease.name

    override fun getSubtitle() = showRelease.subTitle ?: ""

    override fun getToolbarMode() = if (isPlaylistShowing) ToolbarModeSwitcher.TOOLBAR_MODE_PLAYLIST else ToolbarModeSwitcher.TOOLBAR_MODE_SHOW

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment receives no onCreateOptionsMenu or onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_show_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The description is set only here. Later loader results update showRelease and the menu
        // but do not rewrite this text.
        requireView().findViewById<TextView>(R.id.showDescriptionText).text = showRelease.description
        requireView().findViewById<FloatingActionButton>(R.id.playlistButton).setOnClickListener {
            ShowPlayListFragment.getNewInstance(showRelease, true).also {
                // Replacing the container and adding to the back stack lets Back return to this
                // screen.
                requireActivity().supportFragmentManager.beginTransaction()
                        .replace(R.id.container, it)
                        .addToBackStack(null)
                        .commit()
            }
        }
        requireView().findViewById<FloatingActionButton>(R.id.playButton).isVisible = !isPlayingCurrentShow
        requireView().findViewById<FloatingActionButton>(R.id.playButton).setOnClickListener {
            MainActivity.playShowBroadcastMessage(activity, showRelease)
        }

        // Runs after the buttons are wired, so the playlist button already exists as a showcase
        // target.
        showcase()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Captured by the listener lambda, so it keeps the last scroll position between callbacks.
        var oldScroll = 0
        // Scrolling down hides the play button, scrolling up brings it back
        requireView().findViewById<ScrollView>(R.id.scrollView).also {
            scrollListener = ViewTreeObserver.OnScrollChangedListener {
                // While the current show is playing, the listener does nothing and the button
                // stays hidden.
                if (!isPlayingCurrentShow && requireView().findViewById<ScrollView>(R.id.scrollView) != null) {
                    val dY = requireView().findViewById<ScrollView>(R.id.scrollView).scrollY - oldScroll
                    // With a threshold of 24, a change of scrollY from 100 to 130 gives dY = 30
                    // and hides the button, and a change from 130 to 100 shows it. oldScroll is
                    // updated on every callback, so several small steps under the threshold never
                    // toggle the button.
                    if (abs(dY) > deltaScrollForShowFloating) {
                        setShowPlayButton(dY < 0)
                    }
                    oldScroll = requireView().findViewById<ScrollView>(R.id.scrollView).scrollY
                }
            }
            it.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        }

        // Loader id 0 with no arguments. onCreateLoader builds the query from showRelease.number.
        LoaderManager.getInstance(this).initLoader(0, null, this)
    }

    override fun onDestroyView() {
        // The listener sits on the window's observer, which outlives this view
        requireActivity().window.decorView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled action goes to ShowReleaseUtils and returns true to consume the click.
        // Unknown items go to super.
        when (item.itemId) {
            R.id.action_add_fav -> ShowReleaseUtils.setFavorite(showRelease, true, activity)
            R.id.action_remove_fav -> ShowReleaseUtils.setFavorite(showRelease, false, activity)
            R.id.action_download -> ShowReleaseUtils.downloadShowOnDisk(showRelease, activity)
            R.id.action_cancel_loading -> ShowReleaseUtils.cancelLoadingDialog(showRelease, activity)
            R.id.action_delete -> ShowReleaseUtils.showRemoveDialog(showRelease, activity)

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        try {
            // Exactly one favourite item is visible. Of download, cancel and delete, at most one
            // is visible, and all three stay hidden if savedStatus matches none of the three
            // statuses.
            menu.findItem(R.id.action_remove_fav).isVisible = showRelease.isFavorite
            menu.findItem(R.id.action_add_fav).isVisible = !showRelease.isFavorite
            menu.findItem(R.id.action_download).isVisible = showRelease.savedStatus == ShowRelease.STATUS_NOT_SAVED
            menu.findItem(R.id.action_cancel_loading).isVisible = showRelease.savedStatus == ShowRelease.STATUS_DOWNLOADING
            menu.findItem(R.id.action_delete).isVisible = showRelease.savedStatus == ShowRelease.STATUS_SAVED
        } catch (npe: NullPointerException) {
            // Menu.findItem returns null for a missing item, which ends up here. Any other
            // Throwable is ignored.
            Logger.e(TAG, "not available toolbar mode!")
        } catch (t: Throwable) { }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Logger.d(TAG, "onCreateLoader id = $id")
        val context = requireActivity()
        val uri = Contract.ShowReleaseTable.buildShowUri(showRelease.number)
        return CursorLoader(context, uri, null, null, null, null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        Logger.d(TAG, "onLoadFinished")
        // Only the first row is read. An empty cursor leaves the current showRelease unchanged.
        if (data.moveToFirst()) {
            showRelease = Contract.ShowReleaseTable.getShowInfo(data)
        }
        // Forces onCreateOptionsMenu to run again with the refreshed favourite and saved status.
        requireActivity().invalidateOptionsMenu()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Logger.d(TAG, "onLoaderReset")
        // showRelease is kept as it is. Only the menu is refreshed.
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * translationY 0 returns the button to its layout position, and 500 pushes it 500 px downward,
     * both over 250 ms. Asking for the state it already has returns early with no new animation.
     */
    private fun setShowPlayButton(isVisible: Boolean) {
        if (isVisible) {
            if (isPlayButtonShowing) return
            requireView().findViewById<FloatingActionButton>(R.id.playButton).animate()
                    .translationY(0f).setDuration(250)
            isPlayButtonShowing = true
        } else {
            if (!isPlayButtonShowing) return
            requireView().findViewById<FloatingActionButton>(R.id.playButton).animate()
                    .translationY(500f).setDuration(250)
            isPlayButtonShowing = false
        }
    }

    override fun onCurrentShowChange(currentShowRelease: ShowRelease?) {
        // A null current show makes this false, so the button becomes visible.
        isPlayingCurrentShow = (currentShowRelease != null) && (showRelease.number == currentShowRelease.number)
        requireView().findViewById<FloatingActionButton>(R.id.playButton).isVisible = !isPlayingCurrentShow

    }

    private fun showcase() {
        // The preference is written at the end of this block, right after the showcase is
        // scheduled and before the user dismisses it, so it only ever starts once.
        if (!AerostatPrefs.getShowcaseWasShown(context)) {
            val context = requireContext()
            // Clears the library's stored single-use records so that
            // singleUse("playlist_showcase") does not suppress it. The app preference is what
            // limits it to one run.
            MaterialShowcaseView.resetAll(context)
            Log.d("!!", "init showcase")
            val config = AppShowcaseConfig().apply {
                renderOverNavigationBar = true
                maskColor = resources.getColor(R.color.showcase_background_color)
                gravity = Gravity.BOTTOM
                contentBottomMargin = resources.getDimensionPixelSize(R.dimen.showcase_content_bottom_margin)
                contentTextAlpha = 1f
            }
            // First step: after a 500 ms delay, highlights the playlist button. Its dismissal
            // starts the second step on the player title.
            AppShowcaseView.Builder(requireActivity())
                .singleUse("playlist_showcase")
                .setDelay(500)
                .setTarget(requireView().findViewById<FloatingActionButton>(R.id.playlistButton))
                .setTitleText(getString(R.string.showcase_title_text))
                .setContentText(getString(R.string.showcase_desc1_text))
                .setDismissText(getString(R.string.showcase_button_ok))
                .setShapePadding(resources.getDimensionPixelSize(R.dimen.showcase_target_padding))
                .build()
                .showWithConfig(config, onDisplay = { isShowcaseShowing = true }, onDismiss = {
                    isShowcaseShowing = false
                    if (activity == null) {
                        // If the fragment has been detached by the time of dismissal, the second
                        // step is skipped, since it needs MainActivity and resources.
                        return@showWithConfig
                    }
                    // Second step: highlight the player title
                    val playerTitleView = (activity as? MainActivity)!!.getPlayerTitleView()
                    val targetView = uk.co.deanwild.materialshowcaseview.target.ViewTarget(playerTitleView)
                    val bottomPadding = resources.getDimensionPixelSize(R.dimen.showcase_player_title_bottom_padding)
                    val radius = resources.getDimension(R.dimen.showcase_player_corner_radius)
                    val shape = MaterialShowcaseRectangleRoundCornersShape(targetView.bounds, 0, 0, 0, bottomPadding, radius)
                    AppShowcaseView.Builder(requireActivity())
                        .setTarget((activity as? MainActivity)!!.getPlayerTitleView())
                        .setTitleText(getString(R.string.showcase_title_text))
                        .setContentText(getString(R.string.showcase_desc2_text))
                        .setDismissText(getString(R.string.showcase_button_ok))
                        .setShape(shape)
                        .build()
                        .showWithConfig(config, {
                            // The second step also sets isShowcaseShowing while it is displayed.
                            isShowcaseShowing = true
                        }, {
                            isShowcaseShowing = false
                        }
                    )
                })
            AerostatPrefs.putShowcaseWasShown(context, true)
        }
    }

    /**
     * True while either showcase step is on screen. It is set by the onDisplay and onDismiss
     * callbacks.
     */
    internal var isShowcaseShowing = false

    companion object {
        private const val TAG = "ShowInfoFragment"

        /**
         * JvmStatic lets Java callers use ShowInfoFragment.getNewInstance directly.
         */
        @JvmStatic
        fun getNewInstance(showRelease: ShowRelease, isCurrentPlayingShow: Boolean) =
                ShowInfoFragment().apply {
                    this.showRelease = showRelease
                    // Drives both the initial play button visibility and whether the scroll
                    // listener acts.
                    isPlayingCurrentShow = isCurrentPlayingShow
                }
    }
}
