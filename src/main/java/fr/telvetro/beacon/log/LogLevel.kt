package fr.telvetro.beacon.log

import android.util.Log

/**
 * Log levels, each with its android.util.Log priority.
 */
enum class LogLevel(val priority: Int) {
    VERBOSE(Log.VERBOSE)
}
