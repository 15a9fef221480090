/*
 * Holds the video window layout, local and remote rectangles with their handles, a conference flag
 * and per-party entries, and turns it into nested XML through MyXmlUtils. toXmlString emits
 * VIDEO_RECT_Local, VIDEO_RECT_remote, Conference and one VIDEO_CONF_PARTIES element per map entry
 * in that order, then wraps them in VIDEO_UI_PARAMS. Any exception is logged and an empty string
 * is returned.
 */
package com.gartero.dVideo;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.MyXmlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VIDEO_UI_PARAMS {
	private final String TAG = getClass().getSimpleName();
	public VIDEO_RECT local = new VIDEO_RECT();
	public VIDEO_RECT remote = new VIDEO_RECT();
	public boolean Conference;
	/**
	 * Parties follow HashMap iteration order, not insertion order, and each map key is written as
	 * that entry's Key element.
	 */
	public Map<String, VIDEO_CONF_PARTIES> parties = new HashMap<String, VIDEO_CONF_PARTIES>();

	public class VIDEO_RECT {
		public long handle;
		public int top;
		public int left;
		public int bottom;
		public int right;
	}

	public class VIDEO_CONF_PARTIES {
		String party = "";
		long SSRC;
	}

	public String toXmlString() {
		String ConfXml = "";
		try {
			String partiesXml = "";
			String cnfTag = "";

			cnfTag = MyXmlUtils.getXmlMultiTagValues("Handle", "" + local.handle, "Top", "" + local.top, "Left", "" + local.left, "Bottom", "" + local.bottom, "Right", ""
					+ local.right);
			cnfTag = MyXmlUtils.getXmlTagValue("VIDEO_RECT_Local", cnfTag);
			String remoteXml = MyXmlUtils.getXmlMultiTagValues("Handle", "" + remote.handle, "Top", "" + remote.top, "Left", "" + remote.left, "Bottom", "" + remote.bottom, "Right",
					"" + remote.right);
			remoteXml = MyXmlUtils.getXmlTagValue("VIDEO_RECT_remote", remoteXml);
			// The boolean is written as 1 or 0.
			String confXml = MyXmlUtils.getXmlTagValue("Conference", "" + (Conference ? 1 : 0));

			// A null or empty map contributes no party elements.
			if (parties != null && parties.size() >= 1) {
				Set<String> keyPartiesMap = parties.keySet();
				Iterator<String> itr = keyPartiesMap.iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					partiesXml += getVideoConfParties(key, parties.get(key));
				}
			} else
				partiesXml = "";

			ConfXml = cnfTag + remoteXml + confXml + partiesXml;
			ConfXml = MyXmlUtils.getXmlMultiTagValues("VIDEO_UI_PARAMS", ConfXml);
			Dlog.log(TAG, "toXmlString : " + ConfXml);
		} catch (Exception e) {
			Dlog.log(TAG, "toXmlString Exp:" + e);
		}

		return ConfXml;
	}

	private String getVideoConfParties(String key, VIDEO_CONF_PARTIES value) {
		// A null entry value throws here, which toXmlString catches, so the whole result comes
		// back empty.
		String cnfpctag = MyXmlUtils.getXmlMultiTagValues("Key", key, "Party", value.party, "SSRC", "" + value.SSRC);
		return MyXmlUtils.getXmlMultiTagValues("VIDEO_CONF_PARTIES", cnfpctag);
	}
}
