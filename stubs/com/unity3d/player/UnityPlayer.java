// Stand-in for the Unity engine's UnityPlayer (not served by any registry): only what this
// plug-in uses, the current activity that Unity sets, and the class that push notifications open.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Nothing in this stub ever assigns this field, so it stays null until other code sets it,
     * whereas in Unity the player sets it to the activity that hosts the game.
     */
    public static Activity currentActivity;
}
