/*
 * Relays a Unity login request to AppleSignInCustomTabsActivity and turns its outcome into one
 * JSON string for the caller. onCreate copies the clientId and redirectUrl extras into the launch
 * intent and waits for the result. onActivityResult maps the result code to a success or error
 * JSON, hands it to Api.authComplete and closes the activity. Api.StartLogin must set authComplete
 * first, because reading a lateinit property that was never set throws.
 */
package com.callaro.gpp.applesignin.unity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.callaro.gpp.applesignin.AppleSignInCustomTabsActivity
import com.callaro.gpp.applesignin.AppleSignInResult
import com.callaro.gpp.applesignin.APPLE_SIGN_IN_LOGIN
import com.callaro.gpp.applesignin.APPLE_SIGN_IN_LOGIN_CANCELED
import com.callaro.gpp.applesignin.APPLE_SIGN_IN_LOGIN_ERROR
import com.callaro.gpp.applesignin.APPLE_SIGN_IN_LOGIN_OK
import org.json.JSONObject

class LoginHandlerActivity : AppCompatActivity() {
    private fun sendError(msg: String?) {
        val response = JSONObject()
        // Every failure reported through this method uses -999, while sendSuccess uses 0, so the
        // caller can branch on responseCode alone.
        response.put("responseCode", -999)
        response.put("message", msg)
        Api.authComplete.OnLoginCompleteReceived(response.toString())
    }

    private fun sendSuccess(result: AppleSignInResult) {
        val response = JSONObject()
        response.put("responseCode", 0)
        response.put("message", "success")
        response.put("authorizationCode", result.authorizationCode)
        response.put("idToken", result.idToken)
        response.put("userId", result.userId)

        Api.authComplete.OnLoginCompleteReceived(response.toString())
    }

    /**
     * handle onActivityResult from AppleSignInCustomTabsActivity
     * if result is okay, we get
     * 1. authorization code
     * 2. id token
     * 3. user id
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each failed branch throws, and the single catch turns its message into one error
        // callback.
        try {
            when (resultCode) {
                APPLE_SIGN_IN_LOGIN_CANCELED -> throw Exception("login canceled")

                APPLE_SIGN_IN_LOGIN_ERROR -> throw data?.let { Exception("login failed : ${it.getStringExtra("msg")}") }
                    ?: Exception("login failed with unknown error")

                APPLE_SIGN_IN_LOGIN_OK -> {
                    // If data holds no AppleSignInResult, the message is "loginResult is null"; if
                    // data itself is null, it is "login canceled".
                    val loginResult = (data?.getSerializableExtra("data") as AppleSignInResult?) ?: data?.let { throw Exception("loginResult is null") } ?: throw Exception("login canceled")
                    sendSuccess(loginResult)
                }

                else -> throw Exception("resultCode != APPLE_SIGN_IN_LOGIN_OK")
            }
        } catch (e: Exception) {
            sendError(e.message)
        }

        // This runs after both success and caught errors, so the activity always closes once a
        // callback has been sent.
        finish()
    }

    /**
     * Get Required Data from Unity Side
     * And Start AppleSignInCustomTabsActivity to Login
     */
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // Sign-in starts only on first creation, so a recreated activity does not launch a second
        // login.
        if (savedInstanceState == null) {
            val intent = Intent(this, AppleSignInCustomTabsActivity::class.java)
            intent.putExtra("clientId", this.intent.getStringExtra("clientId"))
            intent.putExtra("redirectUrl", this.intent.getStringExtra("redirectUrl"))

            startActivityForResult(intent, APPLE_SIGN_IN_LOGIN)
        }
    }
}
