package com.caltato.webview

/** The events that a web view reports to its GpmWebViewCallback. */
enum class GpmWebViewCallbackType {
    /** The web view is shown (or could not be), data is null. */
    OPEN,
    /** The web view is closed. */
    CLOSE,
    /** A page has loaded (or failed to), data is its URL. */
    PAGE_LOAD,
    /** A link with one of the listed schemes was followed, and not loaded; data is its URL. */
    SCHEME_EVENT
}
