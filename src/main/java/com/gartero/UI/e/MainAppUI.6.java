package com.gartero.UI.e;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.AlertBox;
import java.util.List;

public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler
{
	private Handler mHandler;
	private UISTATE mState = UISTATE.INIT;
	public UICALLOBJ mAppShareObj;

	public class MYCONTACT
	{
		public String LName;
		public String FName;
		public String Email;
		public String WPhone;
		public String MPhone;
		public String HPhone;
		public String OPhone;
		public String Fax;
		public String AID;
		public String GID;
		public String ABID;
		public String State;
		public String SIPID;
		public String Presence;

		MYCONTACT() {}
	}

	public enum UISTATE {IDLE, SIGNIN, ACTIVE, SIGNOUT, INIT, SIGNING_IN, SIGNING_OUT, EXIT}

	/**
	 * Removes only the first entry whose SIPID, or ABID when bABID is true, equals data. It
	 * returns right after the removal, so shifted indexes never matter. No match is only logged.
	 */
	private void removeFromList(List<MYCONTACT> activeSession, String data, boolean bABID)
	{
		int i;
		MYCONTACT ses;
		if(bABID == false){
			for(i = 0; i < activeSession.size(); i++){
				ses = activeSession.get(i);
				if(ses.SIPID.compareTo(data) == 0){
					activeSession.remove(i);
					return;
				}
			}
		}
		else {
			for(i = 0; i < activeSession.size(); i++){
				ses = activeSession.get(i);
				if(ses.ABID.compareTo(data) == 0){
					activeSession.remove(i);
					return;
				}
			}			
		}
		Dlog.log("MainAppUI", "removeFromList Unable to removeFromList :" + data +", size:" + activeSession.size() );
	}
	/**
	 * Any exception here is logged and swallowed, so the steps after it are skipped.
	 */
	private void doCompleteDelete(String sipid){
		try{
		String dispName = "UNKNOW";
		String dstring = AlertBox.getDefaultValue();
		int id = AlertBox.getId();
		Dlog.log("MainAppUI", "doCompleteDelete " + sipid +", defaultValue:" + dstring );
		MYCONTACT myContact = MainAppUI.getMyContactFromSipid(sipid);
		AlertBox.removeFromAlertQueue(10004, "");
		AlertBox.removeFromAlertQueue(10003, sipid);
		AlertBox.removeFromAlertQueue(10001, "");
		if(myContact != null){
			dispName = myContact.FName + " " + myContact.LName;
			AlertBox.removeFromAlertQueue(R.id.clom_ItemDeleteContact, dispName);
		}
		// Dismiss the open alert only if it shows this contact, by SIP ID or display name, or has
		// id 10001. With no contact found, dispName stays "UNKNOW".
		if(dstring.equals(sipid) || dstring.equals(dispName) 
		|| id == 10001)
		{			
			AlertBox.dismiss(-1, true, true, 501);
			stopRingingOnCall("doCompleteDelete");
			if(CLController.isActiveView())
				AppStatusMgr.unblockCL_UI("MainAppUI");
		}

			IMController.removeViewLaster(sipid);
			AppStatusMgr.removeAllActiveSession(myContact.ABID);

		if(IMController.isRemoteSipidActive(sipid)){
			final String displayName =
					new StringBuilder(String.valueOf(myContact.FName)).append(" ")
							.append(myContact.LName).append(" is no longer your Buddy.")
							.toString();
			// UI changes are posted to mHandler and run later on its thread.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					IMController.setEnabledTyping(false);
					// The name is HTML-encoded because it is inserted into HTML markup.
					IMController.appendToUI("<b>"+ TextUtils.htmlEncode(displayName) +"</b>", true);
				}
			});
		}

		// App sharing is closed only for an accepted session with this same SIP ID.
		if(ASController.isCallAccepted() && mAppShareObj.SIPID.equals(sipid)){
			Dlog.log("MainAppUI", "Buddy deleted, close and clear appShare info.");
			ASController.setIdle(true);
			appShareIdle();
		}
			
		}catch(Exception e){
			Dlog.error("MainAppUI", e);
		}
	}
	public void callback(BaseMessage msg, int engineCB_ID) {
		// In SIGNOUT state only message type 201 is passed on
		if(mState == UISTATE.SIGNOUT && msg.Type() != 201)
		{
			Dlog.log("MainAppUI", "Callback mState:"+mState.name()+", type:"+msg.Type());
			return;
		}
		if(mState == UISTATE.SIGNING_OUT)
		{
			// These message types are dropped while signing out
			switch(msg.Type())
			{
			case 104:
			case 303:
			case 305:
			case 311:
				Dlog.log("MainAppUI", "Callback mState:"+mState.name()+", type:"+msg.Type());
				return;
			default:
				break;
			}
		}
		// Messages not filtered above go to handleEngineEvent with the same callback ID.
		handleEngineEvent(msg, engineCB_ID);
	}
}
