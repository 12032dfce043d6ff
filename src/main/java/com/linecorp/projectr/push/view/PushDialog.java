/*
 * Shows a message and two buttons in a translucent dialog with no title bar, building its view
 * from resources looked up by name. The constructor only stores the text and the two listeners.
 * onCreate inflates the layout, finds the text view and buttons, then applies the stored values.
 * So the content and listeners reach the views only when the dialog is first shown. The left
 * button reports BUTTON_NEGATIVE and the right button reports BUTTON_POSITIVE.
 */
package com.linecorp.projectr.push.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PushDialog extends Dialog {
	
	private Button mLeftButton;
	private Button mRightButton;
	private TextView mContentView;
	private String mContent;
	private DialogInterface.OnClickListener mLeftClickListener;
	private DialogInterface.OnClickListener mRightClickListener;



	public PushDialog(Context context, String content, DialogInterface.OnClickListener left, DialogInterface.OnClickListener right) {
		// The theme gives a window with no title bar and a translucent background; onCreate adds
		// the dimming.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		mContent = content;
		mLeftClickListener = left;
		mRightClickListener = right;
		Log.i("PushDialog","PushDialog constructor content : " + content);
	}
    LinearLayout rootLayoutForDialog = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PushDialog","onCreate() 1");
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND with a dimAmount of 0.8 darkens what lies behind the dialog strongly, on
        // a scale where 0 is no dim and 1 is fully dark.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8F;
        getWindow().setAttributes(params);
        
        Resources res = getContext().getResources();
        // getIdentifier returns 0 if the app package has no layout with this name.
        int layoutID = res.getIdentifier("dialog_push","layout",getContext().getPackageName());
        rootLayoutForDialog = (LinearLayout)View.inflate(getContext(), layoutID, null);
        
        if(rootLayoutForDialog == null)
        {
        	Log.i("PushDialog","rootLayoutForDialog == null");
        }
        
		setContentView(rootLayoutForDialog);
		
		Log.i("PushDialog","onCreate() 2");
		
		// All three views are found by resource name. These ids must exist in the inflated layout,
		// because setContent and setClickListener use the views without checks.
		mContentView = rootLayoutForDialog.findViewById(res.getIdentifier("push_dlg_content","id",getContext().getPackageName()));
		mLeftButton = rootLayoutForDialog.findViewById(res.getIdentifier("push_dlg_button_left","id",getContext().getPackageName()));
		mRightButton = rootLayoutForDialog.findViewById(res.getIdentifier("push_dlg_button_right","id",getContext().getPackageName()));
		
		Log.i("PushDialog","onCreate() 3");
		
		setContent(mContent);
		setClickListener(mLeftClickListener, mRightClickListener);
		
		Log.i("PushDialog","onCreate() 4");
	}

	/**
	 * Looks up the layout's resource id as a view id among the dialog's views, logs each step and
	 * returns what findViewById finds.
	 */
	LinearLayout getLayout() {
		Resources res = getContext().getResources();
		if(res == null)
        {
        	Log.i("PushDialog","res == null");
        }
        Log.i("PushDialog", "getContext().getPackageName():"+getContext().getPackageName());
        int layoutID = res.getIdentifier("dialog_push","layout",getContext().getPackageName());
        Log.i("PushDialog","layoutID:"+layoutID);
        if(findViewById(layoutID) == null)
        {
        	Log.i("PushDialog","findViewById(layoutID) is null");
        }
		return findViewById(layoutID);
	}
	
	
	private void setContent(String content) {
		mContentView.setText(content);
	}
	
	
	private void setClickListener(final DialogInterface.OnClickListener left, final DialogInterface.OnClickListener right) { 
		// A null listener leaves that button with no click handler.
		if(left != null) {
			mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes this dialog as the DialogInterface, so the listener can dismiss it
					// through its argument.
					left.onClick(PushDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
			});
		}

		if(right != null) {
			mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					right.onClick(PushDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
	}
}
