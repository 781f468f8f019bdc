/*
 * Uses Robolectric's shadows to make packages look installed and to move activity starts and
 * results along as the system would. The code under test then sees a browser, the activities it
 * launched and their results. The object keeps no state of its own; everything lives in the
 * shadows of the application and of the activities passed in. startNext takes the most recent
 * start recorded on from, which removes it from that record, then builds and sets up that
 * activity. returnResult copies a finished activity's result code and data to its caller.
 */
package com.callaro.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays Android's part for the tests and the example: installed apps, started activities, results. */
object AndroidHost {
    /** Installs a browser that handles web links and offers the Custom Tabs service. */
    fun installBrowser(packageName: String) {
        // The package manager of the application shared by the whole test is used, so every
        // activity's packageManager sees the browser.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val browser = ComponentName(packageName, "$packageName.Browser")
        // The IfNotPresent calls leave an existing component entry in place rather than adding a
        // second one.
        pm.addActivityIfNotPresent(browser)
        // Matches VIEW intents for http and https links in the default and browsable categories,
        // the kind of intent that resolving a web link queries for.
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        val customTabs = ComponentName(packageName, "$packageName.CustomTabs")
        pm.addServiceIfNotPresent(customTabs)
        // A service answering this action is what Custom Tabs checks look for;
        // FacebookLogin.canUseCustomTabs turns true once it is added.
        pm.addIntentFilterForService(customTabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    }

    /** Starts the activity that [from] started last, as Android would. */
    fun <T : Activity> startNext(from: Activity, type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup()

    /** Hands the result of [finished], started with [request], back to [caller]. */
    fun returnResult(caller: Activity, request: Intent, finished: Activity) =
        shadowOf(caller).receiveResult(request, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
}
