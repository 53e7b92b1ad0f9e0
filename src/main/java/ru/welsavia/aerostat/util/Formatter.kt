/*
 * Formats a millisecond duration as zero-padded minutes:seconds text.
 */
package ru.welsavia.aerostat.util

object Formatter {

    fun formatSimpleTime(time: Long): String {
        val minutes = (time / 60000).toInt()
        // Seconds beyond whole minutes: 125000 ms gives 125 - 120 = 5, printed as 02:05.
        val seconds = (time / 1000).toInt() - minutes * 60

        return "" +
                "${if (minutes < 10) "0" else ""}$minutes" +
                ":" +
                "${if (seconds < 10) "0" else ""}$seconds"
    }
}
