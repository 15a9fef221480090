/*
 * Shows the screen for an outgoing or ongoing audio call, with hold, mute, music, video, contacts
 * and end buttons. onCreate binds the views and loads the button drawables. onStart registers the
 * activity with CallController and finds the remote party, either from the launching intent for a
 * contact call or from the PSTN state. If the call is already accepted, onStart restores the
 * button flags from the session Bundle stored under the remote ABID. The flags mHoldOn, mMuteOn
 * and mMusicOn are shared by the click listeners, the setHoldState callback and setBackgroupImage,
 * which picks each drawable from them. The screen closes through backToContactView (the call keeps
 * running), videoAdd (the session moves to the video ID) or doFinish(true), which calls
 * doEcCallReject.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.DisplayTimer;

public class Call extends Activity {
	/**
	 * Serves as the log tag and as the caller label passed to CallController, VideoCallController
	 * and AppStatusMgr.
	 */
	private final String TAG = getClass().getSimpleName();
	/**
	 * Created with no arguments, so it posts to the looper of the thread that builds the activity.
	 * It is handed to CallController, and setHoldState and videoAdd use it to post their view
	 * updates.
	 */
	private Handler mHandler = new Handler();
	private String mDisplayName = "";
	private String mRemoteSipid;
	private String mRemoteAbid;
	/**
	 * These flags mirror the booleans saved in the session Bundle under the ImageButtons names, so
	 * they survive leaving and reopening this screen.
	 */
	private boolean mHoldOn = false;		
	private boolean mMuteOn = false;
	private boolean mMusicOn = false;
	private boolean mLocalVideoOn = true;
	private boolean mPauseVideoOn = false;
	
	/**
	 * Set after a hold click and cleared only inside the setHoldState runnable. While it is true,
	 * further hold clicks are logged and dropped.
	 */
	private boolean mWaitForHoldCallback = false;
	/**
	 * setBackgroupImage shows the "Off" mute and music images while the matching flag is set, and
	 * the "On" images while it is clear.
	 */
	private Drawable mImgHoldOff, mImgHoldOn, mImgMuteOff, mImgMuteOn, mImgMusicOff, mImgMusicOn, mImgVideoAdd;
	private RelativeLayout mLlOutterCallView;
	private LinearLayout mLlButtonGroup;
	TextView mTvStatusMsg, mTvDuration, mTvRemoteSipid;
	LinearLayout mLLInitWindowBg;
	private ImageView mIvCallDisplayArea;
	ImageButton mImgBtnMute, mImgBtnHold, mImgBtnMusic, mImgBtnVideo, mImgBtnContacts, mImgBtnEnd;
	
	/**
	 * The constant names are used as the Bundle keys for the saved button states.
	 */
	enum ImageButtons{Hold, Mute, Music, Video, PauseVideo, LocalVideo}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);      	
     	Dlog.log(TAG, "onCreate");
     	
     	// If any view lookup or drawable load throws, doFinish(true) rejects the call and closes
     	// the activity.
     	try {
	        setContentView(R.layout.call);
	        // onStart assigns mRemoteSipid again in both of its branches, so this restored value
	        // is replaced once onStart reaches that point.
	        if (savedInstanceState != null) {
	        	mRemoteSipid = savedInstanceState.getString("REMOTE_SIPID");
	        }

     		mLlOutterCallView = (RelativeLayout) findViewById(R.id.RelativeLayout01);
     		mLlButtonGroup = (LinearLayout) findViewById(R.id.callButtonGroupLinearLayout);
        	mTvStatusMsg = (TextView) findViewById(R.id.callTV_label1);
	        mTvDuration = (TextView) findViewById(R.id.callTV_duration);
	        mTvRemoteSipid = (TextView) findViewById(R.id.callTV_remoteSipid);
	        mLLInitWindowBg = (LinearLayout) findViewById(R.id.callLinearLayout04Init);			        
	        mIvCallDisplayArea = (ImageView) findViewById(R.id.callDisplayArea);			 			        

			mImgBtnMute = (ImageButton) findViewById(R.id.callIB_mute);			 
			mImgBtnHold = (ImageButton) findViewById(R.id.callIB_hold);			 
			mImgBtnMusic = (ImageButton) findViewById(R.id.callIB_music);     
			mImgBtnVideo = (ImageButton) findViewById(R.id.callIB_video);     
			mImgBtnContacts = (ImageButton) findViewById(R.id.callIB_contacts);     
			mImgBtnEnd = (ImageButton) findViewById(R.id.callIB_end);     
			
			Resources res = getResources();
	    	mImgHoldOff = res.getDrawable(R.drawable.xcallHoldOff);
			mImgHoldOn = res.getDrawable(R.drawable.xcallHoldOn);
			mImgMusicOff = res.getDrawable(R.drawable.xcallMusicOff);
			mImgMusicOn = res.getDrawable(R.drawable.xcallMusicOn);
			mImgMuteOff = res.getDrawable(R.drawable.xcallMuteOff);
			mImgMuteOn = res.getDrawable(R.drawable.xcallMuteOn);
			mImgVideoAdd = res.getDrawable(R.drawable.xvideoCallAdd);
	    }catch(Exception e) {
	    	Dlog.log(TAG, "onCreate Exp:"+e);
	    	doFinish(true);
	    }					 			
    }   
      
    @Override
    protected void onStart(){
    	super.onStart();
    	Dlog.log(TAG, "onStart");
        
    	try{        		
    		// Each start resets both backgrounds and shows the connecting panel. resizeWindow
    		// checks that panel's visibility.
    		mLlOutterCallView.setBackgroundResource(R.drawable.xcallWindowBg);
			mIvCallDisplayArea.setBackgroundResource(R.drawable.xcallInitWindowBg);
			mLLInitWindowBg.setVisibility(View.VISIBLE);			 							

			// If the main UI no longer reports an active call, the remote side has ended it and
			// the screen is finished.
			if(!AppStatusMgr.getMainAppUI().isCallActiveState()) {
				Dlog.log(TAG, "1._CallAccepted Remote side end.");
				doFinish(true);
			}
        	
			// This block is paired with unblockCL_UI in doFinish.
			AppStatusMgr.blockCL_UI(TAG+" onStart");
			CallController.setCall(this);
	    	CallController.setContext(this);
	    	CallController.setActiveView(true);
	    	CallController.setHandler(mHandler);
	    	// The call buttons stay hidden until a call is known to be accepted with a stored
	    	// session.
	    	CallController.setButtonVisibility(View.INVISIBLE);
	        
			resizeWindow(); 
    		
	    	// The timer writes the call duration into mTvDuration. doFinish(false) and videoAdd
	    	// stop it through CallController.stopTimer.
	    	DisplayTimer timer = new DisplayTimer(mTvDuration);
	    	CallController.setTimer(timer, TAG+" CallStart()");
	    	
	    	//*************************
			// If the call is started from the contact view
			//*************************	
	    	if(MainAppUI.mPstnCallType == 0){
				Intent callData = getIntent();
				if (callData != null) {
					// Joining with an empty string turns a missing extra into the text "null"
					// instead of a null reference.
					mRemoteSipid = ""+callData.getStringExtra("REMOTE_SIPID");
				}
	    		
				//Retrieve the data for the sipid
				MainAppUI.MYCONTACT myContact = MainAppUI.getMyContactFromSipid(mRemoteSipid);
				if(myContact == null) {
					Dlog.log(TAG, "Contact/remoteSipid is null");
					doFinish(true);
				}
				
				mRemoteAbid = myContact.ABID;
				mDisplayName = myContact.FName+ " " +myContact.LName;
			}
			else {
				mRemoteSipid = AppStatusMgr.getMainAppUI().mPstn.remotePstnNumber;
				// Prefixing keeps PSTN session keys apart from contact ABIDs. For example, number
				// 1234 gives the key "(*PSTN*)_1234".
				mRemoteAbid = "(*PSTN*)_"+mRemoteSipid;
				mDisplayName = "PSTN Audio call : " + mRemoteSipid;
			}
			CallController.setRemoteSipid(mRemoteSipid);
			
			
			//*************************
			// If there is not currently a call in progress
			//*************************			
			if(!CallController.isCallAccepted()){				
				Dlog.log(TAG, "isActiveSessionCall not");
				mTvRemoteSipid.setText(mDisplayName);	    	  
				mTvStatusMsg.setText("Calling ..");
			}
			else{ //There is already a call in progress
				Dlog.log(TAG, "isActiveSessionCall true");
				// This reads the Bundle that backToContactView or setHoldState saved under the
				// call view ID. If nothing was saved, the buttons stay hidden.
				Bundle actSesData = AppStatusMgr.getActiveSessionData(mRemoteAbid, "" + AppConst.A_CALL_ID);
				
				if(actSesData != null) {
					CallController.setButtonVisibility(View.VISIBLE);
					mTvStatusMsg.setText("In Call With");
					mTvRemoteSipid.setText(mDisplayName);
		       	 
					//Extract and set the previous button options
					mHoldOn = actSesData.getBoolean(ImageButtons.Hold.name());
					mMuteOn = actSesData.getBoolean(ImageButtons.Mute.name());
					mMusicOn = actSesData.getBoolean(ImageButtons.Music.name());
					mPauseVideoOn = actSesData.getBoolean(ImageButtons.PauseVideo.name());
					mLocalVideoOn = actSesData.getBoolean(ImageButtons.LocalVideo.name());
					
					// Hold takes priority. Either the local flag or the controller's hold state
					// clears mute and music and hides the mute, music and video buttons.
					if ((mHoldOn) || (CallController.getHoldState()))	{				
						mMuteOn = false;
						mMusicOn = false;
						mImgBtnMute.setVisibility(View.INVISIBLE);
						mImgBtnMusic.setVisibility(View.INVISIBLE);
						mImgBtnVideo.setVisibility(View.INVISIBLE);
					}
					else{
						mImgBtnMute.setVisibility(View.VISIBLE);
						mImgBtnMusic.setVisibility(View.VISIBLE);
						mImgBtnVideo.setVisibility(View.VISIBLE);
					}
					// Music and mute exclude each other, because the music click clears mute.
					// Restored music therefore hides the mute button.
					if(mMusicOn) {
						mImgBtnMute.setVisibility(View.INVISIBLE);
					}
				}	
				else Dlog.log(TAG, "onStart - actSesData is null");
			}
	    
			// All four images are redrawn only after the flags have been restored.
			setBackgroupImage(ImageButtons.Hold);
			setBackgroupImage(ImageButtons.Mute);
			setBackgroupImage(ImageButtons.Music);
			setBackgroupImage(ImageButtons.Video);
			
	        //------------------------------------
	        // Onclick listeners
	        //------------------------------------
			mImgBtnMute.setOnClickListener(new View.OnClickListener() {            
	           	public void onClick(View v) {
	           		try {
	           			// The mute flag comes from the return value of doEcCallMuteUnmute, so the
	           			// image follows the state the main UI reports rather than a local toggle.
	           			mMuteOn = AppStatusMgr.getMainAppUI().doEcCallMuteUnmute();   
	           			setBackgroupImage(ImageButtons.Mute);
	           		}
	           		catch(Exception e) {
	           			Dlog.error(TAG, e);
	           		}
	           	}
			});
	                	        
	        // Since the onHoldResult will not return an immediate value, so after calling the hold command,
	        // the hold button should be ignored until the server response is received. 
			mImgBtnHold.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		try {
		    			// A hold request is already in flight, so this click is ignored until
		    			// setHoldState clears the flag.
		    			if (mWaitForHoldCallback) {
		    				Dlog.log(TAG, "onStart Cancelling click : Waiting for Hold Callback");
		    			}
		    			else {
		    				//Note - don't mess with the mHoldOn flag here.  Wait for callback feedback
		    				AppStatusMgr.getMainAppUI().doEcCallHoldUnhold(-1); 
		        			mWaitForHoldCallback = true;
		    			}
		    		}
		    		catch(Exception e) {
		    			Dlog.log(TAG, "onStart BtnHold - button click Exp:"+e);
		    		}
		    	}
			});
			
			
			mImgBtnMusic.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		try {		    			
		    			// Turning music on also clears mute and hides the mute button. Both images
		    			// are redrawn before the main UI is told the new music state.
		    			if(mMusicOn) {
		    				mMusicOn = false;
		    				mImgBtnMute.setVisibility(View.VISIBLE);
		    			}
		    			else {
		    				mMuteOn = false;
		    				mMusicOn = true;
		    				mImgBtnMute.setVisibility(View.INVISIBLE);
		    			}
						setBackgroupImage(ImageButtons.Mute);
						setBackgroupImage(ImageButtons.Music);
						
		    			AppStatusMgr.getMainAppUI().doEcCallMusic(mMusicOn);
		    		}
		    		catch(Exception e) {
		    			Dlog.log(TAG, "onStart BtnMusic - button click Exp:"+e);
		    		}
		    	}
			});
			
			mImgBtnVideo.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		try {
		    			// While VideoCallController reports that it is preparing to stop, the
		    			// video, contacts and end buttons do nothing.
		    			if (!VideoCallController.isPreparingToStop(TAG+" Add Video Button click")) {		    		
		    				AppStatusMgr.getMainAppUI().doEcVideoAdd();				
		    			}		
		    		}
		    		catch(Exception e) {
		    			Dlog.log(TAG, "onStart BtnVideo - button click Exp:"+e);
		    		}
		    	}
			});
			
	        mImgBtnContacts.setOnClickListener(new View.OnClickListener() {
		          public void onClick(View v) {
		        	 if (!VideoCallController.isPreparingToStop(TAG+" Contacts Button click")) {
		        		 backToContactView();
		        	 }
		          }
		        }
	        );
	        
	        // If the call is ended by pressing the end button, the call is rejected
	        // and the activity is finished.
	        
	        mImgBtnEnd.setOnClickListener(new View.OnClickListener() {
		          public void onClick(View v) {
		        	 if (!VideoCallController.isPreparingToStop(TAG+" End Button click")) {	    		  
			             // The end button shows a toast, then calls doFinish(true), which rejects
			             // the call and sets the controller idle.
			             displayMessage("Call end");	    		  
			             doFinish(true);      	             
		        	 }
				}
			});
			
		    // Marks this view as created, then shows any alerts queued for the call view ID.
		    AppStatusMgr.setViewCreated(AppConst.A_CALL_ID);
    		AlertBox.showFromAlertQueue(AppConst.A_CALL_ID);	        
    	}
    	catch(Exception e) {
    		Dlog.log(TAG, "onStart Exp:"+e);
    		Dlog.error(TAG, e);
    		doFinish(true);
    	}
    	
    	// The active-call check runs again after setup, in case the call ended while the listeners
    	// were being attached.
    	try {
			if(!AppStatusMgr.getMainAppUI().isCallActiveState()) {
				Dlog.log(TAG, "onStart 2._CallAccepted Remote side end.");
				doFinish(true);
			}		
    	}catch(Exception e) {Dlog.log(TAG, "onStart Exp2:"+e);}	
    }
    
    /** 
     * In the 'onStart' method, both buttons are set to 'visible', but if the call is in 'Hold'
     * state, then the 'Mute' and 'Music' buttons should be invisible
     */
    public void setHoldState(final boolean on, int gsmCallState) {
    	Dlog.log(TAG, "setHoldState "+on);
    	// Releasing hold while the GSM state is CALL_STATE_IDLE delays the UI update by 1500 ms.
    	// Every other case posts it with no delay.
    	long delay = 0;
    	if((!on) && (gsmCallState == TelephonyManager.CALL_STATE_IDLE)) delay = 1500;
		mHandler.postDelayed(new Runnable() {
	    	public void run() { 
	    		try {
	    			// Clearing this flag lets the hold button accept clicks again now that the
	    			// callback has arrived.
	    			mWaitForHoldCallback = false;
					mHoldOn = on;
					if(mHoldOn == true){
						mMusicOn = false;  
			   		 	mMuteOn = false; 
			   		 	
			   		 	mImgBtnMute.setVisibility(View.INVISIBLE);
						mImgBtnMusic.setVisibility(View.INVISIBLE);
						mImgBtnVideo.setVisibility(View.INVISIBLE);
					}
					else{
						mImgBtnMute.setVisibility(View.VISIBLE);
						mImgBtnMusic.setVisibility(View.VISIBLE);
						mImgBtnVideo.setVisibility(View.VISIBLE);
					}
					setBackgroupImage(ImageButtons.Mute);
					setBackgroupImage(ImageButtons.Hold);
					setBackgroupImage(ImageButtons.Music);
					setBackgroupImage(ImageButtons.Video);
	    		}catch(Exception e) {
	    			Dlog.log(TAG, "setHoldState Exp:"+e);
	    		}
	       }
		}, delay);

		//Store the previous states of the buttons
		Bundle data = AppStatusMgr.getActiveSessionData(mRemoteAbid, "" + AppConst.A_CALL_ID);
		if(data != null){
			Dlog.log(TAG, "setHoldState():");
			data.putBoolean(ImageButtons.Hold.name(), mHoldOn);
			AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID, data);
		}
    }

    /**
     * Sizes the call view and button group from the display size and the orientation reported by
     * the main UI. The weight sum grows with width, for example a width of 720 gives 1.5. In
     * portrait, a height of 800 gives a call view of 800-40-120=640 and a button group of 50. A
     * height of 320 gives 320-40-85=195, a button group of 40, and a weight of 1.25 that replaces
     * the width-based one.
     */
    public void resizeWindow() {
    	Dlog.log(TAG, "resizeWindow");
    	try{
	    	Display disp = getWindowManager().getDefaultDisplay();
	        int orientation = AppStatusMgr.getMainAppUI().getOrientation(disp);
	        Dlog.log(TAG, "resizeWindow Display Orientation : " +orientation);
	        
	        int DH = disp.getHeight();
	        int DW = disp.getWidth();     
	        int right_header = 40;
	        int bottom_advt = 60;
	        LinearLayout.LayoutParams mLpCallView = (LinearLayout.LayoutParams)mLlOutterCallView.getLayoutParams(); 
	        RelativeLayout.LayoutParams mLpButtonGroup = (RelativeLayout.LayoutParams)mLlButtonGroup.getLayoutParams();
	         
	        float weight = 1.0f;
	        if(DW <= 500) weight = 1.0f;
	        else if(DW <= 800) weight = 1.5f;
	        else if(DW <= 1200) weight = 2f;
	        else if(DW > 1200) weight = 2.5f;
	        // The log marks orientation 1 as horizontal. That branch uses a fixed call view height
	        // of 350.
	        if(orientation == 1){
	        	//CallView
	        	Dlog.log(TAG, "HORIZONTAL");
	        	mLpCallView.height = 350;                                
	        	
	        	// Below a height of 800, the horizontal button group keeps the height set in the
	        	// layout.
	        	if(DH>=800) mLpButtonGroup.height = 50;                                
	        	    
	        	//2.Call Connecting Animation
	        	if(mLLInitWindowBg.getVisibility() != View.GONE){
	        		LinearLayout.LayoutParams phoneImg = (LinearLayout.LayoutParams)mIvCallDisplayArea.getLayoutParams();
	        		phoneImg.height = 150;            		
	        		phoneImg.width = 150;
	        		phoneImg.topMargin = 25;
	        	}                
	        }
	        else{
	        	Dlog.log(TAG, "NOT HORIZONTAL");
	        	//2 Call Connecting Animation
	    		if(mLLInitWindowBg.getVisibility() != View.GONE){
	    			LinearLayout.LayoutParams phoneImg = (LinearLayout.LayoutParams)mIvCallDisplayArea.getLayoutParams();
	    			
	    			phoneImg.height = 100; 
	    			phoneImg.width = 80;
	    			phoneImg.topMargin = 50;
	    		}
	    		
	          	///Layout of Button Group
	    		if(DH>=480){
	    			mLpCallView.height = DH-right_header-(bottom_advt+60);                                
	    			mLpButtonGroup.height = 50;
	    		}
	    		else{
	    			mLpCallView.height = DH-right_header-(bottom_advt+25);                                
	    			mLpButtonGroup.height = 40;
	    			weight = 1.25f;
	    		}                                              
	        }         
	        mLlOutterCallView.setLayoutParams(mLpCallView);
	        // The weight is applied as the weight sum of the button group.
	        mLlButtonGroup.setWeightSum(weight);
	        mLlButtonGroup.setLayoutParams(mLpButtonGroup);
    	}
    	catch(Exception e) {
    		// This also catches a ClassCastException if the layout parameter types do not match
    		// the casts above.
    		Dlog.log(TAG, "resizeWindow Exp:"+e);
    		Dlog.error(TAG, e);
    	}
    }
    

    private void setBackgroupImage(ImageButtons opt){
    	Dlog.log(TAG, "setBackgroupImage("+opt.name()+")");
    	switch(opt){
	    	case Hold:
	    		// The "On" hold image is shown only when neither the local flag nor the controller
	    		// reports hold. Either one being set selects the "Off" image.
	    		if ((!mHoldOn) && (!CallController.getHoldState())) mImgBtnHold.setBackgroundDrawable(mImgHoldOn);
	    		else mImgBtnHold.setBackgroundDrawable(mImgHoldOff);
	    		break;
	    	case Mute:						
	    		if (mMuteOn) mImgBtnMute.setBackgroundDrawable(mImgMuteOff);
	    		else mImgBtnMute.setBackgroundDrawable(mImgMuteOn);
	    		break;
	    	case Music:
				if(mMusicOn) mImgBtnMusic.setBackgroundDrawable(mImgMusicOff);
				else mImgBtnMusic.setBackgroundDrawable(mImgMusicOn);
				break;
	    	case Video:
	    		// The video button always shows the add-video image, whatever the state.
	    		mImgBtnVideo.setBackgroundDrawable(mImgVideoAdd);
	    		break;
    	}
    }
    
    /**
     * Saves every flag, with Video set to false, under the call view ID and removes any video
     * session for the same ABID. doFinish(false) then closes the screen but keeps the call
     * running, so onStart can restore the buttons later.
     */
    public void backToContactView() {
    	Dlog.log(TAG, "backToContactView");
    	//Store the previous states of the buttons
		Bundle data = new Bundle();		
		data.putBoolean(ImageButtons.Hold.name(), mHoldOn);
		data.putBoolean(ImageButtons.Mute.name(), mMuteOn);
		data.putBoolean(ImageButtons.Music.name(), mMusicOn);
		data.putBoolean(ImageButtons.Video.name(), false);
		data.putBoolean(ImageButtons.PauseVideo.name(), mPauseVideoOn);
		data.putBoolean(ImageButtons.LocalVideo.name(), mLocalVideoOn);
		
		AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID, data);
		AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID);
    	doFinish(false);
    }
    
    /**
     * The mirror of backToContactView: it runs on mHandler, saves the flags with Video set to true
     * under the video ID and removes the call session. Only when clearAll is true is the
     * controller also marked not idle.
     */
    public void videoAdd(final boolean clearAll) {
    	Dlog.log(TAG, "videoAdd "+clearAll);
		try {
			mHandler.post(new Runnable() {
	        	public void run() {
	        		 VideoCallController.setRemoteSipid(mRemoteSipid);
	        		 Bundle data = new Bundle();		
	        		 data.putBoolean(ImageButtons.Hold.name(), mHoldOn);
	        		 data.putBoolean(ImageButtons.Mute.name(), mMuteOn);
	        		 data.putBoolean(ImageButtons.Music.name(), mMusicOn);
	        		 data.putBoolean(ImageButtons.Video.name(), true);
	        		 data.putBoolean(ImageButtons.PauseVideo.name(), mPauseVideoOn);
	        		 data.putBoolean(ImageButtons.LocalVideo.name(), mLocalVideoOn);
	        		 
	        		 AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID, data);	        		 
	        		 AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID);
	        		 
	        		 // Passing false here is separate from the lines below, which only stop the
	        		 // timer and close this view. The contact list is not refreshed, since that
	        		 // would close the video screen that replaces this one.
	        		 if(clearAll == true) CallController.setIdle(false);	        		 
	        		 // Here only the timer and active-view flag are reset, as doFinish(false)
	        		 // does. The contact list is neither unblocked nor refreshed.
	        		 CallController.stopTimer();
	        		 CallController.setActiveView(false);
	        		 finish();
	        	}
	        }); 
		}catch(Exception e) {
			Dlog.error(TAG, e);
		}
 	 }
    
    private String displayMessage(String message) {
    	// A null or all-blank message shows no toast. The message is returned unchanged either
    	// way.
    	if(message != null && message.trim().length() > 0 ) AppUtils.toast(this, message);
    	return message;    	
    }
              
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean result = false;
    	// Back is always consumed, even while video is stopping, so it never triggers the default
    	// close. Every other key returns false.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		result = true;  
    		if (VideoCallController.isPreparingToStop(TAG+" Key down press")) {			
    		}
    		else {
    			backToContactView();	    			
    		}
    	}
    	return result;
    }    
    
    @Override
	 public void onConfigurationChanged(Configuration newConfig) {
    	Dlog.log(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // The layout sizes are recomputed for the new display dimensions.
        resizeWindow();
	 }

    /**
     * With true, the call is rejected and CallController is set idle. With false, only the timer
     * stops and the view is marked inactive, so the call continues. Both paths unblock and refresh
     * the contact list.
     */
    private void doFinish(boolean clearAll) {
    	Dlog.log(TAG, "doFinish "+clearAll);
    	try {
    		if(clearAll == true) {
    			AppStatusMgr.getMainAppUI().doEcCallReject(TAG);
    			CallController.setIdle(true);    						
    		}
    		else {
    			CallController.stopTimer();
    			CallController.setActiveView(false);
    		} 	
    		
			AppStatusMgr.unblockCL_UI(TAG+" doFinish");    		
            AppStatusMgr.getMainAppUI().refreshContactList("", TAG+" doFinish()");
    	}
    	catch(Exception e) {
    		Dlog.error(TAG, e);
    	}
		// finish() sits outside the try, so the activity closes even if the cleanup throws.
		finish();	
    }
    
    
}
