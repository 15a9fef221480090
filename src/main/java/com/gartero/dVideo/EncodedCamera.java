/*
 * Captures camera video with MediaRecorder and streams the encoded MPEG-4 output into a TCP
 * connection to a loopback port rather than to a file, showing the preview on this view's surface
 * after adding itself to the supplied layout. init opens the socket, wraps it in a descriptor and
 * configures a new recorder; start prepares that recorder and schedules the real start 750 ms
 * later on the handler; stop cancels any pending start, stops and resets a running recorder, then
 * release closes recorder, descriptor and socket. The calls must come in that order, since stop
 * only stops the recorder when the delayed start has set mStartSuccess.
 */
package com.gartero.dVideo;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import com.gartero.dUtil.utils.Dlog;

import java.net.InetAddress;
import java.net.Socket;

public class EncodedCamera extends VideoOutgoingCamera {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Loopback address; the encoded stream goes to a local listener on the port given to init.
	 */
	private static final String HOSTNAME = "127.0.0.1";

	/**
	 * Replaced by init and set to null by release, after which start returns false until init runs
	 * again.
	 */
	private MediaRecorder mRecorder;
	private ParcelFileDescriptor mPfd;
	private Socket mSocket;
	private SurfaceHolder mHolder;

	/**
	 * Set true only after every recorder setting in init succeeded; start merely logs it.
	 */
	private boolean mSettingSuccess = false;
	/**
	 * Set only by the delayed start runnable once recorder.start() returns; stop calls
	 * recorder.stop() only while it is true.
	 */
	private boolean mStartSuccess = false;
	/**
	 * Bound to the looper of the constructing thread, so the delayed start runs there and stop can
	 * clear its queue.
	 */
	private Handler mHandler = new Handler();

	public EncodedCamera(Context context, LinearLayout videoPreview) {
		super(context);
		Dlog.log(TAG, "EncodedCamera()");
		mHolder = getHolder();
		// Surface type is fixed before init hands this holder's surface to setPreviewDisplay.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		videoPreview.addView(this);

		// These listeners only log; init builds a new recorder with its own listeners, so they
		// serve only until init runs.
		mRecorder = new MediaRecorder();
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				Dlog.logE(TAG, "setOnErrorListener what:" + what + ", extra:" + extra);
			}
		});
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				Dlog.logE(TAG, "setOnInfoListener what:" + what + ", extra:" + extra);
			}
		});
	}

	@Override
	public boolean init(int port, int width, int height, int frameRate) {
		Dlog.log(TAG, "init port:" + port + ", width:" + width + ", height:" + height + ", frameRate:" + frameRate);
		try {
			mSettingSuccess = false;
			// This constructor connects immediately and throws when nothing listens on the port,
			// sending control to the catch with mSettingSuccess still false.
			mSocket = new Socket(InetAddress.getByName(HOSTNAME), port);
			// Disables Nagle's algorithm so small encoder writes leave without waiting to be
			// batched.
			mSocket.setTcpNoDelay(true);
			if (mSocket.isConnected())
				Dlog.logE(TAG, "init->Connected with " + HOSTNAME + ":" + port);
			else
				Dlog.logE(TAG, "init->Unable to connect with " + HOSTNAME + ":" + port);

			// The recorder writes the encoded stream straight into the local socket
			mPfd = ParcelFileDescriptor.fromSocket(mSocket);

			mRecorder = new MediaRecorder();
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					Dlog.log(TAG, "init->setOnErrorListener what:" + what + ", extra:" + extra);
				}
			});
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					Dlog.log(TAG, "init->setOnInfoListener what:" + what + ", extra:" + extra);
				}
			});
			// MediaRecorder's state machine needs the source before the output format, and
			// encoder, frame rate and size after it but before prepare; any other order throws
			// IllegalStateException.
			mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setVideoFrameRate(20);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			mRecorder.setVideoSize(width, height);
			mRecorder.setOutputFile(mPfd.getFileDescriptor());
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			mSettingSuccess = true;
		} catch (Exception e) {
			Dlog.log(TAG, "init Exp:" + e);
			Dlog.error(TAG, e);
		}
		return mSettingSuccess;
	}

	@Override
	public boolean changeCamera(boolean useFFC) {
		Dlog.log(TAG, "changeCamera " + useFFC + ", Yet to implement");
		return false;
	}

	@Override
	public boolean start() {
		Dlog.logE(TAG, "start mSettingSuccess:" + mSettingSuccess);
		mStartSuccess = false;
		if (mRecorder != null) {
			try {
				Dlog.log(TAG, "start->preparing for recording...");
				mRecorder.prepare();
				long sleep = 750;
				Dlog.log(TAG, "start->Prepare success. Start recording in " + sleep + "ms...");
				// mRecorder is checked again because release may have cleared it during the delay.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Dlog.logE(TAG, "start->Start recording...");
						if (mRecorder != null) {
							try {
								mRecorder.start();
								mStartSuccess = true;
							} catch (Exception e) {
								Dlog.log(TAG, "start Exp:" + e);
								Dlog.error(TAG, e);
							}
						} else
							Dlog.logE(TAG, "start->mRecorder is null. Unable to start");
					}
				}, sleep);
				return true;
			} catch (Exception e) {
				Dlog.log(TAG, "start Exp:" + e);
				Dlog.error(TAG, e);
			}
		} else
			Dlog.logE(TAG, "start->mRecorder is null. Unable to start");

		return false;
	}

	@Override
	public boolean stop() {
		Dlog.log(TAG, "stop mStartSuccess:" + mStartSuccess);
		// A start still waiting for its delay is dropped, so it cannot record after this stop.
		mHandler.removeCallbacksAndMessages(null);
		try {
			if (mRecorder != null && mStartSuccess) {
				Dlog.logE(TAG, "stop->Recording stop entry..");
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded;
				// that falls to the catch, and release still runs below.
				mRecorder.stop();
				Dlog.logE(TAG, "stop->Recording stop done, Reset entry");
				mRecorder.reset();
				Dlog.logE(TAG, "stop->Recording Reset done");
				return release();
			}
		} catch (Exception e) {
			Dlog.log(TAG, "stop Exp:" + e);
			Dlog.error(TAG, e);
		}

		// Not started, or its stop failed: the recorder, descriptor and socket are still released.
		release();
		return false;
	}

	/**
	 * Releases the recorder first, then closes descriptor and socket only if both exist; returns
	 * false when mRecorder is already null, so a second call does nothing.
	 */
	private boolean release() {
		Dlog.log(TAG, "release mStartSuccess:" + mStartSuccess);
		try {
			if (mRecorder != null) {
				try {
					Dlog.logE(TAG, "release->Recorder release entry ");
					mRecorder.release();
					Dlog.logE(TAG, "release->Recorder release done");
					mRecorder = null;
					mStartSuccess = false;
					if (mSocket != null && mPfd != null) {
						Dlog.logE(TAG, "release->Closing ParcelFileDescriptor");
						mPfd.close();
						Dlog.logE(TAG, "release->Closed ParcelFileDescriptor");

						Dlog.logE(TAG, "release->Closing Socket");
						mSocket.close();
						Dlog.logE(TAG, "release->Closed Socket");
					}
					mSocket = null;
					return true;
				} catch (Exception e) {
					Dlog.log(TAG, "release Exp1:" + e);
					Dlog.error(TAG, e);
				}
			}
		} catch (Exception e) {
			Dlog.log(TAG, "release Exp2:" + e);
			Dlog.error(TAG, e);
		}

		return false;
	}

	@Override
	public boolean setLocalVideo(boolean isgone) {
		Dlog.log(TAG, "setLocalVideo yet to implement");
		return true;
	}

	@Override
	public boolean setPauseVideo(boolean isgone) {
		Dlog.log(TAG, "setPauseVideo Yet to implement");
		return true;
	}
}
