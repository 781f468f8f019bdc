package com.caltato.webview

import android.content.res.Configuration
import android.view.ViewGroup

/**
 * Where the web view stands over the activity, its size and the activity's orientation. The
 * defaults cover the whole activity and leave the orientation as it is.
 */
class GpmWebViewConfiguration @JvmOverloads constructor(
    val x: Int = 0,
    val y: Int = 0,
    val width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    val height: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    val orientation: Int = Configuration.ORIENTATION_UNDEFINED
)
