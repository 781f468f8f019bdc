/*
 * Runtime exception tagged with a domain string and a GpmWebViewErrorCode that serializes itself
 * and its cause chain to JSON. toJson writes the domain, the code's numeric value and the message,
 * then nests the cause under "error". A cause that is another GpmWebViewException contributes its
 * own toJson, while any other throwable is described by causeToJson, together with its own causes.
 * toString returns that JSON text.
 */
package com.caltato.webview

import android.util.Log
import com.caltato.webview.internal.Logger
import org.json.JSONObject

class GpmWebViewException : RuntimeException {
    private val domain: String

    private val code: GpmWebViewErrorCode

    val detailMessage: String?
        get() {
            return cause?.message
        }

    val detailCode: Int
        get() {
            // Must only be read when a cause exists, since cause!! throws otherwise; yields 0
            // unless the cause is another GpmWebViewException.
            val cause = cause!!
            return if (cause is GpmWebViewException && !isCauseIsMe()) {
                cause.code.value
            } else 0
        }

    val detailDomain: String?
        get() {
            val cause = cause!!
            return if (cause is GpmWebViewException && !isCauseIsMe()) {
                cause.domain
            } else {
                null
            }
        }

    override val message: String?
        get() = super.message

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?)
            : super(message) {
        this.domain = domain
        this.code = code
    }

    constructor(domain: String, code: GpmWebViewErrorCode, message: String?, cause: Throwable?)
            : super(message, cause) {
        this.domain = domain
        this.code = code
    }

    /**
     * Formats the message with String.format using the default locale; format must not be null.
     */
    constructor(domain: String, code: GpmWebViewErrorCode, format: String?, vararg args: Any?)
            : this(domain, code, String.format(format!!, *args)) {
    }

    constructor(domain: String, code: GpmWebViewErrorCode, cause: Throwable?)
            : super(cause) {
        this.domain = domain
        this.code = code
    }

    private fun causeToJson(e: Throwable): JSONObject {
        var json = JSONObject()
        if (e is GpmWebViewException) {
            json = e.toJson()
        } else {
            // Other throwables get their class description as the domain, for example "class
            // java.io.IOException", and code -1.
            json.put("domain", e.javaClass.toString())
            json.put("code", DEFAULT_THROWABLE_ERROR_CODE)
            json.put("message", e.message)
            val causeCause = e.cause
            // Skipping a cause that points back at itself keeps the recursion from looping
            // forever.
            if (causeCause != null && causeCause != e) {
                json.put("error", causeToJson(causeCause))
            }
        }
        return json
    }

    private fun isCauseIsMe(): Boolean {
        return cause!! == this
    }

    fun toJson(): JSONObject {
        val json = JSONObject()

        try {
            json.put("domain", domain)
            json.put("code", code.value)
            json.put("message", message)

            val cause = cause
            if (cause != null && !isCauseIsMe()) {
                json.put("error", causeToJson(cause))
            }
        } catch (e: Exception) {
            Logger.e("ContentValues", Log.getStackTraceString(e))
        }

        return json
    }

    override fun toString(): String {
        return toJson().toString()
    }

    companion object {
        const val serialVersionUID = 1L
        private const val DEFAULT_THROWABLE_ERROR_CODE = -1
    }
}
