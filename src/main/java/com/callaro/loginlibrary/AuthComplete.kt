/*
 * Receives the sign-in plug-ins' init, login and logout answers as JSON strings.
 */
package com.callaro.loginlibrary

/**
 * Implemented by Unity and handed in to the sign-in calls; each answer is a JSON string.
 */
interface AuthComplete {
    fun OnInitCompleteReceived(json: String)
    fun OnLoginCompleteReceived(json: String)
    fun OnLogoutCompleteReceived(json: String)
}
