/*
 * Callback object whose methods, logged as called from native code, answer video engine queries
 * and drive camera, display and incoming frames. Queries return settings from AppDeviceInfo,
 * PrefController and VideoOutgoing; camera and display requests are forwarded to
 * VideoCallController; decoded frames pass on unless stopped or the view is inactive. Camera,
 * display and frame-count state is static and shared by all instances, while the stop flag is per
 * instance.
 */
package com.gartero.dVideo;

import com.gartero.UI.e.PrefController;
import com.gartero.UI.e.VideoCallController;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AppDeviceInfo;
import com.gartero.myapputils.MyXmlUtils;

public class VideoCB {
	private static String TAG = "VideoCB";
	private String mConfigBytesHex320 = "";
	private boolean mStopReceivingFrame = false;
	/**
	 * Set through SetNativeBitmap and read when LargeBitmapData is built.
	 */
	public static boolean ENABLED_RX_NATIVE_BITMAP = false;

	private static boolean mCameraStarted = false;
	/**
	 * Counters are reset by both StartCamera overloads and logged by StopCamera; mSendingFrame is
	 * public so code outside this class can update it.
	 */
	private static int mReceiveFrame = 0;
	public static int mSendingFrame = 0;
	private static boolean mDisplayCreated = false;

	/**
	 * Ordinals are the codec numbers passed on, NOCODEC 0 and MPEG4 12, so reordering entries
	 * changes them.
	 */
	private enum CODEC {
		NOCODEC, G729, PCMU, PCMA, ILBC, SPEEX, L16, GSMFR, AMRNB, V263, V263P, V264, MPEG4, APPSH, FTRAN, V261, DSKSH, ASTRM, VSTRM, ALBUM
	}
	
	public boolean IsDroid() {
		Dlog.log(TAG, "IsDroid CallFromNative");
		return AppDeviceInfo.IS_DROID;
	}
	
	public int GetMode() {
		Dlog.log(TAG, "GetMode CallFromNative VideoOutgoing.VIDEO_MODE "+ VideoOutgoing.VIDEO_MODE.name());
		// Returns the ordinal, so the order of VideoOutgoing.VIDEO_MODE's constants defines the
		// numbers.
		return VideoOutgoing.VIDEO_MODE.ordinal();
	}
	
	public String GetCameraInfo() {
		String hwCodecInfo = "";
		if(PrefController.mEnableHQV){
			// The 320x240 MPEG4 entry is listed first and only when the preference is on; the
			// 176x144 software entry always follows.
			hwCodecInfo = MyXmlUtils.getXmlMultiTagValues("width", "320", "height", "240", "framerate", "" + AppDeviceInfo.ENCODED_FRAME_RATE, "hwCodec", "" + CODEC.MPEG4.ordinal());
			hwCodecInfo = MyXmlUtils.getXmlTagValue("cameraInfo", hwCodecInfo);
		} // hardcoded camera info
		String swCodecInfo = MyXmlUtils.getXmlMultiTagValues("width", "176", "height", "144", "framerate", "" + AppDeviceInfo.ENCODED_FRAME_RATE, "hwCodec", "" + CODEC.NOCODEC.ordinal());
		swCodecInfo = MyXmlUtils.getXmlTagValue("cameraInfo", swCodecInfo);
		String cameraInfos = MyXmlUtils.getXmlTagValue("cameraInfos", hwCodecInfo + swCodecInfo);
		Dlog.logE(TAG, "GetCameraInfo CallFromNative cameraInfos:" + cameraInfos);
		return cameraInfos;
	}
	
	
	public boolean IsHWCodec(int codec, int width, int height, int framerate) {
		Dlog.logE(TAG, "IsHWCodec CallFromNative codec:" + codec + ", width:" + width + ", height:" + height + ", framerate:" + framerate);
		// Decided by size alone: 320x240 gives true, 176x144 gives false, whatever codec and frame
		// rate are passed.
		boolean isHWcodec = (width == 320 && height == 240);
		return isHWcodec;
	}
	
	public String GetConfigBytes() {
		mConfigBytesHex320 = AppDeviceInfo.CONFIG_BYTES;
		Dlog.log(TAG, "GetConfigBytes CallFromNative mConfigBytesHex320:" + mConfigBytesHex320);
		return mConfigBytesHex320;
	}
	
	public int GetCaptureFrameRate() {
		Dlog.logE(TAG, "GetCaptureFrameRate CallFromNative 19");
		return AppDeviceInfo.CAPTURE_FRAME_RATE;
	}

	public boolean GetRtspRecording() {
		Dlog.log(TAG, "GetRtspRecording CallFromNative VideoOutgoing.RTSP_RECORDING:" + VideoOutgoing.RTSP_RECORDING);
		return VideoOutgoing.RTSP_RECORDING;
	}
	
	public void StartCamera(int width, int height, int frameRate) {
		mReceiveFrame = 0;
		mSendingFrame = 0;
		Dlog.logM(TAG, "StartCamera swCodec mReceiveFrame:" + mReceiveFrame);
		Dlog.logE(TAG, "StartCamera swCodec CallFromNative");
		mCameraStarted = true;
		// Software path: -1 stands where the hardware overload passes the encoder port.
		VideoCallController.startCamera(-1, width, height, frameRate);
	}

	public void StartCamera(int port, int codec, int width, int height, int frameRate) {
		mReceiveFrame = 0;
		mSendingFrame = 0;
		Dlog.logM(TAG, "StartCamera hwCodec mReceiveFrame:" + mReceiveFrame);
		Dlog.logE(TAG, "StartCamera hwCodec CallFromNative");
		mCameraStarted = true;
		VideoCallController.startCamera(port, width, height, frameRate);
	}

	public void StopCamera() {
		Dlog.logM(TAG, "StopCamera mReceiveFrame:" + mReceiveFrame);
		Dlog.logM(TAG, "StopCamera mSendingFrame:" + mSendingFrame);
		Dlog.logE(TAG, "StopCamera CallFromNative");
		// Clearing mDisplayCreated lets the next CreateDisplay create a display again.
		mCameraStarted = false;
		mDisplayCreated = false;
	}

	public static boolean isCameraStarted() {
		return mCameraStarted;
	}

	public void SetNativeBitmap(boolean enable) {	
		Dlog.logE(TAG, "setNativeBitmap CallFromNative enabled:" + enable);
		ENABLED_RX_NATIVE_BITMAP = enable;
	}

	public void CreateDisplay(int width, int height) {
		Dlog.logE(TAG, "CreateDisplay CallFromNative " + width + " " + height + ", mDisplayCreated:" + mDisplayCreated);
		// Only the first call after StopCamera creates a display; a second call, even with another
		// size, is ignored.
		if (!mDisplayCreated) {
			mDisplayCreated = true;
			VideoCallController.createDisplay(width, height);
		}
	}

	public void CreateRTSPDisplay(String rtspUrl) {
		// Shares the flag with CreateDisplay, so whichever runs first blocks the other until
		// StopCamera.
		if (!mDisplayCreated) {
			mDisplayCreated = true;
			Dlog.logE(TAG, "CreateRTSPDisplay CallFromNative url:" + rtspUrl);
		}
	}

	public void ProcessFrame(int[] frame) {
		// Counted even when the frame is then dropped; controller exceptions are logged and not
		// passed back to the caller.
		mReceiveFrame++;
		if (!mStopReceivingFrame && VideoCallController.isActiveView()) {
			try {
				VideoCallController.updateBitmap(frame);
			} catch (Exception e) {
				Dlog.logE(TAG, "ProcessFrame Exp:" + e);
			}
		}
	}

	/**
	 * Locks this instance, so conference frames are handed over one at a time, unlike
	 * ProcessFrame.
	 */
	public synchronized void ProcessConfFrame(int[] frame, int fullScreenIndex) {
		mReceiveFrame++;
		if (!mStopReceivingFrame && VideoCallController.isActiveView()) {
			try {
				VideoCallController.updateBitmap(frame, fullScreenIndex);
			} catch (Exception e) {
				Dlog.logE(TAG, "ProcessConfFrame Exp:" + e);
			}
		} else
			frame = null;
	}

	public void updateView(boolean conference, int windowPos) {
		try {
			VideoCallController.updateView(conference, windowPos);
		} catch (Exception e) {
			Dlog.logE(TAG, "updateView Exp:" + e);
		}
	}

	public void stopReceivingFrames(boolean stop) {
		Dlog.log(TAG, "stopReceivingFrames enable:" + stop);
		mStopReceivingFrame = stop;
	}
}
