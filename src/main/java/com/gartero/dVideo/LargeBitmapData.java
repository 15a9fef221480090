/*
 * Owns the bitmap that incoming video frames land in and shows it in an ImageView through a
 * drawable that paints the bitmap unscaled at its origin. VideoCB.ENABLED_RX_NATIVE_BITMAP picks
 * the path: when set, an RGB_565 bitmap is handed to native code to fill directly; otherwise an
 * ARGB_8888 bitmap is filled from Java int arrays through updateBitmap. updateBitmap and
 * updateView lock this object, so pixel writes and drawable reassignment do not interleave.
 */
package com.gartero.dVideo;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.DrawableContainer;
import android.widget.ImageView;

import com.gartero.UI.e.VideoCallController;
import com.gartero.dUtil.utils.Dlog;

class LargeBitmapData {
	private final String TAG = "LargeBitmapData";
	private Bitmap mBitmap;
	private Bitmap mStretched;
	ImageView mImageView;
	private int mBitmapWidth;
	private int mBitmapHeight;
	/**
	 * Destination size and orientation are written only by updateDisplaySize; the drawable here
	 * does not read them.
	 */
	public int mDstWidth;
	public int mDstHeight;
	public int mDstOrientation;
	private LargeBitmapDrawable mDrawable;
	VideoInterface mVideoInterface;

	LargeBitmapData(ImageView imageView, int fbWidth, int fbHeight, int displayWidth, int displayHeight, String party) {
		try {
			Dlog.logE(TAG, "LargeBitmapData fbWidth:" + fbWidth + ", fbHeight:" + fbHeight + ", displayWidth:" + displayWidth + ", displayHeight:" + displayHeight + ", party:" + party);
			mBitmapWidth = fbWidth;
			mBitmapHeight = fbHeight;

			// Landscape only when strictly wider: 640x480 gives landscape, while 480x640 and
			// 480x480 give portrait; width and height start at 0.
			int dispOri = displayWidth > displayHeight ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
			updateDisplaySize(dispOri, 0, 0);

			// The flag has to be set before construction, since it fixes both the pixel format and
			// whether native code receives the bitmap.
			if (VideoCB.ENABLED_RX_NATIVE_BITMAP)
				mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.RGB_565);
			else
				mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
			mImageView = imageView;
			mDrawable = new LargeBitmapDrawable();
			mImageView.setImageDrawable(mDrawable);
			mImageView.invalidateDrawable(mDrawable);
			if (VideoCB.ENABLED_RX_NATIVE_BITMAP) {
				// Native side renders incoming frames directly into this bitmap
				mVideoInterface = VideoCallController.getVideoInterface();
				Dlog.logE(TAG, "LargeBitmapData getting mVideoInterface->setIncomingVideoBitmap(" + mBitmap + ", " + party + ")");
				mVideoInterface.setIncomingVideoBitmap(mBitmap, party, VideoCallController.isCallAccepted());
			}
		} catch (Exception e) {
			Dlog.log("LargeBitmapDataLargeBitmapData Exp:" + e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * Reads the array row by row with stride mBitmapWidth from index 0 into the width by height
	 * rectangle at (x, y); a 176x144 frame needs at least 25344 ints, and setPixels throws if the
	 * array is short or the rectangle leaves the bitmap.
	 */
	synchronized void updateBitmap(int[] pixel, int x, int y, int width, int height) {
		mBitmap.setPixels(pixel, 0, mBitmapWidth, x, y, width, height);
	}

	synchronized void updateView(ImageView imageView) {
		imageView.setImageDrawable(mDrawable);
		imageView.invalidateDrawable(mDrawable);
	}

	public void updateDisplaySize(int mode, int width, int height) {
		Dlog.log(TAG, "updateDisplaySize " + mode + ", mDstWidth:" + mDstWidth + ", mDstHeight:" + mDstHeight);
		mDstOrientation = mode;
		mDstWidth = width;
		mDstHeight = height;
	}

	/**
	 * Intrinsic size equals the bitmap size, so any scaling is left to the ImageView; reporting
	 * OPAQUE tells the framework nothing needs drawing beneath it.
	 */
	class LargeBitmapDrawable extends DrawableContainer {
		@Override
		public void draw(Canvas canvas) {
			try {
				canvas.drawBitmap(mBitmap, 0, 0, new Paint());
			} catch (Exception e) {
				Dlog.log(TAG, "LargeBitmapDrawable draw Exp:" + e);
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public int getIntrinsicWidth() {
			return mBitmapWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return mBitmapHeight;
		}

		@Override
		public boolean isStateful() {
			return false;
		}
	}
}
