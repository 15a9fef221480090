/*
 * Reacts to cellular call state changes by acting on the app's call through the main UI from
 * AppStatusMgr. Ringing holds the app call if it is not already held and forces the speaker on.
 * Off-hook restores the user's captured speaker state. Idle lifts only the hold this listener
 * placed, reapplies the app's speaker choice and sets VideoCall.mGsmCallEnded.
 */
package com.gartero.dAudio;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gartero.UI.e.AppStatusMgr;
import com.gartero.UI.e.VideoCall;
import com.gartero.dUtil.utils.Dlog;

public class GsmPhoneStateListener extends PhoneStateListener {
	private String TAG = "GsmPhoneStateListener";
	/**
	 * True only between a RINGING that placed the hold and the IDLE that lifts it.
	 */
	private boolean mHoldState;
	
    public void onCallStateChanged(int state, String incomingNumber) {
      try {
    	  Dlog.log(TAG, "onCallStateChanged state:"+state+", incomingNumber:"+incomingNumber);
          switch (state) {
              case TelephonyManager.CALL_STATE_IDLE:
                  Dlog.log(TAG, "CALL_STATE_IDLE mHoldState:"+mHoldState);
                  if(mHoldState) {
                	  AppStatusMgr.getMainAppUI().doEcCallHoldUnhold(0);
                	  mHoldState = false;
                  }
                  AppStatusMgr.getMainAppUI().mAudioDeviceControl.revertToAppSettings();
                  // Marks the cellular call as over; RINGING clears this flag again.
                  VideoCall.mGsmCallEnded = true;
                  break;
              case TelephonyManager.CALL_STATE_OFFHOOK:
                  Dlog.log(TAG, "CALL_STATE_OFFHOOK:");
                  // Answering brings back the user's own speaker setting in place of the forced
                  // speaker used while ringing.
                  AppStatusMgr.getMainAppUI().mAudioDeviceControl.revertToUserSetttings(false);
                  break;
              case TelephonyManager.CALL_STATE_RINGING:
            	  // Only a hold placed here is taken off by the next IDLE; a call the user held
            	  // stays held.
           	      Dlog.log(TAG, "CALL_STATE_RINGING mHoldState:"+mHoldState);
           	      if(!AppStatusMgr.getMainAppUI().getHoldState()) {
           	    	AppStatusMgr.getMainAppUI().doEcCallHoldUnhold(1);
           	    	mHoldState = true;
           	      }
                  AppStatusMgr.getMainAppUI().mAudioDeviceControl.revertToUserSetttings(true);
                  VideoCall.mGsmCallEnded = false;
                  break;
              default:
                  break;
          }
      }
      catch(Exception ex) {
    	  // Any exception is logged and the state change is otherwise ignored.
    	  Dlog.log(TAG, "onCallStateChanged():"+ex);
      }
    }
}
