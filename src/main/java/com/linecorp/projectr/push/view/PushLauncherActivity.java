/*
 * Takes a push message and, when the message is non-empty, brings the main activity to the front;
 * it then finishes at once. makeStartIntent builds the intent this activity expects.
 */
package com.linecorp.projectr.push.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushLauncherActivity extends Activity {

	/**
	 * This key differs from the one the showing activities read. Only makeStartIntent and onCreate
	 * use it.
	 */
	private static final String INTENT_PARAM_PUSH_DATA = "lineunity.android.push.data";
	
	
	public static Intent makeStartIntent(Context context, String pushMessage) {
		
		Intent i = new Intent(context, PushLauncherActivity.class);
		i.putExtra(INTENT_PARAM_PUSH_DATA, pushMessage);
		
		return i;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String pushMessage = getIntent().getStringExtra(INTENT_PARAM_PUSH_DATA);
		
		if (pushMessage != null && pushMessage.length() != 0) {
			startActivityByPush(pushMessage);
		}
		
		// Finishes in every case, including a missing or empty message.
		finish();
	}
	
	
	private void startActivityByPush(String pushMessage) {
		try {
			// 메인 액티비티를 클래스 이름으로 찾아서 앞으로 가져온다
			Class mainClass = Class.forName("com.linecorp.projectr.BrownStoriesMainActivity");
			Intent i = new Intent(this, mainClass);
			// If the main activity is already in the task, CLEAR_TOP with SINGLE_TOP reuses that
			// instance and clears the activities above it. The message itself is not passed on.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
