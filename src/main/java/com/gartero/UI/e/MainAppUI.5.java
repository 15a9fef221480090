package com.gartero.UI.e;

import android.app.Activity;
import android.os.Handler;

import com.gartero.MasDef;
import com.gartero.dEngine.dEngine;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main activity. It receives web service results and forwards contact, group and session changes
 * to the engine and the contact list UI.
 */
public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler  {

	/**
	 * Contact as shown in the UI. Fields stay null until set. State takes values such as "Active",
	 * "Pending", "Blocked" and "RR". Presence takes "Offline" or "Blocked".
	 */
	public class MYCONTACT {
		public String FName, LName, HPhone, WPhone, MPhone, OPhone, Fax, Email, State,
		Presence, AID, SIPID, ABID, GID;
		MYCONTACT() {
		}
	}

	public enum UISTATE {
		IDLE, SIGNIN, ACTIVE, SIGNOUT, INIT, SIGNING_IN, SIGNING_OUT, EXIT, 
	}
	
	private UIMessageQ	mMsgQ;
	private DataModel mDataModel;

	private dEngine mEngine;
	/**
	 * Starts in INIT. onSuccess ignores replies while in EXIT or SIGNOUT.
	 */
	private UISTATE mState = UISTATE.INIT;
	
	private Handler mHandler;

	public DataModel.PSTN mPstn;

	/**
	 * mAddWaitingList holds contacts whose add or update request awaits the server's answer.
	 */
	public List<MYCONTACT> mContactList, mAddWaitingList;
	public Map<String, String> mGroups;
	
	/**
	 * Web service replies are dispatched on the request id: exact ids for register, login and
	 * session update, and prefixes for the rest. An empty response or one holding ERROR_KEY counts
	 * as failure. Replies that arrive after exit or sign-out are dropped.
	 */
	@Override
	public void onSuccess(String id, String response) {
		Dlog.log("MainAppUI", "onSuccess id="+id+", mState:"+mState.name());
		if(mState == UISTATE.EXIT){
			Dlog.log("MainAppUI", "Returning...");
			return;
		} else if(mState == UISTATE.SIGNOUT){
			Dlog.log("MainAppUI", "Returning...");
			return;
		}

		// Responses containing this tag are treated as server errors.
		String ERROR_KEY = "<damaka><err>";
		String errMsg;
		// This is the queue's one shared message object, not a new one, so every branch that sends
		// it must set type and ERROR_MSG itself.
		UIMessageQ.UIMessage msg = mMsgQ.msg;
		
		if (id.compareTo("RegisterFromDevice") == 0) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);

					// If the server gave no readable error, a generic message is shown instead.
					if (errMsg.length() < 1)
						errMsg = "Unable to register at this time. Try again later.";

					Dlog.log("MainAppUI", "Registration fail - " + errMsg);

					CreateAccount.showMessage(errMsg);
				} else {
					CreateAccount.dismissProgressBar();

					// On success the new account's name becomes the login user. The UI returns to
					// IDLE with the success text in ERROR_MSG.
					LoginController.setUsername(CreateAccount.getUsername(), "MainAppUIonSuccess-RegisterFromDevice");

					LoginController.setNewAccountReg(true);
					mState =UISTATE.IDLE;
					msg.type = UIMessageQ.UIMessageType.UI_MSG_BEGIN;
					msg.param.putString("ERROR_MSG", "Account successfully created");
					send(msg);
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (id.compareTo("login") == 0) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					// A failed login returns to IDLE and clears the sign-in state before the begin
					// message is sent.
					mState =UISTATE.IDLE;
					
					msg.type = UIMessageQ.UIMessageType.UI_MSG_BEGIN;
					if (errMsg.length() < 1)
						errMsg = "Invalid Username or Password";
					msg.param.putString("ERROR_MSG", errMsg);

					Dlog.log("MainAppUI", "Login fail - " + errMsg);
					clearOnSignOut(true);
				} else {
					// The data model is cleared and mPstn nulled before parsing. If parse throws,
					// no PSTN data from an earlier login is left for DialOut.
					clearDataModel();
					mPstn = null;

					mDataModel.parse(response);
					mPstn = mDataModel.mPstn;
					
					// With PSTN calling disabled, both copies are nulled, so DialOut below is
					// skipped and later readers of the data model see no PSTN.
					if(!MasDef.ENABLE_PSTN_CALL){
						mPstn= null;
						mDataModel.mPstn = null;
					}

					if(mPstn != null){
						// The password is masked in the log. The other PSTN fields are logged as
						// received.
						Dlog.log("MainAppUI", "HandleEngineEvent ENGINE_P2P_PRELOGIN_RESPONSE->DialOut=>username:"+mPstn.username+", password:****"+
								", callerId:"+mPstn.callerId+", providerId:"+ mPstn.providerId+", domain:"+mPstn.domain+", proxyAddress:"+mPstn.proxyAddress+
								", proxyPort:"+mPstn.proxyPort+", expirationHeader:"+mPstn.expirationHeader+", transport:"+mPstn.transport+", vendor:"+mPstn.vendor);
						Dlog.log("MainAppUI", "HandleEngineEvent ENGINE_P2P_PRELOGIN_RESPONSE->DialOut=>PublicID:"+mPstn.PublicID+", PrivateID:"+mPstn.PrivateID
								+ ", SupportPresence:" + mPstn.SupportPresence);
						mEngine.DialOut(mPstn.username, mPstn.password, mPstn.callerId, mPstn.providerId,  mPstn.domain,
										 mPstn.proxyAddress, mPstn.proxyPort, mPstn.expirationHeader, mPstn.transport, mPstn.vendor, 
										 mPstn.PublicID, mPstn.PrivateID, mPstn.SupportPresence);
					}
					msg.param.putString("ERROR_MSG", "");
					msg.type = UIMessageQ.UIMessageType.UI_MSG_LOGIN_DONE;
					Dlog.log("MainAppUI", "Login success");
				}
				// Both login outcomes send here. If an exception is thrown first, no message is
				// sent.
				send(msg);
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (id.compareTo("updateSession") == 0) {
			if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				// A failed session update ends the session with a logout.
				doWsLogout();
			} else {
				clearDataModel();
				mDataModel.parseUpdate(response);
				
				Map<String, String> Args = new HashMap<String, String>();
				Args.put("AID", mDataModel.mLoginParams.Prev_AID);
				Args.put("IP", mDataModel.mLoginParams.Prev_IP);
				Args.put("PORT", StringUtil.Format("%d", mDataModel.mLoginParams.Prev_Port));
				Args.put("NATIP", mDataModel.mLoginParams.Prev_NatIP);
				Args.put("NATPORT",StringUtil.Format("%d", mDataModel.mLoginParams.Prev_NatPort));
				Args.put("NATTYPE",StringUtil.Format("%d", mDataModel.mLoginParams.Prev_NatType));
				Args.put("SID", mDataModel.mLoginParams.Prev_SID);
				Args.put("NEWSID", mDataModel.mLoginParams.SID);
				
				Dlog.log("MainAppUI", "OnSuccess: UpdateSession -- SID = "+ Args.get("NEWSID") + " Prev SID = "+ Args.get("SID"));
				// The previous session must be terminated before the contact list is handed to the
				// engine.
				mEngine.P2PActivity("P2P_TERMINATEEXISTINGSESSION", Args);
				
				// Args is reused after P2P_TERMINATEEXISTINGSESSION, so it is cleared here to keep
				// the session keys out of the contact list.
				Args.clear();
                // The three indexes count separately, so keys stay dense per kind. For contacts in
                // states Active, Pending and Blocked, the keys are CT0_*, IR0_* and CT1_*.
                // Contacts in any other state are left out of P2P_CONTACTS.
                int Idx=0, IR_Idx=0, RR_Idx=0;
                for (DataModel.CONTACT contact : mDataModel.mContactsList) {
                	if ( contact.State.equalsIgnoreCase("Active") || contact.State.equalsIgnoreCase("IAmBlocked") || contact.State.equalsIgnoreCase("Blocked") )
					{
                		Args.put(StringUtil.Format("CT%d_IP", Idx), contact.IP);
                		Args.put(StringUtil.Format("CT%d_PORT", Idx), StringUtil.Format("%d", contact.Port));
                		Args.put(StringUtil.Format("CT%d_NATIP", Idx), contact.NatIP);
                		Args.put(StringUtil.Format("CT%d_NATPORT", Idx), StringUtil.Format("%d", contact.NatPort));
                		Args.put(StringUtil.Format("CT%d_NATTYPE", Idx), StringUtil.Format("%d", contact.NatType));
                		Args.put(StringUtil.Format("CT%d_AID", Idx), contact.AID);
                		Args.put(StringUtil.Format("CT%d_SIPID", Idx), contact.SIPID);
                		Args.put(StringUtil.Format("CT%d_STATUS", Idx), contact.State);
	                	Idx++;
					}
					else if ( contact.State.equalsIgnoreCase("Pending") )
					{
						Args.put(StringUtil.Format("IR%d_IP", IR_Idx), contact.IP);
						Args.put(StringUtil.Format("IR%d_PORT", IR_Idx), StringUtil.Format("%d", contact.Port));
						Args.put(StringUtil.Format("IR%d_NATIP", IR_Idx), contact.NatIP);
						Args.put(StringUtil.Format("IR%d_NATPORT", IR_Idx), StringUtil.Format("%d", contact.NatPort));
						Args.put(StringUtil.Format("IR%d_NATTYPE", IR_Idx), StringUtil.Format("%d", contact.NatType));
						Args.put(StringUtil.Format("IR%d_AID", IR_Idx), contact.AID);
						Args.put(StringUtil.Format("IR%d_SIPID", IR_Idx), contact.SIPID);
	                	IR_Idx++;
					}
					else if ( contact.State.equalsIgnoreCase("RR") )
					{
	                	Args.put(StringUtil.Format("RR%d_IP", RR_Idx), contact.IP);
	                	Args.put(StringUtil.Format("RR%d_PORT", RR_Idx), StringUtil.Format("%d", contact.Port));
	                	Args.put(StringUtil.Format("RR%d_NATIP", RR_Idx), contact.NatIP);
	                	Args.put(StringUtil.Format("RR%d_NATPORT", RR_Idx), StringUtil.Format("%d", contact.NatPort));
	                	Args.put(StringUtil.Format("RR%d_NATTYPE", RR_Idx), StringUtil.Format("%d", contact.NatType));
	                	Args.put(StringUtil.Format("RR%d_AID", RR_Idx), contact.AID);
	                	Args.put(StringUtil.Format("RR%d_SIPID", RR_Idx), contact.SIPID);
	                	RR_Idx++;
					}

				}
                mEngine.P2PActivity("P2P_CONTACTS", Args);	
			}		
		} else if (StringUtil.StartsWith(id, "startVideoCall")) {    	 
			Dlog.log("MainAppUI", response + "");
		} else if (StringUtil.StartsWith(id, "endVideoCall")) {    	   	 
			Dlog.log("MainAppUI",  response + "");
		} else if (StringUtil.StartsWith(id, "addContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					removeFromList(mAddWaitingList, sipid, false); 
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to add this contact:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					Dlog.log("MainAppUI", "Successfully added this contact");

					MYCONTACT myContact = null;
					int iterw;
					// Add requests are matched to their confirmation by the SIPID put into the
					// request id. The confirmed entry moves from the waiting list to the top of
					// the contact list.
					for (iterw = 0; iterw < mAddWaitingList.size(); iterw++) {
						myContact = mAddWaitingList.get(iterw);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}
					// The loop leaves myContact on the last entry even when nothing matched. This
					// size check is what tells a miss from a hit. An empty waiting list also
					// returns here.
					if (iterw == mAddWaitingList.size()) {
						Dlog.log("MainAppUI", id + " return");
						return;
					}

					DataModel.CONTACT ac = mDataModel.parseAddContact(response);
					if (ac == null) {
						Dlog.log("MainAppUI", "contact is null");
						return;
					}
					myContact.AID = ac.AID;
					myContact.ABID = ac.ABID;
					myContact.SIPID = ac.SIPID;
					// State and presence are set only when the server returned a non-empty SIPID.
					// Otherwise they keep whatever the waiting entry held.
					if (myContact.SIPID.length() > 0) {
						myContact.Presence = "Offline";
						myContact.State = "Pending";
					}
					mContactList.add(0, myContact);
					mAddWaitingList.remove(myContact);

                    Map<String, String> Args = new HashMap<String, String>();
					Args.put("SIPID", ac.SIPID);
					Args.put("AID", ac.AID);
					Args.put("IP", ac.IP);
					Args.put("PORT", StringUtil.Format("%d", ac.Port));
					Args.put("NATIP", ac.NatIP);
					Args.put("NATPORT",StringUtil.Format("%d", ac.NatPort));
					Args.put("NATTYPE",StringUtil.Format("%d", ac.NatType));
					
					mEngine.P2PActivity("P2P_ADDCONTACT", Args);
					refreshContactList("", "MainAppUIonSuccess-addContact");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}
		} else if (StringUtil.StartsWith(id, "updateContact")) {
			try {
				String abid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					// The failed update is dropped from the waiting list by ABID. Add failures
					// pass a SIPID with false instead.
					removeFromList(mAddWaitingList, abid, true);
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to update this contact:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					MYCONTACT myContactW = null;
					int iterw;
					for (iterw = 0; iterw < mAddWaitingList.size(); iterw++) {
						myContactW = mAddWaitingList.get(iterw);
						if (myContactW.ABID.compareTo(abid) == 0)
							break;
					}
					if (iterw == mAddWaitingList.size()) {
						Dlog.log("MainAppUI", id + " return");
						return;
					}

					MYCONTACT myContact = null;
					int iter;
					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.ABID.compareTo(abid) == 0)
							break;
					}
					if (iter == mContactList.size()) {
						return;
					}
					// Only the editable fields are copied from the waiting entry. SIPID, AID,
					// ABID, State and Presence of the listed contact stay as they were.
					myContact.FName = myContactW.FName;
					myContact.LName = myContactW.LName;
					myContact.HPhone = myContactW.HPhone;
					myContact.WPhone = myContactW.WPhone;
					myContact.MPhone = myContactW.MPhone;
					myContact.OPhone = myContactW.OPhone;
					myContact.Fax = myContactW.Fax;
					myContact.Email = myContactW.Email;
					myContact.GID = myContactW.GID;
					// Removing and re-adding at the same index keeps the contact's position in the
					// list.
					mContactList.remove(iter);
					mContactList.add(iter, myContact);
					mAddWaitingList.remove(iterw);
					refreshContactList("", "MainAppUIonSuccess-updateContact");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}
		} else if (StringUtil.StartsWith(id, "deleteContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				sipid = sipid.trim();
				Dlog.log("MainAppUI", "delete Contact sipid:"+sipid);

				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to delete this contact:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					MYCONTACT myContact = null;
					int iter;
					// an id that still holds a space after the ABID is an address book (PSTN) contact
					boolean pstnContact = sipid.contains(" ");
					if( !pstnContact){
						for (iter = 0; iter < mContactList.size(); iter++) {
							myContact = mContactList.get(iter);
							if (myContact.SIPID.compareTo(sipid) == 0) {
								break;
							}
						}
					}else{
						// The ABID is the part before the remaining space. Address book entries
						// are matched on it rather than on SIPID.
						String abid = StringUtil.TillDelimiter(sipid, " ");
						Dlog.log("MainAppUI", "deleteContact addressBook abid:"+abid+".");
						for (iter = 0; iter < mContactList.size(); iter++) {
							myContact = mContactList.get(iter);
							if (myContact.ABID.compareTo(abid) == 0)
								break;
						}
					}
					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI", id + " return");
					} else {
						// Address book entries are not P2P buddies, so the engine is not told.
						// They are still removed from the chat views, the sessions and the list.
						if( !pstnContact){
							Dlog.logE("MainAppUI", "onSuccess myContact.State:"+ myContact.State);
							// A pending contact needs the address data from the response to
							// withdraw the request. A confirmed buddy is deleted by SIPID alone.
							if (myContact.State != null && myContact.State.compareTo("Pending") == 0) {
								DataModel.CONTACT dc = mDataModel.parseDBUContact(response);
								if (dc == null) {
									Dlog.log("MainAppUI", "contact is null");
									return;
								}
								Map<String, String> Args = new HashMap<String, String>();
								Args.put("SIPID", sipid);
								Args.put("AID", dc.AID);
								Args.put("IP", dc.IP);
								Args.put("PORT", dc.Port + "");
								Args.put("NATIP", dc.NatIP);
								Args.put("NATPORT", dc.NatPort + "");
								Args.put("NATTYPE", dc.NatType + "");							
								mEngine.P2PActivity("P2P_DELETEPENDINGCONTACT", Args);
							} 
							else {
								Map<String, String> Args = new HashMap<String, String>();
								Args.put("SIPID", sipid);
								mEngine.P2PActivity("P2P_DELETECONTACT", Args);					
							}
						}
						IMController.removeViewLaster(sipid);
						AppStatusMgr.removeAllActiveSession(myContact.ABID);
						
						mContactList.remove(iter);
						refreshContactList("", "MainAppUIonSuccess-deleteContact");			
						
						// myContact is still held after its removal from the list, so its names
						// can be used in the notice. The notice is posted to mHandler rather than
						// touching the chat view from this callback.
						boolean isActiveChat = IMController.isRemoteSipidActive(sipid);
						if( isActiveChat ){
							final String displayName = myContact.FName +" "+myContact.LName+" is no longer your Buddy.";
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									IMController.setEnabledTyping(false);
									IMController.appendToUI("<b>"+displayName+"</b>", true);
								}

							});						
						}						
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "rejectContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				// For reject, authorize, block and unblock, an error response is ignored and the
				// list is left unchanged.
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT myContact = null;
					int iter;
					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}
					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI",  id + " return");
					} else {
						DataModel.CONTACT ac = mDataModel.parseAuthContact(response);
						if (ac == null) {
							Dlog.log("MainAppUI", "contact is null");
							return;
						}
						Map<String, String> Args = new HashMap<String, String>();
						Args.put("ABID", ac.ABID);
						Args.put("SIPID", ac.SIPID);
						Args.put("AID", ac.AID);
						Args.put("IP", ac.IP);
						Args.put("PORT", StringUtil.Format("%d", ac.Port));
						Args.put("NATIP", ac.NatIP);
						Args.put("NATPORT", StringUtil.Format("%d", ac.NatPort));
						Args.put("NATTYPE", StringUtil.Format("%d", ac.NatType));
						Args.put("Action", "REJECTED");
						
						// The engine is told before the contact is removed from the list.
						mEngine.P2PActivity("P2P_AUTHORIZE_CONTACT", Args);
						mContactList.remove(iter);
						refreshContactList("","MainAppUIonSuccess-rejectContact");
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "authorizeContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT myContact = null;
					int iter;
					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}
					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI",  id + " return");
					} else {
						DataModel.CONTACT ac = mDataModel.parseAuthContact(response);
						if (ac == null) {
							Dlog.log("MainAppUI", "contact is null");
							return;
						}
						Map<String, String> Args = new HashMap<String, String>();
						Args.put("ABID", ac.ABID);
						Args.put("SIPID", ac.SIPID);
						Args.put("AID", ac.AID);
						Args.put("IP", ac.IP);
						Args.put("PORT", StringUtil.Format("%d", ac.Port));
						Args.put("NATIP", ac.NatIP);
						Args.put("NATPORT", StringUtil.Format("%d", ac.NatPort));
						Args.put("NATTYPE", StringUtil.Format("%d", ac.NatType));
						Args.put("Action", "ACCEPTED");
						mEngine.P2PActivity("P2P_AUTHORIZE_CONTACT", Args);
					
						myContact.State = "Active";
						myContact.Presence = "Offline";
						
						// Without a group id in the response, the contact goes to the group named
						// "Other". This is null if no such group exists.
						if( ac.GID != null && ac.GID.trim().length() >= 1 )
							myContact.GID = ac.GID;
						else
							myContact.GID = mGroups.get("Other");
						myContact.ABID = ac.ABID;
						myContact.AID = ac.AID;
						
						mContactList.remove(iter);
						mContactList.add(iter, myContact);
						Dlog.log("MainAppUI", "ac.ABID:"+ ac.ABID+", myContact.ABID:"+ myContact.ABID+", ac.gid:"+ac.GID);
						refreshContactList("","MainAppUIonSuccess-authorizeContact");
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "blockContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT myContact = null;
					int iter;

					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}

					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI", id + " return");
					} else {
						// The presence before blocking is kept so the UI update can move from the
						// old presence to "Blocked". The final copies are needed by the anonymous
						// Runnable.
						final String prevPresence = myContact.Presence;
						final MYCONTACT _myContact = myContact;
						
						myContact.State = "Blocked";
						myContact.Presence = "Blocked";

						mContactList.remove(iter);
						mContactList.add(iter, myContact);
						
						Map<String, String> Args = new HashMap<String, String>();
						Args.put("SIPID", sipid);
						mEngine.P2PActivity("P2P_BLOCKCONTACT", Args);
						
						CLController.getHandler().post(new Runnable() {
							@Override
							public void run() {
								CLController.updatePresenceOnUI(_myContact, prevPresence);
							}
						});	
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "unblockContact")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT myContact = null;
					int iter;

					for (iter = 0; iter < mContactList.size(); iter++) {
						myContact = mContactList.get(iter);
						if (myContact.SIPID.compareTo(sipid) == 0)
							break;
					}
					if (iter == mContactList.size()) {
						Dlog.log("MainAppUI", id + " return");
					} else {
						DataModel.CONTACT bc = mDataModel.parseDBUContact(response);
						if (bc == null) {
							Dlog.log("MainAppUI", "contact is null");
							return;
						}

						myContact.State = "Active";
						myContact.Presence = "Offline";
						
						mContactList.remove(iter);
						mContactList.add(iter, myContact);
						
						Map<String, String> Args = new HashMap<String, String>();
						Args.put("SIPID", sipid);
						Args.put("AID", bc.AID);
						Args.put("IP", bc.IP);
						Args.put("PORT",StringUtil.Format("%d", bc.Port));
						Args.put("NATIP", bc.NatIP);
						Args.put("NATPORT", StringUtil.Format("%d", bc.NatPort));
						Args.put("NATTYPE",StringUtil.Format("%d", bc.NatType));
						mEngine.P2PActivity("P2P_UNBLOCKCONTACT", Args);
						
						final MYCONTACT _myContact = myContact;
						CLController.getHandler().post(new Runnable() {
							@Override
							public void run() {
								CLController.updatePresenceOnUI(_myContact, "Offline");
							}
						});	
					}
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "buddyAcceptedConfirm")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");

				MYCONTACT myContact = null;
				int iter;

				for (iter = 0; iter < mContactList.size(); iter++) {
					myContact = mContactList.get(iter);
					if (myContact.SIPID.compareTo(sipid) == 0)
						break;
				}

				if (iter == mContactList.size()) {
					Dlog.log("MainAppUI", id + " return");
					return;
				} else if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY) || StringUtil.Contains(response, "<damaka><BUDDYDELETEDSIPID>")) {
					// the buddy was deleted meanwhile, drop it
					mEngine.Unsubscribe(sipid);
					mContactList.remove(iter);
				}
				else{
					// The subscription key is the SIPID with ":active" appended, e.g. "u1" becomes
					// "u1:active".
					mEngine.Subscribe(StringUtil.Format("%s:active", sipid), true);
					mEngine.CheckPresence(sipid);

					myContact.State = "Active";
					myContact.Presence = "Offline";

					mContactList.remove(iter);
					mContactList.add(iter, myContact);
				}
				refreshContactList("","MainAppUIonSuccess-buddyAcceptedConfirm");				
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "buddyDeletedConfirm")) {
			try {
				Dlog.logE("MainAppUI", "id : "+id);
				String sipid = StringUtil.FromDelimiter(id, " ");
				// Only a response that carries the deleted-buddy marker is acted on. Errors and
				// any other answer change nothing.
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY) || !StringUtil.Contains(response, "<damaka><BUDDYDELETEDSIPID>")) {
				} else {
					// The engine side is torn down first. Then the SIPID is removed from both the
					// waiting list and the contact list, whichever holds it.
					mEngine.Unsubscribe(sipid);
					mEngine.TerminateFeature(sipid);
					doCompleteDelete(sipid);
					
					removeFromList(mAddWaitingList, sipid, false);
					removeFromList(mContactList, sipid, false);
					refreshContactList("","MainAppUI onSuccess-buddyDeletedConfirm");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "getAuthRequestorInfo")) {
			try {
				String sipid = StringUtil.FromDelimiter(id, " ");
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
				} else {
					MYCONTACT contact = new MYCONTACT();
					DataModel.CONTACT ari = mDataModel.parseARInfo(response);
					if (ari == null) {
						Dlog.log("MainAppUI", "ari or contact is null");
						return;
					}
					contact.SIPID = sipid;
					contact.FName = ari.FName;
					contact.LName = ari.LName;
					contact.HPhone = "";
					contact.WPhone = "";
					contact.MPhone = "";
					contact.OPhone = "";
					contact.Fax = "";
					contact.Email = "";
					// State "RR" marks an incoming request. updateSession sends such contacts
					// under the RR*_ keys. The new entry is appended at the end of the list.
					contact.State = "RR";
					contact.Presence = "Offline";

					mContactList.add(contact);
					refreshContactList("","MainAppUIonSuccess-getAuthRequestorInfo");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "addgroup")) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to add this group:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					// parseGroupInfo fills these buffers as output values.
					StringBuffer gid = new StringBuffer();
					StringBuffer gName = new StringBuffer();
					mDataModel.parseGroupInfo(response, gid, gName);
					// mGroups maps group name to id. Adding a name that already exists replaces
					// its id.
					mGroups.put(gName.toString(), gid.toString());
					refreshContactList("","MainAppUIonSuccess-addgroup");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "deletegroup")) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to delete this group:"+errMsg);
				} else {
					StringBuffer gid = new StringBuffer();
					StringBuffer gName = new StringBuffer();
					mDataModel.parseGroupInfo(response, gid, gName);					
					// The name is found by reverse lookup on the id. It is removed only if that id
					// is really present.
					String groupname = MyUtils.getMapKey(mGroups, gid.toString());		
					Dlog.log("MainAppUI", gName.toString() + "-"+gid.toString() + " - "+groupname);
					if (mGroups.containsValue(gid.toString())) {
						mGroups.remove(groupname);
						CLController.removeExpandedGroup(groupname);
					}					
					refreshContactList("","MainAppUIonSuccess-deletegroup");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "renamegroup")) {
			try {
				if (response.length() == 0 || StringUtil.Contains(response, ERROR_KEY)) {
					errMsg = UnrollXml.getOnSuccessErrMsg(response);
					Dlog.log("MainAppUI", "Unable to rename this group:"+errMsg);
					CLController.showToastMessage(errMsg);
				} else {
					StringBuffer gid = new StringBuffer();
					StringBuffer gName = new StringBuffer();
					mDataModel.parseGroupInfo(response, gid, gName);
					// drop the old name of the group before adding the new one
					if (mGroups.containsValue(gid.toString())) {
						String key = MyUtils.getMapKey(mGroups, gid.toString());
						mGroups.remove(key);						
					}
					mGroups.put(gName.toString(), gid.toString());
					refreshContactList("","MainAppUIonSuccess-renamegroup");
				}
			} catch (Exception Exp) {
				Dlog.log("MainAppUI", "onSuccess-"+id+"-Exp:"+Exp);
			}

		} else if (StringUtil.StartsWith(id, "logout")) {
			// Local state is cleared at once. The engine's end message is expected to finish the
			// sign-out.
			clearOnSignOut(true);
			Dlog.log("MainAppUI", "Expecting Engine Message MESSAGE_END(201).");
		} 
		else if (StringUtil.StartsWith(id, "buddyCheck")) {
			try{				
				ArrayList<DataModel.BUDDYCHECK_PARAMS> buddyCheckList = mDataModel.parseBuddyCheckResponse(response);
				// The entries are wrapped into one string. For a single buddy x in state y, it
				// reads "<BuddyCheck><x:y/></BuddyCheck>". An empty list gives
				// "<BuddyCheck></BuddyCheck>". This response gets no error-key check.
				String buddyListStr = "<BuddyCheck>";
				for(int iter = 0; iter < buddyCheckList.size(); iter++){
					DataModel.BUDDYCHECK_PARAMS buddy = buddyCheckList.get(iter);
					buddyListStr += "<"+buddy.buddy+":"+buddy.state+"/>"; 
				}
				buddyListStr += "</BuddyCheck>";
				Dlog.log("MainAppUI", "OnSuccess buddyCheck---> buddyListStr:"+ buddyListStr);
				mEngine.BuddyCheck(buddyListStr);
			}catch(Exception e){
				Dlog.logE("MainAppUI", "Exception in BuddyCheck webservice msg"+e);
			}
		}
		else {
			Dlog.log("MainAppUI", "Unknow onSuccess result...");
		}
	}
}
