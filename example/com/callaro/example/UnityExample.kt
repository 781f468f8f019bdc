/*
 * Drives the plug-in end to end inside one Robolectric test the way Unity would. It makes a plain
 * activity Unity's current one and hands every call a single object that prints each answer. It
 * then runs the common, Apple, Facebook, Galaxy Store, web view and push sections in order. Where
 * an answer would come from a browser, a server or another activity, the test takes the started
 * intent from Robolectric's shadows and replies by hand. idle() runs the work that the calls
 * posted to the main looper, so those answers print before the next heading.
 */
package com.callaro.example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.caltato.webview.GpmWebView
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewListener
import com.callaro.commonlibrary.GPPCommon
import com.callaro.commonlibrary.GPPLocale
import com.callaro.gpp.applesignin.AppleSignInCustomTabsActivity
import com.callaro.gpp.applesignin.unity.Api
import com.callaro.gpp.applesignin.unity.LoginHandlerActivity
import com.callaro.gpp.facebook.FacebookLogin
import com.callaro.gpp.facebook.FacebookLoginActivity
import com.callaro.gppgalaxystorepurchase.gppGalaxyStorePurchase
import com.callaro.host.AndroidHost
import com.callaro.loginlibrary.AuthComplete
import com.callaro.purchaselibrary.PurchaseComplete
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.cpp.RegistrationIntentService
import com.lanmevo.fcm.MyFirebaseInstanceIDJobService
import com.lanmevo.fcm.MyFirebaseMessagingService
import com.samsung.android.sdk.iap.lib.helper.d_2
import com.samsung.android.sdk.iap.lib.vo.e_2
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays Unity for the plug-in, under Robolectric: sets Unity's current activity, hands in callbacks
 * that print what they receive, calls each part's entry points and prints the answers. Where a job
 * needs a browser, a server or a store to answer, the example answers as they would.
 * Run with: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    /**
     * One object answers for all four callback interfaces, so it can be passed to every section.
     * Each method prints its name and payload indented under the current heading, and the web view
     * methods print an empty string for a null data or exception.
     */
    private val callbacks = object : AuthComplete, PurchaseComplete, GpmWebViewCallback, GpmWebViewListener {
        override fun OnInitCompleteReceived(json: String) = println("  OnInitCompleteReceived $json")
        override fun OnLoginCompleteReceived(json: String) = println("  OnLoginCompleteReceived $json")
        override fun OnLogoutCompleteReceived(json: String) = println("  OnLogoutCompleteReceived $json")
        override fun initComplete(json: String) = println("  initComplete $json")
        override fun refreshComplete(json: String) = println("  refreshComplete $json")
        override fun purchaseComplete(json: String) = println("  purchaseComplete $json")
        override fun restoreComplete(json: String) = println("  restoreComplete $json")
        override fun getPurchasesComplete(json: String) = println("  getPurchasesComplete $json")
        override fun consumeComplete(json: String) = println("  consumeComplete $json")
        override fun onEvent(eventType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) =
            println("  onEvent $eventType ${data ?: ""} ${exception ?: ""}")
        override fun onOpen(error: GpmWebViewException?) = println("  onOpen ${error ?: ""}")
        override fun onClose() = println("  onClose")
        override fun onPageLoad(url: String?, error: GpmWebViewException?) = println("  onPageLoad $url ${error ?: ""}")
        override fun onSchemeEvent(url: String?) = println("  onSchemeEvent $url")
    }
    /**
     * Built through setup(), so it is created, started and resumed before any plug-in call uses it
     * as Unity's activity.
     */
    private val unity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Runs every task queued on the main looper, so answers that the calls posted there reach the
     * callbacks before the next section starts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // This must come first: the calls without an activity argument look up Unity's current
        // activity, and GPPCommon.getAndroidID() with none set answers an empty string.
        UnityPlayer.currentActivity = unity
        // Gives Robolectric's settings an Android ID to return. getGuestID then prints it without
        // dashes, followed by '#' and the current milliseconds, here 9774d56d682e549c#<millis>.
        Settings.Secure.putString(unity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d-682e-549c")
        // Custom Tabs count as usable only once this Chrome package is installed. Without it, the
        // Apple sign-in answers that it cannot find a Custom Tabs browser.
        AndroidHost.installBrowser("com.android.chrome")

        println("Common")
        println("  getAndroidID ${GPPCommon.getAndroidID()}, getGuestID ${GPPCommon.getGuestID()}")
        println("  getLanguage ${GPPLocale.getLanguage()}, getCountryCode ${GPPLocale.getCountryCode()}")

        println("Sign in with Apple: canUseCustomTabs ${Api.canUseCustomTabs()}")
        Api.StartLogin("com.example.game", "https://game.example/apple", callbacks)
        // Starts the LoginHandlerActivity that StartLogin asked for on Unity's activity. That
        // handler starts AppleSignInCustomTabsActivity for a result, and the intent of that
        // request becomes request.
        val handler = AndroidHost.startNext(unity, LoginHandlerActivity::class.java).get()
        val request = shadowOf(handler).nextStartedActivityForResult.intent
        // Built from the handler's request; once set up, it starts the browser at Apple's
        // authorize URL, whose state query the redirect must carry back.
        val tabs = Robolectric.buildActivity(AppleSignInCustomTabsActivity::class.java, request).setup()
        val authorize = Uri.parse(shadowOf(tabs.get()).nextStartedActivity.dataString)
        println("  the browser opens $authorize")
        // Apple posts to the game's server, which sends the browser back to the app.
        val idToken = "e30." + Base64.encodeToString("""{"sub":"001234.apple.user"}""".toByteArray(), Base64.NO_WRAP) + ".sig"
        // Delivered as a new intent to the already running tabs activity. A state other than the
        // one in the authorize URL, or a missing id_token, makes the answer fail with -999.
        tabs.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("unitygame://apple").buildUpon()
            .appendQueryParameter("state", authorize.getQueryParameter("state"))
            .appendQueryParameter("code", "c0de").appendQueryParameter("id_token", idToken).build()))
        // Hands the tabs activity's result back to the handler as the result of its request, and
        // only then does OnLoginCompleteReceived print.
        AndroidHost.returnResult(handler, request, tabs.get())

        println("Facebook: canUseCustomTabs ${FacebookLogin.canUseCustomTabs()}, isFacebookAppInstalled ${FacebookLogin.isFacebookAppInstalled()}")
        // Creates the Facebook SDK's init provider as app start-up would, before the plug-in gets
        // its instance.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        // GetInstance is nullable, and the !! ends the run with an exception if there is none.
        val facebook = FacebookLogin.GetInstance()!!
        facebook.init(callbacks)
        facebook.login(null)
        // Runs what login posted to the main looper before the login activity is started.
        idle()
        // Starts the FacebookLoginActivity that the login asked for; that activity starts the
        // SDK's own login activity for a result, which the next line cancels.
        val login = AndroidHost.startNext(unity, FacebookLoginActivity::class.java).get()
        // The SDK's login activity answers as when the player backs out.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        facebook.logout()
        // Runs the work that logout posted, so its answer prints before the store section.
        idle()

        println("Galaxy Store")
        d_2.setCatalog(listOf(e_2("gem_10", "10 Gems", 1.99, "$1.99", "USD", "Ten gems"),
            e_2("gem_50", "50 Gems", 7.5, "$7.50", "USD", "Fifty gems")))
        val store = gppGalaxyStorePurchase()
        // init comes first because every later store call answers through the PurchaseComplete it
        // hands in.
        store.init(callbacks)
        store.setOperationMode(1)
        // Asks about both catalogue items. The purchase, receipts and consumeAll calls follow in
        // the order a game would make them, and idle() lets their answers print.
        store.refresh(arrayOf("gem_10", "gem_50"))
        store.purchase("gem_10", "order-1")
        store.getUnconsumedReceipts()
        store.consumeAll()
        idle()

        println("Web view")
        GpmWebView.showUrl(unity, "https://game.example/notice", null, listOf("unitygame://"), callbacks)
        // The browser engine loads the page, then the player follows a link with the game's scheme.
        val content = unity.findViewById<ViewGroup>(android.R.id.content)!!
        // The shown web view is taken to be the newest child of the activity's content frame.
        val webView = content.getChildAt(content.childCount - 1) as WebView
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // The link matches the listed scheme, so it is reported as a scheme event and not loaded.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "unitygame://close")
        GpmWebView.setPosition(unity, 10, 20)
        GpmWebView.setSize(unity, 300, 200)
        // Reads back the position and size just set, here 10,20 and 300x200.
        println("  isActive ${GpmWebView.isActive()} at ${GpmWebView.getX()},${GpmWebView.getY()} size ${GpmWebView.getWidth()}x${GpmWebView.getHeight()}")
        GpmWebView.executeJavaScript(unity, "onGameEvent('ready')")
        // Robolectric records the last script the WebView was asked to evaluate, so this shows
        // what executeJavaScript passed on.
        println("  the page ran ${shadowOf(webView).lastEvaluatedJavascript}")
        GpmWebView.setOrientation(unity, Configuration.ORIENTATION_LANDSCAPE)
        // Prints the ActivityInfo orientation constant that the call asked the activity for.
        println("  requestedOrientation ${unity.requestedOrientation}")
        // Closed before the next show, since only one web view is kept open at a time.
        GpmWebView.close(unity)
        GpmWebView.showHtmlStringDeprecated(unity, "<h1>Notice</h1>", null, null, callbacks)
        GpmWebView.close(unity)
        GpmWebView.showSafeBrowsing(unity, "https://game.example/terms", null, callbacks)
        // A Custom Tab is an activity start, not a view, so Robolectric's record of started
        // activities shows its URL.
        println("  the Custom Tab opens ${shadowOf(unity).nextStartedActivity.dataString}")
        GpmWebView.openWebBrowser(unity, "https://game.example/help")
        // The browser is also an activity start, read back the same way.
        println("  the browser opens ${shadowOf(unity).nextStartedActivity.dataString}")

        println("Push")
        // Created through Robolectric so the service has a context for its notification manager
        // and private files.
        val push = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A data-only message, so the title and body come from its data map.
        push.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
            .setData(mapOf("title" to "Energy", "body" to "com_facebook_loginview_logged_in_as|Player 1")).build())
        // Lists every notification the service posted, with its channel, title and text.
        shadowOf(push.getSystemService(NotificationManager::class.java)!!).allNotifications.forEach {
            println("  notification on ${it.channelId}: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
        // The new token is written to the file named by RegistrationIntentService.TOKEN_FILE in
        // the service's private files, which the next line reads back.
        push.onNewToken("fcm-token-1")
        println("  stored token ${push.openFileInput(RegistrationIntentService.TOKEN_FILE).reader().readText()}")
        // Schedules the registration work with JobScheduler; the pending jobs are then listed by
        // the class name of the service that will run them.
        MyFirebaseInstanceIDJobService.enqueueWork(unity, Intent(unity, RegistrationIntentService::class.java))
        println("  pending jobs ${unity.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.service.className }}")
    }
}
