/*
 * JNI hook that dAudioPlayer calls before each write, passing its buffer and the buffer length in
 * bytes.
 */
package com.gartero.dAudio;

public class dAudioPlayCallBack {
    public static native void playCallback(byte[] playData, int length);
}
