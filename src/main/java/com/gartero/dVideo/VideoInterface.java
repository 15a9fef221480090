/*
 * Declares native entry points through which Java hands native code an incoming-frame bitmap,
 * captured frames and conference view settings.
 */
package com.gartero.dVideo;

import android.graphics.Bitmap;

public class VideoInterface {
	public native void setIncomingVideoBitmap(Bitmap bitmap, String party, boolean callAccepted);

	public native void sendCapturedFrame(byte[] data, int dataLength, boolean flipImage);

	public native void setFullConfView(int mSelectedVideoNum);

	public native void setConferenceView(String _grid9WindowMaps);
}
