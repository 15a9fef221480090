/*
 * Robolectric tests of the shared-screen activity. A peer sends a share invitation, the test
 * answers the alert, and then it drives AppShare with touches, options menu items and the keyboard
 * field. Results are checked two ways: against the engine's status text (share, shareX, shareY,
 * zoom, marks, keys, dormant), and against pixels read back by drawing the view's drawable onto a
 * fresh bitmap. id keeps the last invitation's call id for hangups and state checks.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupMenu;
import com.gartero.MasDef;
import com.gartero.host.AppHost;
import com.gartero.stub.RemoteParty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppShareTest {
	private AppHost host = new AppHost(null);
	private String id;

	/** bobby invites signed-in alice to its screen; answered with the given alert button. */
	private void invite(int mode, boolean voice, int button) {
		// The user is signed in before the invitation is sent, and the alert is answered only
		// after the invitation has arrived.
		VideoCallTest.signedIn(host, "bobby");
		id = RemoteParty.peerAppShare("bobby", mode, voice);
		VideoCallTest.answerAlert(host, button);
	}

	static int pixel(AppShare as, int x, int y) {
		// A fresh 320 by 470 bitmap starts as all 0, so any pixel the drawable leaves unpainted
		// reads 0. The check at x 316 in acceptedInviteShowsTheRemoteScreen relies on that.
		Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		// With no drawable set yet, every pixel reads 0.
		if (as.mVideoDisplayArea.getDrawable() != null)
			as.mVideoDisplayArea.getDrawable().draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	static void touch(AppShare as, int x, int y, int dx, int dy) {
		// A down event, then an up event moved by (dx, dy), makes a swipe. When dx and dy are both
		// 0 it is a tap at (x, y).
		as.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		as.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	static void assertEngine(String part) {
		// The engine text doubles as the failure message, so a failed check shows everything the
		// engine reported.
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains(part));
	}

	@Test
	public void inviteWhileAppShareIsOffIsEndedWithoutAnAlert() {
		VideoCallTest.signedIn(host, "bobby");
		boolean was = MasDef.APP_SHARE_VIEW;
		// The flag is static, so finally restores it; otherwise later tests would see sharing
		// switched off.
		MasDef.APP_SHARE_VIEW = false;
		try {
			id = RemoteParty.peerAppShare("bobby", RemoteParty.VIEW_MODE, false);
			host.pump();
			assertTrue(RemoteParty.callInfo(id), RemoteParty.callInfo(id).contains("state=ended"));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Passes whether no alert was ever made or the latest alert is not showing.
			assertTrue(d == null || !d.isShowing());
		} finally {
			MasDef.APP_SHARE_VIEW = was;
		}
	}

	@Test
	public void acceptedInviteShowsTheRemoteScreen() {
		invite(RemoteParty.VIEW_MODE, false, DialogInterface.BUTTON_POSITIVE);
		AppShare as = host.waitFor(AppShare.class);
		assertEngine("share=1 shareX=0 shareY=0 zoom=100 ");
		assertEquals(0xff000060, pixel(as, 1, 1));
		assertEquals(0xffffffff, pixel(as, 64, 10));
		assertEquals("drawn within the screen size less 5", 0, pixel(as, 316, 1));
	}

	@Test
	public void swipesPanEightWaysAndMenuZoomsUntilTheEdge() {
		invite(RemoteParty.VIEW_MODE, false, DialogInterface.BUTTON_POSITIVE);
		AppShare as = host.waitFor(AppShare.class);
		// Swiping down while shareY is 0 would pan past the top edge, so the app only shows a
		// toast.
		touch(as, 160, 200, 0, 100);
		assertEquals("Reach end", ShadowToast.getTextOfLatestToast());
		int[][] swipes = { { -100, 0 }, { 0, -100 }, { -100, -100 }, { -100, 100 }, { 100, -100 }, { 100, 0 }, { 100, 100 } };
		// Each swipe moves the pan one 20-pixel step against the finger: a left swipe (dx -100)
		// raises shareX by 20, and an upward swipe raises shareY. For example, from (40, 40) the
		// swipe (-100, 100) gives (60, 20).
		String[] seen = { "20 0", "20 20", "40 40", "60 20", "40 40", "20 40", "0 20" };
		for (int i = 0; i < swipes.length; i++) {
			touch(as, 160, 200, swipes[i][0], swipes[i][1]);
			host.pump();
			assertEngine("shareX=" + seen[i].replace(" ", " shareY=") + " ");
		}
		int before = pixel(as, 10, 10);
		// With this item chosen the step is 50. One upward swipe takes shareY from 20 to 70.
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemPf_3);
		touch(as, 160, 200, 0, -100);
		host.pump();
		assertEngine("shareX=0 shareY=70 ");
		// Panning must change the part of the frame shown at (10, 10).
		assertNotEquals(before, pixel(as, 10, 10));
		// With this item chosen, each zoom-in adds 50, so 100 becomes 150 and six steps reach 400.
		// A seventh step only shows a toast.
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemZf_3);
		for (int z = 150; z <= 400; z += 50) {
			VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemZoomIn);
			assertEngine("zoom=" + z + " ");
		}
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemZoomIn);
		assertEquals("Reach max zoom-In", ShadowToast.getTextOfLatestToast());
		// Six zoom-outs, from 350 down to 100, bring the zoom back from 400 to 100.
		for (int z = 350; z >= 100; z -= 50)
			VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemZoomOut);
		assertEngine("zoom=100 ");
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemZoomOut);
		assertEquals("Reach max zoom-Out", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void controlModeSendsTouchesAndKeysUntilThePartyEndsIt() {
		invite(RemoteParty.CONTROL_MODE, false, DialogInterface.BUTTON_POSITIVE);
		AppShare as = host.waitFor(AppShare.class);
		// A control-mode tap at (100, 90) sends one mark to the engine, and it comes back as a red
		// pixel at that same point of the frame.
		touch(as, 100, 90, 0, 0);
		host.pump();
		assertEngine("marks=1 ");
		assertEquals(0xffff0000, pixel(as, 100, 90));
		int before = pixel(as, 22, 25);
		((EditText) as.findViewById(R.id.as_keyboard)).setText("k");
		host.pump();
		assertEngine("keys=1 ");
		assertNotEquals(before, pixel(as, 22, 25));
		// The party's hangup takes the app back to the contact list, and the engine's share flag
		// drops to 0.
		RemoteParty.peerHangup(id);
		host.waitFor(ContactList.class);
		assertEngine("share=0 ");
	}

	@Test
	public void controlModeTapMarksTheRemoteScreenUnderTheFinger() {
		invite(RemoteParty.CONTROL_MODE, false, DialogInterface.BUTTON_POSITIVE);
		AppShare as = host.waitFor(AppShare.class);
		int[] picture = new int[2];
		// Touches arrive in window coordinates, while pixel() reads drawable coordinates.
		// Subtracting the view's position in the window finds the point under the finger.
		as.mVideoDisplayArea.getLocationInWindow(picture);
		touch(as, 120, 160, 0, 0);
		host.pump();
		assertEquals(0xffff0000, pixel(as, 120 - picture[0], 160 - picture[1]));
	}

	@Test
	public void panStepLastsForTheShareAndStartsAt20WithTheNext() {
		invite(RemoteParty.VIEW_MODE, false, DialogInterface.BUTTON_POSITIVE);
		AppShare as = host.waitFor(AppShare.class);
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemPf_3);
		// The test goes to the contact list and taps the first row to come back. The 50-pixel step
		// must survive this round trip.
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemContactback);
		ContactList cl = host.waitFor(ContactList.class);
		cl.onChildClick(cl.getExpandableListView(), new android.view.View(cl), 0, 0, 0);
		as = host.waitFor(AppShare.class);
		touch(as, 160, 200, -100, 0);
		host.pump();
		// From shareX 0, one left swipe at the 50-pixel step gives 50.
		assertEngine("shareX=50 ");
		assertEquals("Pan - 50px", ShadowToast.getTextOfLatestToast());
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemEnd);
		host.waitFor(ContactList.class);
		// A new invitation after End starts over with the 20-pixel step.
		RemoteParty.peerAppShare("bobby", RemoteParty.VIEW_MODE, false);
		VideoCallTest.answerAlert(host, DialogInterface.BUTTON_POSITIVE);
		touch(host.waitFor(AppShare.class), 160, 200, -100, 0);
		assertEquals("Pan - 20px", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voiceMutesAndTheViewSleepsInTheBackgroundUntilEnded() {
		invite(RemoteParty.VIEW_MODE, true, DialogInterface.BUTTON_POSITIVE);
		AppShare as = host.waitFor(AppShare.class);
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemMute);
		assertTrue(RemoteParty.callInfo(id), RemoteParty.callInfo(id).contains("muted=1"));
		// A menu is built and run through onCreateOptionsMenu and onPrepareOptionsMenu by hand, so
		// the mute item's title reflects the current muted state.
		Menu m = new PopupMenu(as, as.mVideoDisplayArea).getMenu();
		as.onCreateOptionsMenu(m);
		as.onPrepareOptionsMenu(m);
		assertEquals("Un-Mute", m.findItem(R.id.asom_ItemMute).getTitle());
		as.onOptionsItemSelected(m.findItem(R.id.asom_ItemMute));
		assertTrue(RemoteParty.callInfo(id), RemoteParty.callInfo(id).contains("muted=0"));
		// Leaving for the contact list puts the engine view to sleep. Coming back wakes it, and
		// after a pump the frame is drawn again.
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemContactback);
		ContactList cl = host.waitFor(ContactList.class);
		assertEngine("dormant=1");
		cl.onChildClick(cl.getExpandableListView(), new android.view.View(cl), 0, 0, 0);
		as = host.waitFor(AppShare.class);
		host.pump();
		assertEngine("dormant=0");
		assertEquals(0xff000060, pixel(as, 1, 1));
		VideoCallTest.menu(as, R.menu.as_options_menu, R.id.asom_ItemEnd);
		host.waitFor(ContactList.class);
		assertEngine("share=0 ");
	}

	@Test
	public void rejectedInviteEndsTheShare() {
		// Answering with the negative button ends the invitation's call and the share.
		invite(RemoteParty.VIEW_MODE, false, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.top() instanceof ContactList);
		assertTrue(RemoteParty.callInfo(id), RemoteParty.callInfo(id).contains("state=ended"));
		assertEngine("share=0 ");
	}

	@Test
	public void aKeyIsSentOnceAfterTheScreenStopsAndStartsAgain() {
		invite(RemoteParty.CONTROL_MODE, false, DialogInterface.BUTTON_POSITIVE);
		AppShare as = host.waitFor(AppShare.class);
		// After stop, restart and start, which is the order Android uses when an activity returns
		// from the background, one typed character must still reach the engine as exactly one key.
		Instrumentation in = new Instrumentation();
		in.callActivityOnStop(as);
		in.callActivityOnRestart(as);
		in.callActivityOnStart(as);
		((EditText) as.findViewById(R.id.as_keyboard)).setText("k");
		host.pump();
		assertEngine("keys=1 ");
	}
}
