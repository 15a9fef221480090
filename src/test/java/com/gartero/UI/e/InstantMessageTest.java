/*
 * Tests the chat screen with alice signed in and bobby reported online through the RemoteParty
 * stub. signInWithBuddy prepares the accounts and presence. menuOnBobby picks bobby's row and
 * fires an options-menu item. chatPage polls the WebView, whose content arrives as
 * javascript:appendIM URLs. The tests cover sending with an emoticon, receiving a reply, the alert
 * and tone for messages that arrive while no chat is open, one tone at a time, escaping of
 * received text, page updates that wait for the main looper, and a sender outside the contact
 * list.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import com.gartero.host.AppHost;
import com.gartero.stub.RemoteParty;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InstantMessageTest {
	/** Makes alice and bobby buddies, signs in as alice and brings bobby online; returns the contact list. */
	static ContactList signInWithBuddy(AppHost host) {
		SignInTest.register("alice");
		SignInTest.register("bobby");
		// Makes bobby alice's buddy, shown as "Bob".
		SignInTest.buddies("alice", "bobby", "Bob");
		SignInTest.signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		// Bobby comes online only after alice has signed in, so the contact list receives the
		// presence change.
		SignInTest.online(host, "bobby");
		return host.waitFor(ContactList.class);
	}

	/** Clicks bobby's row in the contact list and picks the options-menu item. */
	static void menuOnBobby(ContactList cl, int itemId) {
		ExpandableListAdapter a = cl.getExpandableListAdapter();
		ExpandableListView lv = cl.getExpandableListView();
		// Scans every group; each child is a Map whose REMOTE_SIPID entry holds the contact's ID,
		// and bobby's row is clicked before the menu item fires, as a user would do.
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if ("bobby".equals(((Map<?, ?>) a.getChild(g, c)).get("REMOTE_SIPID")))
					cl.onChildClick(lv, a.getChildView(g, c, false, null, lv), g, c, c);
		// The PopupMenu only supplies a Menu to inflate cl_options_menu into, so
		// onOptionsItemSelected receives a real MenuItem with the wanted id.
		PopupMenu pm = new PopupMenu(cl, lv);
		cl.getMenuInflater().inflate(R.menu.cl_options_menu, pm.getMenu());
		cl.onOptionsItemSelected(pm.getMenu().findItem(itemId));
	}

	/** The chat page once it shows text (the page is filled from a worker thread). */
	static String chatPage(AppHost host, String text) throws InterruptedException {
		String url = "";
		// Up to 100 rounds of 50 ms sleep plus a pump, about 5 seconds; if the text never shows,
		// the last URL is still returned so the caller's assertion message shows it, and
		// String.valueOf turns a missing URL into "null".
		for (int i = 0; i < 100 && !url.contains(text); i++) {
			Thread.sleep(50);
			host.pump();
			url = String.valueOf(shadowOf(host.waitFor(InstantMessage.class).mWebView).getLastLoadedUrl());
		}
		return url;
	}

	private static InstantMessage openChat(AppHost host) {
		menuOnBobby(signInWithBuddy(host), R.id.clom_ItemIM);
		return host.waitFor(InstantMessage.class);
	}

	@Test
	public void sendAndReceiveInOpenChat() throws Exception {
		AppHost host = new AppHost(null);
		InstantMessage im = openChat(host);
		// The reply is queued before sending, so bobby answers the outgoing message.
		RemoteParty.setReply("bobby", "hi :)");
		EditText box = (EditText) im.findViewById(R.id.imET_texttype);
		box.setText("hello");
		// Places the cursor at 5, the end of "hello", so the emoticon button inserts after the
		// text; the remote side then receives "hello :)".
		box.setSelection(5);
		im.findViewById(R.id.imBtn_sEm2).performClick();
		im.findViewById(R.id.imBtn_Send).performClick();
		host.pump();
		assertTrue(RemoteParty.lastIM("bobby"), RemoteParty.lastIM("bobby").contains(">hello :)<"));
		String page = chatPage(host, "bobby");
		// The page line holds a hh:mm:ss time, then the sender, and the reply's ":)" is shown as
		// the em2.png asset image.
		assertTrue(page, page.matches("javascript:appendIM\\(\".*\\d\\d:\\d\\d:\\d\\d bobby.*hi <img src='file:///android_asset/emoticons/em2.png' />.*"));
	}

	/** Ticks sound on new messages, as the Preferences screen saves it; returns the players the app makes from then on. */
	static List<ShadowMediaPlayer> soundOnNewMessages(AppHost host, ContactList cl) {
		PopupMenu pm = new PopupMenu(cl, cl.getExpandableListView());
		cl.getMenuInflater().inflate(R.menu.cl_options_menu, pm.getMenu());
		cl.onOptionsItemSelected(pm.getMenu().findItem(R.id.clom_ItemPreferences));
		Preferences prefs = host.waitFor(Preferences.class);
		((CheckBox) prefs.findViewById(R.id.prefCB_soundOnIM)).setChecked(true);
		prefs.findViewById(R.id.prefIB_ok).performClick();
		host.waitFor(ContactList.class);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of every MediaPlayer created from now on; only players made after the
		// preference is saved are counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	@Test
	public void imArrivingWhileChatClosedAlertsAndOpensChat() throws Exception {
		AppHost host = new AppHost(null);
		ContactList cl = signInWithBuddy(host);
		List<ShadowMediaPlayer> players = soundOnNewMessages(host, cl);
		// Maps file descriptors to "raw@offset" so a player's data source can be compared with the
		// raw resource by its start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);

		RemoteParty.peerIM("bobby", "are you there?");
		host.pump();
		// The imarrived tone's offset within the packaged resources, the value the transform turns
		// into "raw@offset".
		long tone = cl.getResources().openRawResourceFd(R.raw.imarrived).getStartOffset();
		assertEquals(DataSource.toDataSource("raw@" + tone), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The alert's positive button opens the chat with the sender.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(chatPage(host, "are you there?").contains("bobby"));
	}

	@Test
	public void emptyMessageIsNotSent() {
		AppHost host = new AppHost(null);
		InstantMessage im = openChat(host);
		im.findViewById(R.id.imBtn_Send).performClick();
		host.pump();
		// An empty box sends nothing, so RemoteParty has no last IM for bobby.
		assertNull(RemoteParty.lastIM("bobby"));
	}

	@Test
	public void imsFromTwoContactsPlayOneToneAtATime() {
		AppHost host = new AppHost(null);
		SignInTest.register("alice");
		SignInTest.register("carol");
		SignInTest.buddies("alice", "carol", "Carol");
		ContactList cl = signInWithBuddy(host);
		SignInTest.online(host, "carol");
		List<ShadowMediaPlayer> players = soundOnNewMessages(host, cl);

		RemoteParty.peerIM("bobby", "are you there?");
		host.pump();
		RemoteParty.peerIM("carol", "and me?");
		host.pump();
		// Two messages make two players; the first is in END, released, while the second is
		// STARTED.
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
	}

	@Test
	public void receivedTextShowsAsTheSenderTypedIt() throws Exception {
		AppHost host = new AppHost(null);
		openChat(host);
		// As typed: angle brackets, a single backslash (the Java literal doubles it) and a %20
		// escape.
		RemoteParty.peerIM("bobby", "type <name> in C:\\new at http://x.org/a%20b");
		String page = chatPage(host, "type");
		// On the page, < and > become &#60; and &#62;, the backslash is doubled and % becomes %25,
		// so the text reaches the screen unchanged.
		assertTrue(page, page.contains("type &#60;name&#62; in C:\\\\new at http://x.org/a%2520b"));
		// The style tags this app sends stay markup.
		RemoteParty.peerIM("bobby", "<font face=\"Arial\" color=\"#ff0000\" size=\"12\" ><b>bold</b></font></br>");
		page = chatPage(host, "bold");
		// The tags stay markup, but their double quotes become single quotes and size 12 is shown
		// as size 4.
		assertTrue(page, page.contains("<font face='Arial' color='#ff0000' size='4' ><b>bold</b></font>"));
	}

	@Test
	public void chatPageIsWrittenOnTheMainThread() throws Exception {
		AppHost host = new AppHost(null);
		InstantMessage im = openChat(host);
		RemoteParty.peerIM("bobby", "ping");
		host.pump();
		// With no pump during the 1.5 s sleep, the page must not change yet, because its update
		// waits on the main looper.
		Thread.sleep(1500);
		assertTrue(!String.valueOf(shadowOf(im.mWebView).getLastLoadedUrl()).contains("ping"));
		assertTrue(chatPage(host, "ping").contains("ping"));
	}

	@Test
	public void imFromANumberOutsideTheContactsAlertsAndOpensItsChat() throws Exception {
		AppHost host = new AppHost(null);
		signInWithBuddy(host);
		// The number matches no contact, yet an alert names it and its button opens a chat for it.
		RemoteParty.peerIM("5551234", "call me");
		host.pump();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertTrue(shadowOf(alert).getMessage().toString().contains("5551234"));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(chatPage(host, "call me").contains("5551234"));
	}
}
