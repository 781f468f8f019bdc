/*
 * Writes error messages to Android's log under the given tag.
 */
package com.caltato.webview.internal

import android.util.Log

object Logger {
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
