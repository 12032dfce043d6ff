package com.linecorp.projectr.push.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.projectr.LGPJRConstants;

import java.util.Calendar;

/**
 * Posts the Notification that an alarm intent carries, unless the alarm arrives too far from its
 * time.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Unity", "LocalNotificationReceiver onReceive");
		
		long nowMillis = Calendar.getInstance().getTimeInMillis();
		// Alarms delivered more than 600000 ms (10 minutes) before or after the stored ALARM_TIME
		// are dropped without posting. A missing extra defaults to now, so its gap is 0 and it
		// always passes.
		if (Math.abs(nowMillis - intent.getLongExtra(LGPJRConstants.ALARM_TIME, nowMillis)) > 600000) {
			Log.e("Unity", "TimeGap is over 10 min.");
			return;
		}

		//Notification  을 표시하기 위한 매니저를 가져온다.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		//Extra 에 넣어둔 Notification 객체를 획득한다.
		Notification notification = intent.getParcelableExtra(LGPJRConstants.NOTIFICATION);
		// Posting with an id replaces any earlier notification with that id. A missing extra falls
		// back to 0.
		int notificationId = intent.getIntExtra(LGPJRConstants.NOTIFICATION_ID, 0);
		Log.d("Unity", "LocalNotificationReceiver notificationId:" + notificationId);

		//Notification 발행
		manager.notify(notificationId, notification);
	}

}
