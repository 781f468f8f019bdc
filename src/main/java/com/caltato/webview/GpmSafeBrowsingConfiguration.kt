package com.caltato.webview

/** How the Custom Tab looks: its toolbar colour (null keeps the browser's) and whether the page title shows. */
class GpmSafeBrowsingConfiguration @JvmOverloads constructor(
    val toolbarColor: Int? = null,
    val showTitle: Boolean = true
)
