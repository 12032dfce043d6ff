/*
 * Checks under Robolectric that the app's package declares exactly one launcher activity, that it
 * is the main game activity, and that starting it with that same launcher intent makes it the
 * Unity player's current activity.
 */
package com.linecorp.projectr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsTheUnityPlayerActivity() throws Exception {
        // Limiting the query to the app's package keeps launcher activities of other packages in
        // the test runtime out of the count.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.linecorp.LGPJR");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        assertEquals(BrownStoriesMainActivity.class.getName(), name);

        // setClassName changes the launcher intent itself, so the activity starts with the MAIN
        // action and LAUNCHER category still set.
        BrownStoriesMainActivity activity = Robolectric.buildActivity(BrownStoriesMainActivity.class,
                launcher.setClassName("com.linecorp.LGPJR", name)).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
