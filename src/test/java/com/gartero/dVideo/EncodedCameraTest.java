/*
 * Builds a VideoOutgoing over a loopback server socket and a preview layout, stops it right after
 * start, and checks through Robolectric's shadow that the camera's MediaRecorder has been
 * released.
 */
package com.gartero.dVideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.widget.LinearLayout;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class EncodedCameraTest {
	/** A stop within the 750 ms before recording begins: no recording starts later, and the recorder is released. */
	@Test
	public void stopSoonAfterStartLeavesNoRecording() throws Exception {
		// The listening socket's port is what init is given.
		try (ServerSocket engine = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			LinearLayout preview = new LinearLayout(RuntimeEnvironment.getApplication());
			VideoOutgoing out = new VideoOutgoing(RuntimeEnvironment.getApplication(), preview, null);
			out.init(engine.getLocalPort(), 176, 144, 20);
			// mRecorder is private, so reflection reads it from the EncodedCamera that is the
			// preview layout's first child after init.
			Field f = EncodedCamera.class.getDeclaredField("mRecorder");
			f.setAccessible(true);
			MediaRecorder recorder = (MediaRecorder) f.get(preview.getChildAt(0));
			out.start();
			out.stop();
			// Runs the main-looper tasks due within one second, past the 750 ms delay, so a
			// recording start still queued would run now.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		}
	}
}
