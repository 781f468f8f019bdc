/*
 * Receives the web view's events as separate methods; ListenerCallback in WebViewManager routes
 * each event here.
 */
package com.caltato.webview

/** The older listener of the *Deprecated shows, for the same events as GpmWebViewCallback. */
interface GpmWebViewListener {
    fun onOpen(error: GpmWebViewException?)
    fun onClose()
    fun onPageLoad(url: String?, error: GpmWebViewException?)
    fun onSchemeEvent(url: String?)
}
