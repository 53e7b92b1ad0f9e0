/*
 * Downloads show audio files with the Fetch library into a user-chosen storage directory and keeps
 * each ShowRelease's saved state in step with the download. downloadShowOnDisk creates the target
 * file and enqueues a request whose identifier is the show number. The nested DownloadListener
 * uses that identifier to find the show and moves it from NOT_SAVED to DOWNLOADING to SAVED, or
 * back to NOT_SAVED on error or cancel, saving each change through update. Errors are shown as a
 * dialog on the main thread, but only while an Activity is attached between setActivity and
 * resetActivity.
 */
package ru.welsavia.aerostat.storage

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.HttpUrlConnectionDownloader
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Downloader
import ru.welsavia.aerostat.AerostatApplication
import ru.welsavia.aerostat.R
import ru.welsavia.aerostat.api.model.ShowRelease
import ru.welsavia.aerostat.cue.CueHelper
import ru.welsavia.aerostat.util.FileUtils
import ru.welsavia.aerostat.util.Logger
import ru.welsavia.aerostat.util.ShowReleaseUtils

object DownloadManager {
    private const val AUDIO_CACHE_DIR_NAME = "AerostatAudio"
    /**
     * A plain file path string, Music/AerostatAudio on public external storage, not a content URI.
     * It is the fallback for downloadDirectory and the value isDownloadDirectoryAvailable compares
     * against.
     */
    private val DEFAULT_DOWNLOAD_PATH = Uri.parse(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path
    )
        .buildUpon()
        .appendPath(AUDIO_CACHE_DIR_NAME)
        .build()
        .path

    private const val DOWNLOAD_CONCURRENT_LIMIT = 5
    private const val AUTO_RETRY_MAX_ATTEMPTS = 3

    private val context: AerostatApplication
        get() = AerostatApplication.getInstance()

    /**
     * Built on first use. Auto-retry and retry on network gain are both off, so a failed transfer
     * goes straight to DownloadListener.onError, which resets the show.
     */
    private val fetch: Fetch by lazy {
        val fetchConfiguration: FetchConfiguration = FetchConfiguration.Builder(context)
            .setDownloadConcurrentLimit(DOWNLOAD_CONCURRENT_LIMIT)
            .setAutoRetryMaxAttempts(0)
            .enableRetryOnNetworkGain(false)
            .enableLogging(true)
            .setLogger(CrashlyticsFetchLogger())
            .setHttpDownloader(HttpUrlConnectionDownloader(Downloader.FileDownloaderType.PARALLEL))
            .setNotificationManager(object : DownloadNotificationManager(context) {
                // Hands back this same lazily created instance, so notification actions act on the
                // one Fetch that owns the listener.
                override fun getFetchInstanceForNamespace(namespace: String): Fetch {
                    return fetch
                }
            })
            .build()

        // The listener is added only once, when the instance is created, so every download reports
        // through the same DownloadListener.
        Fetch.Impl.getInstance(fetchConfiguration).apply {
            addListener(DownloadListener())
        }
    }

    /**
     * Read only by showError. While it is null, error dialogs are silently dropped.
     */
    private var activity: Activity? = null

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun resetActivity() {
        this.activity = null
    }

    /**
     * Read from preferences on every access. It is either the URI string saved by
     * setDownloadDirectory or the default plain path.
     */
    val downloadDirectory: Uri
        get() = Uri.parse(AerostatPrefs.getDownloadPath(context, DEFAULT_DOWNLOAD_PATH))

    fun setDownloadDirectory(uri: Uri) {
        AerostatPrefs.putDownloadPath(context, uri.toString())
    }

    /**
     * && binds tighter than ||. Example: the default path with WRITE_EXTERNAL_STORAGE denied is
     * still available if FileUtils reports read and write access; a custom folder depends only on
     * that check.
     */
    fun isDownloadDirectoryAvailable(): Boolean {
        val downloadDirectory = downloadDirectory

        val isUsingDefaultDirectory = downloadDirectory == Uri.parse(DEFAULT_DOWNLOAD_PATH)
        val isWriteExternalStoragePermissionGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        val isReadAndWriteAllowed = FileUtils.canReadAndWrite(downloadDirectory, context)

        return isUsingDefaultDirectory && isWriteExternalStoragePermissionGranted
                || isReadAndWriteAllowed
    }

    /**
     * Any failure to resolve the tree or create the file, including a null from the !! calls, is
     * logged and reported as a disk error. In that case nothing is enqueued and the show's state
     * is left unchanged.
     */
    fun downloadShowOnDisk(showRelease: ShowRelease) {
        val showUri: Uri
        try {
            // Create file in SAF directory
            val documentFile = toTreeDocumentFile(downloadDirectory)
            // The file is named by show number only. checkAndFixDownloadStatus later looks for the
            // same number with .mp3 appended.
            val showDocumentFile = documentFile!!.createFile(
                "audio/mpeg",
                showRelease.number.toString()
            )
            showUri = showDocumentFile!!.uri
        } catch (e: Exception) {
            Logger.logToCrashlytics("Failed to get showUri, download directory: $downloadDirectory", e)
            e.printStackTrace()
            showError(R.string.downloading_disk_error)
            return
        }

        // Create Fetch request using SAF file path
        val request = Request(
            url = showRelease.fileUrl,
            fileUri = showUri
        )
        // The identifier is the show number, so the listener callbacks can map a Download back to
        // its ShowRelease; getShowRelease undoes the toLong with toInt.
        request.enqueueAction = EnqueueAction.UPDATE_ACCORDINGLY
        request.identifier = showRelease.number.toLong()

        // Enqueue download using Fetch
        fetch.enqueue(
            request,
            null,
            { error ->
                Logger.logToCrashlytics(Exception("Failed to enqueue request ${request.url} ${request.file}"))
                // This covers only rejection at enqueue time. Failures during the transfer arrive
                // in DownloadListener.onError.
                showError(mapFetchError(error))
            }
        )

        // Download process tracking is handled in onAdded/onCompleted of DownloadListener with save file path and status in database
    }

    fun cancelDownload(showRelease: ShowRelease) {
        // downloadingIndex holds the Fetch download id stored by onAdded. If the show was never
        // added, its index is 0 from removeShow or onCompleted. After cancelling, onCancelled
        // removes the record and resets the show.
        fetch.cancel(showRelease.downloadingIndex.toInt())
    }

    /**
     * Shared cleanup for error, cancel and stale-download recovery. It deletes whatever file is
     * recorded, then marks the show not saved with index 0 and saves that state.
     */
    fun removeShow(showRelease: ShowRelease) {
        // Remove physical file
        removeFile(showRelease)

        // Update database
        showRelease.savedStatus = ShowRelease.STATUS_NOT_SAVED
        showRelease.savedFilePath = null
        showRelease.downloadingIndex = 0
        update(showRelease)
    }

    private fun removeFile(showRelease: ShowRelease) {
        // With no recorded path there is nothing to delete, but removeShow still resets the state.
        val filePath = showRelease.savedFilePath ?: return
        val fileUri = Uri.parse(filePath)
        toDocumentFile(fileUri)
            ?.takeIf { it.exists() }
            ?.delete()
    }

    private fun toDocumentFile(uri: Uri): DocumentFile? {
        return FileUtils.uriToDocumentFile(uri, context)
    }

    private fun toTreeDocumentFile(uri: Uri): DocumentFile? {
        return FileUtils.uriToTreeDocumentFile(uri, context)
    }

    /**
     * Reconciles the stored state with what is on disk, for example when the app starts.
     * Exceptions are logged and swallowed, so a bad URI never breaks the caller.
     */
    fun checkAndFixDownloadStatus(showRelease: ShowRelease) {
        try {
            // Check physical file availability and verify download state stored in database
            when (showRelease.savedStatus) {
                // A matching file already in the folder is adopted as saved without downloading
                // again.
                ShowRelease.STATUS_NOT_SAVED -> {
                    // Check if a file with matching name as download number exists in SAF directory
                    val showFile: DocumentFile? =
                        toTreeDocumentFile(downloadDirectory)
                            ?.findFile(showRelease.number.toString() + ".mp3")
                    showFile?.let {
                        showRelease.savedStatus = ShowRelease.STATUS_SAVED
                        showRelease.savedFilePath = it.uri.toString()
                        update(showRelease)
                    }
                }
                ShowRelease.STATUS_SAVED -> {
                    // Check if file exists at path
                    val savedFilePath = showRelease.savedFilePath ?: return
                    val fileUri = Uri.parse(savedFilePath)
                    val showFile: DocumentFile? = toDocumentFile(fileUri)
                    // A missing or unresolvable file downgrades the show to not saved.
                    if (showFile == null || !showFile.exists()) {
                        showRelease.savedStatus = ShowRelease.STATUS_NOT_SAVED
                        showRelease.savedFilePath = null
                        update(showRelease)
                    }
                }
                // A show still marked DOWNLOADING is treated as interrupted, and its download is
                // restarted from scratch.
                ShowRelease.STATUS_DOWNLOADING -> {
                    // Remove stale File in Fetch db and database then retry downloading show
                    fetch.remove(showRelease.downloadingIndex.toInt())
                    removeShow(showRelease)
                    downloadShowOnDisk(showRelease)
                }
            }
        } catch (e: Exception) {
            Logger.logToCrashlytics("Failed to checkAndFixDownloadStatus", e)
            e.printStackTrace()
        }
    }

    private fun update(showRelease: ShowRelease) {
        ShowReleaseUtils.updateDownloadingState(showRelease, context)
    }

    private fun showError(@StringRes errorRes: Int) {
        // Posted to the main looper so callers on Fetch or worker threads can report errors. The
        // activity is read when the post runs, not when it is queued.
        Handler(Looper.getMainLooper()).post {
            val activity = activity
            if (activity != null) {
                // runCatching drops any failure from showing the dialog, for example on an
                // activity that is finishing.
                runCatching { ShowReleaseUtils.showDownloadErrorDialog(activity, errorRes) }
            }
        }
    }

    /**
     * Groups each Fetch Error into one of four messages: network, disk, server or other. Because
     * the when is an exhaustive expression over the enum, a new Error constant stops compilation
     * until it is mapped here.
     */
    private fun mapFetchError(error: Error): Int {
        return when (error) {
            Error.NO_NETWORK_CONNECTION -> { R.string.downloading_network_error }
            Error.CONNECTION_TIMED_OUT -> { R.string.downloading_network_error }
            Error.UNKNOWN_IO_ERROR -> { R.string.downloading_network_error }
            Error.UNKNOWN_HOST -> { R.string.downloading_network_error }

            Error.FILE_NOT_CREATED -> { R.string.downloading_disk_error }
            Error.WRITE_PERMISSION_DENIED -> { R.string.downloading_disk_error }
            Error.NO_STORAGE_SPACE -> { R.string.downloading_disk_error }
            Error.FILE_NOT_FOUND -> { R.string.downloading_disk_error }
            Error.FAILED_TO_RENAME_INCOMPLETE_DOWNLOAD_FILE -> { R.string.downloading_disk_error }
            Error.FAILED_TO_RENAME_FILE -> { R.string.downloading_disk_error }
            Error.FILE_ALLOCATION_FAILED -> { R.string.downloading_disk_error }

            Error.HTTP_NOT_FOUND -> { R.string.downloading_server_error }
            Error.EMPTY_RESPONSE_FROM_SERVER -> { R.string.downloading_server_error }
            Error.REQUEST_NOT_SUCCESSFUL -> { R.string.downloading_server_error }
            Error.HTTP_CONNECTION_NOT_ALLOWED -> { R.string.downloading_server_error }
            Error.INVALID_CONTENT_HASH -> { R.string.downloading_server_error }

            Error.UNKNOWN -> { R.string.downloading_other_error }
            Error.NONE -> { R.string.downloading_other_error }
            Error.REQUEST_ALREADY_EXIST -> { R.string.downloading_other_error }
            Error.DOWNLOAD_NOT_FOUND -> { R.string.downloading_other_error }
            Error.FETCH_DATABASE_ERROR -> { R.string.downloading_other_error }
            Error.REQUEST_WITH_ID_ALREADY_EXIST -> { R.string.downloading_other_error }
            Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST -> { R.string.downloading_other_error }
            Error.FETCH_FILE_SERVER_URL_INVALID -> { R.string.downloading_other_error }
            Error.FAILED_TO_UPDATE_REQUEST -> { R.string.downloading_other_error }
            Error.FAILED_TO_ADD_COMPLETED_DOWNLOAD -> { R.string.downloading_other_error }
            Error.FETCH_FILE_SERVER_INVALID_RESPONSE -> { R.string.downloading_other_error }
            Error.REQUEST_DOES_NOT_EXIST -> { R.string.downloading_other_error }
            Error.ENQUEUE_NOT_SUCCESSFUL -> { R.string.downloading_other_error }
            Error.COMPLETED_NOT_ADDED_SUCCESSFULLY -> { R.string.downloading_other_error }
            Error.ENQUEUED_REQUESTS_ARE_NOT_DISTINCT -> { R.string.downloading_other_error }
        }
    }

    /**
     * Moves the stored ShowRelease through its states as Fetch reports progress. If a download's
     * identifier matches no show, every handler returns early.
     */
    class DownloadListener : AbstractFetchListener() {

        override fun onAdded(download: Download) {
            // Get ShowRelease from Download object
            val showRelease = getShowRelease(download) ?: return
            // Update the state stored in database
            showRelease.savedStatus = ShowRelease.STATUS_DOWNLOADING
            // download.file is the SAF URI string of the target file, so removeFile can delete the
            // partial file if the download later fails.
            showRelease.savedFilePath = download.file
            showRelease.downloadingIndex = download.id.toLong()
            update(showRelease)

            // Download CUE data
            Thread {
                try {
                    CueHelper.downloadCueDataIfNeeded(showRelease)
                } catch (e: Exception) {
                    Logger.logToCrashlytics("Failed to download cue data for show ${showRelease.number}", e)
                    e.printStackTrace()
                }
            }.start()

            Logger.logToCrashlytics("Start downloading for show ${showRelease.number}, url ${download.url}, file ${download.file}")
        }

        override fun onCompleted(download: Download) {
            // Remove download from Fetch db
            fetch.remove(download.id)

            // Get showRelease from Download object
            val showRelease = getShowRelease(download) ?: return

            // Show completed, show downloaded in directory, update state stored in database
            showRelease.savedStatus = ShowRelease.STATUS_SAVED
            // Stores the same URI that was recorded in onAdded. Index 0 marks that no Fetch
            // download is active.
            showRelease.savedFilePath = download.file
            showRelease.downloadingIndex = 0
            update(showRelease)
        }

        override fun onError(
            download: Download,
            error: Error,
            throwable: Throwable?
        ) {
            val exception = "Downloading onError: ${download.url} ${download.file} $error"
            // When Fetch provides no throwable, a new exception built from the message is logged
            // so the report still carries a stack.
            Logger.logToCrashlytics(exception, throwable ?: Exception(exception))
            throwable?.printStackTrace()
            showError(mapFetchError(error))

            // The record is removed before the show is reset, so a later download of the same show
            // starts a new entry.
            fetch.remove(download.id)

            val showRelease = getShowRelease(download) ?: return

            // Deletes the partial file and returns the show to not saved, so the user can start
            // the download again.
            removeShow(showRelease)
        }

        override fun onCancelled(download: Download) {
            // Same cleanup as onError, but no dialog is shown, since cancelling is expected rather
            // than a failure.
            fetch.remove(download.id)

            val showRelease = getShowRelease(download) ?: return

            removeShow(showRelease)
        }

        private fun getShowRelease(download: Download): ShowRelease? {
            // Returns null when no stored show matches the number.
            return ShowReleaseUtils.getShowRelease(download.identifier.toInt(), context)
        }
    }
}
