/*
 * Runs the Apple sign-in as Unity would and checks the JSON that reaches OnLoginCompleteReceived.
 * Success carries responseCode 0, the code, the token and the token's sub as userId. A wrong
 * state, a missing token, an empty clientId or no Custom Tabs browser give -999, and backing out
 * gives 'login canceled'. Each login goes from Unity's activity to LoginHandlerActivity,
 * AppleSignInCustomTabsActivity, the browser and the redirect, and then the tabs result is handed
 * back to the handler.
 */
package com.callaro.gpp.applesignin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.callaro.gpp.applesignin.unity.Api
import com.callaro.gpp.applesignin.unity.LoginHandlerActivity
import com.callaro.host.AndroidHost
import com.callaro.loginlibrary.AuthComplete
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppleSignInTest {
    /**
     * Only login answers are kept. answer() expects exactly one, so tests that log in twice clear
     * this between logins.
     */
    private val answers = mutableListOf<JSONObject>()
    private val authComplete = object : AuthComplete {
        override fun OnInitCompleteReceived(json: String) {}
        override fun OnLoginCompleteReceived(json: String) { answers += JSONObject(json) }
        override fun OnLogoutCompleteReceived(json: String) {}
    }
    /**
     * Set as Unity's activity while the test instance is built, so it is in place before any test
     * method runs.
     */
    private val unity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { UnityPlayer.currentActivity = it }
    private lateinit var handler: LoginHandlerActivity
    private lateinit var request: Intent
    private lateinit var tabs: ActivityController<AppleSignInCustomTabsActivity>

    @After
    fun leaveUnity() {
        UnityPlayer.currentActivity = null
    }

    private fun startLogin(clientId: String = "com.example.game") {
        Api.StartLogin(clientId, "https://game.example/apple", authComplete)
        // The handler is started from what StartLogin asked for. Its request for a result is what
        // the tabs activity is built from and later answers.
        handler = AndroidHost.startNext(unity, LoginHandlerActivity::class.java).get()
        request = shadowOf(handler).nextStartedActivityForResult.intent
        tabs = Robolectric.buildActivity(AppleSignInCustomTabsActivity::class.java, request).setup()
    }

    /** The game's server sends the browser back with the state of the authorize URL, or [state]. */
    private fun redirect(idToken: String?, state: String? = null) {
        val authorize = Uri.parse(shadowOf(tabs.get()).nextStartedActivity.dataString)
        // The browser must have been sent to Apple's authorize endpoint; the query is stripped so
        // only the endpoint is compared.
        assertEquals("https://appleid.apple.com/auth/authorize", authorize.buildUpon().clearQuery().toString())
        val back = Uri.parse("unitygame://apple").buildUpon()
            .appendQueryParameter("state", state ?: authorize.getQueryParameter("state"))
            .appendQueryParameter("code", "auth-code")
        // Leaving the token out lets a test check that a redirect without one fails.
        idToken?.let { back.appendQueryParameter("id_token", it) }
        tabs.newIntent(Intent(Intent.ACTION_VIEW, back.build()))
    }

    private fun answer(): JSONObject {
        // The answer is only sent once the tabs result reaches the handler, which then finishes.
        AndroidHost.returnResult(handler, request, tabs.get())
        assertTrue(handler.isFinishing)
        // single() fails the test if no answer, or more than one, arrived.
        return answers.single()
    }

    /**
     * Puts the sub in the token's Base64 middle part; the success test expects that sub back as
     * userId.
     */
    private fun idToken(sub: String) =
        "e30." + Base64.encodeToString("""{"sub":"$sub"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".signature"

    @Test
    fun signInAnswersTheCodeTokenAndUser() {
        AndroidHost.installBrowser("com.android.chrome")
        startLogin()
        redirect(idToken("player~1"))
        val answer = answer()
        // 0 marks success.
        assertEquals(0, answer.getInt("responseCode"))
        assertEquals("auth-code", answer.getString("authorizationCode"))
        assertEquals(idToken("player~1"), answer.getString("idToken"))
        assertEquals("player~1", answer.getString("userId"))
    }

    @Test
    fun anotherStateOrNoTokenFails() {
        AndroidHost.installBrowser("com.android.chrome")
        startLogin()
        // The redirect carries a state other than the one sent to Apple.
        redirect(idToken("user-1"), state = "forged")
        assertEquals(-999, answer().getInt("responseCode"))

        answers.clear()
        startLogin()
        // The same login with a matching state but no id_token.
        redirect(idToken = null)
        assertEquals(-999, answer().getInt("responseCode"))
    }

    @Test
    fun backButtonAndLeavingTheBrowserCancel() {
        AndroidHost.installBrowser("com.android.chrome")
        startLogin()
        // The tabs activity's own back button cancels the login.
        tabs.get().findViewById<android.view.View>(R.id.back_button)!!.performClick()
        assertEquals("login canceled", answer().getString("message"))

        answers.clear()
        startLogin()
        // Leaving the tabs activity and coming back to it without a redirect counts as the player
        // cancelling.
        tabs.pause().resume()
        assertEquals("login canceled", answer().getString("message"))
    }

    @Test
    fun emptyClientIdFails() {
        AndroidHost.installBrowser("com.android.chrome")
        // An empty clientId fails; the message begins with the reason and may go on after it.
        startLogin(clientId = "")
        val answer = answer()
        assertEquals(-999, answer.getInt("responseCode"))
        assertTrue(answer.getString("message").startsWith("login failed : clientId or redirectUrl is empty"))
    }

    @Test
    fun noCustomTabsBrowserFails() {
        // There is no installBrowser call here, so no Custom Tabs browser is found.
        startLogin()
        val answer = answer()
        assertEquals(-999, answer.getInt("responseCode"))
        assertEquals("login failed : Cannot find CustomTabs Browser", answer.getString("message"))
    }

    @Test
    fun customTabsOnlyWithChrome() {
        // A browser other than Chrome is not enough; canUseCustomTabs turns true once Chrome is
        // installed.
        AndroidHost.installBrowser("org.example.browser")
        assertFalse(Api.canUseCustomTabs())
        AndroidHost.installBrowser("com.android.chrome")
        assertTrue(Api.canUseCustomTabs())
    }
}
