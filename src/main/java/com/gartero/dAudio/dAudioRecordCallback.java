package com.gartero.dAudio;

/**
 * Implemented in native code. It takes one recorded frame of length bytes.
 */
public class dAudioRecordCallback {
    public static native void recordCallback(byte[] audioData, int length);
}
