/*
 * Runs video calls, audio calls with video added, and video conferences between alice and remote
 * parties driven through RemoteParty, with one AppHost per test. Helpers sign alice in with online
 * buddies, tap a contact row, choose menu items and answer the latest alert. Other helpers find
 * the call's camera by reflection once its preview runs, push NV21 frames through it and sample a
 * pixel of an ImageView. The tests compare that pixel before and after frames to tell whether
 * video reaches a display, and read RemoteParty's call and engine info strings to confirm what the
 * app sent.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import com.gartero.dVideo.BitmapCamera;
import com.gartero.host.AppHost;
import com.gartero.stub.RemoteParty;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
	/**
	 * JUnit makes a new instance for each test, so each test starts its own host.
	 */
	private AppHost host = new AppHost(null);

	/** Signs alice in with the given peers as accepted buddies, online. */
	static ContactList signedIn(AppHost host, String... peers) {
		// Every peer is registered with a first name equal to its id, so contact labels equal the
		// ids.
		SignInTest.register("alice");
		for (String p : peers) {
			SignInTest.register(p);
			SignInTest.buddies("alice", p, p);
		}
		SignInTest.signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		// Presence is set only after sign-in, once the sign-in has subscribed the contacts.
		for (String p : peers)
			SignInTest.online(host, p);
		// Waiting again returns the ContactList after the presence updates have been pumped.
		return host.waitFor(ContactList.class);
	}

	/** Taps the contact's row. */
	static void select(ContactList cl, String sipid) {
		ExpandableListAdapter ad = cl.getExpandableListView().getExpandableListAdapter();
		// Checks every child of every group and clicks each row whose REMOTE_SIPID equals sipid,
		// passing a plain View as the row and the child position as its id.
		for (int g = 0; g < ad.getGroupCount(); g++)
			for (int c = 0; c < ad.getChildrenCount(g); c++)
				if (sipid.equals(((Map<?, ?>) ad.getChild(g, c)).get("REMOTE_SIPID")))
					cl.onChildClick(cl.getExpandableListView(), new View(cl), g, c, c);
	}

	/** Chooses an options-menu item (menuRes 0: the menu the activity builds itself). */
	static void menu(Activity a, int menuRes, int itemId) {
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		// With menuRes 0, the activity's onCreateOptionsMenu builds the items, so itemId must be
		// an id it assigns; otherwise the XML menu is inflated.
		if (menuRes == 0)
			a.onCreateOptionsMenu(m);
		else
			a.getMenuInflater().inflate(menuRes, m);
		a.onOptionsItemSelected(m.findItem(itemId));
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void answerAlert(AppHost host, int button) {
		// The first pump lets the alert appear, and the second delivers the result of the click.
		host.pump();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		host.pump();
	}

	/** The camera of the call, once its preview runs (the screen starts it about 2 s after it shows). */
	static Camera camera(AppHost host, ViewGroup preview) throws Exception {
		// mCamera is private in BitmapCamera, so it is read reflectively from the preview's first
		// child.
		java.lang.reflect.Field f = BitmapCamera.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		// Polls every 50 ms for up to 10 s, pumping each time, until the preview holds a camera
		// that ShadowCamera reports as previewing.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			host.pump();
			Camera c = preview.getChildCount() > 0 ? (Camera) f.get(preview.getChildAt(0)) : null;
			if (c != null && shadowOf(c).isPreviewing())
				return c;
		}
		throw new AssertionError("camera preview not started");
	}

	/** Five NV21 preview frames of the given brightness (the camera sends every fifth). */
	static void feed(AppHost host, Camera cam, int y) {
		// A 176 × 144 NV21 frame holds 25,344 luma bytes plus half as many chroma bytes, 38,016 in
		// all.
		byte[] nv21 = new byte[176 * 144 * 3 / 2];
		Arrays.fill(nv21, 0, 176 * 144, (byte) y);
		// Chroma at 128 keeps the frame grey, so only y sets its brightness.
		Arrays.fill(nv21, 176 * 144, nv21.length, (byte) 128);
		for (int i = 0; i < 5; i++)
			shadowOf(cam).invokePreviewCallback(nv21);
		// The pump delivers the resulting frames to the display.
		host.pump();
	}

	static int pixel(ImageView v) {
		// Drawing the current drawable into a blank 176 × 144 bitmap gives 0 at (20, 20) when
		// nothing is shown.
		Bitmap b = Bitmap.createBitmap(176, 144, Bitmap.Config.ARGB_8888);
		if (v.getDrawable() != null)
			v.getDrawable().draw(new Canvas(b));
		return b.getPixel(20, 20);
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void outgoingVideoCallEchoesCameraFramesPausesSendsDtmfAndEnds() throws Exception {
		ContactList cl = signedIn(host, "bobby");
		select(cl, "bobby");
		menu(cl, R.menu.cl_options_menu, R.id.clom_ItemVideoCall);
		VideoCall vc = host.waitFor(VideoCall.class);
		assertTrue(com.gartero.myapputils.AppDeviceInfo.SCREEN_RES_IN_PORT_480x800);
		String id = RemoteParty.lastCallId();
		Camera cam = camera(host, vc.mLlCapturedVideo);
		// Before any frame is sent the incoming display is blank, so the pixel is 0.
		assertEquals(0, pixel(vc.mIvIncomingVideoDisplay));
		feed(host, cam, 200);
		int shown = pixel(vc.mIvIncomingVideoDisplay);
		assertNotEquals(0, shown);
		click(vc, R.id.callIB_pauseVideo);
		feed(host, cam, 60);
		// While video is paused, frames at brightness 60 leave the display as it was after the
		// frames at 200.
		assertEquals(shown, pixel(vc.mIvIncomingVideoDisplay));
		click(vc, R.id.callIB_pauseVideo);
		feed(host, cam, 60);
		// Once video is resumed, the darker frames reach the display and change the pixel.
		assertNotEquals(shown, pixel(vc.mIvIncomingVideoDisplay));
		// Item id 3 of the menu VideoCall builds itself opens the dialog whose dtmf05 button must
		// record dtmf=5 on the call.
		menu(vc, 0, 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.dtmf05).performClick();
		assertTrue(RemoteParty.callInfo(id), RemoteParty.callInfo(id).endsWith("dtmf=5"));
		click(vc, R.id.callIB_end);
		host.waitFor(ContactList.class);
		// Ending the call must release the camera, which engineInfo reports as camera=0.
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("camera=0"));
	}

	@Test
	public void videoIsAddedToAnAudioCallAndDropped() throws Exception {
		ContactList cl = signedIn(host, "bobby");
		select(cl, "bobby");
		menu(cl, R.menu.cl_options_menu, R.id.clom_ItemCall);
		Call call = host.waitFor(Call.class);
		String id = RemoteParty.lastCallId();
		click(call, R.id.callIB_video);
		VideoCall vc = host.waitFor(VideoCall.class);
		camera(host, vc.mLlCapturedVideo);
		click(vc, R.id.callIB_video);
		host.waitFor(Call.class);
		// The regex requires the call to stay an active audio call with video off after the second
		// tap.
		assertTrue(RemoteParty.callInfo(id), RemoteParty.callInfo(id).matches("kind=audio state=active .* video=0 .*"));
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("camera=0"));
	}

	@Test
	public void incomingVideoCallAcceptedShowsVideoUntilThePartyHangsUp() throws Exception {
		signedIn(host, "bobby");
		String id = RemoteParty.peerCall("bobby", true);
		// bobby's video call raises an alert, and its positive button accepts the call.
		answerAlert(host, DialogInterface.BUTTON_POSITIVE);
		VideoCall vc = host.waitFor(VideoCall.class);
		feed(host, camera(host, vc.mLlCapturedVideo), 200);
		assertNotEquals(0, pixel(vc.mIvIncomingVideoDisplay));
		RemoteParty.peerHangup(id);
		host.waitFor(ContactList.class);
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("camera=0"));
	}

	@Test
	public void incomingVideoCallRejectedEndsIt() {
		signedIn(host, "bobby");
		String id = RemoteParty.peerCall("bobby", true);
		answerAlert(host, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.top() instanceof ContactList);
		// Refusing keeps ContactList on top and ends the call on bobby's side.
		assertTrue(RemoteParty.callInfo(id).contains("state=ended"));
	}

	/** alice starts a video conference with bobby and carol; returns its screen. */
	private VideoCall conference() {
		ContactList cl = signedIn(host, "bobby", "carol");
		menu(cl, R.menu.cl_options_menu, R.id.clom_ItemVideoConf);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// checkBoxes collects every CheckBox in the picker dialog, so every listed contact, here
		// bobby and carol, is invited.
		for (CheckBox cb : checkBoxes(pick.getWindow().getDecorView()))
			cb.setChecked(true);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return host.waitFor(VideoCall.class);
	}

	@Test
	public void videoConferenceFillsAndClearsWindowsAndEnds() throws Exception {
		VideoCall vc = conference();
		String id = RemoteParty.lastCallId();
		// Slots 1 and 2 of mTvConfSipid hold the invited parties in order.
		assertEquals("bobby carol", vc.mTvConfSipid[1].getText() + " " + vc.mTvConfSipid[2].getText());
		feed(host, camera(host, vc.mLlCapturedVideo), 200);
		int frame = pixel(vc.mIvIncomingVideoDisplay);
		assertNotEquals(0, frame);
		// Echoed frames fill window 02 for the second party, while window 03 has no party and
		// stays blank.
		assertEquals(frame, pixel(vc.mIvIncomingVideoDisplay02));
		assertEquals(0, pixel(vc.mIvIncomingVideoDisplay03));
		// Two taps on a tile count as a double tap and expand carol's tile, so engineInfo then
		// shows fullView=0 with confView=carol.
		vc.mIvIncomingVideoDisplay02.performClick();
		vc.mIvIncomingVideoDisplay02.performClick();
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("fullView=0 confView=carol "));
		// A second double tap on the same tile returns to fullView=1.
		vc.mIvIncomingVideoDisplay02.performClick();
		vc.mIvIncomingVideoDisplay02.performClick();
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("fullView=1 "));
		assertTrue(RemoteParty.peerLeave(id, "carol"));
		host.pump();
		// A party that left keeps its slot with ** appended, and its window is cleared, so the
		// pixel no longer matches the echoed frame.
		assertEquals("carol**", vc.mTvConfSipid[2].getText().toString());
		assertNotEquals(frame, pixel(vc.mIvIncomingVideoDisplay02));
		click(vc, R.id.callIB_end);
		host.waitFor(ContactList.class);
		assertTrue(RemoteParty.callInfo(id), RemoteParty.callInfo(id).contains("state=ended"));
	}

	@Test
	public void partiesThatJoinAndLeaveBeforeAConferenceIsAcceptedAreShownAsTheyEnd() {
		signedIn(host, "bobby", "carol", "danny");
		// bobby invites alice together with carol and danny, and both of them join and leave
		// before alice answers.
		String id = RemoteParty.peerConference("bobby", new String[] { "carol", "danny" });
		host.pump();
		RemoteParty.peerJoin(id, "carol");
		RemoteParty.peerJoin(id, "danny");
		RemoteParty.peerLeave(id, "carol");
		RemoteParty.peerLeave(id, "danny");
		answerAlert(host, DialogInterface.BUTTON_POSITIVE);
		VideoCall vc = host.waitFor(VideoCall.class);
		// Parties that left before the conference was accepted still show in their slots with **
		// appended.
		assertEquals("bobby carol** danny**", vc.mTvConfSipid[1].getText() + " " + vc.mTvConfSipid[2].getText() + " "
				+ vc.mTvConfSipid[3].getText());
		click(vc, R.id.callIB_end);
		host.waitFor(ContactList.class);
	}

	@Test
	public void doubleTapOnATileAfterATapOnAnotherExpandsIt() {
		VideoCall vc = conference();
		// A single tap on the first tile before the two taps on window 02 must not stop those two
		// taps from counting as a double tap.
		vc.mIvIncomingVideoDisplay.performClick();
		vc.mIvIncomingVideoDisplay02.performClick();
		vc.mIvIncomingVideoDisplay02.performClick();
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("fullView=0 confView=carol "));
	}

	@Test
	public void conferenceInvitationAfterARejectedAddPartyAsks() {
		signedIn(host, "bobby", "carol");
		// bobby's add-party request under key7 is refused first.
		RemoteParty.peerAddParty("bobby", "key7", new String[] { "carol" });
		answerAlert(host, DialogInterface.BUTTON_NEGATIVE);
		String id = RemoteParty.peerConference("carol", new String[] { "bobby" });
		host.pump();
		// The later conference from carol must still raise an alert, and its call must not be
		// active yet.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(RemoteParty.callInfo(id), !RemoteParty.callInfo(id).contains("state=active"));
		// Refusing this second alert as well leaves no call open.
		answerAlert(host, DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void invitationToAnotherConferenceIsAcceptedUntilItEnds() throws Exception {
		signedIn(host, "bobby", "carol");
		RemoteParty.peerAddParty("bobby", "key7", new String[] { "carol" });
		// Accepting bobby's add-party request makes alice join a conference call with bobby as its
		// peer.
		answerAlert(host, DialogInterface.BUTTON_POSITIVE);
		VideoCall vc = host.waitFor(VideoCall.class);
		String id = RemoteParty.lastCallId();
		assertTrue(RemoteParty.callInfo(id), RemoteParty.callInfo(id).startsWith("kind=conference state=active peer=bobby"));
		feed(host, camera(host, vc.mLlCapturedVideo), 200);
		assertNotEquals(0, pixel(vc.mIvIncomingVideoDisplay));
		RemoteParty.peerHangup(id);
		host.waitFor(ContactList.class);
	}

	static java.util.List<CheckBox> checkBoxes(View v) {
		// Collects depth-first: the view itself counts first, then each child subtree in order.
		java.util.List<CheckBox> l = new java.util.ArrayList<>();
		if (v instanceof CheckBox)
			l.add((CheckBox) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				l.addAll(checkBoxes(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	@Test
	public void loudSpeakerItemShowsOnceTheCallIsAnswered() throws Exception {
		ContactList cl = signedIn(host, "bobby");
		// NO_ANSWER leaves the outgoing call unanswered until peerAnswer is called.
		RemoteParty.setAnswer("bobby", RemoteParty.NO_ANSWER);
		select(cl, "bobby");
		menu(cl, R.menu.cl_options_menu, R.id.clom_ItemVideoCall);
		VideoCall vc = host.waitFor(VideoCall.class);
		Menu m = new PopupMenu(vc, vc.getWindow().getDecorView()).getMenu();
		vc.onCreateOptionsMenu(m);
		// Preparing before the answer gives the menu state of an unanswered call.
		vc.onPrepareOptionsMenu(m);
		assertTrue(RemoteParty.peerAnswer(RemoteParty.lastCallId()));
		host.pump();
		// After the answer is pumped, preparing again must make the item at index 2 visible.
		vc.onPrepareOptionsMenu(m);
		assertTrue(m.getItem(2).isVisible());
	}
}
