// Stand-in for com.tonyodev.fetch2 (Fetch) configuration and notification types, which no registry
// here serves: the builder DownloadManager configures Fetch with, and the notification manager base
// the app subclasses (it is only held here, nothing posts notifications).
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Logger

interface FetchNotificationManager {
    fun getFetchInstanceForNamespace(namespace: String): Fetch
}

abstract class DefaultFetchNotificationManager(val context: Context) : FetchNotificationManager {
    abstract override fun getFetchInstanceForNamespace(namespace: String): Fetch
}

/** Retry settings are held only; this stand-in never retries (the app turns both off). */
class FetchConfiguration private constructor(
    val context: Context,
    val concurrentLimit: Int,
    val autoRetryMaxAttempts: Int,
    val retryOnNetworkGain: Boolean,
    val loggingEnabled: Boolean,
    val logger: Logger?,
    val httpDownloader: Downloader,
    val notificationManager: FetchNotificationManager?
) {
    class Builder(private val context: Context) {
        private var concurrentLimit = 1
        private var autoRetryMaxAttempts = 0
        private var retryOnNetworkGain = false
        private var loggingEnabled = false
        private var logger: Logger? = null
        private var httpDownloader: Downloader =
            HttpUrlConnectionDownloader(Downloader.FileDownloaderType.SEQUENTIAL)
        private var notificationManager: FetchNotificationManager? = null

        /**
         * Any limit below one becomes one here, while Fetch throws on a negative limit and keeps
         * zero.
         */
        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit.coerceAtLeast(1) }

        fun setAutoRetryMaxAttempts(attempts: Int) = apply { autoRetryMaxAttempts = attempts }

        fun enableRetryOnNetworkGain(enabled: Boolean) = apply { retryOnNetworkGain = enabled }

        fun enableLogging(enabled: Boolean) = apply { loggingEnabled = enabled }

        fun setLogger(logger: Logger) = apply { this.logger = logger }

        fun setHttpDownloader(downloader: Downloader) = apply { httpDownloader = downloader }

        fun setNotificationManager(manager: FetchNotificationManager) = apply { notificationManager = manager }

        fun build() = FetchConfiguration(
            context,
            concurrentLimit,
            autoRetryMaxAttempts,
            retryOnNetworkGain,
            loggingEnabled,
            logger,
            httpDownloader,
            notificationManager
        )
    }
}
