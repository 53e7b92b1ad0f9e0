/*
 * Shows the current download directory and lets the user replace it through the system
 * document-tree picker. Tapping the root view opens the picker, whose result returns through
 * onActivityResult to onDirectoryChosen. A writable choice gets persistent read/write permission,
 * is stored in DownloadManager, triggers ShowReleaseUtils.checkAllShowsDownloadStatus and updates
 * the path text. With ARG_FORCE_CHOOSE_DOWNLOAD_DIRECTORY set, a warning is shown and a successful
 * choice finishes the activity with RESULT_OK.
 */
package ru.welsavia.aerostat.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import ru.welsavia.aerostat.R
import ru.welsavia.aerostat.storage.DownloadManager
import ru.welsavia.aerostat.ui.common.BaseFragment
import ru.welsavia.aerostat.ui.main.ToolbarModeSwitcher
import ru.welsavia.aerostat.util.FileUtils
import ru.welsavia.aerostat.util.ShowReleaseUtils

class SettingsFragment : BaseFragment() {

    /**
     * False when arguments are missing or lack the key; read once, on first access.
     */
    private val forceChooseDownloadDirectory: Boolean by lazy {
        arguments?.getBoolean(ARG_FORCE_CHOOSE_DOWNLOAD_DIRECTORY) ?: false
    }

    companion object {

        const val ARG_FORCE_CHOOSE_DOWNLOAD_DIRECTORY = "ARG_FORCE_CHOOSE_DOWNLOAD_DIRECTORY"

        private const val REQUEST_CHOOSE_DIRECTORY = 200
    }

    override fun getToolbarMode(): Int = ToolbarModeSwitcher.TOOLBAR_MODE_SIMPLE

    override fun getTitle(): String {
        return getString(R.string.settings)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val downloadDirectory = DownloadManager.downloadDirectory
        showDownloadPath(downloadDirectory)

        val forceChooseDownloadPathWarningView: TextView = requireView().findViewById(R.id.force_choose_download_path_warning)
        forceChooseDownloadPathWarningView.visibility = when (forceChooseDownloadDirectory) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        view?.setOnClickListener {
            val documentFile = FileUtils.uriToDocumentFile(downloadDirectory, context)

            // The picker starts at the current directory only when its document resolves and
            // exists; otherwise it opens without an initial location.
            when (documentFile?.exists()) {
                true -> showDirectoryChooser(downloadDirectory)
                else -> showDirectoryChooser()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results, other request codes and results without a tree URI are ignored.
        if (requestCode == REQUEST_CHOOSE_DIRECTORY && resultCode == Activity.RESULT_OK && data?.data != null) {
            onDirectoryChosen(requireNotNull(data.data))
        }
    }

    private fun showDirectoryChooser(uri: Uri? = null) = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        putExtra("android.content.extra.SHOW_ADVANCED", true)
        // EXTRA_INITIAL_URI exists only from API 26, so on older devices the starting location is
        // not passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }
    }, REQUEST_CHOOSE_DIRECTORY)

    private fun onDirectoryChosen(uri: Uri) {
        if (FileUtils.canWrite(uri, requireContext())) {
            val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION

            // The persisted grant keeps read/write access to the chosen tree across app restarts.
            requireContext().contentResolver.takePersistableUriPermission(uri, takeFlags)
            DownloadManager.setDownloadDirectory(uri)
            ShowReleaseUtils.checkAllShowsDownloadStatus(requireContext().applicationContext)
            showDownloadPath(uri)

            if (forceChooseDownloadDirectory) {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
        } else {
            Toast.makeText(activity, getString(R.string.settings_download_path_write_error), Toast.LENGTH_SHORT).show()
            // After the error toast the picker reopens at the rejected location, repeating until a
            // writable tree is chosen or the user cancels.
            showDirectoryChooser(uri)
        }
    }

    private fun showDownloadPath(uri: Uri) {
        // The text follows DownloadManager's availability check, not the passed uri; an
        // unavailable directory shows the unselected placeholder.
        if (DownloadManager.isDownloadDirectoryAvailable()) {
            requireView().findViewById<TextView>(R.id.downloadPathText).text = uri.path
        } else {
            requireView().findViewById<TextView>(R.id.downloadPathText).text = getString(R.string.settings_download_path_unselected)
        }
    }
}
