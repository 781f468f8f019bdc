/*
 * Shows the SDK login screen when FacebookLogin.login could not restore a login. It binds to the
 * shared FacebookLogin.callbackManager, so login must already have created that manager. The
 * screen requests email and public_profile, and each outcome is passed to
 * FacebookLogin.loginSuccess before the activity finishes.
 */
package com.callaro.gpp.facebook

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.callaro.commonlibrary.Debug

class FacebookLoginActivity : AppCompatActivity() {
    private val EMAIL = "email"
    private val PUBLIC_PROFILE = "public_profile"
    private val AUTH_TYPE = "rerequest"

    private val TAG = "gppfacebook"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK)
        // The contract is bound to the shared callbackManager. This handler only logs the raw
        // result; the login outcome arrives through the callback registered below.
        val launcher =
            this.registerForActivityResult(LoginManager.getInstance().createLogInActivityResultContract(FacebookLogin.callbackManager, null)) { result: CallbackManager.ActivityResultParameters? ->
                Debug.Log(TAG,
                    result?.data.toString() + ", " + result?.requestCode.toString() + ", " + result?.resultCode.toString())
            }
        val permissions = listOf(EMAIL, PUBLIC_PROFILE)
        // Registering on the same manager that the contract uses means its result is dispatched to
        // these methods.
        LoginManager.getInstance().registerCallback(FacebookLogin.callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                runOnUiThread {
                    val login = FacebookLogin.GetInstance()!!
                    login.loginSuccess(result, "success")
                    finish()
                }
            }

            override fun onCancel() {
                runOnUiThread {
                    val login = FacebookLogin.GetInstance()!!
                    // A cancel is sent as a null result, which loginSuccess turns into
                    // responseCode -999 with the message "cancelled".
                    login.loginSuccess(null, "cancelled")
                    Debug.Log(TAG, "cancelled")
                    finish()
                }
            }

            override fun onError(error: FacebookException) {
                runOnUiThread {
                    val login = FacebookLogin.GetInstance()!!
                    login.loginSuccess(null, error.localizedMessage)
                    Debug.Log(TAG, error.localizedMessage)
                    finish()
                }
            }
        })
        // The launch is made in onCreate, right after registration, so every creation of this
        // activity starts a login attempt.
        launcher.launch(permissions)
    }
}
