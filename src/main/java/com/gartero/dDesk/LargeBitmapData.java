/*
 * Keeps the remote screen twice: as an int array that callers fill, and as an ARGB_8888 bitmap of
 * the same size. After pixels change, updateBitmap copies the changed rectangle from the array
 * into the bitmap (drawRect does this itself). The inner drawable paints that bitmap shifted by
 * the pan offset, and updateView installs it on an ImageView. drawRect, updateBitmap, updateView
 * and dispose hold the object's lock; after dispose the bitmap is recycled and the array is
 * dropped.
 */
package com.gartero.dDesk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.DrawableContainer;
import android.widget.ImageView;

/**
 * Frame buffer of the shared remote screen: raw pixels that dAppShare writes, copied into a bitmap
 * that the drawable paints at the view origin, moved by the local pan offset.
 */
class LargeBitmapData {
	int[] bitmapPixels;
	private Bitmap mBitmap;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private int mPanX, mPanY;
	private LargeBitmapDrawable mDrawable = new LargeBitmapDrawable();

	LargeBitmapData(int fbWidth, int fbHeight, int displayWidth, int displayHeight) {
		mBitmapWidth = fbWidth;
		mBitmapHeight = fbHeight;
		bitmapPixels = new int[fbWidth * fbHeight];
		mBitmap = Bitmap.createBitmap(fbWidth, fbHeight, Bitmap.Config.ARGB_8888);
	}

	int offset(int x, int y) {
		// Row-major index: with a width of 320, pixel (5, 2) is at 2 * 320 + 5 = 645.
		return y * mBitmapWidth + x;
	}

	synchronized void updateBitmap(int x, int y, int width, int height) {
		mBitmap.setPixels(bitmapPixels, offset(x, y), mBitmapWidth, x, y, width, height);
	}

	synchronized void drawRect(int x, int y, int width, int height, Paint paint) {
		for (int row = y; row < y + height; row++)
			java.util.Arrays.fill(bitmapPixels, offset(x, row), offset(x + width, row), paint.getColor());
		updateBitmap(x, y, width, height);
	}

	synchronized void updateView(ImageView imageView) {
		imageView.setImageDrawable(mDrawable);
		imageView.invalidateDrawable(mDrawable);
	}

	void updatePan(int nPan, int x, int y) {
		mPanX = x;
		mPanY = y;
	}

	synchronized void dispose() {
		mBitmap.recycle();
		bitmapPixels = null;
	}

	class LargeBitmapDrawable extends DrawableContainer {
		@Override
		public void draw(Canvas canvas) {
			// Drawing at minus the pan puts the panned-to point at the top left: a pan of (20, 40)
			// shows bitmap pixel (20, 40) at (0, 0).
			canvas.drawBitmap(mBitmap, -mPanX, -mPanY, new Paint());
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
