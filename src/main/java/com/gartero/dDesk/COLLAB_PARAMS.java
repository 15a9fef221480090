/*
 * Holds the settings for a collaboration session and serializes them as nested XML tags through
 * MyXmlUtils. The screen rectangle is wrapped in VIDEO_RECT_ScreenSize, and the whole set is
 * wrapped in COLLAB_PARAMS.
 */
package com.gartero.dDesk;

import com.gartero.dEngine.EngineCommon;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.MyXmlUtils;

public class COLLAB_PARAMS {
	private final String TAG = getClass().getSimpleName();
	
	public static enum DESKTOPSHARE_MODE { DS_NONE, DS_VIEWMODE, DS_CONTROLMODE2 };
	
	private class VIDEO_RECT {
		public long handle;
		public int top;
		public int left;
		public int bottom;
		public int right;
	}
	
	public VIDEO_RECT ScreenSize;
	public EngineCommon.COLLABORATION_SERVICE Service;
	public boolean EnableVoice;
	public DESKTOPSHARE_MODE Mode;
	
	/**
	 * Service and Mode stay null here and must be assigned before toXmlString; otherwise ordinal()
	 * throws, the exception is logged and an empty string is returned.
	 */
	public COLLAB_PARAMS() {
		EnableVoice = false; // voice off by default
		ScreenSize = new VIDEO_RECT();
	}
	
	public String toXmlString() {
		String ret = "";
		try {
			String szScreenSize = MyXmlUtils.getXmlMultiTagValues("Handle",""+ScreenSize.handle, 
					"Top",""+ScreenSize.top, "Left",""+ScreenSize.left, 
					"Bottom",""+ScreenSize.bottom, "Right",""+ScreenSize.right);
			
			szScreenSize = MyXmlUtils.getXmlTagValue("VIDEO_RECT_ScreenSize", szScreenSize);
			
			String szEnableVoice 	= MyXmlUtils.getXmlTagValue("EnableVoice", ""+(EnableVoice?1:0));
			// Enums are written as ordinals, so reordering their constants changes the serialized
			// numbers.
			String szService		= MyXmlUtils.getXmlTagValue("Service", ""+Service.ordinal());
			String szMode			= MyXmlUtils.getXmlTagValue("Mode", ""+Mode.ordinal());
			
			ret = szScreenSize+szEnableVoice+szService+szMode;
			
			ret = MyXmlUtils.getXmlMultiTagValues("COLLAB_PARAMS", ret);
			
			Dlog.log(TAG, "toXmlString : " + ret);
		} catch (Exception e) {
			Dlog.log(TAG, "toXmlString Exp:" + e);
		}
		return ret;
	}	
}
