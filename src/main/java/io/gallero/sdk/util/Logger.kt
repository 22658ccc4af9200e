/*
 * Passes debug and error messages straight to Android's Log under the given tag.
 */
package io.gallero.sdk.util

import android.util.Log

class Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
