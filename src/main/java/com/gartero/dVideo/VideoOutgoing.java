/*
 * Wraps one outgoing-video source behind a fixed set of call controls. init picks the concrete
 * VideoOutgoingCamera from the handler value and keeps it. Start, stop, front or back selection,
 * pause and camera switching are then forwarded to that camera. Before init has run, each control
 * call only logs that no camera exists, so init must come first.
 */
package com.gartero.dVideo;

import android.content.Context;
import android.widget.LinearLayout;

import com.gartero.dUtil.utils.Dlog;

public class VideoOutgoing {
	private final String TAG = this.getClass().getSimpleName();

	public static final boolean RTSP_RECORDING = false;
	public static final Mode VIDEO_MODE = Mode.SEND_AND_REC;
	public static final int RELEASE_INTERVAL = 1000;
	public static final int PREVIEW_INTERVAL = 1000;
	public static final int ORIENTATION_INTERVAL = 300;
	
	public static enum Mode {
		SEND_AND_REC,
		REC_ONLY,
		SEND_ONLY
	};

	/**
	 * Handed only to a BitmapCamera; an EncodedCamera is built without it.
	 */
	private VideoInterface mNativeVideo = null;
	private Context mContext = null;
	private LinearLayout mLlCapturedVideo = null;
	private VideoOutgoingCamera mCamera = null;

	public VideoOutgoing(Context context, LinearLayout llCapturedVideo, VideoInterface nativeVideo) {
		Dlog.log(TAG,"VideoOutgoing");
		this.mContext = context;
		this.mNativeVideo = nativeVideo;
		this.mLlCapturedVideo = llCapturedVideo;
	}

	/**
	 * A handler of -1 builds a BitmapCamera, which also receives the native video interface; any
	 * other value, e.g. init(5, 640, 480, 15), builds an EncodedCamera. The init result is only
	 * logged, and the new camera is kept even when init returns false, so later calls still reach
	 * it.
	 */
	public void init(int VideoHandler, int width, int height, int framerate) {
		Dlog.logE(TAG,"init port:" + VideoHandler + ", W:" + width+ ", H:" + height+ ", framerate:" + framerate);
		boolean mCameraInitSuccess=false;
		if(VideoHandler == -1){
			mCamera = new BitmapCamera(mContext, mLlCapturedVideo, mNativeVideo);
			mCameraInitSuccess = mCamera.init(VideoHandler, width, height, framerate);
		}else{
			mCamera = new EncodedCamera(mContext, mLlCapturedVideo);
			mCameraInitSuccess = mCamera.init(VideoHandler, width, height, framerate);
		}
		Dlog.logE(TAG,"init mCameraInitSuccess:" + mCameraInitSuccess);		
	}

	public void start() {
		Dlog.log(TAG,"start");
		if(this.mCamera != null)
			this.mCamera.start();
		else
			Dlog.log(TAG,"start mCamera is null");
	}

	public void stop() {
		Dlog.log(TAG,"stop");
		if(this.mCamera != null)
			this.mCamera.stop();
		else
			Dlog.log(TAG,"stop mCamera is null");
	}

	public void setLocalVideo(boolean isFrontCamera) {
		Dlog.log(TAG,"setLocalVideo " + isFrontCamera);
		if(this.mCamera != null)
			this.mCamera.setLocalVideo(isFrontCamera);
		else
			Dlog.log(TAG,"setLocalVideo mCamera is null");
	}
	
	public void setPauseVideo(boolean isPause) {
		Dlog.logE(TAG,"setPauseVideo " + isPause);
		if(this.mCamera != null)
			this.mCamera.setPauseVideo(isPause);
		else
			Dlog.log(TAG,"setPauseVideo mCamera is null");
	}
	
	public void changeCamera(boolean isFront) {
		Dlog.logE(TAG,"changeCamera " + isFront);
		if (this.mCamera != null)
			this.mCamera.changeCamera(isFront);
		else
			Dlog.log(TAG,"changeCamera mCamera is null");
	}
}
