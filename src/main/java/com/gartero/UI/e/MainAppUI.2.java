package com.gartero.UI.e;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.gartero.MasDef;
import com.gartero.dAudio.GsmPhoneStateListener;
import com.gartero.dAudio.dAudioDeviceControl;
import com.gartero.dAudio.dAudioPlayer;
import com.gartero.dAudio.dAudioRecorder;
import com.gartero.dEngine.EngineCB;
import com.gartero.dEngine.MasConfig;
import com.gartero.dEngine.dEngine;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dVideo.VideoOutgoing;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServices;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.AppDeviceInfo;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.MyMediaPlayer;
import com.gartero.myapputils.MyUtils;
import java.util.List;
import java.util.Map;

/**
 * Root activity of the app. It shows only a blank view and drives the other screens through
 * request codes 52 to 62. Each returning screen is routed in onActivityResult to the next one, and
 * destroying this activity ends the whole process.
 */
public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler 
{
    private int mAppProcessId = -1;
    private Handler mHandler;
    private PowerManager.WakeLock mWakeLock;
    private PreferenceInfo mPref;
    private EngineCB mEngineCB;
    private dEngine mEngine;
    private MasConfig mConfig;
    private dAudioRecorder mAudioRecorder;
    private dAudioPlayer mAudioPlayer;
    public dAudioDeviceControl mAudioDeviceControl;
    private DataModel mDataModel;
    private WebServices mWebServices;
    
    private GsmPhoneStateListener mGsmPhoneListener = new GsmPhoneStateListener();
    public DataModel.PSTN mPstn;
    public Map<String, String> mContactGroup;
    public Map<String, String> mGroups;
    public List<MYCONTACT> mContactList;
    public List<MYCONTACT> mAddWaitingList;
    public NotificationManager mNotificationManager;
    
    public UICALLOBJ mCallObj;
    public UICALLOBJ mAppShareObj;
    
    private UIMessageQ mMsgQ;

    private MyMediaPlayer mRingTonePlayerCall;
    private MyMediaPlayer mRingTonePlayerForIm;

    private String[] mDelayedPartyAccept = new String[3];

    public enum UISTATE 
    {
    	IDLE, SIGNIN, ACTIVE, SIGNOUT, INIT, SIGNING_IN, SIGNING_OUT, EXIT
    }
    
    private UISTATE mState = UISTATE.INIT;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try
        {
        	// Kept only so onDestroy can log it next to the current PID.
        	mAppProcessId = android.os.Process.myPid();
        	
        	String appName = getResources().getString(R.string.app_name);
        	MasDef.setAppName(appName);
        	
        	boolean WRITE_LOG_TO_FILE = false;
        	// Set to true to also write logs to a file named after the app, with spaces turned
        	// into underscores. For example, "My App" becomes My_App.log.
        	if(WRITE_LOG_TO_FILE)
        	{
        		String filename = MasDef.getAppName();
        		filename = filename.replaceAll(" ", "_");
        		Dlog.createLogFile(filename+".log");
        		Dlog.writeLog(true, true, "MainAppUI");
        		Dlog.writeMinLog(true, true, "MainAppUI");
        	}
        	
        	Dlog.logE("MainAppUI", "Video Call Mode : " + VideoOutgoing.VIDEO_MODE.name());
        	Dlog.logE("MainAppUI", "AppShare.mEditMode : " + AppShare.mEditMode);
        	
	        Dlog.log("MainAppUI", "*********** START : Device Info ******************");
	        
	        TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        // These TelephonyManager reads need the phone-state permission. A SecurityException
	        // here lands in the catch below, which calls doFinish.
	        String subscriberId = mTelephonyMgr.getSubscriberId();
	        String deviceId = mTelephonyMgr.getDeviceId();
	        String swVersion = mTelephonyMgr.getDeviceSoftwareVersion();
	        Dlog.log("MainAppUI", "Subscriber ID : " + subscriberId);
	        Dlog.log("MainAppUI", "Device ID : " + deviceId);
	        Dlog.log("MainAppUI", "Software Version : " + swVersion);
	        Dlog.log("MainAppUI", "BOARD : " + Build.BOARD);
	        Dlog.log("MainAppUI", "BRAND : " + Build.BRAND);
	        Dlog.log("MainAppUI", "DEVICE : " + Build.DEVICE);
	        Dlog.log("MainAppUI", "ID : " + Build.ID);
	        Dlog.logE("MainAppUI", "MODEL : " + Build.MODEL);
	        Dlog.log("MainAppUI", "MANUFACTURER : " + Build.MANUFACTURER);
	        Dlog.log("MainAppUI", "PRODUCT : " + Build.PRODUCT);
	        Dlog.log("MainAppUI", "TIME : " + Build.TIME);
	        Dlog.log("MainAppUI", "TYPE : " + Build.TYPE);
	        Dlog.log("MainAppUI", "USER : " + Build.USER);
	        Dlog.log("MainAppUI", "VERSION.RELEASE : " + Build.VERSION.RELEASE);
	        Dlog.log("MainAppUI", "VERSION.SDK : " + Build.VERSION.SDK);
	        
	        new AppDeviceInfo();
	        setScreenType();
	
	        mNotificationManager  = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	        
	        Dlog.logE("MainAppUI", "MY_DEVICE : " + AppDeviceInfo.MY_DEVICE.name());
	        Dlog.log("MainAppUI", "*********** END : Device Info ******************");
	        
	        String app_gartero = getResources().getString(R.string.app_create_account);
	        
	        // Each feature flag is true only when its string resource equals "true", ignoring
	        // case. Any other value sets it to false.
	        if(app_gartero.equalsIgnoreCase("true"))
	        {
	        	MasDef.CREATE_ACCOUNT_VIEW = true;
	        	Dlog.logE("MainAppUI", "******CREATE_ACCOUNT_VIEW - considering as Gartero");
	        }
	        else
	        {
	        	MasDef.CREATE_ACCOUNT_VIEW = false;
	        }
	        
	        String app_app_share = getResources().getString(R.string.app_app_share);
	        
	        if(app_app_share.equalsIgnoreCase("true"))
	        {
	        	MasDef.APP_SHARE_VIEW = true;
	        	Dlog.logE("MainAppUI", "******APP_SHARE_VIEW");
	        }
	        else
	        {
	        	MasDef.APP_SHARE_VIEW = false;
	        }
	        
	        String app_conference = getResources().getString(R.string.app_conference);
	        
	        if(app_conference.equalsIgnoreCase("true"))
	        {
	        	MasDef.APP_CONFERENCE = true;
	        	Dlog.logE("MainAppUI", "******APP_CONFERENCE");
	        }
	        else
	        {
	        	MasDef.APP_CONFERENCE = false;
	        }
	        
	        String app_pstn = getResources().getString(R.string.app_pstn);
	        
	        if(app_pstn.equalsIgnoreCase("true"))
	        {
	        	MasDef.ENABLE_PSTN_CALL = true;
	        	Dlog.logE("MainAppUI", "******ENABLE_PSTN_CALL");
	        }
	        else
	        {
	        	MasDef.ENABLE_PSTN_CALL = false;
	        }
	        
	        String workDir = getFilesDir().getAbsolutePath();
	        
	        // The work directory is registered before the hold tone is copied into its Tones
	        // subfolder.
	        MasDef.setWorkDir(workDir);
	        
	        AppUtils.copyFile(this, R.raw.musiconhold, "musiconhold.wav", workDir + "/" + "Tones");
	        
	    	if(mState == UISTATE.EXIT)
	    	{
	    		Dlog.log("MainAppUI", "onActivityResult -> Exit");
	    		runAppShutter();
	    		return;
	    	}
	        
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		    // The wake lock is only created here and is not acquired.
		    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	
		    AppStatusMgr.setMainAppUI(this);
		    
		    mAudioDeviceControl = new dAudioDeviceControl(MainAppUI.this);
		    
		    mTelephonyMgr.listen(mGsmPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		    
		    VideoCall.mConfigBytes = AppDeviceInfo.CONFIG_BYTES;
		    VideoCall.mConfigBytes = "";
		    // mConfigBytes is set to an empty string just above, so readUserSettings always runs.
		    if(VideoCall.mConfigBytes.length() < 1)
	    	{
		    	readUserSettings();
	    	}
	    
	    	constructL();
				
	    	doEcConfiguration();
	    	
	    	// 52: login activity
	    	startNextActivity(52, -1, AppConst.EMPTY_INTENT);
	    	
	    	setContentView(R.layout.main);//Blank View
     }
     catch(Exception e)
     {
    	 Dlog.log("MainAppUI", "onCreate Exp" + e);
    	 Dlog.error("MainAppUI", e);
    	 
    	 doFinish();
     }
   }

	private void setScreenType() 
	{
		int ret = 1;
			
		Display disp = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int w = disp.getWidth();
		@SuppressWarnings("deprecation")
		int h = disp.getHeight();
		int orientation = getOrientation(disp);
		// In landscape, the width is the long side, so the thresholds swap axes. For example,
		// 1280x800 in landscape sets the 600x1024 flag, while 854x480 in portrait (h=854, w=480)
		// sets the 480x800 flag. Anything smaller falls to 320x480.
		if(orientation == 2/* landscape*/)
		{
			if(w >= 1024 && h >= 600)
			{
				/*Tab mode*/
				AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024 = true;
			}
			else if(w >= 800 && h >= 480)
			{
				AppDeviceInfo.SCREEN_RES_IN_PORT_480x800 = true;
			}
			else
			{
				AppDeviceInfo.SCREEN_RES_IN_PORT_320x480 = true;
			}
		}
		else
		{
			if(h >= 1024 && w >= 600)
			{
				/*Tab mode*/
				AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024 = true;
			}
			else if(h >= 800 && w >= 480 )
			{
				AppDeviceInfo.SCREEN_RES_IN_PORT_480x800 = true;
			}
			else
			{
				AppDeviceInfo.SCREEN_RES_IN_PORT_320x480 = true;
			}	
		}
		Dlog.log("MainAppUI", "setScreenType" + " w:" + w + ", h:" +h + ", orientation(LS-2):" + orientation + ", ret:" + ret);
	}
	
	// Returns 1 for portrait, 2 for landscape
	public int getOrientation(Display display) 
	{    
		// A null display falls back to the window's default display.
		if(display == null)
		{
			display = getWindowManager().getDefaultDisplay();
		}
		
	    int newOrientation = display.getOrientation();
	    
	    Dlog.log("MainAppUI", "getOrientation" + " newOrientation:" + newOrientation);
	    
	    // Maps the display rotation. Rotation 1 counts as landscape and rotation 2 as portrait.
	    // Rotations 0 and 3 fall back to comparing sides, where a square display counts as
	    // portrait.
	    if(newOrientation == 1) 
	    {      
	    	newOrientation = 2;    
	    } 
	    else if (newOrientation == 2) 
	    {      
	    	newOrientation = 1;   
	    }
	    else if (display.getWidth() < display.getHeight()) 
	    {      
	    	newOrientation = 1;    
	    } 
	    else if (display.getWidth() == display.getHeight()) 
	    {      
	    	newOrientation = 1;    
	    } 
	    else 
	    {      
	    	newOrientation = 2;    
	    }
	    Dlog.log("MainAppUI", "getOrientation" + " newOrientation2:" + newOrientation);  
	    
	    return newOrientation;  
	}
     
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Dlog.log("MainAppUI", "onCreateOptionsMenu");
		
		menu.add(0, 1, 1, "Exit");

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Dlog.log("MainAppUI", "onOptionsItemSelected : " + item.getTitle());
		switch (item.getItemId())
		{
			// After doFinish, control falls through to default, which only breaks. False is
			// returned even for Exit.
			case 1: //Exit
			{
				doFinish();
			}
			default:
			break;
		}
		
		return false;
	}
	
	/**
	 * Only logs and forwards to the superclass.
	 */
	protected void onPause()
	{
		Dlog.log("MainAppUI", "onPause" +" mState" + mState.name());
		super.onPause();
	}
	
	protected void onStop()
	{
		Dlog.log("MainAppUI", "onStop" +" mState:" + mState.name());
		super.onStop();
	}
	
	@Override
	public void finish() {
		Dlog.log("MainAppUI", "finish" +" mState:" + mState.name());
		super.finish();
	}
	
	/**
	 * Sets EXIT before finishing so a child screen that returns later sees it in onActivityResult.
	 * This relies on mAudioDeviceControl and mNotificationManager having been assigned in
	 * onCreate.
	 */
	private void doFinish()
	{
		Dlog.log("MainAppUI", "doFinish - finish() is calling" +", mState:" + mState.name());
		mState = UISTATE.EXIT;
		
		mAudioDeviceControl.revertToUserSetttings(false);
		
		mHandler = null;
		
		mNotificationManager.cancelAll();
		
		mEngine = null;
						
		mEngineCB = null;
		mPref = null;
		mConfig = null;
		mAudioRecorder = null;
		mAudioPlayer = null;
		
		mWebServices = null;
		mDataModel = null;
		mMsgQ = null;
		
		mContactList = null;
		mAddWaitingList = null;
		mContactGroup = null;
		mPstn = null;
		mGroups = null;
		mCallObj = null;
		mAppShareObj = null;
		mDelayedPartyAccept = null;
		
		mRingTonePlayerCall = null;
		mRingTonePlayerForIm = null;

		finish();
	}

	@Override
    public void onDestroy()
    {
	    int pid = android.os.Process.myPid();
		
		Dlog.log("MainAppUI", "onDestroy("+mAppProcessId+")" + " - PID : " + pid + ", mState:" + mState.name());

        super.onDestroy();

        // Runs after super.onDestroy so the Activity teardown completes first. Killing the process
        // discards all static state, such as the MasDef flags and AppStatusMgr, so the next launch
        // starts from onCreate with fresh values.
        android.os.Process.killProcess(pid);
    }

	/**
	 * Super is not called, so the Activity's own Back handling is skipped, and false is returned
	 * for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isStop = false;
		
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			Dlog.log("MainAppUI", "onKeyDown - KEYCODE_BACK : Disabled here - It may crashed ");
		}
		
		return isStop;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try
		{
			// Checked first so that once doFinish has set EXIT, any screen that returns triggers
			// shutdown instead of opening another screen.
			if(mState == UISTATE.EXIT)
			{
				Dlog.log("MainAppUI", "onActivityResult -> Exit");
				runAppShutter();
				return;
			}
			
			// Returning from the contact list with request code 54 ends here, so nothing is
			// restarted after it.
			if(requestCode == 54)
			{
				Dlog.log("MainAppUI", "Nothing to start again!!!");
				return;
			}
			
			// Swaps a null result for the empty intent so the getStringExtra and getIntExtra calls
			// below have an object to read from.
			if(data == null)
			{
				data = AppConst.EMPTY_INTENT;
			}
			
			int startActId = -1;
			int endActId = -1;
			Intent startActIndent = AppConst.EMPTY_INTENT;
			
			switch (requestCode) 
	        {
		        case 52: // login
		        {
		            Dlog.log("MainAppUI", "onActivityResult : return from Login");
			        
		            // A non-OK result, or a USER_RESPONSE other than EXIT or SIGN_IN, leaves
		            // startActId at -1, so no screen is reopened.
		            if (resultCode == RESULT_OK) 
		            {
		            	String userResponse = MyUtils.getString(data.getStringExtra("USER_RESPONSE"), "");
		                
		            	if(userResponse.equals("EXIT"))
		            	{
		            		onPerformExit();
		            		break;
		            	}
		            	else if(userResponse.equals("SIGN_IN"))
		            	{
		                	// The credentials and the remember flag are stored before doWsLogin is
		                	// called.
		                	LoginController.setUsername(data.getStringExtra("USERNAME"), "MainAppUI onActivityResult");
		                	LoginController.setPassword(data.getStringExtra("PASSWORD"), "MainAppUI onActivityResult");
		                	LoginController.setRemPwdStatus(data.getBooleanExtra("REMEMBER", false));
		                	
		                	doWsLogin();
		            	}
		            }
		            
		            break;
		        }
		        case 53: // status window
		        {
		            Dlog.log("MainAppUI", "onActivityResult : return from Status Window");
		            
		            // Unblocked whatever the result code is, before the response is examined.
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            if (resultCode == RESULT_OK) 
		            {
		            	String userResponse = MyUtils.getString(data.getStringExtra("USER_RESPONSE"), "");
		            	
		            	int startActivityId = data.getIntExtra("ACTIVITY_FROM", -1);
		            		
		            	Dlog.log("MainAppUI", "startActivityId : " + startActivityId);
		            	
		            	switch(startActivityId)
		            	{
		                	case 53:
		                	{
		                		
		                		break;
		                	}
		                	case 52:
		                	case 54:
		                	{
		                		Dlog.log("MainAppUI", "Login - cancelled");
		                		
		                		// Only a login or contact-list origin with USER_CANCEL reopens the
		                		// login screen, and it also moves the state to SIGNOUT.
		                		if(userResponse.equals("USER_CANCEL"))
		                		{
		                			mState = UISTATE.SIGNOUT;
		                			startActId = 52;
		                		}
		                		break;
		                	}
		                	default:
		                	{
		                		Dlog.log("MainAppUI", "Unknown activity - to be handle.");
		                		
		                		break;
		                	}
		            	}
		            }
		            
		            if(startActId == -1)
		            {
		            	Dlog.log("MainAppUI", "Nothing to start again!!!");
		            }
		            
		            break;
		        }
		        
		        case 54: // contact list
		        {
		            Dlog.log("MainAppUI", "onActivityResult : return from Contact List");
		            
		            if(mState != UISTATE.IDLE)
		            {
		            	startActId = 54;
		            	startActIndent = data;
		            }
		            
		            break;
		        }
		        case 55: // manage contact
		        {
		            Dlog.log("MainAppUI", "onActivityResult : return from Manage Contact");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            // Returning from manage contact, IM, voice or video call, preferences or app
		            // share always reopens the contact list with the empty intent.
		            startActId = 54;
		            
		            break;
		        }
		        case 57: // IM
		        {
		            Dlog.log("MainAppUI", "return from IM");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = 54;
		            break;
		        }
		        case 58: // voice call
		        {
		            Dlog.log("MainAppUI", "return from call");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = 54;
		            break;
		        }
		        case 59: // preferences
		        {
		            Dlog.log("MainAppUI", "return from preferences");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = 54;
		            break;
		        }
		        case 60: // video call
		        {
		            Dlog.log("MainAppUI", "return from video call");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = 54;
		            break;
		        }
		        case 61: // proxy setting
		        {
		            Dlog.log("MainAppUI", "return from proxy setting");
					
		            // Proxy settings return to the login screen, and unlike the other returns they
		            // do not unblock the contact-list UI.
		            startActId = 52;
		            break;
		        }
		        case 62: // app share
		        {
		            Dlog.log("MainAppUI", "return from app share");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = 54;
		            break;
		        }
		        default:
		        {
		        	Dlog.log("MainAppUI", "ONACTIVITYRESULT - UNKNOWN ACTIVITY");
		            break;
		        }
	        }
			
			// endActId is never changed from -1 in this method, so startActId alone decides
			// whether startNextActivity runs.
			if((startActId == -1) && (endActId == -1))
			{
				Dlog.log("MainAppUI", "nothing to start next activity, both are -ve");
				return;
			}
			startNextActivity(startActId, endActId, startActIndent);
		}
		catch(Exception e)
		{
			// The exception is only logged, so no next activity is started.
			Dlog.log("MainAppUI", "onActivityResult Exp:" + e);
			Dlog.error("MainAppUI", e);
		}
	}
}
