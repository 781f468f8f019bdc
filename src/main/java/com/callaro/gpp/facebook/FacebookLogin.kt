/*
 * Connects the Facebook SDK login flow to an AuthComplete listener and reports the outcomes of
 * init, login and logout to it as JSON strings. GetInstance creates one shared instance on first
 * use. init must run first, because login, loginSuccess and logout all use the lateinit listener
 * it stores. login reports a still-active token at once. Otherwise it asks the SDK to restore a
 * login, and if that fails with no token it starts FacebookLoginActivity, which reports back
 * through loginSuccess. The companion's callbackManager is shared between the two: login replaces
 * it on every call and the activity registers against it, so login must run before that activity
 * is created.
 */
package com.callaro.gpp.facebook

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager
import androidx.core.content.ContextCompat.startActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.LoginStatusCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.callaro.commonlibrary.Debug
import com.callaro.commonlibrary.unityFramework
import com.callaro.loginlibrary.AuthComplete
import org.json.JSONObject

class FacebookLogin {
    companion object {
        /**
         * Reading this before the first login call throws, because it is lateinit and only login
         * assigns it.
         */
        lateinit var callbackManager: CallbackManager
        @SuppressLint("StaticFieldLeak")
        private var instance: FacebookLogin? = null

        @JvmStatic
        @Synchronized
        fun GetInstance(): FacebookLogin? {
            // The null check is repeated inside the lock, so two callers that both pass the first
            // check still end up with one instance.
            if (instance == null) {
                synchronized(FacebookLogin::class.java) {
                    if (instance == null) {
                        instance = FacebookLogin()
                    }
                }
            }

            return instance
        }

        @JvmStatic
        fun canUseCustomTabs(): Boolean {
            // Returns true only when one of the services answering the Custom Tabs action belongs
            // to com.android.chrome. An empty result, entries without serviceInfo and other
            // providers all lead to false.
            val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
            val resolveInfoList = unityFramework.mainActivity!!.applicationContext.packageManager
                .queryIntentServices(serviceIntent, 0)
            if (resolveInfoList.isNotEmpty()) {
                val iterator: Iterator<ResolveInfo> = resolveInfoList.iterator()
                while (iterator.hasNext()) {
                    val info = iterator.next().serviceInfo ?: continue
                    if (TextUtils.equals(info.packageName, "com.android.chrome")) {
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun isFacebookAppInstalled(): Boolean {
            // getPackageInfo throws NameNotFoundException when com.facebook.katana is absent, so
            // reaching true means the package is installed.
            return try {
                val pm = unityFramework.mainActivity!!.packageManager
                pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    private val EMAIL = "email"
    private val USER_POSTS = "user_posts"

    private val TAG = "gppfacebook"

    private lateinit var unityListener: AuthComplete

    /**
     * Always reports responseCode 0 once the SDK is initialized and auto event logging is turned
     * off.
     */
    fun init(listener: AuthComplete) {
        FacebookSdk.fullyInitialize()
        FacebookSdk.setAutoLogAppEventsEnabled(false)
        this.unityListener = listener
        Log.d(TAG, "init success")
        val obj = JSONObject().put("responseCode", 0).put("message", "init success").toString()
        this.unityListener.OnInitCompleteReceived(obj)
    }

    fun login(givenActivity: Activity?) {
        var activity = givenActivity
        // A null argument falls back to unityFramework.mainActivity; if that is also null, the
        // activity!! below throws.
        if (activity == null) {
            activity = unityFramework.mainActivity
        }

        // Each call replaces the manager, so an activity started by an earlier call keeps its own
        // stale instance.
        callbackManager = CallbackManager.Factory.create()
        if (AccessToken.getCurrentAccessToken() != null && AccessToken.isCurrentAccessTokenActive()) {
            // AccessToken fetched
            this.unityListener.OnLoginCompleteReceived(
                FacebookCallbackData(
                    0,
                    AccessToken.getCurrentAccessToken()!!.userId,
                    AccessToken.getCurrentAccessToken()!!.token,
                    "success"
                ).toJsonString()
            )
            return
        } else if (AccessToken.getCurrentAccessToken() != null &&
            (!AccessToken.isCurrentAccessTokenActive() || !AccessToken.isDataAccessActive()
                )
        ) {
            // The token exists but it or its data access has expired, so it is cleared. The
            // null-token check in onFailure then passes and the login activity can open.
            LoginManager.getInstance().logOut()
        }
        // Each outcome of the login status request leads to exactly one path: a report, starting
        // the activity, or an error report.
        LoginManager.getInstance().retrieveLoginStatus(activity!!, object : LoginStatusCallback {
            override fun onCompleted(accessToken: AccessToken) {
                // User logged in
                unityListener.OnLoginCompleteReceived(
                    FacebookCallbackData(
                        0,
                        accessToken.userId,
                        accessToken.token,
                        "success"
                    ).toJsonString()
                )
            }

            override fun onFailure() {
                // Not logged in
                activity!!.runOnUiThread {
                    Debug.Log(TAG, "FAILED")
                    // When a token still exists here, the activity is not started and the listener
                    // receives nothing.
                    if (AccessToken.getCurrentAccessToken() == null) {
                        val intent = Intent(activity!!, FacebookLoginActivity::class.java)
                        startActivity(activity!!, intent, null)
                    }
                }
            }

            override fun onError(exception: Exception) {
                Debug.Log(TAG, "ERROR with : " + exception.localizedMessage)
                // Errors are reported with responseCode -999, an empty user id and an empty token.
                this@FacebookLogin.unityListener.OnLoginCompleteReceived(
                    FacebookCallbackData(
                        -999,
                        "",
                        "",
                        exception.localizedMessage
                    ).toJsonString()
                )
            }

        })
    }

    fun loginSuccess(result: LoginResult?, message: String) {
        // A null result stands for a cancel or an error and yields -999 with the given message.
        // Otherwise the token's userId and token are sent with 0.
        val obj = if (result == null) {
            FacebookCallbackData(-999, "", "", message).toJsonString()
        } else FacebookCallbackData(
            0,
            result.accessToken.userId,
            result.accessToken.token,
            "success"
        ).toJsonString()
        this.unityListener.OnLoginCompleteReceived(obj)
    }

    fun logout() {
        val cookieManager = CookieManager.getInstance()
        // The cookie removal runs asynchronously, so the SDK logout, the listener report and the
        // flush only happen once its callback fires.
        cookieManager.removeAllCookies { removed ->
            Log.d("GPP", "remove session token ${removed}")
            LoginManager.getInstance().logOut()
            val obj = JSONObject().put("responseCode", 0)
                .put("message", "logout success").toString()
            this@FacebookLogin.unityListener.OnLogoutCompleteReceived(obj)
            cookieManager.flush()
        }
    }
}
