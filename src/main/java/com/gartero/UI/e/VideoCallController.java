/*
 * Static controller that holds all shared state for one video call screen: the VideoCall view, the
 * incoming video displays (one for a normal call, up to three for a conference), the outgoing
 * camera, the call timer and the native video interface. Setup starts with setContext,
 * setVideoCall and setHandler. startCamera saves the camera settings and either posts the camera
 * init or defers it to createDisplayArea, which builds the VideoIncoming and VideoOutgoing
 * objects. Decoded frames then arrive through updateBitmap and updateView, which route them to a
 * display by party slot. prepareToStop halts frames and the camera, and setIdle clears the session
 * state for the next call.
 */
package com.gartero.UI.e;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.dVideo.VideoCB;
import com.gartero.dVideo.VideoIncoming;
import com.gartero.dVideo.VideoInterface;
import com.gartero.dVideo.VideoOutgoing;
import com.gartero.myapputils.AppDeviceInfo;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.DisplayTimer;

public class VideoCallController {
	/**
	 * Used to build VideoOutgoing and to show toasts; setIdle sets it to null.
	 */
	public static Context mContext;
	/**
	 * Most methods check this view for null before touching it, because setIdle sets it to null
	 * while callbacks may still arrive.
	 */
	public static VideoCall mVideoCall;
	public static VideoIncoming mVideoIncoming;
	public static VideoOutgoing mVideoOutgoing;
	private static final String TAG = "VideoCallController";
	private static Handler mHandler;
	/**
	 * mRemoteAbid is the session key that setIdle passes to AppStatusMgr.removeActiveSession; a
	 * non-PSTN sipid with no matching contact leaves the previous value in place.
	 */
	private static String mRemoteSipid = "", mRemoteAbid = "";
	/**
	 * mActSesCall is the accepted flag that setButtonVisibility needs before it shows anything;
	 * mActView is read by startCamera to decide whether the camera can start now.
	 */
	private static boolean mActSesCall = false, mActView = false;
	/**
	 * Created lazily by getVideoCB; createDisplayArea calls it without a null check, so getVideoCB
	 * must have run first, or the call throws and the exception is only logged.
	 */
	private static VideoCB mVideoCB;
	private static VideoInterface mNativeVideo = new VideoInterface();
	/**
	 * Per-party conference displays; createDisplayArea replaces this array with one sized to
	 * mParties.length.
	 */
	public static VideoIncoming[] mIncomingVideo = new VideoIncoming[3];
	
	/**
	 * Frame-buffer sizes come from createDisplay and display sizes from updateDisplaySize or
	 * updateConfDisplay; createDisplayArea passes all four to each new VideoIncoming.
	 */
	private static int mLocalVideoWidth = 0, mLocalVideoHeight = 0, mRemoteVideoFbWidth = 0, mRemoteVideoFbHeight = 0, mIncomingVideoDispWidth, mIncomingVideoDispHeight;
	/**
	 * mDisplayLocalVideo records whether resize has already run once, so later resizes keep the
	 * user's last mLocalVideoOn choice instead of forcing it on.
	 */
	private static boolean mDisplayLocalVideo = false, mHoldState,
												mLocalVideoOn = true, mPauseVideoOn = false, mPreparingToStop = false;
	/**
	 * Camera settings saved by startCamera so createDisplayArea can run the init later; setIdle
	 * restores these starting values.
	 */
	private static int mPort = -2, mWidth = 0, mHeight = 0, mFramerate = 0;
	/**
	 * Set when startCamera could not start the camera yet; createDisplayArea then calls init with
	 * the saved settings.
	 */
	public static boolean mStartCameraOnViewCreation = false;
	
	 /** Timer **/
	public static DisplayTimer mTimer;

	/**
	 * Set by setConferenceView, always without a leading "*".
	 */
	public static String mCurrentConfParty;
	public static boolean mFullConfView;

	/** static variables related to conference **/
	private static int mConfPos = 0;
	/**
	 * Maps join order to slot index in mParties: entry k is the slot of the k-th party to connect.
	 * For example, if the party in slot 2 connects first and then the one in slot 0, this becomes
	 * {2, 0, 9}. setIdle restores the initial 9s.
	 */
	private static int[] mOrderedParties = { 9, 9, 9 };

	public static final int MAX_PARTIES = 3;
	/**
	 * Slot index most recently resolved from mOrderedParties by updateBitmap or updateView.
	 */
	public static int mIncomingVideoId;

	/**
	 * Party slots, null until the first addParty. A value with a leading "*" is replaced when the
	 * same party connects, and removeParty appends "**" to mark a departed party.
	 */
	private static String[] mParties;
	
	/**
	 * When true, the window position given to updateBitmap and updateView is used as the slot
	 * index directly, without mapping through mOrderedParties.
	 */
	private static boolean mIncomingConf = false;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static void setVideoCall(VideoCall videoCall) {
		Dlog.logE(TAG, "setVideoCall - view is set");
		mVideoCall = videoCall;
	}

	public static void setHandler(Handler hanlder) {
		mHandler = hanlder;
	}

	public static Handler getHandler() {
		return mHandler;
	}

	/**
	 * Sets the text directly rather than posting to mHandler the way setRemoteSipid does, so the
	 * caller must already be on the view's thread. Concatenating with "" shows a null msg as the
	 * text "null".
	 */
	public static void setStatusMsg(final String msg) {
		Dlog.log(TAG, "setStatusMsg(" + msg + ")");
		if (mVideoCall != null) {
			mVideoCall.mTvStatusMsg.setText("" + msg);
		}
	}

	public static void setRemoteSipid(final String remoteSipid) {
		Dlog.log(TAG, "setRemoteSipid(" + remoteSipid + "), " + "pstnCallState:" + MainAppUI.mPstnCallType);
		try {
			// Concatenating with "" stores a null argument as the string "null".
			mRemoteSipid = "" + remoteSipid;
			final String _displayName = "" + mRemoteSipid;
			// A value of 0 marks a non-PSTN call, whose abid is looked up from the contact list;
			// PSTN calls get a synthetic key built from the sipid instead.
			if (MainAppUI.mPstnCallType == 0) {
				MainAppUI.MYCONTACT myContact = MainAppUI.getMyContactFromSipid(mRemoteSipid);
				if (myContact != null) {
					mRemoteAbid = "" + myContact.ABID;
				} 
			} else {
				mRemoteAbid = "(*PSTN*)_" + remoteSipid;
				Dlog.log(TAG, "PSNT call : " + remoteSipid);
			}

			if (mHandler != null) {
				// The label is updated on the handler's thread, using the name captured above, so
				// this method can be called from any thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mVideoCall != null && mVideoCall.mTvRemoteSipid != null) {
							mVideoCall.mTvRemoteSipid.setText(_displayName);
						}
					}
				});
			}
		} catch (Exception e) {
			Dlog.logE(TAG, "setRemoteSipid Exp:" + e);
		}
	}

	public static String getRemoteSipid() {
		return mRemoteSipid;
	}

	/** Timer Management **/
	public static void setTimer(DisplayTimer timer, String from) {
		Dlog.log(TAG, "setTimer : from - " + from);
		mTimer = timer;
	}

	/** Start the timer **/
	public static long startTimer() {
		Dlog.log(TAG, "startTimer()");
		long ret = 0;
		try {
			ret = mTimer.startTimer();
		} catch (Exception e) {
			Dlog.log(TAG, "Unable to start timer : " + e);
		}
		return ret;
	}

	/**
	 * A missing timer ends up in the catch and is only logged.
	 */
	public static void stopTimer() {
		Dlog.log(TAG, "stopTimer()");
		try {
			mTimer.stopTimer();
		} catch (Exception e) {
			Dlog.log(TAG, "Unable to stop timer : " + e);
		}
	}

	public static DisplayTimer getTimer() {
		return mTimer;

	}

	/** Update Time from TextView Interface **/
	public static void updateTimerTextView(TextView newDisplayForTimer) {
		if (mTimer != null) {
			mTimer.updateTimerTextView(newDisplayForTimer);
		} else {
			Dlog.log(TAG, "Timer is null");
		}
	}

	/**
	 * Does nothing until a view exists and the call is accepted. On hold, the mute, music and
	 * video buttons keep their current visibility while hold, duration and the mode-dependent
	 * video controls follow the argument. Making the controls visible also starts the timer,
	 * resizes the display and starts the camera preview.
	 */
	public static void setButtonVisibility(final int visibility) {
		Dlog.logE(TAG, "setButtonVisibility " + visibility + ", " + "mPauseVideoOn:" + mPauseVideoOn + ", mActSesCall:" + mActSesCall);
		if (mVideoCall == null) {
			Dlog.logE(TAG, "setButtonVisibility view is not created yet...");
			return;
		}
		try {
			if (isCallAccepted()) {
				if (!mHoldState) {
					// For Hold State
					mVideoCall.mImgBtnMute.setVisibility(visibility);
				}
				mVideoCall.mImgBtnHold.setVisibility(visibility);
				if (!mHoldState) {
					// For Hold State
					mVideoCall.mImgBtnMusic.setVisibility(visibility);
				}

				mVideoCall.mTvDuration.setVisibility(visibility);

				// Video button is only shown for non-PSTN calls
				if (MainAppUI.mPstnCallType == 0) {
					if(!mHoldState)
						mVideoCall.mImgBtnVideo.setVisibility(visibility);
				}

				/** Visibility for only those buttons,which are visible when video conference or when user makes video call to other user **/
				if (VideoOutgoing.VIDEO_MODE == VideoOutgoing.Mode.SEND_AND_REC) {
					mVideoCall.mImgBtnLocalVideo.setVisibility(visibility);
					mVideoCall.mImgBtnPauseVideo.setVisibility(visibility);
				}
				if (VideoOutgoing.VIDEO_MODE != VideoOutgoing.Mode.REC_ONLY) {
					mVideoCall.mLlCapturedVideoContainer.setVisibility(visibility);
					mVideoCall.mLlCapturedVideo.setVisibility(visibility);
				}
				if (visibility == View.VISIBLE) {
					mVideoCall.mLlStatusMsg.setVisibility(View.GONE);
					// A normal call or an incoming conference always starts the timer; an outgoing
					// conference starts it only if it is already running.
					if (!AppStatusMgr.getMainAppUI().isVideoConference() || AppStatusMgr.getMainAppUI().getCallType() == MainAppUI.CallType.INCOMING_VIDEO_CONF) {
						startTimer();
					} else {
						// Outgoing conference: only start if the timer is already running
						if(mTimer!=null && DisplayTimer.mTimerOn){
							startTimer();
						}
					}
					// If mTimer is null this throws; the catch below logs it, and the resize and
					// preview steps are skipped.
					getTimer().resettStartTimer(AppStatusMgr.getCallStartTime());

					// Only normal calls get the fixed 320 x 320 layout; conference layouts are
					// sized elsewhere.
					if (!AppStatusMgr.getMainAppUI().isVideoConference()) {
						/*
						 * Resolution of local capture and display window is set
						 * 320 x 320.
						 */
						resize(320, 320);
					}
					// The preview stays off while the video is paused.
					if (!mPauseVideoOn)
						mVideoCall.startPreview();
				}
			}
		} catch (Exception e) {
			Dlog.log(TAG, "setButtonVisibility Exp:" + e);
		}
	}

	/**
	 * The flag is stored before it is forwarded, so a later setButtonVisibility sees the new hold
	 * state even if no view exists now.
	 */
	public static void setHoldState(boolean hold, int gsmCallState) {
		Dlog.log(TAG, "setHoldState " + hold);
		mHoldState = hold;
		if (mVideoCall != null) {
			mVideoCall.setHoldState(hold, gsmCallState);
		}
	}

	public static boolean getHoldState() {
		return mHoldState;
	}

	/**
	 * Clearing acceptance also drops any deferred camera start and all conference parties, so a
	 * new call starts from empty slots.
	 */
	public static void setCallAccepted(boolean accepted) {
		Dlog.logE(TAG, "setCallAccepted " + accepted);
		mActSesCall = accepted;
		if (!mActSesCall) {
			 mStartCameraOnViewCreation = false;
			 mParties = null;
			 mCurrentConfParty = null;
		}
	}

	public static boolean isCallAccepted() {
		return mActSesCall;
	}

	public static void createDisplayArea(boolean pauseVideoOn) {
		Dlog.log(TAG, "createDisplayArea " + "mPauseVideoOn:" + mPauseVideoOn + ", startCameraOnViewCreation:" + mStartCameraOnViewCreation);
		try {
			// Stored first because the startVideo check further down reads the field, not the
			// argument.
			mPauseVideoOn = pauseVideoOn;
			/** Creating more than one object for VideoIncoming **/
			if (AppStatusMgr.getMainAppUI().isVideoConference()){

				// Create instances of VideoIncoming
				mIncomingVideo = new VideoIncoming[mParties.length];

				// Create a display instance for each party up to the first empty slot
				for (int i = 0; i < mParties.length && mParties[i] != null; i++) {
					// The loop stops at the first null slot. For parties {"a", "b", null} it
					// builds two displays, on the first and second image views. A slot marked "**"
					// is not null, so it still gets a display.
					mIncomingVideo[i] = null;
					Dlog.log(TAG, "createDisplayArea mParties[" + i + "]:" + mParties[i]);
					// Set up display according to party
					if (i == 0) {
						// Level 01
						mIncomingVideo[i] = new VideoIncoming(
								mVideoCall.mIvIncomingVideoDisplay, mRemoteVideoFbWidth, mRemoteVideoFbHeight,
								mIncomingVideoDispWidth, mIncomingVideoDispHeight, mParties[i]);
					} else if (i == 1) {
						// Level 02
						mIncomingVideo[i] = new VideoIncoming(
								mVideoCall.mIvIncomingVideoDisplay02, mRemoteVideoFbWidth, mRemoteVideoFbHeight,
								mIncomingVideoDispWidth, mIncomingVideoDispHeight, mParties[i]);
					} else if (i == 2) {
						mIncomingVideo[i] = new VideoIncoming(
								mVideoCall.mIvIncomingVideoDisplay03, mRemoteVideoFbWidth, mRemoteVideoFbHeight,
								mIncomingVideoDispWidth, mIncomingVideoDispHeight, mParties[i]);
					}
				}
			} else {

				mVideoIncoming = null;
				// A normal call uses one display, tagged with the remote sipid.
				mVideoIncoming = new VideoIncoming(mVideoCall.mIvIncomingVideoDisplay, mRemoteVideoFbWidth, mRemoteVideoFbHeight, mIncomingVideoDispWidth, mIncomingVideoDispHeight, mRemoteSipid);
			}

			// ONLY RECEIVE
			mVideoOutgoing = null;
			// In REC_ONLY mode no camera object is created and mVideoOutgoing stays null, which
			// later callers check for.
			if (VideoOutgoing.VIDEO_MODE != VideoOutgoing.Mode.REC_ONLY) {
				if (mContext != null) {
					mVideoOutgoing = new VideoOutgoing(mContext, mVideoCall.mLlCapturedVideo, mNativeVideo);
					// Runs the camera init that startCamera deferred because the view or handler
					// was not ready.
					if (mStartCameraOnViewCreation) {
						// SEND AND RECEIVE
						mVideoOutgoing.init(mPort, mWidth, mHeight, mFramerate);
					}
					if (mPauseVideoOn) {
						startVideo();
					}
				} else {
					Dlog.log(TAG, "Context is null. Unable to create VideoOutgoing display");
				}
			}

			// Start Receiving Frames
			mVideoCB.stopReceivingFrames(false);
		} catch (OutOfMemoryError o) {
			// Shows the user a toast for an out-of-memory failure; any other exception is only
			// logged.
			Dlog.logE(TAG, "setVideoDisplayArea - Unable to create view - Out of memory");
			Toast.makeText(mContext, "Unable to create view - Out of memory", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Dlog.logE(TAG, "setVideoDisplayArea Exp : " + e);
		}

	}

	/**
	 * The native flag is inverted: true is passed as 0 and false as 1.
	 */
	public static void setFullConfView(boolean fullConf){
		Dlog.log(TAG, "setFullConfView: 0 for True and 1 for False: " + fullConf);
		mFullConfView = fullConf;
		if(mFullConfView){
			mNativeVideo.setFullConfView(0);
		}else{
			mNativeVideo.setFullConfView(1);
		}
	}

	/**
	 * A null party selects the first non-empty slot, passed on as stored; an explicit party loses
	 * one leading "*", so "*bob" becomes "bob". Returns null without calling native code when no
	 * party is found, and otherwise returns the party that was sent.
	 */
	public static String setConferenceView(String currentParty) {
		Dlog.log(TAG, "setConferenceView party:" + currentParty);
		 if (currentParty == null) {
			 if (mParties == null) {
				 return null;
			 }
			 
			 boolean found = false;
			 // Assumes mParties has MAX_PARTIES entries, as addParty allocates it.
			 for (int i = 0; i < MAX_PARTIES; i++) {
				 if ((mParties[i] != null) && (mParties[i].length() > 0)) {
					 currentParty = mParties[i];
					 found = true;
					 break;
				 }
			 }
			 
			 if (!found) {
				 return null;
			 }
		 } else if(currentParty.startsWith("*")) {
			 currentParty = currentParty.substring(1);
		 }
		 
		mCurrentConfParty = currentParty;
		Dlog.log(TAG, "setConferenceView mCurrentConfParty:" + mCurrentConfParty);
		mNativeVideo.setConferenceView(currentParty);
		return currentParty;
	}
	
	public static String[] getParties() {
		return mParties;
	}

	/** This function will be used to add new party to an existing conference **/
	public static void addParty(String sipid, boolean connected) throws Exception {
		// The search stops at an empty slot, at a slot starting with "*" + sipid, or at a slot
		// starting with sipid minus its first character. For sipid "bob" over a slot "*bob", the
		// first check matches and the slot is overwritten with "bob". For sipid "*bob" over a slot
		// "bob", the check at 386 matches and the method returns early. An empty sipid makes
		// substring(1) throw, which reaches the caller.
		Dlog.logE(TAG, "addParty " + sipid + ", connected:" + connected);
		if (mParties == null) {
			// The array is allocated on the first add and cleared again by setCallAccepted(false)
			// or setIdle.
			mParties = new String[MAX_PARTIES];
		}

		// Find an empty slot or the slot already holding this party
		int i;

		for (i = 0; i < MAX_PARTIES; i++) {
			Dlog.log(TAG, "addParty mParties[" + i + "]:" + mParties[i]);
			if (mParties[i] == null) {
				break;
			} else if (mParties[i].length() < 1) {
				// Empty
				break;
			}
			if (mParties[i].indexOf("*" + sipid) == 0) {
				break;
			}
			if (mParties[i].indexOf((sipid.substring(1))) == 0) {
				break;
			}
		}

		if ((i < MAX_PARTIES)) {
			// Now check if party is already live
			if (mParties[i] != null) {
				if (mParties[i].indexOf((sipid.substring(1))) == 0) {
					Dlog.logE(TAG, "addParty " + sipid + " already accepted.");
					return;
				}
			}

			// Now add the party to the free slot
			mParties[i] = sipid;
			Dlog.log(TAG, "addParty " + sipid + " at " + i + ", mConfPos:" + mConfPos);
			// Only parties that have accepted the call get an ordered position
			if(connected == true){
				// Only connected parties get a join position, and at most MAX_PARTIES of them;
				// further connects are only logged.
				if(mConfPos < MAX_PARTIES){
					mOrderedParties[mConfPos] = i;
					mConfPos++;
				}else {
					Dlog.log(TAG, "addParty mConfPos:" + mConfPos);
				}
			}
			if (connected == true)
				AppUtils.toast(AppStatusMgr.getMainAppUI().getContext(), sipid + " is connected to conference.");
		}

		for(int k = 0; k < MAX_PARTIES; k++)
		{
			Dlog.log(TAG, "addParty ordered Party at [" + k + "] is: " + mOrderedParties[k]);
		}
		// Labels refresh even when no slot was free.
		if (mVideoCall != null) {
			mVideoCall.updateLabels();
		}
		// The loop runs to MAX_PARTIES only when all three slots hold other non-empty parties;
		// slots marked "**" count as taken, so they are never reused.
		if (i == MAX_PARTIES) {
			Dlog.log(TAG, "addParty : unable to addParty - " + sipid);
		}
	}

	/** This function should be used to remove existing party from conference call **/
	public static void removeParty(String sipid) throws Exception {
		// Matches either the plain sipid or "*" + sipid and handles only the first match. The slot
		// is marked with "**" instead of being cleared, so the other parties keep their slot
		// indices and their entries in mOrderedParties.
		Dlog.log(TAG, "removeParty " + sipid);
		if(mParties!=null){
			
			int i;
			for (i = 0; i < MAX_PARTIES; i++) {
				Dlog.log(TAG, "removeParty mParties[" + i + "]:" + mParties[i]);
	
				// Now check if party is already live
				if ((mParties[i] != null) && ((mParties[i].equals(sipid)) || mParties[i].equals("*" + sipid))) {
						
					// Labels are offset by one from slots, so slot i uses mTvConfSipid[i+1]. Only
					// when that label exists are the label text, the display image and the toast
					// updated as well.
					if(mVideoCall!=null && mVideoCall.mTvConfSipid!=null && mVideoCall.mTvConfSipid[i+1]!=null)
					{
						mVideoCall.mTvConfSipid[i+1].setText(mParties[i]+"**");
						// Mark the party as disconnected instead of clearing its slot
						mParties[i] = mParties[i]+"**";
						Dlog.log(TAG, "removedParty " + sipid + " at " + i);
						switch (i) {
						case 0:
							mVideoCall.mIvIncomingVideoDisplay.setImageResource(R.drawable.xvideoCallInitWindowBg);
							break;
						case 1:
							mVideoCall.mIvIncomingVideoDisplay02.setImageResource(R.drawable.xvideoCallInitWindowBg);
							break;
						default:
							mVideoCall.mIvIncomingVideoDisplay03.setImageResource(R.drawable.xvideoCallInitWindowBg);
							break;
						}
						AppUtils.toast(AppStatusMgr.getMainAppUI().getContext(), sipid + " is disconnected from conference.");
					}
					else
					{
						Dlog.log(TAG, "removedParty " + sipid + " at " + i);
						mParties[i] = mParties[i]+"**";
					}
					break;
				} 
			}
			if (i == MAX_PARTIES) {
				Dlog.log(TAG, "removeParty : unable to removeParty - " + sipid);
			}
		}else{
			Dlog.logE(TAG, "removeParty mParties is null. Party may be busy or rejected.");
		}

	}

	/** This function will update the video calls display. **/
	public static void updateConfDisplay(int id, int orientation, int offset, int displayWidth, int displayHeight) {
		// The sizes are stored for displays created later, then scaled down for this one. On a
		// 320x480 screen, 320 x 480 becomes 177 x 240; on other screens, 480 x 800 becomes 177 x
		// 290.
		mIncomingVideoDispWidth = displayWidth;
		mIncomingVideoDispHeight = displayHeight;
		
		if (mIncomingVideo[id] != null) {
			if (AppDeviceInfo.SCREEN_RES_IN_PORT_320x480)
				mIncomingVideo[id].updateDisplaySize(orientation, (int) (displayWidth / 1.8), (displayHeight / 2));
			else
				mIncomingVideo[id].updateDisplaySize(orientation, (int) (displayWidth / 2.7), (int) (displayHeight / 2.75));
		}
	}

	/** This function will update the video calls display. **/
	public static void setFullScreenConf(int id, boolean fullScreen) {
		// Only leaving full screen acts: the display is given sizes of 0 x 0 for the current
		// orientation. Turning full screen on does nothing here.
		Dlog.log(TAG, "setFullScreenConf enabled:" + fullScreen);
		if (fullScreen == false) {
			try {
				mIncomingVideo[id].updateDisplaySize(AppStatusMgr.getMainAppUI().getOrientation(null), 0, 0);
			} catch (Exception e) {
				Dlog.logE(TAG, "setFullScreenConf Exp:" + e);
			}
		}
	}

	public static void setIncomingConf(boolean conf) {
		mIncomingConf = conf;
	}

	/**
	 * For an incoming conference, windowPos is the slot. Otherwise it is a join position mapped
	 * through mOrderedParties, so with {2, 0, 9}, windowPos 0 draws into slot 2's display. Null
	 * pixel arrays are ignored.
	 */
	public synchronized static void updateBitmap(int[] pixelsRaw, int windowPos) {
		// Draw into respective window according to party
		if (mIncomingConf) {
			if ((mIncomingVideo[windowPos] != null) && (pixelsRaw != null))
				mIncomingVideo[windowPos].setPixelsRaw(pixelsRaw);
		} else {
			mIncomingVideoId = mOrderedParties[windowPos];
			if ((mIncomingVideo[mIncomingVideoId] != null) && (pixelsRaw != null))
				mIncomingVideo[mIncomingVideoId].setPixelsRaw(pixelsRaw);
		}
	}

	/**
	 * Conference redraws follow the same routing as updateBitmap; a normal call redraws its single
	 * display.
	 */
	public static void updateView(boolean conference, int windowPos) {
		// Draw into respective window according to party
		if (conference) {
			if (mIncomingConf) {
					if (mIncomingVideo[windowPos] != null)
						mIncomingVideo[windowPos].redraw();
			} else {
				mIncomingVideoId = mOrderedParties[windowPos];
				if (mIncomingVideo[mIncomingVideoId] != null)
					mIncomingVideo[mIncomingVideoId].redraw();
			}
		} else {
			if (mVideoIncoming != null)
				mVideoIncoming.redraw();
		}

	}

	/**
	 * Requires mVideoOutgoing to exist; createDisplayArea calls it only right after creating one.
	 */
	public static void startVideo() {
		Dlog.log(TAG, "startVideo");
		mVideoOutgoing.start();
	}

	/**
	 * The settings are saved first in every case, so a deferred start can reuse them. The runnable
	 * re-checks the view and the camera object because both can change between posting and
	 * running.
	 */
	public static void startCamera(final int port, final int width, final int height, final int framerate) {
		Dlog.logE(TAG, "startCamera " + "port:" + port + ", W:" + width + ", H:" + height + ", framerate:" + framerate);
		try {
			mPort = port;
			mWidth = width;
			mHeight = height;
			mFramerate = framerate;
			mStartCameraOnViewCreation = false;
			if (!mActView) {
				Dlog.logE(TAG, "startCamera mActView is not active. Yet to create the view");
				mStartCameraOnViewCreation = true;
			} else if (mHandler == null) {
				Dlog.logE(TAG, "startCamera mHandler is null");
				mStartCameraOnViewCreation = true;
			} else {

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mActView) {
							Dlog.logE(TAG, "startCamera mActView is not active. Yet to create the view ??????????");
						} else if (mVideoOutgoing == null) {
							Dlog.logE(TAG, "startCamera mVideoOutgoing is null");
						} else {
							mVideoOutgoing.init(port, width, height, framerate);
							mStartCameraOnViewCreation = false;
						}
					}
				});
			}
		} catch (Exception e) {
			Dlog.logE(TAG, "startCamera Exp:" + e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * On 600x1024 and 480x800 screens the incoming view fills its parent and w and h are ignored.
	 * Afterwards, the local video state is reapplied and the remote video is resized for the
	 * current orientation.
	 */
	private static void resize(final int w, final int h) {
		try {
			Dlog.log(TAG, "resize " + w + ", " + h);
			// To change bg color of screen
			mVideoCall.mIvIncomingVideoDisplay.setBackgroundColor(0xFF888888);
			RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) mVideoCall.mIvIncomingVideoDisplay.getLayoutParams();

			if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024 || AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
					Dlog.log(TAG, "resize AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024:" + AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024);

				lParam.width = RelativeLayout.LayoutParams.FILL_PARENT;
				lParam.height = RelativeLayout.LayoutParams.FILL_PARENT;
					
			} else {
				lParam.width = w;
				lParam.height = h;
			}

				mVideoCall.mIvIncomingVideoDisplay.setLayoutParams(lParam);
			// The first resize of a call turns local video on; later ones keep whatever
			// setLocalVideo last stored.
			if (!mDisplayLocalVideo) {
				mDisplayLocalVideo = true;
				mLocalVideoOn = true;
			} else {
				Dlog.log(TAG, "resize last state mLocalVideoOn " + mLocalVideoOn);
			}
			setLocalVideo(mLocalVideoOn, -1);
			mVideoCall.resizeRemoteVideo(AppStatusMgr.getMainAppUI().getOrientation(null));
		} catch (Exception e) {
			Dlog.logE(TAG, "resize Exp : " + e);
			Dlog.error(TAG, e);
		}

	}

	/**
	 * Returns true only while prepareToStop is running. If a step in it throws, its final reset is
	 * skipped and the flag stays true until setIdle clears it.
	 */
	public static boolean isPreparingToStop(String from) {
		Dlog.logE(TAG, "isPreparingToStop " + mPreparingToStop + ", check from " + from);
		return mPreparingToStop;
	}

	/**
	 * The flag is inverted for VideoCB: receive false becomes stopReceivingFrames(true). When the
	 * native bitmap path is enabled, the native layer is first handed a null bitmap.
	 */
	public static void receivingFrames(boolean receive) {
		try {
			if (VideoCB.ENABLED_RX_NATIVE_BITMAP)
				mNativeVideo.setIncomingVideoBitmap(null, "", false);
			if (mVideoCB != null)
				mVideoCB.stopReceivingFrames(!receive);
		} catch (Exception e) {
			Dlog.logE(TAG, "receivingFrames");
		}
	}

	/**
	 * Order matters: incoming frames are stopped before the camera, and both before the display
	 * callbacks are removed, so no new frames are queued while the displays are detached.
	 */
	public static void prepareToStop() {
		Dlog.log(TAG, "prepareToStop");
		try {
			mPreparingToStop = true;
			receivingFrames(false);

			// Stop sending camera video if it was created.
			if (mVideoOutgoing != null)
				mVideoOutgoing.stop();
			if (AppStatusMgr.getMainAppUI().isVideoConference()) {
				for (int i = 0; i < MAX_PARTIES; i++) {
					if (mIncomingVideo[i] != null) {
						mIncomingVideo[i].removeCallbacks();
					}
				}
			} else {
				if (mVideoIncoming != null)
					mVideoIncoming.removeCallbacks();
			}
			mPreparingToStop = false;
		} catch (Exception e) {
			Dlog.log(TAG, "prepareToStop Exp:" + e);
		}
		Dlog.log(TAG, "prepareToStop exit");
	}

	/**
	 * Forwards only while a view is set.
	 */
	public static void changeCamera(boolean frontFacingCamera) {
		if (mVideoCall != null) {
			mVideoOutgoing.changeCamera(frontFacingCamera);
		}
	}

	/**
	 * Picks a square base size for local capture: 600 on 600x1024, 400 on 480x800, and 320
	 * otherwise. setLocalVideo scales this by 0.4, so 400 gives a 160 x 160 preview.
	 */
	public static void setLocalVideoWidth() {
		if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024) {
			
			Dlog.log(TAG, "resize AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024:" + AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024);

			mLocalVideoWidth = 600;
			mLocalVideoHeight = 600;
		} else if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
			mLocalVideoWidth = 400;
			mLocalVideoHeight = 400;
		} else {
			mLocalVideoWidth = 320;
			mLocalVideoHeight = 320;
		}
	}

	/**
	 * Applies the local video state and sizes the captured video layout
	 * according to the video mode and the requested surface change.
	 **/
	public static void setLocalVideo(final boolean localVideoOn, final int makeSurfaceChanged) {
		Dlog.logE(TAG, "setLocalVideo " + localVideoOn + ", makeSurfaceChanged:" + makeSurfaceChanged);
		try {
			if (mVideoCall != null) {
				// The base size is recomputed on every call before any branch uses it.
				setLocalVideoWidth();
				// Get details of local capture camera
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) mVideoCall.mLlCapturedVideo.getLayoutParams();
				boolean conf = AppStatusMgr.getMainAppUI().isVideoConference();

				// The modes are checked first and only for normal calls. Then makeSurfaceChanged
				// selects the branch: 2 and 1 set different left margins so the layout changes, -1
				// applies the on/off state, and any other value commits the current parameters
				// unchanged.
				if (VideoOutgoing.VIDEO_MODE == VideoOutgoing.Mode.REC_ONLY && !conf) {
					// incase of video receive i.e.do not send camera data to
					// other party
					mVideoCall.mLlCapturedVideo.setVisibility(View.GONE);
				} else if (VideoOutgoing.VIDEO_MODE == VideoOutgoing.Mode.SEND_ONLY && !conf) {
					// Incase we want to send camera data to other but dont want
					// to receive data from them
					lParams.topMargin = 0;
					lParams.width = LinearLayout.LayoutParams.FILL_PARENT;
					lParams.height = LinearLayout.LayoutParams.FILL_PARENT;
				} else if (makeSurfaceChanged == 2) {
					lParams.leftMargin = 2;
					lParams.width = (int) (mLocalVideoWidth * 0.4);
					lParams.height = (int) (mLocalVideoHeight * 0.4);
				} else if (makeSurfaceChanged == 1) {
					// Change the left margin in number so that surface can be
					// recreated.
					lParams.leftMargin = 1;
					lParams.width = (int) (mLocalVideoWidth * 0.4);
					lParams.height = (int) (mLocalVideoHeight * 0.4);
				} else if (makeSurfaceChanged == -1) {
					// Only the -1 branch stores the on/off choice and passes it to the camera; in
					// a conference the size is left as it is.
					mLocalVideoOn = localVideoOn;
					if (!conf) {
						lParams.width = (int) (mLocalVideoWidth * 0.4);
						lParams.height = (int) (mLocalVideoHeight * 0.4);
					}
					if (mVideoOutgoing != null) {
						mVideoOutgoing.setLocalVideo(mLocalVideoOn);
					}
				}

				// Commit all the changes
				mVideoCall.mLlCapturedVideo.setLayoutParams(lParams);
			}
		} catch (Exception e) {
			Dlog.logE(TAG, "setLocalVideo Exp:" + e);
		}
	}

	/**
	 * The flag is kept even when no camera exists; setButtonVisibility reads it to skip the
	 * preview.
	 */
	public static void setPauseVideo(boolean pause) {
		Dlog.log(TAG, "setPauseVideo " + pause);
		mPauseVideoOn = pause;
		if (mVideoOutgoing != null) {
			mVideoOutgoing.setPauseVideo(mPauseVideoOn);
		} else {
			Dlog.log(TAG, "setPauseVideo mVideoOutgoing is null");
		}
	}

	public static void updateDisplaySize(int orientation, int offset, int displayWidth, int displayHeight) {
		Dlog.log(TAG, "updateDisplaySize " + orientation + ",  " + offset + ", " + displayWidth + ", " + displayHeight);

		// Stored so that displays created later by createDisplayArea start at this size.
		mIncomingVideoDispWidth = displayWidth;
		mIncomingVideoDispHeight = displayHeight;

		if (mVideoIncoming != null) {
			// In full screen the view gets the same reduced ratios as updateConfDisplay; otherwise
			// it gets the full size given.
			if (mVideoCall.mFullScreenOn) {
				if (AppDeviceInfo.SCREEN_RES_IN_PORT_320x480)
					mVideoIncoming.updateDisplaySize(orientation, (int) (displayWidth / 1.8), (displayHeight / 2));
				else
					mVideoIncoming.updateDisplaySize(orientation, (int) (displayWidth / 2.7), (int) (displayHeight / 2.75));
			} else
				mVideoIncoming.updateDisplaySize(orientation, displayWidth, displayHeight);
		}
	}

	public static void createDisplay(int fbWidth, int fbHeight) {
		// Stored so that displays created later by createDisplayArea use this frame size.
		mRemoteVideoFbWidth = fbWidth;
		mRemoteVideoFbHeight = fbHeight;
		try {
			// Each conference display is rebuilt with its own slot's party, so mParties must be
			// set whenever any display exists; a normal call passes "0" as its party.
			if (AppStatusMgr.getMainAppUI().isVideoConference()) {
				for (int i = 0; i < MAX_PARTIES; i++) {
					if (mIncomingVideo[i] != null)
						mIncomingVideo[i].createDisplay(fbWidth, fbHeight, mIncomingVideoDispWidth, mIncomingVideoDispHeight, mParties[i]);
					else
						Dlog.log(TAG, " VideoConference createDisplay - video view has not created yet.");
				}
			} else {
				if (mVideoIncoming != null)
					mVideoIncoming.createDisplay(fbWidth, fbHeight, mIncomingVideoDispWidth, mIncomingVideoDispHeight, "0");
				else
					Dlog.log(TAG, "createDisplay - video view has not created yet.");
			}
		} catch (Exception e) {
			Dlog.log(TAG, "createDisplay Exp:" + e);
		}
	}

	public static void updateBitmap(int[] pixelsRaw) {
		if (mVideoIncoming != null) {
			mVideoIncoming.setPixelsRaw(pixelsRaw);
		} else {
			Dlog.log(TAG, "draw - video view has not created yet.");
		}
	}

	public static void videoDrop(boolean clearAll) {
		Dlog.log(TAG, "videoDrop " + clearAll);
		if (mVideoCall != null) {
			mVideoCall.videoDrop(clearAll);
		} else {
			AppUtils.toast(mContext, "Unable to do remove video right now");
			Dlog.log(TAG, "videoDrop mVideoCall is null");
		}
	}

	/**
	 * Returns true when the view handled its own teardown. Without a view, it shows a toast,
	 * clears the whole session through setIdle and returns false.
	 */
	public static boolean remoteSideCallEnd() {
		Dlog.log(TAG, "remoteSideCallEnd");
		if (mVideoCall != null) {
			mVideoCall.stopReleaseExit(true, false, TAG + " remoteSideCallEnd");
			return true;
		} else {
			AppUtils.toast(mContext, "Unable to do remove video right now");
			Dlog.log(TAG, "videoDrop mVideoCall is null");
			setIdle(true);
		}
		return false;
	}

	public static void setIdle(boolean all) {
		// Every call removes the video session and clears the context, the view, the slot mapping,
		// the single display and the active view. With all true, it also ends the call session and
		// resets the flags, camera settings, timer and conference state.
		Dlog.logE(TAG, "setIdle(" + all + ") " + "mRemoteSipid:" + mRemoteSipid);

		AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID);
		if (all) {
			AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID);
			mDisplayLocalVideo = false;
			mLocalVideoOn = true;
			mPauseVideoOn = false;
			CallController.setCallAccepted(false);
			// The hold state is reset only for an accepted call, which is why this check comes
			// before setCallAccepted(false).
			if (isCallAccepted()) {
				setHoldState(false, -1);
			}
			setCallAccepted(false);
			if (mVideoCall != null) {
				// The view is finished here, before setVideoCall(null) below drops the reference.
				mVideoCall.finish();
			}

			mRemoteVideoFbWidth = 0;
			mRemoteVideoFbHeight = 0;
			mPort = -2;
			mWidth = 0;
			mHeight = 0;
			mFramerate = 0;
			mStartCameraOnViewCreation = false;

			// Reset timer
			if (mTimer != null)
				mTimer.stopTimer();
			setTimer(null, TAG + " setIdle");
			
			mParties = null;
			mCurrentConfParty = null;
			mConfPos = 0;
			mIncomingConf = false;

		}

		setContext(null);
		setVideoCall(null);

		// These entries are restored on every call, whereas mConfPos returns to 0 only when all is
		// true.
		for (int i = 0; i < MAX_PARTIES; i++) {
			mOrderedParties[i] = 9;
		}
		mVideoIncoming = null;

		mPreparingToStop = false;
		setActiveView(false);
	}

	/**
	 * startCamera reads this flag to choose between posting the camera init now and deferring it
	 * to createDisplayArea.
	 */
	public static void setActiveView(boolean active) {
		if (active) {
			AppStatusMgr.setFalseAllView(AppConst.A_VIDEO_CALL_ID);
		}
		mActView = active;
	}

	public static boolean isActiveView() {
		return mActView;
	}

	public static void backToContactView() {
		if (mVideoCall != null)
			mVideoCall.backToContactView();
	}

	/**
	 * Creates the callback object on first use and returns the same instance afterwards;
	 * createDisplayArea and receivingFrames use this field directly.
	 */
	public static VideoCB getVideoCB() {
		if (mVideoCB == null)
			mVideoCB = new VideoCB();
		return mVideoCB;
	}

	public static VideoInterface getVideoInterface() {
		return mNativeVideo;
	}

}
