// Stand-in for com.tonyodev.fetch2.HttpUrlConnectionDownloader (Fetch), which no registry here serves:
// opens a download URL with HttpURLConnection. The downloader type is held only; every download is one stream.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Downloader
import java.net.HttpURLConnection
import java.net.URL

class HttpUrlConnectionDownloader(
    override val fileDownloaderType: Downloader.FileDownloaderType
) : Downloader {

    override fun execute(url: String): Downloader.Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.instanceFollowRedirects = true
            val code = connection.responseCode
            val body = if (code in 200..299) connection.inputStream else null
            return Downloader.Response(code, connection.contentLengthLong, body, connection::disconnect)
        } catch (e: Exception) {
            connection.disconnect()
            throw e
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 20_000
    }
}
