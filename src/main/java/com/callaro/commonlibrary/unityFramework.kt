/*
 * Gives the plug-in Unity's activity, read afresh from UnityPlayer.currentActivity on each access,
 * so it is null until Unity sets one.
 */
package com.callaro.commonlibrary

import android.app.Activity
import com.unity3d.player.UnityPlayer

/**
 * Unity's side of the plug-in: the activity that Unity runs in, or null before there is one.
 */
object unityFramework {
    @get:JvmName("mainActivity")
    val mainActivity: Activity?
        get() = UnityPlayer.currentActivity

    @JvmStatic
    fun getMainActivity(): Activity? = mainActivity
}
