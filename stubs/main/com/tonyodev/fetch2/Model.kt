// Stand-in for the com.tonyodev.fetch2 (Fetch) value types, which no registry here serves:
// requests, downloads, errors and the listener base as DownloadManager uses them.
package com.tonyodev.fetch2

import android.net.Uri

/** Only UPDATE_ACCORDINGLY: re-enqueueing an id replaces a finished download, an active one is refused. */
enum class EnqueueAction { UPDATE_ACCORDINGLY }

class Request(val url: String, fileUri: Uri) {
    val file: String = fileUri.toString()
    var enqueueAction: EnqueueAction = EnqueueAction.UPDATE_ACCORDINGLY
    var identifier: Long = 0L
}

data class Download(val id: Int, val url: String, val file: String, val identifier: Long)

enum class Error {
    NONE,
    UNKNOWN,
    UNKNOWN_IO_ERROR,
    UNKNOWN_HOST,
    NO_NETWORK_CONNECTION,
    CONNECTION_TIMED_OUT,
    FILE_NOT_CREATED,
    WRITE_PERMISSION_DENIED,
    NO_STORAGE_SPACE,
    FILE_NOT_FOUND,
    FAILED_TO_RENAME_INCOMPLETE_DOWNLOAD_FILE,
    FAILED_TO_RENAME_FILE,
    FILE_ALLOCATION_FAILED,
    HTTP_NOT_FOUND,
    EMPTY_RESPONSE_FROM_SERVER,
    REQUEST_NOT_SUCCESSFUL,
    HTTP_CONNECTION_NOT_ALLOWED,
    INVALID_CONTENT_HASH,
    REQUEST_ALREADY_EXIST,
    DOWNLOAD_NOT_FOUND,
    FETCH_DATABASE_ERROR,
    REQUEST_WITH_ID_ALREADY_EXIST,
    REQUEST_WITH_FILE_PATH_ALREADY_EXIST,
    FETCH_FILE_SERVER_URL_INVALID,
    FAILED_TO_UPDATE_REQUEST,
    FAILED_TO_ADD_COMPLETED_DOWNLOAD,
    FETCH_FILE_SERVER_INVALID_RESPONSE,
    REQUEST_DOES_NOT_EXIST,
    ENQUEUE_NOT_SUCCESSFUL,
    COMPLETED_NOT_ADDED_SUCCESSFULLY,
    ENQUEUED_REQUESTS_ARE_NOT_DISTINCT
}

/** Callbacks arrive on the main thread. */
abstract class AbstractFetchListener {
    open fun onAdded(download: Download) {}
    open fun onCompleted(download: Download) {}
    open fun onError(download: Download, error: Error, throwable: Throwable?) {}
    open fun onCancelled(download: Download) {}
}
