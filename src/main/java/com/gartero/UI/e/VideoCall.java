/*
 * Shows an ongoing video call, either one-to-one or a conference of up to three remote parties,
 * and turns button, menu and double-tap input into calls on MainAppUI and VideoCallController.
 * onCreate picks a layout by screen resolution and binds the views. onStart reads the remote id,
 * registers this activity, its handler and a duration timer with VideoCallController, restores
 * toggle state from an active-session Bundle kept by AppStatusMgr, and wires the listeners.
 * Leaving the screen goes through stopReleaseExit, which prepares the controller to stop on a
 * background thread and then calls doFinish; backToContactView and videoDrop first save the
 * toggles so a later view can restore them. resizeWindow, resizeLocalVideo and resizeRemoteVideo
 * lay out one-to-one calls, while resizeIncomingVideoConf and setFullScreenConf lay out
 * conferences.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.dVideo.VideoOutgoing;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.AppDeviceInfo;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.DisplayTimer;

/**
 * Activity to show a video call.
 */
public class VideoCall extends Activity {
	/**
	 * Log tag taken from the runtime class's simple name and used in every log line of this
	 * activity.
	 */
	private final String TAG = getClass().getSimpleName();

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity; it is
	 * handed to VideoCallController in onStart and used here to run view updates posted from
	 * background threads.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Tells resizeWindow who called it: in full screen the remote video is re-laid out only for
	 * FROM_ON_MENU or FROM_ON_START, and in normal mode local video is re-applied only for
	 * FROM_ON_MENU.
	 */
	private static final int FROM_ON_START = 0;
	private static final int FROM_ON_CONFIG = 1;
	private static final int FROM_ON_MENU = 2;

	/**
	 * Static, so the value outlives this activity instance; here it is only written to the log in
	 * onCreate.
	 */
	public static boolean SPEAKER_MODE = false;
	public String mDisplayName = "";
	private boolean mShowConfParties;
	private int mVisibility;

	/**
	 * Static flag that doFinish resets to false when the view is closed without ending the call.
	 */
	public static boolean mGsmCallEnded = false;

	/**
	 * Toggle state of the call buttons, copied into Bundles keyed by ImageButtons names when
	 * leaving the view and read back in onStart.
	 */
	private boolean mHoldOn = false;
	private boolean mMuteOn = false;
	private boolean mMusicOn = false;
	private boolean mLocalVideoOn = true;
	private boolean mPauseVideoOn = false;
	/**
	 * Set after a hold or unhold request is sent and cleared when setHoldState's posted runnable
	 * runs; while it is set, further Hold clicks are dropped so only one request is pending at a
	 * time.
	 */
	private boolean mWaitForHoldCallback = false;

	/**
	 * Last lifecycle step as a string; onPause stops frame reception only if this reads
	 * "onResume", and createDisplayArea only resumes frames, instead of creating the area, if this
	 * reads "onPause".
	 */
	private String mActivityState;

	/**
	 * Constant names double as Bundle keys for the saved toggle state, so renaming one breaks
	 * restoring sessions saved under the old key.
	 */
	enum ImageButtons {
		Hold, Mute, Music, Video, PauseVideo, LocalVideo, Contacts, End,
	}

	/**
	 * Each constant maps to one DTMF character in DtmfListener.onClick.
	 */
	enum DtmfButtons {
		Zero, One, Two, Three, Four, Five, Six, Seven, Eight, Nine, Asterix, Hash,
	}

	private Dialog dtmfDialog;
	private TextView mTvWindowTitle;
	private LinearLayout mLlVideoCall, mLlCallEventsGroup, mLlVideoArea,
			mLlConfGroup;
	private RelativeLayout mRlButtonsArea, mRlVideoDisplayArea;

	/**
	 * Four conference labels: slot 0 holds the local user and slots 1 to 3 hold the remote parties
	 * shown in the three incoming video tiles.
	 */
	TextView[] mTvConfSipid;
	TextView mTvStatusMsg, mTvDuration, mTvRemoteSipid;
	LinearLayout mLlSipidSet01, mLlSipidSet02, mLlStatusMsg, mLlCapturedVideo,
			mLlCapturedVideoContainer;

	ImageView mIvIncomingVideoDisplay, mIvIncomingVideoDisplay02,
			mIvIncomingVideoDisplay03;
	ImageButton mImgBtnMute, mImgBtnHold, mImgBtnMusic, mImgBtnVideo,
			mImgBtnEnd, mImgBtnContacts, mImgBtnPauseVideo, mImgBtnLocalVideo,
			mImgBtnLocalVideoConf;
	private ImageButton mImgBtnMuteConf;

	/**
	 * Double-tap state shared by all three conference tile listeners; 0 means no tap is pending,
	 * and a tap on one tile can pair with a tap on another.
	 */
	private long mFirstClick = 0l;
	private long mSecondClick = 0l;
	private int mFirstClickPos[] = new int[2];
	private int mSecondClickPos[] = new int[2];

	/**
	 * Flipped by the Full Screen menu item; setFullScreenConf(false, ...) clears it when a
	 * conference tile leaves full screen.
	 */
	public boolean mFullScreenOn;
	private boolean mFrontCameraOn = true;
	/**
	 * Items are added in id order 0 to 4, so menu.getItem(id) in onPrepareOptionsMenu fetches the
	 * item with that same id; changing these values or the add order breaks that lookup.
	 */
	private static final int MENU_FULL_SCREEN = 0;
	private static final int MENU_FRONT_CAMERA = 1;
	private static final int MENU_LOUD_SPEAKER = 2;
	private static final int MENU_CALL_DTMF = 3;
	private static final int MENU_CALL_END = 4;
	/**
	 * Static so the speaker choice carries over to the next call screen; flipped only in
	 * changeToLoudSpeaker.
	 */
	public static boolean mLoudSpeakerOn;
	public static String mConfigBytes = "";

	/**
	 * Key under which this call's toggle state is saved and looked up in AppStatusMgr; for PSTN
	 * calls it is built from the remote number in onStart.
	 */
	private String mRemoteAbid;
	private String mRemoteSipid;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only view binding happens here; call state is read in onStart, so the screen is rebuilt
		// each time the activity becomes visible.
		super.onCreate(savedInstanceState);

		Dlog.log(TAG, "onCreate " + "SPEAKER_MODE:" + SPEAKER_MODE
				+ ", VideoMode:" + VideoOutgoing.VIDEO_MODE.name());
		// Default layout for the smallest screen; the 600x1024 flag is tested before 480x800, so
		// if both were set the larger layout wins.
		int resLayoutId = R.layout.video_call_rip320x480;
		try {
			this.mActivityState = "onCreate";
			// Must come before setContentView; onStart later fills the custom title with
			// window_title through setFeatureInt.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024)
				resLayoutId = R.layout.video_call_rip600x1024;
			else if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800)
				resLayoutId = R.layout.video_call_rip480x800;
			setContentView(resLayoutId);
			
			// Restores the remote id after a recreation; onStart overwrites it from the intent
			// whenever the activity has one.
			if (savedInstanceState != null) {
				mRemoteSipid = savedInstanceState.getString("REMOTE_SIPID");
			}

			mLlVideoCall = (LinearLayout) findViewById(R.id.LinearLayout_VideoCall);
			mRlButtonsArea = (RelativeLayout) findViewById(R.id.callRlButtonsArea);
			
			// duration & status msg & remote party
			mTvStatusMsg = (TextView) findViewById(R.id.callTV_label1);
			mTvDuration = (TextView) findViewById(R.id.callTV_duration);
			mTvRemoteSipid = (TextView) findViewById(R.id.callTV_remoteSipid);
			mLlStatusMsg = (LinearLayout) findViewById(R.id.LinearLayout02);

			// video area
			mLlVideoArea = (LinearLayout) findViewById(R.id.LinearLayoutVideoArea);
			mRlVideoDisplayArea = (RelativeLayout) findViewById(R.id.RelativeLayout04);
			mIvIncomingVideoDisplay = (ImageView) findViewById(R.id.videoDisplayArea);// incoming
																						// video

			// call click event group
			mLlCallEventsGroup = (LinearLayout) findViewById(R.id.LinearLayout05);
			mImgBtnMute = (ImageButton) findViewById(R.id.callIB_mute);
			mImgBtnHold = (ImageButton) findViewById(R.id.callIB_hold);
			mImgBtnMusic = (ImageButton) findViewById(R.id.callIB_music);
			mImgBtnVideo = (ImageButton) findViewById(R.id.callIB_video);
			mImgBtnLocalVideo = (ImageButton) findViewById(R.id.callIB_localVideo);
			mImgBtnPauseVideo = (ImageButton) findViewById(R.id.callIB_pauseVideo);
			mImgBtnContacts = (ImageButton) findViewById(R.id.callIB_contacts);
			mImgBtnEnd = (ImageButton) findViewById(R.id.callIB_end);

			mLlCapturedVideo = (LinearLayout) findViewById(R.id.LinearLayoutPreview);// outgoing
																						// video
			mLlCapturedVideoContainer = (LinearLayout) findViewById(R.id.LocalContainer);

			// Conference group
			mLlConfGroup = (LinearLayout) findViewById(R.id.vcLlConf);

			// Index 0 is the local user, indexes 1 to 3 follow the order of the tiles
			// mIvIncomingVideoDisplay, 02 and 03.
			mTvConfSipid = new TextView[4];// Storing Sipid of the
											// parties

			mLlSipidSet01 = (LinearLayout) findViewById(R.id.SipSet01);
			mLlSipidSet02 = (LinearLayout) findViewById(R.id.SipSet02);

			mTvConfSipid[0] = (TextView) findViewById(R.id.Sipid01);
			mTvConfSipid[1] = (TextView) findViewById(R.id.Sipid02);
			mTvConfSipid[2] = (TextView) findViewById(R.id.Sipid03);
			mTvConfSipid[3] = (TextView) findViewById(R.id.Sipid04);

			mImgBtnMuteConf = (ImageButton) findViewById(R.id.vcIbMuteConf);
			mImgBtnLocalVideoConf = (ImageButton) findViewById(R.id.callIB_localVideoConf);

			// incoming video display
			mIvIncomingVideoDisplay02 = (ImageView) findViewById(R.id.videoDisplayArea02);
			mIvIncomingVideoDisplay03 = (ImageView) findViewById(R.id.videoDisplayArea03);

		} catch (Exception exception) {
			// Any failure while binding views ends the whole call, because doFinish is called with
			// clearAll set.
			Dlog.log(TAG, "onCreate Exp:" + exception);
			doFinish(true, false);
		}
	}

	public void updateWindowTitle() {
		Dlog.log(TAG, "updateWindowTitle");
		// The empty-string prefix turns a null display name into the text null rather than
		// throwing; the title view exists only after onStart has set the custom title, so earlier
		// calls change nothing.
		String title = "" + mDisplayName;
		if (mTvWindowTitle != null) {
			mTvWindowTitle.setText(title);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Dlog.log(TAG, "onStart mGsmCallEnded:" + mGsmCallEnded
				+ ", mActivityState:" + this.mActivityState);
		try {
			AppUtils.showMemoryInfo(TAG + " onStart");
			// When no intent is present, the id restored in onCreate from saved state is kept.
			Intent callData = getIntent();
			if (callData != null) {
				mRemoteSipid = callData.getStringExtra("REMOTE_SIPID") + "";
			}

			// An empty id is taken to mean a PSTN call, whose number is read from MainAppUI.
			if (mRemoteSipid.length() < 1) {
				mRemoteSipid = AppStatusMgr.getMainAppUI().mPstn.remotePstnNumber;
			}

			// portrait fixed if video conference
			if (AppStatusMgr.getMainAppUI().isVideoConference()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// If the call ended before the screen came up, the view is still reported as created
			// and the activity finishes, ending the call.
			if (!AppStatusMgr.getMainAppUI().isCallActiveState()) {
				Dlog.log(TAG, "onStart 1)_CallAccepted Remote side end.");
				AppStatusMgr.setViewCreated(AppConst.A_VIDEO_CALL_ID);
				doFinish(true, false);
				return;
			} else {
				// Paired with unblockCL_UI in doFinish, which runs on every finishing path of this
				// activity.
				AppStatusMgr.blockCL_UI(TAG + " onStart");
			}
			// Works only because FEATURE_CUSTOM_TITLE was requested in onCreate before
			// setContentView.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.window_title);
			mTvWindowTitle = (TextView) findViewById(R.id.wtTV_title);

			// Registers this activity, its context and handler with the controller and marks the
			// view active; doFinish clears the active mark with setActiveView(false).
			VideoCallController.setVideoCall(this);
			VideoCallController.setContext(this);
			VideoCallController.setActiveView(true);
			VideoCallController.setHandler(mHandler);
			// Controls stay hidden until the call state is known; the accepted-call branch below
			// makes the relevant ones visible again.
			mTvDuration.setVisibility(View.INVISIBLE);
			mImgBtnMute.setVisibility(View.INVISIBLE);
			mImgBtnHold.setVisibility(View.INVISIBLE);
			mImgBtnMusic.setVisibility(View.INVISIBLE);
			mImgBtnVideo.setVisibility(View.INVISIBLE);
			mImgBtnLocalVideo.setVisibility(View.INVISIBLE);
			mImgBtnPauseVideo.setVisibility(View.INVISIBLE);
			mLlConfGroup.setVisibility(View.INVISIBLE);
			mLlCapturedVideoContainer.setVisibility(View.GONE);

			// The timer writes into the duration view; doFinish stops it through the controller
			// when the view closes outside a conference.
			DisplayTimer timer = new DisplayTimer(mTvDuration);
			VideoCallController.setTimer(timer, TAG + " CallStart()");
			// First layout pass, before the call state is known; it is repeated below once the
			// buttons are visible.
			resizeWindow(FROM_ON_START);

			VideoCallController.setRemoteSipid(mRemoteSipid);
			// Type 0 is a contact call whose ABID and name come from the contact list; any other
			// type is PSTN, where video drop is hidden and the session key is the prefixed number,
			// e.g. 5551234 gives (*PSTN*)_5551234.
			if (MainAppUI.mPstnCallType == 0) {
				MainAppUI.MYCONTACT myContact = MainAppUI
						.getMyContactFromSipid(mRemoteSipid);

				mRemoteAbid = myContact.ABID;
				mDisplayName = myContact.SIPID;
			} else {
				mImgBtnVideo.setVisibility(View.GONE);
				mRemoteAbid = "(*PSTN*)_" + mRemoteSipid;
				mDisplayName = "PSTN call : " + mRemoteSipid;
			}

			VideoCallController.setRemoteSipid(mRemoteSipid);
			// Either resumes frame reception after a pause or builds a new display area, see
			// createDisplayArea.
			createDisplayArea();

			// For an accepted call, restores the toggles saved by backToContactView under the
			// video-call key; mLocalVideoOn is not stored there and keeps its current value.
			if (VideoCallController.isCallAccepted()) {
				Bundle actSesData = AppStatusMgr.getActiveSessionData(
						mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID);
				if (actSesData != null) {
					mTvStatusMsg.setText("In call With");
					mTvRemoteSipid.setText(mDisplayName);
					mHoldOn = actSesData.getBoolean(ImageButtons.Hold.name());
					mMuteOn = actSesData.getBoolean(ImageButtons.Mute.name());
					mMusicOn = actSesData.getBoolean(ImageButtons.Music.name());
					mPauseVideoOn = actSesData
							.getBoolean(ImageButtons.PauseVideo.name());

					Dlog.log(TAG, "onStart " + "mMuteOn:" + mMuteOn
							+ ", mHoldOn:" + mHoldOn + ", mMusicOn:" + mMusicOn
							+ ", mPauseVideoOn:" + mPauseVideoOn
							+ ", mLocalVideoOn:" + mLocalVideoOn);

					// Call on Hold
					if (mHoldOn || VideoCallController.getHoldState()) {
						mMusicOn = false;
						mMuteOn = false;
						mImgBtnMute.setVisibility(View.INVISIBLE);
						mImgBtnMusic.setVisibility(View.INVISIBLE);
						mImgBtnVideo.setVisibility(View.INVISIBLE);
						Dlog.log(TAG, "Music on hold button disable");
					} else {
						mImgBtnMute.setVisibility(View.VISIBLE);
						mImgBtnMusic.setVisibility(View.VISIBLE);
						mImgBtnVideo.setVisibility(View.VISIBLE);
					}

					// Music On
					if (mMusicOn)
						mImgBtnMute.setVisibility(View.INVISIBLE);

					// A non-null party list means a conference: the tiles are shown in grid form
					// and the labels filled.
					String[] parties = VideoCallController.getParties();
					if (parties != null) {
						resizeForVideoConf();
						updateLabels();
					}

					VideoCallController
							.setButtonVisibility(View.VISIBLE);
					// Second layout pass now that the buttons have their final visibility.
					resizeWindow(FROM_ON_START);

					// The hold branch above may have made video drop visible again, so PSTN calls
					// hide it once more.
					if (MainAppUI.mPstnCallType != 0) {
						mImgBtnVideo.setVisibility(View.GONE);
					}
				} else {
					Dlog.logE(TAG, "onStart - actSesData is null");
				}
			} else {
				// Call not yet accepted: only the callee name and a calling status are shown.
				mTvRemoteSipid.setText(mDisplayName);
				mTvStatusMsg.setText("Calling ..");
				mLlConfGroup.setVisibility(View.INVISIBLE);
			}

			// Paints each toggle button from the flags restored above.
			setBackgroupImage(ImageButtons.Hold);
			setBackgroupImage(ImageButtons.Mute);
			setBackgroupImage(ImageButtons.Music);
			setBackgroupImage(ImageButtons.Video);
			setBackgroupImage(ImageButtons.LocalVideo);
			setBackgroupImage(ImageButtons.PauseVideo);

			// For Conference
			if (AppStatusMgr.getMainAppUI().isVideoConference()) {
				// Elapsed call time in milliseconds, computed only for the log line.
				long duration = System.currentTimeMillis()
						- AppStatusMgr.getCallStartTime();
				Dlog.logE(TAG, "duration(sec):" + duration);

				mLlConfGroup.setVisibility(View.VISIBLE);
				mLlCallEventsGroup.setVisibility(View.INVISIBLE);
				// Conferences use their own mute and local-video buttons, but the same Listener
				// and flags as a one-to-one call.
				mImgBtnMuteConf.setOnClickListener(new Listener(
						ImageButtons.Mute));
				mImgBtnLocalVideoConf.setOnClickListener(new Listener(
						ImageButtons.LocalVideo));

				// Double tap on tile 1. The first tap stores its time and the tile position. A
				// second tap more than 3000 ms later clears both; one whose tile position differs
				// by more than 45 px across or 35 px down becomes the new first tap. Otherwise the
				// tile toggles between grid and expanded. Example: taps at 1000 and 1800 ms on the
				// same tile give 800 ms with dx = dy = 0, so the tile toggles; taps at 1000 and
				// 4500 ms give 3500 ms and are both discarded.
				mIvIncomingVideoDisplay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Perform double tap Logic
						Dlog.log(TAG, "IncomingVideoDisplay clicked");

						if (mFirstClick == 0) {
							mFirstClick = System.currentTimeMillis();
							// getLocationInWindow gives the tapped view's own position, not the
							// touch point, so two taps on the same tile give equal positions and
							// only taps on differently placed tiles differ.
							v.getLocationInWindow(mFirstClickPos);
							Dlog.log(TAG, "IncomingVideoDisplay "
									+ "FIRST CLICK AT: " + mFirstClick
									+ "Pos: " + mFirstClickPos[0] + " "
									+ mFirstClickPos[1]);
						} else {
							if (mSecondClick == 0) {
								mSecondClick = System.currentTimeMillis();
								v.getLocationInWindow(mSecondClickPos);
								Dlog.log(TAG, "IncomingVideoDisplay "
										+ "SECOND CLICK AT: " + mSecondClick
										+ "Pos: " + mSecondClickPos[0] + " "
										+ mSecondClickPos[1]);
								int dx = mFirstClickPos[0] - mSecondClickPos[0];
								int dy = mFirstClickPos[1] - mSecondClickPos[1];
								Dlog.log(TAG, "IncomingVideoDisplay Dx and Dy: "
										+ dx + " " + dy);
								if ((mSecondClick - mFirstClick) > 3000) {
									mSecondClick = 0;
									mFirstClick = 0;
									return;
								}
								// A tap far from the first counts as the first tap of a new pair.
								if ((Math.abs(dx) > 45) || (Math.abs(dy) > 35)) {
									mFirstClick = System.currentTimeMillis();
									v.getLocationInWindow(mFirstClickPos);
									mSecondClick = 0;
									return;
								}
							}
							// A label containing an asterisk blocks expanding or shrinking this
							// tile.
							if (!mTvConfSipid[1].getText().toString()
									.contains("*"))
							{
								// Tile 2 visible means the grid is showing, so tile 1 expands;
								// otherwise tile 1 is already expanded and shrinks, leaving full
								// screen first.
								if (mIvIncomingVideoDisplay02.isShown()) {
									resizeIncomingVideoConf(
											mIvIncomingVideoDisplay, true);
								} else {
									if (mFullScreenOn)
										setFullScreenConf(false, -1);

									resizeIncomingVideoConf(
											mIvIncomingVideoDisplay, false);
								}
							}
							// Clears both taps so the next tap starts a new pair.
							mFirstClick = 0;
							mSecondClick = 0;
						}
					}
				});
				// Double tap on tile 2, same rules as tile 1, using label slot 2 and tile 3's
				// visibility to tell grid from expanded.
				mIvIncomingVideoDisplay02.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Perform double tap Logic
						Dlog.log(TAG, "IncomingVideoDisplay02 clicked");

						if (mFirstClick == 0) {
							mFirstClick = System.currentTimeMillis();
							v.getLocationInWindow(mFirstClickPos);
							Dlog.log(TAG, "IncomingVideoDisplay02 "
									+ "FIRST CLICK AT: " + mFirstClick
									+ "Pos: " + mFirstClickPos[0] + " "
									+ mFirstClickPos[1]);
						} else {
							if (mSecondClick == 0) {
								mSecondClick = System.currentTimeMillis();
								v.getLocationInWindow(mSecondClickPos);
								Dlog.log(TAG, "IncomingVideoDisplay02 "
										+ "SECOND CLICK AT: " + mSecondClick
										+ "Pos: " + mSecondClickPos[0] + " "
										+ mSecondClickPos[1]);
								int dx = mFirstClickPos[0] - mSecondClickPos[0];
								int dy = mFirstClickPos[1] - mSecondClickPos[1];
								Dlog.log(TAG, "IncomingVideoDisplay02 Dx and Dy: "
										+ dx + " " + dy);
								if ((mSecondClick - mFirstClick) > 3000) {
									mSecondClick = 0;
									mFirstClick = 0;
									return;
								}
								if ((Math.abs(dx) > 45) || (Math.abs(dy) > 35)) {
									mFirstClick = System.currentTimeMillis();
									v.getLocationInWindow(mFirstClickPos);
									mSecondClick = 0;
									return;
								}
							}
							if (!mTvConfSipid[2].getText().toString()
									.contains("*"))
							{
								if (mIvIncomingVideoDisplay03.isShown()) {
									resizeIncomingVideoConf(
											mIvIncomingVideoDisplay02, true);
								} else {
									if (mFullScreenOn)
										setFullScreenConf(false, -1);
									resizeIncomingVideoConf(
											mIvIncomingVideoDisplay02, false);
								}
							}
							mFirstClick = 0;
							mSecondClick = 0;
						}
					}
				});
				// Tile 3 takes taps only when a third party exists in the controller's list.
				if (VideoCallController.getParties()[2] != null) {
					mIvIncomingVideoDisplay03.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Perform double tap Logic
							Dlog.log(TAG, "IncomingVideoDisplay03 clicked");

							if (mFirstClick == 0) {
								mFirstClick = System.currentTimeMillis();
								v.getLocationInWindow(mFirstClickPos);
								Dlog.log(TAG, "IncomingVideoDisplay03 "
										+ "FIRST CLICK AT: " + mFirstClick
										+ "Pos: " + mFirstClickPos[0] + " "
										+ mFirstClickPos[1]);
							} else {
								if (mSecondClick == 0) {
									mSecondClick = System.currentTimeMillis();
									v.getLocationInWindow(mSecondClickPos);
									Dlog.log(TAG, "IncomingVideoDisplay03 "
											+ "SECOND CLICK AT: " + mSecondClick
											+ "Pos: " + mSecondClickPos[0] + " "
											+ mSecondClickPos[1]);
									int dx = mFirstClickPos[0] - mSecondClickPos[0];
									int dy = mFirstClickPos[1] - mSecondClickPos[1];
									Dlog.log(TAG,
											"IncomingVideoDisplay03 Dx and Dy: "
													+ dx + " " + dy);
									// Here the distance test runs before the time test; a far tap
									// starts a new pair, a late one discards both taps.
									if ((Math.abs(dx) > 45) || (Math.abs(dy) > 35)) {
										mFirstClick = System.currentTimeMillis();
										v.getLocationInWindow(mFirstClickPos);
										mSecondClick = 0;
										return;
									} else if ((mSecondClick - mFirstClick) > 3000) {
										mSecondClick = 0;
										mFirstClick = 0;
										return;
									}
								}
								// Label slot 3 belongs to tile 3; tile 2's visibility tells
								// whether the grid is showing.
								if (!mTvConfSipid[3].getText().toString()
										.contains("*"))
								{
									if (mIvIncomingVideoDisplay02.isShown()) {
										resizeIncomingVideoConf(
												mIvIncomingVideoDisplay03, true);
									} else {
										if (mFullScreenOn)
											setFullScreenConf(false, -1);
										resizeIncomingVideoConf(
												mIvIncomingVideoDisplay03, false);
									}
								}
								mFirstClick = 0;
								mSecondClick = 0;
							}
						}
					});
				}
			} else {
				// One-to-one call: the normal button row takes input and each button gets a
				// Listener for its role.
				mLlConfGroup.setVisibility(View.INVISIBLE);
				mLlCallEventsGroup.setVisibility(View.VISIBLE);
				mImgBtnMute.setOnClickListener(new Listener(ImageButtons.Mute));
				mImgBtnHold.setOnClickListener(new Listener(ImageButtons.Hold));
				mImgBtnMusic
						.setOnClickListener(new Listener(ImageButtons.Music));
				mImgBtnVideo
						.setOnClickListener(new Listener(ImageButtons.Video));
				mImgBtnPauseVideo.setOnClickListener(new Listener(
						ImageButtons.PauseVideo));
				mImgBtnLocalVideo.setOnClickListener(new Listener(
						ImageButtons.LocalVideo));
			}

			// Contacts and End work in both conference and one-to-one calls.
			mImgBtnContacts.setOnClickListener(new Listener(
					ImageButtons.Contacts));
			mImgBtnEnd.setOnClickListener(new Listener(ImageButtons.End));

			// Marks the view as created, then shows alerts queued for the video call view.
			AppStatusMgr.setViewCreated(AppConst.A_VIDEO_CALL_ID);
			AlertBox.showFromAlertQueue(AppConst.A_VIDEO_CALL_ID);

		} catch (Exception exception) {
			// Any failure during setup ends the whole call.
			Dlog.log(TAG, "onStart Exp:" + exception);
			Dlog.error(TAG, exception);
			AppStatusMgr.setViewCreated(AppConst.A_VIDEO_CALL_ID);
			doFinish(true, false);
		}

		// In a conference the title comes from changeParty when a tile is expanded, so it is set
		// here only for one-to-one calls.
		try {
			if (!AppStatusMgr.getMainAppUI().isVideoConference())
				updateWindowTitle();
		} catch (Exception exception) {
			Dlog.log(TAG, "onStart Exp1:" + exception);
		}
		try {
			// Checked again after setup, so a call that ended while onStart ran still closes the
			// screen.
			if (!AppStatusMgr.getMainAppUI().isCallActiveState()) {
				Dlog.log(TAG, "onStart 2)_CallAccepted Remote side end.");
				doFinish(true, false);
				AppStatusMgr.setViewCreated(AppConst.A_VIDEO_CALL_ID);
				return;
			}

		} catch (Exception exception) {
			Dlog.log(TAG, "onStart Exp2:" + exception);
		}
	}

	protected void onPause() {
		Dlog.logE(TAG, "onPause mActivityState:" + mActivityState);
		// Frame reception is stopped only when the activity was fully resumed; the "onPause" state
		// set below lets createDisplayArea resume frames on return.
		if ((this.mActivityState != null)
				&& (this.mActivityState.equals("onResume"))) {
			VideoCallController.receivingFrames(false);
		}
		super.onPause();
		this.mActivityState = "onPause";
	}

	protected void onResume() {
		Dlog.logE(TAG, "onResume " + "mActivityState:"
				+ this.mActivityState);
		super.onResume();
		this.mActivityState = "onResume";
	}

	private void changeToLoudSpeaker() {
		Dlog.log(TAG, "changeToLoudSpeaker");
		try {
			// Flips the stored choice and applies it through MainAppUI's audio control; if that
			// call throws, the error is logged.
			mLoudSpeakerOn = !mLoudSpeakerOn;
			AppStatusMgr.getMainAppUI().mAudioDeviceControl.setSpeakerMode(
					mLoudSpeakerOn, true);
		} catch (Exception exception) {
			Dlog.logE(TAG, "changeToLoudSpeaker Exp:" + exception);
		}
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order 0 to 4 equals the item ids, which onPrepareOptionsMenu depends on when it calls
		// getItem.
		menu.add(0, MENU_FULL_SCREEN, 0, "Full Screen");
		menu.add(0, MENU_FRONT_CAMERA, 1, "Front Camera");
		menu.add(0, MENU_LOUD_SPEAKER, 2, "Loud Speaker");
		menu.add(0, MENU_CALL_DTMF, 3, "Send Dtmf");
		menu.add(0, MENU_CALL_END, 4, "Call End");
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		Dlog.log(TAG, "onPrepareOptionsMenu " + "isCallAccepted:"
				+ VideoCallController.isCallAccepted() + ", mFullScreenOn:"
				+ mFullScreenOn + ", mLoudSpeakerOn:" + mLoudSpeakerOn);

		// Before the call is accepted every item except Call End is hidden.
		if (VideoCallController.isCallAccepted()) {
			// setting the full screen title
			if (VideoCallController.mFullConfView) {
				if (mFullScreenOn)
					menu.getItem(MENU_FULL_SCREEN).setTitle("Normal Screen")
							.setVisible(true);
				else
					menu.getItem(MENU_FULL_SCREEN).setTitle("Full Screen")
							.setVisible(true);
			} else {
				menu.getItem(MENU_FULL_SCREEN).setVisible(false);
			}
			// DTMF keys are offered only when the PSTN call type is 2.
			if (MainAppUI.mPstnCallType == 2)
			{
				menu.getItem(MENU_CALL_DTMF).setVisible(true);
			} else {
				menu.getItem(MENU_CALL_DTMF).setVisible(false);
			}
			// disabling menu items according to mobiletype

			if ((AppDeviceInfo.MY_DEVICE == AppDeviceInfo.BUILD_DEVICE.EVO_SUPERSONIC)
					|| (AppDeviceInfo.MY_DEVICE == AppDeviceInfo.BUILD_DEVICE.SGALAXY_GT_I9000)) {
				// EVO or galaxy
				// Made visible again, since the items are hidden while the call is not accepted.
				if (mFullScreenOn)
					menu.getItem(MENU_FRONT_CAMERA).setEnabled(false).setVisible(true);
				else if (mFrontCameraOn)
					menu.getItem(MENU_FRONT_CAMERA).setTitle("Back Camera")
							.setEnabled(true).setVisible(true);
				else
					menu.getItem(MENU_FRONT_CAMERA).setTitle("Front Camera")
							.setEnabled(true).setVisible(true);
			} else {
				menu.getItem(MENU_FRONT_CAMERA).setEnabled(false)
						.setVisible(false);
			}

			// The title names the audio route a tap switches to.
			if (mLoudSpeakerOn)
				menu.getItem(MENU_LOUD_SPEAKER).setTitle("Earpiece ")
						.setEnabled(true).setVisible(true);
			else
				menu.getItem(MENU_LOUD_SPEAKER).setTitle("Loud Speaker")
						.setEnabled(true).setVisible(true);

		} else {
			menu.getItem(MENU_FULL_SCREEN).setVisible(false);
			menu.getItem(MENU_FRONT_CAMERA).setVisible(false);
			menu.getItem(MENU_LOUD_SPEAKER).setVisible(false);
			menu.getItem(MENU_CALL_DTMF).setVisible(false);
		}

		return true;

	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		try {

			switch (item.getItemId()) {
			case MENU_FULL_SCREEN:
				// Flips the flag first; the conference path lays out the shown tile, the
				// one-to-one path calls resizeWindow, which reads the new flag.
				mFullScreenOn = !mFullScreenOn;
				int recOrientation = AppStatusMgr.getMainAppUI().getOrientation(
						null);
				if (AppStatusMgr.getMainAppUI().isVideoConference())
					setFullScreenConf(mFullScreenOn, recOrientation);
				else
					resizeWindow(FROM_ON_MENU);
				return true;

			case MENU_FRONT_CAMERA:
				// If local video is off, it is shown just long enough to switch cameras and hidden
				// again 500 ms later through the handler; if it is on, a paused video is paused
				// again after the switch.
				mFrontCameraOn = !mFrontCameraOn;
				if (mLocalVideoOn) {
					VideoCallController.changeCamera(mFrontCameraOn);
					if (mPauseVideoOn)
						VideoCallController.setPauseVideo(mPauseVideoOn);
				} else {
					// show local video briefly while switching camera
					VideoCallController.setLocalVideo(true, -1);
					VideoCallController.changeCamera(mFrontCameraOn);
					mHandler.postDelayed(new Runnable() {
						public void run() {
							VideoCallController.setLocalVideo(false, -1);
						}
					}, 500);

				}
				return true;

			case MENU_LOUD_SPEAKER:
				changeToLoudSpeaker();
				return true;

			case MENU_CALL_DTMF:
				showDtmfDialog();
				return true;

			case MENU_CALL_END:
				Dlog.log(TAG, "mImgBtnEnd onClick : End Call");
				// Ends the call only if the controller is not already stopping, so a second End
				// tap does not start a second teardown.
				if (!VideoCallController.isPreparingToStop(TAG
						+ " End menu click")) {
					displayMessage("Call end");
					stopReleaseExit(true, false, TAG + " End menu click");
				}

				return true;

			}
		} catch (Exception exception) {
			Dlog.log(TAG, "Exception in OnOptionsItemSelected: " + exception);
		}

		// Returns true for any id, including after a logged exception.
		return true;
	}

	private void showDtmfDialog() {
		// A new dialog is built on every call; the field keeps the latest one so its cancel button
		// can dismiss it.
		dtmfDialog = new Dialog(VideoCall.this);
		dtmfDialog.setContentView(R.layout.dtmf_call);
		dtmfDialog.setCancelable(true);
		dtmfDialog.setTitle("DTMF screen");

		Button cancel = (Button) dtmfDialog.findViewById(R.id.dtmfBtnCancel);

		Button Zero = (Button) dtmfDialog.findViewById(R.id.dtmf00);
		Button One = (Button) dtmfDialog.findViewById(R.id.dtmf01);
		Button Two = (Button) dtmfDialog.findViewById(R.id.dtmf02);
		Button Three = (Button) dtmfDialog.findViewById(R.id.dtmf03);
		Button Four = (Button) dtmfDialog.findViewById(R.id.dtmf04);
		Button Five = (Button) dtmfDialog.findViewById(R.id.dtmf05);
		Button Six = (Button) dtmfDialog.findViewById(R.id.dtmf06);
		Button Seven = (Button) dtmfDialog.findViewById(R.id.dtmf07);
		Button Eight = (Button) dtmfDialog.findViewById(R.id.dtmf08);
		Button Nine = (Button) dtmfDialog.findViewById(R.id.dtmf09);
		Button Asterix = (Button) dtmfDialog.findViewById(R.id.dtmfAsterix);
		Button Hash = (Button) dtmfDialog.findViewById(R.id.dtmfHash);

		Zero.setOnClickListener(new DtmfListener(DtmfButtons.Zero));
		One.setOnClickListener(new DtmfListener(DtmfButtons.One));
		Two.setOnClickListener(new DtmfListener(DtmfButtons.Two));
		Three.setOnClickListener(new DtmfListener(DtmfButtons.Three));
		Four.setOnClickListener(new DtmfListener(DtmfButtons.Four));
		Five.setOnClickListener(new DtmfListener(DtmfButtons.Five));
		Six.setOnClickListener(new DtmfListener(DtmfButtons.Six));
		Seven.setOnClickListener(new DtmfListener(DtmfButtons.Seven));
		Eight.setOnClickListener(new DtmfListener(DtmfButtons.Eight));
		Nine.setOnClickListener(new DtmfListener(DtmfButtons.Nine));
		Asterix.setOnClickListener(new DtmfListener(DtmfButtons.Asterix));
		Hash.setOnClickListener(new DtmfListener(DtmfButtons.Hash));

		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dtmfDialog.dismiss();
			}
		});
		dtmfDialog.show();
	}

	class DtmfListener implements OnClickListener {
		private DtmfButtons id;

		DtmfListener(DtmfButtons id) {
			this.id = id;
		}

		public void onClick(View view) {
			try {
				Dlog.log(TAG, "DtmfListener onClick id:" + id.name());
				// No tone is sent while the call object has no call id.
				String call_id = AppStatusMgr.getMainAppUI().mCallObj.CallId;
				if (call_id != null) {
					switch (id) {
					case Zero:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '0');
						break;
					case One:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '1');
						break;
					case Two:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '2');
						break;
					case Three:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '3');
						break;
					case Four:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '4');
						break;
					case Five:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '5');
						break;
					case Six:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '6');
						break;
					case Seven:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '7');
						break;
					case Eight:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '8');
						break;
					case Nine:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '9');
						break;
					case Asterix:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '*');
						break;
					case Hash:
						AppStatusMgr.getMainAppUI().doEcCallDtmf(call_id, '#');
						break;
					default:
						break;
					}
				}
			} catch (Exception exception) {
				Dlog.log(TAG, "DtmfListener onClick Exp:" + exception);
			}
		}
	}

	class Listener implements OnClickListener {
		private ImageButtons _id;

		Listener(ImageButtons id) {
			_id = id;
		}

		public void onClick(View view) {
			try {
				Dlog.log(TAG, "Listener ImageButtons click _id:" + _id.name());
				// All button input is ignored once the controller is preparing to stop.
				if (!VideoCallController.isPreparingToStop(TAG
						+ " Mute Button click")) {
					switch (_id) {
					case Hold:
						// Sends a hold or unhold request with -1 and waits; mHoldOn changes only
						// when setHoldState is called back.
						if (mWaitForHoldCallback) {
							Dlog.log(TAG, "Cancelling click : Waiting for Hold Callback");
							break;
						}
						AppStatusMgr.getMainAppUI().doEcCallHoldUnhold(-1);
						mWaitForHoldCallback = true;
						break;
					case Mute:
						// The returned value becomes the mute state, so the button follows what
						// the call engine reports.
						mMuteOn = AppStatusMgr.getMainAppUI().doEcCallMuteUnmute();
						setBackgroupImage(ImageButtons.Mute);
						break;
					case Music:
						// Turning music on clears mute and hides its button; turning it off shows
						// mute again. Both buttons are repainted before the request is sent.
						if (mMusicOn) {
							mMusicOn = false;
							mImgBtnMute.setVisibility(View.VISIBLE);
						} else {
							mMuteOn = false;
							mMusicOn = true;
							mImgBtnMute.setVisibility(View.INVISIBLE);
						}
						setBackgroupImage(ImageButtons.Mute);
						setBackgroupImage(ImageButtons.Music);
						AppStatusMgr.getMainAppUI().doEcCallMusic(mMusicOn);
						break;
					case Video:
						AppStatusMgr.getMainAppUI().doEcVideoDrop();
						break;
					case PauseVideo:
						if (mPauseVideoOn)
							mPauseVideoOn = false;
						else
							mPauseVideoOn = true;
						// Flips the pause flag and passes it to the controller, then repaints the
						// button.
						VideoCallController.setPauseVideo(mPauseVideoOn);
						setBackgroupImage(ImageButtons.PauseVideo);
						break;
					case LocalVideo:
						if (mLocalVideoOn)
							mLocalVideoOn = false;
						else
							mLocalVideoOn = true;
						// Orientation -1 is passed, unlike resizeLocalVideo, which passes the real
						// orientation.
						VideoCallController.setLocalVideo(mLocalVideoOn, -1);
						setBackgroupImage(ImageButtons.LocalVideo);
						break;
					case Contacts:
						backToContactView();
						break;
					case End:
						displayMessage("Call end");
						// Ends the whole call: clearAll true makes doFinish reject the call and
						// set the controller idle.
						stopReleaseExit(true, false, TAG + " End button click");
						break;
					default:
						break;
					}
				}
			} catch (Exception exception) {
				Dlog.log(TAG, "onStart Exp2:" + exception);
			}
		}
	}


    private void createDisplayArea() {
		Dlog.log(TAG, "createDisplayArea " + "mPauseVideoOn:" + mPauseVideoOn
				+ ", mActivityState:" + mActivityState);
		// Coming back from onPause the display area already exists, so only frame reception is
		// restarted.
		if ((this.mActivityState != null)
				&& (this.mActivityState.equals("onPause"))) {
			VideoCallController.receivingFrames(true);
		} else {
			VideoCallController.createDisplayArea(mPauseVideoOn);
		}
	}

	private void setBackgroupImage(ImageButtons opt) {
		Dlog.log(TAG, "setBackgroupImage(" + opt.name() + ")");
		try {
			// Mute and LocalVideo pick the conference or normal button by call type; Hold, Music,
			// Video and PauseVideo paint only the normal button row.
			switch (opt) {
			case Mute:
				if (AppStatusMgr.getMainAppUI().isVideoConference()) {
					if (mMuteOn)
						mImgBtnMuteConf
								.setBackgroundResource(R.drawable.xcallMuteOff);
					else
						mImgBtnMuteConf
								.setBackgroundResource(R.drawable.xcallMuteOn);
				} else {
					if (mMuteOn)
						mImgBtnMute
								.setBackgroundResource(R.drawable.xcallMuteOff);
					else
						mImgBtnMute
								.setBackgroundResource(R.drawable.xcallMuteOn);
				}
				break;

			case Hold:
				// Hold counts as on if either the local flag or the controller reports it.
				if (mHoldOn || VideoCallController.getHoldState())
					mImgBtnHold
							.setBackgroundResource(R.drawable.xcallHoldOff);
				else
					mImgBtnHold.setBackgroundResource(R.drawable.xcallHoldOn);
				break;

			case Music:
				if (mMusicOn)
					mImgBtnMusic
							.setBackgroundResource(R.drawable.xcallMusicOff);
				else
					mImgBtnMusic
							.setBackgroundResource(R.drawable.xcallMusicOn);
				break;

			case Video:
				// The video drop button has one image regardless of state.
				mImgBtnVideo
						.setBackgroundResource(R.drawable.xvideoCallRemove);
				break;

			case PauseVideo:
				if (mPauseVideoOn)
					mImgBtnPauseVideo
							.setBackgroundResource(R.drawable.xresumeVideo);
				else
					mImgBtnPauseVideo
							.setBackgroundResource(R.drawable.xpauseVideo);
				break;

			case LocalVideo:
				if (AppStatusMgr.getMainAppUI().isVideoConference()) {
					if (mLocalVideoOn)
						mImgBtnLocalVideoConf
								.setBackgroundResource(R.drawable.xhideLocalVideo);
					else
						mImgBtnLocalVideoConf
								.setBackgroundResource(R.drawable.xshowLocalVideo);
				} else {
					if (mLocalVideoOn)
						mImgBtnLocalVideo
								.setBackgroundResource(R.drawable.xhideLocalVideo);
					else
						mImgBtnLocalVideo
								.setBackgroundResource(R.drawable.xshowLocalVideo);
				}
				break;
			}
		} catch (Exception exception) {
			Dlog.log(TAG, "setBackgroupImage Exp:" + exception);
		}
	}

	/**
	 * Shows Contact view.
	 */
	public void backToContactView() {
		Dlog.log(TAG, "backToContactView");
		Dlog.logE(TAG, "backToContactView mPauseVideoOn:" + mPauseVideoOn
				+ ", mLocalVideoOn:" + mLocalVideoOn);
		try {
			// Saves the toggles under the video-call key with Video true and removes the plain
			// call session, so onStart of a later video view restores them. stopReleaseExit is
			// called with clearAll false, which keeps the call running and marks the camera to
			// restart on the next view.
			this.mActivityState = "backToContactView";
			Bundle data = new Bundle();
			data.putBoolean(ImageButtons.Hold.name(), mHoldOn);
			data.putBoolean(ImageButtons.Mute.name(), mMuteOn);
			data.putBoolean(ImageButtons.Music.name(), mMusicOn);
			data.putBoolean(ImageButtons.Video.name(), true);
			data.putBoolean(ImageButtons.PauseVideo.name(), mPauseVideoOn);
			data.putBoolean(ImageButtons.LocalVideo.name(), mLocalVideoOn);
			AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID, data);
			AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID);
		} catch (Exception exception) {
			Dlog.log(TAG, "prepareToStop Exp:" + exception);
		}
		stopReleaseExit(false, false, TAG + " Contacts button click");
	}

	public void videoDrop(final boolean clearAll) {
		Dlog.log(TAG, "videoDrop");
		try {
			this.mActivityState = "videoDrop " + clearAll;
			// The work runs on the handler's thread. The toggles are saved under the plain call
			// key with Video false, then the view closes with dropVideo true, so doFinish skips
			// refreshing the contact list.
			mHandler.post(new Runnable() {
				public void run() {
					CallController.setRemoteSipid(mRemoteSipid);
					Dlog.logE(TAG, "videoDrop mPauseVideoOn:" + mPauseVideoOn
							+ ", mLocalVideoOn:" + mLocalVideoOn);
					Bundle data = new Bundle();
					data.putBoolean(ImageButtons.Hold.name(), mHoldOn);
					data.putBoolean(ImageButtons.Mute.name(), mMuteOn);
					data.putBoolean(ImageButtons.Music.name(), mMusicOn);
					data.putBoolean(ImageButtons.Video.name(), false);
					data.putBoolean(ImageButtons.PauseVideo.name(), mPauseVideoOn);
					data.putBoolean(ImageButtons.LocalVideo.name(), mLocalVideoOn);
					AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_CALL_ID, data);
					// setIdle is called with false here, while doFinish passes true when clearing
					// everything.
					if (clearAll)
						VideoCallController.setIdle(false);
					stopReleaseExit(false, true, TAG + " Drop video");
				}
			});
		} catch (Exception exception) {
			Dlog.error(TAG, exception);
		}
	}

	public void startPreview() {
		Dlog.logE(TAG, "startPreview");
		// Starts video from a background thread after 1000 ms, or 2000 ms on non-Droid devices
		// because of the second sleep.
		Thread camPreview = new Thread() {
			public void run() {
				long previewIntervel = 1000;
				try {
					Dlog.log(TAG, "sleeping for " + previewIntervel
							+ " ms B4 PREVIEW STARTS");
					Thread.sleep(previewIntervel);
					Dlog.log(TAG, "going to call START PREVIEW AFTER "
							+ previewIntervel + " ms");
					if (!AppDeviceInfo.IS_DROID) {
						Dlog.log(TAG,
								"going to call START PREVIEW AFTER Extra(for non Droid devices) "
										+ previewIntervel + " ms");
						Thread.sleep(previewIntervel);
					}
					VideoCallController.startVideo();
				} catch (Exception exception) {
					Dlog.logE(TAG, "startPreview Exp:" + exception);
				}
			}
		};
		camPreview.start();
	}

	public void stopReleaseExit(final boolean clearAll,
			final boolean dropVideo, String from) {
		Dlog.logE(TAG, "stopReleaseExit " + "clearAll:" + clearAll
				+ ", dropVideo:" + dropVideo + ", from:" + from);
		// The state string records whether the exit ends the whole call.
		this.mActivityState = "stopReleaseExit " + clearAll;
		Thread camRelease = new Thread() {
			public void run() {
				try {
					Dlog.logE(TAG, "stopReleaseExit thread-run");
					// Runs on a new thread: the controller is prepared to stop, the camera is
					// marked to restart on the next view when the call continues, and doFinish
					// runs only if the engine is not logging out.
					VideoCallController.prepareToStop();
					if (!clearAll)
						VideoCallController.mStartCameraOnViewCreation = true;
					if (!AppStatusMgr.getMainAppUI().mEngineLogout)
						doFinish(clearAll, dropVideo);
				} catch (Exception exception) {
					Dlog.logE(TAG, "stopReleaseExit Exp:" + exception);
					Dlog.error(TAG, exception);
				}
			}
		};
		camRelease.start();
	}

	private void resizeLocalVideo(final int orientation) {
		Dlog.log(TAG,
				"resizeLocalVideo " + "LANDSCAPE=2 : "
						+ orientation);
		// In send-only mode the local preview fills its container with a 5 px left margin in
		// either orientation, and the buttons stay visible.
		if (VideoOutgoing.VIDEO_MODE == VideoOutgoing.Mode.SEND_ONLY) {
			RelativeLayout.LayoutParams localVideoParams = (RelativeLayout.LayoutParams) mLlCapturedVideoContainer
					.getLayoutParams();

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				localVideoParams.height = LayoutParams.FILL_PARENT;
				localVideoParams.width = LayoutParams.FILL_PARENT;
				localVideoParams.leftMargin = 5;
				mRlButtonsArea.setVisibility(View.VISIBLE);

			} else {
				localVideoParams.height = LayoutParams.FILL_PARENT;
				localVideoParams.width = LayoutParams.FILL_PARENT;
				localVideoParams.leftMargin = 5;
				mRlButtonsArea.setVisibility(View.VISIBLE);
			}

			mLlCapturedVideoContainer.setLayoutParams(localVideoParams);
		}

		// Unless the mode is receive-only, local video is turned on for the new orientation 300 ms
		// later on the handler's thread.
		if (VideoOutgoing.VIDEO_MODE != VideoOutgoing.Mode.REC_ONLY) {
			Thread camOrient = new Thread() {
				public void run() {
					long orientationInterval = 300;
					try {
						Dlog.log(TAG, "sleeping for " + orientationInterval
								+ " ms b4 resizeLocalVideo");
						Thread.sleep(orientationInterval);
						mHandler.post(new Runnable() {

							public void run() {
								VideoCallController.setLocalVideo(true,
										orientation);
							}

						});
					} catch (Exception exception) {
						Dlog.logE(TAG, "resizeLocalVideo Exp:" + exception);
					}
				}
			};

			camOrient.start();
		}
	}

	@SuppressWarnings("deprecation")
	public void resizeRemoteVideo(final int orientation) {
		Dlog.log(TAG, "resizeRemoteVideo LANDSCAPE=2 : " + orientation
				+ ", mFullScreenOn:" + mFullScreenOn);

		try {
			// Receive-only or full screen centres the remote video. Full screen fills all three
			// levels and hides the buttons; otherwise the display area is 320 px along the
			// screen's long axis and fills the other.
			if ((VideoOutgoing.VIDEO_MODE == VideoOutgoing.Mode.REC_ONLY) || mFullScreenOn) {
				RelativeLayout.LayoutParams videoDisplayParams = (RelativeLayout.LayoutParams) mIvIncomingVideoDisplay
						.getLayoutParams();
				LinearLayout.LayoutParams rLDisplayParams = (LinearLayout.LayoutParams) mRlVideoDisplayArea
						.getLayoutParams();
				LinearLayout.LayoutParams lLDisplayParams = (LinearLayout.LayoutParams) mLlVideoArea
						.getLayoutParams();

				rLDisplayParams.gravity = Gravity.CENTER;

				if (mFullScreenOn) {
					mRlButtonsArea.setVisibility(View.GONE);
					Dlog.logE(TAG, "mRlButtonsArea VIEW.GONE");

					lLDisplayParams.width = LayoutParams.FILL_PARENT;
					lLDisplayParams.height = LayoutParams.FILL_PARENT;

					rLDisplayParams.width = LayoutParams.FILL_PARENT;
					rLDisplayParams.height = LayoutParams.FILL_PARENT;

					videoDisplayParams.width = LayoutParams.FILL_PARENT;
					videoDisplayParams.height = LayoutParams.FILL_PARENT;

				} else {
					Dlog.logE(TAG, "mRlButtonsArea VIEW.VISIBLE");
					mRlButtonsArea.setVisibility(View.VISIBLE);

					// portrait
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						rLDisplayParams.height = 320;
						rLDisplayParams.width = LayoutParams.FILL_PARENT;
					} else {
						rLDisplayParams.width = 320;
						rLDisplayParams.height = LayoutParams.FILL_PARENT;
					}

					videoDisplayParams.width = LayoutParams.FILL_PARENT;
					videoDisplayParams.height = LayoutParams.FILL_PARENT;
					Dlog.log(TAG, "resize Remotevideo new updation done at place one");

				}

				mIvIncomingVideoDisplay.setLayoutParams(videoDisplayParams);
				mRlVideoDisplayArea.setLayoutParams(rLDisplayParams);
				mLlVideoArea.setLayoutParams(lLDisplayParams);
			} else {

				// mFullScreenOn is false on this branch, because the branch above already handled
				// the full-screen case.
				if (!mFullScreenOn) {
					RelativeLayout.LayoutParams videoDisplayParams = (RelativeLayout.LayoutParams) mIvIncomingVideoDisplay
							.getLayoutParams();
					LinearLayout.LayoutParams rLDisplayParams = (LinearLayout.LayoutParams) mRlVideoDisplayArea
							.getLayoutParams();
					LinearLayout.LayoutParams lLDisplayParams = (LinearLayout.LayoutParams) mLlVideoArea
							.getLayoutParams();

					rLDisplayParams.gravity = Gravity.TOP | Gravity.LEFT;

					mRlButtonsArea.setVisibility(View.VISIBLE);

					videoDisplayParams.width = LayoutParams.FILL_PARENT;
					videoDisplayParams.height = LayoutParams.FILL_PARENT;

					mIvIncomingVideoDisplay.setLayoutParams(videoDisplayParams);

					// portrait
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						rLDisplayParams.width = LayoutParams.FILL_PARENT;
						if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024) {
							rLDisplayParams.height = 532;
						} else if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
							rLDisplayParams.height = 400;
						} else {
							rLDisplayParams.height = 260;
						}
						VideoCallController.updateDisplaySize(orientation, 0,
								0, 0);
					} else {
						if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024) {
							rLDisplayParams.height = LayoutParams.FILL_PARENT;
							rLDisplayParams.width = 532;
							VideoCallController.updateDisplaySize(orientation,
									0, 0, 0);

						} else if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
							rLDisplayParams.height = LayoutParams.FILL_PARENT;
							rLDisplayParams.width = 400;
							// On 480x800 in landscape the controller gets fractions of the
							// display: 800 by 480 gives 800 / 4.5 = 177 and 480 / 2.5 = 192 after
							// truncation.
							int tmpwid = getWindowManager().getDefaultDisplay()
									.getWidth();
							int tmphit = getWindowManager()
									.getDefaultDisplay().getHeight();
							VideoCallController.updateDisplaySize(orientation,
									0, (int) (tmpwid / 4.5),
									(int) (tmphit / 2.5));
						} else {
							rLDisplayParams.height = LayoutParams.FILL_PARENT;
							rLDisplayParams.width = 320;
							VideoCallController.updateDisplaySize(orientation,
									0, 0, 0);
						}
					}
					// The outer video area is full width, wrap-content or 320 px by resolution,
					// and its height wraps the content.
					if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024) {
						lLDisplayParams.width = LayoutParams.FILL_PARENT;
					} else if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
						lLDisplayParams.width = LayoutParams.WRAP_CONTENT;
					} else {
						lLDisplayParams.width = 320;
					}
					lLDisplayParams.height = LayoutParams.WRAP_CONTENT;
					Dlog.log(TAG, "resize Remotevideo new updation done at place two");

					mRlVideoDisplayArea.setLayoutParams(rLDisplayParams);
					mLlVideoArea.setLayoutParams(lLDisplayParams);
				}
			}

		} catch (Exception exception) {
			Dlog.log(TAG, "resizeWindow Exp:" + exception);
		}
	}

	@SuppressWarnings("deprecation")
	public void resizeWindow(int fromWhere) {
		Dlog.log(TAG, "resizeWindow " + "fromWhere:" + fromWhere
				+ ", mMakeFullScreen:" + mFullScreenOn);

		try {
			Display display = getWindowManager().getDefaultDisplay();

			int recOrientation = AppStatusMgr.getMainAppUI().getOrientation(
					display);
			// Conferences are laid out by resizeIncomingVideoConf and setFullScreenConf, so this
			// method only handles one-to-one calls, and it sets the full-view flag that enables
			// the Full Screen menu item.
			if (!AppStatusMgr.getMainAppUI().isVideoConference()) {
				VideoCallController.setFullConfView(true);

				if (mFullScreenOn) {
					Dlog.log(TAG, "Inside FullScreen");

					// Full screen hides local video and re-lays out the remote video only from the
					// menu or onStart, then passes the whole display size to the controller.
					if ((fromWhere == FROM_ON_MENU)
							|| (fromWhere == FROM_ON_START)) {
						VideoCallController.setLocalVideo(false, -1);
						resizeRemoteVideo(recOrientation);
					}

					VideoCallController.updateDisplaySize(recOrientation, 0,
							display.getWidth(), display.getHeight());

				} else {

					// Leaving full screen from the menu restores local video as the user last left
					// it.
					if (fromWhere == FROM_ON_MENU) {
						VideoCallController.setLocalVideo(mLocalVideoOn, -1);
						resizeRemoteVideo(recOrientation);
					}
					mRlButtonsArea.setVisibility(View.VISIBLE);

					RelativeLayout.LayoutParams groupParams = (RelativeLayout.LayoutParams) mLlCallEventsGroup
							.getLayoutParams();
					LinearLayout.LayoutParams imgBtnMute = (LinearLayout.LayoutParams) mImgBtnMute
							.getLayoutParams();
					RelativeLayout.LayoutParams imgBtnContactsParams = (RelativeLayout.LayoutParams) mImgBtnContacts
							.getLayoutParams();
					RelativeLayout.LayoutParams durationViewParams = (RelativeLayout.LayoutParams) mTvDuration
							.getLayoutParams();
					RelativeLayout.LayoutParams imgBtnEndParams = (RelativeLayout.LayoutParams) mImgBtnEnd
							.getLayoutParams();

					// portrait
					if (recOrientation == Configuration.ORIENTATION_PORTRAIT) {
						Dlog.log(TAG, "resizeWindow "
								+ "ORIENTATION_PORTRAIT");

						mLlVideoCall.setOrientation(LinearLayout.VERTICAL);
						mLlCallEventsGroup
								.setOrientation(LinearLayout.HORIZONTAL);

						groupParams.topMargin = 20;
						groupParams.leftMargin = 0;

						imgBtnMute.leftMargin = 5;

						if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024) {
							imgBtnContactsParams.topMargin = 150;
							imgBtnContactsParams.leftMargin = 30;

							durationViewParams.topMargin = 160;
							durationViewParams.leftMargin = 230;

							imgBtnEndParams.topMargin = 150;
							imgBtnEndParams.leftMargin = 430;

						} else if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
							imgBtnContactsParams.topMargin = 100;
							imgBtnContactsParams.leftMargin = 25;

							durationViewParams.topMargin = 100;
							durationViewParams.leftMargin = 190;

							imgBtnEndParams.topMargin = 100;
							imgBtnEndParams.leftMargin = 360;

						} else {
							imgBtnContactsParams.topMargin = 100;
							imgBtnContactsParams.leftMargin = 15;

							durationViewParams.topMargin = 100;
							durationViewParams.leftMargin = 120;

							imgBtnEndParams.topMargin = 100;
							imgBtnEndParams.leftMargin = 210;
						}

					} else if (recOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						Dlog.log(TAG, "Configuration.ORIENTATION_LANDSCAPE");
						mLlVideoCall
								.setOrientation(LinearLayout.HORIZONTAL);
						mLlCallEventsGroup.setOrientation(LinearLayout.VERTICAL);

						if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
							durationViewParams.topMargin = 75;
							durationViewParams.leftMargin = 175;

							groupParams.topMargin = 100;
							groupParams.leftMargin = 15;

							imgBtnContactsParams.topMargin = 35;
							imgBtnContactsParams.leftMargin = 170;

							imgBtnEndParams.topMargin = 285;
							imgBtnEndParams.leftMargin = 170;
						} else {
							durationViewParams.topMargin = 43;
							durationViewParams.leftMargin = 45;

							groupParams.topMargin = 70;
							groupParams.leftMargin = 15;

							imgBtnContactsParams.topMargin = 5;
							imgBtnContactsParams.leftMargin = 46;

							imgBtnEndParams.topMargin = 215;
							imgBtnEndParams.leftMargin = 45;
						}

						imgBtnMute.leftMargin = 25;
					} else {
						Dlog.logE(TAG,
								"resizeWindow unknow Configuration.ORIENTATION_????? - Exception");
					}

					mLlCallEventsGroup.setLayoutParams(groupParams);

					// Android's orientation constants are non-negative, so the videos are resized
					// whenever a known orientation was reported.
					if (fromWhere == FROM_ON_CONFIG || recOrientation >= 0) {
						resizeLocalVideo(recOrientation);
						resizeRemoteVideo(recOrientation);
					}
				}
			}
		} catch (Exception exception) {
			Dlog.log(TAG, "resizeWindow Exp:" + exception);
			Dlog.error(TAG, exception);
		}
	}

	public void setHoldState(final boolean state, int gsmCallState) {
		Dlog.log(TAG, "setHoldState " + state);
		long delay = 0;
		// Releasing hold while the phone line is idle waits 1500 ms before updating the buttons;
		// other cases update at once through the handler.
		if (!state && gsmCallState == TelephonyManager.CALL_STATE_IDLE)
			delay = 1500;

		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					// Applies the new hold state, clears the wait flag set by the Hold click, and
					// shows or hides the controls that hold disables.
					mHoldOn = state;
					mWaitForHoldCallback = false;
					if (mHoldOn) {
						mMusicOn = false;
						mMuteOn = false;
						mImgBtnMute.setVisibility(View.INVISIBLE);
						mImgBtnMusic.setVisibility(View.INVISIBLE);
						mImgBtnVideo.setVisibility(View.INVISIBLE);
					} else {
						mImgBtnMute.setVisibility(View.VISIBLE);
						mImgBtnMusic.setVisibility(View.VISIBLE);
						mImgBtnVideo.setVisibility(View.VISIBLE);
					}
					setBackgroupImage(ImageButtons.Mute);
					setBackgroupImage(ImageButtons.Hold);
					setBackgroupImage(ImageButtons.Music);
					setBackgroupImage(ImageButtons.Video);
				} catch (Exception e) {
					Dlog.log(TAG, "setHoldState " + "- Err : " + e);
				}
			}
		}, delay);
		// Updates the Hold entry of the saved session only if one exists for this remote party.
		Bundle data = AppStatusMgr.getActiveSessionData(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID);
		if (data != null) {
			Dlog.log(TAG, "setHoldState" + "():");
			data.putBoolean(ImageButtons.Hold.name(), mHoldOn);
			AppStatusMgr.addActiveSession(mRemoteAbid, "" + AppConst.A_VIDEO_CALL_ID, data);
		}
	}

	/**
	 * Ends the call when clearAll is set, otherwise only deactivates this
	 * view, then finishes the activity.
	 */
	private void doFinish(boolean clearAll, boolean dropVideo) {
		Dlog.log(TAG, "doFinish " + "clearAll:" + clearAll + ", dropVideo:"
				+ dropVideo);
		try {
			this.mActivityState = "doFinish";
			// With clearAll the call is rejected and the controller set idle; otherwise only this
			// view is deactivated and, outside a conference, the duration timer stops.
			if (clearAll) {
				AppStatusMgr.getMainAppUI().doEcCallReject(TAG);
				VideoCallController.setIdle(clearAll);
			} else {
				if (!AppStatusMgr.getMainAppUI().isVideoConference())
					VideoCallController.stopTimer();
				VideoCallController.setActiveView(false);
				mGsmCallEnded = false;
			}
			AppStatusMgr.unblockCL_UI(TAG + " doFinish");
			// Skipped for video drop; every other exit refreshes the contact list.
			if (!dropVideo) {
				AppStatusMgr.getMainAppUI().refreshContactList("",
						TAG + " doFinish()");
			}
		} catch (Exception exception) {
			Dlog.error(TAG, exception);
		}
		// Repeated outside the try so the block is lifted and the activity finishes even when a
		// step above throws.
		AppStatusMgr.unblockCL_UI(TAG + " doFinish");
		finish();
	}

	private String displayMessage(String msg) {
		// Only non-blank text is shown as a toast; the message is returned unchanged.
		if (msg != null && msg.trim().length() > 0)
			AppUtils.toast(this, msg);
		return msg;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Dlog.log(TAG, "onKeyDown " + "keyCode:" + keyCode + ", event.keycode:"
				+ event.getKeyCode() + ", event.action:" + event.getAction());
		// Keys are only logged; returning false without calling the superclass marks each key as
		// not handled here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			Dlog.log(TAG, "onKeyDown KEYCODE_HOME");
			break;
		case KeyEvent.KEYCODE_SEARCH:
			Dlog.log(TAG, "onKeyDown KEYCODE_SEARCH");
			break;
		case KeyEvent.KEYCODE_CALL:
			Dlog.log(TAG, "onKeyDown KEYCODE_CALL");
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			Dlog.log(TAG, "onKeyDown KEYCODE_ENDCALL");
			break;
		case KeyEvent.KEYCODE_BACK:
			Dlog.log(TAG, "onKeyDown KEYCODE_BACK");
			break;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Dlog.log(TAG, "onConfigurationChanged "
				+ newConfig.orientation);
		// On the 600x1024 layout, configuration changes are not acted on and the current layout is
		// kept; only the framework's handler runs.
		if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024) {
			super.onConfigurationChanged(newConfig);
			Dlog.log(TAG,
					"onConfigurationChanged disabled IS_NVIDIA");
		} else {

			// One-to-one layouts are recomputed for the new orientation; conferences keep their
			// portrait layout.
			super.onConfigurationChanged(newConfig);
			try {
				if (!AppStatusMgr.getMainAppUI().isVideoConference()) {
					int orientation = AppStatusMgr.getMainAppUI()
							.getOrientation(null);
					resizeWindow(FROM_ON_CONFIG);
					resizeLocalVideo(orientation);
					resizeRemoteVideo(orientation);

				}
			} catch (Exception exception) {
				Dlog.logE(TAG, "onConfigurationChanged Exp:" + exception);
			}
		}

	}

	public void updateLabels() {
		// Slot 0 gets the local username, then parties fill slots 1 onward until the first null,
		// whose slot is blanked. Example: {"a", "b", null} fills slots 1 and 2 and blanks slot 3.
		// At most three parties fit the four labels, and a null list throws.
		String[] parties = VideoCallController.getParties();
		int i = 0, j = 1;

		String userId = LoginController.getUsername();
		mTvConfSipid[i].setText(userId);

		for (i = 0; i < parties.length; i++) {
			Dlog.log(TAG, "Party at [" + i + "] is: " + parties[i]);
			if (parties[i] != null) {
				mTvConfSipid[j].setText(parties[i]);
			} else {
				mTvConfSipid[j].setText("");
				break;
			}
			j++;
		}
	}

	public void changeParty(String sipid) {
		String s = "";
		try {
			// With no id, the controller chooses the party and its answer becomes the title;
			// otherwise the given id is shown and passed to the controller.
			if (sipid == null) {

				s = VideoCallController.setConferenceView(sipid);
				if (s == null)
					Dlog.logE(TAG, "changeParty " + "sipid:" + s);
				mDisplayName = "" + s;
				updateWindowTitle();
			} else {
				mDisplayName = sipid;
				updateWindowTitle();
				VideoCallController.setConferenceView(mDisplayName);
			}

			// show/hide confParties according to user wish
			showConfParties(false);
		} catch (Exception exception) {
			Dlog.log(TAG, "changeParty Exp:" + exception);
			Dlog.error(TAG, exception);
		}
	}

	private void showConfParties(boolean enabled) {
		Dlog.log(TAG, "showConfParties " + enabled);
		// The result is true only when enabled is true and the flag was false: (true, false) gives
		// true, (true, true) gives false, and false in gives false, so changeParty's call clears
		// the flag.
		enabled = !enabled || mShowConfParties ? false : enabled;
		mShowConfParties = enabled;
	}

	/**
	 * Shows both label rows and the extra tiles, then shrinks tile 1 into the grid, which also
	 * sets the shared visibility.
	 */
	private void resizeForVideoConf() {
		mLlSipidSet01.setVisibility(View.VISIBLE);
		mLlSipidSet02.setVisibility(View.VISIBLE);

		mIvIncomingVideoDisplay02.setVisibility(View.VISIBLE);
		mIvIncomingVideoDisplay03.setVisibility(View.VISIBLE);
		resizeIncomingVideoConf(mIvIncomingVideoDisplay, false);
	}

	private void resizeIncomingVideoConf(final ImageView videoDisplay,
			final boolean expand) {
		Dlog.logE(TAG, "resizeIncomingVideoConf expand:" + expand);
		try {
			RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoDisplay
					.getLayoutParams();
			RelativeLayout.LayoutParams localVideoParams = (RelativeLayout.LayoutParams) mLlCapturedVideoContainer
					.getLayoutParams();

			// Expanding sets the controller's full-view flag, which the options menu reads to
			// offer Full Screen.
			VideoCallController.setFullConfView(expand);
			// expand incoming Video
			if (expand) {
				videoParams.height = LayoutParams.FILL_PARENT;
				videoParams.width = LayoutParams.FILL_PARENT;
				videoParams.rightMargin = 0;
				videoParams.leftMargin = 0;
				videoParams.topMargin = 0;

				if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
					localVideoParams.height = LayoutParams.FILL_PARENT;
					localVideoParams.width = 180;
				} else {
					localVideoParams.height = LayoutParams.FILL_PARENT;
					localVideoParams.width = LayoutParams.FILL_PARENT;
				}
				localVideoParams.leftMargin = 5;

				mLlSipidSet01.setVisibility(View.INVISIBLE);
				mVisibility = View.INVISIBLE;
			} else // shrink to its actual size
			{
				// Grid sizes by resolution: 200 by 200 tiles on 600x1024 and 480x800, 140 wide by
				// 130 high otherwise, with the local preview sized to match.
				if (AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024) {
					videoParams.height = 200;
					videoParams.width = 200;
					localVideoParams.height = 200;
					localVideoParams.width = 200;
					localVideoParams.topMargin = 22;
					localVideoParams.leftMargin = 5;

				} else if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
					videoParams.height = 200;
					videoParams.width = 200;
					localVideoParams.height = 190;
					localVideoParams.width = 200;
					localVideoParams.leftMargin = 5;

				} else {
					videoParams.height = 130;
					videoParams.width = 140;
					localVideoParams.height = 130;
					localVideoParams.width = LayoutParams.FILL_PARENT;
					localVideoParams.leftMargin = 5;
				}

				mLlSipidSet01.setVisibility(View.VISIBLE);
				mLlSipidSet02.setVisibility(View.VISIBLE);
				mVisibility = View.VISIBLE;
			}
			// Each tile hides or shows the other two. Expanding makes its own label slot the
			// current party through changeParty; shrinking restores its grid margins.
			if (videoDisplay.equals(mIvIncomingVideoDisplay)) {
				mIvIncomingVideoDisplay02.setVisibility(mVisibility);
				mIvIncomingVideoDisplay03.setVisibility(mVisibility);

				if (expand)
					changeParty(mTvConfSipid[1].getText().toString());
				else {
					videoParams.rightMargin = 5;
					if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
						videoParams.topMargin = 18;
					} else {
						videoParams.topMargin = 12;
					}
				}
			}
			if (videoDisplay.equals(mIvIncomingVideoDisplay02)) {
				mIvIncomingVideoDisplay03.setVisibility(mVisibility);
				mIvIncomingVideoDisplay.setVisibility(mVisibility);

				if (expand)
					changeParty(mTvConfSipid[2].getText().toString());
				else {
					// Tile 2 sits under tile 1: 225 px down on 480x800, 156 elsewhere.
					videoParams.leftMargin = 5;
					if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
						videoParams.topMargin = 225;
					} else {
						videoParams.topMargin = 156;
					}
				}
			}
			if (videoDisplay.equals(mIvIncomingVideoDisplay03)) {
				mIvIncomingVideoDisplay.setVisibility(mVisibility);
				mIvIncomingVideoDisplay02.setVisibility(mVisibility);

				if (expand)
					changeParty(mTvConfSipid[3].getText().toString());
				else {
					if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
						videoParams.topMargin = 215;
					} else {
						videoParams.topMargin = 156;
					}

				}
			}

			videoDisplay.setLayoutParams(videoParams);
			mLlCapturedVideoContainer.setLayoutParams(localVideoParams);
			// Local preview is shown again only if the user has not turned local video off; it is
			// never hidden here.
			if (mLocalVideoOn) {
				mLlCapturedVideo.setVisibility(View.VISIBLE);
			}
			// All four labels follow the tiles, hidden while one tile is expanded.
			for (int i = 0; i < 4; i++) {
				mTvConfSipid[i].setVisibility(mVisibility);
			}

		} catch (Exception exception) {
			Dlog.log(TAG, "resizeIncomingVideoConf Exp:" + exception);
			Dlog.error(TAG, exception);
		}

	}

	public void setFullScreenConf(boolean makeFullScreen, int orientation) {
		Dlog.log(TAG, "setFullScreenConf "
				+ "makeFullScreen:" + makeFullScreen + ", orientation:"
				+ orientation);

		LinearLayout.LayoutParams rLDisplayParams = (LinearLayout.LayoutParams) mRlVideoDisplayArea
				.getLayoutParams();
		LinearLayout.LayoutParams lLDisplayParams = (LinearLayout.LayoutParams) mLlVideoArea
				.getLayoutParams();

		// Full screen hides the local preview and buttons, fills both areas, and expands the first
		// shown of tiles 1, 2 and 3, telling the controller its index 0 to 2 and the display size.
		if (makeFullScreen) {
			Display display = getWindowManager().getDefaultDisplay();
			VideoCallController.setLocalVideo(false, -1);
			mLlCapturedVideo.setVisibility(View.GONE);

			rLDisplayParams.gravity = Gravity.CENTER;
			mRlButtonsArea.setVisibility(View.GONE);
			Dlog.logE(TAG, "mRlButtonsArea VIEW.GONE");

			lLDisplayParams.width = LayoutParams.FILL_PARENT;
			lLDisplayParams.height = LayoutParams.FILL_PARENT;

			rLDisplayParams.width = LayoutParams.FILL_PARENT;
			rLDisplayParams.height = LayoutParams.FILL_PARENT;

			mRlVideoDisplayArea.setLayoutParams(rLDisplayParams);
			mLlVideoArea.setLayoutParams(lLDisplayParams);

			if (mIvIncomingVideoDisplay.isShown()) {
				RelativeLayout.LayoutParams videoDisplayParams = (RelativeLayout.LayoutParams) mIvIncomingVideoDisplay
						.getLayoutParams();
				videoDisplayParams.height = LayoutParams.FILL_PARENT;
				videoDisplayParams.width = LayoutParams.FILL_PARENT;
				mIvIncomingVideoDisplay.setLayoutParams(videoDisplayParams);

				VideoCallController.setFullScreenConf(0, true);
				VideoCallController.updateConfDisplay(0, 1, 0,
						display.getWidth(), display.getHeight());

			} else if (mIvIncomingVideoDisplay02.isShown()) {
				RelativeLayout.LayoutParams videoDisplayParams = (RelativeLayout.LayoutParams) mIvIncomingVideoDisplay02
						.getLayoutParams();
				videoDisplayParams.height = LayoutParams.FILL_PARENT;
				videoDisplayParams.width = LayoutParams.FILL_PARENT;
				mIvIncomingVideoDisplay02.setLayoutParams(videoDisplayParams);

				VideoCallController.setFullScreenConf(1, true);
				VideoCallController.updateConfDisplay(1, 1, 0,
						display.getWidth(), display.getHeight());

			} else if (mIvIncomingVideoDisplay03.isShown()) {
				RelativeLayout.LayoutParams videoDisplayParams = (RelativeLayout.LayoutParams) mIvIncomingVideoDisplay03
						.getLayoutParams();
				videoDisplayParams.height = LayoutParams.FILL_PARENT;
				videoDisplayParams.width = LayoutParams.FILL_PARENT;
				mIvIncomingVideoDisplay03.setLayoutParams(videoDisplayParams);

				VideoCallController.setFullScreenConf(2, true);
				VideoCallController.updateConfDisplay(2, 1, 0,
						display.getWidth(), display.getHeight());
			}
		} else {
			// Cleared here as well because the double-tap path calls this while the flag is still
			// set.
			mFullScreenOn = false;

			mRlButtonsArea.setVisibility(View.VISIBLE);
			VideoCallController.setLocalVideo(mLocalVideoOn, -1);

			if (mLocalVideoOn) {
				mLlCapturedVideo.setVisibility(View.VISIBLE);
			} else {
				mLlCapturedVideo.setVisibility(View.INVISIBLE);
			}
			// Restores the normal area: 400 px high on 480x800, otherwise 260 px high inside a 320
			// px wide column.
			if (AppDeviceInfo.SCREEN_RES_IN_PORT_480x800) {
				rLDisplayParams.width = LayoutParams.FILL_PARENT;
				rLDisplayParams.height = 400;

				lLDisplayParams.height = LayoutParams.WRAP_CONTENT;
				lLDisplayParams.width = LayoutParams.WRAP_CONTENT;

			} else {
				rLDisplayParams.width = LayoutParams.FILL_PARENT;
				rLDisplayParams.height = 260;

				lLDisplayParams.height = LayoutParams.WRAP_CONTENT;

				lLDisplayParams.width = 320;

			}

			mRlVideoDisplayArea.setLayoutParams(rLDisplayParams);
			mLlVideoArea.setLayoutParams(lLDisplayParams);

			boolean revertBack;
			// The menu passes a real orientation, so the tile stays expanded after leaving full
			// screen; double taps pass -1, so the tile shrinks back into the grid.
			revertBack = orientation < 0 ? false : true;

			if (mIvIncomingVideoDisplay.isShown()) {
				RelativeLayout.LayoutParams videoDisplayParams = (RelativeLayout.LayoutParams) mIvIncomingVideoDisplay
						.getLayoutParams();
				videoDisplayParams.height = LayoutParams.FILL_PARENT;
				videoDisplayParams.width = LayoutParams.FILL_PARENT;
				mIvIncomingVideoDisplay.setLayoutParams(videoDisplayParams);

				VideoCallController.setFullScreenConf(0, false);

				resizeIncomingVideoConf(mIvIncomingVideoDisplay, revertBack);

			} else if (mIvIncomingVideoDisplay02.isShown()) {

				RelativeLayout.LayoutParams videoDisplayParams = (RelativeLayout.LayoutParams) mIvIncomingVideoDisplay02
						.getLayoutParams();
				videoDisplayParams.height = LayoutParams.FILL_PARENT;
				videoDisplayParams.width = LayoutParams.FILL_PARENT;
				mIvIncomingVideoDisplay02.setLayoutParams(videoDisplayParams);

				VideoCallController.setFullScreenConf(1, false);

				resizeIncomingVideoConf(mIvIncomingVideoDisplay02, revertBack);

			} else if (mIvIncomingVideoDisplay03.isShown()) {
				RelativeLayout.LayoutParams videoDisplayParams = (RelativeLayout.LayoutParams) mIvIncomingVideoDisplay03
						.getLayoutParams();
				videoDisplayParams.height = LayoutParams.FILL_PARENT;
				videoDisplayParams.width = LayoutParams.FILL_PARENT;

				VideoCallController.setFullScreenConf(2, false);
				resizeIncomingVideoConf(mIvIncomingVideoDisplay03, revertBack);

			}
		}

	}
}
