/*
 * Runs Sign in with Apple in a Custom Tabs browser and hands the outcome back to the calling
 * activity through setResult. onCreate reads clientId and redirectUrl from the launching intent,
 * checks that an installed browser offers Custom Tabs, and opens the authorize URL. The redirect
 * arrives as a new intent whose data URI goes to parseUri, which checks state, extracts the user
 * id from the id_token and reports OK or ERROR. onResume reports CANCELED when the user returns
 * from the browser without that redirect.
 */
package com.callaro.gpp.applesignin

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION
import org.json.JSONObject
import java.util.UUID

class AppleSignInCustomTabsActivity : AppCompatActivity() {
    lateinit var clientId: String
    lateinit var redirectUrl: String

    private val authEndpoint = "https://appleid.apple.com/auth/authorize"
    /**
     * Spaces are pre-encoded as %20 because these values are pasted into the URL string in
     * onCreate without further encoding.
     */
    private val responseType = "code%20id_token"
    private val responseMode = "form_post"
    private val scope = "name%20email"
    /**
     * A new random value per activity instance; parseUri rejects any redirect whose state differs,
     * so the response must reach the same instance that sent the request.
     */
    private val state = "${UUID.randomUUID()}"

    // for expected resume on WebBrowser startup.
    private var customTabsInit = false

    /**
     * Success path: puts the result under the "data" extra with APPLE_SIGN_IN_LOGIN_OK and closes
     * the activity, posting to the UI thread so it may be invoked from any thread.
     */
    val loginResultListener: ((AppleSignInResult?) -> Unit) = { result ->
        runOnUiThread {
            val resultIntent = Intent()
            resultIntent.putExtra("data", result)
            setResult(APPLE_SIGN_IN_LOGIN_OK, resultIntent)
            finish()
        }
    }

    /**
     * Returns the browsable http handlers that also expose the Custom Tabs connection service; an
     * empty list makes onCreate report ERROR instead of launching.
     */
    private fun getCustomTabsPackages(context: Context): ArrayList<ResolveInfo> {
        val pm = context.packageManager

        // Get default VIEW intent handler that can view a web url.
        val activityIntent = Intent()
            .setAction(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)

        // Scheme-only http URI, so any app able to open web links matches rather than handlers for
        // one host.
        val uri = Uri.fromParts("http", "", null)
        activityIntent.data = uri
        // Get all apps that can handle VIEW intents.
        val resolvedActivityList: List<ResolveInfo> = // MATCH_ALL is Android 6.0+ only, use no flags for earlier versions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL)
            } else {
                pm.queryIntentActivities(activityIntent, 0)
            }
        val packagesSupportingCustomTabs = ArrayList<ResolveInfo>()

        for (info in resolvedActivityList) {
            val serviceIntent = Intent()
            serviceIntent.action = ACTION_CUSTOM_TABS_CONNECTION
            serviceIntent.setPackage(info.activityInfo.packageName)
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info)
            }
        }

        return packagesSupportingCustomTabs
    }

    /**
     * Checks the redirect in order: state, then id_token, then code; the first failure jumps to
     * the catch block and reports ERROR.
     */
    private fun parseUri(uri: Uri) {
        val returnedState = uri.getQueryParameter("state")
        val authCode = uri.getQueryParameter("code")
        val idToken = uri.getQueryParameter("id_token")
        val error = uri.getQueryParameter("error")
        Log.d(TAG, "parseUri : $uri")
        try {
            if (returnedState != state) {
                throw Exception("state does not match")
            }
            val userId = if (idToken.isNullOrBlank()) {
                throw Exception("idToken is null")
            } else {
                // Takes the second dot-separated segment of the token as base64url JSON and reads
                // its sub field as the user id; a token without a dot throws IndexOutOfBounds
                // here, which also lands in the catch block.
                val decodedPayload = Base64.decode(idToken.split(".")[1], Base64.URL_SAFE)
                val body = JSONObject(String(decodedPayload))
                body.getString("sub")
            }
            if (authCode.isNullOrBlank()) {
                throw Exception("authCode is null")
            }
            loginResultListener.invoke(AppleSignInResult(authCode, idToken, userId))
        } catch (e: Exception) {
            Log.e(TAG, "parseUri failed : $e")
            runOnUiThread {
                val resultIntent = Intent()
                // The message is the redirect's own error parameter, not the exception text; when
                // the redirect carried none it becomes the string "null".
                resultIntent.putExtra("msg", "$error")
                setResult(APPLE_SIGN_IN_LOGIN_ERROR, resultIntent)
                finish()
            }
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apple_login)
        clientId = intent.getStringExtra("clientId") ?: ""
        redirectUrl = intent.getStringExtra("redirectUrl") ?: ""

        // Missing extras became empty strings above, so absent and blank values both end here with
        // ERROR before any browser opens.
        if (clientId.isBlank() || redirectUrl.isBlank()) {
            val errorMessage = "clientId or redirectUrl is empty : cliendId: $clientId redirectUrl: $redirectUrl"
            Log.e(TAG, errorMessage)
            runOnUiThread {
                val resultIntent = Intent()
                resultIntent.putExtra("msg", errorMessage)
                setResult(APPLE_SIGN_IN_LOGIN_ERROR, resultIntent)
                finish()
            }
            return
        }

        try {
            // For example clientId a and redirectUrl b give
            // ...?response_type=code%20id_token&response_mode=form_post&client_id=a&scope=name%20email&state=<uuid>&redirect_uri=b.
            val uri = Uri.parse("$authEndpoint?response_type=$responseType&response_mode=$responseMode&client_id=$clientId&scope=$scope&state=$state&redirect_uri=$redirectUrl")
            val customTabsIntent = CustomTabsIntent.Builder().build()
            if (getCustomTabsPackages(this).isEmpty()) {
                Log.d(TAG, "Cannot find CustomTabs Browser")
                runOnUiThread {
                    val resultIntent = Intent()
                    resultIntent.putExtra("msg", "Cannot find CustomTabs Browser")
                    setResult(APPLE_SIGN_IN_LOGIN_ERROR, resultIntent)
                    finish()
                }
                return
            } else {
                customTabsIntent.launchUrl(this, uri)
            }
        } catch (e: Error) {
            Log.e(TAG, "$e")
            runOnUiThread {
                val resultIntent = Intent()
                resultIntent.putExtra("msg", "$e")
                setResult(APPLE_SIGN_IN_LOGIN_ERROR, resultIntent)
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only intents carrying a data URI are treated as the sign-in redirect; others are
        // ignored.
        intent?.data?.let {
            parseUri(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume() runs both at startup and on return from the web browser.
        // customTabsInit is only true on the later resumes, which means the
        // browser was left without delivering a result.
        if (customTabsInit) {
            runOnUiThread {
                setResult(APPLE_SIGN_IN_LOGIN_CANCELED)
                finish()
            }
        }
        customTabsInit = true
    }

    fun onBackButtonClick(view: View) {
        // Same outcome as leaving the browser: CANCELED with no result intent.
        setResult(APPLE_SIGN_IN_LOGIN_CANCELED)
        finish()
    }


}
