/*
 * Gives each web view error a fixed number, from 1 to 4.
 */
package com.caltato.webview

/** The errors that reach the callback as GpmWebViewException. */
enum class GpmWebViewErrorCode(val value: Int) {
    WEBVIEW_ALREADY_OPENED(1),
    INVALID_FILE_PATH(2),
    PAGE_LOAD_FAILED(3),
    BROWSER_NOT_FOUND(4)
}
