/*
 * Keeps an off-screen LargeBitmapData sized to the display rectangle and applies incoming share
 * events to it. processCallback reads the map built by AppShareCB and calls the matching draw,
 * fill or refresh step. Pixel writes touch only the bitmap; the ImageView is updated when a
 * REFRESH_RECT posts mRedraw to the Handler. The last received CB_ID is kept so that log lines
 * carry the event's id.
 */
package com.gartero.dDesk;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.widget.ImageView;

import com.gartero.UI.e.ASController;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.MyUtils;

import java.util.Map;

public class dAppShare {
	private final String TAG 	 = getClass().getSimpleName();
	/**
	 * Created during field initialization, so it posts to the looper of the thread that constructs
	 * this object.
	 */
	private Handler mHandler = new Handler();
	private LargeBitmapData mBitmapData;
	private int mDebugCbId = 0;
	private int mDisplayWidth, mDisplayHeight;
	private ImageView mImageView;
	
	public dAppShare(ImageView imageView, Rect rc) {
		Dlog.log(TAG, "dAppShare()");			
		mDisplayWidth = rc.width();
		mDisplayHeight = rc.height();
		
		mImageView = imageView;
		
		createBitMap();
	}
	
	private void createBitMap() {
		Dlog.log(TAG, "createBitMap");
		try {
			Dlog.log(TAG, "CreateBitMap w=" + mDisplayWidth +", h="+ mDisplayHeight);
			
			// Any previous bitmap is disposed before it is replaced; if construction then throws,
			// the error is logged and mBitmapData stays null.
			if(mBitmapData != null) {
				mBitmapData.dispose();
				mBitmapData = null;
			}
			
			mBitmapData = new LargeBitmapData(mDisplayWidth, mDisplayHeight, mDisplayWidth, mDisplayHeight);

		} catch (Exception e) {
			Dlog.error(TAG, e);
		}
		
	}
	
	private Runnable mRedraw = new Runnable() {		
		public void run() {	
			mBitmapData.updateView(mImageView);
			// Removing pending copies after a run collapses several queued refreshes into one view
			// update.
			mHandler.removeCallbacks(mRedraw);
		}
	};
	
	private void redraw() {
		mHandler.post(mRedraw);
	}
	
	private void createDisplay() {
		Dlog.log(TAG, mDebugCbId + ".createDisplay()");
	}

	private void endDts() {
		Dlog.log(TAG, mDebugCbId + ".endDts()");
	}
	
	private void drawRect(int[] imageData, int x, int y, int w, int h) {
		int bitmapPos;
		int bitmapPixels[] = mBitmapData.bitmapPixels;

		try {
			int imagePos = 0;
			// imageData is read row-major with stride w: for w=3 and h=2, row y takes elements 0
			// to 2 and row y+1 takes elements 3 to 5.
			for(int mY = y; mY < y + h; mY++) {
				bitmapPos = mBitmapData.offset(x, mY);
				
				for(int mX = 0; mX < w; mX++) {
					bitmapPixels[bitmapPos] = imageData[imagePos];
					imagePos++;
					bitmapPos++;
				}
			}
			
			// An out-of-range index throws before this call, so a partly copied rectangle is
			// logged with its arguments and the bitmap update is skipped.
			mBitmapData.updateBitmap(x, y, w, h);
		} catch (Exception e) {
			Dlog.log(TAG, mDebugCbId + ".drawRect(" + imageData.length + ", " + x + ", " + y + ", " + w + ", " + h +")");
			Dlog.error(TAG, e);
		}
	}
	
	private void fillRect(int color, int x1, int y1, int w, int h) {
		try {
			Paint paint = new Paint();
			paint.setColor(color);
			
			mBitmapData.drawRect(x1, y1, w, h, paint);
			
		} catch (Exception e) {
			Dlog.log(TAG, mDebugCbId + ".fillRect(" + color + ", " + x1 + ", " + y1 + ", " + w + ", " + h +")");
			Dlog.error(TAG, e);
		}
	}
	
	public void panLocal(int nPan, int x, int y) {
		Dlog.logE(TAG, "updatePan pan:" + nPan + ", x:" + x + ", y:" + y);
		mBitmapData.updatePan(nPan, x, y);
	}	
	
	public void processCallback(Map<String, Object> data) {
		// parse data and dispatch to the matching drawing method
		try {				
			// Events that arrive while the view is inactive are dropped, not queued.
			if(ASController.isActiveView() == false) {
				Dlog.log(TAG, "View is not active");
				return ;
			}				
			
			AppShareCB.Callback callbackId = (AppShareCB.Callback)data.get(AppShareCB.APP_SHARE_CB);
			
			// -1 is the fallback passed when a value is absent or unreadable; a null callback type
			// makes the switch throw, which is caught and logged.
			mDebugCbId = MyUtils.getInt(data.get(AppShareCB.CB_ID), -1);
			
			switch(callbackId) {
				case  CREATE_DISPLAY: {
					createDisplay();
					break;
				}
				case END_DTS: {
					endDts();
					break;
				}
				case DRAW_RECT: {
					int[] imageData = (int[])data.get(AppShareCB.IMAGEDATA);
					int x = MyUtils.getInt(data.get(AppShareCB.X), -1);
					int y = MyUtils.getInt(data.get(AppShareCB.Y), -1);
					int w = MyUtils.getInt(data.get(AppShareCB.WIDTH), -1);
					int h = MyUtils.getInt(data.get(AppShareCB.HEIGHT), -1);
					drawRect(imageData, x, y, w, h);
					break;
				}
				case FILL_RECT: {
					int color = MyUtils.getInt(data.get(AppShareCB.COLOR), -1);
					int x1 = MyUtils.getInt(data.get(AppShareCB.X), -1);
					int y1 = MyUtils.getInt(data.get(AppShareCB.Y), -1);
					int w = MyUtils.getInt(data.get(AppShareCB.WIDTH), -1);
					int h = MyUtils.getInt(data.get(AppShareCB.HEIGHT), -1);
					fillRect(color, x1, y1, w, h);
					break;
				}
				case REFRESH_RECT:
					redraw();
					break;
			}
		} catch(Exception e) {
			Dlog.error(TAG, e);
		}
		
	}
}
