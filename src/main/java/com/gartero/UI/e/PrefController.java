/*
 * Static holder for the preference values shared by the Preferences screen and the main UI. It
 * keeps three integer flags (set one at a time by Pref, all at once positionally, or from a
 * MainAppUI.PreferenceInfo), the public mEnableHQV flag, the registered Preferences activity and
 * its context, and an active-view flag. The value for HIDE_OFFLINE_CONTACTS is held in
 * mShowOfflineContact.
 */
package com.gartero.UI.e;

import android.content.Context;

import com.gartero.dUtil.utils.Dlog;

public class PrefController {
	private static final String TAG = "PrefController";
	private static Context mContext = null;
	private static Preferences mPreferences = null;
	private static int mShowOfflineContact = 0, mIMNotification = 0,
			mSweepOn = 0;
	/**
	 * Public and written directly by the Preferences HQV check box, not through setPreferences.
	 */
	public static boolean mEnableHQV = false;
	private static boolean mActView = false;

	public enum Pref {
		HIDE_OFFLINE_CONTACTS, SOUND_ON_IM_RECEIVED, SWEEP_ON
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static void setPreferences(Preferences prefObj) {
		mPreferences = prefObj;
	}

	public static Preferences getPrefController() {
		return mPreferences;
	}

	/**
	 * This does nothing until a Preferences activity has registered itself.
	 */
	public static void backToContactView() {
		if (mPreferences != null)
			mPreferences.backToContactView();
	}

	/**
	 * The argument order is hide-offline, IM notification, sweep; callers must pass the values in
	 * that order.
	 */
	public static void setPreferences(int hideOfflineContacts, int IMNotification, int sweepOn) {
		mShowOfflineContact = hideOfflineContacts;
		mIMNotification = IMNotification;
		mSweepOn = sweepOn;
	}

	public static void setPreferences(Pref pref, int val) {
		switch (pref) {
		case HIDE_OFFLINE_CONTACTS:
			mShowOfflineContact = val;
			break;
		case SOUND_ON_IM_RECEIVED:
			mIMNotification = val;
			break;
		case SWEEP_ON:
			mSweepOn=val;
			break;
		default:
			Dlog.log(TAG, "Unknown preference options : " + pref.name());
		}

	}

	/**
	 * get preferences
	 * 
	 * @param pref
	 *            keyName
	 * @return the stored value, or -1 for an unknown preference
	 */
	public static int getPreferences(Pref pref) {
		int val;
		switch (pref) {
		case HIDE_OFFLINE_CONTACTS:
			val = mShowOfflineContact;
			break;
		case SOUND_ON_IM_RECEIVED:
			val = mIMNotification;
			break;
		case SWEEP_ON:
			val=mSweepOn;
			break;
		default:
			Dlog.log(TAG, "Unknown preference options");
			// -1 marks a value outside the three cases; Preferences treats any non-zero value, -1
			// included, as checked.
			val = -1;
		}
		return val;
	}

	/**
	 * set preferences
	 * 
	 * @param preferenceInfo
	 *            info object
	 */
	public static void setPreferences(MainAppUI.PreferenceInfo preferenceInfo) {
		Dlog.log(TAG, "hideOffline:" + preferenceInfo.hideOfflineContacts
				+ ", imNotify:" + preferenceInfo.IMNotification + ", sweep:"+preferenceInfo.sweepOn);
		mShowOfflineContact = preferenceInfo.hideOfflineContacts;
		mIMNotification = preferenceInfo.IMNotification;
		mSweepOn=preferenceInfo.sweepOn;
	}

	public static void setActiveView(boolean activeView) {
		// Activating first calls AppStatusMgr.setFalseAllView with this screen's id, while
		// deactivating only clears the local flag.
		if (activeView)
			AppStatusMgr.setFalseAllView(AppConst.A_PREFERENCES_ID);
		mActView = activeView;
	}

	/**
	 * @return activeView
	 */
	public static boolean isActiveView() {
		return mActView;
	}
}
