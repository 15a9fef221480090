/*
 * Packs each display event into a key/value map and hands it to ASController.processCallback. The
 * keys are the constants declared here, and dAppShare.processCallback reads them back. Every call
 * except RefreshRect increments a per-instance counter and sends it under CB_ID, so log lines on
 * both sides can be matched. Rectangles come in as two corners and go out as an origin plus a
 * size.
 */
package com.gartero.dDesk;

import com.gartero.UI.e.ASController;
import com.gartero.dUtil.utils.Dlog;

import java.util.HashMap;
import java.util.Map;

public class AppShareCB {
	public static final String APP_SHARE_CB = "AP_CB";
	public static final String IMAGEDATA 	= "AP_ID"; //image data
	public static final String COLOR		= "AP_C";  //color
	public static final String X 			= "AS_X";
	public static final String Y 			= "AS_Y";
	public static final String WIDTH 		= "AS_W";
	public static final String HEIGHT 		= "AS_H";
	public static final String CB_ID		= "CB_ID"; 	// Callback ID
	private final String TAG 				= getClass().getSimpleName();
	/**
	 * Incremented before each send, so the first event carries id 1.
	 */
	private int mDebugCbId = 0; 
	
	public static enum Callback { CREATE_DISPLAY, END_DTS, DRAW_RECT,  FILL_RECT, REFRESH_RECT };
	
	public void CreateDisplay() {
		mDebugCbId++;
		Dlog.log(TAG, mDebugCbId + ".CreateDisplay()");
		
		Map<String, Object> data = new HashMap<String, Object>();
		// Stored as a boxed Integer and read back on the receiving side through MyUtils.getInt.
		data.put(APP_SHARE_CB, Callback.CREATE_DISPLAY);
		data.put(CB_ID, mDebugCbId);
		
		ASController.processCallback(data);
	}
	
	public void EndDts() {
		mDebugCbId++;
		Dlog.log(TAG, mDebugCbId + ".EndDts()");
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(APP_SHARE_CB, Callback.END_DTS);
		data.put(CB_ID, mDebugCbId);
		
		ASController.processCallback(data);
	}
	
	public void DrawRect(int[] imageData, int x1, int y1, int x2, int y2) {
		mDebugCbId++;
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(APP_SHARE_CB, Callback.DRAW_RECT);
		data.put(CB_ID, mDebugCbId);
		data.put(IMAGEDATA, imageData);
		data.put(X, x1);
		data.put(Y, y1);
		// The second corner is exclusive: x1=10 and x2=30 give a width of 20, which matches the
		// loop bound in dAppShare.drawRect.
		data.put(WIDTH, x2 - x1);
		data.put(HEIGHT, y2 - y1);
		
		ASController.processCallback(data);
	}
	
	public void FillRect(int color, int x1, int y1, int x2, int y2) {
		mDebugCbId++;
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(APP_SHARE_CB, Callback.FILL_RECT);
		data.put(CB_ID, mDebugCbId);
		data.put(COLOR, color);
		data.put(X, x1);
		data.put(Y, y1);
		data.put(WIDTH, x2 - x1);
		data.put(HEIGHT, y2 - y1);
		
		ASController.processCallback(data);
	}
	
	public void RefreshRect(int x1, int y1, int x2, int y2) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(APP_SHARE_CB, Callback.REFRESH_RECT);
		
		ASController.processCallback(data);
	}
}
