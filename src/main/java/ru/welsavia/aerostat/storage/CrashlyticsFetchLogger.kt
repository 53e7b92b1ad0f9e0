package ru.welsavia.aerostat.storage

import ru.welsavia.aerostat.util.Logger

/**
 * Hands Fetch's log to the app's crash report log.
 */
class CrashlyticsFetchLogger : com.tonyodev.fetch2core.Logger {

    override fun d(message: String) {
        Logger.logToCrashlytics(message)
    }

    override fun e(message: String, throwable: Throwable) {
        Logger.logToCrashlytics(message, throwable)
    }
}
