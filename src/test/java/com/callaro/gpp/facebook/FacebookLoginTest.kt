/*
 * Tests FacebookLogin under Robolectric by keeping each JSON answer sent to an AuthComplete
 * listener, tagged by kind, and reading back the newest answer of a kind. Every test gets fresh
 * fields, set up in declaration order: an activity set as UnityPlayer.currentActivity, then the
 * instance from FacebookLogin.GetInstance(), initialised after the SDK's init provider has run and
 * any current token has been cleared. The init answer is therefore already pending when a test
 * starts. answer() idles the main looper before reading, so answers posted there have arrived, and
 * the After hook clears currentActivity.
 */
package com.callaro.gpp.facebook

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import com.callaro.host.AndroidHost
import com.callaro.loginlibrary.AuthComplete
import com.facebook.AccessToken
import com.facebook.internal.FacebookInitProvider
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {
    private val answers = mutableListOf<Pair<String, JSONObject>>()
    private val listener = object : AuthComplete {
        override fun OnInitCompleteReceived(json: String) { answers += "init" to JSONObject(json) }
        override fun OnLoginCompleteReceived(json: String) { answers += "login" to JSONObject(json) }
        override fun OnLogoutCompleteReceived(json: String) { answers += "logout" to JSONObject(json) }
    }
    /**
     * Declared before facebook because property initialisers run in order, so currentActivity is
     * already set when facebook's initialiser calls init.
     */
    private val unity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { UnityPlayer.currentActivity = it }
    private val facebook = FacebookLogin.GetInstance()!!.also {
        // Runs the SDK's content provider as an app start would, so the Facebook SDK is
        // initialised before AccessToken and init are used.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        // The current token is SDK-wide, not per test, so this clears any token an earlier test
        // signed in and every test begins signed out.
        AccessToken.setCurrentAccessToken(null)
        it.init(listener)
    }

    @After
    fun leaveUnity() {
        UnityPlayer.currentActivity = null
    }

    private fun answer(name: String): JSONObject {
        shadowOf(Looper.getMainLooper()).idle()
        // Uses last rather than first because a kind can be answered more than once; it throws
        // NoSuchElementException when that kind has no answer yet.
        return answers.last { it.first == name }.second
    }

    /**
     * Makes userId's token the current one. Both the expiry date and the data-access expiry date
     * lie 3,600,000 ms (one hour) ahead, so the token counts as active for the whole test.
     */
    private fun signIn(userId: String) = AccessToken.setCurrentAccessToken(AccessToken(
        "token-of-$userId", "000000000000000", userId, listOf("email"), null, null, null,
        Date(System.currentTimeMillis() + 3_600_000), null, Date(System.currentTimeMillis() + 3_600_000)))

    @Test
    fun initAnswersSuccess() {
        // Nothing is called here: the answer came from the init in facebook's initialiser, and 0
        // is the success code.
        assertEquals(0, answer("init").getInt("responseCode"))
    }

    @Test
    fun loginWithAnActiveTokenAnswersItsUser() {
        signIn("user-1")
        facebook.login(unity)
        val answer = answer("login")
        assertEquals(0, answer.getInt("responseCode"))
        assertEquals("user-1", answer.getString("userId"))
        assertEquals("token-of-user-1", answer.getString("token"))
    }

    @Test
    fun loginWithoutATokenRunsTheSdksLoginAndItsCancel() {
        // With no current token, login has to go through the SDK's own login flow; the launch it
        // asks for is then looked up on unity, the current activity.
        facebook.login(null)
        // Idles the main looper so any work login posted there has run before the started activity
        // is taken from unity.
        shadowOf(Looper.getMainLooper()).idle()
        val login = AndroidHost.startNext(unity, FacebookLoginActivity::class.java).get()
        val sdkLogin = shadowOf(login).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", sdkLogin.intent.component!!.className)
        // Hands back a cancelled result from the SDK's FacebookActivity. Expected outcome: an
        // answer with code -999 and message cancelled, and the login activity finishing itself.
        shadowOf(login).receiveResult(sdkLogin.intent, Activity.RESULT_CANCELED, null)
        val answer = answer("login")
        assertEquals(-999, answer.getInt("responseCode"))
        assertEquals("cancelled", answer.getString("message"))
        assertTrue(login.isFinishing)
    }

    @Test
    fun logoutForgetsTheToken() {
        signIn("user-1")
        facebook.logout()
        assertEquals(0, answer("logout").getInt("responseCode"))
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun customTabsAndFacebookAppByWhatIsInstalled() {
        // Nothing is installed yet. Both checks only pass after a browser offering the Custom Tabs
        // service and the package com.facebook.katana are added.
        assertFalse(FacebookLogin.canUseCustomTabs())
        assertFalse(FacebookLogin.isFacebookAppInstalled())
        AndroidHost.installBrowser("com.android.chrome")
        shadowOf(unity.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        assertTrue(FacebookLogin.canUseCustomTabs())
        assertTrue(FacebookLogin.isFacebookAppInstalled())
    }
}
