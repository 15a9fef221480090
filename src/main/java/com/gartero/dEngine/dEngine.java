/*
 * Java-side engine that adds typed helpers over EngineInterface: it fetches the master and user
 * configuration strings, parses them into MasConfig and SysDataConfig and caches the results, and
 * it turns maps, lists and parameter objects into XML strings before handing them to the
 * string-based overloads of the same calls.
 */
package com.gartero.dEngine;

import com.gartero.dDesk.COLLAB_PARAMS;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dVideo.VIDEO_UI_PARAMS;
import com.gartero.myapputils.MyXmlUtils;

import java.util.List;
import java.util.Map;

public class dEngine extends EngineInterface {

	private final String TAG	= this.getClass().getSimpleName();

	/**
	 * Cached master configuration; null until a non-blank configuration string has been parsed
	 * successfully.
	 */
	MasConfig mMasConfig = null;
	SysDataConfig mUserConfig = null;

	public dEngine(String name) {
		super(name);
		Dlog.log(TAG, "dEngine() - java");
	}

	public MasConfig Configuration() {
		return Configuration(false);
	}

	public MasConfig ConfigurationFromNative() {
		return Configuration(true);
	}

	/**
	 * Reparses only when nothing is cached or a fresh copy is asked for; a blank or null string
	 * from GetMasterConfiguration leaves the previous cache, possibly null, untouched.
	 */
	public MasConfig Configuration(boolean getFreshCopy) {
		try {
			if (mMasConfig == null || getFreshCopy) {
				String mconfigData = GetMasterConfiguration();
				if (mconfigData == null || mconfigData.trim().length() < 1) {
					Dlog.log(TAG,
							"Configuration - Unable to get Master Config...");
				} else {
					mMasConfig = new MasConfig();
					UnrollMasConfig xmlParse = new UnrollMasConfig(mMasConfig);
					// When parsing fails this sets the cache to null, so the next Configuration()
					// call fetches and parses again.
					mMasConfig = xmlParse.masConfigXmlParse(mconfigData);
				}
			}
		} catch (Exception e) {
			Dlog.log(TAG, "Configration Exp : " + e);
		}
		return mMasConfig;
	}

	public void updateMasConfig2(String masConfXmlStr) {
	}


	/**
	 * Serializes the argument map into an XML string with the activity type as its tag, then calls
	 * the string overload.
	 */
	public void P2PActivity(String activityType, Map<String,String> activityArgs)
	{
		String strActivityArgs = MyXmlUtils.getXmlFromMap(activityType,activityArgs);
		P2PActivity(activityType,strActivityArgs);
	}

	public void Subscribe(List<String>list)
	{
		// The list is built into XML with "buddy" as the element tag, then passed through
		// getXmlTagValue with "Subscribe" before the string Subscribe call.
		String strList = MyXmlUtils.getXmlFromList("buddy", list);
		strList = MyXmlUtils.getXmlTagValue("Subscribe", strList);
		Subscribe(strList);
	}

	/**
	 * A null params object skips the engine call and is only logged, with the same log text in
	 * each of these helpers.
	 */
	public void CallVideoAccept(String callId,VIDEO_UI_PARAMS params) { 
		if (params != null) {
			CallVideoAccept(callId,params.toXmlString());
		} else {
			Dlog.log(TAG, "CallAdd params is null");
		}
	}

	public String CallVideoStart(String to, boolean conference, VIDEO_UI_PARAMS params) {  
		String result=null;
		if (params != null) {
			result=CallVideoStart(to,conference,params.toXmlString());
		} else {
			Dlog.log(TAG, "CallAdd params is null");
		}
		// Null when params was null, besides whatever the string overload returns.
		return result;
	}
	
	public void CallAdd(String callId, VIDEO_UI_PARAMS params) {
		Dlog.log(TAG, "CallAdd " + callId);
		if (params != null) {
			CallAdd(callId, params.toXmlString());
		} else {
			Dlog.log(TAG, "CallAdd params is null");
		}
	}

	/**
	 * Passes an empty string to the string overload.
	 */
	public void DropVideo() {
		DropVideo("");
	}
	
	public void AppShareAccept(String callId, COLLAB_PARAMS params) {
		if (params != null) {
			Dlog.log(TAG, "callId:"+ callId);
			CallCollabAccept(callId, params.toXmlString());
		} else {
			Dlog.log(TAG, "CallAdd params is null");
		}
	}

	/**
	 * Rereads from the engine only when asked; a blank string keeps the old value. Never returns
	 * null, because a default SysDataConfig is created when nothing was cached or FromXml gave
	 * null.
	 */
	public SysDataConfig SystemConfiguration(boolean getFromNative) {
		if(getFromNative)
		{
			String userConfigStr = GetUserConfiguration();
			if(userConfigStr!=null && userConfigStr.trim().length()>0)
			{
				mUserConfig=SysDataConfig.FromXml(userConfigStr);
			}		
		}		
		
		if(mUserConfig==null)
		{
			Dlog.log(TAG, "mUserConfig created newly...");
			mUserConfig=new SysDataConfig();
		}
	
		return mUserConfig;
	}

	public void updateCameraInfo() {
		UpdateConfig();
	}
}
