/*
 * Drives the account-creation screen through an AppHost under Robolectric. register opens
 * CreateAccount from Login and submits the form. alert waits for a new message dialog and returns
 * its text. retry closes the current dialog, edits fields and submits again. One test checks that
 * a new account returns to Login with its ID filled in and can then sign in. The other walks the
 * form's refusals in order, each retry clearing the last error and causing the next.
 */
package com.gartero.UI.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;
import com.gartero.host.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
	/** Opens CreateAccount from Login, fills the form and presses register. */
	private static CreateAccount register(AppHost host, String id, String pwd, String pwd2, String email) {
		host.waitFor(Login.class).findViewById(R.id.loginB_createAccount).performClick();
		CreateAccount ca = host.waitFor(CreateAccount.class);
		((EditText) ca.findViewById(R.id.caET_UserID)).setText(id);
		((EditText) ca.findViewById(R.id.caET_Password1)).setText(pwd);
		((EditText) ca.findViewById(R.id.caET_Password2)).setText(pwd2);
		((EditText) ca.findViewById(R.id.caET_FName)).setText("Carol");
		((EditText) ca.findViewById(R.id.caET_LName)).setText("Cox");
		((EditText) ca.findViewById(R.id.caET_EMail)).setText(email);
		ca.findViewById(R.id.caBRegister).performClick();
		return ca;
	}

	/** Closes the alert, sets fields (id, text, ...), presses register and returns the next alert's message. */
	private static String retry(AppHost host, CreateAccount ca, Object... fields) {
		// The dialog is captured before its OK is clicked so that alert can tell a newly shown
		// dialog from this one.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Arguments come in pairs: an even index holds a view id (Integer) and the next index
		// holds its text, so an odd count throws ArrayIndexOutOfBoundsException on the last id.
		for (int i = 0; i < fields.length; i += 2)
			((EditText) ca.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		ca.findViewById(R.id.caBRegister).performClick();
		return alert(host, shown);
	}

	private static String alert(AppHost host, AlertDialog old) {
		// Pumps until the latest dialog is neither old nor a ProgressDialog, or 10 seconds pass;
		// with old null, a null latest dialog also keeps the loop waiting for the first one to
		// appear.
		for (long end = System.currentTimeMillis() + 10000; (ShadowAlertDialog.getLatestAlertDialog() == old
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && System.currentTimeMillis() < end; )
			host.pump();
		// After a timeout this reads whatever dialog is latest, so a stuck progress dialog shows
		// up as a wrong message rather than a hang.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void newAccountReturnsToLoginAndSignsIn() {
		AppHost host = new AppHost(null);
		register(host, "carol.c", "secret1", "secret1", "carol@example.com");
		// Lets the registration work finish so that Login comes back before it is awaited.
		host.pump();
		Login login = host.waitFor(Login.class);
		assertEquals("Account successfully created",
				((TextView) login.findViewById(R.id.loginTV_errorMessage)).getText().toString());
		// The new ID is copied into Login's username field.
		assertEquals("carol.c", ((EditText) login.findViewById(R.id.loginET_username)).getText().toString());
		SignInTest.signIn(host, "carol.c", "secret1");
		host.waitFor(ContactList.class);
	}

	@Test
	public void badFieldsAndTakenIdAreRefused() {
		AppHost host = new AppHost(null);
		// Pre-registers "taken" so the last retry, with every field valid, fails only on the
		// duplicate check.
		SignInTest.register("taken");
		CreateAccount ca = register(host, "bad-id", "secret1", "secret1", "c@example.com");
		// null as old means any dialog counts as the first alert.
		assertEquals("ID can contain only alphabets, numbers, periods(.) or underscores(_).", alert(host, null));
		assertEquals("Password must be at least 6 characters. Spaces are not allowed.",
				retry(host, ca, R.id.caET_UserID, "taken", R.id.caET_Password1, "short"));
		assertEquals("Password and re-entered password must be same.", retry(host, ca, R.id.caET_Password1, "secret2"));
		// Both passwords are now "secret2", so the e-mail check is the next one to fail.
		assertEquals("EMail is not valid", retry(host, ca, R.id.caET_Password2, "secret2", R.id.caET_EMail, "c@example"));
		assertEquals("This Login ID is already taken.", retry(host, ca, R.id.caET_EMail, "c@example.com"));
		// A refused form leaves CreateAccount on top.
		assertTrue(host.top() instanceof CreateAccount);
	}
}
