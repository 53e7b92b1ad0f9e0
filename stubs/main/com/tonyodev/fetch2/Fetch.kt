// Stand-in for com.tonyodev.fetch2.Fetch (Fetch), which no registry here serves: a small downloader
// that copies an http(s) URL into a file:// or content:// Uri on a worker pool and reports to
// listeners on the main thread.
package com.tonyodev.fetch2

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

interface Fetch {
    fun addListener(listener: AbstractFetchListener)

    /** [func] gets the request once queued, [func2] the reason it could not be queued. */
    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null)

    /** Stops a queued or running download and reports onCancelled. */
    fun cancel(id: Int)

    /** Forgets a download, stopping it silently if it is still active. */
    fun remove(id: Int)

    companion object Impl {
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = FetchImpl(fetchConfiguration)
    }
}

private class FetchImpl(private val configuration: FetchConfiguration) : Fetch {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<AbstractFetchListener>()
    private val tasks = HashMap<Int, Task>()
    private val executor = ThreadPoolExecutor(
        configuration.concurrentLimit,
        configuration.concurrentLimit,
        KEEP_ALIVE_SECONDS,
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ) { runnable -> Thread(runnable, "fetch-download").apply { isDaemon = true } }
        .apply { allowCoreThreadTimeOut(true) }

    private class Task(val download: Download) {
        @Volatile
        var active = true
    }

    private class DownloadFailure(val error: Error, message: String, cause: Throwable? = null) :
        Exception(message, cause)

    override fun addListener(listener: AbstractFetchListener) {
        listeners.add(listener)
    }

    override fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?) {
        val scheme = Uri.parse(request.url).scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return refuse(request, Error.ENQUEUE_NOT_SUCCESSFUL, func2)
        }
        val download = Download(
            id = 31 * request.url.hashCode() + request.file.hashCode(),
            url = request.url,
            file = request.file,
            identifier = request.identifier
        )
        val task = Task(download)
        synchronized(tasks) {
            if (tasks[download.id]?.active == true) {
                return refuse(request, Error.REQUEST_ALREADY_EXIST, func2)
            }
            tasks[download.id] = task
        }
        log("Enqueued $download")
        mainHandler.post {
            listeners.forEach { it.onAdded(download) }
            func?.call(request)
        }
        executor.execute { run(task) }
    }

    override fun cancel(id: Int) {
        val task = synchronized(tasks) { tasks[id]?.takeIf { it.active }?.also { it.active = false } }
            ?: return log("Nothing to cancel for id $id")
        log("Cancelled ${task.download}")
        mainHandler.post { listeners.forEach { it.onCancelled(task.download) } }
    }

    override fun remove(id: Int) {
        // Removing a download tells no listener in this stub, unlike Fetch, which calls onRemoved.
        synchronized(tasks) { tasks.remove(id)?.also { it.active = false } }
            ?.let { log("Removed ${it.download}") }
    }

    private fun refuse(request: Request, error: Error, func2: Func<Error>?) {
        log("Could not enqueue ${request.url} -> ${request.file}: $error")
        mainHandler.post { func2?.call(error) }
    }

    private fun run(task: Task) {
        if (!task.active) return
        val download = task.download
        log("Downloading $download")
        try {
            if (transfer(task)) {
                finish(task) { it.onCompleted(download) }
            }
        } catch (e: Exception) {
            val error = if (e is DownloadFailure) e.error else errorOf(e)
            val throwable = if (e is DownloadFailure) e.cause ?: e else e
            logError("Download failed $download: $error", throwable)
            finish(task) { it.onError(download, error, throwable) }
        }
    }

    /** Reports the outcome unless the download was cancelled or removed meanwhile. */
    private fun finish(task: Task, callback: (AbstractFetchListener) -> Unit) {
        val reported = synchronized(tasks) { task.active.also { task.active = false } }
        if (reported) {
            log("Finished ${task.download}")
            mainHandler.post { listeners.forEach(callback) }
        }
    }

    /** Copies the body into the request's file; false if the download was stopped midway. */
    private fun transfer(task: Task): Boolean {
        val download = task.download
        configuration.httpDownloader.execute(download.url).use { response ->
            when {
                response.code == HttpURLConnection.HTTP_NOT_FOUND ->
                    throw DownloadFailure(Error.HTTP_NOT_FOUND, "HTTP 404 for ${download.url}")
                response.code !in 200..299 ->
                    throw DownloadFailure(Error.REQUEST_NOT_SUCCESSFUL, "HTTP ${response.code} for ${download.url}")
            }
            val input = response.byteStream
            val buffer = ByteArray(BUFFER_SIZE)
            var read = input?.read(buffer) ?: -1
            if (input == null || read < 0) {
                throw DownloadFailure(Error.EMPTY_RESPONSE_FROM_SERVER, "Empty response from ${download.url}")
            }
            val output = writing { openOutput(download.file) }
            var copied = false
            try {
                // No progress is reported while bytes are copied in this stub, unlike Fetch, whose
                // listeners also get queued, started and progress callbacks.
                while (read >= 0) {
                    if (!task.active) return false
                    writing { output.write(buffer, 0, read) }
                    read = input.read(buffer)
                }
                copied = true
            } finally {
                if (copied) writing { output.close() } else runCatching { output.close() }
            }
            return true
        }
    }

    private fun openOutput(file: String): OutputStream {
        val uri = Uri.parse(file)
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> configuration.context.contentResolver.openOutputStream(uri)
                ?: throw FileNotFoundException("No output stream for $file")
            ContentResolver.SCHEME_FILE, null ->
                FileOutputStream(File(uri.path ?: file).apply { parentFile?.mkdirs() })
            else -> throw FileNotFoundException("Unsupported file uri $file")
        }
    }

    private inline fun <T> writing(block: () -> T): T = try {
        block()
    } catch (e: SecurityException) {
        throw DownloadFailure(Error.WRITE_PERMISSION_DENIED, "Cannot write the download file", e)
    } catch (e: Exception) {
        throw DownloadFailure(Error.FILE_NOT_CREATED, "Cannot create or write the download file", e)
    }

    private fun errorOf(throwable: Throwable) = when (throwable) {
        is UnknownHostException -> Error.UNKNOWN_HOST
        is ConnectException, is NoRouteToHostException -> Error.NO_NETWORK_CONNECTION
        is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
        is IOException -> Error.UNKNOWN_IO_ERROR
        else -> Error.UNKNOWN
    }

    private fun log(message: String) {
        if (configuration.loggingEnabled) configuration.logger?.d(message)
    }

    private fun logError(message: String, throwable: Throwable) {
        if (configuration.loggingEnabled) configuration.logger?.e(message, throwable)
    }

    private companion object {
        const val BUFFER_SIZE = 8192
        const val KEEP_ALIVE_SECONDS = 30L
    }
}
