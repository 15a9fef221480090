package com.gartero.UI.e;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import com.gartero.dAudio.GsmPhoneStateListener;
import com.gartero.dAudio.dAudioDeviceControl;
import com.gartero.dAudio.dAudioPlayer;
import com.gartero.dAudio.dAudioRecorder;
import com.gartero.dEngine.EngineCB;
import com.gartero.dEngine.MasConfig;
import com.gartero.dEngine.dEngine;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServices;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.MyMediaPlayer;
import java.util.List;
import java.util.Map;

public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler {
	private static final String TAG = "MainAppUI";
	private static final String mFilename = "userData_java.cfg";
	private int mAppProcessId = -1;
	private GsmPhoneStateListener mGsmPhoneListener = new GsmPhoneStateListener();
	/**
	 * Static, so the value is shared by every instance of this activity, not kept per screen.
	 */
	public static int mPstnCallType;

	// Loads the native wrapper library before the call type is reset
	static {
		// Runs once, when the class is first loaded. If the library cannot be found,
		// UnsatisfiedLinkError stops the class from initialising.
		System.loadLibrary("AndroidWrapper");
		mPstnCallType = 0;
	}

	public dAudioDeviceControl mAudioDeviceControl;
	
	private UIMessageQ mMsgQ;
	private EngineCB mEngineCB;

	private PreferenceInfo mPref;

	private PowerManager.WakeLock mWakeLock;

	private dEngine mEngine;
	private MasConfig mConfig;
	private Handler mHandler;
	private DataModel mDataModel;
	private dAudioRecorder mAudioRecorder;
	private dAudioPlayer mAudioPlayer;
	private WebServices mWebServices;
	
	boolean mAutoLogin = false;
	private boolean mExiting = false;

	private MyMediaPlayer mRingTonePlayerForIm;
	private MyMediaPlayer mRingTonePlayerCall;

	public NotificationManager mNotificationManager;

	public List<MYCONTACT> mContactList;
	public DataModel.PSTN mPstn;

	public enum UISTATE {
		IDLE, SIGNIN, ACTIVE, SIGNOUT, INIT,SIGNING_IN, SIGNING_OUT,
		EXIT
	};

	private UISTATE mState = UISTATE.INIT;
	private boolean mNetworkAvaiable = true;
	private boolean mNetworkWaitDialog = false;
	public boolean mEngineLogout = false;
	public UICALLOBJ mCallObj, mAppShareObj;

	public boolean mOutgoingCall;
	public Map<String, String> mContactGroup, mGroups;
	/**
	 * Fixed capacity of three entries, so mDelayedPartyPos must stay within 0 to 2, or indexing
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String mDelayedPartyAccept[] = new String[3];
	private int mDelayedPartyPos = 0;
	private boolean mMyVideoDrop = false;
	/**
	 * Start as empty strings rather than null.
	 */
	private String mPresence = "", mPresence_prv = "";
	private Map<String, PendingActivity> mPendingActvities;
	/**
	 * Stays -1 until an activity id is assigned.
	 */
	private int mPreActivityId = -1;
	int mTestCountS = 0;
	
	public class PreferenceInfo {
		public int IMNotification;
		public int hideOfflineContacts;
		public int sweepOn;
		public String speaker;
	};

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

	public List<MYCONTACT> mAddWaitingList;

	/**
	 * Non-static inner class, so each call object holds a reference to its enclosing activity and
	 * can only be created through a MainAppUI instance.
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
	 * Private, so call states cannot be used outside this class.
	 */
	private enum UICALLSTATE {
		NONE, ALERTED, ACTIVE, INITIATED
	};
}
