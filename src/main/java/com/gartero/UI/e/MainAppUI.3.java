package com.gartero.UI.e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.gartero.MasDef;
import com.gartero.dAudio.dAudioPlayer;
import com.gartero.dAudio.dAudioRecorder;
import com.gartero.dDesk.AppShareCB;
import com.gartero.dEngine.EngineCB;
import com.gartero.dEngine.MasConfig;
import com.gartero.dEngine.dEngine;
import com.gartero.dUtil.utils.Base64;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.dVideo.VideoCB;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServices;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.MyMediaPlayer;
import com.gartero.myapputils.MyUtils;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainAppUI extends Activity implements WebServicesCB,UIMsgHandler {

	public static enum UISTATE 
	{
		IDLE,
		SIGNIN,
		ACTIVE,
		SIGNOUT,
		INIT,
		SIGNING_IN,
		SIGNING_OUT,
		EXIT
	};

	private enum UIACTIVITY
	{
		NONE,
		CALL,
		VIDEO,
		APPSHARE,
		DESKTOPSHARE,
		FILETRANSFER
	};

	private enum UICALLSTATE
	{
		NONE,
		ALERTED,
		ACTIVE,
		INITIATED
	};

	public class UICALLOBJ
	{
		public String CallId;
		public String[] ConfParties;

		private UIACTIVITY Activity;
		private boolean Voice;
		private int ShareMode;

		private boolean MuteState;
		private boolean HoldState;
		private UICALLSTATE State;
		private int pstnCallType;
		private int gsmCallState;
		private CallType type;
		private String key;
		private String SIPID;

	}

	private Map<String, PendingActivity> mPendingActvities;
	private PreferenceInfo mPref;
	private Handler mHandler;
	public UICALLOBJ	mCallObj, mAppShareObj;
	private dEngine mEngine;
	private EngineCB  mEngineCB;
	private dAudioPlayer  mAudioPlayer;
	private MasConfig mConfig; 	
	private dAudioRecorder mAudioRecorder;	
	private WebServices	  mWebServices;
	private DataModel mDataModel;
	private UIMessageQ mMsgQ;
	public List<MYCONTACT> mContactList;	
	public Map<String, String> mGroups;
	public List<MYCONTACT> mAddWaitingList;
	private MyMediaPlayer mRingTonePlayerCall, mRingTonePlayerForIm;
	private PowerManager.WakeLock mWakeLock;

	boolean mAutoLogin = false;
	private boolean mExiting = false;
	private UISTATE mState = UISTATE.INIT;
	private boolean mNetworkAvaiable = true;
	private boolean mNetworkWaitDialog = false;
	public boolean mEngineLogout = false;
	private String mPresence = "";

	public class MYCONTACT
	{
		public String FName;
		public String LName;
		public String Email;
		public String HPhone;
		public String WPhone;
		public String MPhone;
		public String ABID;
		public String SIPID;
		public String AID;
		public String GID;
		public String State;
		public String Fax;
		public String OPhone;
		public String Presence;

		MYCONTACT()
		{
		}
	}

	public class PreferenceInfo
	{
		public int IMNotification;
		public int sweepOn;
		public int hideOfflineContacts;
		public String speaker;
	};

	public class PendingActivity
	{
		int startActivityId;
		int endActivityId;
		Intent intent;

		public PendingActivity(int sAid, int eAId, Intent r)
		{
			startActivityId		= sAid;
			endActivityId		= eAId;
			intent= r;
		}
	}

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

	public Context getContext()
	{
		return this.getApplicationContext();
	}

	public Handler getHandler()
	{
		return mHandler;
	}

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

	public static MYCONTACT getMyContactFromAbid(String abid) throws Exception
	{
		return AppStatusMgr.getMainAppUI().getMyContact(abid, true);
	}

	public static MYCONTACT getMyContactFromSipid(String sipid) throws Exception
	{
		return AppStatusMgr.getMainAppUI().getMyContact(sipid, false);
	}
	private MYCONTACT getMyContact(String sipid, boolean abid) 
	{
		MYCONTACT contact = null;
		if(sipid.trim().length() < 1)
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
						if (contact.SIPID != null && contact.SIPID.compareTo(sipid) == 0)
							return contact;
					}					
				}
				else
				{
					String	pData		= sipid;
					for (int iter=0; iter < AppStatusMgr.getMainAppUI().mContactList.size(); iter++)
					{
						contact = AppStatusMgr.getMainAppUI().mContactList.get(iter);					
						if (contact.ABID != null && contact.ABID.compareTo(pData) == 0)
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
	private void constructL() 
	{
		Dlog.log("MainAppUI", "constructL()(): Entry.");
		try
		{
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

	@Override
	public void onMessage( UIMessageQ.UIMessage msg) 
	{
		Dlog.log("MainAppUI", "onMessage type:" + msg.type.toString());
		switch (msg.type) 
		{
		case UI_WEBSERVICE_FAILED :
		{
			String err = MyUtils.getString( msg.param.getString("ERROR_MSG") , "");
			LoginController.setErrorMessage( err );
			startNextActivity(52, 53, AppConst.EMPTY_INTENT);
			break;
		}
		case UI_START_EC:
			doEcStart();
			break;

		case UI_PENDING_INIT:
		{
			removePendingActivity("54", "54");
			startNextActivity(54, -1, AppConst.EMPTY_INTENT);
			break;
		}

		case UI_PENDING_UPDATE:
		{
			String key = msg.param.getString("ACTIVITY_ID");
			Dlog.log("MainAppUI", "onMessage UI_PENDING_UPDATE key:"+key);
			if (key != null)
			{
				PendingActivity pAct = getPendingActivity(key, key);
				startPendingActivity(pAct, key);
			}
			break;
		}
		default:
			break;
		}
	}

	public void send(UIMessageQ.UIMessage msg) 
	{
		onMessage(msg);
	}

	//ws
	private void executeWebService(String tag, String url, Map<String, String>  fieldsMap)
	{
		Dlog.log("MainAppUI", "executeWebService id:" + tag +", command:" + url);
		if (mWebServices == null)
		{
			mWebServices = new WebServices(this);
			mWebServices.init(MasDef.getBaseUrl());
		}
		mWebServices.execute(tag, url, fieldsMap);
	}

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
			String pwd_reverse = new StringBuffer(pwd).reverse().toString();
			String device_type = "Android";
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
		}
		return "";
	}

	private void doWsLogin()
	{
		Dlog.log("MainAppUI", "doWsLogin mState:"+mState.name());
		mState = UISTATE.SIGNING_IN;
		mNetworkAvaiable = true;
		mNetworkWaitDialog = false;		
		Intent msg = new Intent();
		msg.putExtra("S_W_MSG", "      Signing In...  ");
		msg.putExtra("ACTIVITY_FROM", 52);
		startNextActivity(53, -1, msg);

		mDataModel.mLoginParams.Login 	= LoginController.getUsername();
		mDataModel.mLoginParams.Pwd	    = LoginController.getPassword();
		doEcUpdate(LoginController.getUsername(), LoginController.getPassword());

		Map<String, String>  map = new HashMap<String, String> ();
		map.put("login", mDataModel.mLoginParams.Login);
		map.put("pwd", mDataModel.mLoginParams.Pwd);
		String version = MasDef.getVersion();
		String device_type = "android";
		String imei = AppUtils.getMyImeiNo(this);
		if(imei.trim().length() < 1)
			imei="1000";
		map.put("version", version);
		map.put("device", device_type);
		map.put("meid", imei);

		String service = "login";
		executeWebService(service, service, map);		
	}

}
