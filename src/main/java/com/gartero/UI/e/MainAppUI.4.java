package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import com.gartero.dEngine.dEngine;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.MyUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler {

	/**
	 * Contact record shared by the confirmed list and the waiting list. State holds values such as
	 * "RR", "Active", "Blocked" and "IAmBlocked".
	 */
	public class MYCONTACT {
		public String FName;
		public String LName;
		public String ABID;
		public String SIPID;
		public String GID;
		public String HPhone;
		public String WPhone;
		public String MPhone;
		public String OPhone;
		public String Fax;
		public String Email;
		public String State;
		public String AID;
		public String Presence;

		MYCONTACT() {}
	}
	
	public enum UISTATE { IDLE, SIGNIN, ACTIVE, SIGNOUT, INIT, SIGNING_IN, SIGNING_OUT, EXIT };
	
	private UIMessageQ mMsgQ;
	
	public List<MYCONTACT> mContactList;	
	/**
	 * Holds adds and updates sent to the web service whose responses have not arrived yet.
	 */
	public List<MYCONTACT> mAddWaitingList;
	public Map<String, String> mGroups;

	private UISTATE mState = UISTATE.INIT;
	private DataModel mDataModel;
	private dEngine mEngine;

	private String mPresence = "";
	private String mPresence_prv = "";
	
	

	/**
	 * Returns an empty string when the request was sent, or a message explaining why it was not.
	 * The contact is only queued, not added to mContactList.
	 */
	public String doWsAddContact(String id, String fname, String lname, String hphone,
			String wphone, String mphone, String ophone, String fax, String email, String groupName, boolean isQuickAdd) {
		String error_msg;
		
		try {
			Dlog.log("MainAppUI", "doWsAddContact id:" + id + ", fname:" + fname + ", lname:" + lname);

			// The duplicate check runs only for a non-blank id. A null id throws here and returns
			// "Error!!!".
			if (id.trim().length() > 0) {
				int iter = 0;
				MYCONTACT myContact;
				for (iter = 0; iter < mContactList.size(); iter++) {
					myContact = mContactList.get(iter);
					if (myContact.SIPID.compareTo(id) == 0) {
						return "This contact already exists.";
					}
				}
				
				for (iter = 0; iter < mAddWaitingList.size(); iter++) {
					myContact = mAddWaitingList.get(iter);
					if (myContact.SIPID.compareTo(id) == 0) {
						return "This contact already in waiting list";
					}
				}					
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("SipPhone", id);
			post_fields.put("FirstName", fname);
			post_fields.put("LastName", lname);
			post_fields.put("HomePhone", hphone);
			post_fields.put("WorkPhone", wphone);
			post_fields.put("MobilePhone", mphone);
			post_fields.put("OtherPhone", ophone);
			post_fields.put("Fax", fax);
			post_fields.put("Email", email);
			
			// A blank or null group name falls back to "Other". A name missing from the login
			// groups puts a null GID in the request.
			if (groupName == null || groupName.trim().length() < 1) {
				groupName = "Other";
			}
			post_fields.put("GID", mDataModel.mLoginParams.Groups.get(groupName));	
			
			String guid = StringUtil.Guid();
			String wsid = "addContact " + guid;
			// The "addContactBySearch" id still begins with "addContact", so onError handles a
			// failed quick add through the same branch as a normal add.
			if (isQuickAdd) {
				wsid = "addContactBySearch " + guid; 
			}
			executeWebService(wsid, "addContact", post_fields);
			
			MYCONTACT contact = new MYCONTACT();
			// The pending entry is keyed by the generated guid, not the SIP id, because the guid
			// is what the web service id carries back to onError for removing it from the waiting
			// list.
			contact.SIPID = guid;
			contact.FName = fname;
			contact.LName = lname;
			contact.HPhone = hphone;
			contact.WPhone = wphone;
			contact.MPhone = mphone;
			contact.OPhone = ophone;
			contact.Fax = fax;
			contact.Email = email;
			contact.GID = mDataModel.mLoginParams.Groups.get(groupName);
			
			mAddWaitingList.add(contact);
			
			error_msg = "";
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsAddContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}


	/**
	 * Returns an empty string once the delete request is sent. The request carries the contact's
	 * ABID.
	 */
	public String doWsDeleteContact(String id) {
		String error_msg = "";

		try {
			Dlog.log("MainAppUI", "doWsDeleteContact id:" + id);
			if (id == null || id.trim().length() < 1) {
				error_msg = "User-Id can't be null value";
				return error_msg;
			}
			
			id = id.trim();
			int iter = 0;
			
			MYCONTACT myContact = null;
			// An id containing a space is read as an address-book entry: only the text before the
			// space is matched against ABID. Any other id is matched against SIPID.
			if (!id.contains(" ")) {
				for (iter = 0; iter < mContactList.size(); iter++) {
					myContact = mContactList.get(iter);
					if (myContact.SIPID.compareTo(id) == 0) {
						break;
					}
				}
			} else {
				String abid = StringUtil.TillDelimiter(id, " ");
				Dlog.log("MainAppUI", "deleteContact - AddressBook abid:" + abid + ".");
				for (iter = 0; iter < mContactList.size(); iter++) {
					myContact = mContactList.get(iter);
					if (myContact.ABID.compareTo(abid) == 0) {
						break;
					}
				}					
			}
			
			// The loop leaves the last contact in myContact even when nothing matched, so the
			// index, not myContact, decides whether a match was found. An empty list also ends
			// here.
			if (iter == mContactList.size()) {
				error_msg = "Unable to find the User-Id - " + id;
				return error_msg;
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			String wsid = "deleteContact " + id;
			
			post_fields.put("abid", myContact.ABID);
			executeWebService(wsid, "deleteContact", post_fields);
			
			error_msg = "";
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsDeleteContact Exp : " + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}


	/**
	 * The id is an ABID. The SIP id comes from the existing contact and cannot be changed here.
	 */
	public String doWsUpdateContact(String id, String fname, String lname, String hphone,
			String wphone, String mphone, String ophone, String fax, String email, String groupName) {
		String error_msg;
		
		try {
			Dlog.log("MainAppUI", "doWsUpdateContact id:" + id + ", fname:" + fname + ", lname:" + lname);

			int iterw = 0;
			MYCONTACT myContact;
			// An update is refused while an entry with the same ABID is still pending, so only one
			// add or update per contact is in flight.
			for (iterw = 0; iterw < mAddWaitingList.size(); iterw++) {
				myContact = mAddWaitingList.get(iterw);
				if (myContact.ABID.compareTo(id) == 0) {
					return "Already in waiting list";
				}
			}
				
			int iter = 0;
			
			myContact = null;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.ABID.compareTo(id) == 0) {
					break;
				}
			}
			
			if (iter == mContactList.size()) {
				error_msg = "Unable to find the User-Id - " + id;
				return error_msg;
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			// The id after "updateContact " is the ABID, which matches the ABID stored on the
			// pending entry below, so onError can remove that entry if the update fails.
			String wsid = "updateContact " + id;
			
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("abid", id);
			post_fields.put("SipPhone", myContact.SIPID);
			post_fields.put("FirstName", fname);
			post_fields.put("LastName", lname);
			post_fields.put("HomePhone", hphone);
			post_fields.put("WorkPhone", wphone);
			post_fields.put("MobilePhone", mphone);
			post_fields.put("OtherPhone", ophone);
			post_fields.put("Fax", fax);
			post_fields.put("Email", email);
			if (groupName == null || groupName.trim().length() < 1) {
				groupName = "Other";
			}
			post_fields.put("GID", mDataModel.mLoginParams.Groups.get(groupName));
			
			executeWebService(wsid, "updateContact", post_fields);
			
			MYCONTACT contact = new MYCONTACT();
			contact.ABID = id;
			contact.SIPID = myContact.SIPID;
			contact.FName = fname;
			contact.LName = lname;
			contact.HPhone = hphone;
			contact.WPhone = wphone;
			contact.MPhone = mphone;
			contact.OPhone = ophone;
			contact.Fax = fax;
			contact.Email = email;
			contact.GID = mDataModel.mLoginParams.Groups.get(groupName);
			
			mAddWaitingList.add(contact);
			error_msg = "";
		} catch (Exception e) {
			Dlog.logE("MainAppUI", "doWsUpdateContact Exp:" + e);
			Dlog.error("MainAppUI", e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}
	
	
	public String doWsRejectContact(String sipid) {
		String error_msg;
		
		try {
			MYCONTACT myContact = null;
			
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.SIPID.compareTo(sipid) == 0) {
					break;
				}
			}
			if (iter == mContactList.size()) {
				error_msg = "Unable to find the User-Id - " + sipid;
				return error_msg;
			}
			
			// A null State is allowed through. Any other state except "RR" refuses the reject.
			if (myContact.State != null && myContact.State.compareTo("RR") != 0) {
				Dlog.log("MainAppUI", "myContact.State != RR,  it's-" + myContact.State);
				error_msg = "Unable to reject this contact - " + sipid;
				return error_msg;
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			String wsid = "rejectContact " + sipid;
			
			post_fields.put("requestedLoginID", mDataModel.mLoginParams.Login);
			post_fields.put("requestorLoginID", sipid);
			post_fields.put("action", "Rejected");
			// Reject and accept use the same "authorizeContact" service and differ only in the
			// action field. The requested login is the signed-in user and the requestor is the
			// contact.
			executeWebService(wsid, "authorizeContact", post_fields);
			
			error_msg = "";
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsRejectContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}
	
	
	public String doWsAuthorizeContact(String sipid) {
		String error_msg;
		
		try {
			MYCONTACT myContact = null;
			
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.SIPID.compareTo(sipid) == 0) {
					break;
				}
			}
			if (iter == mContactList.size()) {
				error_msg = "Unable to find this contact - " + sipid;
				return error_msg;
			}
			
			if (myContact.State != null && myContact.State.compareTo("RR") != 0) {
				Dlog.log("MainAppUI", "myContact.State != RR,  it's-" + myContact.State);
				error_msg = "Unable to accept this contact - " + sipid;
				return error_msg;
			}
			
			Map<String, String> post_fields = new HashMap<String, String>();
			
			String wsid = "authorizeContact " + sipid;
			
			post_fields.put("requestedLoginID", mDataModel.mLoginParams.Login);
			post_fields.put("requestorLoginID", sipid);
			post_fields.put("action", "Accepted");
			executeWebService(wsid, "authorizeContact", post_fields);
			
			error_msg = "";
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsAuthorizeContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}
	
	
	public String doWsBlockContact(String sipid) {
		String error_msg;
		
		try {
			MYCONTACT myContact = null;
			
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.SIPID.compareTo(sipid) == 0) {
					break;
				}
			}
			if (iter == mContactList.size()) {
				error_msg = "Unable to find this contact - " + sipid;
				return error_msg;
			}
			
			// Blocking is allowed only from "IAmBlocked" or "Active". The request identifies the
			// contact by ABID, not by the SIP id that was looked up.
			if (myContact.State != null && 
				(myContact.State.compareTo("IAmBlocked") == 0 || myContact.State.compareTo("Active") == 0)) {
				Map<String, String> post_fields = new HashMap<String, String>();
				
				String wsid = "blockContact " + sipid;
				
				post_fields.put("abid", myContact.ABID);
				post_fields.put("state", "Blocked");	
				executeWebService(wsid, "blockUnblockContact", post_fields);
				
				error_msg = "";
			} else {
				Dlog.log("MainAppUI", "myContact.State != Active,  it's-" + myContact.State);
				error_msg = "Unable to block this contact - " + sipid;
				return error_msg;
			}
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsBlockContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}
	
	
	public String doWsUnblockContact(String sipid) {
		String error_msg;
		
		try {
			MYCONTACT myContact = null;
			
			int iter = 0;
			for (iter = 0; iter < mContactList.size(); iter++) {
				myContact = mContactList.get(iter);
				if (myContact.SIPID.compareTo(sipid) == 0) {
					break;
				}
			}
			if (iter == mContactList.size()) {
				error_msg = "Unable to find this contact - " + sipid;
				return error_msg;
			}
			
			// Unblocking is allowed only from "IAmBlocked" or "Blocked", and it sets the state
			// back to "Active".
			if (myContact.State != null &&
				(myContact.State.compareTo("IAmBlocked") == 0 || myContact.State.compareTo("Blocked") == 0)) {
				Map<String, String> post_fields = new HashMap<String, String>();
				
				String wsid = "unblockContact " + sipid;
				
				post_fields.put("abid", myContact.ABID);
				post_fields.put("state", "Active");	
				executeWebService(wsid, "blockUnblockContact", post_fields);
				
				error_msg = "";
			} else {
				Dlog.log("MainAppUI", "myContact.State != Blocked,  it's-" + myContact.State);
				error_msg = "Unable to unblock this contact - " + sipid;
				return error_msg;
			}
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsUnblockContact Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}

	
	public String doWsAddGroup(String groupName) {
		String error_msg;
		try {
			if (groupName.trim().length() < 1) {
				error_msg = "Groupname is null";
				return error_msg;
			}
			Map<String, String> post_fields = new HashMap<String, String>();
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("name", groupName);
			// The web service id is fixed, so responses for several pending group adds cannot be
			// told apart by id.
			executeWebService("addgroup", "addgroup", post_fields);
			error_msg = "";

		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsAddGroup Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}

	
	public String doWsDeleteGroup(String groupName) {
		String error_msg;
		try {
			if (groupName.trim().length() < 1 || !mGroups.containsKey(groupName)) {
				MyUtils.showMapContent(mGroups);
				error_msg = "Unable to find this groupname - " + groupName;
				return error_msg;
			}

			String gid = mGroups.get(groupName);
			int iter = 0;
			// A group still referenced by any contact's GID cannot be deleted. Contacts without a
			// GID are ignored.
			for (iter = 0; iter < mContactList.size(); iter++) {
				MYCONTACT myContact = mContactList.get(iter);
				if (myContact.GID != null) {
					if (myContact.GID.compareTo(gid) == 0) {
						error_msg = "The group containing contacts cannot be deleted";
						return error_msg;
					}
				}
			}

			Map<String, String> post_fields = new HashMap<String, String>();
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("gid", gid);
			executeWebService("deletegroup", "deletegroup", post_fields);
			error_msg = "";

		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsDeleteGroup Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}

	
	public String doWsRenameGroup(String groupName, String newgroupName) {
		String error_msg;

		try {
			// Only the old name has to exist in mGroups. A null name throws and is reported as
			// "Error!!!".
			if (groupName.trim().length() < 1 || newgroupName.trim().length() < 1
					|| mGroups.containsKey(groupName) == false) {
				MyUtils.showMapContent(mGroups);
				error_msg = "Unable to find this group";
				return error_msg;
			}

			Map<String, String> post_fields = new HashMap<String, String>();
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			post_fields.put("gid", mGroups.get(groupName));
			post_fields.put("name", newgroupName);
			executeWebService("renamegroup", "renamegroup", post_fields);

			error_msg = "";

		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsRenameGroup Exp:" + e);
			error_msg = "Error!!!";
		}

		return error_msg;
	}
	
	
	public void doWsLogout() {
		Dlog.logE("MainAppUI", "doWsLogout Entry");
		
		try {
			// The state changes first so that any web service error raised during sign-out takes
			// the non-ACTIVE path in onError and goes to the login screen.
			mState = UISTATE.SIGNING_OUT;	
			
			stopRingingOnCall("doWsLogout");
			AlertBox.removeAll();
			
			// Active calls and app sharing are ended before the engine is stopped and the logout
			// request is sent.
			if (CallController.isCallAccepted() || VideoCallController.isCallAccepted()) {
				doEcCallReject("doWsLogout");
			}
			if (ASController.isCallAccepted()) {
				doEcAppShareReject();
			}
			Intent intent = new Intent();
			intent.putExtra("S_W_MSG", "      Signing Out...  ");
			intent.putExtra("ACTIVITY_FROM", 52);
			startNextActivity(53, 54, intent);
			
			mEngine.Done();
			
			LoginController.loginClicked(false);
			
			Map<String, String> post_fields = new HashMap<String, String>();
			post_fields.put("aid", mDataModel.mLoginParams.AID);
			executeWebService("logout", "logout", post_fields);
			
			// The previous presence is saved before it is overwritten with "Offline". This point
			// is skipped if any earlier step throws.
			mPresence_prv = mPresence;
			mPresence = "Offline";
			
		} catch (Exception e) {
			Dlog.log("MainAppUI", "doWsLogout Exp:" + e);
		}
		
		Dlog.logE("MainAppUI", "doWsLogout Exit");
	}

	
	@Override
	public void onError(String msg, boolean authResponse) {
		String cmd = null;
		String err_msg = null;
		Intent intent = null;
		
		try {
			Dlog.log("MainAppUI", "onError - " + msg + ", authResponse:" + authResponse);
			
			UIMessageQ.UIMessage m = mMsgQ.msg;
			
			// The message is expected as "<command id> <error text>". The id decides the branch
			// and the rest is the error shown to the user.
			err_msg = StringUtil.FromDelimiter(msg, " ");
			cmd = StringUtil.TillDelimiter(msg, " ");
			
			Dlog.logE("MainAppUI", "onError id:" + cmd + ", errMsg:" + err_msg);

			// This default text is sent only on the login branch, which overwrites it before
			// sending.
			m.param.putString("ERROR_MSG", "Error!!! - " + cmd);
			if (cmd.compareTo("RegisterFromDevice") == 0) {
				// The literal string "null" counts as no error text, so a generic network message
				// is shown instead.
				if (err_msg != null && err_msg.trim().length() > 0 && !err_msg.equalsIgnoreCase("null")) {
					CreateAccount.showMessage(err_msg);
				} else {
					CreateAccount.showMessage("Network Error");
				}
			} else if (cmd.compareTo("login") == 0) {
				
				clearOnSignOut(true);

				m.type = UIMessageQ.UIMessageType.UI_MSG_BEGIN;
				LoginController.setProxy(authResponse);
				if (err_msg != null && err_msg.trim().length() > 0 && !err_msg.equalsIgnoreCase("null")) {
					m.param.putString("ERROR_MSG", "Error!!! - " + err_msg);
				} else {
					err_msg = "Network Error";
					m.param.putString("ERROR_MSG", err_msg);
				}
				// When the response came from authentication, the raw error text replaces the
				// "Error!!! - " prefixed one.
				if (authResponse) {
					m.param.putString("ERROR_MSG", err_msg);
				}
				send(m);
				
			} else if (cmd.compareTo("updateSession") == 0) {
				Dlog.log("MainAppUI", "onError updateSession error msg not req");				
			} else if (StringUtil.StartsWith(cmd, "addContact")) {
				String sipid = StringUtil.FromDelimiter(cmd, " ");
				// Removing the pending entry keeps the waiting list from blocking later adds or
				// updates of the same contact.
				removeFromList(mAddWaitingList, sipid, false);
				refreshContactList(err_msg, "MainAppUI onError addContact");
			} else if (StringUtil.StartsWith(cmd, "updateContact")) {
				String sipid = StringUtil.FromDelimiter(cmd, " ");
				removeFromList(mAddWaitingList, sipid, false);
				refreshContactList(err_msg, "MainAppUI onError addContact");
			} else {
				
					Dlog.logE("MainAppUI", "onError mState:" + mState.name());
				// While signed in, an unhandled error is shown on the contact list screen. In
				// every other state the user is sent back to login.
				if (mState == UISTATE.ACTIVE) {
					intent = new Intent();
					intent.putExtra("ERROR_MSG", "Error - " + cmd);
					intent.putExtra("PROXY_REQ", authResponse);
					CLController.setErrorMessage("Error - " + cmd);
					startNextActivity(54, -1, intent);
				} else {
					LoginController.setErrorMessage("Error - " + cmd);
					startNextActivity(52, -1, AppConst.EMPTY_INTENT);
				}
			}
		} catch (Exception e) {
			Dlog.log("MainAppUI", "onError - Exp:" + e);
			Dlog.error("MainAppUI", e);
		}
	}
	
}
