package com.callaro.gpp.applesignin.unity

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.text.TextUtils
import com.callaro.commonlibrary.unityFramework
import com.callaro.loginlibrary.AuthComplete

/** Native Interface for Unity */
class Api {
    companion object {
        /**
         * Set by StartLogin and read by LoginHandlerActivity. Reading it before any StartLogin
         * call throws, and a later StartLogin replaces the earlier callback.
         */
        lateinit var authComplete: AuthComplete

        /**
         * Starts Apple Login to retrieve Authorization Code
         *
         * @param clientId client id passed on to the sign-in activity
         * @param redirectUrl redirect url passed on to the sign-in activity
         * @param authComplete callback function to be called after login result
         */
        @JvmStatic
        fun StartLogin(clientId: String, redirectUrl: String, authComplete: AuthComplete) {
            // Stored before the activity starts, because LoginHandlerActivity reports its result
            // through this field.
            Api.authComplete = authComplete

            // Throws if Unity has no main activity yet.
            unityFramework.mainActivity!!.startActivity(Intent(unityFramework.mainActivity, LoginHandlerActivity::class.java).also {
                it.putExtra("clientId", clientId)
                it.putExtra("redirectUrl", redirectUrl)
            })
        }

        /**
         * Returns true if Chrome provides a Custom Tabs service
         */
        @JvmStatic
        fun canUseCustomTabs(): Boolean {
            val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
            val packageManager: PackageManager = unityFramework.mainActivity!!.applicationContext.packageManager
            val resolvedActivityList: List<ResolveInfo> = packageManager.queryIntentServices(serviceIntent, 0)

            var bFound = false
            if (resolvedActivityList.isNotEmpty()) {
                for (info in resolvedActivityList) {
                    // Some resolved entries may carry no serviceInfo. They are skipped rather than
                    // treated as a match.
                    info.serviceInfo ?: continue

                    // Only Chrome's package counts. Other browsers offering the same service still
                    // yield false.
                    if (TextUtils.equals(info.serviceInfo.packageName, "com.android.chrome")) {
                        bFound = true
                        break
                    }
                }
            }

            return bFound
        }
    }
}
