/*
 * Shows a push message in a PushDialog over the lock screen and wakes the device to do so.
 * onCreate sets the window flags and builds a wake lock. onResume acquires that lock, disables the
 * keyguard and shows the dialog for the current message. onPause releases the lock, re-enables the
 * keyguard and drops the dialog. A Timer releases the wake lock seven seconds after the dialog
 * appears, and the right button leaves a launcher intent that onStop starts.
 */
package com.linecorp.projectr.push.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class OffScreenPushShowingActivity extends Activity {
	
	/**
	 * Of these keys, this class reads only INTENT_PARAM_PUSH_DATA, the extra that holds the
	 * message text.
	 */
	public static final String INTENT_ACTION_PUSH_RECEIVE_LOCAL = "lineunity.push.action.receive.local";
	public static final String INTENT_ACTION_PUSH_RECEIVE = "lineunity.push.action.receive";
	public static final String INTENT_ACTION_DEVICE_REGISTERED = "lineunity.push.action.registered";
	
	public static final String INTENT_PARAM_PUSH_TOKEN = "lineunity.push.param.token";
	public static final String INTENT_PARAM_PUSH_DATA = "lineunity.push.param.data";
	
	
	
	/**
	 * Delay before the timer releases the wake lock: 7 * 1000 = 7000 ms. The timer does not
	 * dismiss the dialog.
	 */
	private static final int PUSH_SHOWING_MSECS = 7*1000;
	
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private KeyguardManager mKeyguardManager;
	
	private String mPushMessage; 
	private Dialog mDialog;
	/**
	 * Only the right button sets this, and onStop starts it, so the launcher runs after this
	 * activity has left the screen.
	 */
	private Intent mStartIntent;
	private Timer mTimer;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(android.R.color.black);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		PowerManager power = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		mKeyguardManager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
		// With ACQUIRE_CAUSES_WAKEUP, the acquire() in onResume turns the screen on rather than
		// only keeping it on.
		mWakeLock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "LINEFighters");
	}
	
	
	/**
	 * A non-null mKeyguardLock records that this activity disabled the keyguard, so each disable
	 * is re-enabled at most once.
	 */
	private synchronized void enableKeyguard() {
		if(mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}
	
	private synchronized void disableKeyguard() {
		// This guard stops repeated resumes from creating a second lock while one is still held.
		if(mKeyguardLock == null) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock("LINEFighters");
			mKeyguardLock.disableKeyguard();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		if (mWakeLock != null)
			mWakeLock.acquire();

		disableKeyguard();

		// A message stored by onNewIntent takes priority. Only when none is stored does this read
		// the intent that started the activity.
		if (mPushMessage == null || mPushMessage.length() == 0) {
			mPushMessage = getIntent().getStringExtra(INTENT_PARAM_PUSH_DATA);
		}
		if (mPushMessage != null && mPushMessage.length() != 0) {
			showPushDialog(mPushMessage);
		}
		
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// This only stores the text; the onResume that follows shows it.
		mPushMessage = intent.getStringExtra(INTENT_PARAM_PUSH_DATA);
	}

	
	@Override
	protected void onPause() {
		super.onPause();

		// The isHeld check stops a second release when the timer has already released the lock.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();

		// The dialog's dismiss listener is removed before it is dismissed, so leaving the screen
		// does not call finish() through the listener.
		enableKeyguard();
		dismissShowingDialog();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (mStartIntent != null) {
			startActivity(mStartIntent);
		}
		
		// Clearing this makes a later resume read getIntent() again instead of showing this text
		// once more.
		mPushMessage = null;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
							   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Cancelling here drops a wake lock release that has not run yet.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	
	private synchronized void dismissShowingDialog() {
		
		if (mTimer != null)
			mTimer.cancel();
		
		if (mDialog != null) {
			// Removed first so that this dismiss, made by code, does not finish the activity.
			mDialog.setOnDismissListener(null);
			
			if(mDialog.isShowing()) {
				mDialog.dismiss();
			}
			
			mDialog = null;
		}
	}
	
	
	private synchronized void showPushDialog(final String pushMessage) {

		if (mDialog != null) {
			mDialog = null;
		}
		
		// The left button closes the dialog and finishes. The right button also records the
		// launcher intent. In both, dialog.dismiss() also fires the dismiss listener, which calls
		// finish().
		mDialog = new PushDialog(this, pushMessage, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					
					if(mDialog.isShowing()) {
						dialog.dismiss();
					}
				}
				
				OffScreenPushShowingActivity.this.finish();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					if(mDialog.isShowing()) {
						// Only stored here; onStop starts it after finish() has taken the activity
						// off the screen.
						mStartIntent = PushLauncherActivity.makeStartIntent(OffScreenPushShowingActivity.this, pushMessage);
						dialog.dismiss();
					}
				}

				OffScreenPushShowingActivity.this.finish();
			}
		});
		
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 어떻게 되었든 다이얼로그가 사라지면 액티비티 종료
				OffScreenPushShowingActivity.this.finish();
			}
		});
		
		mDialog.show();
		

		// A TimerTask runs on the Timer's own thread, not on the UI thread.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (mWakeLock != null && mWakeLock.isHeld())
					mWakeLock.release();
			}
		};

		// Each call creates a new Timer; dismissShowingDialog cancels the current one.
		mTimer = new Timer();
		mTimer.schedule(timerTask, PUSH_SHOWING_MSECS);
	}
}
