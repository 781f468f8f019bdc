/*
 * Builds a purchase call's JSON answer. The code and message are fixed at construction, and the
 * data is whichever object or array was set last. Unset data or a null message is left out, so
 * code 0 with neither gives {"responseCode":0}.
 */
package com.callaro.purchaselibrary

import org.json.JSONArray
import org.json.JSONObject

/** responseCode and message, with the object or array of the answer under "data". */
class PurchaseResponse(private val code: Int, private val message: String?) {
    private var data: Any? = null

    fun setJsonObject(jsonObject: JSONObject) {
        data = jsonObject
    }

    fun setJsonArray(jsonArray: JSONArray) {
        data = jsonArray
    }

    fun toJsonString(): String = JSONObject()
        .put("responseCode", code)
        .put("message", message)
        .putOpt("data", data)
        .toString()
}
