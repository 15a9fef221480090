/*
 * Takes event XML from the engine on whatever thread calls Callback and replays it through an
 * Android Handler on the thread that built this object, wrapping each typed event in a BaseMessage
 * for MainAppUI.
 */
package com.gartero.dEngine;

import android.os.Handler;

import com.gartero.UI.e.MainAppUI;
import com.gartero.UI.e.UnrollXml;
import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.utils.Dlog;

/**
 * Engine callback, dispatches engine events to the UI thread
 * 
 */
public class EngineCB {
	private final String TAG = this.getClass().getSimpleName();

	private MainAppUI mMainAppUI = null;
	BaseMessage mBaseMessage;
	private Handler mHandler = null;
	private int mEngineCB_ID = 0;

	public EngineCB(MainAppUI mainAppUI) {
		this.mMainAppUI = mainAppUI;
		this.mHandler = new Handler();
	}

	/**
	 * dEngine Callback to get the Event.
	 * 
	 * @param message event XML
	 */
	public void Callback(final String message) {
		mEngineCB_ID++;
		try {
			this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A message whose type resolves to -1 is dropped and never reaches the UI. The
					// counter is read when this task runs, not when it was posted, so several
					// queued events can carry the same, latest value.
					final int msgType = UnrollXml.getMsgType(message);
					if (msgType != -1) {
						mBaseMessage = new BaseMessage(msgType);
						mBaseMessage.setXmlString(message);
						mMainAppUI.callback(mBaseMessage, mEngineCB_ID);
					}
				}
			});
		} catch (Exception exp) {
			Dlog.log(TAG, "Callback Exp:" + exp);
			Dlog.error(TAG, exp);
		}
	}
}
