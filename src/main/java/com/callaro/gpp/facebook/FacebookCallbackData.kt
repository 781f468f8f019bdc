/*
 * Turns a Facebook login answer into the JSON string that Unity receives; a null message leaves
 * that key out.
 */
package com.callaro.gpp.facebook

import org.json.JSONObject

/** The answer that Unity receives for a Facebook login. */
class FacebookCallbackData(val responseCode: Int, val userId: String, val token: String, val message: String?) {
    fun toJsonString(): String = JSONObject()
        .put("responseCode", responseCode)
        .put("message", message)
        .put("userId", userId)
        .put("token", token)
        .toString()
}
