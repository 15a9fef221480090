/*
 * Status screen that shows the text passed in the "S_W_MSG" extra. It shows the app-name image
 * only when the "ACTIVITY_FROM" extra equals AppConst.A_LOGIN_ID. It reuses the intent it was
 * started with as its result: onStart writes USER_RESPONSE "RESET" into it, and choosing the
 * cancel menu item overwrites that with "USER_CANCEL" and returns the intent with RESULT_OK.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartero.dUtil.utils.Dlog;

public class StatusWindow extends Activity {
	
	private final String TAG = getClass().getSimpleName();

	private Intent receivedIntent;
	private String mStatusMsg;
	private TextView m_tvStatusMsg;
	private ImageView mIvAppName;
	/**
	 * Stays -1 when there is no intent or no "ACTIVITY_FROM" extra, and -1 matches no case in
	 * onStart.
	 */
	private int activityFrom = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Dlog.log(TAG, "onCreate");
		try {
			setContentView(R.layout.status_window);

			m_tvStatusMsg = (TextView) findViewById(R.id.swTV_statusMsg);
			mIvAppName = (ImageView)findViewById(R.id.swImg_appName);
			// Hidden by default; onStart shows it only for the login caller.
			mIvAppName.setVisibility(View.INVISIBLE);
			
			receivedIntent = getIntent();

			if(receivedIntent != null) {
				mStatusMsg = receivedIntent.getStringExtra("S_W_MSG");
				activityFrom = receivedIntent.getIntExtra("ACTIVITY_FROM", -1);
				m_tvStatusMsg.setText(mStatusMsg);			
			}
			
			Dlog.log(TAG, "Called from - Activity ID : " + activityFrom);
		}
		catch (Exception e) {
			Dlog.error(TAG,e);
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		Dlog.log(TAG, "onStart");		
		try {
			// Written on every start; only the cancel menu item writes a different response.
			receivedIntent.putExtra("USER_RESPONSE", "RESET") ;
			switch (activityFrom) {
			case AppConst.A_LOGIN_ID:
				mIvAppName.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
		catch (Exception e) {
			Dlog.log(TAG, "onStart - Err-1 : " + e);
			Dlog.error(TAG, e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		
		// The cancel item is offered only for a non-null message that does not contain "Out".
		if(mStatusMsg != null && !mStatusMsg.contains("Out")) {
			// The drawable id doubles as the item id so that onOptionsItemSelected can match it.
			MenuItem menuItem = menu.add(Menu.NONE, R.drawable.xcancel, Menu.NONE, "");
			menuItem.setIcon(R.drawable.xcancel);
		}
		return ret;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is returned even when the cancel item is handled here.
		boolean result = super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case R.drawable.xcancel:
			receivedIntent.putExtra("USER_RESPONSE", "USER_CANCEL");
			setResult(RESULT_OK, receivedIntent);
			doFinish();
			break;
		default:
			break;
		}
		return result;
	}
	
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Dlog.log(TAG, "onKeyDown");	
		Boolean bProcessed = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Dlog.log(TAG, "onKeyDown - KEYCODE_BACK : Disabled here");
			bProcessed = false;
			break;
		}
		return bProcessed;
	}

	
	private void doFinish() {
		finish();
	}
}
