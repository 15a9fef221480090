/*
 * Abstract SurfaceView base for outgoing-video sources, which VideoOutgoing picks in init and then
 * drives through start, stop, camera selection and pause; each operation reports a boolean.
 */
package com.gartero.dVideo;

import android.content.Context;
import android.view.SurfaceView;

public abstract class VideoOutgoingCamera  extends SurfaceView {

	public VideoOutgoingCamera(Context context) {
		super(context);
	}

	public abstract boolean init(int VideoHandler, int width, int height, int framerate);
	public abstract boolean start();
	public abstract boolean stop();
	public abstract boolean setLocalVideo(boolean isFrontCamera);
	public abstract boolean setPauseVideo(boolean isPause);
	public abstract boolean changeCamera(boolean isFront);
}
