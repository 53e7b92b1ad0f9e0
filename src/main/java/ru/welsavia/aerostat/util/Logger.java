/*
 * Wraps android.util.Log behind one static switch. sIsEnabled starts false, so v, d, i, w and e
 * calls made before setIsEnabled(true) are dropped, and the tagless e logs under TAG. The
 * logToCrashlytics methods ignore the switch and log under CRASH_REPORT_TAG, at info level for a
 * bare message and at error level when a throwable is given.
 */
package ru.welsavia.aerostat.util;

import android.util.Log;

/**
 * The app's log. Debug output goes to android.util.Log only when enabled (debug builds);
 * the crash report lines are always written, there being no Crashlytics in the project.
 */
public final class Logger {

    private static final String TAG = "Aerostat";
    private static final String CRASH_REPORT_TAG = "AerostatCrashReport";

    private static boolean sIsEnabled;

    private Logger() {
    }

    public static void setIsEnabled(boolean isEnabled) {
        sIsEnabled = isEnabled;
    }

    public static void v(String tag, String message) {
        if (sIsEnabled) Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        if (sIsEnabled) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (sIsEnabled) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (sIsEnabled) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (sIsEnabled) Log.e(tag, message);
    }

    public static void e(String message, Throwable throwable) {
        if (sIsEnabled) Log.e(TAG, message, throwable);
    }

    public static void logToCrashlytics(String message) {
        Log.i(CRASH_REPORT_TAG, message);
    }

    public static void logToCrashlytics(String message, Throwable throwable) {
        Log.e(CRASH_REPORT_TAG, message, throwable);
    }

    /**
     * getMessage() may be null; String.valueOf turns that into the text "null", so Log.e always
     * receives a message.
     */
    public static void logToCrashlytics(Throwable throwable) {
        Log.e(CRASH_REPORT_TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
