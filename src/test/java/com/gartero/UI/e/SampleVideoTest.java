/*
 * Covers the sample video recorded at first sign-in and the configuration bytes taken from such a
 * file. A signed-in host shows the sample dialog, a hand-built byte file exercises
 * FindConfigBytes, and VideoCall.mConfigBytes is saved through the main activity and read back
 * after a restart.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import com.gartero.host.AppHost;
import com.gartero.myapputils.FindConfigBytes;
import com.gartero.myapputils.RecordSampleVideo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SampleVideoTest {
	@Test
	public void firstSignInRecordsASampleVideoAndKeepsTheContactList() throws Exception {
		AppHost host = new AppHost(null);
		VideoCallTest.signedIn(host, "bobby");
		// The sample dialog is the latest dialog shown once sign-in reaches the contact list.
		Dialog sample = ShadowDialog.getLatestDialog();
		assertTrue(sample.isShowing());
		// Idling 200 ms lets the dialog place its RecordSampleVideo inside svvLlPreview, and the
		// 2500 ms that follow let the recording run to its end.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		RecordSampleVideo rsv = (RecordSampleVideo) ((ViewGroup) sample.findViewById(R.id.svvLlPreview)).getChildAt(0);
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		java.lang.reflect.Field f = RecordSampleVideo.class.getDeclaredField("mRecorder");
		f.setAccessible(true);
		// A null recorder is required once the recording has run its course.
		assertNull("recorder not started and stopped", f.get(rsv));
		assertFalse(sample.isShowing());
		host.pump();
		assertTrue(host.top() instanceof ContactList);
		assertEquals(1, host.main().mContactList.size());
	}

	@Test
	public void findConfigBytesReadsTheBytesBetweenItsMarkers() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[102]); // the header marker spans the second and third 52-byte reads
		b.write("esds".getBytes());
		// The assertion expects the hex of the last ten of these fourteen bytes, from the 00 00 01
		// B0 run up to the stts marker; the first four bytes are skipped.
		b.write(new byte[] { 3, 0x19, 0, 0, 0, 0, 1, (byte) 0xB0, 1, 0, 0, 1, (byte) 0xB5, (byte) 0x89 });
		b.write("stts".getBytes());
		b.write(new byte[150]);
		File file = File.createTempFile("sample", ".3gp");
		Files.write(file.toPath(), b.toByteArray());
		assertEquals("000001B001000001B589", new FindConfigBytes().findConfigBytes(file.getPath()));
	}

	@Test
	public void configBytesSavedAtOneStartAreReadAtTheNext() {
		AppHost host = new AppHost(null);
		// 256 hex characters, the most findConfigBytes keeps
		String bytes = "000001B0" + "0123456789ABCDEF".repeat(15) + "01234567";
		// mConfigBytes is static, so it is set before updateUserSetting saves it and compared
		// after restart reloads it.
		VideoCall.mConfigBytes = bytes;
		assertTrue(host.main().updateUserSetting());
		host.restart();
		assertEquals(bytes, VideoCall.mConfigBytes);
	}
}
