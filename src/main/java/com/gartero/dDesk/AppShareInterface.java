/*
 * Declares JNI methods, implemented in native code, for screen size, pan, zoom and input events;
 * calling one before its library is loaded throws UnsatisfiedLinkError.
 */
package com.gartero.dDesk;

public class AppShareInterface {
	public native void  SetScreenSize(int height, int width);
	public native void  SetDormant(boolean ShowDormant);
	public native boolean Pan(int nPan);
	public native boolean Zoom(boolean bZoomIn);
	public native void  SetPanZoomFactor(int nPan, int nZoom);
	public native boolean SendPointerEvent(int nType, int nXPos, int nYPos);
	public native boolean SendKeyEvent(int nKeyCode, boolean bShiftDown);
}
