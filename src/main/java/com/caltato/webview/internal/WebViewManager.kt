/*
 * Keeps at most one WebView over a Unity activity. The show calls create it on the UI thread,
 * place and size it as a FrameLayout child of the content view, and remember it with the callback
 * that opened it; that callback receives OPEN, PAGE_LOAD, SCHEME_EVENT and finally CLOSE. The
 * layout setters and getters work on that view's layout params, and close removes and destroys the
 * view and forgets both. The listener overloads wrap a GpmWebViewListener in ListenerCallback, so
 * the older events take the same path. A second show before close answers OPEN with
 * WEBVIEW_ALREADY_OPENED and leaves the open view untouched.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewListener
import java.util.concurrent.FutureTask

/**
 * Shows one WebView at a time over the activity that Unity hands in, and reports its events to the
 * GpmWebViewCallback (or the GpmWebViewListener) of the show call that opened it.
 */
object WebViewManager {
    /**
     * The error domain, also used by WebViewSafeBrowsing's exceptions.
     */
    const val DOMAIN = "GpmWebView"
    private const val TAG = "WebViewManager"

    /**
     * Set and cleared together on the UI thread. A non-null webView is what isActive reports and
     * what blocks a second show.
     */
    private var webView: WebView? = null
    private var callback: GpmWebViewCallback? = null

    /**
     * Returns at once; the view is created when the activity's UI thread runs the show, or
     * immediately when the caller is already on it.
     */
    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration?, schemeList: List<String>?, callback: GpmWebViewCallback?) {
        show(activity, configuration, schemeList, callback) { it.loadUrl(url) }
    }

    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration?, schemeList: List<String>?, eventListener: GpmWebViewListener?) {
        // A null listener gives a null callback, so the web view still opens but reports nothing.
        showUrl(activity, url, configuration, schemeList, eventListener?.let(::ListenerCallback))
    }

    /** filepath starts with '/' or 'file://'. */
    fun showHtmlFile(activity: Activity, filepath: String, configuration: GpmWebViewConfiguration?, schemeList: List<String>?, callback: GpmWebViewCallback?) {
        val url = when {
            filepath.startsWith("file://") -> filepath
            filepath.startsWith("/") -> "file://$filepath"
            else -> {
                callback?.onEvent(GpmWebViewCallbackType.OPEN, null,
                    GpmWebViewException(DOMAIN, GpmWebViewErrorCode.INVALID_FILE_PATH, "not a file path: %s", filepath))
                return
            }
        }
        showUrl(activity, url, configuration, schemeList, callback)
    }

    fun showHtmlFile(activity: Activity, filepath: String, configuration: GpmWebViewConfiguration?, schemeList: List<String>?, eventListener: GpmWebViewListener?) {
        showHtmlFile(activity, filepath, configuration, schemeList, eventListener?.let(::ListenerCallback))
    }

    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration?, schemeList: List<String>?, callback: GpmWebViewCallback?) {
        show(activity, configuration, schemeList, callback) {
            // Loaded as UTF-8 HTML with no base URL or history URL.
            it.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null)
        }
    }

    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration?, schemeList: List<String>?, eventListener: GpmWebViewListener?) {
        showHtmlString(activity, htmlString, configuration, schemeList, eventListener?.let(::ListenerCallback))
    }

    private fun show(activity: Activity, configuration: GpmWebViewConfiguration?, schemeList: List<String>?, callback: GpmWebViewCallback?, load: (WebView) -> Unit) {
        activity.runOnUiThread {
            // Checked on the UI thread, where webView is also set, so two shows queued together
            // still open only one.
            if (webView != null) {
                callback?.onEvent(GpmWebViewCallbackType.OPEN, null,
                    GpmWebViewException(DOMAIN, GpmWebViewErrorCode.WEBVIEW_ALREADY_OPENED, "a web view is already open"))
                return@runOnUiThread
            }
            // Null means the defaults: the whole activity from 0,0, with the orientation left as
            // it is.
            val config = configuration ?: GpmWebViewConfiguration()
            val view = WebView(activity)
            view.settings.javaScriptEnabled = true
            view.settings.allowFileAccess = true
            // A null scheme list means no link is ever caught.
            view.webViewClient = Client(schemeList ?: emptyList(), callback)
            // Anchored top-left, so x and y become the left and top margins in pixels. For
            // example, x=10, y=20, width 300 puts a 300-pixel-wide view 10 pixels from the left
            // and 20 from the top.
            activity.addContentView(view, FrameLayout.LayoutParams(config.width, config.height).also {
                it.gravity = Gravity.TOP or Gravity.START
                it.leftMargin = config.x
                it.topMargin = config.y
            })
            // Only a set orientation is applied; the default leaves the activity's orientation
            // alone.
            if (config.orientation != Configuration.ORIENTATION_UNDEFINED) {
                setOrientation(activity, config.orientation)
            }
            // Stored only after the view is added, so the layout setters and getters always find
            // FrameLayout.LayoutParams on it.
            webView = view
            this.callback = callback
            // OPEN goes out before load, so the callback hears OPEN before the first PAGE_LOAD.
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
            load(view)
        }
    }

    fun openWebBrowser(activity: Activity, url: String) {
        // Hands the URL to whatever app takes ACTION_VIEW. When none does, the failure is only
        // logged and no callback is told.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger.e(TAG, "no browser for $url")
        }
    }

    /**
     * Changes the current params in place and sets them back on the view, which makes it lay out
     * again; with no view open it does nothing.
     */
    private fun updateLayout(activity: Activity, change: (FrameLayout.LayoutParams) -> Unit) {
        activity.runOnUiThread {
            val params = layoutParams ?: return@runOnUiThread
            change(params)
            webView?.layoutParams = params
        }
    }

    /**
     * Moves the view without changing its size.
     */
    fun setPosition(activity: Activity, x: Int, y: Int) = updateLayout(activity) {
        it.leftMargin = x
        it.topMargin = y
    }

    /**
     * Switches to filling the parent less the margins. In a 1080x1920 content frame, margins
     * 10,20,30,40 give 1040x1860, which getWidth and getHeight then report.
     */
    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) = updateLayout(activity) {
        it.width = ViewGroup.LayoutParams.MATCH_PARENT
        it.height = ViewGroup.LayoutParams.MATCH_PARENT
        it.setMargins(left, top, right, bottom)
    }

    /**
     * Takes pixels or a LayoutParams constant such as MATCH_PARENT; a negative constant makes
     * getWidth and getHeight compute the size from the parent.
     */
    fun setSize(activity: Activity, width: Int, height: Int) = updateLayout(activity) {
        it.width = width
        it.height = height
    }

    /** orientation is a Configuration orientation; any other value leaves it to the device. */
    fun setOrientation(activity: Activity, orientation: Int) {
        // The sensor variants let the device turn between the two landscape directions, or the two
        // portrait ones.
        activity.requestedOrientation = when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun close(activity: Activity) {
        // Does nothing when no view is open, so a second close sends no second CLOSE.
        activity.runOnUiThread {
            val view = webView ?: return@runOnUiThread
            (view.parent as ViewGroup?)?.removeView(view)
            view.destroy()
            // State is cleared before CLOSE is sent, so the callback may open a new web view from
            // within it without that view being taken for the closed one.
            webView = null
            val closed = callback
            callback = null
            closed?.onEvent(GpmWebViewCallbackType.CLOSE, null, null)
        }
    }

    fun isActive(): Boolean = webView != null

    /** The position and size as last set, before the next layout has placed the web view there. */
    private val layoutParams: FrameLayout.LayoutParams?
        get() = webView?.layoutParams as FrameLayout.LayoutParams?

    private val parentView: View?
        get() = webView?.parent as View?

    fun getX(): Int = layoutParams?.leftMargin ?: 0

    fun getY(): Int = layoutParams?.topMargin ?: 0

    /**
     * A fixed width is returned as set. MATCH_PARENT, or any other negative constant, gives the
     * parent's width less both margins, e.g. 1080 - 10 - 30 = 1040. With no view open the result
     * is 0.
     */
    fun getWidth(): Int = layoutParams?.run { if (width >= 0) width else (parentView?.width ?: 0) - leftMargin - rightMargin } ?: 0

    /**
     * Same rule for the height, using the top and bottom margins.
     */
    fun getHeight(): Int = layoutParams?.run { if (height >= 0) height else (parentView?.height ?: 0) - topMargin - bottomMargin } ?: 0

    fun evaluateJavaScript(activity: Activity, script: String) {
        // The script's result is dropped, and with no view open nothing runs.
        activity.runOnUiThread { webView?.evaluateJavascript(script, null) }
    }

    /** WebView's own methods run on the main thread; Unity calls these from its own. */
    private fun <T> onUiThread(block: () -> T): T {
        // On the main thread the block runs directly, because posting it and then waiting there
        // would block the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return block()
        }
        // Otherwise the caller waits for the main thread to run the block and gets its value. An
        // exception inside the block comes back wrapped in the ExecutionException that get throws.
        val task = FutureTask(block)
        Handler(Looper.getMainLooper()).post(task)
        return task.get()
    }

    /**
     * With no view open these answer false, and the navigation calls do nothing.
     */
    fun canGoForward(): Boolean = onUiThread { webView?.canGoForward() ?: false }

    fun canGoBack(): Boolean = onUiThread { webView?.canGoBack() ?: false }

    fun goForward() = onUiThread { webView?.goForward() }

    fun goBack() = onUiThread { webView?.goBack() }

    /** The older WebViewClient methods: WebView's newer ones hand on to them, on every Android version. */
    private class Client(private val schemeList: List<String>, private val callback: GpmWebViewCallback?) : WebViewClient() {
        @Deprecated("Called by the newer shouldOverrideUrlLoading")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (schemeList.none { url.startsWith(it) }) {
                return false
            }
            callback?.onEvent(GpmWebViewCallbackType.SCHEME_EVENT, url, null)
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Reports every finished load, including pages reached by links, with the URL that
            // loaded.
            callback?.onEvent(GpmWebViewCallbackType.PAGE_LOAD, url, null)
        }

        @Deprecated("Called by the newer onReceivedError for the main frame")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // Reported as a PAGE_LOAD carrying PAGE_LOAD_FAILED and the WebView's description,
            // with the failing URL as data.
            callback?.onEvent(GpmWebViewCallbackType.PAGE_LOAD, failingUrl,
                GpmWebViewException(DOMAIN, GpmWebViewErrorCode.PAGE_LOAD_FAILED, description))
        }
    }

    /** Hands the events on to the listener of a *Deprecated show. */
    private class ListenerCallback(private val listener: GpmWebViewListener) : GpmWebViewCallback {
        override fun onEvent(eventType: GpmWebViewCallbackType, data: String?, exception: GpmWebViewException?) {
            // Covers every event type. OPEN and PAGE_LOAD pass the exception on, while CLOSE and
            // SCHEME_EVENT carry none.
            when (eventType) {
                GpmWebViewCallbackType.OPEN -> listener.onOpen(exception)
                GpmWebViewCallbackType.CLOSE -> listener.onClose()
                GpmWebViewCallbackType.PAGE_LOAD -> listener.onPageLoad(data, exception)
                GpmWebViewCallbackType.SCHEME_EVENT -> listener.onSchemeEvent(data)
            }
        }
    }
}
