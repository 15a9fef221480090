/*
 * Drives sign-in end to end through AppHost and WebServiceStandIn. Its helpers register accounts,
 * make two accounts mutual contacts, wait for a contact's presence, and fill in and submit the
 * Login screen; the other test files reuse them. The tests cover a good sign-in, a refused
 * password, an HTTP error, an empty name, remembered credentials across restarts, a missing
 * phone-state permission, orientation on a large screen and a Turkish default locale. Tests that
 * change JVM-wide statics or the default locale restore them in finally blocks.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import com.gartero.MasDef;
import java.util.Locale;
import com.gartero.host.AppHost;
import com.gartero.myapputils.AppDeviceInfo;
import com.gartero.stub.RemoteParty;
import com.gartero.stub.WebServiceStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	static void register(String id) {
		// Every account gets the password secret1, which the sign-ins in these tests use, and a
		// first name equal to its id.
		WebServiceStandIn.call("RegisterFromDevice", "loginId", id, "password", "secret1", "fname", id, "lname", "L",
				"email", id + "@example.com");
	}

	/** me and peer are each other's Active contacts on the web service, me's entry under peer's first name. */
	static void buddies(String me, String peer, String firstName) {
		// aid looks up me's account id for the request, and authorizeContact then accepts it from
		// peer's side.
		WebServiceStandIn.call("addContact", "aid", WebServiceStandIn.aid(me), "SipPhone", peer, "FirstName", firstName);
		WebServiceStandIn.call("authorizeContact", "requestedLoginID", peer, "requestorLoginID", me, "action", "Accepted");
	}

	/** Sets the contact's presence once the sign-in's updateSession reply has subscribed it. */
	static void online(AppHost host, String peer) {
		// Pumps the host until peerPresence reports the presence set, and fails after 10 seconds
		// of wall-clock time.
		for (long end = System.currentTimeMillis() + 10000; !RemoteParty.peerPresence(peer, "Online"); host.pump())
			assertTrue(System.currentTimeMillis() < end);
		// One more pump delivers the presence change to the app before callers look at the contact
		// list.
		host.pump();
	}

	/** Types into the Login screen and presses sign in. */
	static void signIn(AppHost host, String user, String pwd) {
		// waitFor returns once Login is the top screen, so this helper can follow a restart or a
		// failed sign-in.
		Login login = host.waitFor(Login.class);
		((EditText) login.findViewById(R.id.loginET_username)).setText(user);
		((EditText) login.findViewById(R.id.loginET_password)).setText(pwd);
		login.findViewById(R.id.loginIB_login).performClick();
	}

	@Test
	public void registeredAccountReachesContactListWithItsContacts() {
		AppHost host = new AppHost(null);
		register("alice");
		register("bobby");
		buddies("alice", "bobby", "Bob");
		signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		// The single contact comes from the buddies call, which made bobby alice's contact.
		assertEquals(1, host.main().mContactList.size());
		assertEquals("bobby", host.main().mContactList.get(0).SIPID);
	}

	@Test
	public void wrongPasswordReturnsToLoginWithServerMessage() {
		AppHost host = new AppHost(null);
		register("alice");
		signIn(host, "alice", "wrong-pw");
		// The pump lets the failed reply reach the app before Login is awaited again.
		host.pump();
		Login login = host.waitFor(Login.class);
		assertEquals("Invalid Username or Password",
				((android.widget.TextView) login.findViewById(R.id.loginTV_errorMessage)).getText().toString());
	}

	@Test
	public void loginAnsweredWithHttpErrorReturnsToLoginWithIt() {
		AppHost host = new AppHost(null);
		register("alice");
		// a base URL under which the server has no service answers 404
		MasDef.setBaseURL(WebServiceStandIn.url().replace("/ws/", "/none/"));
		signIn(host, "alice", "secret1");
		host.pump();
		Login login = host.waitFor(Login.class);
		assertEquals("Error!!! - HTTP 404",
				((android.widget.TextView) login.findViewById(R.id.loginTV_errorMessage)).getText().toString());
	}

	@Test
	public void emptyUserNameIsRefusedByLogin() {
		AppHost host = new AppHost(null);
		signIn(host, "", "secret1");
		host.pump();
		// An empty name never leaves Login, and the toast is the only feedback.
		assertTrue(host.top() instanceof Login);
		assertEquals("Username must be valid range[5-32].", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userNameShowsOnNextStartAndThePasswordOnlyWhenRemembered() {
		ByteArrayOutputStream screens = new ByteArrayOutputStream();
		// The PrintStream records each screen the host shows as a line of text, so the output of a
		// restart can be inspected.
		AppHost host = new AppHost(new PrintStream(screens, true));
		register("alice");
		signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		// Clearing the buffer drops the lines from the first run, so startsWith sees the first
		// screen after the restart.
		screens.reset();
		host = host.restart();
		assertTrue(screens.toString(), screens.toString().startsWith("[screen] Login | Sign In | alice |"));
		Login login = host.waitFor(Login.class);
		// Without the remember box ticked only the user name was kept, so the password field
		// starts empty.
		assertEquals("", ((EditText) login.findViewById(R.id.loginET_password)).getText().toString());
		login.findViewById(R.id.loginCB_remember).performClick();
		signIn(host, "alice", "secret1");
		host.waitFor(ContactList.class);
		// With remember ticked, the restart signs in without input and reaches ContactList.
		host.restart().waitFor(ContactList.class);
	}

	@Test
	public void startWithoutPhoneStatePermissionClosesTheApp() {
		// With READ_PHONE_STATE denied, the main activity is already destroyed once the host has
		// created it.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setReadPhoneStatePermission(false);
		AppHost host = new AppHost(null);
		assertTrue(host.main().isDestroyed());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void tabletThatIsLandscapeByNatureHeldUprightIsPortrait() {
		boolean[] was = { AppDeviceInfo.SCREEN_RES_IN_PORT_320x480, AppDeviceInfo.SCREEN_RES_IN_PORT_480x800,
				AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024 };
		// The three SCREEN_RES flags are static, so their values are saved first. Two are cleared
		// so the assertions show what startup sets.
		AppDeviceInfo.SCREEN_RES_IN_PORT_480x800 = AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024 = false;
		try {
			// With the display rotated by 90 degrees on this 800 × 1280 dp configuration,
			// getOrientation(null) must return 1, the 600x1024 flag is set and the 480x800 flag
			// stays false.
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
			AppHost host = new AppHost(null);
			assertEquals(1, host.main().getOrientation(null));
			assertTrue(AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024);
			assertFalse(AppDeviceInfo.SCREEN_RES_IN_PORT_480x800);
		} finally {
			// Restoring the flags keeps later tests in the same JVM from seeing this test's
			// values.
			AppDeviceInfo.SCREEN_RES_IN_PORT_320x480 = was[0];
			AppDeviceInfo.SCREEN_RES_IN_PORT_480x800 = was[1];
			AppDeviceInfo.SCREEN_RES_IN_PORT_600x1024 = was[2];
		}
	}

	@Test
	public void capitalIInTheUserNameSignsInUnderATurkishLocale() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			AppHost host = new AppHost(null);
			register("irene");
			Login login = host.waitFor(Login.class);
			((EditText) login.findViewById(R.id.loginET_username)).setText("IRENE");
			login.findViewById(R.id.loginCB_remember).performClick();
			// Ticking remember with IRENE typed must not raise the special-character toast.
			assertTrue(!"Special character is not allowed.".equals(ShadowToast.getTextOfLatestToast()));
			signIn(host, "IRENE", "secret1");
			host.waitFor(ContactList.class);
		} finally {
			// The default locale is JVM-wide, so it is restored even when an assertion fails.
			Locale.setDefault(locale);
		}
	}
}
