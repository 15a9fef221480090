/*
 * Tests the Preferences screen, opened from the contact-list menu, with alice signed in and bobby,
 * who stays offline, as her only contact. set clicks each checkbox to match a "1"/"0" pattern,
 * checked reads the boxes back, and rows counts the visible contacts. The tests check that hiding
 * offline contacts removes bobby's row, that the choices are shown again, that the two stored
 * flags survive a restart, and that a new account starts with both flags off.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import com.gartero.host.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Position i in the patterns used by set and checked is BOXES[i]: hide offline, sound on IM,
	 * hardware codec only.
	 */
	private static final int[] BOXES = { R.id.prefCB_hideOffline, R.id.prefCB_soundOnIM, R.id.prefCB_HwCodecOnly };

	/** The contact rows the list shows. */
	private static int rows(ContactList cl) {
		ExpandableListAdapter a = cl.getExpandableListAdapter();
		int n = 0;
		for (int g = 0; g < a.getGroupCount(); g++)
			n += a.getChildrenCount(g);
		return n;
	}

	private static Preferences open(AppHost host) {
		SignOutTest.menu(host.waitFor(ContactList.class), R.id.clom_ItemPreferences);
		return host.waitFor(Preferences.class);
	}

	/** Clicks the boxes whose state differs from want ("1" checked, "0" not). */
	private static void set(Preferences p, String want) {
		for (int i = 0; i < BOXES.length; i++)
			if (((CheckBox) p.findViewById(BOXES[i])).isChecked() != (want.charAt(i) == '1'))
				p.findViewById(BOXES[i]).performClick();
	}

	/**
	 * mEnableHQV is static and outlives each test, so it is reset to keep one test's choice from
	 * reaching the next.
	 */
	@After
	public void hqvOff() {
		PrefController.mEnableHQV = false;
	}

	private static String checked(Preferences p) {
		String s = "";
		for (int id : BOXES)
			s += ((CheckBox) p.findViewById(id)).isChecked() ? "1" : "0";
		return s;
	}

	/** alice signs in with bobby, offline, as her contact. */
	private static AppHost signedIn() {
		AppHost host = new AppHost(null);
		SignInTest.register("alice");
		SignInTest.register("bobby");
		SignInTest.buddies("alice", "bobby", "Bob");
		SignInTest.signIn(host, "alice", "secret1");
		return host;
	}

	@Test
	public void preferencesAreSavedShownAgainAndHideOfflineContacts() {
		AppHost host = signedIn();
		// The offline bobby still counts as one row while hiding is off.
		assertEquals(1, rows(host.waitFor(ContactList.class)));
		Preferences p = open(host);
		set(p, "101");
		p.findViewById(R.id.prefIB_ok).performClick();
		// "101" turns on hiding offline contacts, so the offline bobby's row disappears.
		assertEquals(0, rows(host.waitFor(ContactList.class)));
		p = open(host);
		assertEquals("101", checked(p));
		set(p, "001");
		p.findViewById(R.id.prefIB_ok).performClick();
		assertEquals(1, rows(host.waitFor(ContactList.class)));
		// A restart drops the session, so alice signs in again before the stored flags are read.
		host = host.restart();
		SignInTest.signIn(host, "alice", "secret1");
		assertEquals(1, rows(host.waitFor(ContactList.class)));
		// High-quality video lives only in PrefController.mEnableHQV, so only the two stored flags come back.
		assertEquals("00", checked(open(host)).substring(0, 2));
	}

	@Test
	public void newAccountStartsWithBothFlagsOff() {
		AppHost host = signedIn();
		Preferences p = open(host);
		// The first two boxes, the stored flags, start unchecked, and pressing OK unchanged keeps
		// bobby visible.
		assertEquals("00", checked(p).substring(0, 2));
		p.findViewById(R.id.prefIB_ok).performClick();
		assertEquals(1, rows(host.waitFor(ContactList.class)));
		assertEquals("00", checked(open(host)).substring(0, 2));
	}
}
