/*
 * Writes a message to Android's debug log under the given tag.
 */
package com.callaro.commonlibrary

object Debug {
    @JvmStatic
    fun Log(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }
}
