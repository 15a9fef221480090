/*
 * Shows a remote application share on screen and turns the user's touches and keys into calls on
 * the AppShareInterface that ASController supplies. onCreate chooses the window style from the
 * static mEditMode flag and binds the views. onStart registers this activity, its Handler and the
 * remote id with ASController, looks up the contact, sizes the display area and wires the mode
 * toggle and the hidden keyboard field. In edit mode, touches become pointer events and typed
 * characters become key down/up pairs. Otherwise taps and swipes become zoom and pan requests.
 * doFinish either ends the share or leaves it running, then unblocks the contact list that onStart
 * blocked.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartero.dDesk.AppShareInterface;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.DialogBox;
import com.gartero.myapputils.MyUtils;

public class AppShare extends Activity  {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Static, so its value carries over to the next instance; onCreate reads it to pick the window
	 * style, and onTouchEvent reads it on every event.
	 */
	public static boolean mEditMode = true;
	private EditText mKeyboardKey;
	private TextWatcher mKeyWatcher;
	private TextView mDisplayKey;
	private TextView mToggleMode;

	/**
	 * Direction codes that GetDirection returns and pan passes to the engine's Pan.
	 */
	private final int PAN_TOP = 0;  // Top
	private final int PAN_TOP_RIGHT = 1; // Top Right
	private final int PAN_RIGHT = 2; // Right
	private final int PAN_RIGHT_BOTTOM = 3; // Right Bottom
	private final int PAN_BOTTOM = 4; // Bottom
	private final int PAN_BOTTOM_LEFT = 5; // Bottom Left
	private final int PAN_LEFT = 6; // Left
	private final int PAN_LEFT_TOP = 7; // Left Top

	/**
	 * Mouse action codes passed as the third argument of sendPointerEvent.
	 */
	private final int LBUTTON_DOWN = 0x0;
	private final int MOUSE_MOVE = 0x4;
	private final int LBUTTON_UP = 0x01;

	/**
	 * Sent in place of Android's own key code when Enter is pressed in the keyboard field.
	 */
	private final int KEYCODE_ENTER = 0xFF0D;
	// keycode for backspace:
	private final int KEYCODE_BACKSPACE = 0xFF08;

	public LinearLayout mLlStatusMsg;
	public LinearLayout mLlVideoDisplayArea;

	public TextView mTvStatusMsg;
	public TextView mTvRemoteSipid;
	public ImageView mVideoDisplayArea;

	private String mRemoteSipid;
	private String mRemoteAbid;
	private Handler mHandler = new Handler();

	private TextView mTvWindowTitle;
	private String mDisplayName = "";
	// The engine's steps: they last for the share and start at 20 with each accepted share.
	private static int mPanFactor = 20;
	private static int mZoomFactor = 20;

	/**
	 * Set by one short tap in view mode; a matching second tap zooms in and clears it.
	 */
	private boolean zoomTouch = false;
	/**
	 * Where the current touch went down in view mode; handleTouchEvent measures the release
	 * against it.
	 */
	private int mPanTouchX;
	private int mPanTouchY;
	/**
	 * Offset and time of the last short tap, which a second tap must match to trigger a zoom.
	 */
	private int mPreTouchX;
	private int mPreTouchY;
	private long mPreTouchTime;

	/**
	 * Position and time of the last edit-mode touch-down, used to detect a double click.
	 */
	private int mPreTouchDownX = 0;
	private int mPreTouchDownY = 0;
	private long mPreDownTime = 0;
	private long mDownTimeIntervel = 0;

	/********************************************************
	 ********************************************************
	 ******************* myApp Shared part START
	 ********************************************************
	 ********************************************************/
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dlog.log(TAG, "onCreate");

		try{

				Dlog.logE(TAG, "onCreate mEditMode:"+mEditMode);


			// Window features must be requested before setContentView, so the style is chosen
			// here. Edit mode also sets ASController.mEditEnabled, which onStart reads to show the
			// keyboard controls.
			if(mEditMode){
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
				ASController.mEditEnabled = true;
			}else{
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			}

			setContentView(R.layout.app_share);

			mTvStatusMsg = (TextView)findViewById(R.id.callTV_label1);
			mTvRemoteSipid = (TextView)findViewById(R.id.callTV_remoteSipid);
			mVideoDisplayArea = (ImageView)findViewById(R.id.videoDisplayArea);

			mLlStatusMsg = (LinearLayout)findViewById(R.id.LinearLayout02);
			mLlVideoDisplayArea = (LinearLayout)findViewById(R.id.LinearLayout04);

			mDisplayKey = (TextView) findViewById(R.id.as_displayKey);
			// Stays hidden, but the text watcher still writes each typed character into it.
			mDisplayKey.setVisibility(View.GONE);
			mKeyboardKey = (EditText) findViewById(R.id.as_keyboard);

			mToggleMode = (TextView) findViewById(R.id.as_toggleMode);
		} catch (Exception e) {
			// Any failure is only logged, so view fields after the failing lookup stay null.
			Dlog.log(TAG+"onCreate Exp:"+e);
		}
	}

	private void updateWindowTitle(){
		try{
			Dlog.log(TAG, "updateWindowTitle "+ mDisplayName);
			String tt = "" + mDisplayName;
			if(mTvWindowTitle != null){
				mTvWindowTitle.setText(tt);
			}
		}catch(Exception e){
			Dlog.log(TAG, "updateWindowTitle Exp:"+e);
			Dlog.error(TAG,e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Dlog.log(TAG, "onStart");
		try {
			// If the share is no longer active, doFinish(true) is called but setup still
			// continues; the same check runs again after setup.
			if(!AppStatusMgr.getMainAppUI().isAppShareActiveState()){
				// remote side has already ended the share
				Dlog.logE(TAG, "1._CallAccepted Remote side end.");
				doFinish(true);
			}
			AppStatusMgr.blockCL_UI(TAG + " onStart");

			// mTvWindowTitle comes from the custom title layout; if it is not found, the field
			// stays null and updateWindowTitle skips it.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
			mTvWindowTitle = (TextView) findViewById(R.id.wtTV_title);
			ASController.setAppShare(AppShare.this);
			ASController.setContext(this);
			ASController.setHandler(mHandler);

			Intent iIntent = getIntent();
			// getStringExtra returns null when the extra is absent, so the id passed on can be
			// null as well as empty.
			mRemoteSipid = "";
			if(iIntent != null){
				mRemoteSipid = iIntent.getStringExtra("REMOTE_SIPID");
			}
			ASController.setRemoteSipid(mRemoteSipid);

			MainAppUI.MYCONTACT contact = MainAppUI.getMyContactFromSipid(mRemoteSipid);
			mRemoteAbid = contact.ABID;
			mDisplayName = contact.FName +" "+ contact.LName;
			updateWindowTitle();

			mTvStatusMsg.setText("In Call With");
			mTvRemoteSipid.setText(mDisplayName);
			Dlog.log(TAG, "AppShare with "+mRemoteSipid);

			mAsInterface = ASController.getAppShareInterface();
			// On the first start of a share, the share is marked accepted, both steps are reset to
			// ASController's defaults and sent with the display size. Later starts, such as a
			// return from the contact view, resend only the size and keep the user's steps.
			if(!ASController.isCallAccepted()){
				ASController.setCallAccepted(true);
				mPanFactor = ASController.DEFAULT_PAN_FACTOR;
				mZoomFactor = ASController.DEFAULT_ZOOM_FACTOR;
				createDisplayArea(true,true);
			}else{
				createDisplayArea(true,false);
			}

			// The toggle flips the static mEditMode, so touches switch behaviour at once. The
			// window style chosen in onCreate stays until the activity is created again.
			mToggleMode.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mEditMode) {
						mEditMode = false;
						mToggleMode.setText("EditMode-Off");
						mKeyboardKey.setVisibility(View.INVISIBLE);
					} else {
						mEditMode = true;
						mToggleMode.setText("EditMode-On");
						mKeyboardKey.setVisibility(View.VISIBLE);
					}
				}

			});

			if(ASController.mEditEnabled){
				if (mEditMode)
					mToggleMode.setText("EditMode-On");
				else
					mToggleMode.setText("EditMode-Off");
				mToggleMode.setVisibility(View.VISIBLE);

				mKeyboardKey.setVisibility(View.VISIBLE);

				mKeyboardKey.setText("");
				mKeyboardKey.setCursorVisible(false);

				// Enter and Delete are forwarded on both press and release, and the keyDown flag
				// follows the event action. Returning false lets the EditText handle the key too.
				// Other characters reach the remote side through the text watcher.
				mKeyboardKey.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (mEditMode)
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								Dlog.log(TAG, "KEYCODE_ENTER");
								sendKeyEvent(KEYCODE_ENTER, (event.getAction() == KeyEvent.ACTION_DOWN));
							} else if (keyCode == KeyEvent.KEYCODE_DEL) {

								Dlog.log(TAG, "KEYCODE_BACKSPACE");

								sendKeyEvent(KEYCODE_BACKSPACE,
										(event.getAction() == KeyEvent.ACTION_DOWN));
							}

						return false;
					}
				});

				// The watcher of an earlier start is replaced, so that each character is sent once.
				mKeyboardKey.removeTextChangedListener(mKeyWatcher);
				mKeyboardKey.addTextChangedListener(mKeyWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						if (mEditMode) {
							// This passes only insertions. Typing "a" into the empty field gives
							// before 0 and count 1, so 'a' is sent as a down and an up. Clearing
							// the field at the next step fires this callback again with count 0,
							// and that call sends nothing.
							if (count >= 1 && before <= count) {
								try {
									mDisplayKey.setText("" + s.charAt(0));
									mKeyboardKey.setText("");
									// The char value is used directly as the key code, so 'A' is
									// sent as 65. Only the first character is taken, so a paste of
									// "abc" sends just 'a'.
									int keyCode = s.charAt(0);
									sendKeyEvent(keyCode, true);
									sendKeyEvent(keyCode, false);
								} catch (Exception e) {
									Dlog.logE(TAG, "onTextChanged Exp:"+e);
								}
							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
			}else{
				// Without edit support, both controls are removed from the layout.
				mToggleMode.setVisibility(View.GONE);
				mKeyboardKey.setVisibility(View.GONE);
			}

			ASController.setActiveView(true);

			// Marks this screen as created so that alerts queued for the share screen can be shown
			// now.
			AppStatusMgr.setViewCreated(AppConst.A_APP_SHARE_ID);
			AlertBox.showFromAlertQueue(AppConst.A_APP_SHARE_ID);
		} catch (Exception e) {
			Dlog.log(TAG, "onStart Exp:"+e);
			Dlog.error(TAG, e);
		}
		try {
			if(!AppStatusMgr.getMainAppUI().isAppShareActiveState()){
				// remote side has already ended the share
				Dlog.logE(TAG, "2._CallAccepted Remote side end.");
				doFinish(true);
			}
		}  catch(Exception e){
			Dlog.log(TAG,"onStart Exp2:"+e);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.as_options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Dlog.log(TAG, "onPrepareOptionsMenu");
		try{
			// Checks the preset that matches the current pan step. Any other value, such as one
			// set through the custom dialog, checks the Custom item.
			switch(mPanFactor){
			case 10:
			menu.findItem(R.id.asom_ItemPf_1).setChecked(true);
				break;
			case 20:
	    	menu.findItem(R.id.asom_ItemPf_2).setChecked(true);
				break;
			case 50:
	    	menu.findItem(R.id.asom_ItemPf_3).setChecked(true);
				break;
			case 85:
	    	menu.findItem(R.id.asom_ItemPf_4).setChecked(true);
				break;
			default:
	    	menu.findItem(R.id.asom_ItemPf_Custom).setChecked(true);
				break;
			}

			switch(mZoomFactor){
			case 10:
			menu.findItem(R.id.asom_ItemZf_1).setChecked(true);
				break;
			case 20:
	    	menu.findItem(R.id.asom_ItemZf_2).setChecked(true);
				break;
			case 50:
	    	menu.findItem(R.id.asom_ItemZf_3).setChecked(true);
				break;
			case 85:
	    	menu.findItem(R.id.asom_ItemZf_4).setChecked(true);
				break;
			default:
	    	menu.findItem(R.id.asom_ItemZf_Custom).setChecked(true);
				break;
			}

			// The mute item shows the opposite action of the current state; it is disabled when
			// the share has no voice.
			if(AppStatusMgr.getMainAppUI().isAppShareVoiceEnabled()){
				if(AppStatusMgr.getMainAppUI().getAppShareMuteState()){
					menu.findItem(R.id.asom_ItemMute).setTitle("Un-Mute").setIcon(R.drawable.xcallMuteOff);
				}else{
					menu.findItem(R.id.asom_ItemMute).setTitle("Mute").setIcon(R.drawable.xcallMuteOn);
				}
			}else{
				menu.findItem(R.id.asom_ItemMute).setTitle("Mute").setEnabled(false).setIcon(R.drawable.xcallMuteOff);
			}

		}catch(Exception e){
			Dlog.error(TAG, e);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is returned whichever case below handles the item.
		boolean ret = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.asom_ItemContactback:
			backToContactView();
			break;
		case R.id.asom_ItemZoomIn:
			zoom(true);
			break;
		case R.id.asom_ItemZoomOut:
			zoom(false);
			break;
		case R.id.asom_ItemPf_1:
		case R.id.asom_ItemPf_2:
		case R.id.asom_ItemPf_3:
		case R.id.asom_ItemPf_4:
			// The step is parsed from the item's title, falling back to the current value. The -1
			// leaves the zoom step unchanged.
			mPanFactor = MyUtils.getInt(item.getTitle(),mPanFactor);
			setPanZoomFactor(mPanFactor, -1);
			break;
		case R.id.asom_ItemPf_Custom:
			// Opens a dialog prefilled with the current step and keyed by this item's id; this
			// method does not handle the entered value.
			AlertBox.showAlert(R.id.asom_ItemPf_Custom, DialogBox.Type.B1_OK_CANCEL, null, "Set your pan factor", mPanFactor+"", 3, true);
			break;
		case R.id.asom_ItemZf_1:
		case R.id.asom_ItemZf_2:
		case R.id.asom_ItemZf_3:
		case R.id.asom_ItemZf_4:
			mZoomFactor = MyUtils.getInt(item.getTitle(), mZoomFactor);
			setPanZoomFactor(-1, mZoomFactor);
			break;
		case R.id.asom_ItemZf_Custom:
			AlertBox.showAlert(R.id.asom_ItemZf_Custom, DialogBox.Type.B1_OK_CANCEL, null, "Set your zoom factor", mZoomFactor+"", 3, true);
			break;
		case R.id.asom_ItemMute:
			try{
			// Failures of mute/unmute are ignored.
			AppStatusMgr.getMainAppUI().doEcAppShareMuteUnmute();
			}catch(Exception e){
			}
			break;
		case R.id.asom_ItemEnd:
			doFinish(true);
			break;
		}
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		// Back leaves the share running: backToContactView records the session and finishes
		// without rejecting.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToContactView();
			retVal = true;
		}
		return retVal;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean ret = false;
		if(mEditMode){
			ret = onMyTouchEventEditMode(event);
		}else{
			ret = onMyTouchEvent(event);
		}
		return ret;

	}

	private boolean onMyTouchEventEditMode(MotionEvent event){
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:{
			// A double click is a second down within 200 ms and within 15 px of the previous one.
			// Example: a down at (100,200), then another 150 ms later at (105,195), gives a 150 ms
			// gap and offsets of 5 and 5. An extra LBUTTON_DOWN is then sent, and the stored
			// position is reset to 0.
			mDownTimeIntervel = event.getDownTime() - mPreDownTime; // DoubleX
			mPreDownTime = event.getDownTime(); // DoubleX

			int touchRadiusX = mPreTouchDownX - (int) event.getX(); // DoubleX
			int touchRadiusY = mPreTouchDownY - (int) event.getY(); // DoubleX

			mPreTouchDownX = (int) event.getX(); // DoubleX
			mPreTouchDownY = (int) event.getY(); // DoubleX
			sendPointerEvent(mPreTouchDownX, mPreTouchDownY,LBUTTON_DOWN);

			if (mDownTimeIntervel < 200 && (Math.abs(touchRadiusX) < 15) && (Math.abs(touchRadiusY) < 15)) {
				Dlog.log(TAG, "DOUBLE CLICK : "+mPreTouchDownX+", "+mPreTouchDownY);

				sendPointerEvent(mPreTouchDownX, mPreTouchDownY, LBUTTON_DOWN);
				mPreTouchDownX = 0; // DoubleX
				mPreTouchDownY = 0; // DoubleX
			}
			break;
		}
		case MotionEvent.ACTION_UP:{
			int touchX = (int)event.getX();
			int touchY = (int)event.getY();
			sendPointerEvent(touchX,touchY,LBUTTON_UP);
			break;
		}
		case MotionEvent.ACTION_MOVE:{
			int touchX = (int)event.getX();
			int touchY = (int)event.getY();
			sendPointerEvent(touchX,touchY,MOUSE_MOVE);
			break;
		}
		default:{

		}
		}
		return true;
	}


	/**
	 * Only down and up are used; moves are ignored and the gesture is judged on release.
	 */
	private boolean onMyTouchEvent(MotionEvent event){
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:{
			mPanTouchX = (int)event.getX();
			mPanTouchY = (int)event.getY();
			break;
		}
		case MotionEvent.ACTION_UP:{
			handleTouchEvent(event);
			break;
		}
		default:{

		}
		}
		return true;
	}

	private void handleTouchEvent(MotionEvent event){


		int x = (int)event.getX();
		int y = (int)event.getY();
		int dX = mPanTouchX - x;
		int dY = mPanTouchY - y;

		// Movement within 45 px across and 35 px down is not a pan. Under 15 px on both axes it is
		// a tap, and anything between is dropped and clears zoomTouch. Example: down at (100,100)
		// and up at (160,110) gives dX -60, so it pans with GetDirection returning PAN_LEFT.
		if (Math.abs(dX) <= 45 && Math.abs(dY) <= 35) {
				if (Math.abs(dX) < 15 && Math.abs(dY) < 15) {
					long touchTime = System.currentTimeMillis();
					// A second tap must come within 4000 ms of the last one, and its offset
					// between down and up, not its position, must be within 5 px of the first
					// tap's offset.
					if (touchTime - mPreTouchTime < 4000 && Math.abs(mPreTouchX - dX) < 5 && Math.abs(mPreTouchY - dY) < 5) {
						if(zoomTouch){
							zoom(true);
							zoomTouch = false;
						}else{
							zoomTouch = true;
							mPreTouchX = dX;
							mPreTouchY = dY;
						}
					}else{
						zoomTouch = true;
						mPreTouchX = dX;
						mPreTouchY = dY;
					}
					// Updated on every short tap, so the 4000 ms window always counts from the
					// latest tap.
					mPreTouchTime = touchTime;
				} else {
					zoomTouch = false;
				}
		} else {
			pan(GetDirection(mPanTouchX, mPanTouchY, x, y));
			zoomTouch = false;
		}
	}
	/**
	 * Classifies the stroke by slope: vertical if the vertical distance is over twice the
	 * horizontal, diagonal if it is over half, otherwise horizontal. A downward stroke gives
	 * PAN_TOP and a rightward stroke gives PAN_LEFT. Equal x values fall into the second branch.
	 */
	private int GetDirection(int x1, int y1, int x2, int y2) {
		if (x1 < x2) {
			if (y1 < y2) {
				if ((y2 - y1) > ((x2 - x1) * 2))
					return PAN_TOP;
				else if ((y2 - y1) > ((x2 - x1) * 0.5))
					return PAN_LEFT_TOP;
				else
					return PAN_LEFT;
			} else {
				if ((y1 - y2) > ((x2 - x1) * 2))
					return PAN_BOTTOM;
				else if ((y1 - y2) > ((x2 - x1) * 0.5))
					return PAN_BOTTOM_LEFT;
				else
					return PAN_LEFT;
			}
		} else {
			if (y1 < y2) {
				if ((y2 - y1) > ((x1 - x2) * 2))
					return PAN_TOP;
				else if ((y2 - y1) > ((x1 - x2) * 0.5))
					return PAN_TOP_RIGHT;
				else
					return PAN_RIGHT;
			} else {
				if ((y1 - y2) > ((x1 - x2) * 2))
					return PAN_BOTTOM;
				else if ((y1 - y2) > ((x1 - x2) * 0.5))
					return PAN_RIGHT_BOTTOM;
				else
					return PAN_RIGHT;
			}
		}
	}
	/**
	 * A negative argument keeps that step as it is; both steps are always sent together. With no
	 * interface, nothing is stored or sent.
	 */
	public void setPanZoomFactor(int panFactor, int zoomFactor){
		Dlog.log(TAG,"sendPanZoomFactor:"+panFactor+","+zoomFactor);
		if (mAsInterface != null) {
			if(panFactor > -1) mPanFactor = panFactor;
			if(zoomFactor > -1) mZoomFactor = zoomFactor;

			mAsInterface.SetPanZoomFactor(mPanFactor, mZoomFactor);
		}
	}

	/**
	 * The toast shows the current step before the request is made; a false result from Pan means
	 * no further movement in that direction.
	 */
	private void pan(int panSide) {
		Dlog.log(TAG,"pan:"+panSide);
		AppUtils.toast(this, "Pan - "+mPanFactor+"px");
		if(!mAsInterface.Pan(panSide)){
			AppUtils.toast(this, "Reach end");
		}
	}

	private void zoom(boolean enableZoomIn) {
		Dlog.log(TAG,"zoom:"+enableZoomIn);
		AppUtils.toast(this, "Zoom "+(enableZoomIn?"In":"Out")+" - "+mZoomFactor+"%");
		// A false result from Zoom means the limit in that direction was reached.
		if(!mAsInterface.Zoom(enableZoomIn)){
			AppUtils.toast(this, "Reach max zoom-"+(enableZoomIn?"In":"Out"));
		}
	}

	/**
	 * Both senders pass straight through to the interface; callers in this class ignore the
	 * returned result.
	 */
	public boolean sendKeyEvent(int key, boolean keyDown) {
		return mAsInterface.SendKeyEvent(key, keyDown);
	}

	public boolean sendPointerEvent(int x, int y, int mouseAction) {
		return mAsInterface.SendPointerEvent(x, y, mouseAction);
	}

	/**
	 * The rectangle runs from the origin to the display's pixel width and height; the flags choose
	 * whether the size and the pan/zoom steps are applied.
	 */
	private void createDisplayArea(boolean setScreenSize, boolean setPanZoomFactor){
		Dlog.log(TAG,"createDisplayArea");

		Display display = getWindowManager().getDefaultDisplay();
		Rect lRect = new Rect();
		lRect.right = display.getWidth();
		lRect.bottom = display.getHeight();
		ASController.createDisplayArea(lRect, setScreenSize, setPanZoomFactor);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Dlog.log(TAG,"onConfigurationChanged");

		// The resize is bracketed by setDormant(true) and setDormant(false), and the pan/zoom
		// steps are not resent.
		ASController.setDormant(true);
		createDisplayArea(true,false);

		super.onConfigurationChanged(newConfig);
		ASController.setDormant(false);
	}

	private AppShareInterface mAsInterface;

	/**
	 * Keeps the share alive: the session is recorded for the contact, and doFinish(false) neither
	 * rejects the share nor clears the controller.
	 */
	public void backToContactView(){
		AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_APP_SHARE_ID, null);
		doFinish(false);
	}
	/**
	 * With clearAll true the share is rejected, and with false it stays up. In both cases the
	 * contact list blocked in onStart is unblocked and refreshed, and finish() runs even if those
	 * steps throw.
	 */
	private void doFinish(boolean clearAll){
		Dlog.log(TAG,"doFinish");
		try{
			ASController.setIdle(clearAll);
			if(clearAll){
				AppStatusMgr.getMainAppUI().doEcAppShareReject();
			}

			AppStatusMgr.unblockCL_UI(TAG + " doFinish");
			AppStatusMgr.getMainAppUI().refreshContactList("", TAG+" doFinish()");

		}catch(Exception e){
			Dlog.error(TAG,e);
		}
		finish();
	}

}
