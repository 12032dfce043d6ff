/*
 * Shows a push message in a PushDialog from a plain activity, with no wake lock or keyguard
 * handling. onResume shows the message from the latest intent, and onPause dismisses the dialog
 * without finishing. Any other way the dialog closes ends the activity. The right button starts
 * PushLauncherActivity directly with the message.
 */
package com.linecorp.projectr.push.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class OfflinePushShowingActivity extends Activity {
	
	public static final String INTENT_ACTION_PUSH_RECEIVE_LOCAL = "lineunity.push.action.receive.local";
	public static final String INTENT_ACTION_PUSH_RECEIVE = "lineunity.push.action.receive";
	public static final String INTENT_ACTION_DEVICE_REGISTERED = "lineunity.push.action.registered";
	
	public static final String INTENT_PARAM_PUSH_TOKEN = "lineunity.push.param.token";
	public static final String INTENT_PARAM_PUSH_DATA = "lineunity.push.param.data";
	
	
	private String mPushMessage; 
	private Dialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("offline","onCreate");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Log.i("off","onResume() 1");
		
		// A message stored by onNewIntent is used first. Otherwise the extra comes from the intent
		// that started the activity.
		if (mPushMessage == null || mPushMessage.length() == 0) {
			mPushMessage = getIntent().getStringExtra(INTENT_PARAM_PUSH_DATA);
		}
		if (mPushMessage != null && mPushMessage.length() != 0) {
			showPushDialog(mPushMessage);
		}
		Log.i("off","onResume() 2");
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("off","onNewIntent() 1");
		
		// Only stored here; the onResume that follows shows it.
		mPushMessage = intent.getStringExtra(INTENT_PARAM_PUSH_DATA);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
			
		dismissShowingDialog();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	
	private synchronized void dismissShowingDialog() {
		
		if (mDialog != null) {
			// The listener is cleared first so that this dismiss on pause does not call finish().
			mDialog.setOnDismissListener(null);
			
			if(mDialog.isShowing()) {
				mDialog.dismiss();
			}
			
			mDialog = null;
		}
	}
	
	
	private synchronized void showPushDialog(final String pushMessage) {
		Log.i("off","showPushDialog() 1");

		if (mDialog != null) {
			mDialog = null;
		}
		
		mDialog = new PushDialog(this, pushMessage, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
				
					dialog.dismiss();
				}
				OfflinePushShowingActivity.this.finish();
			}
		}, new DialogInterface.OnClickListener() {
			
			// Unlike the left button, this one does not dismiss the dialog. The finish() below
			// takes the activity down, and the onPause that follows removes the dialog.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				Intent startIntent = PushLauncherActivity.makeStartIntent(OfflinePushShowingActivity.this, pushMessage);
				startActivity(startIntent);

				OfflinePushShowingActivity.this.finish();
				
				// Cleared so that a later resume falls back to the starting intent's extra instead
				// of reusing this text.
				mPushMessage = null;
			}
		});
		
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 어떻게 되었든 다이얼로그가 사라지면 액티비티 종료
				OfflinePushShowingActivity.this.finish();
			}
		});
		
		mDialog.show();
		

	}
}
