package com.gartero.UI.e;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gartero.MasDef;
import com.gartero.dAudio.dAudioDeviceControl;
import com.gartero.dEngine.MasConfig;
import com.gartero.dEngine.dEngine;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dVideo.VIDEO_UI_PARAMS;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.DialogBox;
import com.gartero.myapputils.MyMediaPlayer;
import com.gartero.myapputils.MyXmlUtils;
import java.util.List;
import java.util.Map;

public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler{
	private enum UIACTIVITY {
		NONE, CALL, VIDEO, APPSHARE, DESKTOPSHARE, FILETRANSFER, 
	}
	private enum UICALLSTATE {
		NONE, ALERTED, ACTIVE, INITIATED,
	}
	public enum CallType {
		NO_CALL, INCOMING_AUDIO, OUTGOING_AUDIO, INCOMING_VIDEO, OUTGOING_VIDEO, INCOMING_AUDIO_CONF, OUTGOING_AUDIO_CONF, INCOMING_VIDEO_CONF, OUTGOING_VIDEO_CONF
	}
	
	/**
	 * -1 matches no running process, so isBackgroundApp returns false until this is set.
	 */
	private int mAppProcessId = -1;
	boolean mAutoLogin = false;
	private dEngine mEngine;
	private DataModel mDataModel;
	private MasConfig mConfig;
	private PreferenceInfo mPref;
	//Contact list in table from XML data ContactList
	public List<MYCONTACT> mContactList;
	public Map<String, String> mGroups; // Index == GID value == Group Element
	
	public dAudioDeviceControl mAudioDeviceControl;
	//Notifications
	public NotificationManager mNotificationManager;
	public boolean mEngineLogout = false;
	// Call Info
	public UICALLOBJ mCallObj;
	public UICALLOBJ mAppShareObj;

	public static int mPstnCallType = 0;// Do not set always --> instead refer mCallObj.pstnCallType
	public boolean mOutgoingCall;
	
	// Ring Tone Players
	private MyMediaPlayer mRingTonePlayerCall;
	
	public DataModel.PSTN mPstn;
	private MyMediaPlayer mRingTonePlayerForIm;

	/**
	 * Three delayed-accept slots; callIdle clears them and resets the position.
	 */
	private String[] mDelayedPartyAccept = new String[3];
	private int mDelayedPartyPos = 0;
	
	private String mPresence = "";
	private String mPresence_prv = "";
	
	public class UICALLOBJ {
		private boolean Voice, MuteState, HoldState;
		public String CallId;
		private String SIPID;
		private String key;
		private int gsmCallState;
		private UIACTIVITY Activity;
		private UICALLSTATE State;
		private int ShareMode;
		private int pstnCallType;
		public String[] ConfParties;
		private CallType type;
	}
	public class MYCONTACT {
		public String SIPID, GID;
		public String AID, ABID, WPhone, HPhone;
		public String MPhone, OPhone, Fax, Email;
		public String FName, LName;

		public String Presence;
		public String State;

		MYCONTACT() {}
	}
	
	private void onLoggedIn() {
		AppStatusMgr.setPresence(AppConst.Presence.Online);
		AppStatusMgr.unblockCL_UI("MainAppUI OnLoggedIn");
		// Presence and the contact list UI are set up before the next activity opens.
		startNextActivity(54, 53, AppConst.EMPTY_INTENT);
	}

	private void onEngineLogout() {
		Dlog.logE("MainAppUI", "onEngineLogout");
		mEngineLogout = true;
		AlertBox.removeAll();
		// end of active IM session
		IMController.setIdle(true);
		stopRingingOnCall("onEngineLogout");

		// Only the first controller found accepted is idled. callIdle and appShareIdle below still
		// reset both call objects.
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
		// IM is set idle a second time after its view is finished.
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

	private void runAppShutter() {
		Dlog.log("MainAppUI", "RunAppShutter()");
	
		// Child activities 54 and 52 are closed before this activity finishes.
		finishActivity(54);
		finishActivity(52);
		doFinish();
	}
	
	private void clearOnSignOut(boolean clearAll) {
		Dlog.log("MainAppUI", "clearOnSignOut :" + clearAll);
		
		AppStatusMgr.removeAll();
		AlertBox.removeAll();
		
		mPstn = null;
		
		// Without clearAll, only status entries, alerts and the PSTN info are dropped. The call
		// state and the data model are kept.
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

			// The list is rebuilt from the data model, so repeated starts don't duplicate entries.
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
				// The source presence is not copied; every contact starts as Offline.
				contact.Presence = "Offline";
				contact.State = iter.State;
				contact.GID = iter.GID;
				mContactList.add(contact);
			}
			// Settings are pushed with Update before Start is called. Any exception is only
			// logged, so mPref keeps its old value if a step throws.
			mConfig.Update(mEngine, mConfig);
			mAutoLogin = LoginController.getRemPwdStatus();
			mEngine.Start(mDataModel.mLoginParams.Login, mDataModel.mLoginParams.Pwd, mAutoLogin);
			
			mPref = doEcGetPreference();
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doLogin Exp:" + e);
			Dlog.error("MainAppUI", e);
		}
	}
	
	public void doEcPublishOnline() {
		Dlog.log("MainAppUI", "OnPerformOnline");
		mPresence = "Online";
		mEngine.Publish(mPresence);
	}
	/**
	 * Only this variant tolerates a null engine. The field is updated in every case.
	 */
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
	 * True only when this app's own pid is listed as background. It is false when the pid is
	 * missing from the list.
	 */
	private boolean isBackgroundApp() {
		ActivityManager act = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = act.getRunningAppProcesses();
		boolean z = false;
		for (ActivityManager.RunningAppProcessInfo inf : list) {
			Dlog.log("MainAppUI", "inf.processName:" + inf.processName
					+ ", pid:" + inf.pid + ", importance:" + inf.importance);
			// 400: process is in the background
			if (inf.pid == mAppProcessId && inf.importance == 400) {
				z = true;
				break;
			}
		}
		return z;
	}
	
	private void bringActivityToFront(int activityId, String from) {
		Dlog.logE("MainAppUI", "bringActivityToFront");
		int icon = 0;
		CharSequence contentTitle = MasDef.getAppName();  // message title
		CharSequence contentText = "";

		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(this, ContactList.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		switch (activityId) {
			case 58 : {
				icon = R.drawable.xcall;
				
				CharSequence blinkingText = "Audio call from " + contentTitle + "!!";
				contentText = "Audio call received from " + from;  // message text
				Notification notification = new Notification(icon, blinkingText, when);
				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				// Each notification id equals the activity id it reports (58, 60, 62), so callIdle
				// and appShareIdle can cancel it by that same number.
				mNotificationManager.notify(58, notification);
				break;
			}
			case 60 : {
				icon = R.drawable.xvideoCall;
				
				CharSequence blinkingText = "Video call from " + contentTitle + "!!";
				contentText = "Video call received from " + from;
				Notification notification = new Notification(icon, blinkingText, when);
				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(60, notification);
				break;
			}
			case 62 : {
				icon = R.drawable.xappShare;
				CharSequence blinkingText = "AppShare from  " + contentTitle + "!!";
				contentText = "AppShare invite received from " + from;
				Notification notification = new Notification(icon, blinkingText, when);
				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(62, notification);
				break;
			}
			default: break;
		}
	}
	
	private void showCallAlert(int activityId, UICALLOBJ receivedCallObj) {
		// A status-bar notification is posted only when the app is in the background. The alert
		// box is shown either way.
		if (isBackgroundApp()) bringActivityToFront(activityId, receivedCallObj.SIPID);
				
		// Read before showAlert, so it reflects the state from before this alert. When it was
		// false, the new box is dismissed right after with code 502.
		boolean responseDone = AlertBox.isResponseDone();

		int alertBoxId = 10004;
		String msg = "Incoming Call From:";
		switch (activityId) {
			case 58: {
				msg = "Incoming Call From:";
				if(mPstnCallType != 0) msg = "Incoming Call(PSTN) From:";
				break;
			}
			case 60: {
				msg = isVideoConference() ? "Incoming Video Conference From:" : "Incoming Video Call From:";
				// The PSTN text replaces the conference text for video calls.
				if(mPstnCallType != 0) msg = "Incoming Video Call(PSTN) From:";
				break;
			}
			case 62 : {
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
	 * With callEnd true, a box is dismissed only if the box shown has one of the three listed ids;
	 * otherwise nothing happens. With callEnd false, it is always dismissed with 502 and is not
	 * removed.
	 */
	private void dismissAlertBox(boolean callEnd, int forWhat) {		
		boolean showAlertBox = true, removeAlertBox = false;
		int responseCode = 503;
		
		int showAlertBoxId = AlertBox.getId();
		
		if (callEnd) {
			switch (showAlertBoxId) {
				case 10004:
				case R.id.asom_ItemPf_Custom:
				case R.id.asom_ItemZf_Custom: {
					removeAlertBox = true;
					AlertBox.dismiss(forWhat, showAlertBox, removeAlertBox, responseCode);
					break;
				}
			
				default: break;
			}
		} else {
			responseCode = 502;
			AlertBox.dismiss(forWhat, showAlertBox, removeAlertBox, responseCode);
		}
	}

	private void ringingOnCall(int actId, boolean outGoingCall) {
		// Speaker routing is set before the tone starts, the same way for incoming and outgoing
		// calls.
		mAudioDeviceControl.setSpeakerMode(true, false);
		mRingTonePlayerCall.playFile(R.raw.ringing, true);
	}
	
	private void stopRingingOnCall(String fromFun) {
		if (mRingTonePlayerCall != null) {
			mRingTonePlayerCall.stop();
		}
	}
	
	public MyMediaPlayer getMyPlayerForIm() {
		return mRingTonePlayerForIm;
	}
	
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
			
			// The prior presence is kept so it can be restored later. Only the field changes here;
			// nothing is published.
			mPresence_prv = mPresence;
			mPresence = "Busy";
			
			int startActivityId;
			int endActivityId = 54;
			Intent data = new Intent();
			// The first party is both the view's REMOTE_SIPID and the call's SIPID, even when it
			// was filtered out of partiesStr.
			data.putExtra("REMOTE_SIPID", parties[0]);
			// Re-initialize the call Type
			mCallObj.pstnCallType = 0;
			// The static copy is what showCallAlert reads, so it has to follow the object field.
			mPstnCallType = mCallObj.pstnCallType;
			
			String partiesStr="";
			for(int i=0; i<parties.length; i++) {
				// Null entries and the literal text "null" are dropped. Parties {"a","b"} give
				// "<a/><b/>" and are added to the video controller as "*a" and "*b".
				if ((parties[i] != null) && !parties[i].equalsIgnoreCase("null")) {
					partiesStr = partiesStr + "<" + parties[i] + "/>";
					VideoCallController.addParty("*" + parties[i], false);
				}
			}
			
			partiesStr = MyXmlUtils.getXmlTagValue("Buddies", partiesStr);
			Dlog.log("MainAppUI", "doEcConferenceCallStart partiesStr:" + partiesStr);
			
			mCallObj.type = CallType.OUTGOING_VIDEO_CONF;
			
			VideoCallController.setIncomingConf(false);
			
			// The flag picks the video path (activity 60, conference video params) or the audio
			// path (activity 58).
			if (endableVideoCall) {
				startActivityId = 60;
				mCallObj.Activity = UIACTIVITY.VIDEO;
				final VIDEO_UI_PARAMS params = new VIDEO_UI_PARAMS();
				getAssignVideoParams(params, true);
				mCallObj.CallId = mEngine.CallVideoStart(partiesStr, true, params);
				Dlog.log("MainAppUI", "doEcConferenceCallStart - CallId : " + mCallObj.CallId);
			} else {
				startActivityId = 58;
				mCallObj.Activity = UIACTIVITY.CALL;
				mCallObj.CallId = mEngine.CallStart(partiesStr, true);
			}
			mOutgoingCall = true;
			mCallObj.State = UICALLSTATE.INITIATED;
			mCallObj.SIPID = parties[0];
			AppStatusMgr.setCallStartTime(System.currentTimeMillis());
			VideoCallController.setCallAccepted(true);

			Dlog.log("MainAppUI", "doEcConferenceCallStart set call status msg");
			VideoCallController.setStatusMsg("In Call With");
			VideoCallController.setRemoteSipid(mCallObj.SIPID);
		
			Bundle extra = new Bundle();
			// The session is recorded under "60" on both the audio and the video path.
			AppStatusMgr.addActiveSession(getAbidFromSipid(mCallObj.SIPID), "60", extra);
			
			mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE, true);
	
			Dlog.log("MainAppUI", "doEcConferenceCallStart Created a callview and callId: "
					+ mCallObj.CallId);
				
			// The call type, Busy presence, accepted flag, active session and speaker mode are all
			// set by now. An empty id only skips opening the view and the ringback.
			if (mCallObj.CallId.trim().length() < 1) {
				Dlog.log("MainAppUI", "doEcConferenceCallStart mCallObj.CallId unable to find call id");
				return;
			}
			
			Dlog.log("MainAppUI", "doEcConferenceCallStart(" + parties.toString() + ") mCallObj.CallId = " + mCallObj.CallId);
			
			startNextActivity(startActivityId, endActivityId, data);
			// Ringback starts only after the call view has been requested.
			ringingOnCall(startActivityId, true);

		} catch (Exception e) {
			Dlog.logE("MainAppUI", "doEcConferenceCallStart Exp:" + e);
			Dlog.error("MainAppUI", e);
		}
	}

	public void callIdle() {
		// Clear Call Notification
		if (mCallObj.Activity == UIACTIVITY.VIDEO) {
			mNotificationManager.cancel(60);
		}else {
			mNotificationManager.cancel(58);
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
		// -1 is the idle value; appShareIdle uses the same.
		mCallObj.gsmCallState = -1;
		mCallObj.type = CallType.NO_CALL;
		mCallObj.pstnCallType = 0;
		 
		if (mPstn != null) {
			mPstn.remotePstnNumber = "";
			mPstn.callType = 0;
		}
		// The static PSTN type and mPstn are shared with the app-share object, so appShareIdle
		// clears them too.
		mPstnCallType = 0;
		
		// Resets all three delayed-accept slots and the write position to the first slot.
		mDelayedPartyPos = 0;
		if (mDelayedPartyAccept == null)
			return;
		
		for (int i=0; i<3; i++) {
			mDelayedPartyAccept[i] = null;
		}
	}
	
	public void appShareIdle() {
		Dlog.log("MainAppUI", "AppShareIdle() - clear all AppShare info");
		//Clear AppShare notification
		mNotificationManager.cancel(62);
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
	 * All rectangles are zeroed and only the conference flag is set. The same object is returned,
	 * so callers may ignore the result.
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
			switch (mCallObj.State) {
				case ACTIVE:
				case INITIATED:
					return true;
				default :break;
			}
		}
		return false;
	}
}
