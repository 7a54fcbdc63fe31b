package fr.telvetro.beacon.log

import android.util.Log

/**
 * The library's logging, written through android.util.Log.
 */
object Logger {

    private const val TAG = "Libbeacon"

    /**
     * Tells whether the given level is logged, as android.util.Log decides for the library's tag.
     */
    fun isEnabled(level: LogLevel): Boolean {
        return Log.isLoggable(TAG, level.priority)
    }

    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
