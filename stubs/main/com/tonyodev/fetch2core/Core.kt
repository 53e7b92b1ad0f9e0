// Stand-in for com.tonyodev.fetch2core (Fetch core types), which no registry here serves:
// the logger, callback and downloader contracts that the fetch2 stand-in and the app build on.
package com.tonyodev.fetch2core

import java.io.Closeable
import java.io.InputStream

interface Logger {
    fun d(message: String)
    fun e(message: String, throwable: Throwable)
}

fun interface Func<R> {
    fun call(result: R)
}

interface Downloader {
    val fileDownloaderType: FileDownloaderType

    /** Opens [url]; the body stream is only present for a 2xx response. The caller closes the response. */
    fun execute(url: String): Response

    class Response(
        val code: Int,
        val contentLength: Long,
        val byteStream: InputStream?,
        private val onClose: () -> Unit
    ) : Closeable {
        override fun close() {
            runCatching { byteStream?.close() }
            onClose()
        }
    }

    enum class FileDownloaderType { SEQUENTIAL, PARALLEL }
}
