/*
 * Keeps the current ManageContact screen, a Context and an active-view flag in static fields, so
 * other code can reach the screen without holding a reference.
 */
package com.gartero.UI.e;

import android.content.Context;

public class MCController {
	private static ManageContact mMc;
	private static Context mContext;
	private static boolean mActView;
	
	public static void setContext(Context context) {
		mContext = context;
	}
	public static Context getContext() {
		return mContext;
	}
	
	public static void setManageContact(ManageContact mc) {
		mMc = mc;
	}
	public static ManageContact getManageContact() {
		return mMc;
	}
	
	/**
	 * Does nothing while no screen is registered.
	 */
	public static void backToContactView() {
		if(mMc != null) {
			mMc.backToContactView();
		}
	}
	
	/**
	 * Only true calls AppStatusMgr with this screen's id before the flag is stored.
	 */
	public static void setActiveView(boolean activeView) {
		if(activeView == true){
			AppStatusMgr.setFalseAllView(AppConst.A_MANAGE_CONTACT_ID);
		}
		mActView = activeView;
	}

	public static boolean isActiveView() {
		return mActView;
	}
}
