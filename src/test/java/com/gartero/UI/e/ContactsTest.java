/*
 * Robolectric tests of contact and group management on the contact list: adding, editing,
 * deleting, blocking, buddy requests, groups and presence. Each test registers users and sets up
 * contacts on the web service directly, signs in through SignInTest, then drives menus and alerts.
 * until() polls until the list reaches the expected state. Rows are read from the list's adapter
 * as maps, with the group name and the contact's presence added. Signing out and in again checks
 * that a change was stored and not only shown.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import com.gartero.host.AppHost;
import com.gartero.stub.RemoteParty;
import com.gartero.stub.WebServiceStandIn;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private final AppHost host = new AppHost(null);

	/**
	 * Each id is registered one at a time, in the order given.
	 */
	private static void register(String... ids) {
		for (String id : ids)
			SignInTest.register(id);
	}

	private ContactList signIn(String user) {
		SignInTest.signIn(host, user, "secret1");
		return host.waitFor(ContactList.class);
	}

	private void until(String what, BooleanSupplier cond) {
		// Pumps the host and tests the condition every 20 ms for up to 10 seconds, then fails with
		// the name of what it waited for. An interrupt stops the wait and fails at once.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			host.pump();
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The presence icon of the shown row whose first name is first. */
	private ImageView rowIcon(String first) {
		ExpandableListView lv = host.waitFor(ContactList.class).getExpandableListView();
		// Only rows the list view has laid out as children are searched, so the group must be
		// expanded first, as contactPresenceUpdatesTheList does with selectGroup.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.clcTV_rowText1);
			if (t != null && first.equals(t.getText().toString()))
				return lv.getChildAt(i).findViewById(R.id.clcIV_presenceIcon);
		}
		throw new AssertionError("no row shown for " + first);
	}

	/** Picks an item of the contact list's options menu. */
	private void menu(int id) {
		ContactList cl = host.waitFor(ContactList.class);
		PopupMenu pm = new PopupMenu(cl, cl.getWindow().getDecorView());
		// The real menu resource is inflated into a PopupMenu's menu, so onOptionsItemSelected
		// receives a genuine item without the options menu being opened.
		cl.getMenuInflater().inflate(R.menu.cl_options_menu, pm.getMenu());
		MenuItem item = pm.getMenu().findItem(id);
		cl.onOptionsItemSelected(item);
		host.pump();
	}

	private static MainAppUI.MYCONTACT contact(String sipid) {
		// getMyContactFromSipid throws a checked exception, which is wrapped here so lambdas
		// passed to until() can call it.
		try {
			return MainAppUI.getMyContactFromSipid(sipid);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The row the list shows for sipid (FIRSTNAME, LASTNAME, REMOTE_STATE, ...) and its group name, or null; its
	 * REMOTE_PRESENCE is the one the row's icon shows, as ContactList.updateChildData reads it.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> row(String sipid) {
		Activity top = host.top();
		if (!(top instanceof ContactList))
			return null;
		ExpandableListAdapter a = ((ContactList) top).getExpandableListAdapter();
		// Group 0 is never searched; contacts are looked for from group 1 on.
		for (int g = 1; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				Map<String, Object> r = (Map<String, Object>) a.getChild(g, c);
				if (sipid.equals(r.get("REMOTE_SIPID"))) {
					// GROUP and REMOTE_PRESENCE are put into the child map on every call, so each
					// call reflects the current group and presence.
					r.put("GROUP", ((Map<String, Object>) a.getGroup(g)).get(CLController.G_NAME));
					r.put("REMOTE_PRESENCE", contact(sipid).Presence);
					return r;
				}
			}
		return null;
	}

	/** Opens ManageContact from the menu item and fills it in. */
	private ManageContact manage(int item, String id, String first, String last, String phone, String group) {
		menu(item);
		ManageContact mc = host.waitFor(ManageContact.class);
		// A null id leaves the user id field as the screen opened it, which is how edits are
		// filled in.
		if (id != null)
			((EditText) mc.findViewById(R.id.acET_UserID)).setText(id);
		((EditText) mc.findViewById(R.id.acET_FName)).setText(first);
		((EditText) mc.findViewById(R.id.acET_LName)).setText(last);
		((EditText) mc.findViewById(R.id.acET_HPhone)).setText(phone);
		Spinner sp = mc.findViewById(R.id.acSp_Group);
		// Every spinner entry equal to the group is selected. With unique group names that is at
		// most one.
		for (int i = 0; i < sp.getCount(); i++)
			if (group.equals(sp.getItemAtPosition(i)))
				sp.setSelection(i);
		mc.findViewById(R.id.acImgBtn_Ok).performClick();
		host.pump();
		return mc;
	}

	private void signOutAndIn(String user) {
		menu(R.id.clom_ItemLogout);
		SignInTest.signIn(host, user, "secret1");
		host.waitFor(ContactList.class);
	}

	/** Selects the contact's row as a tap on it does. */
	private void select(String sipid) {
		ContactList cl = host.waitFor(ContactList.class);
		ExpandableListAdapter a = cl.getExpandableListAdapter();
		for (int g = 1; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (sipid.equals(((Map<?, ?>) a.getChild(g, c)).get("REMOTE_SIPID"))) {
					// Passing the row's group and child positions to onChildClick selects the row
					// the same way a tap does.
					cl.onChildClick(cl.getExpandableListView(), new View(cl), g, c, 0);
					host.pump();
					return;
				}
		throw new AssertionError("no row " + sipid);
	}

	/** Selects a group by tapping (expanding) its header. */
	private void selectGroup(String name) {
		ContactList cl = host.waitFor(ContactList.class);
		ExpandableListAdapter a = cl.getExpandableListAdapter();
		for (int g = 1; g < a.getGroupCount(); g++)
			if (name.equals(((Map<?, ?>) a.getGroup(g)).get(CLController.G_NAME))) {
				ExpandableListView lv = cl.getExpandableListView();
				// Tapping a header toggles it, so a group that is already expanded is collapsed.
				if (lv.isGroupExpanded(g))
					lv.collapseGroup(g);
				else
					lv.expandGroup(g);
				host.pump();
				return;
			}
		throw new AssertionError("no group " + name);
	}

	private List<String> groups() {
		ExpandableListAdapter a = host.waitFor(ContactList.class).getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int g = 1; g < a.getGroupCount(); g++)
			names.add((String) ((Map<?, ?>) a.getGroup(g)).get(CLController.G_NAME));
		return names;
	}

	/** Answers the alert on top, typing text first when given. */
	private void answer(int button, String text) {
		// Waits until an alert exists and is showing before it is answered.
		until("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) d.findViewById(R.id.mbET_userInput)).setText(text);
		d.getButton(button).performClick();
		host.pump();
	}

	/** a and b are each other's Active contacts on the web service (a's entry in group "Other"). */
	private static void buddies(String a, String b) {
		// The first user adds the second, and the second accepts the first's request on the
		// service, so both are Active before anyone signs in.
		WebServiceStandIn.call("addContact", "aid", WebServiceStandIn.aid(a), "SipPhone", b, "FirstName", "Bob",
				"LastName", "Builder");
		WebServiceStandIn.call("authorizeContact", "requestedLoginID", b, "requestorLoginID", a, "action", "Accepted");
	}

	/** from adds to on the web service, and from's engine sends the buddy request (305). */
	private static void request(String from, String to) {
		// The contact is stored on the service first, and then the engine sends the request
		// carrying the requester's aid.
		WebServiceStandIn.call("addContact", "aid", WebServiceStandIn.aid(from), "SipPhone", to, "FirstName", "A",
				"LastName", "B");
		RemoteParty.peerAuthRequest(from, WebServiceStandIn.aid(from));
	}

	/** The background resource of an icon, as the app set it. */
	private static int icon(ImageView v) {
		// The resource id the icon's background drawable was created from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private void toast(String text) {
		until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void addedContactIsPendingUntilItAccepts() {
		register("alice", "bobby");
		signIn("alice");
		RemoteParty.peerPresence("bobby", "Online");
		manage(R.id.clom_ItemAddContact, "bobby", "Bob", "Builder", "+123", "Friends");
		until("pending row", () -> row("bobby") != null);
		// "(Pending)" is appended to the last name until the contact accepts.
		assertEquals("Builder (Pending)", row("bobby").get("LASTNAME"));
		assertEquals("Friends", row("bobby").get("GROUP"));
		WebServiceStandIn.call("authorizeContact", "requestedLoginID", "bobby", "requestorLoginID", "alice", "action",
				"Accepted");
		// The accept is given on both the service and the engine before the row is expected to
		// turn Online.
		RemoteParty.peerAccept("bobby");
		until("bobby online", () -> "Online".equals(row("bobby").get("REMOTE_PRESENCE")));
		assertEquals("Builder", row("bobby").get("LASTNAME"));
		signOutAndIn("alice");
		until("bobby online after sign-in", () -> "Online".equals(row("bobby").get("REMOTE_PRESENCE")));
		assertEquals("Friends", row("bobby").get("GROUP"));
		// The home phone entered on the add screen is stored and read back after signing in again.
		assertEquals("+123", contact("bobby").HPhone);
	}

	@Test
	public void addContactErrorsShowTheirMessage() {
		register("alice", "bobby", "carol");
		buddies("bobby", "alice");
		signIn("alice");
		manage(R.id.clom_ItemAddContact, "nobody", "No", "Body", "", "Other");
		// Each server-side error shows as a toast with the server's message.
		toast("No such user: nobody");
		// Login ids ignore case on the server; in another case they pass the app's own checks.
		manage(R.id.clom_ItemAddContact, "Alice", "Me", "Myself", "", "Other");
		toast("You cannot add yourself.");
		manage(R.id.clom_ItemAddContact, "Bobby", "Bob", "Again", "", "Other");
		toast("This contact already exists.");
		ManageContact mc = manage(R.id.clom_ItemAddContact, "carol", "Carol", "C", "12ab", "Other");
		// A phone number containing letters fails the app's own check. The screen stays open, and
		// that contact never reaches the list.
		assertEquals("HomePhone Must be a Number", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == mc);
		mc.findViewById(R.id.acImgBtn_Cancel).performClick();
		host.waitFor(ContactList.class);
		assertNull(row("nobody"));
		assertNull(row("carol"));
		// Only the buddy made Active before sign-in is in the contact list.
		assertEquals(1, host.main().mContactList.size());
	}

	@Test
	public void editContactChangesDetailsAndGroup() {
		register("alice", "bobby");
		buddies("alice", "bobby");
		signIn("alice");
		assertEquals("Other", row("bobby").get("GROUP"));
		select("bobby");
		manage(R.id.clom_ItemEditContact, null, "Robert", "Builder", "+4412", "Friends");
		until("edited row", () -> row("bobby") != null && "Robert".equals(row("bobby").get("FIRSTNAME")));
		assertEquals("Friends", row("bobby").get("GROUP"));
		signOutAndIn("alice");
		assertEquals("Robert", row("bobby").get("FIRSTNAME"));
		assertEquals("Friends", row("bobby").get("GROUP"));
		assertEquals("+4412", contact("bobby").HPhone);
	}

	@Test
	public void editWhileAnAddIsPendingIsSent() {
		register("alice", "bobby", "carol");
		buddies("alice", "bobby");
		signIn("alice");
		select("bobby");
		menu(R.id.clom_ItemEditContact);
		ManageContact mc = host.waitFor(ManageContact.class);
		((EditText) mc.findViewById(R.id.acET_FName)).setText("Robert");
		// An add sent just before, whose answer the looper has not handled yet.
		assertEquals("", host.main().doWsAddContact("carol", "Carol", "C", "", "", "", "", "", "", "Other", false));
		mc.findViewById(R.id.acImgBtn_Ok).performClick();
		until("edited row", () -> row("bobby") != null && "Robert".equals(row("bobby").get("FIRSTNAME")));
		until("added row", () -> row("carol") != null);
	}

	@Test
	public void deleteContactAfterConfirm() {
		register("alice", "bobby");
		buddies("alice", "bobby");
		signIn("alice");
		select("bobby");
		menu(R.id.clom_ItemDeleteContact);
		answer(DialogInterface.BUTTON_POSITIVE, null);
		until("row gone", () -> row("bobby") == null);
		// Deleting the contact also drops it from the engine.
		assertFalse(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("contact:bobby"));
		signOutAndIn("alice");
		assertNull(row("bobby"));
	}

	@Test
	public void blockAndUnblockContact() {
		register("alice", "bobby");
		buddies("alice", "bobby");
		signIn("alice");
		SignInTest.online(host, "bobby");
		select("bobby");
		menu(R.id.clom_ItemBlockContact);
		// A blocked contact shows Blocked as its presence.
		until("blocked", () -> "Blocked".equals(row("bobby").get("REMOTE_PRESENCE")));
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("contact:bobby=Blocked"));
		signOutAndIn("alice");
		// After signing in again, the stored state is Blocked.
		assertEquals("Blocked", row("bobby").get("REMOTE_STATE"));
		select("bobby");
		menu(R.id.clom_ItemUnblockContact);
		// The state turns Active first; presence becomes Online after that.
		until("unblocked", () -> "Active".equals(contact("bobby").State));
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("contact:bobby=Active"));
		until("online once unblocked", () -> "Online".equals(row("bobby").get("REMOTE_PRESENCE")));
		host.pump();
		// The group count reads (online/total): one contact, and it is online.
		assertEquals("(1/1)", CLController.getOnlineCountWihtTotal((String) row("bobby").get("GROUP")));
		signOutAndIn("alice");
		assertEquals("Active", row("bobby").get("REMOTE_STATE"));
	}

	@Test
	public void buddyRequestAcceptedBecomesActive() {
		register("alice", "bobby");
		signIn("alice");
		request("bobby", "alice");
		until("invitation", () -> row("bobby") != null);
		// An incoming request lands in the *Invitations* group until it is answered.
		assertEquals("*Invitations*", row("bobby").get("GROUP"));
		select("bobby");
		answer(DialogInterface.BUTTON_POSITIVE, null);
		until("active", () -> "Active".equals(row("bobby").get("REMOTE_STATE")));
		assertEquals("Other", row("bobby").get("GROUP"));
		// Accepting makes the contact Active on the engine and subscribes to its presence.
		assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("contact:bobby=Active,subscribed"));
		signOutAndIn("alice");
		assertEquals("Active", row("bobby").get("REMOTE_STATE"));
	}

	@Test
	public void buddyRequestRejectedIsRemoved() {
		register("alice", "bobby");
		signIn("alice");
		request("bobby", "alice");
		until("invitation", () -> row("bobby") != null);
		select("bobby");
		answer(DialogInterface.BUTTON_NEGATIVE, null);
		until("removed", () -> row("bobby") == null);
		assertFalse(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains("contact:bobby"));
		signOutAndIn("alice");
		assertNull(row("bobby"));
	}

	@Test
	public void addRenameAndDeleteGroup() {
		register("alice");
		signIn("alice");
		menu(R.id.clom_ItemAddGroup);
		answer(DialogInterface.BUTTON_POSITIVE, "Work");
		until("Work", () -> groups().contains("Work"));
		selectGroup("Work");
		menu(R.id.clom_ItemRenameGroup);
		answer(DialogInterface.BUTTON_POSITIVE, "Jobs");
		// The group list is compared in full and in order: Friends and Other, which are present
		// from registration, plus the renamed group.
		until("Jobs", () -> groups().equals(Arrays.asList("Friends", "Jobs", "Other")));
		signOutAndIn("alice");
		assertEquals(Arrays.asList("Friends", "Jobs", "Other"), groups());
		selectGroup("Jobs");
		menu(R.id.clom_ItemDeleteGroup);
		answer(DialogInterface.BUTTON_POSITIVE, null);
		until("deleted", () -> groups().equals(Arrays.asList("Friends", "Other")));
		signOutAndIn("alice");
		assertEquals(Arrays.asList("Friends", "Other"), groups());
	}

	@Test
	public void groupWithAContactIsNotDeleted() {
		register("alice", "bobby");
		String gp = WebServiceStandIn.call("addgroup", "aid", WebServiceStandIn.aid("alice"), "name", "Work");
		// The new group's id is cut from between <GID> and </GID> in the answer; 5 is the length
		// of "<GID>".
		String gid = gp.substring(gp.indexOf("<GID>") + 5, gp.indexOf("</GID>"));
		WebServiceStandIn.call("addContact", "aid", WebServiceStandIn.aid("alice"), "SipPhone", "bobby", "FirstName",
				"Bob", "LastName", "B", "GID", gid);
		signIn("alice");
		selectGroup("Work");
		menu(R.id.clom_ItemDeleteGroup);
		answer(DialogInterface.BUTTON_POSITIVE, null);
		// The delete is refused for a group that has a contact, and the contact is still in that
		// group after signing in again.
		toast("The group containing contacts cannot be deleted");
		signOutAndIn("alice");
		assertEquals("Work", row("bobby").get("GROUP"));
	}

	@Test
	public void contactPresenceUpdatesTheList() {
		register("alice", "bobby");
		buddies("alice", "bobby");
		signIn("alice");
		SignInTest.online(host, "bobby");
		selectGroup("Other");
		// Presences are walked in this order so each one is a change from the previous one. Each
		// must reach both the row data and the row's icon.
		for (String p : new String[] { "Online", "Away", "Busy", "Offline" }) {
			assertTrue(RemoteParty.peerPresence("bobby", p));
			until(p, () -> p.equals(row("bobby").get("REMOTE_PRESENCE")));
			// The expected icon is the presence icon entry at the position of the Presence enum
			// constant.
			int res = AppConst.PRESENCE_ICON_RES[AppConst.Presence.valueOf(p).ordinal()];
			until(p + " icon", () -> icon(rowIcon("Bob")) == res);
		}
	}

	@Test
	public void ownPresenceIsPublishedAndShownInTitle() {
		register("alice");
		ContactList cl = signIn("alice");
		// Menu items and the presences they publish pair by index; the appear-offline item
		// publishes Offline.
		int[] items = { R.id.clom_ItemBusy, R.id.clom_ItemAway, R.id.clom_ItemAppearOffline, R.id.clom_ItemOnline };
		AppConst.Presence[] shown = { AppConst.Presence.Busy, AppConst.Presence.Away, AppConst.Presence.Offline,
				AppConst.Presence.Online };
		for (int i = 0; i < items.length; i++) {
			menu(items[i]);
			assertTrue(RemoteParty.engineInfo(), RemoteParty.engineInfo().contains(" presence=" + shown[i].name() + " "));
			assertEquals(AppConst.PRESENCE_ICON_RES[shown[i].ordinal()],
					icon(host.waitFor(ContactList.class).findViewById(R.id.wtIV_presenceIcon)));
		}
		// The window title shows the signed-in user's id.
		assertEquals("alice", ((TextView) cl.findViewById(R.id.wtTV_title)).getText().toString());
	}
}
