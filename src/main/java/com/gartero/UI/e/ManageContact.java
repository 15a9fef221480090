/*
 * Shows a form for adding or editing one contact, with the mode taken from the "MENU_ITEM_NAME"
 * intent extra. onCreate binds the fields and fills the group spinner from
 * CLController.getGroups(). In edit mode it also prefills the form from the main UI's contact list
 * entry whose ABID matches the "REMOTE_ABID" extra. onStart installs the custom title, registers
 * this activity with MCController and wires Ok and Cancel. On Ok, doManageContact validates the
 * fields and either returns an error text, which is toasted while the form stays open, or hands
 * the values to the main UI's add or update call; Cancel, Back and a successful Ok all end in
 * doFinish.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.MyUtils;

import java.util.Map;

public class ManageContact extends Activity {

	final private String TAG = getClass().getSimpleName();
	private TextView mTvTitle;
	private EditText mEtFirstName, mEtLastName, mEtUserId, mEtHPhone,
			mEtMPhone, mEtWPhone, mEtOPhone, mEtFax, mEtEMail;
	private ImageButton mImgBtnOk, mImgBtnCancel;
	private TextView mTvWindowTitle;
	private Spinner mSpGroup;
	/**
	 * Address-book id sent with an update; it stays empty in add mode and is set only when an edit
	 * finds its contact.
	 */
	private String mRemoteAbid = "";

	/**
	 * Mode text from the intent, compared case-insensitively against "Add Contact" and "Edit
	 * Contact" both here and in doManageContact.
	 */
	private String mTitle = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dlog.log(TAG, "onCreate");
		try {
			// A custom title feature must be requested before setContentView; the title layout
			// itself is only attached in onStart.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.manage_contact);

			mTvTitle = (TextView) findViewById(R.id.acTV_Title);
			mEtFirstName = (EditText) findViewById(R.id.acET_FName);
			mEtFirstName.setSingleLine();
			mEtLastName = (EditText) findViewById(R.id.acET_LName);
			mEtLastName.setSingleLine();
			mEtUserId = (EditText) findViewById(R.id.acET_UserID);
			mEtUserId.setSingleLine();
			mEtHPhone = (EditText) findViewById(R.id.acET_HPhone);
			mEtHPhone.setSingleLine();
			mEtMPhone = (EditText) findViewById(R.id.acET_MPhone);
			mEtMPhone.setSingleLine();
			mEtWPhone = (EditText) findViewById(R.id.acET_WPhone);
			mEtWPhone.setSingleLine();
			mEtOPhone = (EditText) findViewById(R.id.acET_OPhone);
			mEtOPhone.setSingleLine();
			mEtFax = (EditText) findViewById(R.id.acET_Fax);
			mEtFax.setSingleLine();
			mEtEMail = (EditText) findViewById(R.id.acET_EMail);
			mEtEMail.setSingleLine();
			mSpGroup = (Spinner) findViewById(R.id.acSp_Group);
			mImgBtnOk = (ImageButton) findViewById(R.id.acImgBtn_Ok);
			mImgBtnCancel = (ImageButton) findViewById(R.id.acImgBtn_Cancel);
			Map<String, String> userGroups = CLController.getGroups();
			// The spinner shows the group names from the map's keys in the map's iteration order,
			// and this same array later turns a group name back into a spinner position.
			String[] userGroupsAry = userGroups.keySet().toArray(new String[0]);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, userGroupsAry);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpGroup.setAdapter(adapter);

			Intent data = this.getIntent();
			if (data != null) {
				mTitle = data.getStringExtra("MENU_ITEM_NAME");
				if (mTitle != null && mTitle.length() > 0) {
					mTvTitle.setText(mTitle);
					if (mTitle.compareToIgnoreCase("Add Contact") == 0) {
						mRemoteAbid = "";
					} else if (mTitle
							.compareToIgnoreCase("Edit Contact") == 0) {
						String id = data.getStringExtra("REMOTE_ABID");
						Dlog.log(TAG, "id:" + id);
						id = StringUtil.FromDelimiter(id, " ");
						// iter is declared outside the loop so that, after it ends, iter equal to
						// the list size means no ABID matched.
						int iter;
						MainAppUI.MYCONTACT myContact = null;
						// search in mContactList
						for (iter = 0; iter < AppStatusMgr.getMainAppUI().mContactList
								.size(); iter++) {
							myContact = AppStatusMgr.getMainAppUI().mContactList
									.get(iter);
							if (myContact.ABID.compareTo(id) == 0)
								break;
						}
						if (iter == AppStatusMgr.getMainAppUI().mContactList
								.size()) {
							Dlog.log(TAG, "Reached end : SIPID not found.");
							// Leaving here keeps the form empty with mRemoteAbid still "", even
							// though the title says edit; onStart still runs.
							return;
						}

						mEtFirstName.setText(myContact.FName);
						mEtLastName.setText(myContact.LName);
						mEtUserId.setText(myContact.SIPID);
						// The SIP id is shown but locked: the field is disabled and then given a
						// zero-length filter, which rejects any further input. The text was set
						// before the filter, so it stays.
						mEtUserId.setEnabled(false);
						InputFilter[] filters = new InputFilter[1];
						filters[0] = new InputFilter.LengthFilter(0);
						mEtUserId.setFilters(filters);

						mRemoteAbid = myContact.ABID;
						mEtHPhone.setText(myContact.HPhone);
						mEtMPhone.setText(myContact.MPhone);
						mEtWPhone.setText(myContact.WPhone);
						mEtOPhone.setText(myContact.OPhone);
						mEtFax.setText(myContact.Fax);
						mEtEMail.setText(myContact.Email);
						String groupName = MyUtils.getMapKey(userGroups,
								myContact.GID);
						// If no key maps to the contact's GID, the spinner keeps its default
						// position.
						if (groupName != null) {
							for (int i = 0; i < userGroupsAry.length; i++) {
								if (userGroupsAry[i].compareTo(groupName) == 0) {
									mSpGroup.setSelection(i);
									break;
								}
							}
						}
					}

				}
			}

		} catch (Exception e) {
			// Any failure while building the form is only logged; the activity stays open with
			// whatever was bound so far.
			Dlog.log(TAG, "onCreate - Exception : " + e);
		}
	}

	/**
	 * Builds "<A_ManageContact_name> : <mode>", e.g. ending in " : Edit Contact", or the bare name
	 * when mTitle is blank. It needs mTvWindowTitle, which exists only after onStart has found it;
	 * otherwise the catch logs the error.
	 */
	private void updateWindowTitle() {
		try {
			Dlog.log(TAG, "updateWindowTitle");
			String title = this.getResources().getString(
					R.string.A_ManageContact_name);
			if (mTitle != null && mTitle.trim().length() > 0) {
				title = title + " : " + mTitle;

			}
			mTvWindowTitle.setText(title);
		} catch (Exception e) {
			Dlog.log(TAG, "updateWindowTitle - Err-1 : " + e);
			Dlog.error(TAG, e);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Dlog.log(TAG, "onStart");
		try {
			// window title bar
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.window_title);
			// The wtTV_title view exists only after setFeatureInt has inflated window_title, so it
			// must be looked up after that call.
			mTvWindowTitle = (TextView) findViewById(R.id.wtTV_title);
			updateWindowTitle();

			// These registrations are undone in doFinish through setActiveView(false).
			MCController.setManageContact(this);
			MCController.setContext(this);
			MCController.setActiveView(true);

			mImgBtnOk.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String errMsg = doManageContact();
					// An empty result means validation passed and the request was handed on, or
					// that doManageContact hit an exception; both close the form.
					if (errMsg.length() > 0) {
						displayMessage(errMsg);
					} else {
						doFinish("add req sent");
					}
				}
			});
			mImgBtnCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					doFinish("user Cancel");
				}
			});

			updateWindowTitle();
			AppStatusMgr.setViewCreated(AppConst.A_MANAGE_CONTACT_ID);
		} catch (Exception e) {
			Dlog.log(TAG, "onStart Err-1 : " + e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * The checks run in a fixed order and only the first failure is returned, so the user sees one
	 * error at a time. After validation the result is whatever the main UI's add or update call
	 * returns.
	 */
	protected String doManageContact() {
		Dlog.log(TAG, "doManageContact mTitle:" + mTitle);
		try {
			String id = mEtUserId.getText().toString();
			String firstName = mEtFirstName.getText().toString();
			String lastName = mEtLastName.getText().toString();
			String homePhone = mEtHPhone.getText().toString();
			String workPhone = mEtWPhone.getText().toString();
			String mobilePhone = mEtMPhone.getText().toString();
			String otherPhone = mEtOPhone.getText().toString();
			String fax = mEtFax.getText().toString();
			String email = mEtEMail.getText().toString();
			// This is null when no group is selected, for example when the group map is empty.
			String groupName = (String) mSpGroup.getSelectedItem();

			if (MyUtils.isEmptyString(firstName)
					|| MyUtils.isEmptyString(lastName))
				return "First Name and Last Name fields are required";

			if (firstName.length() > CLController.CHAR_LIMIT_32)
				return "First Name is too long";

			if (lastName.length() > CLController.CHAR_LIMIT_32)
				return "Last Name is too long";

			// Phone fields may be left empty; a non-empty value must pass
			// containsOnlyNumbersStartPlus and stay within CHAR_LIMIT_25.
			if (!homePhone.equals("")
					&& !StringUtil.containsOnlyNumbersStartPlus(homePhone))
				return "HomePhone Must be a Number";

			if (homePhone.length() > CLController.CHAR_LIMIT_25)
				return "Home Phone is too long";

			// The id is trimmed first, so " bob " passes as "bob" while "bo b" is rejected; an
			// empty id passes these checks.
			id = id.trim();
			if (id.length() > 0 && id.contains(" "))
				return "User-Id must not contains space";

			// In edit mode the id is the locked SIPID from the contact list, so this compares the
			// stored contact against the logged-in user.
			if (id.compareTo(LoginController.getUsername()) == 0)
				return "Sorry, You can't add yourself as a contact";

			if (!workPhone.equals("")
					&& !StringUtil.containsOnlyNumbersStartPlus(workPhone))
				return "WorkPhone Must be a Number";

			if (workPhone.length() > CLController.CHAR_LIMIT_25)
				return "Work Phone is too long";

			if (!mobilePhone.equals("")
					&& !StringUtil.containsOnlyNumbersStartPlus(mobilePhone))
				return "Mobile Phone Must be a Number";

			if (mobilePhone.length() > CLController.CHAR_LIMIT_25)
				return "Mobile Phone is too long";

			if (!otherPhone.equals("")
					&& !StringUtil.containsOnlyNumbersStartPlus(otherPhone))
				return "Other Phone Must be a Number";

			if (otherPhone.length() > CLController.CHAR_LIMIT_25)
				return "Other Phone is too long";

			if (!fax.equals("")
					&& !StringUtil.containsOnlyNumbersStartPlus(fax))
				return "Fax Must be a Number";

			if (fax.length() > CLController.CHAR_LIMIT_25)
				return "Fax number is too long";

			if (email.length() > 128)
				return "EMail is too long";

			String emailRegEx = "([A-Za-z0-9._-]+)\\@([A-Za-z0-9_-]+)\\.([A-Za-z0-9]+)(.([A-Za-z0-9]+))*";
			boolean isValidEmail = email.matches(emailRegEx);
			Dlog.log(TAG, "isValidEmail : " + isValidEmail);
			// An empty email fails the pattern but is accepted, because the error is only raised
			// for non-empty input.
			if (email.length() > 0 && !isValidEmail)
				return "EMail is not valid";

			String msg;
			// Add sends the typed user id with a false flag, while update sends mRemoteAbid and no
			// user id.
			if (mTitle.compareToIgnoreCase("Add Contact") == 0) {
				msg = AppStatusMgr.getMainAppUI().doWsAddContact(id, firstName,
						lastName, homePhone, workPhone, mobilePhone,
						otherPhone, fax, email, groupName, false);
				return msg;
			} else if (mTitle
					.compareToIgnoreCase("Edit Contact") == 0) {
				msg = AppStatusMgr.getMainAppUI().doWsUpdateContact(
						mRemoteAbid, firstName, lastName, homePhone, workPhone,
						mobilePhone, otherPhone, fax, email, groupName);
				return msg;
			} else
				doFinish("Unknow action - " + mTitle);
		} catch (Exception e) {
			Dlog.log(TAG, "doAddContact - Exception : " + e);
			Dlog.error(TAG, e);
		}
		// This is reached after an unknown mode, where doFinish has already run, or after an
		// exception; the empty string makes the Ok handler call doFinish as on success.
		return "";
	}

	/**
	 * Public close path with an empty status message.
	 */
	public void backToContactView() {
		doFinish("");
	}

	/**
	 * Null or whitespace-only messages are not toasted; the input is returned unchanged.
	 */
	private String displayMessage(String msg) {
		if (msg != null && msg.trim().length() > 0)
			AppUtils.toast(this, msg);
		return msg;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back closes the form; false is returned for every key and super is not called.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			doFinish(mTitle + " cancelled - onKeyDown");
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Dlog.log(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Hides the keypad, returns RESULT_OK with the message in "LA_STATUS_MSG", clears the
	 * active-view flag, unblocks the contact list and refreshes it. finish() sits outside the try,
	 * so the activity closes even if any of these steps throws.
	 */
	private void doFinish(String msg) {
		Dlog.log(TAG, msg);
		try {
			Intent intent = new Intent();
			AppUtils.hideSoftKeypad(this, getWindow());
			intent.putExtra("LA_STATUS_MSG", msg);
			this.setResult(Activity.RESULT_OK, intent);
			MCController.setActiveView(false);

			AppStatusMgr.unblockCL_UI(TAG + " doFinish");
			// refresh Contact List
			AppStatusMgr.getMainAppUI().refreshContactList("", TAG
					+ " doFinish()");
		} catch (Exception e) {
			Dlog.log(TAG, "doFinish Exp:" + e);
		}
		this.finish();

	}
}
