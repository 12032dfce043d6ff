package com.linecorp.projectr;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The app's main activity: the Unity player activity that the game runs in.
 */
public class BrownStoriesMainActivity extends UnityPlayerActivity {
}
