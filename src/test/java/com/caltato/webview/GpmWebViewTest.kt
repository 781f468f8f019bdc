/*
 * Checks GpmWebView's static API on a Robolectric activity: the WebView it adds to the content
 * view, the events it reports, and its layout, history and browser launches. Each event reaches
 * the callback as a type, data and exception, and is kept in order in events. Whether a view is
 * open is tracked by GpmWebView itself rather than by the test instance, and a second show while
 * one is open is an error. For that reason the After hook always closes it.
 */
package com.caltato.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.GpmWebViewCallbackType.PAGE_LOAD
import com.caltato.webview.GpmWebViewCallbackType.SCHEME_EVENT
import com.callaro.host.AndroidHost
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

@RunWith(RobolectricTestRunner::class)
class GpmWebViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Triple<GpmWebViewCallbackType, String?, GpmWebViewException?>>()
    private val callback = object : GpmWebViewCallback {
        override fun onEvent(eventType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) {
            events += Triple(eventType, data, exception)
        }
    }
    /**
     * Looked up once, since the WebView each show adds becomes a child of this view.
     */
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    private val webView: WebView
        get() = (0 until content.childCount).map(content::getChildAt).filterIsInstance<WebView>().single()

    @After
    fun close() {
        GpmWebView.close(activity)
    }

    @Test
    fun showUrlReportsOpenPageLoadSchemeAndClose() {
        GpmWebView.showUrl(activity, "https://game.example/notice", null, listOf("unitygame://"), callback)
        assertTrue(GpmWebView.isActive())
        assertEquals("https://game.example/notice", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // Robolectric's WebView loads nothing, so the page load is simulated by calling the client
        // directly with the loaded url.
        client.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // true means the WebView does not navigate and the link goes to the callback. A plain
        // https link returns false, loads as usual and raises no event.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unitygame://close"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://game.example/next"))
        GpmWebView.close(activity)
        assertFalse(GpmWebView.isActive())
        // OPEN and CLOSE carry no data; PAGE_LOAD carries the url that finished, and SCHEME_EVENT
        // carries the caught link.
        assertEquals(
            listOf(OPEN to null, PAGE_LOAD to "https://game.example/notice", SCHEME_EVENT to "unitygame://close", CLOSE to null),
            events.map { it.first to it.second })
    }

    @Test
    fun htmlFileAndStringAreLoaded() {
        GpmWebView.showHtmlFile(activity, "/data/notice.html", null, null, callback)
        assertEquals("file:///data/notice.html", shadowOf(webView).lastLoadedUrl)
        GpmWebView.close(activity)
        // An HTML string goes through loadDataWithBaseURL rather than loadUrl, so it is read from
        // the shadow's last data load.
        GpmWebView.showHtmlString(activity, "<p>Hi</p>", null, null, callback)
        assertEquals("<p>Hi</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun badFilePathAndSecondShowAreErrors() {
        // A relative path is refused with INVALID_FILE_PATH and no view opens.
        GpmWebView.showHtmlFile(activity, "notice.html", null, null, callback)
        assertFalse(GpmWebView.isActive())
        GpmWebView.showUrl(activity, "https://game.example/1", null, null, callback)
        // This second show is refused with WEBVIEW_ALREADY_OPENED, and the first page stays
        // loaded. The successful first show reports OPEN with no exception, which is the null
        // between the two error codes.
        GpmWebView.showUrl(activity, "https://game.example/2", null, null, callback)
        assertEquals("https://game.example/1", shadowOf(webView).lastLoadedUrl)
        assertEquals(
            listOf(GpmWebViewErrorCode.INVALID_FILE_PATH.value, null, GpmWebViewErrorCode.WEBVIEW_ALREADY_OPENED.value),
            events.map { it.third?.toJson()?.getInt("code") })
        // Error code -2 with a null description is expected to give an exception whose message is
        // null.
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, null, "https://game.example/1")
        assertNull(events.last().third!!.message)
    }

    @Test
    fun positionSizeMarginsAndOrientation() {
        // A Configuration orientation maps to the sensor variant of ActivityInfo, so landscape may
        // still turn between both landscape sides.
        GpmWebView.showUrl(activity, "https://game.example", GpmWebViewConfiguration(orientation = Configuration.ORIENTATION_LANDSCAPE), null, callback)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        GpmWebView.setPosition(activity, 10, 20)
        GpmWebView.setSize(activity, 300, 200)
        assertEquals(listOf(10, 20, 300, 200), listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        // Margins replace the set size. Width becomes the content width minus left and right (5 +
        // 7 = 12); height becomes the content height minus top and bottom (6 + 8 = 14).
        GpmWebView.setMargins(activity, 5, 6, 7, 8)
        assertEquals(listOf(5, 6, content.width - 12, content.height - 14),
            listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        GpmWebView.setOrientation(activity, Configuration.ORIENTATION_PORTRAIT)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun javaScriptAndHistory() {
        GpmWebView.showUrl(activity, "https://game.example/1", null, null, callback)
        // The script is run through evaluateJavascript, whose last argument the shadow records.
        GpmWebView.executeJavaScript(activity, "onGameEvent('ready')")
        assertEquals("onGameEvent('ready')", shadowOf(webView).lastEvaluatedJavascript)
        // History comes from the shadow's pushed entries: one entry allows no step back and two
        // do. goBack then allows goForward until goForward is called.
        shadowOf(webView).pushEntryToHistory("https://game.example/1")
        assertFalse(GpmWebView.canGoBack())
        shadowOf(webView).pushEntryToHistory("https://game.example/2")
        assertTrue(GpmWebView.canGoBack())
        GpmWebView.goBack()
        assertTrue(GpmWebView.canGoForward())
        GpmWebView.goForward()
        assertFalse(GpmWebView.canGoForward())
    }

    @Test
    fun safeBrowsingLaunchesACustomTabAndOpenWebBrowserAViewIntent() {
        // checkActivities(true) makes a start throw when nothing resolves the intent. With no
        // browser installed, showSafeBrowsing is expected to report BROWSER_NOT_FOUND as its only
        // event.
        shadowOf(activity.application).checkActivities(true)
        GpmWebView.showSafeBrowsing(activity, "https://game.example", null, callback)
        assertEquals(GpmWebViewErrorCode.BROWSER_NOT_FOUND.value, events.single().third!!.toJson().getInt("code"))

        AndroidHost.installBrowser("com.android.chrome")
        // With a browser and its Custom Tabs service installed, the url opens as a Custom Tab. The
        // started intent carries EXTRA_SESSION, and OPEN comes with no exception.
        GpmWebView.showSafeBrowsing(activity, "https://game.example", GpmSafeBrowsingConfiguration(Color.BLACK), callback)
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("https://game.example", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(OPEN to null, events.last().let { it.first to it.third })

        // openWebBrowser starts a plain ACTION_VIEW for the url, without the Custom Tabs session
        // extra.
        GpmWebView.openWebBrowser(activity, "https://game.example/help")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://game.example/help", browser.dataString)
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun deprecatedShowReportsToItsListener() {
        val heard = mutableListOf<String>()
        // The deprecated show reports the same four moments to the matching GpmWebViewListener
        // methods, in the same order as the callback version.
        GpmWebView.showUrlDeprecated(activity, "https://game.example", null, listOf("unitygame://"), object : GpmWebViewListener {
            override fun onOpen(error: GpmWebViewException?) { heard += "open" }
            override fun onClose() { heard += "close" }
            override fun onPageLoad(url: String?, error: GpmWebViewException?) { heard += "load $url" }
            override fun onSchemeEvent(url: String?) { heard += "scheme $url" }
        })
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "unitygame://buy")
        GpmWebView.close(activity)
        assertEquals(listOf("open", "load https://game.example", "scheme unitygame://buy", "close"), heard)
    }
}
