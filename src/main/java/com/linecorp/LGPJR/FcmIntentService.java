/*
 * Turns incoming push messages into system notifications, except when the game's main activity is
 * already on an awake screen. The base service calls onMessage, which asks isForegroundPackage
 * about screen state and the top task, and only on false passes the intent to setNotification.
 * setNotification reads text from the "fcm_bundle" extra and picks a launch URI by reflection,
 * with a plain scheme URI as fallback. It then builds the notification, creating a channel on
 * Android O and above, and posts it under an id taken from the shared static counter. The
 * registration and error callbacks only log.
 */
package com.linecorp.LGPJR;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.linecorp.projectr.BrownStoriesMainActivity;
import com.navercorp.npush.FcmBaseIntentService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class FcmIntentService extends FcmBaseIntentService {
	private static final String TAG = "FcmIntentService";
	/**
	 * Static, so it is shared by every service instance; incrementAndGet runs before each notify,
	 * giving ids 2, 3, 4 and so on, so each push gets its own entry instead of replacing the
	 * previous one.
	 */
	static AtomicInteger lastNotificationId = new AtomicInteger(1);

	public FcmIntentService() {
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "onRegistered(): registrationId : " + registrationId);
	}

	@Override
	protected void onError(Context context, String errorMessage, int errorType) {
		Log.i(TAG, "onError() errorMessage: " + errorMessage + ", failType: "
				+ errorType);
	}

	@Override
	protected void onMessage(Context context, Intent intent, String payload) {
		Log.i(TAG, "onMessage() payload: " + payload);
		Log.i(TAG, "onMessage() getExtras: " + intent.getExtras().toString());
		// A push that arrives while the game is visible is dropped, not queued.
		if (isForegroundPackage(context)) {
			Log.d(TAG, "App is foreground. Ignore push!");
		} else {
			setNotification(context, intent, payload);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "onUnregistered(): registrationId : " + registrationId);
	}

	private static String simpleUri(String schema) {
		return schema.toLowerCase(Locale.ENGLISH) + "://";
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	public static void setNotification(Context context, Intent intent, String payload) {

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		// These flags turn the screen on when the notification arrives.
		PowerManager.WakeLock pmWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "NPush_FCM");
		
		// With a timeout, the lock releases itself after 5 seconds, so no explicit release
		// follows.
		pmWakeLock.acquire(5000);
		
		final String schema = "lgpjr";
		String title = "";
		String content = "";
		String imageUrl = "";

		// If the bundle is missing, all three values stay "". If the bundle is present but lacks a
		// key, getString yields null for that value.
		Bundle fcmBundle = intent.getExtras().getBundle("fcm_bundle");
		if (fcmBundle != null) {
			// fcm_bundle extract
			title = fcmBundle.getString("title");
			content = fcmBundle.getString("content");
			imageUrl = fcmBundle.getString("imageUrl");
		} else
			Log.d(TAG, "fcm_bundle is null!!");

		Log.d(TAG, " title:" + title);
		Log.d(TAG, " content:" + content);
		Log.d(TAG, " imageUrl:" + imageUrl);
		Log.d(TAG, " appId:" + schema);
		Log.d(TAG, " payload:" + payload);

		// prepare intent which is triggered if the notification is selected
		Intent intentLineView = new Intent(context, BrownStoriesMainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running instance of the activity rather than stacking
		// a new one on top.
		intentLineView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String customUri = "";
		try {
			// Looked up by name, so a missing class or method lands in the catches below instead
			// of failing at class load; invoke with null calls it as a static method.
			Class<?> pushHelperClass = Class.forName("com.linecorp.trident.interop.growthy.TridentGrowthyPushHelper");
			Method getPushUri = pushHelperClass.getDeclaredMethod("getPushUri", Intent.class, String.class);
			if (!getPushUri.isAccessible()) {
				getPushUri.setAccessible(true);
			}
			customUri = (String) getPushUri.invoke(null, intent, schema);
			Log.d(TAG, "pushUri:" + customUri);
			intentLineView.setData(Uri.parse(customUri));
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "ClassNotFoundException:" + e);
			intentLineView.setData(Uri.parse(simpleUri(schema)));
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "NoSuchMethodException:" + e);
			intentLineView.setData(Uri.parse(simpleUri(schema)));
		} catch (InvocationTargetException e) {
			Log.e(TAG, "InvocationTargetException:" + e.getTargetException());
			intentLineView.setData(Uri.parse(simpleUri(schema)));
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e);
			intentLineView.setData(Uri.parse(simpleUri(schema)));
		}
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, whose data is overwritten by the newest push.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intentLineView, PendingIntent.FLAG_UPDATE_CURRENT);

		// Notification
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder;

		// On O and above, sound, lights and vibration come from the channel, and re-creating an
		// existing channel id leaves its earlier settings in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = schema;
			NotificationChannel notificationChannel = new NotificationChannel(channelId
					, "Notification"
					, NotificationManager.IMPORTANCE_DEFAULT);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
					.build();

			// "push" can be replaced with a custom sound to be used for the push notification
			notificationChannel.setSound(Uri.parse(String.format("android.resource://%s/%s/%s", context.getPackageName(), "raw", "push")), audioAttributes);
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(notificationChannel);

			builder = new NotificationCompat.Builder(context, channelId);
			builder.setChannelId(channelId);
		} else {
			builder = new NotificationCompat.Builder(context);
		}

		Resources resources = context.getResources();
		Log.d(TAG, context.getPackageName() + ":raw/small_icon");
		// getIdentifier resolves the resource by name at runtime and returns 0 when the name is
		// not found.
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				context.getResources().getIdentifier(context.getPackageName() + ":mipmap/app_icon", null, null));
		builder.setLargeIcon(icon);
		// The small icon is looked up under raw, not drawable, by the same name-based lookup.
		int smallIconId = resources.getIdentifier(context.getPackageName() + ":raw/small_icon", null, null);
		Log.d(TAG, "Small Icon id = " + smallIconId);
		builder.setSmallIcon(smallIconId);
		builder.setTicker(title);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(title);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		// The body shows the raw payload string rather than the bundle's content; BigTextStyle
		// lets the expanded view show all of it.
		bigTextStyle.bigText(payload);
		builder.setStyle(bigTextStyle);
		builder.setContentText(payload);
		builder.setContentIntent(pi);
		// Only vibration uses the system default; sound is set explicitly below for versions
		// without channels.
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setAutoCancel(true);

		// "push" can be replaced with a custom sound to be used for the push notification
		builder.setSound(Uri.parse(String.format("android.resource://%s/%s/%s", context.getPackageName(), "raw", "push")));

		Notification notification = builder.build();
		int notificationId = lastNotificationId.incrementAndGet();
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Returns true only when the screen is interactive and the top activity of the first running
	 * task is the game's main activity; a null context counts as not foreground.
	 */
	private boolean isForegroundPackage(Context context) {
		Log.d(TAG, "isForegroundPackage00");
		if (context == null) {
			Log.d(TAG, "Context is null!!");
			return false;
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// isInteractive exists from API 20, which is why the check is strictly greater than KITKAT
		// (19); older devices use isScreenOn.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			if (!powerManager.isInteractive()) {
				Log.d(TAG, "[PowerManager] It is not interactive!");
				return false;
			}
		} else if (!powerManager.isScreenOn()) {
			Log.d(TAG, "[PowerManager] Screen is not on!");
			return false;
		}

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for one task returns at most the top task; on newer Android versions the list is
		// limited to the caller's own tasks.
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		for (ActivityManager.RunningTaskInfo info : runningTasks) {
			Log.d(TAG, "current topActivity : " + info.topActivity);
			Log.d(TAG, "current activity : " + info.baseActivity);
			if (info.topActivity.getClassName().equals("com.linecorp.projectr.BrownStoriesMainActivity")) {
				return true;
			}
		}
		Log.d(TAG, "isForegroundPackage01");
		return false;
	}
}
