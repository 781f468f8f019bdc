/*
 * Declares a WebView event callback whose only method does nothing unless overridden.
 */
package com.caltato.webview

interface GpmWebViewCallback {
    fun onEvent(eventType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) {

    }
}
