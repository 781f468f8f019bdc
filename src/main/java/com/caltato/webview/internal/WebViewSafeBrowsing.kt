/*
 * Opens a URL in a Custom Tab built from the optional configuration and reports only the OPEN
 * event. When no activity can take the intent, OPEN carries a BROWSER_NOT_FOUND error. No state is
 * kept, so WebViewManager.isActive and close never see the tab.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

/** Shows a URL in a Custom Tab, where the browser's Safe Browsing applies. */
object WebViewSafeBrowsing {
    fun showUrl(activity: Activity, url: String, configuration: GpmSafeBrowsingConfiguration?, callback: GpmWebViewCallback?) {
        val builder = CustomTabsIntent.Builder()
        // With no configuration the builder's defaults apply. A null toolbarColor keeps the
        // browser's colours, while showTitle is still applied.
        configuration?.let { config ->
            config.toolbarColor?.let {
                builder.setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(it).build())
            }
            builder.setShowTitle(config.showTitle)
        }
        try {
            builder.build().launchUrl(activity, Uri.parse(url))
            // OPEN is reported once the intent has been started, not when the page has loaded.
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
        } catch (e: ActivityNotFoundException) {
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null,
                GpmWebViewException(WebViewManager.DOMAIN, GpmWebViewErrorCode.BROWSER_NOT_FOUND, "no browser for $url", e))
        }
    }
}
