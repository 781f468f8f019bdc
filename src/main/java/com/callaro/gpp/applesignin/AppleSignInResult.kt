/*
 * Names the request code of AppleSignInCustomTabsActivity, its result codes and the result it
 * returns. The result codes are Activity's own, with the error code being the first user-defined
 * one.
 */
package com.callaro.gpp.applesignin

import android.app.Activity
import java.io.Serializable

const val TAG = "AppleSignIn"

/** Request code of AppleSignInCustomTabsActivity, and its result codes. */
const val APPLE_SIGN_IN_LOGIN = 1001
const val APPLE_SIGN_IN_LOGIN_OK = Activity.RESULT_OK
const val APPLE_SIGN_IN_LOGIN_CANCELED = Activity.RESULT_CANCELED
const val APPLE_SIGN_IN_LOGIN_ERROR = Activity.RESULT_FIRST_USER

/** Travels as the "data" extra of a successful sign-in. */
data class AppleSignInResult(val authorizationCode: String, val idToken: String, val userId: String) : Serializable
