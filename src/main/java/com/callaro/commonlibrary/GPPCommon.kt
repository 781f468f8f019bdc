/*
 * Reads the device's Settings.Secure android_id and derives a timestamped guest identifier from
 * it. Both methods return an empty string instead of throwing when no activity is available or the
 * lookup fails.
 */
package com.callaro.commonlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.provider.Settings

class GPPCommon {
    companion object {
        @JvmStatic
        fun getAndroidID(activity: Activity? = null): String {
            var currentActivity = activity
            if (currentActivity == null) {
                // Only reached when no activity was passed; an empty string is returned if this
                // also yields null.
                currentActivity = unityFramework.getMainActivity()
                if (currentActivity == null) {
                    return ""
                }
            }

            return try {
                Settings.Secure.getString(currentActivity.contentResolver, "android_id")
            } catch (ignore: Exception) {
                ""
            }
        }

        @SuppressLint("HardwareIds")
        @JvmStatic
        fun getGuestID(activity: Activity? = null): String {
            return try {
                var androidID: String = getAndroidID(activity = activity)
                if (androidID.isNotEmpty()) {
                    // For example an ID of "ab-12" becomes "ab12#" followed by the current epoch
                    // milliseconds, so repeated calls give different values.
                    androidID = androidID.replace("-", "")
                    "$androidID#${System.currentTimeMillis()}"
                } else {
                    ""
                }
            } catch (ignore: Exception) {
                ""
            }
        }
    }
}
