/*
 * Stand-in for the Unity engine's player activity: it only makes itself the engine's current
 * activity when created; the engine's view and loop are not rebuilt.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
