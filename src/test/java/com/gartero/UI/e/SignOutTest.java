/*
 * Signs out and exits through the contact list's options menu and the Login exit button. It checks
 * the app through AppHost and the other side through RemoteParty and WebServiceStandIn. After
 * signing out, the first test signs in again to show the session can restart.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.PopupMenu;
import com.gartero.host.AppHost;
import com.gartero.stub.RemoteParty;
import com.gartero.stub.WebServiceStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
	/** Picks an item of the contact list's options menu. */
	static void menu(ContactList cl, int id) {
		// The PopupMenu only supplies an empty menu; the activity's own inflater fills it, and
		// onOptionsItemSelected is called directly.
		PopupMenu pm = new PopupMenu(cl, cl.getWindow().getDecorView());
		cl.getMenuInflater().inflate(R.menu.cl_options_menu, pm.getMenu());
		MenuItem item = pm.getMenu().findItem(id);
		cl.onOptionsItemSelected(item);
	}

	/** True once bobby's contact list shows alice with no session. */
	private static boolean bobbySeesAliceSignedOut() {
		// A login reply for bobby that contains an empty IP element counts as alice having no
		// session.
		return WebServiceStandIn.call("login", "login", "bobby", "pwd", "secret1").contains("<IP></IP>");
	}

	@Test
	public void signOutEndsTheCallAndReturnsToLoginAndSignInWorksAgain() throws Exception {
		AppHost host = new AppHost(null);
		InstantMessageTest.signInWithBuddy(host);
		assertFalse(bobbySeesAliceSignedOut());
		// bobby calls alice, the pump brings up the incoming alert, and its positive button
		// accepts the call.
		String call = RemoteParty.peerCall("bobby", false);
		host.pump();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Back from the Call screen leads to the ContactList, where logout is then chosen.
		host.waitFor(Call.class).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu(host.waitFor(ContactList.class), R.id.clom_ItemLogout);
		assertTrue(RemoteParty.callInfo(call), RemoteParty.callInfo(call).contains("state=ended"));
		assertTrue(RemoteParty.engineInfo().startsWith("loggedIn=0"));
		host.waitFor(Login.class);
		// The web service may lag behind the app, so this polls for up to 100 × 50 ms = 5 s before
		// asserting.
		for (int i = 0; i < 100 && !bobbySeesAliceSignedOut(); i++)
			Thread.sleep(50);
		assertTrue(bobbySeesAliceSignedOut());
		SignInTest.signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
	}

	@Test
	public void exitFromLoginAndFromContactListShutsTheAppDown() {
		AppHost host = new AppHost(null);
		host.waitFor(Login.class).findViewById(R.id.loginIB_exit).performClick();
		host.pump();
		// Exit from Login destroys the main activity.
		assertTrue(host.main().isDestroyed());
		host = host.restart();
		SignInTest.register("alice");
		SignInTest.signIn(host, "alice", "secret1");
		menu(host.waitFor(ContactList.class), R.id.clom_ItemExit);
		host.pump();
		assertTrue(host.main().isDestroyed());
		// Exit from the contact list also kills the process, as ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
