/*
 * Holds app-wide UI state in static fields that every caller shares: the main UI reference, the
 * presence value, the saved contact list adapter, a contact list block flag, the active session
 * list, the call start time and view-creation tracking. setPresence stores the value first and
 * then forwards it to a MainAppUI publish method, so setMainAppUI must be called beforehand or
 * publishing is only logged as failed. The view queries walk the controllers in a fixed order, and
 * the first one reporting an active view decides the result.
 */
package com.gartero.UI.e;

import android.content.Context;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;

import com.gartero.dUtil.utils.Dlog;

import java.util.LinkedList;
import java.util.List;

public class AppStatusMgr {
	private static final String TAG = "AppStatusMgr";
	private static MainAppUI mMainAppUI = null;
	private static AppConst.Presence mPresence = AppConst.Presence.Online;
	static ExpandableListAdapter mElAdapter; 
	private static boolean mBlockCL_UI = false;
	private static int mStartActivtyId;
	public static void setMainAppUI(MainAppUI mainAppUI) {
		AppStatusMgr.mMainAppUI = mainAppUI;
	}
	
	/**
	 * Throws instead of returning null, so callers such as setPresence fall into their catch block
	 * when setMainAppUI has not been called yet.
	 */
	public static MainAppUI getMainAppUI() throws Exception {
		if(mMainAppUI == null)
			throw new Exception("MainAppUI is null");
		else return mMainAppUI;
	}
	
	public static void setPresence(AppConst.Presence pres) {
		Dlog.log(TAG, "setPresence("+pres.name()+")");
		// The value is stored before publishing, so getPresence returns the new presence even when
		// publishing fails.
		mPresence = pres;
		try {
			switch(pres){
				case Online:		
					getMainAppUI().doEcPublishOnline();
					break;
				case Busy:
					getMainAppUI().doEcPublishBusy();
					break;
				case Away:
					getMainAppUI().doEcPublishAway();				
					break;
				// Any presence other than Online, Busy or Away publishes offline.
				default:
					getMainAppUI().doEcPublishOffline();
					break;
			}
		} catch (Exception e) {
			Dlog.log(TAG, "setPresence Unable to update presence");
		}
	
	}
	public static AppConst.Presence getPresence() {
		return mPresence;		
	}
	/**
	 * keeps the contact list adapter so it can be updated from elsewhere
	 */
	public static void saveContactListGroups(ExpandableListAdapter adapter) {
		mElAdapter = adapter;
	}
	public static ExpandableListAdapter getSavedContactListGroups() {
		return mElAdapter;
	}
	
	/**
	 * Only sets a flag; nothing here waits on it, and callers must check isCL_BlockedUI
	 * themselves.
	 */
	public static void blockCL_UI(String fromWhere) {
		Dlog.log(TAG, "blockCL_UI : "+fromWhere);
		mBlockCL_UI = true;
	}
	public static void unblockCL_UI(String fromWhere) {
		Dlog.log(TAG, "unblockCL_UI - "+fromWhere);
		mBlockCL_UI = false;
	}
	public static boolean isCL_BlockedUI() {
		Dlog.log(TAG, "isCL_BlockedUI "+mBlockCL_UI);
		return mBlockCL_UI;
	}
	
	/**
	 * The list holds one entry per ABID and featureId pair; extraData is replaced as a whole on
	 * re-adding, not merged.
	 */
	public static class ActiveSession {
		String ABID = "";
		String featureId = "";
		Bundle extraData = new Bundle();

		ActiveSession() {}
	}
	private static long mCallStartTime = 0;
	public static List<ActiveSession> mActiveSessionList = new LinkedList<ActiveSession>();
	
	/**
	 * Linear scan that matches both keys exactly with compareTo; it recreates the list after
	 * removeAll has nulled it, so the add, lookup and remove paths keep working. Null arguments
	 * throw in compareTo.
	 */
	private static ActiveSession getActiveSession(String ABID, String featureId) {
		if(mActiveSessionList==null)
			mActiveSessionList = new LinkedList<ActiveSession>();
		Dlog.log(TAG, "getActiveSession size"+mActiveSessionList.size()+", ABID="+ABID+", fId="+featureId);
		for(int i=0; i<mActiveSessionList.size(); i++) {
			ActiveSession ses = mActiveSessionList.get(i);
			if(ses.ABID.compareTo(ABID)==0 && ses.featureId.compareTo(featureId)==0) {
				return ses;
			}
		}
		return null;
	}
	public static void addActiveSession(String ABID, String featureId, Bundle extraData) {
		ActiveSession newSession = getActiveSession(ABID, featureId);
		if(newSession==null) {
			Dlog.log(TAG, "added newly active session...");
			newSession = new ActiveSession();
			newSession.ABID = ABID;
			newSession.featureId = featureId;
		} else {
			// An existing match is taken out and appended again below, so each key keeps a single
			// entry and the most recently added session sits last.
			mActiveSessionList.remove(newSession);
		}
		// Stores the caller's Bundle reference as given.
		newSession.extraData = extraData;
		
		mActiveSessionList.add(newSession);
	}
	public static Bundle getActiveSessionData(String ABID, String featureId) {
		ActiveSession session = getActiveSession(ABID, featureId);
		if(session == null ) {
			Dlog.log(TAG, "Uable to find data of "+ABID+" "+featureId);
			return null;
		} else return session.extraData;		
	}
	public static int getActiveSessionCount() {
		if(mActiveSessionList==null)
			mActiveSessionList = new LinkedList<ActiveSession>();
		return mActiveSessionList.size();	
	}
	
	public static boolean removeActiveSession(String ABID, String featureId) {
		Dlog.log(TAG, "removeActiveSession("+ABID+","+featureId+")");
		ActiveSession ses = getActiveSession(ABID, featureId);
		if(ses == null) return false;
		else return mActiveSessionList.remove(ses);	
	}
	/**
	 * remove all active session
	 * @param ABID for specific for one user
	 * @return true if at least one session was removed
	 */
	public static boolean removeAllActiveSession(String ABID) {
		boolean isRemoved = false;
		// Only these four features are tried for the user; feature ids are stored as strings, so
		// each int is turned into its decimal text with +"" to match how callers add them.
		final int[] viewIds = {
				AppConst.A_INSTANT_MESSAGE_ID,
				AppConst.A_CALL_ID,
				AppConst.A_VIDEO_CALL_ID,
				AppConst.A_APP_SHARE_ID
		};
		// The loop does not stop at the first success, so every matching session of the user is
		// removed, and the result is true if any removal happened.
		for(int i=0; i<viewIds.length; i++) {
			if(removeActiveSession(ABID, viewIds[i]+""))
				isRemoved = true;
		}
		return isRemoved;
	}
	
	public static void removeAll() {
		// Nulls the list instead of clearing it; getActiveSession and getActiveSessionCount
		// recreate it lazily, but code reading the public field directly sees null until then.
		mActiveSessionList = null;
	}

	/**
	 * Asks the controllers in a fixed priority order, and the first with an active view supplies
	 * the context; returns null when none is active. The label is used only for logging.
	 */
	public static Context getCurrentContext(String fromWhom) {
		String contextIs = "Unable to find VIEW";
		Context context = null;
		
		if(CLController.isActiveView()) {
			context = CLController.getContext();
			contextIs = "CL";
		} else if(IMController.isActiveView()) {
			context = IMController.getContext();
			contextIs = "IM";
		} else if(CallController.isActiveView()) {
			context = CallController.getContext();
			contextIs = "Call";
		} else if(VideoCallController.isActiveView()) {
			context = VideoCallController.getContext();
			contextIs = "VideoCall";
		}else if(MCController.isActiveView()) {
			context = MCController.getContext();
			contextIs = "MC";
		} else if(PrefController.isActiveView()) {
			context = PrefController.getContext();
			contextIs = "Pref";
		} else if(ASController.isActiveView()) {
			context = ASController.getContext();
			contextIs = "AS";
		}
		
		Dlog.log(TAG, "getCurrentContext("+fromWhom+") - View - "+contextIs);
		return context;
	}
	/**
	 * @param fromAcId	view id whose active flag is left unchanged
	 */
	public static void setFalseAllView(int fromAcId) {
		// Clears the active flag on every controller except the one whose id equals fromAcId; an
		// id that matches none of them clears all seven.
		if(fromAcId!=AppConst.A_CONTACT_LIST_ID)
			CLController.setActiveView(false);
		
		if(fromAcId!=AppConst.A_INSTANT_MESSAGE_ID)
			IMController.setActiveView(false);
		
		if(fromAcId!=AppConst.A_CALL_ID)
			CallController.setActiveView(false);
		
		if(fromAcId!=AppConst.A_VIDEO_CALL_ID)
			VideoCallController.setActiveView(false);
		
		if(fromAcId!=AppConst.A_PREFERENCES_ID)
			PrefController.setActiveView(false);
		
		if(fromAcId!=AppConst.A_MANAGE_CONTACT_ID)
			MCController.setActiveView(false);
		
		if(fromAcId!=AppConst.A_APP_SHARE_ID)
			ASController.setActiveView(false);
	}
	
	/**
	 * The contact list controller is not asked, because it is the destination; only the first
	 * active view in this order goes back, and nothing happens if none is active.
	 */
	public static void backToContactView() {
		if(IMController.isActiveView())
			IMController.backToContactView();
		else if(CallController.isActiveView())
			CallController.backToContactView();
		else if(VideoCallController.isActiveView())
			VideoCallController.backToContactView();
		else if(MCController.isActiveView())
			MCController.backToContactView();
		else if(PrefController.isActiveView())
			PrefController.backToContactView();
		else if(ASController.isActiveView())
			ASController.backToContactView();
	}
	
	/**
	 * Uses the same order as getCurrentContext and returns skipId only as the fallback when no
	 * view is active. With setFlagToFalse, only the flag of the view that was found is cleared.
	 */
	public static int getActiveView(int skipId, boolean setFlagToFalse) {	
		if(CLController.isActiveView()) {
			if(setFlagToFalse)
				CLController.setActiveView(false);
			return AppConst.A_CONTACT_LIST_ID;
		} else if(IMController.isActiveView()) {
			if(setFlagToFalse)
				IMController.setActiveView(false);
			return AppConst.A_INSTANT_MESSAGE_ID;
		} else if(CallController.isActiveView()) {
			if(setFlagToFalse)
				CallController.setActiveView(false);
			return AppConst.A_CALL_ID;
		} else if(VideoCallController.isActiveView()) {
			if(setFlagToFalse)
				VideoCallController.setActiveView(false);
			return AppConst.A_VIDEO_CALL_ID;
		} else if(MCController.isActiveView()) {
			if(setFlagToFalse)
				MCController.setActiveView(false);
			return AppConst.A_MANAGE_CONTACT_ID;
		} else if(PrefController.isActiveView()) {
			if(setFlagToFalse)
				PrefController.setActiveView(false);
			return AppConst.A_PREFERENCES_ID;
		} else if(ASController.isActiveView()) {
			if(setFlagToFalse)
				ASController.setActiveView(false);
			return AppConst.A_APP_SHARE_ID;
		}
		return skipId;
	}
	public static void setCallStartTime(long callStartTime) {
		Dlog.log(TAG, "setCallStartTime");
		mCallStartTime = callStartTime;
	}
	public static long getCallStartTime() {
		Dlog.log(TAG, "getCallStartTime:"+mCallStartTime);
		return mCallStartTime;
	}
	private static boolean mViewCreating = false;
	/**
	 * Expected order is setViewCreating then setViewCreated with the same id; isViewCreating is
	 * true in between.
	 */
	public static void setViewCreating(int id) {
		mStartActivtyId = id;
		mViewCreating = true;
	}
	public static void setViewCreated(int id) {
		// A mismatched id is only logged; the id passed here still replaces the stored one.
		if(mStartActivtyId!=id)
			Dlog.log(TAG, "setViewCreated " + mStartActivtyId+" != "+id);
		mStartActivtyId = id;
		mViewCreating = false;
	}
	public static int getCreatingViewId() {
		return mStartActivtyId;
	}
	public static boolean isViewCreating() {
		return mViewCreating;
	}
}
