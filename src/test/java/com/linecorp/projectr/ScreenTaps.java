/*
 * Finds the first view whose text contains a word and taps its centre by sending a down and an up
 * event to the activity's decor view, so the window's own hit testing picks the view that receives
 * them.
 */
package com.linecorp.projectr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/** Taps a screen where a word is drawn, as a finger would: the touch goes to whatever lies there. */
public final class ScreenTaps {
    private ScreenTaps() {
    }

    public static void tapOnWord(Activity activity, String word) {
        View window = activity.getWindow().getDecorView();
        // Runs pending main-looper work first, so layout has given the views their sizes and
        // positions.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        window.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        View label = found.get(0);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        // Centre in window coordinates: a label at (100, 40) that is 200 by 60 gives (200, 70).
        float x = at[0] + label.getWidth() / 2f;
        float y = at[1] + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A click from a touch is posted to the looper, so this idle runs it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
