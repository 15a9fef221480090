/*
 * Holds the state of the one call shown at a time in static fields shared across the app: the
 * remote sipid and its address-book id, the Call screen, the duration timer, the hold flag, the
 * accepted flag and the active-view flag. Each setter stores its value first and then updates the
 * Call screen only if one is attached. So state can be set before the screen exists and read back
 * later. setIdle tears everything down: it ends the active sessions, clears the remote id,
 * context, screen and timer, and marks the view inactive.
 */
package com.gartero.UI.e;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.DisplayTimer;

public class CallController {
	private static final String TAG = "CallController";
	private static String mRemoteSipid = "";
	/**
	 * Derived in setRemoteSipid and used by setIdle as the key for removing active sessions.
	 */
	private static String mRemoteAbid = "";
	private static Handler mHandler = null;
	private static Call mCall = null;
	public static DisplayTimer mTimer = null;
	private static boolean mHoldState = false;
	public static Context mContext = null;

	/**
	 * Set through setCallAccepted. setButtonVisibility changes nothing on screen while it is
	 * false.
	 */
	static boolean mActSesCall = false;
	public static void setContext(Context context) {
		mContext = context;
	}
	public static Context getContext() {
		return mContext;
	}

	public static void setHandler(Handler handler) {
		mHandler = handler;
	}
	public static Handler getHandler() {
		return mHandler;
	}

	public static void setStatusMsg(String msg) {
		Dlog.log(TAG, "setStatusMsg("+msg+")");
		if (mCall != null) {
			mCall.mTvStatusMsg.setText(msg);
		}
	}

	/**
	 * For a normal call (mPstnCallType 0), the abid and display name come from the matching
	 * contact. If no contact matches, the abid keeps its previous value and the raw sipid is
	 * shown. For PSTN, sipid "1234" gives abid "(*PSTN*)_1234" and display "1234".
	 */
	public static void setRemoteSipid(String remoteSipid) {
		Dlog.log(TAG, "setRemoteSipid remoteSipid:" + remoteSipid + ", pstnCallState:" + MainAppUI.mPstnCallType);
		try {
			mRemoteSipid = remoteSipid;
			String displayName = mRemoteSipid;

			if (MainAppUI.mPstnCallType == 0) {
				MainAppUI.MYCONTACT myContact = MainAppUI.getMyContactFromSipid(mRemoteSipid);
				if (myContact != null) {
					mRemoteAbid = myContact.ABID;
					displayName = myContact.FName + " " + myContact.LName;
				}
			} else {
				mRemoteAbid = "(*PSTN*)_" + mRemoteSipid;
				Dlog.log(TAG, "PSNT call : " + remoteSipid);
			}

			if (mCall != null) {
				mCall.mTvRemoteSipid.setText(displayName);
			}
		} catch (Exception e) {
			Dlog.log(TAG, "setRemoteSipid Exp:"+e);
		}
	}
	public static String getRemoteSipid() {
		Dlog.log(TAG, "getRemoteSipid="+mRemoteSipid);
		return mRemoteSipid;
	}

	public static void setTimer(DisplayTimer timer, String from) {
		Dlog.log(TAG, "setTimer from:"+from);
		mTimer = timer;
	}
	/**
	 * Returns 0 when no timer is set, because the exception from the null mTimer is caught and
	 * logged.
	 */
	public static long startTimer() {
		long ret = 0;
		try {
			ret = mTimer.startTimer();
		} catch(Exception e) {
			Dlog.log(TAG, "startTimer Unable to start timer : " + e);
		}
		return ret;
	}
	public static void stopTimer() {
		try {
			mTimer.stopTimer();
		} catch(Exception e) {
			Dlog.log(TAG, "stopTimer Unable to stop timer : " + e);
		}
	}

	public static DisplayTimer getTimer() {
		return mTimer;
	}
	public static void updateTimerTextView(TextView newDisplayForTimer) {
		if (mTimer != null) {
			mTimer.updateTimerTextView(newDisplayForTimer);
		}
	}

	public static void setCall(Call call) {
		mCall = call;
	}
	public static Call getCall() {
		return mCall;
	}

	/**
	 * With no Call screen this only logs. With a screen, it acts only once the call is accepted.
	 * Making the buttons visible also hides the initial background, starts the timer and resets it
	 * to AppStatusMgr's stored call start time.
	 */
	public static void setButtonVisibility(int visibility) {
		Dlog.log(TAG, "setButtonVisibility "+visibility);
		try {
			if (mCall == null) {
				Dlog.log(TAG, "setButtonVisibility view is not created yet...");
			} else if (isCallAccepted()) {
				mCall.mImgBtnMute.setVisibility(visibility);
				mCall.mImgBtnHold.setVisibility(visibility);
				mCall.mImgBtnMusic.setVisibility(visibility);
				mCall.mImgBtnVideo.setVisibility(visibility);
				mCall.mTvDuration.setVisibility(visibility);

				if (visibility == View.VISIBLE) {
					mCall.mLLInitWindowBg.setVisibility(View.GONE);
					startTimer();
					getTimer().resettStartTimer(AppStatusMgr.getCallStartTime());
				}
			}
		} catch(Exception e) {
			Dlog.log(TAG, "setButtonVisibility Exp:"+e);
			Dlog.error(TAG, e);
		}
	}

	public static void setHoldState(boolean state, int gsmCallState) {
		Dlog.log(TAG, "setHoldState " + state + ", gsmCallState:" + gsmCallState);
		// Stored even without a Call screen, so getHoldState reflects the last request.
		mHoldState = state;
		if (mCall != null) {
			mCall.setHoldState(state, gsmCallState);
		}
	}
	public static boolean getHoldState() {
		return mHoldState;
	}

	public static void setCallAccepted(boolean accepted) {
		Dlog.log(TAG, "setCallAccepted " + accepted);
		mActSesCall = accepted;
	}
	public static boolean isCallAccepted() {
		return mActSesCall;
	}

	public static void videoAdd(boolean clearAll) {
		Dlog.log(TAG, "videoAdd");

		if (mCall != null) {
			mCall.videoAdd(clearAll);
		} else {
			AppUtils.toast(mContext, "Unable to do add video right now");
			Dlog.log(TAG, "videoAdd mCall is null");
		}
	}

	public static void setIdle(boolean audioAndVideo) {
		Dlog.log(TAG, "setIdle("+audioAndVideo+") mRemoteSipid:"+mRemoteSipid);
		// The sessions are removed first because they are keyed by mRemoteAbid, which the
		// setRemoteSipid("") call below overwrites.
		AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID);
		// Only a full teardown also clears the video session and both controllers' accepted flags
		// and closes the screen. Otherwise the audio session alone is removed.
		if (audioAndVideo) {
			AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID);
			VideoCallController.setCallAccepted(false);
			CallController.setCallAccepted(false);
			if (mCall != null) mCall.finish();
		}
		setRemoteSipid("");
		setContext(null);
		setCall(null);
		if (mTimer != null) mTimer.stopTimer();
		setTimer(null, "CallController setIdle");
		setActiveView(false);
	}

	private static boolean mActView = false;
	/**
	 * Only a true value calls AppStatusMgr.setFalseAllView with this controller's call id before
	 * the flag is stored. False just clears the flag.
	 */
	public static void setActiveView(boolean activeView) {
		if (activeView) {
			AppStatusMgr.setFalseAllView(AppConst.A_CALL_ID);
		}
		mActView = activeView;
	}
	public static boolean isActiveView() {
		return mActView;
	}

	public static void backToContactView() {
		if (mCall != null) {
			mCall.backToContactView();
		}
	}
}
