/*
 * Runs the app's root activity. It starts the native engine, drives the web-service login and
 * contact editing, turns engine callbacks into call, video, app-share, IM and presence handling,
 * and opens the other screens through startNextActivity, using each screen id as the request code.
 * Web replies come back through onSuccess and onError, keyed by the tag string given to
 * executeWebService. Engine events arrive through callback, which filters them by sign-in state
 * before handleEngineEvent. mState decides which screens may open and which events are processed;
 * mCallObj and mAppShareObj track the one call and the one app-share session; mContactList and
 * mAddWaitingList hold the buddies and the edits the server has not yet confirmed. onCreate must
 * run constructL, which builds the engine through initAgain, before anything reads mEngine, and
 * each returning screen passes through onActivityResult, which picks the next one.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import com.gartero.MasDef;
import com.gartero.dAudio.GsmPhoneStateListener;
import com.gartero.dAudio.dAudioDeviceControl;
import com.gartero.dAudio.dAudioPlayer;
import com.gartero.dAudio.dAudioRecorder;
import com.gartero.dDesk.AppShareCB;
import com.gartero.dDesk.COLLAB_PARAMS;
import com.gartero.dEngine.EngineCB;
import com.gartero.dEngine.EngineCommon;
import com.gartero.dEngine.MasConfig;
import com.gartero.dEngine.SysDataConfig;
import com.gartero.dEngine.dEngine;
import com.gartero.dEngine.messg.EngineBuddyMessage;
import com.gartero.dEngine.messg.EnginePresenceMessage;
import com.gartero.dEngine.messg.UIAddPartyConfMessage;
import com.gartero.dEngine.messg.UICallMessage;
import com.gartero.dEngine.messg.UIHandoffMessage;
import com.gartero.dEngine.messg.UIHelperMessage;
import com.gartero.dEngine.messg.UIIMMessage;
import com.gartero.dEngine.messg.UIInitMessage;
import com.gartero.dEngine.messg.UIP2PMessage;
import com.gartero.dEngine.messg.UISipBuddyListMessage;
import com.gartero.dEngine.messg.UISipBuddyPresenceMessage;
import com.gartero.dEngine.messg.UISubscribeMessage;
import com.gartero.dEngine.messg.UISynchronizeMessage;
import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.messages.MessageConstants;
import com.gartero.dUtil.utils.Base64;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.dVideo.VIDEO_UI_PARAMS;
import com.gartero.dVideo.VideoCB;
import com.gartero.dVideo.VideoOutgoing;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServices;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.AppDeviceInfo;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.DialogBox;
import com.gartero.myapputils.DisplayTimer;
import com.gartero.myapputils.MyMediaPlayer;
import com.gartero.myapputils.MyUtils;
import com.gartero.myapputils.MyXmlUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler {
	private static final String TAG = "MainAppUI";
	/**
	 * Settings file name; readUserSettings and updateUserSetting write the same name inline
	 * instead of reading this constant.
	 */
	private static final String mFilename = "userData_java.cfg";
	/**
	 * Own process id, captured in onCreate. isBackgroundApp compares the running-process list
	 * against it; -1 means onCreate has not set it yet.
	 */
	private int mAppProcessId = -1;
	/**
	 * Registered in onCreate through TelephonyManager.listen, so it receives phone call-state
	 * changes for as long as the process lives.
	 */
	private GsmPhoneStateListener mGsmPhoneListener = new GsmPhoneStateListener();
	/**
	 * PSTN kind of the current call, kept statically: 0 for a normal SIP call, 1 for a PSTN audio
	 * call, 2 for a PSTN video call. doEcCallStart and CALL_STATUS_NEW set it. callIdle and
	 * appShareIdle reset it to 0. The alert text and the video-call web reports read it.
	 */
	public static int mPstnCallType;

	// Loads the native wrapper library before the call type is reset
	static {
		System.loadLibrary("AndroidWrapper");
		mPstnCallType = 0;
	}

	/**
	 * Created in onCreate. Speaker routing for ringing and calls goes through it, and doFinish
	 * reverts it to the user's own audio settings before the activity ends.
	 */
	public dAudioDeviceControl mAudioDeviceControl;
	
	/**
	 * Owner of the single reusable UIMessage. onSuccess, onError and refreshContactList fill that
	 * one object in place and hand it to send, so each use overwrites the previous contents.
	 */
	private UIMessageQ mMsgQ;
	private EngineCB mEngineCB;

	/**
	 * Preferences loaded from the engine config after login by doEcGetPreference, and replaced by
	 * doEcUpdatePreference when the user changes them.
	 */
	private PreferenceInfo mPref;

	/**
	 * Screen-dim wake lock. onCreate creates it before readUserSettings runs, because
	 * readUserSettings calls setBackLightOn, which needs it.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * The native engine. initAgain destroys it and makes a new one. MESSAGE_END during exit
	 * destroys it and leaves it null.
	 */
	private dEngine mEngine;
	private MasConfig mConfig;
	private Handler mHandler;
	/**
	 * Parsed web data: login parameters, groups, contacts and PSTN settings. clearDataModel
	 * empties it before each login or session-update reply is parsed.
	 */
	private DataModel mDataModel;
	private dAudioRecorder mAudioRecorder;
	private dAudioPlayer mAudioPlayer;
	/**
	 * Created lazily by executeWebService on its first call and reused for every later request.
	 */
	private WebServices mWebServices;
	
	/**
	 * Remember-password flag, passed to mEngine.Start in doEcStart.
	 */
	boolean mAutoLogin = false;
	/**
	 * Set by onPerformExit when a logout must happen first. MESSAGE_END then shuts the app down
	 * instead of returning to the login screen.
	 */
	private boolean mExiting = false;

	/**
	 * Two players. mRingTonePlayerCall loops the ringing tone for calls and app shares;
	 * mRingTonePlayerForIm is handed to IM code through getMyPlayerForIm.
	 */
	private MyMediaPlayer mRingTonePlayerForIm;
	private MyMediaPlayer mRingTonePlayerCall;

	/**
	 * Posts and cancels call, video and app-share notifications, each using the matching activity
	 * id as its notification id.
	 */
	public NotificationManager mNotificationManager;

	/**
	 * Buddies, address-book entries, entries from MESSAGE_SIP_BUDDY_LIST and request senders in
	 * state RR. Every lookup is a linear scan on SIPID or ABID, and the first match wins, so a
	 * duplicate id hides the later entries.
	 */
	public List<MYCONTACT> mContactList;
	/**
	 * PSTN dial-out data taken from the login reply. It stays null when ENABLE_PSTN_CALL is false.
	 * doEcCallStart with pstnCall true, and CALL_STATUS_NEW from an unknown caller, write the
	 * remote number and call type into it.
	 */
	public DataModel.PSTN mPstn;

	/**
	 * Screen-flow states. IDLE means signed out with login allowed. SIGNING_IN and SIGNING_OUT
	 * cover the web round trips. ACTIVE means signed in. SIGNOUT blocks every screen except login
	 * and every engine message except MESSAGE_END. EXIT makes startNextActivity and
	 * onActivityResult continue the shutdown.
	 */
	public enum UISTATE {
		IDLE, SIGNIN, ACTIVE, SIGNOUT, INIT,SIGNING_IN, SIGNING_OUT,
		EXIT
	};

	/**
	 * Starts as INIT; constructL moves it to IDLE.
	 */
	private UISTATE mState = UISTATE.INIT;
	/**
	 * Cleared on the first MESSAGE_WAIT of an outage, so onEngineLogout runs once per outage.
	 * doWsLogin sets it back to true.
	 */
	private boolean mNetworkAvaiable = true;
	/**
	 * True while the Checking Network Availability dialog is showing. It stops MESSAGE_WAIT from
	 * opening a second dialog and tells ENGINE_OK to dismiss this one.
	 */
	private boolean mNetworkWaitDialog = false;
	/**
	 * Set by onEngineLogout and cleared by initAgain.
	 */
	public boolean mEngineLogout = false;
	/**
	 * mCallObj is the one voice or video call; mAppShareObj is the one app-share session. Neither
	 * object is ever replaced: callIdle and appShareIdle reset them field by field, so references
	 * held elsewhere stay valid.
	 */
	public UICALLOBJ mCallObj, mAppShareObj;

	/**
	 * True for calls placed from this side. The video-call web reports send it as outgoing or
	 * incoming.
	 */
	public boolean mOutgoingCall;
	/**
	 * mGroups maps a group name to its GID. After doEcStart it is the very same map object as the
	 * login parameters' Groups.
	 */
	public Map<String, String> mContactGroup, mGroups;
	/**
	 * Starts with three entries and grows by three when mDelayedPartyPos reaches its length.
	 */
	private String mDelayedPartyAccept[] = new String[3];
	/**
	 * Index of the next free slot in mDelayedPartyAccept; callIdle resets it to 0.
	 */
	private int mDelayedPartyPos = 0;
	/**
	 * Set when HELP_ADDVIDEO answers with a video drop of its own. The CALL_VIDEO_DROPPED that
	 * follows then clears it and returns, so that drop is handled only once.
	 */
	private boolean mMyVideoDrop = false;
	/**
	 * mPresence is the published status. mPresence_prv keeps the earlier value while a call shows
	 * Busy, so CALL_STATUS_IDLE or a failed call start can restore it.
	 */
	private String mPresence = "", mPresence_prv = "";
	/**
	 * Screen starts deferred because the contact-list UI was blocked. The key is PA, then the
	 * start id, then the caller's key.
	 */
	private Map<String, PendingActivity> mPendingActvities;
	/**
	 * Request code of the last screen started. startNextActivity finishes that screen before it
	 * opens the next one.
	 */
	private int mPreActivityId = -1;
	/**
	 * Counts calls to startNextActivity for its log line only.
	 */
	int mTestCountS = 0;
	
	/**
	 * Preference values as numbers and the speaker name. doEcGetPreference reads each unset number
	 * as 0. The same numbers are written back into engine settings as decimal strings.
	 */
	public class PreferenceInfo {
		public int IMNotification;
		public int hideOfflineContacts;
		public int sweepOn;
		public String speaker;
	};

	/**
	 * One entry of mContactList or mAddWaitingList. State holds the relation with the buddy, such
	 * as Active, Pending, RR, Blocked or IAmBlocked; Presence holds the last reported status. A
	 * contact waiting to be added keeps a GUID in SIPID until the server reply supplies the real
	 * one.
	 */
	public class MYCONTACT {
		public String AID;
		public String ABID;
		public String GID;
		public String FName;
		public String LName;
		public String State;
		public String MPhone;
		public String HPhone;
		public String WPhone;
		public String OPhone;
		public String Fax;
		public String Email;
		public String Presence;
		public String SIPID;

		MYCONTACT() {
		}
	}

	/**
	 * A deferred call to startNextActivity. startPendingActivity replays it with the same start
	 * id, end id and intent.
	 */
	public class PendingActivity {
		int startActivityId;
		int endActivityId;
		Intent intent;

		public PendingActivity(int sAid, int eAId, Intent i) {
			startActivityId = sAid;
			endActivityId = eAId;
			intent = i;
		}
	}

	/**
	 * Edits sent to the server and not yet confirmed. Added contacts are keyed by a GUID in SIPID;
	 * updates are keyed by ABID. onSuccess moves or merges each one into mContactList, or drops it
	 * when the request fails.
	 */
	public List<MYCONTACT> mAddWaitingList;

	/**
	 * key holds the add-party key from MESSAGE_ADDPARTYCONF while CallId is still empty.
	 * gsmCallState is -1 unless a hold request recorded one. ConfParties lists conference invitees
	 * and is null outside conferences. ShareMode is 0, 1 or 2, and doEcAppShareSweep maps it to a
	 * share mode.
	 */
	public class UICALLOBJ {
		private String key;
		private UIACTIVITY Activity;
		private UICALLSTATE State;
		private String SIPID;
		private CallType type;
		public String CallId;
		private boolean Voice, MuteState, HoldState;
		private int ShareMode;
		private int gsmCallState;
		public String ConfParties[];
		private int pstnCallType;

	};

	/**
	 * ALERTED is an incoming invite not yet answered. INITIATED is an outgoing call waiting for
	 * the far side. ACTIVE is a connected call. NONE is the state after callIdle or a reject.
	 */
	private enum UICALLSTATE {
		NONE, ALERTED, ACTIVE, INITIATED
	};


    /**
     * Set when a call starts or arrives, and read to choose conference handling such as local
     * muting and tile building. callIdle sets it back to NO_CALL.
     */
    public  enum CallType{
		NO_CALL,
		/** In a voice call (one-to-one) */
        INCOMING_AUDIO,
        /** Not in call; an outgoing voice call is being initiated */
        OUTGOING_AUDIO,
		/** In a video only call (one-to-one) */
        INCOMING_VIDEO,
        /** Not in call; an outgoing video call is being initiated */
        OUTGOING_VIDEO,
		/** In an audio-only call (Multi-party) */
        INCOMING_AUDIO_CONF,
        /** Not in call; an outgoing audio-only call is being initiated */
        OUTGOING_AUDIO_CONF,
		/** In a video call (Multi-party) */
        INCOMING_VIDEO_CONF,
        /** Not in call; an outgoing video call is being initiated */
        OUTGOING_VIDEO_CONF;	
	}


	/**
	 * The kind of media a call object carries. It decides which screen id and which controller a
	 * call uses, and which notification callIdle cancels.
	 */
	private enum UIACTIVITY
	{
		NONE,
		CALL,
		VIDEO,
		APPSHARE,
		DESKTOPSHARE,
		FILETRANSFER
	}

    
    /**
     * The order of startup matters. Feature flags and the work dir are set before the engine
     * exists. The wake lock exists before readUserSettings uses it. The AppStatusMgr registration
     * and the call-state listener are in place before constructL creates the engine that sends
     * events. constructL runs before doEcConfiguration reads stored login settings from that
     * engine. Any exception ends the activity through doFinish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try
        {
        	// Kept so that isBackgroundApp can find this process in the running-process list.
        	mAppProcessId = android.os.Process.myPid();
        	
        	String appName = getResources().getString(R.string.app_name);
        	MasDef.setAppName(appName);
        	
        	// A local constant switches file logging in code; with false the block below never
        	// runs.
        	boolean WRITE_LOG_TO_FILE = false;
        	if(WRITE_LOG_TO_FILE)
        	{
        		String filename = MasDef.getAppName();
        		// Spaces become underscores in the log file name, so an app name of My App writes
        		// My_App.log.
        		filename = filename.replaceAll(" ", "_");
        		Dlog.createLogFile(filename+".log");
        		Dlog.writeLog(true, true, "MainAppUI");
        		Dlog.writeMinLog(true, true, "MainAppUI");
        	}
        	
        	Dlog.logE("MainAppUI", "Video Call Mode : " + VideoOutgoing.VIDEO_MODE.name());
        	Dlog.logE("MainAppUI", "AppShare.mEditMode : " + AppShare.mEditMode);
        	
	        Dlog.log("MainAppUI", "*********** START : Device Info ******************");
	        
	        // The subscriber, device and software ids are only logged here. The same manager later
	        // receives the call-state listener.
	        TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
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
	        
	        // Constructed for its effect only; the instance is not kept, and the MY_DEVICE log
	        // below reads a static field of the class.
	        new AppDeviceInfo();
	        setScreenType();
	
	        // Must be set before constructL runs, because callIdle and appShareIdle, reached
	        // through initAgain, cancel notifications through it.
	        mNotificationManager  = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	        
	        Dlog.logE("MainAppUI", "MY_DEVICE : " + AppDeviceInfo.MY_DEVICE.name());
	        Dlog.log("MainAppUI", "*********** END : Device Info ******************");
	        
	        // Each of the four flags below comes from a string resource. Only the text true, in
	        // any letter case, turns the feature on; a value such as yes or 1 leaves it off.
	        String app_gartero = getResources().getString(R.string.app_create_account);
	        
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
	        
	        // The app-private files directory. initAgain creates the engine on this path, and the
	        // hold tone is copied under its Tones folder.
	        String workDir = getFilesDir().getAbsolutePath();
	        
	        MasDef.setWorkDir(workDir);
	        
	        // Copies the raw hold-music resource to Tones/musiconhold.wav inside the work dir.
	        AppUtils.copyFile(this, R.raw.musiconhold, "musiconhold.wav", workDir + "/" + "Tones");
	        
	    	if(mState == UISTATE.EXIT)
	    	{
	    		Dlog.log("MainAppUI", "onActivityResult -> Exit");
	    		runAppShutter();
	    		return;
	    	}
	        
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		    // Screen-dim lock that setBackLightOn acquires and releases; the tag is only a label.
		    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	
		    // Registers this instance for static lookups such as getMyContactFromSipid and for
		    // other classes that reach it through AppStatusMgr.getMainAppUI.
		    AppStatusMgr.setMainAppUI(this);
		    
		    mAudioDeviceControl = new dAudioDeviceControl(MainAppUI.this);
		    
		    // LISTEN_CALL_STATE sends phone call-state changes to mGsmPhoneListener from now on.
		    mTelephonyMgr.listen(mGsmPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		    
		    VideoCall.mConfigBytes = AppDeviceInfo.CONFIG_BYTES;
		    VideoCall.mConfigBytes = "";
		    if(VideoCall.mConfigBytes.length() < 1)
	    	{
		    	// Reads stored config bytes from the settings file and switches the wake lock on.
		    	readUserSettings();
	    	}
	    
	    	// Builds the handler, the players, the call objects and the engine. doEcConfiguration,
	    	// which runs next, reads the stored login from that engine.
	    	constructL();
				
	    	doEcConfiguration();
	    	
	    	// 52: login activity
	    	startNextActivity(AppConst.A_LOGIN_ID, -1, AppConst.EMPTY_INTENT);
	    	
	    	// A blank layout; the visible screens are separate activities started for result.
	    	setContentView(R.layout.main);//Blank View
     }
     catch(Exception e)
     {
    	 Dlog.log("MainAppUI", "onCreate Exp" + e);
    	 Dlog.error("MainAppUI", e);
    	 
    	 // Finishing here leads to onDestroy, which kills the process.
    	 doFinish();
     }
   }


	/**
	 * Sets one of three AppDeviceInfo size flags from the default display, testing the long side
	 * against 1024 and 800 and the short side against 600 and 480. For example, 1280x800 in
	 * landscape passes w>=1024 and h>=600 and sets the 600x1024 flag. A portrait 480x854 screen
	 * passes h>=800 and w>=480 and sets the 480x800 flag. Anything smaller sets the 320x480 flag.
	 * This method only sets flags; it never clears them.
	 */
	private void setScreenType() 
	{
		int ret = 1;
			
		Display disp = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int w = disp.getWidth();
		@SuppressWarnings("deprecation")
		int h = disp.getHeight();
		// getOrientation returns 2 for landscape, so width is the long side in that branch and
		// height is the long side in the other.
		int orientation = getOrientation(disp);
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
		// Turns the display rotation into 1 for portrait or 2 for landscape, using the sides of
		// the display to settle rotations that do not match them.
		if(display == null)
		{
			display = getWindowManager().getDefaultDisplay();
		}
		
	    // This is the raw rotation index, 0 to 3; the checks below replace it with 1 or 2.
	    int newOrientation = display.getOrientation();
	    
	    Dlog.log("MainAppUI", "getOrientation" + " newOrientation:" + newOrientation);
	    
	    // Maps the display rotation. Rotation 1 counts as landscape and rotation 2 as portrait when
	    // the sides agree: the rotation is counted from the device's natural orientation, which is
	    // landscape on some tablets. Otherwise the sides decide, where a square display counts as
	    // portrait.
	    if(newOrientation == 1 && display.getWidth() > display.getHeight()) 
	    {      
	    	newOrientation = 2;    
	    } 
	    else if (newOrientation == 2 && display.getWidth() <= display.getHeight()) 
	    {      
	    	newOrientation = 1;   
	    }
	    else if (display.getWidth() < display.getHeight()) 
	    {      
	    	// Example: rotation 3 on a 480x800 display skips the first two checks and yields 1
	    	// here. Rotation 0 on an 800x480 display falls through to the last branch and yields
	    	// 2.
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

     
	/**
	 * Adds a single Exit item with id 1, which onOptionsItemSelected maps to doFinish.
	 */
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
		// Returns false for every item, Exit included.
		switch (item.getItemId())
		{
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
	 * Both lifecycle hooks only log the state and then call the superclass.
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

	
	/**
	 * Overridden only to log. doFinish ends by calling it.
	 */
	@Override
	public void finish() {
		Dlog.log("MainAppUI", "finish" +" mState:" + mState.name());
		super.finish();
	}

	
	/**
	 * Sets EXIT before finishing so a child screen that returns later sees it in onActivityResult.
	 * mAudioDeviceControl and mNotificationManager are still null when onCreate failed early.
	 */
	private void doFinish()
	{
		Dlog.log("MainAppUI", "doFinish - finish() is calling" +", mState:" + mState.name());
		mState = UISTATE.EXIT;
		
		if (mAudioDeviceControl != null)
			mAudioDeviceControl.revertToUserSetttings(false);
		
		// References are dropped here. startNextActivity, onActivityResult and onSuccess check for
		// EXIT first and then shut down or return instead of using them.
		mHandler = null;
		
		if (mNotificationManager != null)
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

		// finish leads to onDestroy, which ends the whole process.
		finish();
	}


	/**
	 * Kills its own process after the superclass cleanup, so every static field, including
	 * mPstnCallType and MasDef's flags, starts fresh on the next launch.
	 */
	@Override
    public void onDestroy()
    {
	    int pid = android.os.Process.myPid();
		
		Dlog.log("MainAppUI", "onDestroy("+mAppProcessId+")" + " - PID : " + pid + ", mState:" + mState.name());

        super.onDestroy();

        android.os.Process.killProcess(pid);
    }


	/**
	 * Returns false for every key and does not call the superclass; the back key only adds a log
	 * line.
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


	/**
	 * Routes a returning screen to the next one. requestCode is the screen id that
	 * startNextActivity gave to startActivityForResult; each case picks startActId, and most of
	 * them send the user back to the contact list. endActId stays -1 in every branch, so the final
	 * check only skips the call when no next screen was chosen.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try
		{
			// doFinish sets EXIT. A child screen that returns after that only continues the
			// shutdown.
			if(mState == UISTATE.EXIT)
			{
				Dlog.log("MainAppUI", "onActivityResult -> Exit");
				runAppShutter();
				return;
			}
			
			if(requestCode == AppConst.A_CONTACT_LIST_ID)
			{
				Dlog.log("MainAppUI", "Nothing to start again!!!");
				return;
			}
			
			// Screens may finish without result data. The empty intent makes the getStringExtra
			// calls below return null instead of throwing.
			if(data == null)
			{
				data = AppConst.EMPTY_INTENT;
			}
			
			int startActId = -1;
			int endActId = -1;
			Intent startActIndent = AppConst.EMPTY_INTENT;
			
			switch (requestCode) 
	        {
		        case AppConst.A_LOGIN_ID: // login
		        {
		            Dlog.log("MainAppUI", "onActivityResult : return from Login");
			        
		            // USER_RESPONSE EXIT quits through onPerformExit. SIGN_IN saves the entered
		            // user name, password and remember flag, then starts the web login. Any other
		            // result code or response opens nothing, because startActId stays -1.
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
		                	LoginController.setUsername(data.getStringExtra("USERNAME"), "MainAppUI onActivityResult");
		                	LoginController.setPassword(data.getStringExtra("PASSWORD"), "MainAppUI onActivityResult");
		                	LoginController.setRemPwdStatus(data.getBooleanExtra("REMEMBER", false));
		                	
		                	doWsLogin();
		            	}
		            }
		            
		            break;
		        }
		        case AppConst.A_STATUS_WINDOW_ID: // status window
		        {
		            Dlog.log("MainAppUI", "onActivityResult : return from Status Window");
		            
		            // Returning from the status window releases the contact-list block that
		            // startNextActivity set when the window opened.
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            if (resultCode == RESULT_OK) 
		            {
		            	String userResponse = MyUtils.getString(data.getStringExtra("USER_RESPONSE"), "");
		            	
		            	int startActivityId = data.getIntExtra("ACTIVITY_FROM", -1);
		            		
		            	Dlog.log("MainAppUI", "startActivityId : " + startActivityId);
		            	
		            	// ACTIVITY_FROM names the screen that opened the status window; doWsLogin
		            	// and doWsLogout put the login id there.
		            	switch(startActivityId)
		            	{
		                	case AppConst.A_STATUS_WINDOW_ID:
		                	{
		                		
		                		break;
		                	}
		                	case AppConst.A_LOGIN_ID:
		                	case AppConst.A_CONTACT_LIST_ID:
		                	{
		                		Dlog.log("MainAppUI", "Login - cancelled");
		                		
		                		// Only USER_CANCEL, from a status window opened by login or the
		                		// contact list, signs out and reopens login. SIGNOUT then keeps
		                		// every other screen closed and every engine message except
		                		// MESSAGE_END out of the way.
		                		if(userResponse.equals("USER_CANCEL"))
		                		{
		                			mState = UISTATE.SIGNOUT;
		                			startActId = AppConst.A_LOGIN_ID;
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
		        
		        case AppConst.A_CONTACT_LIST_ID: // contact list
		        {
		            Dlog.log("MainAppUI", "onActivityResult : return from Contact List");
		            
		            if(mState != UISTATE.IDLE)
		            {
		            	startActId = AppConst.A_CONTACT_LIST_ID;
		            	startActIndent = data;
		            }
		            
		            break;
		        }
		        case AppConst.A_MANAGE_CONTACT_ID: // manage contact
		        {
		            Dlog.log("MainAppUI", "onActivityResult : return from Manage Contact");
		            
		            // Screens started from the contact list release its UI block on return and
		            // reopen it. While the list is blocked, startNextActivity only queues a start
		            // for it.
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = AppConst.A_CONTACT_LIST_ID;
		            
		            break;
		        }
		        case AppConst.A_INSTANT_MESSAGE_ID: // IM
		        {
		            Dlog.log("MainAppUI", "return from IM");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = AppConst.A_CONTACT_LIST_ID;
		            break;
		        }
		        case AppConst.A_CALL_ID: // voice call
		        {
		            Dlog.log("MainAppUI", "return from call");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = AppConst.A_CONTACT_LIST_ID;
		            break;
		        }
		        case AppConst.A_PREFERENCES_ID: // preferences
		        {
		            Dlog.log("MainAppUI", "return from preferences");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = AppConst.A_CONTACT_LIST_ID;
		            break;
		        }
		        case AppConst.A_VIDEO_CALL_ID: // video call
		        {
		            Dlog.log("MainAppUI", "return from video call");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = AppConst.A_CONTACT_LIST_ID;
		            break;
		        }
		        case AppConst.A_PROXY_SETTING_ID: // proxy setting
		        {
		            // Proxy settings are opened from the login screen, so the flow goes back to
		            // login.
		            Dlog.log("MainAppUI", "return from proxy setting");
					
		            startActId = AppConst.A_LOGIN_ID;
		            break;
		        }
		        case AppConst.A_APP_SHARE_ID: // app share
		        {
		            Dlog.log("MainAppUI", "return from app share");
		            
		            AppStatusMgr.unblockCL_UI("MainAppUI onActivityResult");
		            
		            startActId = AppConst.A_CONTACT_LIST_ID;
		            break;
		        }
		        default:
		        {
		        	Dlog.log("MainAppUI", "ONACTIVITYRESULT - UNKNOWN ACTIVITY");
		            break;
		        }
	        }
			
			if((startActId == -1) && (endActId == -1))
			{
				Dlog.log("MainAppUI", "nothing to start next activity, both are -ve");
				return;
			}
			startNextActivity(startActId, endActId, startActIndent);
		}
		catch(Exception e)
		{
			Dlog.log("MainAppUI", "onActivityResult Exp:" + e);
			Dlog.error("MainAppUI", e);
		}
	}


	/**
	 * Loads config bytes from the settings file, taking the text between the configBytes tags, but
	 * only while VideoCall.mConfigBytes is still empty; then it turns the wake lock on. A missing
	 * or empty file leaves the bytes unchanged. Any error is logged and the method returns
	 * normally.
	 */
	public void readUserSettings()
	{
		Dlog.log("MainAppUI", "readUserSetting");
		try
		{
			// read Settings
			String userData = AppUtils.readSettings(this, "userData_java.cfg");
			if(userData != null && userData.length()>0)
			{				
				if (VideoCall.mConfigBytes.length() < 1) {
					VideoCall.mConfigBytes = StringUtil.ExtractBetween(userData, "<configBytes>", "</configBytes>");
				}
			}
			setBackLightOn(true);
			Dlog.log("MainAppUI", "readUserSettings mConfigBytes : "+VideoCall.mConfigBytes);
		}
		catch(Exception e)
		{
			Dlog.logE("MainAppUI", "updateUserSetting Exp:"+e);
			Dlog.error("MainAppUI", e);
		}
	}


	/**
	 * Saves VideoCall.mConfigBytes wrapped in USER_SETTINGS_JAVA and configBytes tags, and returns
	 * true once written. With empty bytes nothing is written and the result is false. For bytes
	 * abc the file holds <USER_SETTINGS_JAVA><configBytes>abc</configBytes></USER_SETTINGS_JAVA>;
	 * readUserSettings takes abc back from between the inner tags. A write error is logged and
	 * false is returned.
	 */
	public boolean updateUserSetting()
	{
		Dlog.log("MainAppUI", "updateUserSetting");
		boolean ok = false;
		try
		{
			String u_data = "";
			if (VideoCall.mConfigBytes.length() > 0) {
				u_data += ("<configBytes>" + VideoCall.mConfigBytes + "</configBytes>");
			}

			if (u_data.length() < 1) {
				ok = false;
			} else {
				u_data = "<USER_SETTINGS_JAVA>" + u_data + "</USER_SETTINGS_JAVA>";
				AppUtils.writeSettings(this, "userData_java.cfg", u_data);
				ok = true;
			}
		}
		catch(Exception e)
		{
			Dlog.logE("MainAppUI", "updateUserSetting Exp:"+e);
			Dlog.error("MainAppUI", e);	
		}
		return ok;
	}


	/**
	 * Brings the wake lock in line with on. Held and on: nothing changes. Held and off: the lock
	 * is released. Not held and on: it is acquired. Not held and off: nothing changes. If this
	 * runs before onCreate has created the lock, the resulting exception is caught and logged.
	 */
	public void setBackLightOn(boolean on)
	{
		try
		{
			Dlog.log("MainAppUI", "setBlackLight b4 enabled:"+on +", mWakeLock.isHeld:"+mWakeLock.isHeld());
			if(mWakeLock.isHeld() && on )
			{
				Dlog.log("MainAppUI", "setBlackLight not req");
			}
			else
			{	
				// In this branch a held lock always means on is false, so it is released; an
				// unheld lock is acquired only when on is true.
				if(mWakeLock.isHeld())
					mWakeLock.release();
				else if(on)
					mWakeLock.acquire();

				Dlog.log("MainAppUI", "setBlackLight mWakeLock.isHeld:"+mWakeLock.isHeld());
			}
		}
		catch(Exception e)
		{
			Dlog.logE("MainAppUI", "setBlackLightOn Exp:"+e);
			Dlog.error("MainAppUI", e);			
		}
	}


	/**
	 * Returns the application context, which outlives this activity.
	 */
	public Context getContext()
	{
		return this.getApplicationContext();
	}


	/**
	 * Handler on the main looper, created in constructL and null after doFinish.
	 */
	public Handler getHandler()
	{
		return mHandler;
	}


	/**
	 * Returns the ABID of the first contact whose SIPID equals sipid. The result is an empty
	 * string when sipid is blank, or when no contact matches: the null contact's ABID access
	 * throws and the catch leaves abid empty. A contact whose ABID is null yields the text null. A
	 * null sipid throws from trim, which sits outside the try.
	 */
	public static String getAbidFromSipid(String sipid)
	{
		String abid = "";
		if(sipid.trim().length() < 1)
		{
			Dlog.log("MainAppUI", "getAbidFromSipid : sipid is null");
		}
		else
		{
			try
			{
				MYCONTACT contact = MainAppUI.getMyContactFromSipid(sipid);
				abid = ""+contact.ABID;
			}
			catch(Exception e)
			{
				Dlog.log("MainAppUI", "getAbidFromSipid Exp : "+e);
			}
		}
		return abid;
	}


	/**
	 * Both static lookups go through the instance registered with AppStatusMgr in onCreate, so
	 * they need onCreate to have run.
	 */
	public static MYCONTACT getMyContactFromAbid(String abid) throws Exception
	{
		return AppStatusMgr.getMainAppUI().getMyContact(abid, true);
	}


	public static MYCONTACT getMyContactFromSipid(String sipid) throws Exception
	{
		return AppStatusMgr.getMainAppUI().getMyContact(sipid, false);
	}

	/**
	 * Scans mContactList in order, comparing SIPID, or ABID when abid is true, by exact
	 * case-sensitive match. Entries whose compared id is null are skipped and the first match is
	 * returned. A blank id, no match or an exception during the scan all give null.
	 */
	private MYCONTACT getMyContact(String id, boolean abid) 
	{
		MYCONTACT contact = null;
		if(id.trim().length() < 1)
		{
			contact = null;
		}
		else
		{
			try
			{
				if(!abid)
				{
					for (int iter=0; iter < AppStatusMgr.getMainAppUI().mContactList.size(); iter++)
					{
						contact = mContactList.get(iter);
						if (contact.SIPID != null && contact.SIPID.compareTo(id) == 0)
							return contact;
					}					
				}
				else
				{
					for (int iter=0; iter < AppStatusMgr.getMainAppUI().mContactList.size(); iter++)
					{
						contact = AppStatusMgr.getMainAppUI().mContactList.get(iter);					
						if (contact.ABID != null && contact.ABID.compareTo(id) == 0)
							return contact;
					}
				}
			}
			catch (Exception e)
			{
				Dlog.error("MainAppUI", e);
			}	
			Dlog.log("MainAppUI", "getMyContact_NEW returning null");
			contact = null;
		}
		return contact;
	}

	/**
	 * Builds the objects every later step shares, then calls initAgain. The call objects must
	 * exist before initAgain, because its callIdle and appShareIdle write their fields. mState
	 * becomes IDLE so that the login screen may open. An exception is logged and the remaining
	 * steps are skipped.
	 */
	private void constructL() 
	{
		Dlog.log("MainAppUI", "constructL()(): Entry.");
		try
		{
			// Created on the main thread, so runnables posted to mHandler run there.
			mHandler = new Handler();
			mRingTonePlayerCall = new MyMediaPlayer(this);
			mRingTonePlayerForIm = new MyMediaPlayer(this);
			mPendingActvities = new HashMap<String, PendingActivity>();

			mEngine = null;	
			mState = UISTATE.IDLE;
			mWebServices 			= null;
			mDataModel 	= new DataModel();
			mMsgQ 				= new UIMessageQ(this);			
			mPref = new PreferenceInfo();
			mPref.hideOfflineContacts = 0;

			mContactList = new LinkedList<MYCONTACT>();
			mAddWaitingList = new LinkedList<MYCONTACT>();
			mGroups = new HashMap<String, String>();

			mAutoLogin = false;
			mExiting = false;
			mPresence = "Online";

			// Both call objects start in the empty shape that callIdle and appShareIdle restore
			// later.
			mCallObj = new UICALLOBJ();
			mCallObj.CallId = "";
			mCallObj.SIPID = "";
			mCallObj.Activity = UIACTIVITY.NONE;
			mCallObj.State = UICALLSTATE.NONE;
			mCallObj.Voice = false;
			mCallObj.ShareMode = 0;
			mCallObj.MuteState = false;
			mCallObj.HoldState = false;
			mCallObj.key = "";
			mCallObj.gsmCallState = -1;
			mCallObj.pstnCallType = 0;

			mAppShareObj = new UICALLOBJ();
			mAppShareObj.CallId = "";
			mAppShareObj.SIPID = "";
			mAppShareObj.Activity = UIACTIVITY.NONE;
			mAppShareObj.State = UICALLSTATE.NONE;
			mAppShareObj.Voice = false;
			mAppShareObj.ShareMode = 0;
			mAppShareObj.MuteState = false;
			mAppShareObj.key = "";
			mAppShareObj.gsmCallState = -1;
			mAppShareObj.pstnCallType = 0;
			initAgain();
		} 
		catch (Exception e) {
			Dlog.log("MainAppUI", "ConstructL Exp: " + e);
			Dlog.error("MainAppUI", e);
		}
		Dlog.log("MainAppUI", "ConstructL: Exit, this: ");
	}


	/**
	 * Replaces the engine with a new one. It destroys any old engine, clears sessions, alerts,
	 * both call objects and the data model, then creates a dEngine on the work dir and initializes
	 * it with a new EngineCB. The audio recorder and player, the video and app-share callbacks,
	 * and the base URL and version in MasDef are set up only when Init succeeds. A failed Init
	 * leaves mEngine set without them.
	 */
	private void initAgain() 
	{
		Dlog.log("MainAppUI", "initAgain: Entry. mEngine: ");
		try
		{
			if (mEngine != null) 
			{
				Dlog.log("MainAppUI", "initAgain going to call mEngine.Destructor()");
				mEngine.Destructor();
				Dlog.log("MainAppUI", "initAgain back from mEngine.Destructor()");
				mEngine = null;
			}

			// Sessions and queued alerts belong to the engine being replaced, so they go with it.
			AppStatusMgr.removeAll();
			AlertBox.removeAll();
			callIdle();
			appShareIdle();

			clearDataModel();		
			mEngineLogout = false;	

			Dlog.log("MainAppUI", "initAgain Engine object creating...");
			mEngine = new dEngine(MasDef.getWorkDir()); 
			mEngineCB = new EngineCB(this);

			if (mEngine.Init(mEngineCB)) 
			{
				Dlog.log("MainAppUI", "initAgain : mEngine.Init(mEngineCB) completed...");
				mAudioRecorder = new dAudioRecorder();
				mAudioPlayer = new dAudioPlayer();
				VideoCB videoCB	= VideoCallController.getVideoCB();
				AppShareCB appCB 	= ASController.getAppShareCB();
				mEngine.SetInterfaceObjects(mAudioRecorder, mAudioPlayer, videoCB
						, appCB);

				String baseUrl 	=  mEngine.GetURL();
				String version	= mEngine.GetVersion();
				Dlog.log("MainAppUI", "initAgain : val from engine baseUrl="+baseUrl+", version="+version);

				// executeWebService builds its client from this URL only on its first call, and
				// doWsLogin sends this version.
				MasDef.setBaseURL(baseUrl);
				MasDef.setVersion(version);				
			}
			else
			{
				Dlog.log("MainAppUI", "initAgain : mEngine.Init(mEngineCB) unable to complete...");
			}
		}
		catch(Exception e)
		{
			Dlog.log("MainAppUI", "initAgain Exp: "+e);
			Dlog.error("MainAppUI", e);
		}
	}


	/**
	 * Exits at once when signed out. Otherwise it logs out first and leaves the shutdown to
	 * MESSAGE_END, which sees mExiting set.
	 */
	public void onPerformExit()
	{
		Dlog.log("MainAppUI", "onPerformExit mState:"+mState.name());
		if (mState == UISTATE.IDLE)
		{
			runAppShutter();
		}
		else
		{			
			mExiting = true;
			doWsLogout();
		}
	}


	/**
	 * Copies the stored login name and password into LoginController. Remember-password and
	 * auto-login both become true only when a non-blank password was stored, so a saved name with
	 * an empty password leaves both off. Null or blank values become empty strings. A failure,
	 * such as the engine having no config, is only logged.
	 */
	private void doEcConfiguration()
	{
		Dlog.log("MainAppUI", "doEcConfiguration");
		try
		{
			String uname, pwd;
			{
				// Retrieve the stored login settings
				uname = mEngine.Configuration().SysSettings().Login;
				pwd = mEngine.Configuration().SysSettings().Password;
			}	

			if(uname ==  null || uname.trim().length() < 1)
				uname = "";

			if(pwd ==  null || pwd.trim().length() < 1)
				pwd = "";

			boolean isPwd = false;
			if(pwd.length() > 0)					
				isPwd = true;

			LoginController.setUsername( uname ,"checkPreConfigInfo");
			LoginController.setPassword( pwd ,"checkPreConfigInfo");
			LoginController.setRemPwdStatus(isPwd);
			LoginController.setAutoLogin(isPwd);			
		}
		catch(Exception e)
		{
			Dlog.log("MainAppUI", "There is no pre-configu data Exp:"+e);			
		}
	}


	/**
	 * Writes the login into both the SIP and the system settings of a fresh native config, applies
	 * it with Update and persists it with Save. doWsLogin passes an empty password when remember
	 * is off, which overwrites any password stored earlier. Errors are only logged.
	 */
	public void doEcUpdate(String login, String pwd)
	{
		try
		{
			mConfig = mEngine.ConfigurationFromNative();
			MasConfig.SIP_SETTINGS Sip = mConfig.SipSettings();
			Sip.Username = login;
			Sip.Password = pwd;
			MasConfig.SYS_SETTINGS sysSettings = mConfig.SysSettings();
			sysSettings.Login = login;
			sysSettings.Password = pwd;
			mConfig.Update(mEngine, mConfig);
			mConfig.Save(mEngine);
		}
		catch(Exception e)
		{
			Dlog.log("MainAppUI", "updateUsernamePassword Exp:"+e);			
		}
	}


	/**
	 * Handles UI messages synchronously, on the thread that called send. UI_MSG_BEGIN shows login
	 * with ERROR_MSG. UI_MSG_LOGIN_DONE starts the engine with the login data.
	 * UI_REFRESH_CONTACTLIST drops any queued contact-list start and opens the list now.
	 * UI_PENDING_UPDATE replays the pending start stored under ACTIVITY_ID.
	 */
	@Override
	public void onMessage( UIMessageQ.UIMessage msg) 
	{
		Dlog.log("MainAppUI", "onMessage type:" + msg.type.toString());
		switch (msg.type) 
		{
		case UI_MSG_BEGIN :
		{
			String err = MyUtils.getString( msg.param.getString("ERROR_MSG") , "");
			LoginController.setErrorMessage( err );
			startNextActivity(AppConst.A_LOGIN_ID, AppConst.A_STATUS_WINDOW_ID, AppConst.EMPTY_INTENT);
			break;
		}
		case UI_MSG_LOGIN_DONE:
			doEcStart();
			break;

		case UI_REFRESH_CONTACTLIST:
		{
			// Removing first keeps at most one queued entry. If the list is still blocked,
			// startNextActivity queues the new start again.
			removePendingActivity("" + AppConst.A_CONTACT_LIST_ID, "" + AppConst.A_CONTACT_LIST_ID);
			startNextActivity(AppConst.A_CONTACT_LIST_ID, -1, AppConst.EMPTY_INTENT);
			break;
		}

		case UI_PENDING_UPDATE:
		{
			String key = msg.param.getString("ACTIVITY_ID");
			Dlog.log("MainAppUI", "onMessage UI_PENDING_UPDATE key:"+key);
			if (key != null)
			{
				// The key and the start id are the same string here, matching how
				// startNextActivity queues the contact list; for an id of 7 the map key would be
				// PA77.
				PendingActivity pAct = getPendingActivity(key, key);
				startPendingActivity(pAct, key);
			}
			break;
		}
		default:
			break;
		}
	}


	/**
	 * Dispatches synchronously on the caller's thread. msg is usually the queue's shared message,
	 * so a later send overwrites it.
	 */
	public void send(UIMessageQ.UIMessage msg) 
	{
		onMessage(msg);
	}


	//ws
	private void executeWebService(String tag, String url, Map<String, String>  fieldsMap)
	{
		// tag comes back as the id in onSuccess and as the first word of onError's text, so it
		// carries the request kind and often the item, as in deleteContact followed by an id. url
		// names the service. The WebServices client is created only once, with the base URL known
		// at that moment.
		Dlog.log("MainAppUI", "executeWebService id:" + tag +", command:" + url);
		if (mWebServices == null)
		{
			mWebServices = new WebServices(this);
			mWebServices.init(MasDef.getBaseUrl());
		}
		mWebServices.execute(tag, url, fieldsMap);
	}


	/**
	 * Sends RegisterFromDevice and returns an empty string once the request is queued, or a
	 * message for the user if building it throws. The server's answer arrives later in onSuccess
	 * or onError under the same tag.
	 */
	public String  doWsRegister(											
			String id, 
			String pwd,
			String fname,
			String lname,
			String email,
			int wormac) {
		try {
			String meid = AppUtils.getMyImeiNo(this);
			String secret_salt = "SECRET_SALT_PLACEHOLDER";
			String password_salt = "PASSWORD_SALT_PLACEHOLDER";
			// The password is reversed before hashing, so abc1 enters the digest as 1cba.
			String pwd_reverse = new StringBuffer(pwd).reverse().toString();
			String device_type = "Android";
			// secret is the Base64 of an MD5 digest over the device id, a salt, the login id, a
			// second salt and the reversed password, joined in that order.
			String secret = Base64.base64_encode(StringUtil.md5Function(meid + secret_salt + id + password_salt
					+ pwd_reverse));

			Map<String, String> map = new HashMap<String, String>();
			
			map.put("loginId", id);
			map.put("password", pwd);
			map.put("email", email);
			map.put("fname", fname);
			map.put("lname", lname);
			map.put("device", device_type);
			map.put("meid", meid);
			map.put("winormac", "" + wormac);
			map.put("secret", "" + secret); 

			String service = "RegisterFromDevice";
			

			executeWebService(service, service, map);

		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsRegister Exp:" + e);
			Dlog.error("MainAppUI", e);
			return "Unable to register at this time. Try again later.";
		}
		return "";
	}


	/**
	 * Starts sign-in. It sets SIGNING_IN, resets the network flags, opens the status window with
	 * Signing In, saves the credentials into the data model and the engine config, then calls the
	 * login service. The reply reaches onSuccess or onError with tag login.
	 */
	private void doWsLogin()
	{
		Dlog.log("MainAppUI", "doWsLogin mState:"+mState.name());
		mState = UISTATE.SIGNING_IN;
		mNetworkAvaiable = true;
		mNetworkWaitDialog = false;		
		Intent msg = new Intent();
		msg.putExtra("S_W_MSG", "      Signing In...  ");
		// ACTIVITY_FROM lets onActivityResult tell that a cancel came from sign-in.
		msg.putExtra("ACTIVITY_FROM", AppConst.A_LOGIN_ID);
		startNextActivity(AppConst.A_STATUS_WINDOW_ID, -1, msg);

		mDataModel.mLoginParams.Login 	= LoginController.getUsername();
		mDataModel.mLoginParams.Pwd	    = LoginController.getPassword();
		// The real password is stored only with remember-password on; otherwise an empty string is
		// stored.
		doEcUpdate(LoginController.getUsername(), LoginController.getRemPwdStatus() ? LoginController.getPassword() : "");

		Map<String, String>  map = new HashMap<String, String> ();
		map.put("login", mDataModel.mLoginParams.Login);
		map.put("pwd", mDataModel.mLoginParams.Pwd);
		String version = MasDef.getVersion();
		String device_type = "android";
		String imei = AppUtils.getMyImeiNo(this);
		// A blank IMEI is replaced with the fixed value 1000 before it is sent.
		if(imei.trim().length() < 1)
			imei="1000";
		map.put("version", version);
		map.put("device", device_type);
		map.put("meid", imei);

		String service = "login";
		executeWebService(service, service, map);		
	}

	
	

	/**
	 * Queues an addContact request and parks a copy of the contact in mAddWaitingList. The result
	 * is an empty string on success, a message for a duplicate, or Error!!! when anything throws.
	 * The waiting copy keeps a GUID in SIPID, the same GUID that ends the web tag, so onSuccess
	 * can find it and swap in the server's SIPID and ABID.
	 */
	public String doWsAddContact(String id, String fname, String lname, String hphone,
			String wphone, String mphone, String ophone, String fax, String email, String groupName, boolean isQuickAdd) {
		String error_msg;
		
		try {
			Dlog.log("MainAppUI", "doWsAddContact id:" + id + ", fname:" + fname + ", lname:" + lname);

			// Duplicate checks run only for a non-blank id, matching SIPID exactly in both the
			// live list and the waiting list; a blank id skips them.
			if (id.trim().length() > 0) {
				int iter = 0;
				MYCONTACT myContact;
				for (iter = 0; iter < mContactList.size(); iter++) {
					myContact = mContactList.get(iter);
					if (myContact.SIPID.compareTo(id) == 0) {
						return "This contact already exists.";
					}
				}
				
				for (iter = 0; iter < mAddWaitingList.size(); iter++) {
					myContact = mAddWaitingList.get(iter);
					if (myContact.SIPID.compareTo(id) == 0) {
						return "This contact already in waiting list";
					}
				}					
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("SipPhone", id);
			post_fields.put("FirstName", fname);
			post_fields.put("LastName", lname);
			post_fields.put("HomePhone", hphone);
			post_fields.put("WorkPhone", wphone);
			post_fields.put("MobilePhone", mphone);
			post_fields.put("OtherPhone", ophone);
			post_fields.put("Fax", fax);
			post_fields.put("Email", email);
			
			// A null or blank group name falls back to Other. The GID is looked up by name in the
			// login groups, so a name not in that map sends a null GID.
			if (groupName == null || groupName.trim().length() < 1) {
				groupName = "Other";
			}
			post_fields.put("GID", mDataModel.mLoginParams.Groups.get(groupName));	
			
			String guid = StringUtil.Guid();
			String wsid = "addContact " + guid;
			// addContactBySearch still starts with addContact, so onSuccess handles both tags in
			// the same branch.
			if (isQuickAdd) {
				wsid = "addContactBySearch " + guid; 
			}
			executeWebService(wsid, "addContact", post_fields);
			
			MYCONTACT contact = new MYCONTACT();
			contact.SIPID = guid;
			contact.FName = fname;
			contact.LName = lname;
			contact.HPhone = hphone;
			contact.WPhone = wphone;
			contact.MPhone = mphone;
			contact.OPhone = ophone;
			contact.Fax = fax;
			contact.Email = email;
			contact.GID = mDataModel.mLoginParams.Groups.get(groupName);
			
			mAddWaitingList.add(contact);
			
			error_msg = "";
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsAddContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}



	/**
	 * Finds the contact to delete and queues deleteContact with its ABID. An id without spaces is
	 * matched against SIPID. An id with a space is an address-book entry whose ABID is the text
	 * before the first space, so 42 Home matches ABID 42. The whole trimmed id goes into the tag,
	 * so onSuccess can repeat the same test.
	 */
	public String doWsDeleteContact(String id) {
		String error_msg = "";

		try {
			Dlog.log("MainAppUI", "doWsDeleteContact id:" + id);
			if (id == null || id.trim().length() < 1) {
				error_msg = "User-Id can't be null value";
				return error_msg;
			}
			
			id = id.trim();
			int iter = 0;
			
			MYCONTACT myContact = null;
			if (!id.contains(" ")) {
				for (iter = 0; iter < mContactList.size(); iter++) {
					myContact = mContactList.get(iter);
					if (myContact.SIPID.compareTo(id) == 0) {
						break;
					}
				}
			} else {
				String abid = StringUtil.TillDelimiter(id, " ");
				Dlog.log("MainAppUI", "deleteContact - AddressBook abid:" + abid + ".");
				for (iter = 0; iter < mContactList.size(); iter++) {
					myContact = mContactList.get(iter);
					if (myContact.ABID.compareTo(abid) == 0) {
						break;
					}
				}					
			}
			
			// The loop ran to the end without a break, so nothing matched; an empty list also ends
			// here, with iter at 0.
			if (iter == mContactList.size()) {
				error_msg = "Unable to find the User-Id - " + id;
				return error_msg;
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			String wsid = "deleteContact " + id;
			
			post_fields.put("abid", myContact.ABID);
			executeWebService(wsid, "deleteContact", post_fields);
			
			error_msg = "";
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsDeleteContact Exp : " + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}



	/**
	 * Queues updateContact for the contact whose ABID is id, keeping its SIPID, and parks the new
	 * field values in mAddWaitingList under that ABID for onSuccess to copy over. A second edit of
	 * the same contact is refused until the first is answered. The group defaults to Other as in
	 * doWsAddContact.
	 */
	public String doWsUpdateContact(String id, String fname, String lname, String hphone,
			String wphone, String mphone, String ophone, String fax, String email, String groupName) {
		String error_msg;
		
		try {
			Dlog.log("MainAppUI", "doWsUpdateContact id:" + id + ", fname:" + fname + ", lname:" + lname);

			int iterw = 0;
			MYCONTACT myContact;
			for (iterw = 0; iterw < mAddWaitingList.size(); iterw++) {
				myContact = mAddWaitingList.get(iterw);
				if (id.equals(myContact.ABID)) {
					return "Already in waiting list";
				}
			}
				
			int iter = 0;
			
			myContact = null;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.ABID.compareTo(id) == 0) {
					break;
				}
			}
			
			if (iter == mContactList.size()) {
				error_msg = "Unable to find the User-Id - " + id;
				return error_msg;
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			String wsid = "updateContact " + id;
			
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("abid", id);
			post_fields.put("SipPhone", myContact.SIPID);
			post_fields.put("FirstName", fname);
			post_fields.put("LastName", lname);
			post_fields.put("HomePhone", hphone);
			post_fields.put("WorkPhone", wphone);
			post_fields.put("MobilePhone", mphone);
			post_fields.put("OtherPhone", ophone);
			post_fields.put("Fax", fax);
			post_fields.put("Email", email);
			if (groupName == null || groupName.trim().length() < 1) {
				groupName = "Other";
			}
			post_fields.put("GID", mDataModel.mLoginParams.Groups.get(groupName));
			
			executeWebService(wsid, "updateContact", post_fields);
			
			MYCONTACT contact = new MYCONTACT();
			contact.ABID = id;
			contact.SIPID = myContact.SIPID;
			contact.FName = fname;
			contact.LName = lname;
			contact.HPhone = hphone;
			contact.WPhone = wphone;
			contact.MPhone = mphone;
			contact.OPhone = ophone;
			contact.Fax = fax;
			contact.Email = email;
			contact.GID = mDataModel.mLoginParams.Groups.get(groupName);
			
			mAddWaitingList.add(contact);
			error_msg = "";
		} catch (Exception e) {
			Dlog.logE("MainAppUI", "doWsUpdateContact Exp:" + e);
			Dlog.error("MainAppUI", e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}

	
	
	/**
	 * Rejects a buddy request from sipid. Only a contact in state RR, or with no state, may be
	 * rejected. The request uses the authorizeContact service with action Rejected, while the
	 * rejectContact tag sends the reply to its own branch of onSuccess.
	 */
	public String doWsRejectContact(String sipid) {
		String error_msg;
		
		try {
			MYCONTACT myContact = null;
			
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.SIPID.compareTo(sipid) == 0) {
					break;
				}
			}
			if (iter == mContactList.size()) {
				error_msg = "Unable to find the User-Id - " + sipid;
				return error_msg;
			}
			
			if (myContact.State != null && myContact.State.compareTo("RR") != 0) {
				Dlog.log("MainAppUI", "myContact.State != RR,  it's-" + myContact.State);
				error_msg = "Unable to reject this contact - " + sipid;
				return error_msg;
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			String wsid = "rejectContact " + sipid;
			
			post_fields.put("requestedLoginID", mDataModel.mLoginParams.Login);
			post_fields.put("requestorLoginID", sipid);
			post_fields.put("action", "Rejected");
			executeWebService(wsid, "authorizeContact", post_fields);
			
			error_msg = "";
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsRejectContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}

	
	
	/**
	 * Same checks and service as doWsRejectContact, with action Accepted. The authorizeContact tag
	 * leads onSuccess to tell the engine and mark the contact Active.
	 */
	public String doWsAuthorizeContact(String sipid) {
		String error_msg;
		
		try {
			MYCONTACT myContact = null;
			
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.SIPID.compareTo(sipid) == 0) {
					break;
				}
			}
			if (iter == mContactList.size()) {
				error_msg = "Unable to find this contact - " + sipid;
				return error_msg;
			}
			
			if (myContact.State != null && myContact.State.compareTo("RR") != 0) {
				Dlog.log("MainAppUI", "myContact.State != RR,  it's-" + myContact.State);
				error_msg = "Unable to accept this contact - " + sipid;
				return error_msg;
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			String wsid = "authorizeContact " + sipid;
			
			post_fields.put("requestedLoginID", mDataModel.mLoginParams.Login);
			post_fields.put("requestorLoginID", sipid);
			post_fields.put("action", "Accepted");
			executeWebService(wsid, "authorizeContact", post_fields);
			
			error_msg = "";
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsAuthorizeContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}

	
	
	/**
	 * Allowed only from state Active or IAmBlocked; any other or null state returns an error
	 * without a request. The list changes only when onSuccess confirms the block.
	 */
	public String doWsBlockContact(String sipid) {
		String error_msg;
		
		try {
			MYCONTACT myContact = null;
			
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.SIPID.compareTo(sipid) == 0) {
					break;
				}
			}
			if (iter == mContactList.size()) {
				error_msg = "Unable to find this contact - " + sipid;
				return error_msg;
			}
			
			if (myContact.State != null && 
				(myContact.State.compareTo("IAmBlocked") == 0 || myContact.State.compareTo("Active") == 0)) {
				Map<String, String> post_fields = new HashMap<String, String>();
				
				String wsid = "blockContact " + sipid;
				
				post_fields.put("abid", myContact.ABID);
				post_fields.put("state", "Blocked");	
				executeWebService(wsid, "blockUnblockContact", post_fields);
				
				error_msg = "";
			} else {
				Dlog.log("MainAppUI", "myContact.State != Active,  it's-" + myContact.State);
				error_msg = "Unable to block this contact - " + sipid;
				return error_msg;
			}
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsBlockContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}

	
	
	/**
	 * Allowed only from Blocked or IAmBlocked; sends state Active. On success onSuccess marks the
	 * contact Active and Offline and tells the engine.
	 */
	public String doWsUnblockContact(String sipid) {
		String error_msg;
		
		try {
			MYCONTACT myContact = null;
			
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.SIPID.compareTo(sipid) == 0) {
					break;
				}
			}
			if (iter == mContactList.size()) {
				error_msg = "Unable to find this contact - " + sipid;
				return error_msg;
			}
			
			if (myContact.State != null &&
				(myContact.State.compareTo("IAmBlocked") == 0 || myContact.State.compareTo("Blocked") == 0)) {
				Map<String, String> post_fields = new HashMap<String, String>();
				
				String wsid = "unblockContact " + sipid;
				
				post_fields.put("abid", myContact.ABID);
				post_fields.put("state", "Active");	
				executeWebService(wsid, "blockUnblockContact", post_fields);
				
				error_msg = "";
			} else {
				Dlog.log("MainAppUI", "myContact.State != Blocked,  it's-" + myContact.State);
				error_msg = "Unable to unblock this contact - " + sipid;
				return error_msg;
			}
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsUnblockContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}


	
	/**
	 * Queues addgroup for a non-blank name. The new name and GID reach mGroups only from the
	 * reply. A null name throws inside the try and gives Error!!!.
	 */
	public String doWsAddGroup(String groupName) {
		String error_msg;
		try {
			if (groupName.trim().length() < 1) {
				error_msg = "Groupname is null";
				return error_msg;
			}
			Map<String, String> post_fields = new HashMap<String, String>();
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("name", groupName);
			executeWebService("addgroup", "addgroup", post_fields);
			error_msg = "";

		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsAddGroup Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}


	
	/**
	 * Refuses unknown names, and any group that still holds a contact, checked by GID over
	 * mContactList. Otherwise it queues deletegroup with the GID; mGroups changes only when the
	 * reply arrives.
	 */
	public String doWsDeleteGroup(String groupName) {
		String error_msg;
		try {
			if (groupName.trim().length() < 1 || !mGroups.containsKey(groupName)) {
				MyUtils.showMapContent(mGroups);
				error_msg = "Unable to find this groupname - " + groupName;
				return error_msg;
			}

			String gid = mGroups.get(groupName);
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				MYCONTACT myContact = mContactList.get(iter);
				if (myContact.GID != null) {
					if (myContact.GID.compareTo(gid) == 0) {
						error_msg = "The group containing contacts cannot be deleted";
						return error_msg;
					}
				}
			}

			Map<String, String> post_fields = new HashMap<String, String>();
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("gid", gid);
			executeWebService("deletegroup", "deletegroup", post_fields);
			error_msg = "";

		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsDeleteGroup Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}


	
	/**
	 * Needs both names non-blank and the old name present in mGroups. The map changes only when
	 * the reply arrives, where the old key is removed and the new one added.
	 */
	public String doWsRenameGroup(String groupName, String newgroupName) {
		String error_msg;

		try {
			if (groupName.trim().length() < 1 || newgroupName.trim().length() < 1
					|| mGroups.containsKey(groupName) == false) {
				MyUtils.showMapContent(mGroups);
				error_msg = "Unable to find this group";
				return error_msg;
			}

			Map<String, String> post_fields = new HashMap<String, String>();
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("gid", mGroups.get(groupName));
			post_fields.put("name", newgroupName);
			executeWebService("renamegroup", "renamegroup", post_fields);

			error_msg = "";

		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsRenameGroup Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}

	
	
	/**
	 * Signs out in a fixed order. SIGNING_OUT comes first, so callback drops presence, IM,
	 * subscribe and buddy events. Then ringing and alerts stop, any accepted call or app share is
	 * ended, the status window opens, the engine is told Done and the web logout is sent. The
	 * engine's later MESSAGE_END reinitializes it, or shuts the app down when mExiting is set.
	 */
	public void doWsLogout() {
		Dlog.logE("MainAppUI", "doWsLogout Entry");
		
		try {
			mState = UISTATE.SIGNING_OUT;	
			
			stopRingingOnCall("doWsLogout");
			AlertBox.removeAll();
			
			if (CallController.isCallAccepted() || VideoCallController.isCallAccepted()) {
				doEcCallReject("doWsLogout");
			}
			if (ASController.isCallAccepted()) {
				doEcAppShareReject();
			}
			Intent intent = new Intent();
			intent.putExtra("S_W_MSG", "      Signing Out...  ");
			intent.putExtra("ACTIVITY_FROM", AppConst.A_LOGIN_ID);
			startNextActivity(AppConst.A_STATUS_WINDOW_ID, AppConst.A_CONTACT_LIST_ID, intent);
			
			mEngine.Done();
			
			LoginController.loginClicked(false);
			
			Map<String, String> post_fields = new HashMap<String, String>();
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			executeWebService("logout", "logout", post_fields);
			
			// The current presence is kept in mPresence_prv before the status becomes Offline.
			mPresence_prv = mPresence;
			mPresence = "Offline";
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsLogout Exp:" + e);
		}
		
		Dlog.logE("MainAppUI", "doWsLogout Exit");
	}


	
	/**
	 * Handles a failed web request. msg holds the tag's first word and then the error, so login
	 * Invalid password gives cmd login and err_msg Invalid password.
	 */
	@Override
	public void onError(final String msg, final boolean authResponse) {
		// Web replies arrive on the HTTP worker thread. They are handled on the UI thread, which
		// owns the contact data that the screens read.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() { public void run() { onError(msg, authResponse); } });
			return;
		}
		String cmd = null;
		String err_msg = null;
		Intent intent = null;
		
		try {
			Dlog.log("MainAppUI", "onError - " + msg + ", authResponse:" + authResponse);
			
			// The queue's single shared message is filled in place; ERROR_MSG defaults to the
			// command name.
			UIMessageQ.UIMessage m = mMsgQ.msg;
			
			err_msg = StringUtil.FromDelimiter(msg, " ");
			cmd = StringUtil.TillDelimiter(msg, " ");
			
			Dlog.logE("MainAppUI", "onError id:" + cmd + ", errMsg:" + err_msg);

			m.param.putString("ERROR_MSG", "Error!!! - " + cmd);
			if (cmd.compareTo("RegisterFromDevice") == 0) {
				if (err_msg != null && err_msg.trim().length() > 0 && !err_msg.equalsIgnoreCase("null")) {
					CreateAccount.showMessage(err_msg);
				} else {
					CreateAccount.showMessage("Network Error");
				}
			} else if (cmd.compareTo("login") == 0) {
				
				// A failed login clears sessions, the call objects and the data model before login
				// is shown again.
				clearOnSignOut(true);

				m.type = UIMessageQ.UIMessageType.UI_MSG_BEGIN;
				LoginController.setProxy(authResponse);
				if (err_msg != null && err_msg.trim().length() > 0 && !err_msg.equalsIgnoreCase("null")) {
					m.param.putString("ERROR_MSG", "Error!!! - " + err_msg);
				} else {
					err_msg = "Network Error";
					m.param.putString("ERROR_MSG", err_msg);
				}
				// With authResponse the error is shown without the Error!!! prefix;
				// LoginController.setProxy was given the same flag just above.
				if (authResponse) {
					m.param.putString("ERROR_MSG", err_msg);
				}
				send(m);
				
			} else if (cmd.compareTo("updateSession") == 0) {
				Dlog.log("MainAppUI", "onError updateSession error msg not req");				
			} else if (StringUtil.StartsWith(cmd, "addContact")) {
				String sipid = StringUtil.FromDelimiter(cmd, " ");
				removeFromList(mAddWaitingList, sipid, false);
				refreshContactList(err_msg, "MainAppUI onError addContact");
			} else if (StringUtil.StartsWith(cmd, "updateContact")) {
				String sipid = StringUtil.FromDelimiter(cmd, " ");
				removeFromList(mAddWaitingList, sipid, false);
				refreshContactList(err_msg, "MainAppUI onError addContact");
			} else {
				
					Dlog.logE("MainAppUI", "onError mState:" + mState.name());
				// Commands not handled above show their name as the error: on the contact list
				// when signed in, otherwise on the login screen.
				if (mState == UISTATE.ACTIVE) {
					intent = new Intent();
					intent.putExtra("ERROR_MSG", "Error - " + cmd);
					intent.putExtra("PROXY_REQ", authResponse);
					CLController.setErrorMessage("Error - " + cmd);
					startNextActivity(AppConst.A_CONTACT_LIST_ID, -1, intent);
				} else {
					LoginController.setErrorMessage("Error - " + cmd);
					startNextActivity(AppConst.A_LOGIN_ID, -1, AppConst.EMPTY_INTENT);
				}
			}
		} catch (Exception e) {
			Dlog.log("MainAppUI", "onError - Exp:" + e);
			Dlog.error("MainAppUI", e);
		}
	}

	
	/**
	 * Handles a web reply by its tag; after the thread hand-off above, nothing is done in state
	 * EXIT or SIGNOUT. Each branch treats an empty reply, or one containing ERROR_KEY, as a
	 * failure. Most successful branches update mContactList or mGroups and post a contact-list
	 * refresh. Exceptions inside a branch are logged.
	 */
	@Override
	public void onSuccess(final String id, final String response) {
		// Web replies arrive on the HTTP worker thread. They are handled on the UI thread, which
		// owns the contact data that the screens read.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() { public void run() { onSuccess(id, response); } });
			return;
		}
		Dlog.log("MainAppUI", "onSuccess id="+id+", mState:"+mState.name());
		if(mState == UISTATE.EXIT){
			Dlog.log("MainAppUI", "Returning...");
			return;
		} else if(mState == UISTATE.SIGNOUT){
			Dlog.log("MainAppUI", "Returning...");
			return;
		}

		// A reply that contains this text anywhere is treated as a failure.
		String ERROR_KEY = "<damaka><err>";
		String errMsg;
		UIMessageQ.UIMessage msg = mMsgQ.msg;
		
		// A successful registration stores the new user name, returns to IDLE and shows login with
		// a success note. A failure shows the server's text, or a default when the server sent
		// none.
		if (id.compareTo("RegisterFromDevice") == 0) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);

					if (errMsg.length() < 1)
						errMsg = "Unable to register at this time. Try again later.";

					Dlog.log("MainAppUI", "Registration fail - " + errMsg);

					CreateAccount.showMessage(errMsg);
				} else {
					CreateAccount.dismissProgressBar();

					LoginController.setUsername(CreateAccount.getUsername(), "MainAppUIonSuccess-RegisterFromDevice");

					LoginController.setNewAccountReg(true);
					mState =UISTATE.IDLE;
					msg.type = UIMessageQ.UIMessageType.UI_MSG_BEGIN;
					msg.param.putString("ERROR_MSG", "Account successfully created");
					send(msg);
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (id.compareTo("login") == 0) {
			try {
				// A failure sets IDLE and sends login the server error or a default. A success
				// parses the reply and sends UI_MSG_LOGIN_DONE, which runs doEcStart. The single
				// send below covers both cases.
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					mState =UISTATE.IDLE;
					
					msg.type = UIMessageQ.UIMessageType.UI_MSG_BEGIN;
					if (errMsg.length() < 1)
						errMsg = "Invalid Username or Password";
					msg.param.putString("ERROR_MSG", errMsg);

					Dlog.log("MainAppUI", "Login fail - " + errMsg);
					clearOnSignOut(true);
				} else {
					clearDataModel();
					mPstn = null;

					mDataModel.parse(response);
					mPstn = mDataModel.mPstn;
					
					// PSTN data is dropped when the feature is off, so mPstn stays null and no
					// dial-out is registered with the engine.
					if(!MasDef.ENABLE_PSTN_CALL){
						mPstn= null;
						mDataModel.mPstn = null;
					}

					if(mPstn != null){
						Dlog.log("MainAppUI", "HandleEngineEvent ENGINE_P2P_PRELOGIN_RESPONSE->DialOut=>username:"+mPstn.username+", password:****"+
								", callerId:"+mPstn.callerId+", providerId:"+ mPstn.providerId+", domain:"+mPstn.domain+", proxyAddress:"+mPstn.proxyAddress+
								", proxyPort:"+mPstn.proxyPort+", expirationHeader:"+mPstn.expirationHeader+", transport:"+mPstn.transport+", vendor:"+mPstn.vendor);
						Dlog.log("MainAppUI", "HandleEngineEvent ENGINE_P2P_PRELOGIN_RESPONSE->DialOut=>PublicID:"+mPstn.PublicID+", PrivateID:"+mPstn.PrivateID
								+ ", SupportPresence:" + mPstn.SupportPresence);
						mEngine.DialOut(mPstn.username, mPstn.password, mPstn.callerId, mPstn.providerId,  mPstn.domain,
										 mPstn.proxyAddress, mPstn.proxyPort, mPstn.expirationHeader, mPstn.transport, mPstn.vendor, 
										 mPstn.PublicID, mPstn.PrivateID, mPstn.SupportPresence);
					}
					msg.param.putString("ERROR_MSG", "");
					msg.type = UIMessageQ.UIMessageType.UI_MSG_LOGIN_DONE;
					Dlog.log("MainAppUI", "Login success");
				}
				send(msg);
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (id.compareTo("updateSession") == 0) {
			// A failed session update logs out. On success, the engine is first told to end the
			// previous session, given the old address, the old SID and the new SID, and then
			// receives the contacts.
			if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				doWsLogout();
			} else {
				clearDataModel();
				mDataModel.parseUpdate(response);
				
				Map<String, String> Args = new HashMap<String, String>();
				Args.put("AID", mDataModel.mLoginParams.Prev_AID);
				Args.put("IP", mDataModel.mLoginParams.Prev_IP);
				Args.put("PORT", StringUtil.Format("%d", mDataModel.mLoginParams.Prev_Port));
				Args.put("NATIP", mDataModel.mLoginParams.Prev_NatIP);
				Args.put("NATPORT",StringUtil.Format("%d", mDataModel.mLoginParams.Prev_NatPort));
				Args.put("NATTYPE",StringUtil.Format("%d", mDataModel.mLoginParams.Prev_NatType));
				Args.put("SID", mDataModel.mLoginParams.Prev_SID);
				Args.put("NEWSID", mDataModel.mLoginParams.SID);
				
				Dlog.log("MainAppUI", "OnSuccess: UpdateSession -- SID = "+ Args.get("NEWSID") + " Prev SID = "+ Args.get("SID"));
				mEngine.P2PActivity("P2P_TERMINATEEXISTINGSESSION", Args);
				
				Args.clear();
                // Contacts go into one flat map with a counter per group: Active, IAmBlocked and
                // Blocked as CT, Pending as IR, and RR as RR. With two Active contacts and one
                // Pending the keys are CT0_*, CT1_* and IR0_*. Other states are left out.
                int Idx=0, IR_Idx=0, RR_Idx=0;
                for (DataModel.CONTACT contact : mDataModel.mContactsList) {
                	if ( contact.State.equalsIgnoreCase("Active") || contact.State.equalsIgnoreCase("IAmBlocked") || contact.State.equalsIgnoreCase("Blocked") )
					{
                		Args.put(StringUtil.Format("CT%d_IP", Idx), contact.IP);
                		Args.put(StringUtil.Format("CT%d_PORT", Idx), StringUtil.Format("%d", contact.Port));
                		Args.put(StringUtil.Format("CT%d_NATIP", Idx), contact.NatIP);
                		Args.put(StringUtil.Format("CT%d_NATPORT", Idx), StringUtil.Format("%d", contact.NatPort));
                		Args.put(StringUtil.Format("CT%d_NATTYPE", Idx), StringUtil.Format("%d", contact.NatType));
                		Args.put(StringUtil.Format("CT%d_AID", Idx), contact.AID);
                		Args.put(StringUtil.Format("CT%d_SIPID", Idx), contact.SIPID);
                		Args.put(StringUtil.Format("CT%d_STATUS", Idx), contact.State);
	                	Idx++;
					}
					else if ( contact.State.equalsIgnoreCase("Pending") )
					{
						Args.put(StringUtil.Format("IR%d_IP", IR_Idx), contact.IP);
						Args.put(StringUtil.Format("IR%d_PORT", IR_Idx), StringUtil.Format("%d", contact.Port));
						Args.put(StringUtil.Format("IR%d_NATIP", IR_Idx), contact.NatIP);
						Args.put(StringUtil.Format("IR%d_NATPORT", IR_Idx), StringUtil.Format("%d", contact.NatPort));
						Args.put(StringUtil.Format("IR%d_NATTYPE", IR_Idx), StringUtil.Format("%d", contact.NatType));
						Args.put(StringUtil.Format("IR%d_AID", IR_Idx), contact.AID);
						Args.put(StringUtil.Format("IR%d_SIPID", IR_Idx), contact.SIPID);
	                	IR_Idx++;
					}
					else if ( contact.State.equalsIgnoreCase("RR") )
					{
	                	Args.put(StringUtil.Format("RR%d_IP", RR_Idx), contact.IP);
	                	Args.put(StringUtil.Format("RR%d_PORT", RR_Idx), StringUtil.Format("%d", contact.Port));
	                	Args.put(StringUtil.Format("RR%d_NATIP", RR_Idx), contact.NatIP);
	                	Args.put(StringUtil.Format("RR%d_NATPORT", RR_Idx), StringUtil.Format("%d", contact.NatPort));
	                	Args.put(StringUtil.Format("RR%d_NATTYPE", RR_Idx), StringUtil.Format("%d", contact.NatType));
	                	Args.put(StringUtil.Format("RR%d_AID", RR_Idx), contact.AID);
	                	Args.put(StringUtil.Format("RR%d_SIPID", RR_Idx), contact.SIPID);
	                	RR_Idx++;
					}

				}
                mEngine.P2PActivity("P2P_CONTACTS", Args);	
			}		
		} else if (StringUtil.StartsWith(id, "startVideoCall")) {    	 
			Dlog.log("MainAppUI", response + "");
		} else if (StringUtil.StartsWith(id, "endVideoCall")) {    	   	 
			Dlog.log("MainAppUI",  response + "");
		} else if (StringUtil.StartsWith(id, "addContact")) {
			try {
				// The tag ends with the GUID given to the waiting copy in doWsAddContact.
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					removeFromList(mAddWaitingList, sipid, false); 
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to add this contact:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					Dlog.log("MainAppUI", "Successfully added this contact");

					// Finds the waiting copy by that GUID; if none matches, nothing changes.
					MYCONTACT myContact = null;
					int iterw;
					for (iterw = 0; iterw < mAddWaitingList.size(); iterw++) {
						myContact = mAddWaitingList.get(iterw);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}
					if (iterw == mAddWaitingList.size()) {
						Dlog.log("MainAppUI", id + " return");
						return;
					}

					DataModel.CONTACT ac = mDataModel.parseAddContact(response);
					if (ac == null) {
						Dlog.log("MainAppUI", "contact is null");
						return;
					}
					myContact.AID = ac.AID;
					myContact.ABID = ac.ABID;
					myContact.SIPID = ac.SIPID;
					// A contact with a SIPID starts as Pending and Offline until the buddy
					// answers.
					if (myContact.SIPID.length() > 0) {
						myContact.Presence = "Offline";
						myContact.State = "Pending";
					}
					// New contacts go to the top of the list. The waiting copy is the same object,
					// so it now leaves the waiting list, and the engine gets the contact's
					// address.
					mContactList.add(0, myContact);
					mAddWaitingList.remove(myContact);

                    Map<String, String> Args = new HashMap<String, String>();
					Args.put("SIPID", ac.SIPID);
					Args.put("AID", ac.AID);
					Args.put("IP", ac.IP);
					Args.put("PORT", StringUtil.Format("%d", ac.Port));
					Args.put("NATIP", ac.NatIP);
					Args.put("NATPORT",StringUtil.Format("%d", ac.NatPort));
					Args.put("NATTYPE",StringUtil.Format("%d", ac.NatType));
					
					mEngine.P2PActivity("P2P_ADDCONTACT", Args);
					refreshContactList("", "MainAppUIonSuccess-addContact");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}
		} else if (StringUtil.StartsWith(id, "updateContact")) {
			try {
				// The tag ends with the ABID; a failed reply drops the waiting copy by that ABID.
				String abid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					removeFromList(mAddWaitingList, abid, true);
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to update this contact:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					MYCONTACT myContactW = null;
					int iterw;
					for (iterw = 0; iterw < mAddWaitingList.size(); iterw++) {
						myContactW = mAddWaitingList.get(iterw);
						if (abid.equals(myContactW.ABID))
							break;
					}
					if (iterw == mAddWaitingList.size()) {
						Dlog.log("MainAppUI", id + " return");
						return;
					}

					// The live contact is updated in place from the waiting copy. Removing and
					// re-adding it at the same index keeps its position in the list.
					MYCONTACT myContact = null;
					int iter;
					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.ABID.compareTo(abid) == 0)
							break;
					}
					if (iter == mContactList.size()) {
						return;
					}
					myContact.FName = myContactW.FName;
					myContact.LName = myContactW.LName;
					myContact.HPhone = myContactW.HPhone;
					myContact.WPhone = myContactW.WPhone;
					myContact.MPhone = myContactW.MPhone;
					myContact.OPhone = myContactW.OPhone;
					myContact.Fax = myContactW.Fax;
					myContact.Email = myContactW.Email;
					myContact.GID = myContactW.GID;
					mContactList.remove(iter);
					mContactList.add(iter, myContact);
					mAddWaitingList.remove(iterw);
					refreshContactList("", "MainAppUIonSuccess-updateContact");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}
		} else if (StringUtil.StartsWith(id, "deleteContact")) {
			try {
				// The suffix is the id given to doWsDeleteContact. A space in it marks an
				// address-book entry found by ABID, and the engine is not told about such entries.
				String sipid = StringUtil.FromDelimiter(id, " ");
				sipid = sipid.trim();
				Dlog.log("MainAppUI", "delete Contact sipid:"+sipid);

				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to delete this contact:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					MYCONTACT myContact = null;
					int iter;
					// an id that still holds a space after the ABID is an address book (PSTN) contact
					boolean pstnContact = sipid.contains(" ");
					if( !pstnContact){
						for (iter = 0; iter < mContactList.size(); iter++) {
							myContact = mContactList.get(iter);
							if (myContact.SIPID.compareTo(sipid) == 0) {
								break;
							}
						}
					}else{
						String abid = StringUtil.TillDelimiter(sipid, " ");
						Dlog.log("MainAppUI", "deleteContact addressBook abid:"+abid+".");
						for (iter = 0; iter < mContactList.size(); iter++) {
							myContact = mContactList.get(iter);
							if (myContact.ABID.compareTo(abid) == 0)
								break;
						}
					}
					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI", id + " return");
					} else {
						if( !pstnContact){
							Dlog.logE("MainAppUI", "onSuccess myContact.State:"+ myContact.State);
							// A Pending contact is removed from the engine's pending set with its
							// parsed address; other contacts are deleted by SIPID alone.
							if (myContact.State != null && myContact.State.compareTo("Pending") == 0) {
								DataModel.CONTACT dc = mDataModel.parseDBUContact(response);
								if (dc == null) {
									Dlog.log("MainAppUI", "contact is null");
									return;
								}
								Map<String, String> Args = new HashMap<String, String>();
								Args.put("SIPID", sipid);
								Args.put("AID", dc.AID);
								Args.put("IP", dc.IP);
								Args.put("PORT", dc.Port + "");
								Args.put("NATIP", dc.NatIP);
								Args.put("NATPORT", dc.NatPort + "");
								Args.put("NATTYPE", dc.NatType + "");							
								mEngine.P2PActivity("P2P_DELETEPENDINGCONTACT", Args);
							} 
							else {
								Map<String, String> Args = new HashMap<String, String>();
								Args.put("SIPID", sipid);
								mEngine.P2PActivity("P2P_DELETECONTACT", Args);					
							}
						}
						IMController.removeViewLaster(sipid);
						AppStatusMgr.removeAllActiveSession(myContact.ABID);
						
						mContactList.remove(iter);
						refreshContactList("", "MainAppUIonSuccess-deleteContact");			
						
						// After removal, an open chat with that SIPID gets a notice and typing is
						// disabled; both are posted to the main handler.
						boolean isActiveChat = IMController.isRemoteSipidActive(sipid);
						if( isActiveChat ){
							final String displayName = myContact.FName +" "+myContact.LName+" is no longer your Buddy.";
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									IMController.setEnabledTyping(false);
									IMController.appendToUI("<b>"+displayName+"</b>", true);
								}

							});						
						}						
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "rejectContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				// A failed reply changes nothing. On success the engine is told REJECTED, with the
				// parsed address, and the requester leaves the list.
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT myContact = null;
					int iter;
					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}
					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI",  id + " return");
					} else {
						DataModel.CONTACT ac = mDataModel.parseAuthContact(response);
						if (ac == null) {
							Dlog.log("MainAppUI", "contact is null");
							return;
						}
						Map<String, String> Args = new HashMap<String, String>();
						Args.put("ABID", ac.ABID);
						Args.put("SIPID", ac.SIPID);
						Args.put("AID", ac.AID);
						Args.put("IP", ac.IP);
						Args.put("PORT", StringUtil.Format("%d", ac.Port));
						Args.put("NATIP", ac.NatIP);
						Args.put("NATPORT", StringUtil.Format("%d", ac.NatPort));
						Args.put("NATTYPE", StringUtil.Format("%d", ac.NatType));
						Args.put("Action", "REJECTED");
						
						mEngine.P2PActivity("P2P_AUTHORIZE_CONTACT", Args);
						mContactList.remove(iter);
						refreshContactList("","MainAppUIonSuccess-rejectContact");
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "authorizeContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				// On success the requester becomes an Active, Offline buddy with the server's ABID
				// and AID; a missing GID puts it in the Other group.
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT myContact = null;
					int iter;
					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}
					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI",  id + " return");
					} else {
						DataModel.CONTACT ac = mDataModel.parseAuthContact(response);
						if (ac == null) {
							Dlog.log("MainAppUI", "contact is null");
							return;
						}
						Map<String, String> Args = new HashMap<String, String>();
						Args.put("ABID", ac.ABID);
						Args.put("SIPID", ac.SIPID);
						Args.put("AID", ac.AID);
						Args.put("IP", ac.IP);
						Args.put("PORT", StringUtil.Format("%d", ac.Port));
						Args.put("NATIP", ac.NatIP);
						Args.put("NATPORT", StringUtil.Format("%d", ac.NatPort));
						Args.put("NATTYPE", StringUtil.Format("%d", ac.NatType));
						Args.put("Action", "ACCEPTED");
						mEngine.P2PActivity("P2P_AUTHORIZE_CONTACT", Args);
					
						myContact.State = "Active";
						myContact.Presence = "Offline";
						
						if( ac.GID != null && ac.GID.trim().length() >= 1 )
							myContact.GID = ac.GID;
						else
							myContact.GID = mGroups.get("Other");
						myContact.ABID = ac.ABID;
						myContact.AID = ac.AID;
						
						mContactList.remove(iter);
						mContactList.add(iter, myContact);
						Dlog.log("MainAppUI", "ac.ABID:"+ ac.ABID+", myContact.ABID:"+ myContact.ABID+", ac.gid:"+ac.GID);
						refreshContactList("","MainAppUIonSuccess-authorizeContact");
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "blockContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT myContact = null;
					int iter;

					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}

					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI", id + " return");
					} else {
						// The presence before blocking is kept so the row can be redrawn from it;
						// the redraw is posted to the contact list's handler.
						final String prevPresence = myContact.Presence;
						final MYCONTACT _myContact = myContact;
						
						myContact.State = "Blocked";
						myContact.Presence = "Blocked";

						mContactList.remove(iter);
						mContactList.add(iter, myContact);
						
						Map<String, String> Args = new HashMap<String, String>();
						Args.put("SIPID", sipid);
						mEngine.P2PActivity("P2P_BLOCKCONTACT", Args);
						
						CLController.getHandler().post(new Runnable() {
							@Override
							public void run() {
								CLController.updatePresenceOnUI(_myContact, prevPresence);
							}
						});	
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "unblockContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT myContact = null;
					int iter;

					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}
					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI", id + " return");
					} else {
						// The parsed reply gives the address the engine needs to unblock. The
						// contact becomes Active and Offline, and its row is redrawn on the
						// contact list's handler.
						DataModel.CONTACT bc = mDataModel.parseDBUContact(response);
						if (bc == null) {
							Dlog.log("MainAppUI", "contact is null");
							return;
						}

						myContact.State = "Active";
						myContact.Presence = "Offline";
						
						mContactList.remove(iter);
						mContactList.add(iter, myContact);
						
						Map<String, String> Args = new HashMap<String, String>();
						Args.put("SIPID", sipid);
						Args.put("AID", bc.AID);
						Args.put("IP", bc.IP);
						Args.put("PORT",StringUtil.Format("%d", bc.Port));
						Args.put("NATIP", bc.NatIP);
						Args.put("NATPORT", StringUtil.Format("%d", bc.NatPort));
						Args.put("NATTYPE",StringUtil.Format("%d", bc.NatType));
						final MYCONTACT _myContact = myContact;
						CLController.getHandler().post(new Runnable() {
							@Override
							public void run() {
								CLController.updatePresenceOnUI(_myContact, "Offline");
							}
						});	
						
						mEngine.P2PActivity("P2P_UNBLOCKCONTACT", Args);
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "buddyAcceptedConfirm")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");

				MYCONTACT myContact = null;
				int iter;

				for (iter = 0; iter < mContactList.size(); iter++) {
					myContact = mContactList.get(iter);
					if (myContact.SIPID.compareTo(sipid) == 0)
						break;
				}

				// An unknown SIPID returns without a refresh. An error reply, or the buddy-deleted
				// marker, unsubscribes and drops the contact. Otherwise the contact is subscribed
				// as sipid:active, its presence is queried, and it becomes Active and Offline.
				if (iter == mContactList.size()) {
					Dlog.log("MainAppUI", id + " return");
					return;
				} else if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY) || StringUtil.Contains(response, "<damaka><BUDDYDELETEDSIPID>")) {
					// the buddy was deleted meanwhile, drop it
					mEngine.Unsubscribe(sipid);
					mContactList.remove(iter);
				}
				else{
					mEngine.Subscribe(StringUtil.Format("%s:active", sipid), true);
					mEngine.CheckPresence(sipid);

					myContact.State = "Active";
					myContact.Presence = "Offline";

					mContactList.remove(iter);
					mContactList.add(iter, myContact);
				}
				refreshContactList("","MainAppUIonSuccess-buddyAcceptedConfirm");				
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "buddyDeletedConfirm")) {
			try {
				Dlog.logE("MainAppUI", "id : "+id);
				String sipid = StringUtil.FromDelimiter(id, " ");
				// Only a reply that carries the buddy-deleted marker deletes anything; every other
				// reply is ignored.
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY) || !StringUtil.Contains(response, "<damaka><BUDDYDELETEDSIPID>")) {
				} else {
					// The engine subscription and features end first. doCompleteDelete then closes
					// alerts, chats and app share, and only after that do the list entries go.
					mEngine.Unsubscribe(sipid);
					mEngine.TerminateFeature(sipid);
					doCompleteDelete(sipid);
					
					removeFromList(mAddWaitingList, sipid, false);
					removeFromList(mContactList, sipid, false);
					refreshContactList("","MainAppUI onSuccess-buddyDeletedConfirm");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "getAuthRequestorInfo")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					// The requester joins the list in state RR with only a name and a SIPID, which
					// is what doWsAuthorizeContact and doWsRejectContact need.
					MYCONTACT contact = new MYCONTACT();
					DataModel.CONTACT ari = mDataModel.parseARInfo(response);
					if (ari == null) {
						Dlog.log("MainAppUI", "ari or contact is null");
						return;
					}
					contact.SIPID = sipid;
					contact.FName = ari.FName;
					contact.LName = ari.LName;
					contact.HPhone = "";
					contact.WPhone = "";
					contact.MPhone = "";
					contact.OPhone = "";
					contact.Fax = "";
					contact.Email = "";
					contact.State = "RR";
					contact.Presence = "Offline";

					mContactList.add(contact);
					refreshContactList("","MainAppUIonSuccess-getAuthRequestorInfo");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "addgroup")) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to add this group:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					StringBuffer gid = new StringBuffer();
					StringBuffer gName = new StringBuffer();
					// parseGroupInfo writes the GID and the name into the two buffers; the name
					// becomes the map key and the GID its value.
					mDataModel.parseGroupInfo(response, gid, gName);
					mGroups.put(gName.toString(), gid.toString());
					refreshContactList("","MainAppUIonSuccess-addgroup");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "deletegroup")) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to delete this group:"+errMsg);
				} else {
					StringBuffer gid = new StringBuffer();
					StringBuffer gName = new StringBuffer();
					mDataModel.parseGroupInfo(response, gid, gName);					
					// The name is found from the GID by value, since mGroups is keyed by name.
					String groupname = MyUtils.getMapKey(mGroups, gid.toString());		
					Dlog.log("MainAppUI", gName.toString() + "-"+gid.toString() + " - "+groupname);
					if (mGroups.containsValue(gid.toString())) {
						mGroups.remove(groupname);
						CLController.removeExpandedGroup(groupname);
					}					
					refreshContactList("","MainAppUIonSuccess-deletegroup");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "renamegroup")) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to rename this group:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					StringBuffer gid = new StringBuffer();
					StringBuffer gName = new StringBuffer();
					mDataModel.parseGroupInfo(response, gid, gName);
					// drop the old name of the group before adding the new one
					if (mGroups.containsValue(gid.toString())) {
						String key = MyUtils.getMapKey(mGroups, gid.toString());
						mGroups.remove(key);						
					}
					mGroups.put(gName.toString(), gid.toString());
					refreshContactList("","MainAppUIonSuccess-renamegroup");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "logout")) {
			// Clears local state. The engine's MESSAGE_END, requested by Done in doWsLogout,
			// finishes the sign-out.
			clearOnSignOut(true);
			Dlog.log("MainAppUI", "Expecting Engine Message MESSAGE_END(201).");
		} 
		else if (StringUtil.StartsWith(id, "buddyCheck")) {
			try{				
				// Builds a BuddyCheck element with one buddy:state entry per item, such as
				// <BuddyCheck><bob:Active/></BuddyCheck>, and hands it to the engine.
				ArrayList<DataModel.BUDDYCHECK_PARAMS> buddyCheckList = mDataModel.parseBuddyCheckResponse(response);
				String buddyListStr = "<BuddyCheck>";
				for(int iter = 0; iter < buddyCheckList.size(); iter++){
					DataModel.BUDDYCHECK_PARAMS buddy = buddyCheckList.get(iter);
					buddyListStr += "<"+buddy.buddy+":"+buddy.state+"/>"; 
				}
				buddyListStr += "</BuddyCheck>";
				Dlog.log("MainAppUI", "OnSuccess buddyCheck---> buddyListStr:"+ buddyListStr);
				mEngine.BuddyCheck(buddyListStr);
			}catch(Exception e){
				Dlog.logE("MainAppUI", "Exception in BuddyCheck webservice msg"+e);
			}
		}
		else {
			Dlog.log("MainAppUI", "Unknow onSuccess result...");
		}
	}


	/**
	 * Removes the first entry whose SIPID, or ABID when bABID is true, equals data, then stops; no
	 * match only logs. The ABID path calls data.equals, so entries with a null ABID are passed
	 * over.
	 */
	private void removeFromList(List<MYCONTACT> contacts, String data, boolean bABID)
	{
		int i;
		MYCONTACT contact;
		if(bABID == false){
			for(i = 0; i < contacts.size(); i++){
				contact = contacts.get(i);
				if(contact.SIPID.compareTo(data) == 0){
					contacts.remove(i);
					return;
				}
			}
		}
		else {
			for(i = 0; i < contacts.size(); i++){
				contact = contacts.get(i);
				if(data.equals(contact.ABID)){
					contacts.remove(i);
					return;
				}
			}			
		}
		Dlog.log("MainAppUI", "removeFromList Unable to removeFromList :" + data +", size:" + contacts.size() );
	}

	/**
	 * Cleans up after a buddy deleted us. The alert's value and id are read before queued alerts
	 * are removed. If the alert showing names this buddy by SIPID or display name, or is a request
	 * alert, it is dismissed and ringing stops. Chat views, active sessions and an app share with
	 * the same buddy are closed too. Errors are logged.
	 */
	private void doCompleteDelete(String sipid){
		try{
		// Stays UNKNOW when the buddy is no longer in the list, so then only a SIPID match can
		// dismiss the alert.
		String dispName = "UNKNOW";
		String dstring = AlertBox.getDefaultValue();
		int id = AlertBox.getId();
		Dlog.log("MainAppUI", "doCompleteDelete " + sipid +", defaultValue:" + dstring );
		MYCONTACT myContact = MainAppUI.getMyContactFromSipid(sipid);
		AlertBox.removeFromAlertQueue(AppConst.AB_TITLE_ID_IMCOMING_CALL, "");
		AlertBox.removeFromAlertQueue(AppConst.AB_TITLE_ID_NEW_IM, sipid);
		AlertBox.removeFromAlertQueue(AppConst.AB_TITLE_ID_RR, "");
		if(myContact != null){
			dispName = myContact.FName + " " + myContact.LName;
			AlertBox.removeFromAlertQueue(R.id.clom_ItemDeleteContact, dispName);
		}
		if(dstring.equals(sipid) || dstring.equals(dispName) 
		|| id == AppConst.AB_TITLE_ID_RR)
		{			
			AlertBox.dismiss(-1, true, true, AppConst.AB_RESPONSE_FINISHED);
			stopRingingOnCall("doCompleteDelete");
			if(CLController.isActiveView())
				AppStatusMgr.unblockCL_UI("MainAppUI");
		}

			IMController.removeViewLaster(sipid);
			if(myContact != null)
				AppStatusMgr.removeAllActiveSession(myContact.ABID);

		if(IMController.isRemoteSipidActive(sipid)){
			final String displayName =
					new StringBuilder(dispName).append(" is no longer your Buddy.")
							.toString();
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					IMController.setEnabledTyping(false);
					// The name is HTML-encoded because appendToUI renders markup.
					IMController.appendToUI("<b>"+ TextUtils.htmlEncode(displayName) +"</b>", true);
				}
			});
		}

		if(ASController.isCallAccepted() && mAppShareObj.SIPID.equals(sipid)){
			Dlog.log("MainAppUI", "Buddy deleted, close and clear appShare info.");
			ASController.setIdle(true);
			appShareIdle();
		}
			
		}catch(Exception e){
			Dlog.error("MainAppUI", e);
		}
	}

	/**
	 * Entry point for engine events, reached through EngineCB. It filters events by sign-in state
	 * and passes the rest to handleEngineEvent; engineCB_ID is only logged.
	 */
	public void callback(BaseMessage msg, int engineCB_ID) {
		// In SIGNOUT state only message type 201 is passed on
		if(mState == UISTATE.SIGNOUT && msg.Type() != MessageConstants.MESSAGE_END)
		{
			Dlog.log("MainAppUI", "Callback mState:"+mState.name()+", type:"+msg.Type());
			return;
		}
		if(mState == UISTATE.SIGNING_OUT)
		{
			// These message types are dropped while signing out
			switch(msg.Type())
			{
			case MessageConstants.MESSAGE_PRESENCE:
			case MessageConstants.MESSAGE_IM:
			case MessageConstants.MESSAGE_SUBSCRIBE:
			case MessageConstants.MESSAGE_BUDDYOP:
				Dlog.log("MainAppUI", "Callback mState:"+mState.name()+", type:"+msg.Type());
				return;
			default:
				break;
			}
		}
		handleEngineEvent(msg, engineCB_ID);
	}
    
    
    /**
     * Parses each engine message with UnrollXml and reacts by its type: init results, end of
     * session, media helper requests, hand-offs, network waits, P2P login, calls, IM, presence,
     * subscriptions, buddy changes, conference sync and external buddy lists. Many branches both
     * change mCallObj or mContactList and open a screen through startNextActivity.
     */
    private void handleEngineEvent( BaseMessage engineMessage, int engineCB_ID )
    {
        Dlog.logE("MainAppUI","Processing Engine Message " + engineMessage.Type()
                + ", engineCB_ID:" + engineCB_ID);

        switch( engineMessage.Type() )
        {
            /*
             * ------------------------------------------------------------
             *                  Initialize
             * ------------------------------------------------------------
             */
            case MessageConstants.MESSAGE_INIT :
            {
                UIInitMessage    initMsg = UnrollXml.getUIInitMessage( engineMessage.getXmlString() );
                Dlog.log( "Processing MESSAGE_INIT with code " + initMsg.Code() );

                switch( initMsg.Code() )
                {
                    // SIP, XCAP and tunnel failures take the same path: IDLE, the error on the
                    // login screen, login opened, then a new engine.
                    case ENGINE_SIPFAILED:
                    {
                        Dlog.log("MainAppUI", "ENGINE_SIPFAILED ");
                        String errorMsg = "SIP failed";
                        mState = UISTATE.IDLE;
                        
                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity( AppConst.A_LOGIN_ID, AppConst.A_CONTACT_LIST_ID, AppConst.EMPTY_INTENT );
                        initAgain();    // Re-initialize our engine.
                        
                        break;
                    }
                    case ENGINE_XCAPFAILED:
                    {
                        Dlog.log("MainAppUI", "ENGINE_XCAPFAILED ");
                        String errorMsg = "XCAP failed";
                        mState = UISTATE.IDLE;
                        
                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity( AppConst.A_LOGIN_ID, AppConst.A_CONTACT_LIST_ID, AppConst.EMPTY_INTENT );
                        initAgain();    // Re-initialize our engine.
                        
                        break;
                    }
                    case ENGINE_TUNNELFAILED:
                    {
                        Dlog.log("MainAppUI", "ENGINE_TUNNELFAILED ");
                        String errorMsg = "TUNNEL failed";
                        mState = UISTATE.IDLE;
                        
                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity( AppConst.A_LOGIN_ID, AppConst.A_CONTACT_LIST_ID, AppConst.EMPTY_INTENT );
                        initAgain();    // Re-initialize our engine.
                        
                        break;
                    }
                    case ENGINE_BUDDYCHECK:
                    {
                        Dlog.log("MainAppUI", "ENGINE_BUDDYCHECK ");

                        // Lists every contact as sipid:state, with RR reported as Authorize. For
                        // bob in Active and ann in RR this gives
                        // <BuddyCheck><bob:Active/><ann:Authorize/></BuddyCheck>.
                        String  buddyListStr =  "<BuddyCheck>";
                        /*Loop through contactsList m_Contacts*/
                        for(int i = 0; i< mContactList.size(); i++)
                        {
                            MYCONTACT contact = mContactList.get(i);
                            //Add buddy to sipstack
                            if(contact.State.equalsIgnoreCase("RR"))
                            {
                                buddyListStr = buddyListStr + "<" + contact.SIPID + ":" + "Authorize" + "/>";
                            }
                            else
                            {
                                buddyListStr = buddyListStr + "<" + contact.SIPID + ":" + contact.State + "/>";
                            }
                        }
                        buddyListStr = buddyListStr + "</BuddyCheck>";
                        
                        mEngine.BuddyCheck( buddyListStr );
                        
                        break;
                    }
                    case ENGINE_REGISTRATION:
                    {
                        // Registration means signed in. ACTIVE is set before onLoggedIn so the
                        // contact list may open; then PostInit runs and one subscription is made
                        // per contact with a non-empty SIPID, as sipid:Active.
                        mState = UISTATE.ACTIVE;
                        
                        onLoggedIn();
                        
                        mEngine.PostInit();
                        
                        List<String> Buddies = new LinkedList<String>();
                        for( DataModel.CONTACT contact : mDataModel.mContactsList )  
                        {
                            String sipid = contact.SIPID;
                            if (sipid.length()>0)
                                Buddies.add( StringUtil.Format( "%s:Active", sipid ) );                                
                        }
                        mEngine.Subscribe( Buddies );
                        Buddies.clear();
                        break;
                    }
                    case ENGINE_MULTILOGIN:
                    {
                        Dlog.log("MainAppUI", "ENGINE_MULTILOGIN ");
                        // Another login took the account. Open screens close, sessions are cleared
                        // and a new engine is made.
                        onEngineLogout();
                        String errorMsg = "You have logged in at a different location";
                        mState = UISTATE.IDLE;

                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity( AppConst.A_LOGIN_ID, AppConst.A_CONTACT_LIST_ID, AppConst.EMPTY_INTENT );

                        clearOnSignOut(true);
                        initAgain();    // Re-initialize our engine.
                        
                        break;
                    }
                    case ENGINE_NONETWORK: {
                        Dlog.log("MainAppUI", "ENGINE_NONETWORK");
                        String errorMsg = "No network connection";
                        onEngineLogout();
                        mState = UISTATE.IDLE;

                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity(AppConst.A_LOGIN_ID, AppConst.A_CONTACT_LIST_ID, AppConst.EMPTY_INTENT);

                        initAgain();    // Re-initialize our engine.

                        break;
                    }
                    case ENGINE_OK: {
                        /* Network is back: close the waiting dialog and log in again */
                        ContactList contactList = CLController.getContactList();
                        if (contactList != null && mNetworkWaitDialog) {
                            contactList.dismissDialog(MessageConstants.MESSAGE_WAIT);
                        } else {
                            Dlog.logE("MainAppUI", "Unable to find ContactList, Yet to create the view");
                        }
                        String errorMsg = "Checking network availability";
                        mState = UISTATE.IDLE;

                        LoginController.setErrorMessage(errorMsg);
                        // initAgain runs before doWsLogin, so the new login uses a new engine. The
                        // credentials carried in the message replace those in LoginController.
                        initAgain();    // Re-initialize our engine.

                        LoginController.setUsername(initMsg.User(), "MainAppUI onActivityResult");
                        LoginController.setPassword(initMsg.Passwd(), "MainAppUI onActivityResult");
                        doWsLogin();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }

            /*
             * ------------------------------------------------------------
             *                  Listen for END from engine
             * ------------------------------------------------------------
             */
            case MessageConstants.MESSAGE_END:
            {
                Dlog.log("MainAppUI", "Processing MESSAGE_END. mExiting=" + mExiting + ", mState:" + mState.name());
                // mExiting is set by onPerformExit.
                if( mExiting == true ) {
                    mState = UISTATE.IDLE;

                    if (mEngine != null) {
                        mEngine.Destructor();
                        mEngine = null;
                    }

                    runAppShutter();
                }
                else
                {
                    // A normal sign-out: a new engine, IDLE, and login opened with no error.
                    initAgain();    // Re-initialize our engine.

                    mState = UISTATE.IDLE;

                    LoginController.setErrorMessage("");
                    startNextActivity( AppConst.A_LOGIN_ID, AppConst.A_CONTACT_LIST_ID, AppConst.EMPTY_INTENT );
                }
                break;
            }

            /* Media helper requests from the engine */
            case MessageConstants.MESSAGE_HELPER:
            {
                Dlog.log("MainAppUI", "HandleEngineEvent: MESSAGE_HELPER");

                UIHelperMessage helperMsg = UnrollXml.getUIHelperMessage( engineMessage.getXmlString() );
                switch( helperMsg.Mode() )
                {
                    case HELP_ADDVIDEO:
                    {
                        Dlog.log("MainAppUI", "HandleEngineEvent: HELP_ADDVIDEO calling MediaAssist " + mCallObj.SIPID);

                        // When the video screen is already closing, the add is answered with a
                        // drop, and mMyVideoDrop makes the CALL_VIDEO_DROPPED that follows return
                        // early.
                        if(VideoCallController.isPreparingToStop("MainAppUI HELP_ADDVIDEO")) {
                            Dlog.logE("MainAppUI", "isPreparingToStop true; NEED TO RETURN BACK HERE...");
                            mMyVideoDrop = true;
                            doEcVideoDrop();
                            break;
                        }
                        Dlog.logE("MainAppUI", "HandleEngineEvent: MediaAssist called");
                        mEngine.MediaAssist(helperMsg.CallId());
                        Dlog.logE("MainAppUI", "HandleEngineEvent: MediaAssist called");

                        try
                        {
                            Dlog.log("MainAppUI", "CallController callAccepted : " + CallController.isCallAccepted());
                            VideoCallController.setCallAccepted(true);
                            mCallObj.Activity = UIACTIVITY.VIDEO;
                            String mRemoteAbid;

                            mRemoteAbid = getAbidFromSipid(mCallObj.SIPID);
                            mAudioDeviceControl.setSpeakerMode(VideoCall.mLoudSpeakerOn, true);
                            // With the audio call screen showing, the video screen replaces it and
                            // the call session moves to the video id. Otherwise the session data
                            // moves in the background, keeping the hold flag.
                            if( CallController.isActiveView() ) {
                                dismissAlertBox(false, AppConst.AB_TITLE_ID_IMCOMING_CALL);
   
                                Intent btnIntent = new Intent();
                                btnIntent.putExtra("REMOTE_SIPID", mCallObj.SIPID);
                                btnIntent.putExtra("STATUS_MSG", "Add Video");

                                int callActivityId = AppStatusMgr.getActiveView(AppConst.A_CALL_ID, true);
                                AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID);
                                startNextActivity(AppConst.A_VIDEO_CALL_ID, callActivityId, btnIntent);
                                CallController.videoAdd(false);
                            }else
                            {
                                VideoCallController.setButtonVisibility(View.VISIBLE);
                                VideoCallController.setRemoteSipid( mCallObj.SIPID);

                                Bundle callData = AppStatusMgr.getActiveSessionData(mRemoteAbid, "" + AppConst.A_CALL_ID);
                                if (callData!= null)
                                {
                                    callData.putBoolean(Call.ImageButtons.Hold.name(), CallController.getHoldState());
                                }else
                                {
                                    Dlog.log("MainAppUI", "data from getActiveSessionData is null");
                                }
 
                                AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID, callData);
                                CallController.setIdle(false);    // idle flag false.
                                refreshContactList("", "");
                                
                            }
                        } catch( Exception e ) {
                            Dlog.error("MainAppUI", e);
                        }
                        break;
                    }

                    case HELP_DEFAULT:
                    {
                        Dlog.log("MainAppUI", "HandleEngineEvent: HELP_DEFAULT: calling MediaAssist");
                        mEngine.MediaAssist( helperMsg.CallId() );
                        Dlog.logE("MainAppUI", "HandleEngineEvent: HELP_DEFAULT: calling MediaAssist END");
                        break;
                    }
                    case HELP_DROPVIDEO:
                    {
                        Dlog.log("HandleEngineEvent: HELP_DROPVIDEO calling DropVideo mCallObj.type:"+mCallObj.type.name());
                        // In a video conference the id names the party whose tile is removed; the
                        // engine then drops video for that id.
                        if( mCallObj.type == CallType.INCOMING_VIDEO_CONF || mCallObj.type == CallType.OUTGOING_VIDEO_CONF ) {
                            String party = helperMsg.CallId();
                            try {
                                VideoCallController.removeParty(party);
                            } catch(Exception e) {
                                Dlog.logE("MainAppUI", "HandleEngineEvent: HELP_DROPVIDEO calling DropVideo exception"+e);
                            }
                        }
                        if(VideoCallController.isPreparingToStop("MainAppUI HELP_DROPVIDEO")) {
                            Dlog.logE("MainAppUI", "isPreparingToStop true; NEED TO RETURN BACK HERE... NOT DONE HERE");
                        }
                        mEngine.DropVideo(helperMsg.CallId());
                        break;
                    }
                    case HELP_ENDVIDEO:
                    {
                        Dlog.log("MainAppUI", "HandleEngineEvent: HELP_ENDVIDEO calling DropVideo");
                        if(VideoCallController.isPreparingToStop("MainAppUI HELP_ENDVIDEO")) {
                            Dlog.logE("MainAppUI", "isPreparingToStop true; NEED TO RETURN BACK HERE...NOT DONE HERE");
                        }
                        mEngine.DropVideo();
                        Dlog.log("MainAppUI", "HELP_DROPVIDEO : closing video window");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                Dlog.log("MainAppUI", "HandleEngineEvent: MESSAGE_HELPER handled");
                break;
            }
            /* Session handed off to this device */
            case MessageConstants.MESSAGE_HANDOFF:
            {
                Dlog.logE("MainAppUI", "MessageConstants.MESSAGE_HANDOFF");
                try
                {
                    UIHandoffMessage msgHandoff = UnrollXml.getUIHandoffMessage(engineMessage.getXmlString());
                    Dlog.logE("MainAppUI", "MessageConstants.MESSAGE_HANDOFF msg.Mode() : " + msgHandoff.mode().name());
                    switch(msgHandoff.mode())
                    {
                        case HANDOFF_AUDIO:
                        case HANDOFF_VIDEO:
                        {
                            Dlog.log("MainAppUI", "HANDOFF_AUDIO/VIDEO");

                            // A handed-off call is taken only when no app share is active, no
                            // incoming-call alert is showing and no call exists. It starts as
                            // ACTIVE and is opened by doEcCallSweep without an accept. Every other
                            // case ends the handed-off call.
                            if( !isAppShareActiveState() && ( AlertBox.getId() != AppConst.AB_TITLE_ID_IMCOMING_CALL ) )
                            {
                                if( mCallObj.CallId.length() == 0 )
                                {
                                    mCallObj.Activity = UIACTIVITY.CALL;
                                    if( msgHandoff.mode() == UIHandoffMessage.HANDOFF_TYPE.HANDOFF_VIDEO )
                                    {
                                        mCallObj.Activity = UIACTIVITY.VIDEO;
                                    }
                                    else
                                    {
                                        mCallObj.Activity = UIACTIVITY.CALL;
                                    }
                                    mCallObj.SIPID = msgHandoff.sipId();
                                    mCallObj.CallId = msgHandoff.callId();
                                    mCallObj.State = UICALLSTATE.ACTIVE;
                                    mCallObj.Voice = false;
                                    mCallObj.ShareMode = 0;

                                    Dlog.log("MainAppUI", "Handed off call from " + mCallObj.SIPID);

                                    mPresence_prv = mPresence;  /* Save it for restore, when call in progress */
                                    mPresence     = "Busy";
                                    
                                    doEcCallSweep();
                                }
                                else
                                {
                                    mEngine.CallEnd(msgHandoff.callId(), false);
                                }
                            }
                            else
                            {
                                Dlog.log("MainAppUI", "AppShare is active");
                                mEngine.CallEnd(msgHandoff.callId(), false);
                            }
                            break;
                        }

                        case HANDOFF_VIDEO2 :
                        {
                            // Only the current call id is handled: its video is dropped and media
                            // assist is requested again.
                            if( mCallObj.CallId.compareTo( msgHandoff.callId() ) != 0 )
                            {
                                Dlog.log("MainAppUI", "HANDOFF_VIDEO2 called with callid mismatch. " + mCallObj.CallId + " != " + msgHandoff.callId() + ".");
                                break;
                            }

                            mEngine.DropVideo();
	        				mEngine.MediaAssist( mCallObj.CallId );
                            break;
                        }
                        
                        case HANDOFF_APPSHARE:
                        {
                            // An app-share hand-off needs no active call and no incoming alert. An
                            // ACTIVE share ends the new one, a NONE share takes it over, and
                            // doEcAppShareSweep runs whenever this guard passes.
                            if(!isCallActiveState() && (AlertBox.getId() != AppConst.AB_TITLE_ID_IMCOMING_CALL)) {
                                if(mAppShareObj.State == UICALLSTATE.ACTIVE) {
                                    mEngine.CallEnd(msgHandoff.callId(), false);
                                    Dlog.log("MainAppUI", "UICallEnd to be");
                                } else if(mAppShareObj.State == UICALLSTATE.NONE) {
                                    Dlog.log("MainAppUI", "HandleEngineEvent: COLLABORATION_APPSHARE, CALL_COLLAB_NEW and AppView:");
                                    mAppShareObj.CallId = msgHandoff.callId();
                                    mAppShareObj.SIPID  = msgHandoff.sipId();
                                    mAppShareObj.Activity = UIACTIVITY.APPSHARE;
                                    mAppShareObj.State  = UICALLSTATE.ACTIVE;
                                    mAppShareObj.ShareMode      = msgHandoff.shareMode();
                                    mAppShareObj.Voice = msgHandoff.voiceEnabled();
                                    mAppShareObj.ShareMode = msgHandoff.shareMode();
                                }
                            	doEcAppShareSweep();
                            } else
                            {
                                Dlog.log("MainAppUI", "Call"+CallController.isCallAccepted() + "/Video call" + VideoCallController.isCallAccepted() +" is active"+ AlertBox.getId());
                                mEngine.CallEnd(msgHandoff.callId(), false);
                            }
                            break;
                        }
                        default:
                        {
                            Dlog.log("MainAppUI", "Unexpected mode for MESSAGE_HANDOFF: " + msgHandoff.mode());
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    Dlog.log("MainAppUI", "MESSAGE_CALL Exp:" + e);
                    Dlog.error("MainAppUI", e);
                }
                break;
            }
            /*
             * -------------------------------------------
             * Network lost: log out of the engine and show the
             * "Checking Network Availability" dialog on the contact list
             * -------------------------------------------
             */
            case MessageConstants.MESSAGE_WAIT:
            {
            	Dlog.logE("MainAppUI", "MessageConstants.MESSAGE_WAIT");
				try {
					if( mNetworkWaitDialog )
					{
						Dlog.logE("MainAppUI","Alert box already showing...");
						break;
					}
					
					// Only the first wait of an outage runs onEngineLogout; doWsLogin sets
					// mNetworkAvaiable back to true.
					if( mNetworkAvaiable )
                    {
                        onEngineLogout();
                        mNetworkAvaiable = false;
                    }

					if ( CLController.isActiveView() ) {
						Dlog.logE( "MainAppUI", "ContactList-> showAlertBox" );
						Handler targetHandler = CLController.getHandler();
						
						if( targetHandler != null ) {
							// The dialog is shown from the contact list's own handler, which
							// checks the flag again before showing it.
							targetHandler.post(new Runnable() {
								public void run() {
									ContactList targetUI = CLController.getContactList();
									if( targetUI != null && !mNetworkWaitDialog )
									{
										targetUI.showAlertBox( MessageConstants.MESSAGE_WAIT, "Checking Network Availability" );
										mNetworkWaitDialog = true;
									}
								}
							});
						}
					} else {
						Dlog.logE( "MainAppUI", "Unable to find ContactList, Yet to create the view" );
						AppStatusMgr.unblockCL_UI("MainAppUI MESSAGE_WAIT");
						// Without a visible contact list, the list is opened and the dialog is
						// tried once more 3000 ms later. If the list is still not active then, no
						// dialog appears.
						startNextActivity( AppConst.A_CONTACT_LIST_ID, -1, AppConst.EMPTY_INTENT );
						mHandler.postDelayed( new Runnable() {
							public void run() {
								Dlog.logE("MainAppUI", "CLController.isActiveView? " + CLController.isActiveView() );
								ContactList targetUI = CLController.getContactList();
								if ( (targetUI != null) && CLController.isActiveView() ) {
									if( !mNetworkWaitDialog )
									{
										targetUI.showAlertBox( MessageConstants.MESSAGE_WAIT, "Checking Network Availability" );
										mNetworkWaitDialog = true;
									}
								} else {
									Dlog.logE( "MainAppUI", "Unable to find ContactList, Yet to create the view" );
								}
							}
						}, 3000L);
					}
				} catch (Exception e) {
					Dlog.logE( "MainAppUI", "MessageConstants.MESSAGE_WAIT Exp:" + e);
					Dlog.error("MainAppUI", e);
				}
				break;
            }

            /*
             * ------------------------------------------------------------
             *                  Logs into Engine
             * ------------------------------------------------------------
             */
            case MessageConstants.MESSAGE_P2P:
            {
                UIP2PMessage    p2pMsg = UnrollXml.getUIP2PMessage( engineMessage.getXmlString() );
                switch( p2pMsg.Command() )
                {
                    case ENGINE_P2P_FAILED:
                    {
                        Dlog.log("MainAppUI", "ENGINE_P2P_FAILED");
                        initAgain();    // Re-initialize our engine.
                        mState = UISTATE.IDLE;
                        String errorMsg = "Login Failed";
                        LoginController.setErrorMessage(errorMsg);
                       break;
                    }

                    case ENGINE_P2P_PRELOGIN_RESPONSE:
                    {
                        Dlog.log("MainAppUI", "ENGINE_P2P_PRELOGIN_RESPONSE");
                        
                        // The public and local addresses from the native P2P settings are saved
                        // for the session and sent to updateSession, with nattype sent as the enum
                        // ordinal. The updateSession reply in onSuccess then hands the contacts to
                        // the engine.
                        MasConfig.P2P_SETTINGS p2pSettings = mEngine.ConfigurationFromNative().P2PSettings();
                        
                        mDataModel.mLoginParams.NatIP = p2pSettings.PublicIp;
                        mDataModel.mLoginParams.NatPort = p2pSettings.PublicPort;
                        
                        mDataModel.mLoginParams.IP = p2pSettings.LocalIp;
                        mDataModel.mLoginParams.Port = p2pSettings.LocalPort;
                        mDataModel.mLoginParams.NatType = p2pSettings.getNatType();
                        
                        Map<String, String>  postFields = new HashMap<String, String>();

                        postFields.put("aid",       mDataModel.mLoginParams.AID);
                        postFields.put("ip",        p2pSettings.LocalIp);
                        postFields.put("port",      "" + p2pSettings.LocalPort);
                        postFields.put("hidden",    "false");
                        postFields.put("natip",     p2pSettings.PublicIp);
                        postFields.put("nattype",   "" + p2pSettings.getNatType().ordinal());
                        postFields.put("natport",   "" + p2pSettings.PublicPort);
                        postFields.put("machinetype","2");
                        
                        executeWebService("updateSession", "updateSession", postFields);
                        
                        Map<String, String>  Params = new HashMap<String, String>();

                        Params.put( "AID", mDataModel.mLoginParams.AID );
                        // P2PSTART goes with the account id. ACTIVE is set before onLoggedIn so
                        // that the contact list may open.
                        mEngine.P2PActivity( "P2PSTART", Params );
                        
                        mState = UISTATE.ACTIVE;    
                        onLoggedIn();

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }

            /*
             * ------------------------------------------------------------
             *                 Engine portion of Incoming call handling
             * ------------------------------------------------------------
             */
            case MessageConstants.MESSAGE_CALL:
            {
                Dlog.log("MainAppUI", "MESSAGE_CALL");
                try {
                    UICallMessage   callMsg = UnrollXml.getUICallMessage( engineMessage.getXmlString() );
                    String CallId = callMsg.CallId();

	                Dlog.log("MainAppUI", "MESSAGE_CALL CallId:" + CallId +
	            			", SIPID/from:" + callMsg.From() +
	            			", UICALLSTATE:" + mCallObj.State.name());
                    switch( callMsg.Service() ) {
                        case COLLABORATION_NONE:
                        {
                            switch( callMsg.Code() )
                            {
                                case CALL_STATUS_IDLE:
                                {
                                    Dlog.log("MainAppUI", "CALL_STATUS_IDLE: Remote side end");
                                    try {
                                        // Only the current call id is ended here, and presence
                                        // returns to its value before the call.
                                        if (CallId.compareTo(mCallObj.CallId) == 0) {
                                        	long duration = 0;
                                        	AppStatusMgr.setCallStartTime(0);
                                            mPresence    = mPresence_prv;   /* Reverse back, After call ends */
                                            UIACTIVITY activity = (UIACTIVITY.VIDEO == mCallObj.Activity)? UIACTIVITY.VIDEO : UIACTIVITY.CALL;
                                            boolean isActiveview = false;
                                            if( CallController.isActiveView() || VideoCallController.isActiveView()) {
                                                isActiveview = true;                        /* ContactList is currently not holding the view */
                                            }
                                            boolean isCallAccepted = false;
                                            if(CallController.isCallAccepted() || VideoCallController.isCallAccepted()) {
                                                isCallAccepted = true;
                                            }

                                            int returnActivity = -1;
                                            Dlog.log("MainAppUI", "Call/Video state:" + String.valueOf(mCallObj.State)+", type:" + mCallObj.Activity.name());
                                            if (activity == UIACTIVITY.VIDEO) {

                                                returnActivity = AppConst.A_VIDEO_CALL_ID;
                                                // A video call ended by the far side before it was
                                                // answered here is reset at once; an accepted one is
                                                // left for the video screen to close.
                                                if ( !VideoCallController.remoteSideCallEnd() && !isCallAccepted) {
                                                        Dlog.logE("MainAppUI", "Remote side end b4 accepting this side video call");
                                                        callIdle();
                                                }
                                            	// The duration is now minus the timer's start, in
                                            	// ms; a start of 10000 and a now of 70000 give
                                            	// 60000. With no timer it stays 0.
                                            	if(VideoCallController.getTimer()!=null){
                                            		duration = VideoCallController.getTimer().getStartTime();
                                            		duration = System.currentTimeMillis() - duration;		
                                            	}else{
                                            		Dlog.logE("MainAppUI", "Timer is not found!!!");
                                            	}
                                            	Dlog.log("MainAppUI", "End Video Call");
                                            } else {
                                                returnActivity = AppConst.A_CALL_ID;
                                                CallController.setIdle(true);
                                                callIdle();
                                                Dlog.log("MainAppUI", "End Call(with out video)");
                                            }
	                                        Dlog.log("MainAppUI", "CALL_STATUS_IDLE: Call has been ended by the remote contact");
	                                        mAudioDeviceControl.setSpeakerMode(false,true);
	                                        dismissAlertBox(true, AppConst.AB_TITLE_ID_IMCOMING_CALL);
	                                        if (!isCallAccepted) {
	                                            stopRingingOnCall("CALL_STATUS_IDLE");
	                                        }
                                            if( (isActiveview == true) || CLController.isActiveView()) {
                                                AppStatusMgr.unblockCL_UI("MainAppUI CALL_STATUS_IDLE");
                                            }

                                            // Audio calls return to the contact list. Video calls
                                            // leave the next screen to the video view, and only
                                            // PSTN video calls report their end.
                                            if(returnActivity != AppConst.A_VIDEO_CALL_ID) {
                                                startNextActivity( AppConst.A_CONTACT_LIST_ID, returnActivity, AppConst.EMPTY_INTENT);
                                            } else {   
                                            	if(mPstnCallType != 0) {
                                    	            Map<String, String> post_fields = new HashMap<String,String>();
                                    	            String wsid = "endVideoCall " + StringUtil.Guid ();
                                    	            post_fields.put("aid",mDataModel.mLoginParams.AID);
                                    	            post_fields.put("who","remote");
                                    	            post_fields.put("time", StringUtil.LocalTime("yyyy/MM/dd HH:mm:ss"));
                                    	            Dlog.log("MainAppUI", "CALL_STATUS_IDLE endVideoCall duration:"+ duration);
                                    	            post_fields.put("duration",""+duration);
                                    	            post_fields.put("status",mOutgoingCall?"outgoing":"incoming");
                                    	            post_fields.put("ClientCallID",mCallObj.CallId);
                                    	            executeWebService( wsid , "endVideoCall", post_fields );
                                            	}
                                            }
                                            break;
                                        }
                                        Dlog.logE("MainAppUI", "is AppShare active? " + ASController.isCallAccepted());
                                        if( (mAppShareObj != null) && (CallId.compareTo(mAppShareObj.CallId) == 0) ) {
                                            Dlog.logE("MainAppUI", "is AppShare active? " + ASController.isCallAccepted() + ", TRUE then Need to be END");
                                        }
                                    } catch( Exception e ) {
                                    	Dlog.log("MainAppUI", "CALL_STATUS_IDLE Exp:" + e);
                                    	Dlog.error("MainAppUI", e);
                                    }
                                    break;
                                }
                                case CALL_STATUS_NEW:
                                case CALL_VIDEO_NEW:
                                {
                                    Dlog.log("MainAppUI", "COLLABORATION_NONE->CALL_STATUS_NEW: Incoming calling");

                                    // An invite is taken only with no app share active, no
                                    // incoming alert showing and no current call; otherwise it is
                                    // ended at once.
                                    if( !isAppShareActiveState() && ( AlertBox.getId() != AppConst.AB_TITLE_ID_IMCOMING_CALL ) ) {
                                        if( mCallObj.CallId.length() == 0 ) {
                                        	int callingActivity = -1;
                                        	if( callMsg.Code() == UICallMessage.CALL_STATUS_CODE.CALL_VIDEO_NEW ) {
                                                mCallObj.type = CallType.INCOMING_VIDEO;
                                                mCallObj.Activity = UIACTIVITY.VIDEO;
                                                callingActivity = AppConst.A_VIDEO_CALL_ID;
                                            } else {
                                            	if ( callMsg.isAudioConf() )
                                            		mCallObj.type = CallType.INCOMING_AUDIO_CONF;
                                            	else
                                            		mCallObj.type = CallType.INCOMING_AUDIO;
                                                mCallObj.Activity = UIACTIVITY.CALL;
                                                callingActivity = AppConst.A_CALL_ID;
                                            }

                                            mCallObj.SIPID = callMsg.From();
                                            mCallObj.CallId = CallId;
                                            mCallObj.State = UICALLSTATE.ALERTED;
                                            mCallObj.key = "";
                                            mOutgoingCall = false;
                                            mCallObj.Voice = false;   /*NOT USING VOICE FOR THIS CASE*/
                                            mCallObj.ShareMode = 0;   /*NOT USING ShareMode FOR THIS CASE*/
                                            
                                            MYCONTACT contact = getMyContactFromSipid(mCallObj.SIPID);
                                            // A caller who is not in the list is treated as a PSTN
                                            // caller when PSTN is enabled. With PSTN off, the call
                                            // is ended and the call object reset. A known caller
                                            // sets the PSTN type to 0.
                                            if( contact == null ) {
                                            	if (!MasDef.ENABLE_PSTN_CALL) {
                                            		Dlog.log("MainAppUI", "COLLABORATION_NONE->CALL_STATUS_NEW: ENABLE_PSTN_CALL not supported");
                                            		mEngine.CallEnd(CallId, false);
                                                    callIdle();
                                                    break;
                                            	}
                                                 /*PSTN call 1:PSTN_CALL,2:PSTN_VIDEO_CALL*/
                                                mPstnCallType  = callingActivity == AppConst.A_VIDEO_CALL_ID ? 2 : 1;
                                                mPstn.remotePstnNumber = mCallObj.SIPID;
                                                mPstn.callType  = mPstnCallType;
                                                mCallObj.pstnCallType = mPstnCallType;
                                                
                                            }else{
                                            	mPstnCallType = 0;
                                            }
                                            Dlog.log("MainAppUI", "Incoming call from " + mCallObj.SIPID+ ", mPstnCallState:" + mPstnCallType);
                                            
                                            mPresence_prv = mPresence;  /* Save it for restore, when call in progress */
                                            mPresence     = "Busy";
                                            
                                            showCallAlert(callingActivity, mCallObj);                                          
                                        } else {
                                            mEngine.CallEnd(CallId, false);
                                        }
                                    } else {
                                        Dlog.log("MainAppUI", "AppShare is active");
                                        mEngine.CallEnd(CallId, false);
                                    }
                                    
                                    break;
                                }

                                case CALL_STATUS_ACTIVE:
                                {
                                	Dlog.log("MainAppUI", "CALL_STATUS_ACTIVE: Audio Call - Remote side accepted. PSTN call:"+mPstnCallType);
                                    try {
                                    	Dlog.log("MainAppUI", "mCallObj.State "+ MyUtils.getString(mCallObj.State, "null"));
                                        // A second ACTIVE for a call that is already active is a
                                        // resume from hold: the hold flag clears, the stored GSM
                                        // call state goes to the controller, and it is reset to
                                        // -1.
                                        if (mCallObj.State == UICALLSTATE.ACTIVE) {
                                            mCallObj.HoldState = false;
 
                                            if (mCallObj.Activity == UIACTIVITY.VIDEO) {
                                                VideoCallController.setHoldState(false, mCallObj.gsmCallState);
                                            }else {
                                            	CallController.setHoldState(false, mCallObj.gsmCallState);
                                            }
  	                                        mCallObj.gsmCallState = -1;
                                        }
                                         else {
                                             // The first ACTIVE is the answer. Ringing stops, the
                                             // timer starts, and the session is stored under the
                                             // ABID, or under (*PSTN*)_ plus the number for a PSTN
                                             // call.
                                             stopRingingOnCall("CALL_STATUS_ACTIVE");
                                            
                                             AppStatusMgr.setCallStartTime(System.currentTimeMillis());
                                             
                                             CallController.setCallAccepted(true);
                                             CallController.setButtonVisibility(View.VISIBLE);
                                                                                          
                                             long startTime= CallController.startTimer();
                                             CallController.setStatusMsg("In Call With:");
                                             CallController.setRemoteSipid(mCallObj.SIPID);
                                             
                                             Bundle callAcceptData = new Bundle();
                                             
                                             callAcceptData .putLong("PARAM1",startTime);
                                             String mRemoteAbid;                                          
                                        	 if ( mPstnCallType == 0 )
                                        		 mRemoteAbid  = getAbidFromSipid(mCallObj.SIPID);
                                            else
                                            	mRemoteAbid  = "(*PSTN*)_" + mCallObj.SIPID;
 
                                             AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID, callAcceptData);
                                             
                                             mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE,true);
                                            
                                        }
                                    }
                                    catch( Exception e ) {
                                    	Dlog.log("MainAppUI", "CALL_STATUS_ACTIVE Exp:" + e);
                                    	Dlog.error("MainAppUI", e);
                                    }
                                    // Set after the try, so the call counts as active even when
                                    // the UI updates threw.
                                    mCallObj.State = UICALLSTATE.ACTIVE;
                                    break;
                                }
                                case CALL_STATUS_HOLD: {
                                    Dlog.log("MainAppUI", "CALL_STATUS_HOLD:");
                                    // The hold flag comes only from the engine: doEcCallHoldUnhold
                                    // asks for the change and this case records it.
                                    mCallObj.HoldState = true;
                                    
                                    if (mCallObj.Activity == UIACTIVITY.VIDEO) {
                                        VideoCallController.setHoldState(true, mCallObj.gsmCallState);
                                    } else {
                                    	CallController.setHoldState(true, mCallObj.gsmCallState);
                                    }
                                    break;
                                }
                                case CALL_VIDEO_ACTIVE:
                                {
                                	Dlog.log("MainAppUI", "CALL_VIDEO_ACTIVE: Video call - Remote side accepted. PSTN call:"+mPstnCallType);
                                    try {
                                    	Dlog.log("MainAppUI", "mCallObj.State "+ MyUtils.getString(mCallObj.State, "null"));
                                    	// Same split between resume and answer as
                                    	// CALL_STATUS_ACTIVE, for video. On answer the loudspeaker
                                    	// flag is cleared, and PSTN video calls report their start
                                    	// to the web service.
                                    	if (mCallObj.State == UICALLSTATE.ACTIVE) {
                                            mCallObj.HoldState = false;
                                            VideoCallController.setHoldState(mCallObj.HoldState, mCallObj.gsmCallState);
                                            mCallObj.gsmCallState = -1;
                                        }else {
                                            stopRingingOnCall("CALL_VIDEO_ACTIVE");

                                            VideoCall.mLoudSpeakerOn = false;
                                	         
                                	         AppStatusMgr.setCallStartTime(System.currentTimeMillis());
                                         
                                	         VideoCallController.setCallAccepted(true);
                                             VideoCallController.setButtonVisibility(View.VISIBLE);
                                            Dlog.log("MainAppUI", "set call status msg");
                                            VideoCallController.setStatusMsg("In Call With");
                                             VideoCallController.setRemoteSipid(mCallObj.SIPID);

                                             Bundle callAcceptData = new Bundle();
                                             String mRemoteAbid;
                                             if ( mPstnCallType == 0 )
                                                 mRemoteAbid  = getAbidFromSipid(mCallObj.SIPID);
                                             else
                                            	 mRemoteAbid  = "(*PSTN*)_" + mCallObj.SIPID;
                                             AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID, callAcceptData);
                                             
                                             mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE,true);
                                             if (mPstnCallType!= 0)
                                    		{
                                            	Map<String, String> post_fields = new HashMap<String,String>();
                                  	            String wsid = "startVideoCall " + StringUtil.Guid ();
                                  	            post_fields.put("aid",mDataModel.mLoginParams.AID);
                                  	            post_fields.put("who","remote");
                                  	            post_fields.put("time", StringUtil.LocalTime("yyyy/MM/dd HH:mm:ss"));
                                  	            post_fields.put("status",mOutgoingCall?"outgoing":"incoming");
                                  	            post_fields.put("ClientCallID",mCallObj.CallId);
                                  	            executeWebService( wsid , "startVideoCall", post_fields );
                                    		}
                                        }
                                    } catch(Exception e) {
									      Dlog.log("MainAppUI", "CALL_VIDEO_ACTIVE Exp:" + e);
									      Dlog.error("MainAppUI", e);
                                    }
                                    mCallObj.State = UICALLSTATE.ACTIVE;
                                    break;
                                }

                                case CALL_VIDEOCONF_REQUEST:
                                {
                                    Dlog.log("MainAppUI", "CALL_VIDEOCONF_REQUEST Begin.");
                                    if ( !MasDef.APP_CONFERENCE ) {
                                        Dlog.log("MainAppUI", "APP_CONFERENCE is NOT Allowed here");
                                        mEngine.CallEnd(CallId, false);
                                        break;
                                    }

                                    // A conference request with no call id but with an add-party
                                    // key follows an invite from MESSAGE_ADDPARTYCONF whose key is
                                    // still held. It is accepted at once and skips the busy
                                    // checks.
                                    boolean addPartyToConf = false;
                                    if( (mCallObj.CallId.length() < 1) && mCallObj.key.length() > 0 ) {
                                        addPartyToConf = true;
                                    }
                                    if ( !addPartyToConf && (isAppShareActiveState() || (AlertBox.getId() == AppConst.AB_TITLE_ID_IMCOMING_CALL)) ) {
                                        Dlog.log("MainAppUI", "AppShare is active or ");
                                        mEngine.CallEnd(CallId, false);
                                        break;
                                    }

                                    if( mCallObj.CallId.length() == 0 ) {
                                        mCallObj.ConfParties = callMsg.parties();

                                        mCallObj.Activity = UIACTIVITY.VIDEO;

                                        mCallObj.SIPID  = callMsg.From();
                                        mCallObj.CallId = CallId;
                                        mCallObj.State  = UICALLSTATE.ALERTED;
                                        mOutgoingCall   = false;
                                        // The key is cleared and CallId set before doEcCallAccept,
                                        // so doEcCallAccept takes the normal accept path instead
                                        // of answering the add-party key again.
                                        mCallObj.key = "";
                                        mCallObj.type = CallType.INCOMING_VIDEO_CONF;

                                        mCallObj.Voice = false;   /*NOT USING VOICE FOR THIS CASE*/
                                        mCallObj.ShareMode = 0;   /*NOT USING ShareMode FOR THIS CASE*/

                                        if( addPartyToConf ) {
                                            Dlog.log("MainAppUI", "CALL_VIDEOCONF_REQUEST addPartyToConf is true");
                                            doEcCallAccept();
                                        } else {
											mCallObj.type = CallType.INCOMING_VIDEO_CONF;
	                                        Dlog.log("MainAppUI", "CALL_VIDEOCONF_REQUEST Incoming conference call from " + mCallObj.SIPID);
	                                        mPresence_prv = mPresence;  /* Save it for restore, when call in progress */
	                                        mPresence     = "Busy";
	                                        showCallAlert(AppConst.A_VIDEO_CALL_ID, mCallObj);
                                        }
                                    } else {
                                        mEngine.CallEnd(CallId, false);
                                    }
                                    Dlog.log("MainAppUI", "CALL_VIDEOCONF_REQUEST End.");
                                    break;
                                }

                                case CALL_VIDEOPARTY_DROPPED: {
                                    Dlog.log("MainAppUI", "CALL_VIDEOPARTY_DROPPED");
                                    String party = callMsg.From();
                                    mEngine.DropVideo(party);

                                    VideoCallController.removeParty(party);

                        	        break;
                                }

                                case CALL_VIDEO_DROPPED: {
	                                Dlog.log("MainAppUI", "HandleEngineEvent: CALL_VIDEO_DROPPED.");
	                                // This is the echo of our own drop from HELP_ADDVIDEO; the
	                                // flag is used up and nothing else happens.
	                                if (mMyVideoDrop) {
	                                    Dlog.logE("MainAppUI", "mMyVideoDrop true; NEED TO RETURN BACK HERE...");
	                                    mMyVideoDrop = false;
	                                    break;
	                                }
	                                
	                                if(VideoCallController.isPreparingToStop("MainAppUI CALL_VIDEO_DROPPED")) {
	                                    Dlog.logE("MainAppUI", "isPreparingToStop true; NEED TO RETURN BACK HERE...NOT DONE HERE");
	                                }
	                                mEngine.DropVideo();
	                                
	                                try {
	                                    boolean isVideoCallAccepted = VideoCallController.isCallAccepted();
                                        Dlog.log("MainAppUI", "VideoCallController callAccepted : " + isVideoCallAccepted);
	                                    CallController.setCallAccepted(isVideoCallAccepted);
	                                    mCallObj.Activity = UIACTIVITY.CALL;
	                                    String mRemoteAbid = getAbidFromSipid(mCallObj.SIPID);
	                                    Dlog.log("MainAppUI", "is VideoCall view active? " + VideoCallController.isActiveView());
	                                    mAudioDeviceControl.setSpeakerMode(false,true);
                                       
	                                    // With the video screen showing, the call screen replaces
	                                    // it. Otherwise the session moves from the video id to the
	                                    // call id in the background, with the hold flag kept.
	                                    if (VideoCallController.isActiveView() ) {
	            			       
	                                        dismissAlertBox(false, AppConst.AB_TITLE_ID_IMCOMING_CALL);
	   
	                                        Intent btnIntent = new Intent();
	                                        btnIntent.putExtra("REMOTE_SIPID", mCallObj.SIPID);
	                                        btnIntent.putExtra("STATUS_MSG", "Drop Video");

	                                        int videoActivityId = AppStatusMgr.getActiveView(AppConst.A_VIDEO_CALL_ID, true);
	                                        AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID);
	                                        startNextActivity(AppConst.A_CALL_ID, videoActivityId, btnIntent);
	                                        VideoCallController.videoDrop(false);
	                                    } else {
	                                    	
	                                        CallController.setButtonVisibility(View.VISIBLE);
	                                        long startTime= CallController.startTimer();
	                                        CallController.setStatusMsg("In Call With:");
	                                        CallController.setRemoteSipid(mCallObj.SIPID);
	                                    	
	                                        Bundle callData = new Bundle();
	                                        callData.putLong("PARAM1",startTime);
	                                        callData.putBoolean(Call.ImageButtons.Hold.name(), VideoCallController.getHoldState());
	                                        AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID, callData);
	                                        
	                                        AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID);
	                                        VideoCallController.setIdle(false);
	                                        refreshContactList("", "");
	                                       
	                                    }
	                                } catch (Exception e) {
	                                    Dlog.error("MainAppUI", e);
	                                }
	                                break;
                                }
                                case CALL_CONF_ENDED:
                                {
                                    Dlog.log("MainAppUI", "HandleEngineEvent CALL_CONF_ENDED Begin. CallId:" + CallId +
                                    			", SIPID:" + callMsg.From() +
                                    			", UICALLSTATE:" + mCallObj.State.name());

                                    Dlog.logE("MainAppUI", "CALL_CONF_ENDED SessionType:" + callMsg.SessionType().name());
                                    // Only the end of a video conference closes the call.
                                    switch (callMsg.SessionType()) {
                                    case CONFERENCE_VIDEO:
                                        mEngine.CallEnd(CallId, false);
                                        break;
                                    default:
                                        break;
                                    }
                                    Dlog.log("MainAppUI", "CALL_CONF_ENDED End.");
                                    break;
                                }

                                case CALL_CONF_TERMINATED:
                                {
                                    Dlog.log("MainAppUI", "HandleEngineEvent CALL_CONF_TERMINATED Begin. CallId:" + CallId +
                                			", SIPID:" + callMsg.From() +
                                			", UICALLSTATE:" + mCallObj.State.name());

                                    Dlog.logE("MainAppUI", "CALL_CONF_TERMINATED SessionType:" + callMsg.SessionType().name());
                                    switch (callMsg.SessionType()) {
                                    case CONFERENCE_VIDEO: {
                                    	mEngine.DropVideo();  
                                    	if(mCallObj.type == CallType.INCOMING_VIDEO_CONF || mCallObj.type == CallType.OUTGOING_VIDEO_CONF)
                                    		VideoCallController.remoteSideCallEnd();                                
                                        break;
                                    }
                                    default:
                                        break;
                                    }
                                    Dlog.log("MainAppUI", "CALL_CONF_TERMINATED End.\n");
                                    break;
                                }
                                default:
                                {
                                    Dlog.log("MainAppUI", "Unexpected call code %d in COLLABORATION_NONE." + callMsg.Code());
                                    break;
                                }
                            }

                            break;
                        }

                        case COLLABORATION_DESKTOPSHARE:
                        {
                            Dlog.log("MainAppUI", "COLLABORATION_DESKTOPSHARE : unimplemented");
                            break;
                        }

                        case COLLABORATION_APPSHARE:
                        {
                            Dlog.log("MainAppUI", "COLLABORATION_APPSHARE");
                            switch (callMsg.Code())
                            {
                                case CALL_COLLAB_NEW:
                                {
                                    // With app share turned off, the invite is ended. It is taken
                                    // only with no active call and no incoming alert: an ACTIVE
                                    // share ends the new one, a NONE share raises an alert, and an
                                    // ALERTED share leaves it alone.
                                    if ( !MasDef.APP_SHARE_VIEW ) {
                                        mEngine.CallEnd(CallId, false);
                                        break;
                                    }
                                    
                                    if( !isCallActiveState() && ( AlertBox.getId() != AppConst.AB_TITLE_ID_IMCOMING_CALL ) ) {
	                                    if(mAppShareObj.State == UICALLSTATE.ACTIVE) {
	                                        mEngine.CallEnd(CallId, false);
	                                        Dlog.log("MainAppUI", "UICallEnd to be");
	                                    } else if(mAppShareObj.State == UICALLSTATE.NONE) {
	                                        Dlog.log("MainAppUI", "HandleEngineEvent: COLLABORATION_APPSHARE, CALL_COLLAB_NEW and AppView:");
		                                    mAppShareObj.CallId = CallId;
		                                    mAppShareObj.SIPID  = callMsg.From();
		                                    mAppShareObj.Activity = UIACTIVITY.APPSHARE;
		                                    mAppShareObj.State  = UICALLSTATE.ALERTED;
		                                    mAppShareObj.Voice = callMsg.voiceEnabled();
		                                    mAppShareObj.ShareMode = callMsg.shareMode();
		                                    // Edit mode is on only for the control share mode,
		                                    // compared by enum ordinal.
		                                    AppShare.mEditMode = (mAppShareObj.ShareMode == COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_CONTROLMODE2.ordinal());

		                                    showCallAlert(AppConst.A_APP_SHARE_ID, mAppShareObj);
	                                    }
                                    } else
                                    {
                                        Dlog.log("MainAppUI", "Call"+CallController.isCallAccepted() + "/Video call" + VideoCallController.isCallAccepted() +" is active"+ AlertBox.getId() );
                                        mEngine.CallEnd(CallId, false);
                                    }
                                    break;
                                }
                                case CALL_COLLAB_ACTIVE:
                                {
                                    Dlog.log("MainAppUI", "HandleEngineEvent: CALL_COLLAB_ACTIVE");
                                    
                                    mAppShareObj.State = UICALLSTATE.ACTIVE;

                                    break;
                                }
                                case CALL_COLLAB_ENDED:
                                {
                                    Dlog.log("MainAppUI", "HandleEngineEvent: CALL_COLLAB_ENDED");
                                    // Visibility is read before appShareIdle. Ringing stops only
                                    // when the app-share screen was not showing.
                                    boolean isActiveview = ASController.isActiveView();
                                    appShareIdle();
                                    ASController.setIdle(true);
                                    dismissAlertBox(true, AppConst.AB_TITLE_ID_IMCOMING_CALL);
                                    
                                    if (!isActiveview) {
                                        stopRingingOnCall("COLLABORATION_APPSHARE");
                                    }
                                    
                                    if( isActiveview || CLController.isActiveView()) {
                                        AppStatusMgr.unblockCL_UI("MainAppUI CALL_COLLAB_ENDED");
                                    }

                                    startNextActivity(AppConst.A_CONTACT_LIST_ID, AppConst.A_APP_SHARE_ID, AppConst.EMPTY_INTENT);
                                    
                                    break;
                                }
                                default :
                                {
                                    Dlog.log("MainAppUI", "COLLABORATION_APPSHARE : unknow app code : " + callMsg.Code() );
                                    break;
                                }
                            }

                            break;
                        }
                        default:
                        {
                        	Dlog.log("MainAppUI", "Unexpected service %d in MESSAGE_CALL." + callMsg.Service());
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                	Dlog.log("MainAppUI", "MESSAGE_CALL Exp:" + e);
                	Dlog.error("MainAppUI", e);
                }
                break;
            }

            /*
             * ------------------------------------------------------------
             *                  IM Message Handling
             * ------------------------------------------------------------
             */
            case MessageConstants.MESSAGE_IM:
            {
                try {
                	UIIMMessage  imMsg = UnrollXml.getUIIMMessage( engineMessage.getXmlString() );
                    switch( imMsg.Code() )
                    {
                        case IM_MESSAGE:
                        {
                            try
                            {
	                            // IM text travels Base64-encoded, matching doEcSendIm.
	                            String  from = imMsg.From();
	                            String  message = Base64.base64_decode(imMsg.Message());
	                            IMController.processReceivedIm(message, from);
                            }
                            catch( Exception e )
                            {
                                Dlog.log("MainAppUI", "IM_MESSAGE Exp:" + e);
                                Dlog.error("MainAppUI", e);
                            }
                            break;
                        }

                        case TY_MESSAGE:
                        {
                            Dlog.log("MainAppUI", "Typing notification msg from "+imMsg.From());
                            break;
                        }
        
                        default:
                        {
                            Dlog.log("MainAppUI", "Unexpected code in IM message:"+imMsg.Code());
                            break;
                        }
                    }

                }
                catch( Exception e )
                {
                    Dlog.log("MainAppUI", "MESSAGE_IM Exp:" + e);
                    Dlog.error("MainAppUI", e);
                }

                break;
            }

            /*
             * ------------------------------------------------------------
             *                  Presence Information handled here
             * ------------------------------------------------------------
             */
            case MessageConstants.MESSAGE_PRESENCE:
            {
            	EnginePresenceMessage presence = UnrollXml.getEnginePresenceMessage( engineMessage.getXmlString() );
                Dlog.log("MainAppUI", "MESSAGE_PRESENCE: " + presence.From() + " Presence is : " + presence.Presence());
                String sipid       = presence.From();
                String abid        = getAbidFromSipid(sipid);
                String currPresence = presence.Presence();
                // Updates the first contact with this SIPID. Contacts with no state, or in state
                // Blocked or Pending, keep their old presence.
                for( int iter=0;iter<mContactList.size();iter++ ) {
                	MYCONTACT myContact = mContactList.get(iter);
                    if( myContact.SIPID.compareTo(sipid) == 0 ) {
                        if(myContact.State == null || (myContact.State.compareTo("Blocked") == 0) || (myContact.State.compareTo("Pending") == 0))
                        {
                            break;
                        }
                        String prevPresence = myContact.Presence;
                        myContact.Presence = currPresence;
                        
                        boolean isOfflineNotif = (currPresence.compareTo("Offline") == 0) ? true : false;
                        boolean wasOffline = (prevPresence.compareTo("Offline") == 0)? true: false;

                        String statusMsg;
                        Bundle activeSessionData = AppStatusMgr.getActiveSessionData(abid, "" + AppConst.A_INSTANT_MESSAGE_ID);
                        // With a chat session open, going offline or coming back online writes a
                        // red or green notice into the chat history; a change between two online
                        // states writes nothing. For example, Offline to Away writes the green
                        // online notice.
                        if( activeSessionData != null ) {
                            statusMsg = "";
                            // If currently in offline.
                            if( isOfflineNotif ) {
                                // Was not offline earlier.
                                if( !wasOffline ) {
                                    statusMsg = sipid + " is offline and ur messages will not be delivered!!<br/>";
                                    statusMsg = IMController.coverWithFontTAG(statusMsg, "", "#f00", IMController.FONT_SIZE_TO_DISPLAY, true);
                                }
                            } else {
                                // Was offline earlier.
                                if( wasOffline ) {
                                    statusMsg = sipid + " is online!!<br/>";
                                    statusMsg = IMController.coverWithFontTAG(statusMsg, "", "#0f0", IMController.FONT_SIZE_TO_DISPLAY, true);
                                }
                            }
	                        if( isOfflineNotif || wasOffline ) {
	                            statusMsg = IMController.coverWithBasicTAGs(statusMsg, true, false, false);
	                            IMController.saveIM(abid, statusMsg, null);
	                            String crntImUser = IMController.getRemoteSipid(); 
	                            if( crntImUser.compareTo(sipid) == 0 ) {                            
		                            Handler targetHandler = IMController.getHandler();
	                                final String _abid = abid;
	                                final String _from = sipid;
	                                final String _statusMsg = statusMsg;
	                                final String _presence = currPresence;
	                                targetHandler.post(new Runnable() {
	                                    public void run() {
	                                        IMController.setPresenceNofity(_abid, _from, _statusMsg, _presence);
	                                    }
	                                });
	                            }
	                        }
                        }

                        // Checking for hide offline friends & Refreshing
                        int CurrentValue = PrefController.getPreferences(PrefController.Pref.HIDE_OFFLINE_CONTACTS);
                        // When hiding offline contacts is on and the change crosses offline, the
                        // list is rebuilt so the row appears or disappears; otherwise only the row
                        // is redrawn.
                        if( (CurrentValue == 1) && (wasOffline || isOfflineNotif) ) {
							startNextActivity(AppConst.A_CONTACT_LIST_ID, -1 , AppConst.EMPTY_INTENT);
                        }
                        else{
                            CLController.updatePresenceOnUI(myContact, prevPresence);
                        }
                        break;
                    }
                }
                break;
            }

            /*
             * ------------------------------------------------------------
             *                  Request to Subscribe
             * ------------------------------------------------------------
             */
            case MessageConstants.MESSAGE_SUBSCRIBE:
            {
            	UISubscribeMessage subMsg = UnrollXml.getUISubscribeMessage( engineMessage.getXmlString() );
                Dlog.log("MainAppUI", "MESSAGE_SUBSCRIBE invitation received from "+subMsg.From());

                // Only a request that carries an AID fetches the requester's details; the reply
                // adds an RR contact.
                if( subMsg.AID().length() != 0 )
                {
                    String  wsid = "getAuthRequestorInfo "+subMsg.From();

                    Map<String, String> post_fields = new HashMap<String,String>();

                    post_fields.put( "loginid", mDataModel.mLoginParams.Login );
                    post_fields.put( "sipid", subMsg.From() );

                    executeWebService( wsid, "getAuthRequestorInfo", post_fields );
                }

                break;
            }

            /*
             * ------------------------------------------------------------
             *                  Engine Buddy handling
             * ------------------------------------------------------------
             */
            case MessageConstants.MESSAGE_BUDDYOP:
            {
            	EngineBuddyMessage buddyaddMsg = UnrollXml.getEngineBuddyMessage( engineMessage.getXmlString() );
                Dlog.logE("MainAppUI", "MESSAGE_BUDDYOP xml : " + engineMessage.getXmlString());
                String wsid = "";
                Dlog.log("MainAppUI", "MESSAGE_BUDDYOP buddyConfirm "+buddyaddMsg.Op().name());
                // Accepted and deleted buddies are confirmed with the server under their own tags;
                // BUDDY_REMOVEAUTH is ignored.
                if( buddyaddMsg.Op() == EngineBuddyMessage.BUDDY_OP.BUDDY_ACCEPTED) {
                    wsid = "buddyAcceptedConfirm "+buddyaddMsg.Buddy();
                } else if( buddyaddMsg.Op() == EngineBuddyMessage.BUDDY_OP.BUDDY_DELETED ) {
                    wsid = "buddyDeletedConfirm "+buddyaddMsg.Buddy();
                } else if( buddyaddMsg.Op() == EngineBuddyMessage.BUDDY_OP.BUDDY_REMOVEAUTH ) {
                    break;
                }
                Dlog.logE("MainAppUI", "MESSAGE_BUDDYOP buddyConfirm "+wsid);
                Map<String, String> post_fields = new HashMap<String,String>();
                post_fields.put( "aid", mDataModel.mLoginParams.AID );
                post_fields.put( "sipid", buddyaddMsg.Buddy() );

                executeWebService(wsid, "buddyConfirm", post_fields);

                break;
            }

            /* Synchronize Session and Participant Data  */
            case MessageConstants.MESSAGE_SYNCHRONIZE:
            {
                Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE mCallObj.State:"+String.valueOf(mCallObj.State)+" type:"+mCallObj.type.name());
                try {
                	UISynchronizeMessage syncMsg = UnrollXml.getUISynchronizeMessage( engineMessage.getXmlString() );
                    Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE TypeUiSynMsg:"+syncMsg.TypeInfo() +
                			", action:" + syncMsg.Action() +
                			", from:" +syncMsg.From() +
                			", data:"+ syncMsg.Data());
                    if( syncMsg.TypeInfo().compareTo("VideoConference") == 0 ) {
                        // A join reported in a video conference that is not yet ACTIVE stops
                        // ringing and sets the speaker. It makes an outgoing conference ACTIVE and
                        // starts the timer if the timer is not running.
                        if(syncMsg.Action().compareTo("joined")== 0 ) {
                            if (syncMsg.Data().length() > 0) {
                                if( isVideoConference() && (mCallObj.State != UICALLSTATE.ACTIVE) ) {
                                    stopRingingOnCall("MESSAGE_SYNCHRONIZE");
                                	mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE,true);
                                	
                                	if(mCallObj.type == CallType.OUTGOING_VIDEO_CONF) {
                                		mCallObj.State = UICALLSTATE.ACTIVE;
                                	}
                                	
                                	if( VideoCallController.mTimer != null && (DisplayTimer.mTimerOn == false)) {
                                	    AppStatusMgr.setCallStartTime(System.currentTimeMillis());
                                	    VideoCallController.startTimer();
                                	}
                                	VideoCallController.setButtonVisibility(View.VISIBLE);
                                }

                                // Our own join is skipped. Other parties get a tile once the call
                                // is active; before that they are kept in mDelayedPartyAccept for
                                // doEcCallAccept to replay.
                                if( !syncMsg.Data().equals(LoginController.getUsername()) ) {
                                    if( mCallObj.State == UICALLSTATE.ACTIVE) {
                                        VideoCallController.addParty( syncMsg.Data(), true );
                                    } else {
                                    	Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE mDelayedPartyAccept["+mDelayedPartyPos+"]:"+syncMsg.Data());
                                    	if (mDelayedPartyPos == mDelayedPartyAccept.length)
                                    		mDelayedPartyAccept = Arrays.copyOf(mDelayedPartyAccept, mDelayedPartyPos + 3);
                                    	mDelayedPartyAccept[mDelayedPartyPos] = syncMsg.Data();
                                    	mDelayedPartyPos++;
                                    }
                                }
                            }
                        } else if ( syncMsg.Action().compareTo("left")== 0) {
	                        if( syncMsg.Data().length() > 0 )
	                        {
	                        	// A party that left is stored as * plus its id plus **;
	                        	// doEcCallAccept strips the first character and the last two, so
	                        	// *bob** becomes bob.
	                        	String droppedPartys = "*"+syncMsg.Data()+"**";
	                            if( mCallObj.State != UICALLSTATE.ACTIVE )
	                            {
		                        	Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE mDelayedPartyAccept["+mDelayedPartyPos+"]:"+syncMsg.Data());
		                        	if (mDelayedPartyPos == mDelayedPartyAccept.length)
		                        		mDelayedPartyAccept = Arrays.copyOf(mDelayedPartyAccept, mDelayedPartyPos + 3);
		                        	mDelayedPartyAccept[mDelayedPartyPos] = droppedPartys;
		                        	mDelayedPartyPos++;
	                            }
	                            else
	                            {
	                            	VideoCallController.removeParty(syncMsg.Data());
	                            }
	                            mEngine.DropVideo(syncMsg.Data());
                            }
                        }
                        
                        Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE End.\n");
                    }
                }
                catch( Exception e ) {
                    Dlog.error("MainAppUI", e);
                }
                break;
            }

            /* Incoming request to join a video conference */
            case MessageConstants.MESSAGE_ADDPARTYCONF:
            {
                Dlog.log("MainAppUI", "MESSAGE_ADDPARTYCONF");
                UIAddPartyConfMessage addPartyMsg = UnrollXml.getUIAddPartyConfMessage( engineMessage.getXmlString() );
                // An invite without a key is ignored. The call id stays empty, so the call object
                // marks an add-party invite by its key alone until the conference request arrives.
                if( addPartyMsg.Key().length() < 1 ) {
                    Dlog.logE("MainAppUI", "MESSAGE_ADDPARTYCONF Key is empty");
                    break;
                }
                String CallId = "";
                if ( !MasDef.APP_CONFERENCE ) {
                    Dlog.logE("MainAppUI", "MESSAGE_ADDPARTYCONF is NOT Allowed here");
                    mEngine.CallEnd(CallId, false);
                    break;
                }

                if( !isAppShareActiveState() && ( AlertBox.getId() != AppConst.AB_TITLE_ID_IMCOMING_CALL ) ) {
                    if( mCallObj.CallId.length() == 0 ) {
                        // Three empty slots; doEcCallAccept skips null entries, so no tiles come
                        // from them.
                        mCallObj.ConfParties = new String[3];

                        mCallObj.Activity = UIACTIVITY.VIDEO;

                        mCallObj.SIPID  = addPartyMsg.From();
                        mCallObj.CallId = CallId;
                        mCallObj.State  = UICALLSTATE.ALERTED;
                        mOutgoingCall   = false;
                        mCallObj.key = addPartyMsg.Key();
                        mCallObj.type = CallType.INCOMING_VIDEO_CONF;

                        mCallObj.Voice = false;   /*NOT USING VOICE FOR THIS CASE*/
                        mCallObj.ShareMode = 0;   /*NOT USING ShareMode FOR THIS CASE*/

                        Dlog.log("MainAppUI", "MESSAGE_ADDPARTYCONF Incoming conference call from " + mCallObj.SIPID);
                        mPresence_prv = mPresence;  /* Save it for restore, when call in progress */
                        mPresence     = "Busy";
                        showCallAlert(AppConst.A_VIDEO_CALL_ID, mCallObj);
                    } else {
                        mEngine.CallEnd(CallId, false);
                    }
                } else {
                    Dlog.logE("MainAppUI", "MESSAGE_ADDPARTYCONF AppShare is active");
                    mEngine.CallEnd(CallId, false);
                }
                break;
            }

            /* Buddy list of an OCS group */
            case MessageConstants.MESSAGE_SIP_BUDDY_LIST:
                {
                    Dlog.log("MainAppUI", "MESSAGE_SIP_BUDDY_LIST");
                    UISipBuddyListMessage buddyListData = UnrollXml.getUISipBuddyListMessage( engineMessage.getXmlString() );
                    ArrayList<UISipBuddyListMessage.SipBuddyInfo> mList = buddyListData.getBuddies();
                    // The group name gets a * prefix and maps to itself. Each buddy is added as
                    // Active with ABID (*OCS*)_ plus its id, without checking for entries already
                    // in the list.
                    String mGroup = "*" + buddyListData.getGroup();
                    int len;

                    mGroups.put(mGroup, mGroup);

                    len = mList.size();
                    for( int i=0; i<len; i++) {
                        MYCONTACT contactInfo = new MYCONTACT();
                        UISipBuddyListMessage.SipBuddyInfo value = mList.get(i);
                       contactInfo.SIPID = value.mBuddyId;
                       contactInfo.AID      = "";
                       contactInfo.ABID     = "(*OCS*)_"+value.mBuddyId;
                       contactInfo.FName =     value.mBuddyName;
                       contactInfo.LName = "";
                       contactInfo.HPhone = "";
                       contactInfo.WPhone = "";
                       contactInfo.MPhone = "";
                       contactInfo.OPhone = "";
                       contactInfo.Fax = "";
                       contactInfo.Email = "";
                       contactInfo.Presence = value.mBuddyPresence;
                       contactInfo.State = "Active";
                       contactInfo.GID = mGroup;
                       mContactList.add( contactInfo );
                    }
                    
                     refreshContactList("", "MainAppUIMESSAGE_SIP_BUDDY_LIST");
                    break;
                }
            /* Presence of an OCS buddy */
            case MessageConstants.MESSAGE_SIP_BUDDY_PRESENCE:
                {
                    UISipBuddyPresenceMessage presence = UnrollXml.getUISipBuddyPresenceMessage( engineMessage.getXmlString() );
                    Dlog.log("MainAppUI", "MESSAGE_PRESENCE: " + presence.getBuddy() + " Presence is : " + presence.getPresence());
                    String buddyId= presence.getBuddy();
                    String newPresence= presence.getPresence();
                    // Buddies from these lists are found by their prefixed ABID; everything else
                    // follows MESSAGE_PRESENCE.
                    String presenceIndexKey = "(*OCS*)_"+buddyId;
                    for( int iter=0;iter<mContactList.size();iter++ ) {
                    	MYCONTACT myContact = mContactList.get(iter);
                        if( myContact.ABID.compareTo(presenceIndexKey) == 0 ) {
                            if(myContact.State == null || (myContact.State.compareTo("Blocked") == 0) || (myContact.State.compareTo("Pending") == 0))
                            {
                                break;
                            }
                            String prevPresence = myContact.Presence;
                            myContact.Presence = newPresence;

                            boolean isOfflineNotif = (newPresence.compareTo("Offline") == 0) ? true : false;
                            boolean wasOffline = (prevPresence.compareTo("Offline") == 0)? true: false;

                            String statusMsg;
                            Bundle activeSessionData = AppStatusMgr.getActiveSessionData(presenceIndexKey, "" + AppConst.A_INSTANT_MESSAGE_ID);
                            if( activeSessionData != null ) {
                                statusMsg = "";
                                // If currently in offline.
                                if( isOfflineNotif ) {
                                    // Was not offline earlier.
                                    if( !wasOffline ) {
                                        statusMsg = buddyId + " is offline and ur messages will not be delivered!!<br/>";
                                        statusMsg = IMController.coverWithFontTAG(statusMsg, "", "#f00", IMController.FONT_SIZE_TO_DISPLAY, true);
                                    }
                                } else {
                                    // Was offline earlier.
                                    if( wasOffline ) {
                                        statusMsg = buddyId + " is online!!<br/>";
                                        statusMsg = IMController.coverWithFontTAG(statusMsg, "", "#0f0", IMController.FONT_SIZE_TO_DISPLAY, true);
                                    }
                                }
                                if( isOfflineNotif || wasOffline ) {
                                    statusMsg = IMController.coverWithBasicTAGs(statusMsg, true, false, false);
                                    IMController.saveIM(presenceIndexKey, statusMsg, null);
                                    String crntImUser = IMController.getRemoteSipid(); 
                                    if( crntImUser.compareTo(buddyId) == 0 ) {                            
                                    Handler targetHandler = IMController.getHandler();
                                        final String _abid = presenceIndexKey;
                                        final String _from = buddyId;
                                        final String _statusMsg = statusMsg;
                                        final String _presence = newPresence;
                                        targetHandler.post(new Runnable() {
                                            public void run() {
                                                IMController.setPresenceNofity(_abid, _from, _statusMsg, _presence);
                                            }
                                        });
                                    }
                                }
                            }

                            // Checking for hide offline friends & Refreshing
                            int CurrentValue = PrefController.getPreferences(PrefController.Pref.HIDE_OFFLINE_CONTACTS);
                            if( (CurrentValue == 1) && (wasOffline || isOfflineNotif) ) {
                                                            startNextActivity(AppConst.A_CONTACT_LIST_ID, -1 , AppConst.EMPTY_INTENT);
                            }
                            else{
                                CLController.updatePresenceOnUI(myContact, prevPresence);
                            }
                            break;
                        }
                    }
                    break;
                }

            default:
            {
                Dlog.log("MainAppUI", "Unexpected Engine event: " + engineMessage.Type());
                break;
            }
        }
    }

	
	/**
	 * Sets presence to Online, releases the contact-list block and opens the contact list. Each
	 * caller sets mState to ACTIVE first, since IDLE would stop the list from opening.
	 */
	private void onLoggedIn() {
		AppStatusMgr.setPresence(AppConst.Presence.Online);
		AppStatusMgr.unblockCL_UI("MainAppUI OnLoggedIn");
		startNextActivity(AppConst.A_CONTACT_LIST_ID, AppConst.A_STATUS_WINDOW_ID, AppConst.EMPTY_INTENT);
	}


	/**
	 * Closes everything tied to the engine session: alerts, ringing, the accepted call, video or
	 * app share, sessions, both call objects, and any open IM, preferences or manage-contact
	 * screen. Only the first accepted one of call, video and app share is idled, checked in that
	 * order.
	 */
	private void onEngineLogout() {
		Dlog.logE("MainAppUI", "onEngineLogout");
		mEngineLogout = true;
		AlertBox.removeAll();
		// end of active IM session
		IMController.setIdle(true);
		stopRingingOnCall("onEngineLogout");

		if (CallController.isCallAccepted()) {
			CallController.setIdle(true);
		} else if (VideoCallController.isCallAccepted()) {
			VideoCallController.remoteSideCallEnd();
			VideoCallController.setIdle(true);
		}else if (ASController.isCallAccepted()) {
			ASController.setIdle(true);
		}

		AppStatusMgr.removeAll();

		callIdle();
		appShareIdle();

		Dlog.logE("MainAppUI", "call/video call/app share view are closed");
				
		// finish any opened IM views
		InstantMessage im = IMController.getInstantMessage();
		if (im != null) {
			im.finish();
		}
		IMController.setIdle(true);
		Dlog.logE("MainAppUI", "IM view are closed");
		// finish any opened Preferences views
		Preferences pref = PrefController.getPrefController();
		if (pref != null) {
			pref.finish();
		}
		Dlog.logE("MainAppUI", "Preferences view are closed");
		// finish any opened ManageContact views
		ManageContact mc = MCController.getManageContact();
		if (mc != null) {
			mc.finish();
		}
		Dlog.logE("MainAppUI", "ManageContact view are closed");
	}


	/**
	 * Finishes the contact-list and login screens by request code, then this activity through
	 * doFinish.
	 */
	private void runAppShutter() {
		Dlog.log("MainAppUI", "RunAppShutter()");
	
		finishActivity(AppConst.A_CONTACT_LIST_ID);
		finishActivity(AppConst.A_LOGIN_ID);
		doFinish();
	}

	
	/**
	 * Removes sessions, alerts and PSTN data. With clearAll it also idles IM, the call and the app
	 * share and empties the data model; every caller shown passes true.
	 */
	private void clearOnSignOut(boolean clearAll) {
		Dlog.log("MainAppUI", "clearOnSignOut :" + clearAll);
		
		AppStatusMgr.removeAll();
		AlertBox.removeAll();
		
		mPstn = null;
		
		if (clearAll) {
			IMController.setIdle(true);
			callIdle();
			appShareIdle();
			clearDataModel();
		}
	}

	
	private void clearDataModel() {
		if (mDataModel != null) {
			mDataModel.clear();
		}
	}


	/**
	 * Runs after a successful web login. It points the SIP and P2P settings at the servers named
	 * in the login reply, rebuilds mContactList from the parsed contacts with every presence
	 * Offline, applies the config and starts the engine, then loads preferences. mGroups becomes
	 * the login parameters' own map, so group edits show in both.
	 */
	private void doEcStart() {
		Dlog.log("MainAppUI", "doLogin");
		try {
			mConfig = mEngine.ConfigurationFromNative();
			mConfig.SaveSIPSettings(false);
			// Set values
			MasConfig.SIP_SETTINGS Sip = mConfig.SipSettings();
			mConfig.P2PSupported(true);

			if (Sip == null) {
				Dlog.log("MainAppUI", "Sip is null");
			}
			// temperory
			Sip.Domain = "sipdomain.example";
			Sip.ProxyAddress = mDataModel.mLoginParams.Reflector;
			Sip.ProxyPort = "4000";
			Sip.OutboundAddress = "";
			Sip.OutboundPort = "";
			Sip.Voicemail = "";
			Sip.Username = mDataModel.mLoginParams.Login;
			Sip.Password = mDataModel.mLoginParams.Pwd;
			// Set P2P values
			MasConfig.P2P_SETTINGS p2p = mConfig.P2PSettings();
			p2p.Stun = mDataModel.mLoginParams.Reflector;
			p2p.Link = mDataModel.mLoginParams.Reflector;

			p2p.TunnelIp = mDataModel.mLoginParams.TunnelIP;
			p2p.TunnelPort = mDataModel.mLoginParams.TunnelPort;

			p2p.RtspIp = mDataModel.mLoginParams.RtspIp;
			p2p.RtspPort = mDataModel.mLoginParams.RtspPort;
			
			Dlog.logE("MainAppUI", "doLogin RTSPServer IP:" + p2p.RtspIp + ", Port:" + p2p.RtspPort);
			mGroups = mDataModel.mLoginParams.Groups;

			// The list is rebuilt from scratch, not merged.
			mContactList.clear();
			for (DataModel.CONTACT iter : mDataModel.mContactsList) {
				MYCONTACT contact = new MainAppUI.MYCONTACT();
				contact.SIPID = iter.SIPID;
				contact.AID = iter.AID;
				contact.ABID = iter.ABID;
				contact.FName = iter.FName;
				contact.LName = iter.LName;
				contact.HPhone = iter.HPhone;
				contact.WPhone = iter.WPhone;
				contact.MPhone = iter.MPhone;
				contact.OPhone = iter.OPhone;
				contact.Fax = iter.Fax;
				contact.Email = iter.Email;
				contact.Presence = "Offline";
				contact.State = iter.State;
				contact.GID = iter.GID;
				mContactList.add(contact);
			}
			mConfig.Update(mEngine, mConfig);
			mAutoLogin = LoginController.getRemPwdStatus();
			mEngine.Start(mDataModel.mLoginParams.Login, mDataModel.mLoginParams.Pwd, mAutoLogin);
			
			mPref = doEcGetPreference();
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doLogin Exp:" + e);
			Dlog.error("MainAppUI", e);
		}
	}

	
	/**
	 * Each publish method keeps the status in mPresence and sends it through the engine; only the
	 * Offline one checks for a missing engine.
	 */
	public void doEcPublishOnline() {
		Dlog.log("MainAppUI", "OnPerformOnline");
		mPresence = "Online";
		mEngine.Publish(mPresence);
	}

	public void doEcPublishOffline() {
		Dlog.log("MainAppUI", "OnPerformOffline");
		mPresence = "Offline";
		if (mEngine != null) {
			mEngine.Publish(mPresence);
		}
	}

	public void doEcPublishAway() {
		Dlog.log("MainAppUI", "OnPerformAway");
		mPresence = "Away";
		mEngine.Publish(mPresence);
	}

	public void doEcPublishBusy() {
		Dlog.log("MainAppUI", "OnPerformBusy");
		mPresence = "Busy";
		mEngine.Publish(mPresence);
	}


	/**
	 * True when this process appears in the running list with background importance; a process
	 * that does not appear counts as foreground.
	 */
	private boolean isBackgroundApp() {
		ActivityManager act = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = act.getRunningAppProcesses();
		boolean isBackground = false;
		for (ActivityManager.RunningAppProcessInfo inf : list) {
			Dlog.log("MainAppUI", "inf.processName:" + inf.processName
					+ ", pid:" + inf.pid + ", importance:" + inf.importance);
			// 400: process is in the background
			if (inf.pid == mAppProcessId && inf.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
				isBackground = true;
				break;
			}
		}
		return isBackground;
	}

	
	/**
	 * Posts a call, video or app-share notification whose id is the activity id, so callIdle and
	 * appShareIdle can cancel it by that id. Tapping it opens the contact list. Other ids post
	 * nothing.
	 */
	private void bringActivityToFront(int activityId, String from) {
		Dlog.logE("MainAppUI", "bringActivityToFront");
		int icon = 0;
		CharSequence contentTitle = MasDef.getAppName();  // message title
		CharSequence contentText = "";

		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(this, ContactList.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		switch (activityId) {
			case AppConst.A_CALL_ID : {
				icon = R.drawable.xcall;
				
				CharSequence blinkingText = "Audio call from " + contentTitle + "!!";
				contentText = "Audio call received from " + from;  // message text
				Notification notification = new Notification(icon, blinkingText, when);
				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(AppConst.A_CALL_ID, notification);
				break;
			}
			case AppConst.A_VIDEO_CALL_ID : {
				icon = R.drawable.xvideoCall;
				
				CharSequence blinkingText = "Video call from " + contentTitle + "!!";
				contentText = "Video call received from " + from;
				Notification notification = new Notification(icon, blinkingText, when);
				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(AppConst.A_VIDEO_CALL_ID, notification);
				break;
			}
			case AppConst.A_APP_SHARE_ID : {
				icon = R.drawable.xappShare;
				CharSequence blinkingText = "AppShare from  " + contentTitle + "!!";
				contentText = "AppShare invite received from " + from;
				Notification notification = new Notification(icon, blinkingText, when);
				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(AppConst.A_APP_SHARE_ID, notification);
				break;
			}
			default: break;
		}
	}

	
	/**
	 * Announces an incoming call, video call or app share: a notification when the app is in the
	 * background, an accept/reject alert that names the caller, and the ringing tone. The text
	 * picks PSTN or conference wording from mPstnCallType and the call type.
	 */
	private void showCallAlert(int activityId, UICALLOBJ receivedCallObj) {
		if (isBackgroundApp()) bringActivityToFront(activityId, receivedCallObj.SIPID);
				
		// Read before showAlert. When it is false, dismissAlertBox is called afterwards with the
		// pull-back code.
		boolean responseDone = AlertBox.isResponseDone();

		int alertBoxId = AppConst.AB_TITLE_ID_IMCOMING_CALL;
		String msg = "Incoming Call From:";
		switch (activityId) {
			case AppConst.A_CALL_ID: {
				msg = "Incoming Call From:";
				if(mPstnCallType != 0) msg = "Incoming Call(PSTN) From:";
				break;
			}
			case AppConst.A_VIDEO_CALL_ID: {
				msg = isVideoConference() ? "Incoming Video Conference From:" : "Incoming Video Call From:";
				if(mPstnCallType != 0) msg = "Incoming Video Call(PSTN) From:";
				break;
			}
			case AppConst.A_APP_SHARE_ID : {
				msg = "Incoming AppShare From:";
				break;
			}
			default: break;
		}
	
		Bundle bData = new Bundle();
		bData.putString("REMOTE_SIPID", receivedCallObj.SIPID);
		bData.putInt("ACTIVITY_ID", activityId);
		AlertBox.showAlert(alertBoxId, DialogBox.Type.B4_ACCEPT_REJECT, bData, msg, receivedCallObj.SIPID);
		
		ringingOnCall(activityId, false);
		
		if (!responseDone) {
			dismissAlertBox(false, alertBoxId);
		}
	}

	
	/**
	 * For a call end, the showing alert is dismissed and removed only when it is the incoming-call
	 * alert or one of the two custom ids listed, with the pull-back-and-wait code. Otherwise the
	 * alert for forWhat is dismissed with the pull-back code and kept in the queue.
	 */
	private void dismissAlertBox(boolean callEnd, int forWhat) {		
		boolean showAlertBox = true, removeAlertBox = false;
		int responseCode = AppConst.AB_RESPONSE_PULL_BACK_AND_WAIT;
		
		int showAlertBoxId = AlertBox.getId();
		
		if (callEnd) {
			switch (showAlertBoxId) {
				case AppConst.AB_TITLE_ID_IMCOMING_CALL:
				case R.id.asom_ItemPf_Custom:
				case R.id.asom_ItemZf_Custom: {
					removeAlertBox = true;
					AlertBox.dismiss(forWhat, showAlertBox, removeAlertBox, responseCode);
					break;
				}
			
				default: break;
			}
		} else {
			responseCode = AppConst.AB_RESPONSE_PULL_BACK;
			AlertBox.dismiss(forWhat, showAlertBox, removeAlertBox, responseCode);
		}
	}


	/**
	 * Switches audio to the speaker and loops the ringing tone until stopRingingOnCall.
	 */
	private void ringingOnCall(int actId, boolean outGoingCall) {
		mAudioDeviceControl.setSpeakerMode(true, false);
		mRingTonePlayerCall.playFile(R.raw.ringing, true);
	}

	
	/**
	 * Checks the player for null, because doFinish clears it.
	 */
	private void stopRingingOnCall(String fromFun) {
		if (mRingTonePlayerCall != null) {
			mRingTonePlayerCall.stop();
		}
	}

	
	public MyMediaPlayer getMyPlayerForIm() {
		return mRingTonePlayerForIm;
	}

	
	/**
	 * Starts a conference with the given parties. It refuses when a call already exists or the
	 * list is empty. It sets presence to Busy, adds a tile and a list entry for each valid party,
	 * starts a video or audio conference through the engine, then opens the matching screen with
	 * ringing.
	 */
	public void doEcConferenceCallStart(String[] parties, boolean endableVideoCall) {
		Dlog.log("MainAppUI", "doEcConferenceCallStart parties:" + parties.toString()
				+ ", endableVideoCall:" + endableVideoCall);
		try {
			if (mCallObj.CallId.length() > 0) {
				Dlog.logE("MainAppUI", "doEcConferenceCallStart Already in a call with "
						+ mCallObj.SIPID + ", callId:" + mCallObj.CallId);
				return;
			}
			
			if ((parties == null) || (parties.length < 1)) {
				Dlog.logE("MainAppUI", "doEcConferenceCallStart parties can't be empty");
				return;
			}
			
			mPresence_prv = mPresence;
			mPresence = "Busy";
			
			int startActivityId;
			int endActivityId = AppConst.A_CONTACT_LIST_ID;
			Intent data = new Intent();
			data.putExtra("REMOTE_SIPID", parties[0]);
			// Re-initialize the call Type
			mCallObj.pstnCallType = 0;
			mPstnCallType = mCallObj.pstnCallType;
			
			String partiesStr="";
			// Null entries and the text null are skipped; for bob, null, carol the list is
			// <bob/><carol/> before the Buddies wrapper is added.
			for(int i=0; i<parties.length; i++) {
				if ((parties[i] != null) && !parties[i].equalsIgnoreCase("null")) {
					partiesStr = partiesStr + "<" + parties[i] + "/>";
					VideoCallController.addParty("*" + parties[i], false);
				}
			}
			
			partiesStr = MyXmlUtils.getXmlTagValue("Buddies", partiesStr);
			Dlog.log("MainAppUI", "doEcConferenceCallStart partiesStr:" + partiesStr);
			
			mCallObj.type = CallType.OUTGOING_VIDEO_CONF;
			
			VideoCallController.setIncomingConf(false);
			
			if (endableVideoCall) {
				startActivityId = AppConst.A_VIDEO_CALL_ID;
				mCallObj.Activity = UIACTIVITY.VIDEO;
				final VIDEO_UI_PARAMS params = new VIDEO_UI_PARAMS();
				getAssignVideoParams(params, true);
				mCallObj.CallId = mEngine.CallVideoStart(partiesStr, true, params);
				Dlog.log("MainAppUI", "doEcConferenceCallStart - CallId : " + mCallObj.CallId);
			} else {
				startActivityId = AppConst.A_CALL_ID;
				mCallObj.Activity = UIACTIVITY.CALL;
				mCallObj.CallId = mEngine.CallStart(partiesStr, true);
			}
			mOutgoingCall = true;
			mCallObj.State = UICALLSTATE.INITIATED;
			// The first party serves as the remote side for the screen and the session key.
			mCallObj.SIPID = parties[0];
			AppStatusMgr.setCallStartTime(System.currentTimeMillis());
			VideoCallController.setCallAccepted(true);

			Dlog.log("MainAppUI", "doEcConferenceCallStart set call status msg");
			VideoCallController.setStatusMsg("In Call With");
			VideoCallController.setRemoteSipid(mCallObj.SIPID);
		
			Bundle extra = new Bundle();
			AppStatusMgr.addActiveSession(getAbidFromSipid(mCallObj.SIPID), "" + AppConst.A_VIDEO_CALL_ID, extra);
			
			mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE, true);
	
			Dlog.log("MainAppUI", "doEcConferenceCallStart Created a callview and callId: "
					+ mCallObj.CallId);
				
			// The call type, Busy presence, accepted flag, active session and speaker mode are all
			// set by now. An empty id undoes them and skips opening the view and the ringback.
			if (mCallObj.CallId.trim().length() < 1) {
				Dlog.log("MainAppUI", "doEcConferenceCallStart mCallObj.CallId unable to find call id");
				mPresence = mPresence_prv;
				VideoCallController.setIdle(true);
				callIdle();
				return;
			}
			
			Dlog.log("MainAppUI", "doEcConferenceCallStart(" + parties.toString() + ") mCallObj.CallId = " + mCallObj.CallId);
			
			startNextActivity(startActivityId, endActivityId, data);
			ringingOnCall(startActivityId, true);

		} catch (Exception e) {
			Dlog.logE("MainAppUI", "doEcConferenceCallStart Exp:" + e);
			Dlog.error("MainAppUI", e);
		}
	}


	/**
	 * Resets the call object to its empty shape and clears the PSTN call data. The notification
	 * for video or audio is cancelled first, based on the activity, before that field is cleared.
	 * Needs mCallObj and mNotificationManager, which constructL and onCreate set.
	 */
	public void callIdle() {
		// Clear Call Notification
		if (mCallObj.Activity == UIACTIVITY.VIDEO) {
			mNotificationManager.cancel(AppConst.A_VIDEO_CALL_ID);
		}else {
			mNotificationManager.cancel(AppConst.A_CALL_ID);
		}
		
		mCallObj.CallId = "";
		mCallObj.SIPID = "";
		mCallObj.Activity = UIACTIVITY.NONE;
		mCallObj.State = UICALLSTATE.NONE;
		mCallObj.Voice = false;
		mCallObj.ShareMode = 0;
		mCallObj.MuteState = false;
		mCallObj.HoldState = false;
		mCallObj.ConfParties = null;
		mCallObj.key = "";
		mCallObj.gsmCallState = -1;
		mCallObj.type = CallType.NO_CALL;
		mCallObj.pstnCallType = 0;
		 
		if (mPstn != null) {
			mPstn.remotePstnNumber = "";
			mPstn.callType = 0;
		}
		mPstnCallType = 0;
		
		// Resets every delayed-accept slot and the write position to the first slot.
		mDelayedPartyPos = 0;
		if (mDelayedPartyAccept == null)
			return;
		
		for (int i=0; i<mDelayedPartyAccept.length; i++) {
			mDelayedPartyAccept[i] = null;
		}
	}

	
	/**
	 * Resets the share object and the PSTN call data the same way callIdle does for calls, after
	 * cancelling the app-share notification.
	 */
	public void appShareIdle() {
		Dlog.log("MainAppUI", "AppShareIdle() - clear all AppShare info");
		//Clear AppShare notification
		mNotificationManager.cancel(AppConst.A_APP_SHARE_ID);
		mAppShareObj.CallId = "";
		mAppShareObj.SIPID = "";
		mAppShareObj.Activity = UIACTIVITY.NONE;
		mAppShareObj.State = UICALLSTATE.NONE;
		mAppShareObj.Voice = false;
		mAppShareObj.ShareMode = 0;
		mAppShareObj.MuteState = false;
		mAppShareObj.ConfParties = null;
		mAppShareObj.key = "";
		mAppShareObj.gsmCallState = -1;
		mAppShareObj.pstnCallType = 0;
		mAppShareObj.type = CallType.NO_CALL;

		if (mPstn != null) {
			mPstn.remotePstnNumber = "";
			mPstn.callType = 0;
		}
		mPstnCallType = 0;
	}

	
	/**
	 * Zeroes the remote and local rectangles, sets the conference flag and returns the same object
	 * it was given.
	 */
	private VIDEO_UI_PARAMS getAssignVideoParams(final VIDEO_UI_PARAMS params, boolean enableConf) {
		params.remote.top = 0;
		params.remote.left = 0;
		params.remote.bottom = 0;
		params.remote.right = 0;
		params.local.top = 0;
		params.local.left = 0;
		params.local.bottom = 0;
		params.local.right = 0;
		params.Conference = enableConf;
		return params;
	}

	
	/**
	 * true if the current call is active or initiated, else false
	 */
	public boolean isCallActiveState() {
		if (mCallObj != null) {
			Dlog.log("MainAppUI", "isCallActiveState " + mCallObj.State.name());
			// ALERTED, an invite not yet answered, does not count as active.
			switch (mCallObj.State) {
				case ACTIVE:
				case INITIATED:
					return true;
				default :break;
			}
		}
		return false;
	}


    public CallType getCallType() {
        Dlog.logE("MainAppUI", "getCallType mCallObj.type:" + mCallObj.type.name());
        return mCallObj.type;
    }


    /**
     * Both incoming and outgoing conference types count.
     */
    public boolean isVideoConference() {
        Dlog.logE("MainAppUI", "isVideoConference mCallObj.type:" + mCallObj.type.name());
        return mCallObj.type == CallType.INCOMING_VIDEO_CONF ||
               mCallObj.type == CallType.OUTGOING_VIDEO_CONF;
    }

    
    /**
     * ACTIVE or INITIATED counts; ALERTED does not, and the callers pair this with a check for the
     * incoming-call alert.
     */
    public boolean isAppShareActiveState() {
        if (mAppShareObj != null) {
            Dlog.log("MainAppUI", "isAppShareActiveState " + mAppShareObj.State.name());
    
            switch(mAppShareObj.State) {
            case ACTIVE:
            case INITIATED: 
                return true;
            default:
                break;
            }
        }
        return false;
    }


    public boolean getHoldState() {
        return mCallObj != null ? mCallObj.HoldState : false;
    }


    public boolean  isAppShareVoiceEnabled() {
        Dlog.logE("MainAppUI", "isAppShareVoiceEnabled " +  mAppShareObj.Voice);
        return mAppShareObj.Voice;
    }

    
    public boolean getAppShareMuteState() {
        return mAppShareObj.MuteState;
    }

       
    /**
     * Places a one-to-one audio or video call, or a PSTN call when pstnCall is set. It refuses
     * while a call id exists or the target is empty. It sets presence to Busy, records the call
     * type, and asks the engine for a call id.
     */
    public void doEcCallStart(String to, boolean endableVideoCall, boolean pstnCall) {
        Dlog.logE("MainAppUI", "doEcCallStart to:" + to + ", endableVideoCall:" + endableVideoCall + ", pstnCall:" + pstnCall);
        try {
            if (mCallObj.CallId.length() > 0) {
                Dlog.logE("MainAppUI", "doEcCallStart Already in a call with " + mCallObj.SIPID + ", callId:" + mCallObj.CallId);
                return;
            }

            // Don't initiate a call for an empty target
            if (to.length() < 1) {
                Dlog.logE("MainAppUI", "doEcCallStart remoteSipId or PSTN number is empty");
                return;
            }

            mPresence_prv = mPresence;
            mPresence = "Busy";

            Intent data = new Intent();
            data.putExtra("REMOTE_SIPID", to);

            int store_UIActivity_id = AppConst.A_CONTACT_LIST_ID;
            int UIActivity_id;

            // The PSTN type is 2 for video and 1 for audio and is copied into mPstn, which must
            // already have been set from the login reply.
            if (pstnCall) {
                data.putExtra("PSTN_CALL", true);
                mCallObj.pstnCallType = endableVideoCall ? 2 : 1;
                mPstn.remotePstnNumber = to;
                mPstn.callType = mCallObj.pstnCallType;
            } else {
                mCallObj.pstnCallType = 0;
            }

            mPstnCallType = mCallObj.pstnCallType;
            if (endableVideoCall) {
                mCallObj.type = CallType.OUTGOING_VIDEO;
                UIActivity_id = AppConst.A_VIDEO_CALL_ID;
                mCallObj.Activity = UIACTIVITY.VIDEO;

                VIDEO_UI_PARAMS video_UI_PARAMS = new VIDEO_UI_PARAMS();
                video_UI_PARAMS = getAssignVideoParams(video_UI_PARAMS, false);

                mCallObj.CallId = mEngine.CallVideoStart(to, false, video_UI_PARAMS);
                Dlog.log("MainAppUI", "doEcCallStart CallId:" + mCallObj.CallId);
            } else {
                mCallObj.type = CallType.OUTGOING_AUDIO;
                UIActivity_id = AppConst.A_CALL_ID;
                mCallObj.Activity = UIACTIVITY.CALL;

                mCallObj.CallId = mEngine.CallStart(to, false);
            }

            mOutgoingCall = true;
            mCallObj.State = UICALLSTATE.INITIATED;
            mCallObj.SIPID = to;
            Dlog.log("MainAppUI", "doEcCallStart Created a callview and callId: " + mCallObj.CallId);
            // Only a non-blank CallId from the engine opens the call screen and starts ringing.
            // A blank one puts the presence and the call object back to idle.
            if (mCallObj.CallId.trim().length() < 1) {
                Dlog.log("MainAppUI", "doEcCallStart mCallObj.CallId unable to find call id");
                mPresence = mPresence_prv;
                callIdle();
            } else {
                Dlog.log("MainAppUI", "doEcCallStart("+to+") mCallObj.CallId = " + mCallObj.CallId);
                startNextActivity(UIActivity_id, store_UIActivity_id, data);
                ringingOnCall(UIActivity_id, true);
            }
        }
        catch (Exception e) {
            Dlog.logE("MainAppUI", "doEcCallStart Exp:" + e);
            Dlog.error("MainAppUI", e);
        }
    }

    
    /**
     * Answers a pending add-party invite by its key, after stopping the ringing tone.
     */
    public void doEcConfAddPartyResponse(boolean accepted) {
        Dlog.log("MainAppUI", "doEcConfAddPartyResponse accepted:" + accepted + ", key:" + mCallObj.key);

        stopRingingOnCall("doEcConfAddPartyResponse");

        if (accepted) {
            mEngine.AddPartyConfAccept(mCallObj.key);
        } else {
            mEngine.AddPartyConfReject(mCallObj.key);
        }
    }

    
    /**
     * Answers the alerted call. With no call id but a key, the add-party invite is accepted
     * instead. A call already ACTIVE or INITIATED is left alone. Video conferences build their
     * tiles before accepting, and other calls are accepted directly. The call screen then opens
     * with the contact list saved as the return view.
     */
    public void doEcCallAccept () {
        Dlog.logE("MainAppUI", "doEcCallAccept callId: " + mCallObj.CallId+ " and State: " + String.valueOf(mCallObj.State) +" Activity:" + String.valueOf(mCallObj.Activity));
        try {
            int UIActivity_id = AppConst.A_CALL_ID;
            if(mCallObj.Activity == UIACTIVITY.VIDEO) {
                UIActivity_id = AppConst.A_VIDEO_CALL_ID;
            }
            AppStatusMgr.getMainAppUI().mNotificationManager.cancel(UIActivity_id);

            if (mCallObj.CallId.length() < 1 && mCallObj.key.length() > 0) {
                doEcConfAddPartyResponse(true);
            } else {
                stopRingingOnCall("doEcCallAccept");

                if (mCallObj.State == UICALLSTATE.ACTIVE || mCallObj.State == UICALLSTATE.INITIATED) {
                    Dlog.logE("MainAppUI", "doEcCallAccept call is either active or we initiated the call, returning");
                } else {
                    int storeActiveUI = AppStatusMgr.getActiveView(AppConst.A_CONTACT_LIST_ID, true);
                    if (mCallObj.Activity == UIACTIVITY.VIDEO) {
                        UIActivity_id = AppConst.A_VIDEO_CALL_ID;
    
                        VIDEO_UI_PARAMS params = new VIDEO_UI_PARAMS();
                        // A non-null ConfParties marks a conference invite. The call becomes
                        // ACTIVE first, so that later MESSAGE_SYNCHRONIZE joins add tiles
                        // directly.
                        if (mCallObj.ConfParties != null) {
                            mCallObj.State = UICALLSTATE.ACTIVE;

                            VideoCallController.setIncomingConf(mCallObj.type == CallType.INCOMING_VIDEO_CONF);

                            // The caller's tile gets flag true, other parties get a * prefix and
                            // false, and our own name is skipped. For caller bob with parties bob,
                            // carol and ourselves, the tiles are bob and *carol.
                            for (int i = 0; i < mCallObj.ConfParties.length; i++) {
                                String sipId = mCallObj.ConfParties[i];
        
                                if (sipId != null) {    // skip missing parties
                                    if (sipId.equals(mCallObj.SIPID)) {
                                        // the caller
                                        VideoCallController.addParty(sipId, true);
                            
                                    } else if (!sipId.equals(LoginController.getUsername()) ) {
                                        // party not ourself, thus a remote party
                                        VideoCallController.addParty("*" + sipId, false);
                                    }
                                    // skip ourself
                                }
                            }

                            // Replays delayed party changes after the invite list is built.
                            for (int i = 0; i< mDelayedPartyAccept.length; i++) {
                                String sipId = mDelayedPartyAccept[i];
                                Dlog.log("MainAppUI", "doEcCallAccept mDelayedPartyAccept["+i+"]" + sipId);
                                if (sipId != null) {
                                    if (sipId.endsWith("**")) {
                                        VideoCallController.removeParty(sipId.substring(1, sipId.length() - 2));
                                    } else {
                                        VideoCallController.addParty(sipId, true);
                                    } 
                                }
                            }
                            params = getAssignVideoParams(params, true);

                            mEngine.CallVideoAccept(mCallObj.CallId, params);
                            VideoCallController.setCallAccepted(true);
                            VideoCallController.setButtonVisibility(View.VISIBLE);

                            Dlog.log("MainAppUI", "set call status msg");
                            VideoCallController.setStatusMsg("In Call With");
                            VideoCallController.setRemoteSipid(mCallObj.SIPID);

                            AppStatusMgr.setCallStartTime(System.currentTimeMillis());

                            mCallObj.type = CallType.INCOMING_VIDEO_CONF;

                            Bundle data = new Bundle();
                            AppStatusMgr.addActiveSession(getAbidFromSipid(mCallObj.SIPID), UIActivity_id + "", data);
                            mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE, true);
                        } else {
                            params = getAssignVideoParams(params, false);
                            mEngine.CallVideoAccept(mCallObj.CallId, params);
                        }
                    }
                    else if (mCallObj.Activity == UIACTIVITY.CALL) {
                        UIActivity_id = AppConst.A_CALL_ID;
                        mEngine.CallAccept(mCallObj.CallId);
                    }

                    Intent intent = new Intent();
                    intent.putExtra("REMOTE_SIPID", mCallObj.SIPID);
                      
                    AppStatusMgr.unblockCL_UI("MainAppUI doEcCallAccept");

                    startNextActivity(UIActivity_id, storeActiveUI, intent);
                }
            }
        }
        catch (Exception e) {
            Dlog.error("MainAppUI", e);
        }
    }

    
    /**
     * Accepts the alerted app share in view mode with voice off, whatever the invite asked for,
     * then opens the app-share screen.
     */
    public void doEcAppShareAccept() {
        Dlog.log("MainAppUI", "doEcAppShareAccept callId: " + mAppShareObj.CallId +" and call State:"+String.valueOf(mAppShareObj.State));
            
        try {
            AppStatusMgr.getMainAppUI().mNotificationManager.cancel(AppConst.A_APP_SHARE_ID);
            
            if (mAppShareObj.State == UICALLSTATE.ACTIVE) {
                Dlog.log("MainAppUI", "doEcAppShareAccept Appshare is active");
            } else {    
                stopRingingOnCall("doEcAppShareAccept");
            
                int UIActivity_id = AppStatusMgr.getActiveView(AppConst.A_CONTACT_LIST_ID, true);

                if (mAppShareObj.Activity == UIACTIVITY.APPSHARE) {
                    ASController.setAppShareInterface();
                    // accept in view mode, without voice
                    COLLAB_PARAMS params = new COLLAB_PARAMS();
                    params.EnableVoice = false;
                    params.Service = EngineCommon.COLLABORATION_SERVICE.COLLABORATION_APPSHARE;
                    params.Mode = COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_VIEWMODE;
                    mEngine.AppShareAccept(mAppShareObj.CallId, params);
                }

                Intent intent = new Intent();
                intent.putExtra("REMOTE_SIPID", mAppShareObj.SIPID);   

                AppStatusMgr.unblockCL_UI("MainAppUI doEcAppShareAccept");
                mAudioDeviceControl.setSpeakerMode(false, true);
                startNextActivity(AppConst.A_APP_SHARE_ID, UIActivity_id, intent);
            }
        } catch (Exception e) {
            Dlog.log("MainAppUI", "doEcAppShareAccept Exp:"+e);
        }
        
    }

    
    /**
     * Opens the screen for a call that is already connected, as after a hand-off, without asking
     * the engine to accept. The call becomes ACTIVE, the controller is prepared, and video calls
     * get MediaAssist.
     */
    public void doEcCallSweep () {
        Dlog.log("MainAppUI", "doEcCallSweep callId: " + mCallObj.CallId +" and State: "+String.valueOf(mCallObj.State) + " Activity:"+String.valueOf(mCallObj.Activity));
        
        int UIActivity_id = -1;
        int storeActiveUI = AppStatusMgr.getActiveView(AppConst.A_CONTACT_LIST_ID, true);

        AppStatusMgr.setCallStartTime(System.currentTimeMillis());
        mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE, true);
        mCallObj.State = UICALLSTATE.ACTIVE;
    
        if (mCallObj.Activity == UIACTIVITY.VIDEO) {
            UIActivity_id = AppConst.A_VIDEO_CALL_ID;
            VideoCallController.setCallAccepted(true);
            VideoCallController.setButtonVisibility(View.VISIBLE);
            VideoCallController.setStatusMsg("In Call With");
            VideoCallController.setRemoteSipid(mCallObj.SIPID);     
            mEngine.MediaAssist(mCallObj.CallId); 
        } else if (mCallObj.Activity == UIACTIVITY.CALL) {
            UIActivity_id = AppConst.A_CALL_ID;
            CallController.setCallAccepted(true);
            CallController.setButtonVisibility(View.VISIBLE);
            CallController.setStatusMsg("In Call With:");
            CallController.setRemoteSipid(mCallObj.SIPID);
        }
            
        Bundle data = new Bundle();
        String remoteAbid = getAbidFromSipid(mCallObj.SIPID);
        AppStatusMgr.addActiveSession(remoteAbid, UIActivity_id+"", data);
        Intent intent = new Intent();
        intent.putExtra("REMOTE_SIPID", mCallObj.SIPID);
          
        AppStatusMgr.unblockCL_UI("MainAppUI doEcCallSweep");
        startNextActivity(UIActivity_id, storeActiveUI, intent);
    }

    
    /**
     * Accepts a handed-off share with the voice setting and share mode it arrived with: 0 maps to
     * DS_NONE, 1 to view and 2 to control. Any other number leaves the mode COLLAB_PARAMS starts
     * with.
     */
    public void doEcAppShareSweep() {
        Dlog.log("MainAppUI", "doEcAppShareSweep callId: " + mAppShareObj.CallId +" and call State:"+String.valueOf(mAppShareObj.State));

        int storeActiveUI = AppStatusMgr.getActiveView(AppConst.A_CONTACT_LIST_ID, true);

        if (mAppShareObj.Activity == UIACTIVITY.APPSHARE) {
            ASController.setAppShareInterface();
            mAppShareObj.State = UICALLSTATE.ACTIVE;
    
        }

        Dlog.log("MainAppUI", "doEcAppShareSweep->AppShareAccept");
        COLLAB_PARAMS params = new COLLAB_PARAMS();
        params.EnableVoice = mAppShareObj.Voice;
        params.Service = EngineCommon.COLLABORATION_SERVICE.COLLABORATION_APPSHARE;
        
        switch (mAppShareObj.ShareMode) {
        case 0:
            params.Mode = COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_NONE;
            break;
        case 1:
            params.Mode = COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_VIEWMODE;
            break;
        case 2:
            params.Mode = COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_CONTROLMODE2;
            break;
        }
            
        mEngine.AppShareAccept(mAppShareObj.CallId, params);            
        
        Intent intent = new Intent();
        intent.putExtra("REMOTE_SIPID", mAppShareObj.SIPID);   
                 
        AppStatusMgr.unblockCL_UI("MainAppUI OnAcceptAppShare");
        startNextActivity(AppConst.A_APP_SHARE_ID, storeActiveUI, intent);
    }


    /**
     * Ends or rejects the current call. An outgoing video conference is ended as a conference;
     * anything else is ended by call id. One-to-one PSTN video calls also report their duration to
     * the web service before the call object is reset.
     */
    public void doEcCallReject(String from) {
        Dlog.log("MainAppUI", "doEcCallReject Entry from:" + from + ", mCallObj:" + mCallObj.type.name());
        try {
            // An add-party request is rejected and the call object made idle; no call is ended.
            if (mCallObj.CallId.length() < 1 && mCallObj.key.length() > 0) {
                doEcConfAddPartyResponse(false);
                callIdle();
                return;
            }

            Dlog.log("MainAppUI", "doEcCallReject - sipid:"+mCallObj.SIPID+ ", callid:"+mCallObj.CallId);
            mCallObj.State = UICALLSTATE.NONE;

            if (mCallObj.type == CallType.OUTGOING_VIDEO_CONF) {
                mEngine.ConferenceEnd(mCallObj.CallId);
            } else {
                mEngine.CallEnd(mCallObj.CallId, false);
            }

            stopRingingOnCall("OnRejectVideoCall");

            if (!isVideoConference() && mCallObj.Activity == UIACTIVITY.VIDEO) {
                long duration = 0;
                if (VideoCallController.getTimer() != null) {
                    duration = VideoCallController.getTimer().getStartTime(); 
                    duration = System.currentTimeMillis() - duration;
                } else {
                    Dlog.logE("MainAppUI", "doEcCallReject Timer is not found!!!");
                }

                // Register the call end with the web service
                if (mPstnCallType != 0) {
                    Dlog.log("MainAppUI", "doEcCallReject endVideoCall duration:" + duration + ", mCallObj.SIPID:" + mCallObj.SIPID);
    
                    Map<String, String> post_fields = new HashMap<String, String>();
                    String wsid = "endVideoCall " + StringUtil.Guid();
                    
                    post_fields.put("aid", mDataModel.mLoginParams.AID);
                    post_fields.put("who", "remote");
                    post_fields.put("time", StringUtil.LocalTime("yyyy/MM/dd HH:mm:ss"));
                    post_fields.put("duration", duration+"");
                    post_fields.put("status", mOutgoingCall ? "outgoing" : "incoming");
                    post_fields.put("ClientCallID", mCallObj.CallId);
    
                    executeWebService(wsid, "endVideoCall", post_fields);
                }
            }

            callIdle();
        }
        catch (Exception e) {
            Dlog.logE("MainAppUI", "doEcCallReject Exp:" + e);
        }
        
        Dlog.log("MainAppUI", "doEcCallReject Exit. ");
    }

    
    /**
     * Ends an app-share call with the engine, stops ringing and resets the share object.
     */
    public void doEcAppShareReject() {
        Dlog.log("MainAppUI", "doEcAppShareReject Entry. " + mAppShareObj.Activity.name()+", "+mAppShareObj.State.name());
        mAppShareObj.State = UICALLSTATE.NONE;
    
        if (mAppShareObj.Activity == UIACTIVITY.APPSHARE)
            mEngine.CallEnd(mAppShareObj.CallId, false);
        stopRingingOnCall("doEcAppShareReject");
        appShareIdle();
        Dlog.log("MainAppUI", "doEcAppShareReject Exit.");
    }


    /**
     * Asks the engine to remove video from the current call.
     */
    public void doEcVideoDrop() {
        Dlog.log("MainAppUI", "doEcVideoDrop");
        boolean REMOVE_VIDEO = false;
        mEngine.CallRemove(mCallObj.CallId, REMOVE_VIDEO);
    }


    /**
     * Asks the engine to add video to the current call with non-conference parameters.
     */
    public void doEcVideoAdd() {
        Dlog.log("MainAppUI", "doEcVideoAdd "+mCallObj.CallId);
        VIDEO_UI_PARAMS video_UI_PARAMS = new VIDEO_UI_PARAMS();
        video_UI_PARAMS = getAssignVideoParams(video_UI_PARAMS, false);
        mEngine.CallAdd(mCallObj.CallId, video_UI_PARAMS);
        Dlog.log("MainAppUI", "doEcVideoAdd Done "+mCallObj.CallId);
    }


    void doEcVideoPauseResume(boolean aPause) {
        Dlog.log("MainAppUI", "doEcVideoPauseResume pause: " + aPause + ", callId: " + mCallObj.CallId);
        if (aPause)
            mEngine.CallVideoPause(mCallObj.CallId);
        else
            mEngine.CallVideoResume(mCallObj.CallId);
    }


    public void doEcCallDtmf(String callId, char value) {
        Dlog.log("MainAppUI", "doEcCallDtmf callId:" + callId + ", value" + value);
        mEngine.CallDTMF(callId, value);
    }


	/**
	 * Toggles mute and returns the new state. Video conferences mute locally by stopping and
	 * restarting the recorder; other calls ask the engine.
	 */
	public boolean doEcCallMuteUnmute() {
		if (mCallObj.MuteState) {
            mCallObj.MuteState = false;            
            if (isVideoConference()) {
                mAudioRecorder.StartRecordStream();
            } else {
                mEngine.CallUnmute(mCallObj.CallId);
            }
        } else {
            mCallObj.MuteState = true;
            if (isVideoConference()) {
                mAudioRecorder.StopRecorder();
            } else {
                mEngine.CallMute(mCallObj.CallId);
            }
        }

        Dlog.log("MainAppUI", "doEcCallMuteUnmute MuteState:" + mCallObj.MuteState);
        return mCallObj.MuteState;
	}


    /**
     * Toggles the share's mute through the engine and returns the new state.
     */
    public boolean doEcAppShareMuteUnmute() {
        if(mAppShareObj.MuteState == false)
        {
            mAppShareObj.MuteState = true;
            mEngine.CallMute(mAppShareObj.CallId);
        }
        else
        {
            mAppShareObj.MuteState = false;
            mEngine.CallUnmute(mAppShareObj.CallId);
        }
        Dlog.logE("MainAppUI", "doEcAppShareMuteUnmute "+mAppShareObj.MuteState);
        return mAppShareObj.MuteState;
    }


    /**
     * Asks for hold or unhold based on the current HoldState. The flag itself changes only when
     * the engine reports CALL_STATUS_HOLD or CALL_STATUS_ACTIVE, and gsmCallState is kept for that
     * report to pass on.
     */
    public void doEcCallHoldUnhold(int gsmCallState) {
        mCallObj.gsmCallState = gsmCallState;
        if(mCallObj.HoldState == false)
        {
            mEngine.CallHold(mCallObj.CallId);
        }
        else
        {
            mEngine.CallUnhold(mCallObj.CallId);
        }
        Dlog.log("MainAppUI", "doEcCallHoldUnhold "+mCallObj.HoldState+", gsmCallState:"+gsmCallState);
    }

    
    public void doEcCallMusic(boolean action)
    {
        Dlog.log("MainAppUI", "doEcCallMusic "+action);
        mEngine.CallMusic(mCallObj.CallId, action);
    }


    /**
     * Sends the text Base64-encoded when both the recipient and the message are non-empty;
     * otherwise nothing is sent.
     */
    public void doEcSendIm(String who, String message) {
        if(who != null && who.length()>0 && 
                message != null && message.length() > 0){
            mEngine.SendIM(who, 
                    Base64.base64_encode(message), false, false);
        }
    }


    public void doEcUpdateCameraInfo() throws Exception
    {
        mEngine.updateCameraInfo();
    }


    /**
     * Writes the speaker into the AV config and the three numbers as decimal strings into the
     * system settings, applies both and keeps info as mPref. A null speaker is stored as an empty
     * string.
     */
    public void doEcUpdatePreference(PreferenceInfo info) {
        Dlog.log("MainAppUI", "doEcUpdatePreference ShowContacts: "
                +info.hideOfflineContacts+", IMNotify: "+info.IMNotification+", SweepOn:"+info.sweepOn);

        try {
            MasConfig mConfig = mEngine.Configuration();
            SysDataConfig sConfig = mEngine.SystemConfiguration(false);
            mConfig.AvSettings().Speaker = (info.speaker != null) ? info.speaker : "";
            SysDataConfig.OTHER_SETTINGS os = sConfig.OtherSettings();
            os.HideOfflineContacts = ""+info.hideOfflineContacts;
            os.PlaySoundWhenContactSendsMessage=""+info.IMNotification;
            os.Sweep = info.sweepOn+"";

            mConfig.Update(mEngine, mConfig);
            sConfig.Update(mEngine, sConfig);
            mPref = info;
        } catch (Exception e) {
            Dlog.log("MainAppUI", "doEcUpdatePreference Exp:"+e);
            Dlog.error("MainAppUI", e);
        }
    }


    /**
     * Reads preferences from the engine config and the system settings, publishes them to
     * PrefController and returns them.
     */
    private PreferenceInfo doEcGetPreference() {
        PreferenceInfo info = new PreferenceInfo();
        MasConfig mConfig = mEngine.Configuration();
        SysDataConfig sConfig = mEngine.SystemConfiguration(true);
        MasConfig.AV_SETTINGS av = mConfig.AvSettings();
        SysDataConfig.OTHER_SETTINGS os = sConfig.OtherSettings();
        // An unset value is off.
        info.IMNotification = MyUtils.getInt(os.PlaySoundWhenContactSendsMessage, 0);
        info.hideOfflineContacts = MyUtils.getInt(os.HideOfflineContacts, 0);
        info.speaker = av.Speaker;
        info.sweepOn = MyUtils.getInt(os.Sweep, 0);

        PrefController.setPreferences(info);
        return info;
    }


    /**
     * Opens a screen by id with startActivityForResult, using the id as the request code so that
     * onActivityResult can route its return. EXIT shuts down, SIGNOUT allows only login, and IDLE
     * refuses the contact list. Any other start blocks the contact-list UI; a contact-list start
     * while the list is blocked is queued instead. The previously started screen is finished
     * first.
     */
    public void startNextActivity(int  startActivityId, int endActivityId, Intent intent) {
        try {
            Dlog.log("MainAppUI", "startNextActivity("+startActivityId+", "+endActivityId+", intent) mTestCountS:"+mTestCountS);
            mTestCountS++;
            if(mState == UISTATE.EXIT)
            {
                Dlog.log("MainAppUI", "startNextActivity->Exit-true");
                runAppShutter();
                return;
            }
            else if(mState == UISTATE.SIGNOUT && startActivityId != AppConst.A_LOGIN_ID)
            {
                Dlog.log("MainAppUI", "startNextActivity SignedOut = true && startActId!="+
                        startActivityId);
                return;
            }
            else if(mState == UISTATE.IDLE && startActivityId == AppConst.A_CONTACT_LIST_ID)
            {
                Dlog.log("MainAppUI", "startNextActivity Need to sign in");
                return;
            }

            if(startActivityId != AppConst.A_CONTACT_LIST_ID)
                AppStatusMgr.blockCL_UI("MainAppUI "+startActivityId);

            // A start id of -1 opens nothing.
            if(startActivityId != -1) {

                switch (startActivityId) {
                case AppConst.A_CONTACT_LIST_ID:

                    Dlog.log("MainAppUI", "startNextActivity ContactList - is Blocked UI? "+AppStatusMgr.isCL_BlockedUI());
                    if(AppStatusMgr.isCL_BlockedUI()) {
                        addPendingActivity(
                                ""+startActivityId, new PendingActivity(startActivityId,
                                endActivityId, intent), true);
                        return;
                    }

                    removePendingActivity(
                            ""+startActivityId, 
                            ""+startActivityId);


                    CLController.setSelectedView(null);
                    // Clears any selected row before the list opens.
                    intent.setClass(this, ContactList.class);
                    break;
                case AppConst.A_LOGIN_ID:

                    // Opening login resets the call object and the contact-list block.
                    callIdle();
                    AppStatusMgr.unblockCL_UI("MainAppUI Reset ContactList lock");
                    intent.setClass(this, Login.class);
                    break;
                case AppConst.A_MANAGE_CONTACT_ID:
                    intent.setClass(this, ManageContact.class);
                    break;
                case AppConst.A_STATUS_WINDOW_ID:
                    intent.setClass(this, StatusWindow.class);
                    break;
                case AppConst.A_CALL_ID:
                    intent.setClass(this, Call.class);
                    break;
                case AppConst.A_VIDEO_CALL_ID:
                    intent.setClass(this, VideoCall.class);
                    break;
                case AppConst.A_INSTANT_MESSAGE_ID:
                    intent.setClass(this, InstantMessage.class);
                    break;
                case AppConst.A_PROXY_SETTING_ID:
                    intent.setClass(this, ProxySetting.class);
                    break;
                case AppConst.A_APP_SHARE_ID:
                    intent.setClass(this, AppShare.class);
                    break;

                default:
                    Dlog.log("MainAppUI", "startNextActivity Unknown Activity...");
                    break;
                }
                // Finishing by the last request code closes the screen being replaced.
                finishActivity(mPreActivityId);
                mPreActivityId = startActivityId;
                AppStatusMgr.setViewCreating(startActivityId);
                startActivityForResult(intent, startActivityId);
            }

            // endActivityId has an effect only when it equals startActivityId; other values do
            // nothing here.
            if(endActivityId != -1) {
                if(endActivityId == startActivityId)
                    finishActivity(endActivityId);
            }
        }
        catch (Exception e) {
            Dlog.log("MainAppUI","startNextActivity Exp:"+e);
            Dlog.error("MainAppUI", e);
        }
    }


    /**
     * refresh Contact List from web service event (non-UI)
     * @param errMsg
     * @param from
     */
    public void refreshContactList(String errMsg, String from) {
        refreshContactList("" + AppConst.A_CONTACT_LIST_ID,
                UIMessageQ.UIMessageType.UI_REFRESH_CONTACTLIST,errMsg, from);
    }


    /**
     * Same path with UI_PENDING_UPDATE, so a queued contact-list start is replayed rather than a
     * new one opened.
     */
    public void refreshPendingContactList(String errMsg, String from) 
    {
            refreshContactList("" + AppConst.A_CONTACT_LIST_ID,
                    UIMessageQ.UIMessageType.UI_PENDING_UPDATE,errMsg, from);
    }


    /**
     * The shared message is filled and sent inside the posted runnable, so both happen on the main
     * thread whatever thread the caller is on. An exception from posting is logged.
     */
    private void refreshContactList(final String key, 
            final UIMessageQ.UIMessageType msgType,final String errMsg, final String from) {
        Dlog.log("MainAppUI", "refreshContactList "+from);
        try{

            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    UIMessageQ.UIMessage msg=mMsgQ.msg;
                    msg.type = msgType;
                    msg.param.putString("ACTIVITY_ID",key);
                    msg.param.putString("ERROR_MSG", errMsg);
                    send(msg);
                }
            }
                    );

        }catch(Exception e){Dlog.error("MainAppUI", e);}
    }


    /**
     * Add Pending Activity
     * @param key
     * @param pendingActivity
     * @param repaceExist
     */
    private void addPendingActivity(String key, 
            PendingActivity pendingActivity, boolean repaceExist) {
        // Stores the entry under PA plus the start id plus key, replacing any earlier entry with
        // that key; start id 7 with key 7 gives PA77.
        Set<String> keys = mPendingActvities.keySet();
        MyUtils.showMapKey(keys);

        key = "PA"+pendingActivity.startActivityId+key;
        mPendingActvities.put(key, pendingActivity);

    }


    public void addPendingActivity(String key, int startActId, int endActId, 
            Intent intent, boolean replaceExist) {
        addPendingActivity(key, new PendingActivity(startActId, endActId, intent), replaceExist);
    }


    /**
     * @param key
     * @param startActivityId
     * @return
     */
    public PendingActivity getPendingActivity(String key, String startActivityId) {

        // Removes and returns the entry, so each pending start can be taken only once; the result
        // is null when there is none.
        Set<String> keys = mPendingActvities.keySet();
        MyUtils.showMapKey(keys);

        key = "PA"+startActivityId+key;
        Dlog.log("MainAppUI", "getPendingActivity key"+key);
        PendingActivity pendingActivity = mPendingActvities.remove(key);

        return pendingActivity;
    }


    /**
     * Remove pending activity
     * @param userKey
     * @param startActivityId
     * @return
     */
    public boolean removePendingActivity(String userKey, String startActivityId) {
        // True when an entry existed and has now been removed.
        boolean isRemoved = true;

        PendingActivity pendingAct = getPendingActivity(userKey, startActivityId);

        if(pendingAct!=null)
            isRemoved = true;
        else {
            isRemoved = false;
            Dlog.log("MainAppUI", "removePendingActivity There no pending activity on this key - " +userKey);
        }
        return isRemoved;
    }


    /**
     * @param pAct
     * @param key
     * @return
     */
    public boolean startPendingActivity(PendingActivity pAct, String key) {
        // Finishes any running screen with the same request code, then starts it again with the
        // stored ids and intent; returns false when pAct is null.
        Dlog.log("MainAppUI", "startPendingActivity "+key);
        boolean isStarted = true;
        if(pAct!=null) {
            finishActivity(pAct.startActivityId);
            startNextActivity(pAct.startActivityId,pAct.endActivityId ,pAct.intent);
        } else {
            isStarted = false;
            Dlog.log("MainAppUI", "startPendingActivity There no pending activity on this key - " +key);
        }
        return isStarted;
    }
}
