/*
 * Feeds intents to the push service the way its base class expects, running each one straight
 * through create and handleIntent, and checks the result in Robolectric's notification manager or
 * log. Message pushes must become notifications that open the game, unless the game is the top
 * task with the screen on. Registration, error and unregistration are only logged. Local alarm
 * notifications are posted unless the alarm is too old.
 */
package com.linecorp.projectr.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.linecorp.LGPJR.FcmIntentService;
import com.linecorp.projectr.BrownStoriesMainActivity;
import com.linecorp.projectr.LGPJRConstants;
import com.linecorp.projectr.push.local.LocalNotificationReceiver;
import com.navercorp.npush.FcmBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh application, so the notification count starts at zero in every test.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private static void deliver(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, where the base class turns the
        // action into one callback.
        Robolectric.buildIntentService(FcmIntentService.class, intent).create().handleIntent();
    }

    /**
     * The title rides in the fcm_bundle bundle and the notification text in the payload extra.
     */
    private static Intent push(String title, String payload) {
        Bundle fcm = new Bundle();
        fcm.putString("title", title);
        return new Intent(FcmBaseIntentService.ACTION_MESSAGE).putExtra(FcmBaseIntentService.EXTRA_PAYLOAD, payload).putExtra("fcm_bundle", fcm);
    }

    @Test
    public void aPushBecomesANotificationThatOpensTheGame() {
        deliver(push("LGPJR", "Your stamina is full"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("LGPJR", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what the pending intent would start when the notification is tapped.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, BrownStoriesMainActivity.class), opens.getComponent());
        assertEquals("lgpjr://", opens.getDataString());

        deliver(push("LGPJR", "A friend sent a gift"));
        // A count of two shows the second push was added beside the first rather than replacing
        // it.
        assertEquals(2, notifications.size());
    }

    @Test
    public void aPushWhileTheGameIsOnTopIsDropped() {
        // Makes the game activity the reported top of the only running task, so the service sees
        // the game in front.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, BrownStoriesMainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        deliver(push("LGPJR", "dropped"));
        assertEquals(0, notifications.size());
        // with the screen off the game is not in front
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        deliver(push("LGPJR", "shown"));
        // Same top task as before; only the screen state changed, and now the push is shown.
        assertEquals(1, notifications.size());
    }

    @Test
    public void registrationErrorAndUnregistrationAreLogged() {
        deliver(new Intent(FcmBaseIntentService.ACTION_REGISTERED).putExtra(FcmBaseIntentService.EXTRA_REGISTRATION_ID, "R1"));
        deliver(new Intent(FcmBaseIntentService.ACTION_ERROR).putExtra(FcmBaseIntentService.EXTRA_ERROR_MESSAGE, "SERVICE_NOT_AVAILABLE")
                .putExtra(FcmBaseIntentService.EXTRA_ERROR_TYPE, 3));
        deliver(new Intent(FcmBaseIntentService.ACTION_UNREGISTERED).putExtra(FcmBaseIntentService.EXTRA_REGISTRATION_ID, "R1"));
        List<String> logged = new ArrayList<>();
        // Messages come back in logging order, which the list comparison below also checks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FcmIntentService")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("onRegistered(): registrationId : R1", "onError() errorMessage: SERVICE_NOT_AVAILABLE, failType: 3",
                "onUnregistered(): registrationId : R1"), logged);
    }

    @Test
    public void aLocalNotificationIsPostedUnlessItsAlarmIsLongPast() {
        Notification notification = new Notification.Builder(app, "local").setContentTitle("Event starts").build();
        // Alarm time one minute in the past: recent enough to be posted under id 5.
        Intent alarm = new Intent(app, LocalNotificationReceiver.class).putExtra(LGPJRConstants.NOTIFICATION, notification)
                .putExtra(LGPJRConstants.NOTIFICATION_ID, 5).putExtra(LGPJRConstants.ALARM_TIME, System.currentTimeMillis() - 60000);
        new LocalNotificationReceiver().onReceive(app, alarm);
        assertEquals("Event starts", notifications.getNotification(5).extras.getString(Notification.EXTRA_TITLE));

        // The same intent is reused with id 6 and an alarm eleven minutes old; only id 5 stays
        // posted, so the cutoff lies between one and eleven minutes.
        alarm.putExtra(LGPJRConstants.NOTIFICATION_ID, 6).putExtra(LGPJRConstants.ALARM_TIME, System.currentTimeMillis() - 11 * 60000);
        new LocalNotificationReceiver().onReceive(app, alarm);
        assertEquals(1, notifications.size());
        assertNotEquals(null, notifications.getNotification(5));
        assertTrue(notifications.getNotification(6) == null);
    }
}
