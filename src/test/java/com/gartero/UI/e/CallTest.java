/*
 * Robolectric tests of voice calls: outgoing and incoming calls, the in-call buttons, mobile phone
 * calls that interrupt, PSTN dialing and DTMF. boot() hooks shadows in three places. Every media
 * player created is recorded, so a sound can be found by its raw resource offset. The microphone
 * yields bytes of 7 at a paced rate. The last byte of each buffer written to a speaker track goes
 * into mHeard. A remote party drives the other end, and the engine's call info text is checked for
 * state, muted, held, music and dtmf. hangUp ends any call left up, because call state is static.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import com.gartero.host.AppHost;
import com.gartero.stub.RemoteParty;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * Shadows of every media player created since boot, in creation order; sound() searches this
	 * list.
	 */
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();
	/** Bytes the call's player has played, as the engine handed them back. */
	private final List<Byte> mHeard = new ArrayList<Byte>();

	private AppHost mHost;

	/** The call's state lives in statics, as in one process: a call left up is hung up by the party. */
	@After
	public void hangUp() {
		// A hangup is sent only when a call id is set, so a test that never got a call skips it.
		if (mHost != null && mHost.main().mCallObj.CallId.length() > 0) {
			RemoteParty.peerHangup(mHost.main().mCallObj.CallId);
			mHost.pump();
		}
	}

	/** Boots the app with sounds, microphone (every sample 7) and speaker observed. */
	private AppHost boot() {
		AppHost host = mHost = new AppHost(null);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
		// Each raw resource's file descriptor becomes the data source "raw@" plus its start
		// offset. sound() builds the same key, which tells the sounds apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				// Every sample byte is 7, the value heard() later waits for on the speaker side.
				Arrays.fill(buf, off, off + size, (byte) 7);
				try {
					// Reads are paced at 16 bytes per millisecond, so a 320-byte read takes 20 ms.
					// An interrupt makes the read return no data.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		// Only the last byte of each buffer is kept, which is enough to see the microphone's 7s
		// come back. Both this listener and heard() lock mHeard because they may run on different
		// threads.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (mHeard) {
				mHeard.add(data[data.length - 1]);
			}
		});
		return host;
	}

	/** The player of the app's raw sound, or null if none was started. */
	private ShadowMediaPlayer sound(AppHost host, int rawId) {
		// The resource's start offset is the same number the data source transform put into the
		// key.
		long offset = host.main().getResources().openRawResourceFd(rawId).getStartOffset();
		for (ShadowMediaPlayer p : mPlayers)
			if (p.getDataSource().equals(DataSource.toDataSource("raw@" + offset)))
				return p;
		return null;
	}

	private static String text(Call call, int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}

	private boolean heard(byte b) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about 2 seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			synchronized (mHeard) {
				if (mHeard.contains(b))
					return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static boolean speaker(AppHost host) {
		return ((AudioManager) host.main().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
	}

	@Test
	public void outgoingCallRingsThenRunsWithTimerAndAudio() throws Exception {
		AppHost host = boot();
		ContactList cl = InstantMessageTest.signInWithBuddy(host);
		// NO_ANSWER keeps the outgoing call ringing, so the Calling label, the ringing sound and
		// the speakerphone can be checked before the answer.
		RemoteParty.setAnswer("bobby", RemoteParty.NO_ANSWER);
		InstantMessageTest.menuOnBobby(cl, R.id.clom_ItemCall);
		Call call = host.waitFor(Call.class);
		assertEquals("Calling ..", text(call, R.id.callTV_label1));
		assertEquals("Bob ", text(call, R.id.callTV_remoteSipid));
		assertEquals(ShadowMediaPlayer.State.STARTED, sound(host, R.raw.ringing).getState());
		// The speakerphone is on while the call rings and switches off once the party answers.
		assertTrue(speaker(host));

		assertTrue(RemoteParty.peerAnswer(RemoteParty.lastCallId()));
		host.pump();
		assertEquals("In Call With:", text(call, R.id.callTV_label1));
		assertEquals(ShadowMediaPlayer.State.END, sound(host, R.raw.ringing).getState());
		assertFalse(speaker(host));
		assertEquals(View.VISIBLE, call.findViewById(R.id.callTV_duration).getVisibility());
		// Polls up to 60 times at 50 ms, about 3 seconds, while the timer is empty or still shows
		// 00:00:00. The pattern "|00:00:00" matches either.
		for (int i = 0; i < 60 && text(call, R.id.callTV_duration).matches("|00:00:00"); i++) {
			Thread.sleep(50);
			host.pump();
		}
		assertTrue(text(call, R.id.callTV_duration).matches("00:00:0[1-9]"));
		// The microphone's bytes must reach the speaker through the call.
		assertTrue(heard((byte) 7));
	}

	/** Signs in and calls bobby, who answers; returns the Call screen. */
	private Call activeCall(AppHost host) {
		InstantMessageTest.menuOnBobby(InstantMessageTest.signInWithBuddy(host), R.id.clom_ItemCall);
		Call call = host.waitFor(Call.class);
		// The extra pump gives the party's answer a chance to reach the Call screen before the
		// test presses buttons.
		host.pump();
		return call;
	}

	private static String engineCall() {
		return RemoteParty.callInfo(RemoteParty.lastCallId());
	}

	@Test
	public void muteHoldMusicAndEndDuringCall() throws Exception {
		AppHost host = boot();
		Call call = activeCall(host);
		call.findViewById(R.id.callIB_mute).performClick();
		assertTrue(engineCall(), engineCall().contains("muted=1"));
		call.findViewById(R.id.callIB_mute).performClick();
		assertTrue(engineCall(), engineCall().contains("muted=0"));

		call.findViewById(R.id.callIB_hold).performClick();
		host.pump();
		assertTrue(engineCall(), engineCall().contains("held=1"));
		// While the call is held, the mute button is INVISIBLE, so it keeps its place in the
		// layout. It is VISIBLE again after resume.
		assertEquals(View.INVISIBLE, call.findViewById(R.id.callIB_mute).getVisibility());
		call.findViewById(R.id.callIB_hold).performClick();
		host.pump();
		assertTrue(engineCall(), engineCall().contains("held=0"));
		assertEquals(View.VISIBLE, call.findViewById(R.id.callIB_mute).getVisibility());

		call.findViewById(R.id.callIB_music).performClick();
		assertTrue(engineCall(), engineCall().contains("music=1"));
		// Starting hold music must leave a non-empty musiconhold.wav under Tones in the app's
		// files directory.
		assertTrue(new File(host.main().getFilesDir(), "Tones/musiconhold.wav").length() > 0);

		call.findViewById(R.id.callIB_end).performClick();
		host.waitFor(ContactList.class);
		assertTrue(engineCall(), engineCall().contains("state=ended"));
		assertFalse(host.main().isCallActiveState());
	}

	@Test
	public void partyHangingUpEndsCall() {
		AppHost host = boot();
		activeCall(host);
		RemoteParty.peerHangup(RemoteParty.lastCallId());
		host.waitFor(ContactList.class);
		assertFalse(host.main().isCallActiveState());
	}

	private static AlertDialog incomingAlert(AppHost host) {
		// The pump comes first so the incoming call can raise its alert before the latest alert is
		// fetched and required to be showing.
		host.pump();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		return alert;
	}

	@Test
	public void incomingCallAcceptedOpensActiveCall() {
		AppHost host = boot();
		InstantMessageTest.signInWithBuddy(host);
		RemoteParty.peerCall("bobby", false);
		AlertDialog alert = incomingAlert(host);
		assertEquals(ShadowMediaPlayer.State.STARTED, sound(host, R.raw.ringing).getState());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Call call = host.waitFor(Call.class);
		assertEquals("In Call With", text(call, R.id.callTV_label1));
		assertTrue(engineCall(), engineCall().contains("state=active"));

		// A second call while this one is up is refused.
		String first = RemoteParty.lastCallId(), second = RemoteParty.peerCall("bobby", false);
		host.pump();
		assertTrue(RemoteParty.callInfo(second).contains("state=ended"));
		assertTrue(RemoteParty.callInfo(first).contains("state=active"));
	}

	@Test
	public void incomingCallRejected() {
		AppHost host = boot();
		InstantMessageTest.signInWithBuddy(host);
		String id = RemoteParty.peerCall("bobby", false);
		incomingAlert(host).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.pump();
		assertTrue(RemoteParty.callInfo(id).contains("state=ended"));
		assertTrue(host.top() instanceof ContactList);
	}

	@Test
	public void gsmCallHoldsAppCallUntilItEnds() {
		AppHost host = boot();
		activeCall(host);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.main().getSystemService(Context.TELEPHONY_SERVICE));
		// A ringing phone call puts the app's call on hold, and going back to idle resumes it.
		// Both the engine's held flag and CallController's hold state must follow.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		host.pump();
		assertTrue(engineCall(), engineCall().contains("held=1"));
		assertTrue(CallController.getHoldState());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		host.pump();
		// The trailing space limits the match to a held value of exactly 0.
		assertTrue(engineCall(), engineCall().contains("held=0 "));
		assertFalse(CallController.getHoldState());
	}

	@Test
	public void gsmCallLeavesACallTheUserHeldOnHold() {
		AppHost host = boot();
		// Here the user held the call before the phone rang, so the phone call ending must leave
		// it held.
		activeCall(host).findViewById(R.id.callIB_hold).performClick();
		host.pump();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.main().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		host.pump();
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		host.pump();
		assertTrue(engineCall(), engineCall().contains("held=1"));
		assertTrue(CallController.getHoldState());
	}

	/** Each call opens its own microphone and speaker; the next call's open releases the last call's. */
	@Test
	public void nextCallReleasesTheLastCallsMicrophoneAndSpeaker() throws Exception {
		AppHost host = boot();
		List<AudioRecord> mics = new CopyOnWriteArrayList<AudioRecord>();
		List<AudioTrack> speakers = new CopyOnWriteArrayList<AudioTrack>();
		// Each AudioRecord is recorded once, the first time it asks for a source.
		ShadowAudioRecord.setSourceProvider(record -> {
			if (!mics.contains(record))
				mics.add(record);
			return AppHost.REAL_TIME_MIC;
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			if (!speakers.contains(track))
				speakers.add(track);
		});
		Call call = activeCall(host);
		// Waits up to about 2 seconds for the first call's microphone and speaker to appear.
		for (int i = 0; i < 100 && (mics.isEmpty() || speakers.isEmpty()); i++)
			Thread.sleep(20);
		call.findViewById(R.id.callIB_end).performClick();
		InstantMessageTest.menuOnBobby(host.waitFor(ContactList.class), R.id.clom_ItemCall);
		host.waitFor(Call.class);
		host.pump();
		// Waits until the second call has its own microphone and speaker.
		for (int i = 0; i < 100 && (mics.size() < 2 || speakers.size() < 2); i++)
			Thread.sleep(20);
		// STATE_UNINITIALIZED is what an AudioRecord or AudioTrack reports after release, so the
		// first call's devices must have been released.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, mics.get(0).getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, speakers.get(0).getState());
	}

	/** An IM and a call arrive together: the call's alert is the one shown, and accepting it takes the call. */
	@Test
	public void callArrivingWithAnImIsTheAlertShownAndAnswered() {
		AppHost host = boot();
		InstantMessageTest.signInWithBuddy(host);
		// The message arrives before the call, so the check shows that the call's alert is the
		// latest one shown and not the message's.
		RemoteParty.peerIM("bobby", "are you there?");
		RemoteParty.peerCall("bobby", false);
		AlertDialog alert = incomingAlert(host);
		String message = String.valueOf(shadowOf(alert).getMessage());
		assertTrue(message, message.startsWith("Incoming Call From:"));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(Call.class);
		assertTrue(engineCall(), engineCall().contains("state=active"));
	}

	/**
	 * Opens the PSTN dialog from the contact list's options menu, types the number, checks the
	 * radio button for the call kind and presses OK. The menu is built in a PopupMenu, so
	 * onCreateOptionsMenu and onOptionsItemSelected can be called directly.
	 */
	private static void pstnDialog(AppHost host, String number, int kind) {
		ContactList cl = InstantMessageTest.signInWithBuddy(host);
		PopupMenu pm = new PopupMenu(cl, cl.getExpandableListView());
		cl.onCreateOptionsMenu(pm.getMenu());
		MenuItem item = pm.getMenu().findItem(R.id.clom_ItemPstnCall);
		assertTrue(item.isVisible());
		cl.onOptionsItemSelected(item);
		host.pump();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.pcEtNumber)).setText(number);
		((RadioButton) d.findViewById(kind)).setChecked(true);
		d.findViewById(R.id.pcBtnOK).performClick();
		host.pump();
	}

	@Test
	public void pstnCallFromMenu() {
		AppHost host = boot();
		pstnDialog(host, "5551234", R.id.pcRb_AudioCall);
		// The engine info must carry a pstn entry for the signed-in user.
		assertTrue(RemoteParty.engineInfo().contains("pstn=alice "));
		Call call = host.waitFor(Call.class);
		assertEquals("PSTN Audio call : 5551234", text(call, R.id.callTV_remoteSipid));
		assertTrue(engineCall(), engineCall().contains("peer=5551234"));
	}

	@Test
	public void pstnCallWithEmptyNumberIsRefused() {
		AppHost host = boot();
		// A number of a single space is refused: no call reaches the engine, so the last call id
		// has no info, and the contact list stays on top.
		pstnDialog(host, " ", R.id.pcRb_AudioCall);
		assertNull(engineCall());
		assertTrue(host.top() instanceof ContactList);
	}

	@Test
	public void dtmfDigitsInPstnVideoCall() {
		AppHost host = boot();
		pstnDialog(host, "5551234", R.id.pcRb_VideoCall);
		VideoCall call = host.waitFor(VideoCall.class);
		host.pump();
		PopupMenu pm = new PopupMenu(call, call.getWindow().getDecorView());
		call.onCreateOptionsMenu(pm.getMenu());
		call.onPrepareOptionsMenu(pm.getMenu());
		// The DTMF item is taken by position, as the fourth item of the video call menu.
		MenuItem dtmf = pm.getMenu().getItem(3);
		assertTrue(dtmf.isVisible());
		call.onOptionsItemSelected(dtmf);
		Dialog pad = ShadowDialog.getLatestDialog();
		// Pressing 1 and then hash must send the digits "1#" in that order.
		pad.findViewById(R.id.dtmf01).performClick();
		pad.findViewById(R.id.dtmfHash).performClick();
		assertTrue(engineCall(), engineCall().contains("dtmf=1#"));
	}
}
