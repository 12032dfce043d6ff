/*
 * Shows a push message as a banner view added to a given activity's WindowManager, then slides it
 * up and removes it. showNotificationView builds the view and posts a removal runnable for three
 * seconds later. That runnable starts a 500 ms upward animation, and the end of the animation
 * removes the view. pause cancels the pending removal and removes the view at once.
 * mNotificationView is the shared state: while it is non-null a banner is on screen and no second
 * banner is shown.
 */
package com.linecorp.projectr.push.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class OnlinePushShowingHelper {

	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so this helper must be
	 * built on a thread that has one.
	 */
	private Handler mHandler = new Handler();
	private LinearLayout mNotificationView;
	
	private RemoveNotificationRunnable mRemoveNotiRunnable = new RemoveNotificationRunnable();
	/**
	 * Length of the slide-out animation, in ms.
	 */
	private final static long NOTI_ANIMATION_DUE = 500;
	/**
	 * Time in ms the banner stays on screen before the slide-out starts.
	 */
	private final static long NOTI_DUE = 3000;

	class RemoveNotificationRunnable implements Runnable {
        public void run() {
        	startRemoveAnimation();
        }
    }
	
	/**
	 * Notification 창을 띄우고 일정 시간 후에 사라지게 합니다.
	 */
	public synchronized void showNotificationView(Activity activity, String pushMessage) {
		
		if(pushMessage == null || pushMessage.length() == 0) {
			return;
		}
		// 이미 Notification View 가 보여지고 있다면 중복해서 처리할 이유가 없다.
		if(mNotificationView != null) {
			return;
		}
		
		WindowManager windowManager = activity.getWindowManager();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// With x and y at 0 and full width, the banner spans the top edge of the activity's
		// window.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// 위치 값 설정.
		params.x = 0;
		params.y = 0;
		
		// 레이아웃 사이즈 설정.
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// 터치 이벤트 관련 설정.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
					   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		
		// 투명도 설정.
		params.format = PixelFormat.TRANSLUCENT;

		// 레이아웃 설정.

		makeNotificationView(activity, pushMessage);
		
		windowManager.addView(mNotificationView, params);
		// The runnable runs three seconds later unless pause or removeNotificationView removes it
		// first.
		mHandler.postDelayed(mRemoveNotiRunnable, NOTI_DUE);
	}
	
	
	/**
	 * The activity argument is not used here; removeNotificationView takes the window manager from
	 * the view's own context.
	 */
	public void pause(Activity activity) {
		mHandler.removeCallbacks(mRemoveNotiRunnable);
		removeNotificationView();
	}
	
	
	private synchronized void startRemoveAnimation() {
		
        if (mNotificationView != null) {
        	
            Context context = mNotificationView.getContext();
            View child = mNotificationView.getChildAt(0);

            if (child != null) {
                // 인앱 noti 가 사라지는 에니메이션.
                TranslateAnimation animator = new TranslateAnimation(0, 0, 0, -dipToPixel(context, 37.33F));
                animator.setDuration(NOTI_ANIMATION_DUE);
                animator.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(final Animation animation) {
                    }
     
                    public void onAnimationRepeat(final Animation animation) {
                    }
     
                    public void onAnimationEnd(final Animation animation) {
                    	// The view stays attached until the animation ends; only then is it
                    	// removed and the field cleared.
                    	removeNotificationView();
                    }
                });
                child.startAnimation(animator);
            }
        }
    }
	
	
	private synchronized void removeNotificationView() {
		
		if(mNotificationView != null) {
			// The cast relies on the view having an Activity as its context, and
			// makeNotificationView builds it that way.
			Activity context = (Activity)mNotificationView.getContext();
			WindowManager windowManager = context.getWindowManager();
			windowManager.removeView(mNotificationView);
			
			mNotificationView = null;
			// Drops any removal still pending, so a view removed by pause is not animated later.
			mHandler.removeCallbacks(mRemoveNotiRunnable);
		}
	}
	
	
    /**
     * Adds 0.5 before the int cast to round to the nearest whole pixel for positive values. For
     * example, 10 dp at density 1.5 gives 15.0 + 0.5, which casts to 15.
     */
    public static int dipToPixel(Context context, final float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        float pixels = density * dip;
        return (int)(pixels + 0.5f);
    }
 
    /**
     * Uses the same rounding in the other direction: 45 px at density 1.5 gives 30.0 + 0.5, which
     * casts to 30.
     */
    public static int pixelToDip(Context context, final float p) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(p/density + 0.5f);
    }
	
    
    private void makeNotificationView(Activity activity, String pushMessage) {
        // The banner is the first child: the removal animation moves child 0.
        Resources res = activity.getResources();
        // The layout and view ids are looked up by name in this package. getIdentifier returns 0
        // when a name is not found.
        String packageName = activity.getPackageName();
        mNotificationView = new LinearLayout(activity);
        View.inflate(activity, res.getIdentifier("noti", "layout", packageName), mNotificationView);
        ((TextView) mNotificationView.findViewById(res.getIdentifier("notitext", "id", packageName))).setText(pushMessage);
        ((TextView) mNotificationView.findViewById(res.getIdentifier("notitime", "id", packageName)))
                .setText(DateFormat.getTimeFormat(activity).format(new Date()));
    }
}
