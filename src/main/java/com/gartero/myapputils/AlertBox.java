/*
 * Queues alert dialogs, shows them one at a time through the main UI handler, and turns each
 * button response into a contact, group, instant-message, call or pan/zoom action. showAlert wraps
 * the request in a DialogBox and adds it to mAlertBoxList, putting incoming calls in front; only
 * when the list goes from empty to one entry does postToAlertQueue call showFromAlertQueue. That
 * method posts a runnable that builds and shows the head through prepareAndShowAlert, whose
 * Handler passes the dialog's reply Bundle to doAlertAction. Each action calls setResponseDone,
 * which can drop the head and show the next entry. The static fields mDialog, mDialogId,
 * mDefaultValue and mReponseReceived describe the alert currently on screen and are shared by all
 * these methods.
 */
package com.gartero.myapputils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gartero.UI.R;
import com.gartero.UI.e.ASController;
import com.gartero.UI.e.AppConst;
import com.gartero.UI.e.AppStatusMgr;
import com.gartero.UI.e.CLController;
import com.gartero.UI.e.ContactList;
import com.gartero.UI.e.MainAppUI;
import com.gartero.dUtil.utils.Dlog;

import java.util.LinkedList;
import java.util.List;

public class AlertBox {
	private static String TAG = "AlertBox";
	/**
	 * Pending alerts in display order. The head stays in the list while it is on screen and is
	 * only dropped by removeFromAlertQueue, mostly through setResponseDone(...,
	 * removeFromQueue=true, ...).
	 */
	private static List<DialogBox> mAlertBoxList = new LinkedList<DialogBox>();
	private static Dialog mDialog;
	private static int mDialogId = -1;
	private static String mDefaultValue = "";
	
	/**
	 * Set to false by showFromAlertQueue while an alert is waiting for an answer. It returns to
	 * true through resetLastAlert or through a setResponseDone call that shows the next entry.
	 */
	private static boolean mReponseReceived = true;

	/**
	 * Empties the queue and also closes and forgets the alert currently shown.
	 */
	public static void removeAll() {
		mAlertBoxList.clear(); 
		resetLastAlert();
	}
	
	/**
	 * Puts the current-alert fields back to their idle values: id -1, empty default value,
	 * response received. showFromAlertQueue calls this first, so the previous dialog is closed
	 * before the next head is shown.
	 */
	public static void resetLastAlert() {
		if(mDialog != null)  mDialog.dismiss();
		mDialog = null;
		mDialogId = -1;
		mDefaultValue = "";
		mReponseReceived = true;
	}

	/**
	 * Result codes of show and prepareAndShowAlert. ERR_ACTIVITY_CREATING works out to -3, so it
	 * stays distinct from ERR_SHOW (-1) and ERR_CREATE (-2).
	 */
	private static final int SUCCESS = 1; 
	private static final int ERR_SHOW = -1; 
	private static final int ERR_CREATE = -2; 
	private static final int ERR_ACTIVITY_CREATING = ERR_CREATE-1;
	
	/**
	 * Records the dialog, its id and default value as the current alert, then shows it. A null
	 * dialog or any exception gives ERR_SHOW. An alert that is already recorded is only logged,
	 * and its fields are overwritten.
	 */
	private synchronized static int show(Dialog dialog, int id, String defaultValue) {
		Dlog.log(TAG, "show(dialog, "+id+")"); 
		try {
			if(mDialogId != -1) Dlog.log(TAG, "show - Already alertBox show : "+mDialogId);
			if(dialog != null) {
				if(AppStatusMgr.isViewCreating()) Dlog.log(TAG, "ViewCreating... TO DO");
				
				mDialog = dialog;
				mDialogId = id;
				mDefaultValue = defaultValue;
				
				// The contact list's online-contacts dialog is closed before the alert appears,
				// but only when a contact list exists.
				ContactList cl = CLController.getContactList();
				if (cl != null) cl.dismissOnlineContactsDialog();
				
				mDialog.show();
				return SUCCESS;
			}else {
				Dlog.log(TAG, "show dialog is null"); 
			}
		}catch(Exception e) {
			Dlog.logE(TAG, "show Exp:"+e); 
		}
		return ERR_SHOW;
	}
	
	/**
	 * alertBoxId and alertBoxResponse are only logged. (false,false) marks an alert as awaiting an
	 * answer. (true,true) drops the answered head and shows the next one. (false,true) drops the
	 * head without showing anything, leaving the flag false.
	 */
	public static void setResponseDone(boolean makeVisibleIfAlertInQueue, boolean removeFromQueue, int alertBoxId, int alertBoxResponse) {
		Dlog.log(TAG, "setResponseDone("+makeVisibleIfAlertInQueue+", "+removeFromQueue+", "+alertBoxId+", "+alertBoxResponse+")");
		mReponseReceived = makeVisibleIfAlertInQueue;
		
		// removeFromAlertQueue with id -1 removes index 0, so this assumes the answered alert is
		// still the head.
		if(removeFromQueue)  removeFromAlertQueue(-1, ""); 
		
		// showFromAlertQueue resets the current-alert fields again and posts the new head, if any.
		if(makeVisibleIfAlertInQueue) showFromAlertQueue(alertBoxResponse);
	}
	
	public static boolean isResponseDone() { 
		Dlog.log(TAG, "isResponseDone "+mReponseReceived+", "+mDialogId);
		
		return mReponseReceived; 
	} 

	public static int getId() {
		return mDialogId; 
	}
	
	public static String getDefaultValue() {
		return mDefaultValue; 
	}
	
	/**
	 * The id is copied before resetLastAlert sets mDialogId to -1, so the caller gets the id of
	 * the alert that was closed. When no dialog is recorded, nothing is closed and the queue is
	 * left as it is.
	 */
	public static int dismiss(int id, boolean makeVisibleIfAlertInQueue, boolean removeFromQueue, int alertBoxResponse) {
		Dlog.log(TAG, "dismiss("+id+", "+makeVisibleIfAlertInQueue+", "+alertBoxResponse+")");
		int alertBoxId = mDialogId;
		Dlog.log(TAG, "dismiss mDialogId : "+mDialogId); 
		try {
			if(mDialog != null) {
				mDialog.dismiss();
				resetLastAlert();
				setResponseDone(makeVisibleIfAlertInQueue, removeFromQueue, alertBoxId, alertBoxResponse);
			}
		}catch(Exception ex) {
			Dlog.log(TAG, "dismiss - Unable to dismiss alertBox - Exp:"+ex); 
		}
		return alertBoxId;
	}
	 

	/**
	 * The title is always "Alert". Only the incoming-call id is queued as a priority entry.
	 */
	public static synchronized void showAlert(int id, DialogBox.Type type, Bundle userParams, String message, String defaultValue) {
		DialogBox dialogBox = new DialogBox(id, type, userParams, "Alert", message, defaultValue);
		boolean isPriority = false;
		if(id == AppConst.AB_TITLE_ID_IMCOMING_CALL) isPriority = true; // Incoming call goes to the front of the queue
		postToAlertQueue(dialogBox, isPriority);
	}

	/**
	 * Same as the method above, but the DialogBox also gets an input length limit and a
	 * numbers-only flag.
	 */
	public static synchronized void showAlert(int id, DialogBox.Type type, Bundle userParams, String message, String defaultValue, int maxLength, boolean isNumberOnly) {
		DialogBox dialogBox = new DialogBox(id, type, userParams, "Alert", message, defaultValue, maxLength, isNumberOnly);
		boolean isPriority = false;
		if(id == AppConst.AB_TITLE_ID_IMCOMING_CALL) isPriority = true; // Incoming call goes to the front of the queue
		postToAlertQueue(dialogBox, isPriority);
	}
	
	private synchronized static void postToAlertQueue(DialogBox dialogBox, boolean isPriority) {
		try {
			Dlog.log(TAG, "postToAlertQueue preSize:"+mAlertBoxList.size()+" "+dialogBox.getId()+", front:"+isPriority);
			// Only logged. The same DialogBox can be queued twice, since nothing is rejected here.
			int id = mAlertBoxList.indexOf(dialogBox);
			Dlog.log(TAG, "Existing alerBox index(should be -1) :"+id);
			if(isPriority) {
				mAlertBoxList.add(0, dialogBox);
			}else {
				mAlertBoxList.add(dialogBox);
			}
			id = mAlertBoxList.size();
			Dlog.log(TAG, "update alerBox size :"+id);
			// Display starts only when this entry made the list non-empty. Later entries wait
			// until an answered alert calls setResponseDone with makeVisibleIfAlertInQueue true.
			if(id == 1) showFromAlertQueue(-1);
		}catch(Exception e) {
			Dlog.log(TAG, "postToAlertQueue Exp:"+e);
			Dlog.error(TAG, e);
		}
	}
	
	/**
	 * With alertBoxId -1 the head is removed. Otherwise the first entry with that id is looked at,
	 * and a non-empty strSipId must also equal its default value. The loop stops at the first id
	 * match even when the values differ. Example: queue [NEW_IM "a", NEW_IM "b"] and a call with
	 * (NEW_IM, "b") stops at index 0 and removes nothing.
	 */
	public static synchronized void removeFromAlertQueue(int alertBoxId, String strSipId) {
		int size = mAlertBoxList.size();
		Dlog.log(TAG, "removeFromAlertQueue size:"+size+", alertBoxId:"+alertBoxId+", defaultValue:"+strSipId);
		if(size < 1) return;
		
		DialogBox dialogBox = null;
		try {
			int index = 0;
			if(alertBoxId != -1) {
				for(; index < size; index++) {
					dialogBox = mAlertBoxList.get(index);
					if(dialogBox.getId() == alertBoxId) {// Alert box id
						if(strSipId.length() > 0) {
							if(dialogBox.getDefaultValue().equals(strSipId)) {
								dialogBox = mAlertBoxList.remove(index);
							}
						}else{
							dialogBox = mAlertBoxList.remove(index);
						}
						break;
					}
				}
				// index reaches size only when no entry had the id, since a match always breaks
				// out earlier.
				if(index == size) {
					Dlog.log(TAG, "Unable to find dialog box id "+alertBoxId); 
					return;
				}
			}else{
				dialogBox = mAlertBoxList.remove(0);
			}
			
			if(dialogBox != null) Dlog.log(TAG, "removed dialogBoxId "+dialogBox.getId()); 
		}catch(Exception e) {
			Dlog.error(TAG, e);
		}
	}

	/**
	 * activityId is only used for logging. The head is not removed here; it stays queued until it
	 * is answered.
	 */
	public static synchronized void showFromAlertQueue(int activityId) {
		Dlog.log(TAG, "showFromAlertQueue (called from "+activityId+") size:"+mAlertBoxList.size());
		try {
			
			resetLastAlert();
			
			if(mAlertBoxList.size() < 1) return;
			
			// Without a handler nothing is posted and the response flag stays true after the reset
			// above.
			Handler handler = AppStatusMgr.getMainAppUI().getHandler();
			if(handler != null) {
				final DialogBox dialogBox = mAlertBoxList.get(0);
				
				// The flag is cleared before posting, so isResponseDone reports false while the
				// runnable is still pending.
				setResponseDone(false, false, dialogBox.getId(), AppConst.AB_RESPONSE_INIT);
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The head is read again here: an incoming call put in front of it meanwhile
						// is the alert shown, and an emptied queue shows nothing.
						if(mAlertBoxList.size() < 1) return;
						DialogBox dialogBox = mAlertBoxList.get(0);
						int alertBoxResponse = prepareAndShowAlert(dialogBox);
						
						// The result is only logged. A failed create or show leaves the head in
						// the queue and the response flag false.
						switch(alertBoxResponse) {
							case SUCCESS:
								break;
								
							case ERR_CREATE:
								Dlog.log(TAG, "Unable to CREATE dialog!!! "+dialogBox.getId()); 
								break;
								
							case ERR_SHOW:
								Dlog.log(TAG, "Unable to SHOW dialog!!! "+dialogBox.getId()); 
								break;
								
							case ERR_ACTIVITY_CREATING:
								Dlog.log(TAG, "Unable to ERR_ACTIVITY_CREATING("+AppStatusMgr.getCreatingViewId()+") dialog!!! "+dialogBox.getId()); 
								break;
								
							default:
								Dlog.log(TAG, "Unknow id"); 
								break;
						}
					}
				});
			}
		}catch(Exception e){
			Dlog.log(TAG, "showFromAlertQueue Exp:"+e); 
			Dlog.error(TAG, e);
		}
	};
	
	/**
	 * Blocks the contact list UI first; the unblock calls are in doAlertAction's branches. The
	 * Handler is created with no Looper argument, so it binds to the thread running the posted
	 * runnable, and replies come back on that thread.
	 */
	private static int prepareAndShowAlert(final DialogBox dialogBox) {
		AppStatusMgr.blockCL_UI(TAG+" showAlert");
		
		Handler alertHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				// The DialogBox captured here, rather than the current queue head, goes to
				// doAlertAction together with the reply data.
				doAlertAction(bundle, dialogBox);
			}
		};
		
		Dialog dialog =  dialogBox.create(alertHandler);
		int alertBoxResponse = ERR_CREATE;
		if(dialog != null) {
			alertBoxResponse = show(dialog, dialogBox.getId(), dialogBox.getDefaultValue());
		}else{
			Dlog.log(TAG, "Dialog is null. Unable to open");
		}
		
		
		// This check runs after show, so a view that is being created overrides even SUCCESS with
		// ERR_ACTIVITY_CREATING. The dialog stays shown.
		if(AppStatusMgr.isViewCreating()) {
			alertBoxResponse = ERR_ACTIVITY_CREATING;
		}
		
		return alertBoxResponse;
	}

	/**
	 * Reads AB_ID, AB_EXTRAS, AB_VALUE, AB_RESPONSE and, for PSTN calls, AB_PSTN from the reply.
	 * The switch runs on the button and then on the alert id. All exceptions are only logged.
	 */
	private static void doAlertAction(Bundle bundle, DialogBox dialogBox) {
		try {
			
			Dlog.log(TAG, "doAlertAction "+dialogBox.getId());
			
			// A null reply only unblocks the contact list. setResponseDone is not called, so the
			// queue does not advance.
			if(bundle == null) {
				Dlog.log(TAG, "userResponse is null");
				AppStatusMgr.unblockCL_UI(TAG+" doAlertAction");// Pending activity
				return;
				
			}else{

				// This default applies only when there are no extras. With extras present, getInt
				// gives 0 for a missing ACTIVITY_ID.
				int activityId = AppConst.A_INSTANT_MESSAGE_ID;//Default
				int alertBoxId = bundle.getInt("AB_ID");
				
				Bundle userParams = bundle.getBundle("AB_EXTRAS");
				String defaultValue = bundle.getString("AB_VALUE");
				
				String remoteSipid = "", remoteAbId = "";
				if(userParams != null) {
					remoteSipid = userParams.getString("REMOTE_SIPID");
					remoteAbId = userParams.getString("REMOTE_ABID");
					activityId = userParams.getInt("ACTIVITY_ID");
				}
				int alertBoxResponse = MyUtils.getInt(bundle.getInt("AB_RESPONSE"), -1);
				String message = "";
				
				Dlog.log(TAG, "doAlertAction response:"+alertBoxResponse+" alertBoxId:"+alertBoxId+"("+dialogBox.getId()+")");
				Dlog.log(TAG, "defaultValue:"+defaultValue+", remoteSipid:"+remoteSipid+", remoteAbid:"+remoteAbId);

				switch(alertBoxResponse) {
					case DialogInterface.BUTTON_NEUTRAL:
						if(CLController.isActiveView()) AppStatusMgr.unblockCL_UI(TAG+" doAlertAction ~ve BUTTON_NEUTRAL");// Pending activity
						setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
						
						AppStatusMgr.getMainAppUI().refreshPendingContactList("",TAG+" BUTTON_NEUTRAL");
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:// User has selected no
						// Declining an incoming call rejects either an app share or a call,
						// depending on ACTIVITY_ID.
						switch(alertBoxId) {
							case AppConst.AB_TITLE_ID_RR:// Contact authorization request
								if(CLController.isActiveView()) AppStatusMgr.unblockCL_UI(TAG+" doAlertAction -ve AB_TITLE_ID_RR");// Pending activity
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								message = AppStatusMgr.getMainAppUI().doWsRejectContact(remoteSipid);
								showToastMessage(message);
								if(message.length() > 0) {
							 		AppStatusMgr.getMainAppUI().refreshContactList("",TAG+" BUTTON_NEUTRAL");
								}
								break;
								
							case AppConst.AB_TITLE_ID_NEW_IM:// Pending IM
								negativeResponseForIm(alertBoxId, remoteSipid, activityId);
								break;
							
							case AppConst.AB_TITLE_ID_IMCOMING_CALL:// Incoming call
							    try {
									if(activityId == AppConst.A_APP_SHARE_ID) {
										AppStatusMgr.getMainAppUI().doEcAppShareReject();
									}else {
										AppStatusMgr.getMainAppUI().doEcCallReject(TAG);
									}
									setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
									
									// If the contact list is not the active view, the block is
									// applied again instead of being lifted.
									if(!CLController.isActiveView())  AppStatusMgr.blockCL_UI(TAG+" doAlertAction -ve AB_TITLE_ID_IMCOMING_CALL");// Pending activity
									else AppStatusMgr.unblockCL_UI(TAG+" doAlertAction BUTTON_NEGATIVE");// Pending activity
									AppStatusMgr.getMainAppUI().refreshPendingContactList("",TAG+" doAlertAction -ve AB_TITLE_ID_IMCOMING_CALL");
								} catch (Exception ex) {
									Dlog.log(TAG, "doAlertAction ->BUTTON_NEGATIVE Exp:"+ex); 
									Dlog.error(TAG, ex);
								}
								break;
								
							case R.id.asom_ItemPf_Custom:
							case R.id.asom_ItemZf_Custom:
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								break;
								
							case R.id.clom_ItemPstnCall:
							case R.id.clom_ItemDeleteContact:
							case R.id.clom_ItemAddGroup:
							case R.id.clom_ItemRenameGroup:
							case R.id.clom_ItemDeleteGroup:
								if(CLController.isActiveView()) AppStatusMgr.unblockCL_UI(TAG+" doAlertAction -ve contact/group mgmt");// Pending activity
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								AppStatusMgr.getMainAppUI().refreshPendingContactList("",TAG+" BUTTON_NEUTRAL");
								break;	
								
							default:
								Dlog.log(TAG, "BUTTON_NEGATIVE unknow "+alertBoxId);
								break;
						}
						break;
						
					case DialogInterface.BUTTON_POSITIVE:// User has selected yes to Accept
						switch(alertBoxId) {
							case AppConst.AB_TITLE_ID_RR:// Contact authorization request
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								if(CLController.isActiveView()) AppStatusMgr.unblockCL_UI(TAG+" doAlertAction +ve AB_TITLE_ID_RR");// Pending activity
								message = AppStatusMgr.getMainAppUI().doWsAuthorizeContact(remoteSipid);
								showToastMessage(message);
								if(message.length() > 0) {
							 		AppStatusMgr.getMainAppUI().refreshContactList("", "");
								}
								break;
								
							case AppConst.AB_TITLE_ID_NEW_IM:// Pending IM
								// The IM alert is dropped, but the next alert is not shown here,
								// because the app goes back to the contact view and opens the
								// pending IM activity.
								setResponseDone(false, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								AppStatusMgr.backToContactView();
								
								// The pending activity is looked up with the sender value and the
								// IM activity id as text. It is then started under the key made by
								// joining the two.
								MainAppUI.PendingActivity pendingActivity = AppStatusMgr.getMainAppUI().getPendingActivity(defaultValue, "" + AppConst.A_INSTANT_MESSAGE_ID);
								AppStatusMgr.getMainAppUI().startPendingActivity(pendingActivity, defaultValue + AppConst.A_INSTANT_MESSAGE_ID);
								break;
								
							case AppConst.AB_TITLE_ID_IMCOMING_CALL:// Incoming call
								// As with IM, the call alert is dropped without showing the next
								// one before the call or share is accepted.
								setResponseDone(false, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								AppStatusMgr.backToContactView();
								
								if(activityId == AppConst.A_APP_SHARE_ID) {
									AppStatusMgr.getMainAppUI().doEcAppShareAccept();
								}else {
									AppStatusMgr.getMainAppUI().doEcCallAccept();
								}
								break;
								
							case R.id.asom_ItemPf_Custom:
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								// The number typed into the dialog becomes the pan factor. Only a
								// negative result (the -1 fallback) is refused with a toast. The
								// zoom factor is passed as -1; the zoom case below does the
								// opposite.
								int pVal = MyUtils.getInt(defaultValue, -1);
								if(pVal < 0) {
									message = "Pl enter valid number[0-100]";
									showToastMessage(message);
									
								}else{
									ASController.setPanZoomFactor(pVal, -1);
								}
								break;				
								
							case R.id.asom_ItemZf_Custom:
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								int zVal = MyUtils.getInt(defaultValue, -1);
								if(zVal < 0) {
									message = "Pl enter valid number[0-100]";
									showToastMessage(message);
									
								}else{
									ASController.setPanZoomFactor(-1, zVal);
								}
								break;				

							case R.id.clom_ItemPstnCall:
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
						 		// AB_PSTN selects the action. The IM activity id opens an IM
						 		// screen for the typed number. Any other value starts a call,
						 		// which is a video call only when it equals the video-call id.
						 		int pstnIndex = bundle.getInt("AB_PSTN");
								Dlog.logE(TAG, "AlertBox pstnOption:"+pstnIndex);
								
						 		if(pstnIndex == AppConst.A_INSTANT_MESSAGE_ID) {
						 			Intent startIMIntent = new Intent();
									startIMIntent.putExtra("(*PSTN*)_", defaultValue);
									startIMIntent.putExtra("REMOTE_PRESENCE", "Online");
									startIMIntent.putExtra("PSTN_CALL", "IM");
									// The contact list is marked inactive before the IM activity
									// is started.
									CLController.setActiveView(false);
									
									AppStatusMgr.getMainAppUI().startNextActivity(AppConst.A_INSTANT_MESSAGE_ID, AppConst.A_CONTACT_LIST_ID, startIMIntent);

						 		}else{
									AppStatusMgr.getMainAppUI().doEcCallStart(defaultValue, pstnIndex==AppConst.A_VIDEO_CALL_ID, true);
								}
								break;
								
							case R.id.clom_ItemDeleteContact:// User has selected yes to Delete
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								if(CLController.isActiveView()) AppStatusMgr.unblockCL_UI(TAG+" doAlertAction +ve deleteContact");// Pending activity
								
						 		// With no SIP id, the identity becomes the address-book id, a
						 		// space, the first name, a space and the last name. Example: id
						 		// "42", first "Ann", no last name gives "42 Ann ".
						 		String contactIdentity = remoteSipid;// in case of sipid
						 		if(contactIdentity.trim().length() < 1) {// Identity not available
						 			contactIdentity = remoteAbId;// in case of abid
						 			contactIdentity += ' '+MyUtils.getString(userParams.getString("FIRSTNAME"), "");
						 			contactIdentity += ' '+MyUtils.getString(userParams.getString("LASTNAME"), "");
						 		}
						 		message = AppStatusMgr.getMainAppUI().doWsDeleteContact(contactIdentity);
								showToastMessage(message);
								
						 		if(message.length() > 0) {
						 			AppStatusMgr.getMainAppUI().refreshContactList("", "");
						 		}
						 		Dlog.log(TAG, " webservice message has sent.");
								break;				

							case R.id.clom_ItemAddGroup:
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								if(CLController.isActiveView()) AppStatusMgr.unblockCL_UI(TAG+" doAlertAction +ve addGroup");// Pending activity

								message = CLController.addGroup(defaultValue);
								showToastMessage(message);
								
								if(message.length() > 0) {
							 		AppStatusMgr.getMainAppUI().refreshContactList("", "");
								}
							 	break;
								
							case R.id.clom_ItemRenameGroup:
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								if(CLController.isActiveView()) AppStatusMgr.unblockCL_UI(TAG+" doAlertAction +ve renameGroup");// Pending activity

								message = CLController.renameGroup(CLController.getOldGroupName(), defaultValue);
								showToastMessage(message);
								
								if(message.length() > 0) {
									AppStatusMgr.getMainAppUI().refreshContactList("", "");
								}
							 	break;
								
							case R.id.clom_ItemDeleteGroup:
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								
								if(CLController.isActiveView()) AppStatusMgr.unblockCL_UI(TAG+" doAlertAction +ve deleteGroup");// Pending activity
								
								message = CLController.deleteGroup(defaultValue);
								showToastMessage(message);
								
								if(message.length() > 0) {
									AppStatusMgr.getMainAppUI().refreshContactList("", "");
								}
							 	break;
								
							default:
								Dlog.log(TAG, "BUTTON_POSITIVE unknow "+alertBoxId);
								break;
								
						}
						break;
						
					// A terminated alert from this group is normally dropped and the next one
					// shown. IM alerts leave the queue alone.
					case AppConst.AB_RESPONSE_TERMINATE:
						switch(alertBoxId) {
							case AppConst.AB_TITLE_ID_RR:
							case R.id.clom_ItemDeleteContact:
							case R.id.clom_ItemAddGroup:
							case R.id.clom_ItemRenameGroup:
							case R.id.clom_ItemDeleteGroup:
								// Keep the queue untouched while an incoming call alert is shown
								if(mDialogId != AppConst.AB_TITLE_ID_IMCOMING_CALL) setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								break;
								
							case AppConst.AB_TITLE_ID_NEW_IM:
								break;
								
							default:
								setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
								break;
						}
						break;
						
					default:
						Dlog.log(TAG, "BUTTON_ unknow alertBoxResponse:"+alertBoxResponse);
						break;
				}
			}
		} catch (Exception ex) {
			Dlog.log(TAG, "doAlertAction Exp:"+ex); 
			Dlog.error(TAG, ex);
		}
	}

	/**
	 * Removes the pending IM activity for the sender. If the contact list is not active, it blocks
	 * the list and shows the next alert. Otherwise it drops the head without showing the next
	 * alert and unblocks the list. Either way the contact list is refreshed afterwards.
	 */
	private static void negativeResponseForIm(int alertBoxId,
			String remoteSipid, int activityId) throws Exception {
		AppStatusMgr.getMainAppUI().removePendingActivity(remoteSipid, activityId+"");
		 if(!CLController.isActiveView()) {
			AppStatusMgr.blockCL_UI(TAG+" doAlertAction BUTTON_NEGATIVE");// Pending activity
			
			setResponseDone(true, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
		}else{
			setResponseDone(false, true, alertBoxId, AppConst.AB_RESPONSE_FINISHED);
		 	
		 	AppStatusMgr.unblockCL_UI(TAG+" doAlertAction BUTTON_NEGATIVE");// Pending activity
		}
		 
		AppStatusMgr.getMainAppUI().refreshContactList("", TAG+" doAlertAction BUTTON_NEGATIVE");
	}
	
	
	/**
	 * Null or empty messages are ignored. Because the toast is posted to the main handler, nothing
	 * appears when there is no handler. Errors are only logged.
	 */
	private static void showToastMessage(final String msg) {// To show message in UI thread
		Dlog.log(TAG, "showMessage "+msg);
		if(msg == null) return;
		try {
			if(msg.length() >= 1) {
				Handler handler = AppStatusMgr.getMainAppUI().getHandler();
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.toast(CLController.getContext(), msg);
						}
					});
				}
			}
			
		} catch (Exception e) {
			Dlog.log(TAG, "showMessage()"+e); 
		}
	}
	
}
