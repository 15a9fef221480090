/*
 * Audio format constants. FRAME_SIZE is 8000 × 2 / 50 = 320 bytes, which is 20 ms of 16-bit mono
 * PCM at 8000 Hz.
 */
package com.gartero.dAudio;

public class dAudioConstants {

	public static final int SAMPLE_RATE = 8000;
    public static final int FRAME_SIZE = SAMPLE_RATE * 2 / 50;
    public static final int FRAME_COUNT = 40;
    public static final int DEFAULT_BUFFER_SIZE = 4096;
    public static int FRAME_SIZE_ROUNDUP = 5;
}
