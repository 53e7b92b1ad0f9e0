package ru.welsavia.aerostat.storage

import android.content.Context
import com.tonyodev.fetch2.DefaultFetchNotificationManager

/**
 * The app's notification manager for downloads.
 */
abstract class DownloadNotificationManager(context: Context) : DefaultFetchNotificationManager(context)
