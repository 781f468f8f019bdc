/*
 * Checks the common helpers under Robolectric. The Android ID and guest ID come from an activity
 * passed in, or else from Unity's current one, and the language code tells simplified from
 * traditional Chinese.
 */
package com.callaro.commonlibrary

import android.app.Activity
import android.provider.Settings
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    /**
     * Fresh for each test, since JUnit makes a new instance per test; it is Unity's activity only
     * where a test sets it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun leaveUnity() {
        // currentActivity is static, so clearing it keeps one test's activity from reaching the
        // next.
        UnityPlayer.currentActivity = null
    }

    @Test
    fun androidIdAndGuestIdComeFromTheGivenActivityOrUnitys() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "ab-12-cd")
        assertEquals("ab-12-cd", GPPCommon.getAndroidID(activity))
        // With no activity passed and none in Unity, both IDs are empty strings even though the
        // activity holds an ID.
        assertEquals("", GPPCommon.getAndroidID())
        assertEquals("", GPPCommon.getGuestID())

        UnityPlayer.currentActivity = activity
        assertEquals("ab-12-cd", GPPCommon.getAndroidID())
        val before = System.currentTimeMillis()
        // The guest ID is the Android ID without dashes, then '#', then milliseconds taken during
        // the call. 'ab-12-cd' gives 'ab12cd#' plus a time between the two readings.
        val (id, millis) = GPPCommon.getGuestID().split("#")
        assertEquals("ab12cd", id)
        assertTrue(millis.toLong() in before..System.currentTimeMillis())
    }

    @Test
    fun noAndroidIdGivesEmptyIds() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals("", GPPCommon.getAndroidID(activity))
        assertEquals("", GPPCommon.getGuestID(activity))
    }

    @Test
    fun languageTellsSimplifiedFromTraditionalChinese() {
        // The default locale is process-wide, so it is restored whatever the assertions do.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            assertEquals("zh-hans", GPPLocale.getLanguage())
            // A script tag gives the simplified code as well, not only the country-based locale.
            Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"))
            assertEquals("zh-hans", GPPLocale.getLanguage())
            Locale.setDefault(Locale.TRADITIONAL_CHINESE)
            assertEquals("zh-hant", GPPLocale.getLanguage())
            assertEquals("TW", GPPLocale.getCountryCode())
            Locale.setDefault(Locale.KOREA)
            assertEquals("ko", GPPLocale.getLanguage())
            assertEquals("KR", GPPLocale.getCountryCode())
        } finally {
            Locale.setDefault(saved)
        }
    }
}
