/*
 * Shows one incoming video stream: builds a LargeBitmapData for an ImageView, writes whole frames
 * into its bitmap and posts redraws to the handler's thread. A zero fbWidth defers createDisplay;
 * until it runs, setPixelsRaw fails and the error is logged. After removeCallbacks clears the
 * handler, redraw and updateDisplaySize only log.
 */
package com.gartero.dVideo;

import android.os.Handler;
import android.widget.ImageView;

import com.gartero.dUtil.utils.Dlog;

public class VideoIncoming {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Bound to the constructing thread's looper; set to null by removeCallbacks.
	 */
	private Handler mHandler = new Handler();
	private LargeBitmapData mBitmapData;

	private ImageView mImageView;

	private int mFbWidth;
	private int mFbHeight;

	public VideoIncoming(ImageView iv, int fbWidth, int fbHeight, int dispWidth, int dispHeight, String party) {
		Dlog.log(TAG, "VideoIncoming");
		mImageView = iv;
		if (fbWidth != 0)
			createDisplay(fbWidth, fbHeight, dispWidth, dispHeight, party);
	}

	public void createDisplay(int fbWidth, int fbHeight, int dispWidth, int dispHeight, String party) {
		mFbWidth = fbWidth;
		mFbHeight = fbHeight;
		try {
			Dlog.log(TAG, "createDisplay fbWidth:" + fbWidth + ", fbHeight:" + fbHeight + ", dispWidth:" + dispWidth + ", dispHeight:" + dispHeight + ", party:" + party);

			// String.replace drops every '*' at once, so "*101*" becomes "101" after a single
			// pass.
			while (party.contains("*")) {
				Dlog.log(TAG, "createDisplay party:" + party);
				party = party.replace("*", "");
			}

			mBitmapData = null;
			mBitmapData = new LargeBitmapData(mImageView, fbWidth, fbHeight, dispWidth, dispHeight, party);
		} catch (Exception e) {
			Dlog.log(TAG, "createDisplay Exp:" + e);
			Dlog.error(TAG, e);
		}
	}

	public void removeCallbacks() {
		Dlog.log(TAG, "removeCallbacks");
		if (mHandler != null) {
			mHandler.removeCallbacks(mRedraw);
			mHandler = null;
		}
		Dlog.log(TAG, "removeCallbacks exiting");
	}

	public void redraw() {
		if (mHandler != null)
			mHandler.post(mRedraw);
		else
			Dlog.log(TAG, "mHandler is null");
	}

	private Runnable mRedraw = new Runnable() {
		public void run() {
			// Removing mRedraw after running drops any still-queued copies, so a burst of frames
			// causes one redraw.
			mBitmapData.updateView(mImageView);
			if (mHandler != null)
				mHandler.removeCallbacks(mRedraw);
			else
				Dlog.log(TAG, "mHandler is null");
		}
	};

	public void setPixelsRaw(int[] frame) {
		// Writes a full frame at the origin, so frame must hold at least mFbWidth times mFbHeight
		// ints.
		setPixelsRaw(frame, 0, 0, mFbWidth, mFbHeight);
	}

	private void setPixelsRaw(final int[] pixel, final int x, final int y, final int width, final int height) {
		try {
			mBitmapData.updateBitmap(pixel, x, y, width, height);
			redraw();
		} catch (Exception e) {
			Dlog.error(TAG, e);
		}
	}

	public void updateDisplaySize(final int mode, final int width, final int height) {
		Dlog.log(TAG, "updateDisplaySize " + mode);
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					// Skipped when createDisplay has not yet produced bitmap data.
					if (mBitmapData != null)
						mBitmapData.updateDisplaySize(mode, width, height);
				}
			});
		} else
			Dlog.log(TAG, "updateDisplaySize mHandler is null");
	}
}
