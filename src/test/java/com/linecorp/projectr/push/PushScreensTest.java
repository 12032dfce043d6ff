/*
 * Drives the push screens under Robolectric. The off-screen and offline activities show a push
 * dialog holding the message. The right button finishes the screen and starts the push launcher,
 * which starts the game and finishes, while the left button only closes. The online helper's
 * banner is checked through the window manager's added views: it appears once per message, is not
 * shown for an empty one, and leaves on a timer or on pause.
 */
package com.linecorp.projectr.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.linecorp.projectr.BrownStoriesMainActivity;
import com.linecorp.projectr.push.view.OffScreenPushShowingActivity;
import com.linecorp.projectr.push.view.OfflinePushShowingActivity;
import com.linecorp.projectr.push.view.OnlinePushShowingHelper;
import com.linecorp.projectr.push.view.PushDialog;
import com.linecorp.projectr.push.view.PushLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {
    /**
     * The message travels in the push data extra; passing null gives a screen with no message.
     */
    private static Intent withMessage(Class<? extends Activity> screen, String message) {
        return new Intent().setClassName("com.linecorp.LGPJR", screen.getName()).putExtra("lineunity.push.param.data", message);
    }

    /**
     * Looks up ids by resource name at run time, so the test needs only the layout's id names.
     */
    private static View button(Dialog dialog, String name) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    @Test
    public void theRightButtonOpensTheGameThroughTheLauncher() {
        ActivityController<OffScreenPushShowingActivity> screen = Robolectric.buildActivity(OffScreenPushShowingActivity.class,
                withMessage(OffScreenPushShowingActivity.class, "A friend sent a gift")).setup();
        // Robolectric records the last dialog shown, which here is the one the screen opened
        // during setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PushDialog && dialog.isShowing());
        assertEquals("A friend sent a gift", ((TextView) button(dialog, "push_dlg_content")).getText().toString());
        button(dialog, "push_dlg_button_right").performClick();
        assertTrue(screen.get().isFinishing());
        // The started intent is read after pause and stop, so the check holds whether the launch
        // is made on the click or while the screen winds down.
        screen.pause().stop();
        Intent launch = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PushLauncherActivity.class.getName(), launch.getComponent().getClassName());

        PushLauncherActivity launcher = Robolectric.buildActivity(PushLauncherActivity.class, launch).create().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BrownStoriesMainActivity.class.getName(), game.getComponent().getClassName());
        // Exact equality: the game intent carries both flags and no others, so an already running
        // game activity is brought forward rather than stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, game.getFlags());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theLeftButtonClosesAndNoMessageShowsNoDialog() {
        OfflinePushShowingActivity screen = Robolectric.buildActivity(OfflinePushShowingActivity.class,
                withMessage(OfflinePushShowingActivity.class, "Event starts")).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        button(dialog, "push_dlg_button_left").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Clears the recorded dialog so the null check below sees only what the message-less
        // screen shows.
        ShadowDialog.reset();
        Robolectric.buildActivity(OfflinePushShowingActivity.class, withMessage(OfflinePushShowingActivity.class, null)).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // the launcher without a message only finishes
        PushLauncherActivity launcher = Robolectric.buildActivity(PushLauncherActivity.class).create().get();
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Views added through the window manager, as Robolectric's shadow lists them; the banner is
     * one of these.
     */
    private static java.util.List<View> views(WindowManager windows) {
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    @Test
    public void theBannerShowsAtTheTopAndGoesAwayByItself() {
        ActivityController<BrownStoriesMainActivity> game = Robolectric.buildActivity(BrownStoriesMainActivity.class).setup();
        WindowManager windows = game.get().getWindowManager();
        OnlinePushShowingHelper helper = new OnlinePushShowingHelper();
        // Counts stay relative to this starting size, since the game's own setup may already have
        // added views.
        int before = views(windows).size();

        helper.showNotificationView(game.get(), "");
        assertEquals("an empty message shows nothing", before, views(windows).size());
        helper.showNotificationView(game.get(), "Stamina is full");
        assertEquals(before + 1, views(windows).size());
        // The newest view is appended, so index before is the banner.
        View banner = views(windows).get(before);
        TextView text = banner.findViewById(game.get().getResources().getIdentifier("notitext", "id", game.get().getPackageName()));
        assertEquals("Stamina is full", text.getText().toString());
        // Measuring 320 pixels wide with open height gives the banner's first child a measured
        // height to compare against the dip conversion.
        banner.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals("the removal slides it all away", OnlinePushShowingHelper.dipToPixel(game.get(), 37.33F),
                ((android.view.ViewGroup) banner).getChildAt(0).getMeasuredHeight());
        helper.showNotificationView(game.get(), "second");
        assertEquals("one banner at a time", before + 1, views(windows).size());

        // Advances the main looper four seconds in two steps, running any delayed removal the
        // helper posted; the banner must be gone after both.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(before, views(windows).size());

        helper.showNotificationView(game.get(), "Gift arrived");
        // Pause takes a showing banner away at once, without the looper being advanced.
        helper.pause(game.get());
        assertEquals(before, views(windows).size());
    }
}
