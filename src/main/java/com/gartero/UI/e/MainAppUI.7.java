package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.gartero.MasDef;
import com.gartero.dAudio.dAudioDeviceControl;
import com.gartero.dDesk.COLLAB_PARAMS;
import com.gartero.dEngine.MasConfig;
import com.gartero.dEngine.dEngine;
import com.gartero.dEngine.messg.EngineBuddyMessage;
import com.gartero.dEngine.messg.EnginePresenceMessage;
import com.gartero.dEngine.messg.UIAddPartyConfMessage;
import com.gartero.dEngine.messg.UICallMessage;
import com.gartero.dEngine.messg.UIHandoffMessage;
import com.gartero.dEngine.messg.UIHelperMessage;
import com.gartero.dEngine.messg.UIIMMessage;
import com.gartero.dEngine.messg.UIInitMessage;
import com.gartero.dEngine.messg.UIP2PMessage;
import com.gartero.dEngine.messg.UISipBuddyListMessage;
import com.gartero.dEngine.messg.UISipBuddyPresenceMessage;
import com.gartero.dEngine.messg.UISubscribeMessage;
import com.gartero.dEngine.messg.UISynchronizeMessage;
import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.utils.Base64;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.DisplayTimer;
import com.gartero.myapputils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler
{
    private dEngine mEngine;
    private boolean mExiting = false;
    private UISTATE mState = UISTATE.INIT;

    public dAudioDeviceControl  mAudioDeviceControl;

    /* Kind of session the active connection is used for */
    private static enum UIACTIVITY
    {
        /* Null activity state for active conn not determined   */      NONE,
        /* In a voice call                                      */      CALL,
        /* In a video call                                      */      VIDEO,
        /* In an app share                                      */      APPSHARE,
        /* In a desktop sharing session                         */      DESKTOPSHARE,
        /* File transfer session                                */      FILETRANSFER,
    };

    public enum UISTATE
    {
        IDLE, SIGNIN, ACTIVE, SIGNOUT, INIT,
        SIGNING_IN, SIGNING_OUT, EXIT,
    };

    private static enum UICALLSTATE
    {
        NONE, ALERTED, ACTIVE, INITIATED
    };

    public  enum CallType{
		NO_CALL,
		/** In a voice call (one-to-one) */
        INCOMING_AUDIO,
        /** Not in call; an outgoing voice call is being initiated */
        OUTGOING_AUDIO,
		/** In a video only call (one-to-one) */
        INCOMING_VIDEO,
        /** Not in call; an outgoing video call is being initiated */
        OUTGOING_VIDEO,
		/** In an audio-only call (Multi-party) */
        INCOMING_AUDIO_CONF,
        /** Not in call; an outgoing audio-only call is being initiated */
        OUTGOING_AUDIO_CONF,
		/** In a video call (Multi-party) */
        INCOMING_VIDEO_CONF,
        /** Not in call; an outgoing video call is being initiated */
        OUTGOING_VIDEO_CONF;	
	}
    
    public boolean mOutgoingCall;
    public static int mPstnCallType;// 0:no-pstn 1:call 2:video
    public UICALLOBJ                        mCallObj;    // Object call related
    public UICALLOBJ                        mAppShareObj;   // Object call related
    private DataModel                       mDataModel;
    
    public DataModel.PSTN mPstn; 
    private boolean                         mNetworkAvaiable = true;
    private boolean                         mNetworkWaitDialog = false;
    
    public Map<String, String>                   mGroups;
    public List<MYCONTACT>                   mContactList;
    private Handler                         mHandler;
    private String[]                        mDelayedPartyAccept = new String[3];
    private int                             mDelayedPartyPos = 0;
    private boolean                         mMyVideoDrop = false;
    private String                          mPresence = "";
    private String                          mPresence_prv = "";
    
    public class MYCONTACT {
        public String AID;
        public String ABID;
        public String FName;
        public String LName;
        public String State;
        public String Presence;
        public String GID;
        public String SIPID;
        public String HPhone;
        public String Email;
        public String WPhone;
        public String MPhone;
        public String OPhone;
        public String Fax;

        MYCONTACT() {}
    }    
    
    private void handleEngineEvent( BaseMessage engineMessage, int engineCB_ID )
    {
        Dlog.logE("MainAppUI","Processing Engine Message " + engineMessage.Type()
                + ", engineCB_ID:" + engineCB_ID);

        switch( engineMessage.Type() )
        {
            /*
             * ------------------------------------------------------------
             *                  Initialize
             * ------------------------------------------------------------
             */
            case 200 :
            {
                UIInitMessage    initMsg = UnrollXml.getUIInitMessage( engineMessage.getXmlString() );
                Dlog.log( "Processing MESSAGE_INIT with code " + initMsg.Code() );

                switch( initMsg.Code() )
                {
                    case ENGINE_SIPFAILED:
                    {
                        Dlog.log("MainAppUI", "ENGINE_SIPFAILED ");
                        String errorMsg = "SIP failed";
                        mState = UISTATE.IDLE;
                        
                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity( 52, 54, AppConst.EMPTY_INTENT );
                        initAgain();    // Re-initialize our engine.
                        
                        break;
                    }
                    case ENGINE_XCAPFAILED:
                    {
                        Dlog.log("MainAppUI", "ENGINE_XCAPFAILED ");
                        String errorMsg = "XCAP failed";
                        mState = UISTATE.IDLE;
                        
                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity( 52, 54, AppConst.EMPTY_INTENT );
                        initAgain();    // Re-initialize our engine.
                        
                        break;
                    }
                    case ENGINE_TUNNELFAILED:
                    {
                        Dlog.log("MainAppUI", "ENGINE_TUNNELFAILED ");
                        String errorMsg = "TUNNEL failed";
                        mState = UISTATE.IDLE;
                        
                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity( 52, 54, AppConst.EMPTY_INTENT );
                        initAgain();    // Re-initialize our engine.
                        
                        break;
                    }
                    case ENGINE_BUDDYCHECK:
                    {
                        Dlog.log("MainAppUI", "ENGINE_BUDDYCHECK ");

                        String  buddyListStr =  "<BuddyCheck>";
                        /*Loop through contactsList m_Contacts*/
                        for(int i = 0; i< mContactList.size(); i++)
                        {
                            MYCONTACT contact = mContactList.get(i);
                            //Add buddy to sipstack
                            if(contact.State.equalsIgnoreCase("RR"))
                            {
                                String buddy = buddyListStr + "<" + contact.SIPID + ":" + "Authorize" + "/>";
                                buddyListStr = buddy;
                            }
                            else
                            {
                                String buddy = buddyListStr + "<" + contact.SIPID + ":" + contact.State + "/>";
                                buddyListStr = buddy;
                            }
                        }
                        buddyListStr = buddyListStr + "</BuddyCheck>";
                        
                        mEngine.BuddyCheck( buddyListStr );
                        
                        break;
                    }
                    case ENGINE_LOGIN:
                    {
                        mState = UISTATE.ACTIVE;
                        
                        onLoggedIn();
                        
                        mEngine.PostInit();
                        
                        List<String> Buddies = new LinkedList<String>();
                        for( DataModel.CONTACT contact : mDataModel.mContactsList )  
                        {
                            String sipid = contact.SIPID;
                            if (sipid.length()>0)
                                Buddies.add( StringUtil.Format( "%s:Active", sipid ) );                                
                        }
                        mEngine.Subscribe( Buddies );
                        Buddies.clear();
                        break;
                    }
                    case ENGINE_MULTILOGIN:
                    {
                        Dlog.log("MainAppUI", "ENGINE_MULTILOGIN ");
                        onEngineLogout();
                        String errorMsg = "You have logged in at a different location";
                        mState = UISTATE.IDLE;

                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity( 52, 54, AppConst.EMPTY_INTENT );

                        clearOnSignOut(true);
                        initAgain();    // Re-initialize our engine.
                        
                        break;
                    }
                    case ENGINE_NONETWORK: {
                        Dlog.log("MainAppUI", "ENGINE_NONETWORK");
                        String errorMsg = "No network connection";
                        onEngineLogout();
                        mState = UISTATE.IDLE;

                        LoginController.setErrorMessage(errorMsg);
                        startNextActivity(52, 54, AppConst.EMPTY_INTENT);

                        initAgain();    // Re-initialize our engine.

                        break;
                    }
                    case ENGINE_READY: {
                        /* Network is back: close the waiting dialog and log in again */
                        ContactList contactList = CLController.getContactList();
                        if (contactList != null && mNetworkWaitDialog) {
                            contactList.dismissDialog(216);
                        } else {
                            Dlog.logE("MainAppUI", "Unable to find ContactList, Yet to create the view");
                        }
                        String errorMsg = "Checking network availability";
                        mState = UISTATE.IDLE;

                        LoginController.setErrorMessage(errorMsg);
                        initAgain();    // Re-initialize our engine.

                        LoginController.setUsername(initMsg.User(), "MainAppUI onActivityResult");
                        LoginController.setPassword(initMsg.Passwd(), "MainAppUI onActivityResult");
                        doWsLogin();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }

            /*
             * ------------------------------------------------------------
             *                  Listen for END from engine
             * ------------------------------------------------------------
             */
            case 201:
            {
                Dlog.log("MainAppUI", "Processing MESSAGE_END. mExiting=" + mExiting + ", mState:" + mState.name());
                if( mExiting == true ) {
                    mState = UISTATE.IDLE;

                    if (mEngine != null) {
                        mEngine.Destructor();
                        mEngine = null;
                    }

                    runAppShutter();
                }
                else
                {
                    initAgain();    // Re-initialize our engine.

                    mState = UISTATE.IDLE;

                    LoginController.setErrorMessage("");
                    startNextActivity( 52, 54, AppConst.EMPTY_INTENT );
                }
                break;
            }

            /* Media helper requests from the engine */
            case 202:
            {
                Dlog.log("MainAppUI", "HandleEngineEvent: MESSAGE_HELPER");

                UIHelperMessage helperMsg = UnrollXml.getUIHelperMessage( engineMessage.getXmlString() );
                switch( helperMsg.Mode() )
                {
                    case HELP_ADDVIDEO:
                    {
                        Dlog.log("MainAppUI", "HandleEngineEvent: HELP_ADDVIDEO calling MediaAssist " + mCallObj.SIPID);

                        if(VideoCallController.isPreparingToStop("MainAppUI HELP_ADDVIDEO")) {
                            Dlog.logE("MainAppUI", "isPreparingToStop true; NEED TO RETURN BACK HERE...");
                            mMyVideoDrop = true;
                            doEcVideoDrop();
                            break;
                        }
                        Dlog.logE("MainAppUI", "HandleEngineEvent: MediaAssist called");
                        mEngine.MediaAssist(helperMsg.CallId());
                        Dlog.logE("MainAppUI", "HandleEngineEvent: MediaAssist called");

                        try
                        {
                            Dlog.log("MainAppUI", "CallController callAccepted : " + CallController.isCallAccepted());
                            VideoCallController.setCallAccepted(true);
                            mCallObj.Activity = UIACTIVITY.VIDEO;
                            String mRemoteAbid;

                            mRemoteAbid = getAbidFromSipid(mCallObj.SIPID);
                            mAudioDeviceControl.setSpeakerMode(VideoCall.mLoudSpeakerOn, true);
                            if( CallController.isActiveView() ) {
                                dismissAlertBox(false, 10004);
   
                                Intent btnIntent = new Intent();
                                btnIntent.putExtra("REMOTE_SIPID", mCallObj.SIPID);
                                btnIntent.putExtra("STATUS_MSG", "Add Video");

                                int callActivityId = AppStatusMgr.getActiveView(58, true);
                                AppStatusMgr.removeActiveSession(mRemoteAbid, "58");
                                startNextActivity(60, callActivityId, btnIntent);
                                CallController.videoAdd(false);
                            }else
                            {
                                VideoCallController.setButtonVisibility(View.VISIBLE);
                                VideoCallController.setRemoteSipid( mCallObj.SIPID);

                                Bundle callData = AppStatusMgr.getActiveSessionData(mRemoteAbid, "58");
                                if (callData!= null)
                                {
                                    callData.putBoolean(Call.ImageButtons.Hold.name(), CallController.getHoldState());
                                }else
                                {
                                    Dlog.log("MainAppUI", "data from getActiveSessionData is null");
                                }
 
                                AppStatusMgr.addActiveSession(mRemoteAbid, "60", callData);
                                CallController.setIdle(false);    // idle flag false.
                                refreshContactList("", "");
                                
                            }
                        } catch( Exception e ) {
                            Dlog.error("MainAppUI", e);
                        }
                        break;
                    }

                    case HELP_DEFAULT:
                    {
                        Dlog.log("MainAppUI", "HandleEngineEvent: HELP_DEFAULT: calling MediaAssist");
                        mEngine.MediaAssist( helperMsg.CallId() );
                        Dlog.logE("MainAppUI", "HandleEngineEvent: HELP_DEFAULT: calling MediaAssist END");
                        break;
                    }
                    case HELP_DROPVIDEO:
                    {
                        Dlog.log("HandleEngineEvent: HELP_DROPVIDEO calling DropVideo mCallObj.type:"+mCallObj.type.name());
                        if( mCallObj.type == CallType.INCOMING_VIDEO_CONF || mCallObj.type == CallType.OUTGOING_VIDEO_CONF ) {
                            String party = helperMsg.CallId();
                            try {
                                VideoCallController.removeParty(party);
                            } catch(Exception e) {
                                Dlog.logE("MainAppUI", "HandleEngineEvent: HELP_DROPVIDEO calling DropVideo exception"+e);
                            }
                        }
                        if(VideoCallController.isPreparingToStop("MainAppUI HELP_DROPVIDEO")) {
                            Dlog.logE("MainAppUI", "isPreparingToStop true; NEED TO RETURN BACK HERE... NOT DONE HERE");
                        }
                        mEngine.DropVideo(helperMsg.CallId());
                        break;
                    }
                    case HELP_ENDVIDEO:
                    {
                        Dlog.log("MainAppUI", "HandleEngineEvent: HELP_ENDVIDEO calling DropVideo");
                        if(VideoCallController.isPreparingToStop("MainAppUI HELP_ENDVIDEO")) {
                            Dlog.logE("MainAppUI", "isPreparingToStop true; NEED TO RETURN BACK HERE...NOT DONE HERE");
                        }
                        mEngine.DropVideo();
                        Dlog.log("MainAppUI", "HELP_DROPVIDEO : closing video window");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                Dlog.log("MainAppUI", "HandleEngineEvent: MESSAGE_HELPER handled");
                break;
            }
            /* Session handed off to this device */
            case 213:
            {
                Dlog.logE("MainAppUI", "MessageConstants.MESSAGE_HANDOFF");
                try
                {
                    UIHandoffMessage msgHandoff = UnrollXml.getUIHandoffMessage(engineMessage.getXmlString());
                    Dlog.logE("MainAppUI", "MessageConstants.MESSAGE_HANDOFF msg.Mode() : " + msgHandoff.mode().name());
                    switch(msgHandoff.mode())
                    {
                        case HANDOFF_AUDIO:
                        case HANDOFF_VIDEO:
                        {
                            Dlog.log("MainAppUI", "HANDOFF_AUDIO/VIDEO");

                            if( !isAppShareActiveState() && ( AlertBox.getId() != 10004 ) )
                            {
                                if( mCallObj.CallId.length() == 0 )
                                {
                                    mCallObj.Activity = UIACTIVITY.CALL;
                                    if( msgHandoff.mode() == UIHandoffMessage.HANDOFF_TYPE.HANDOFF_VIDEO )
                                    {
                                        mCallObj.Activity = UIACTIVITY.VIDEO;
                                    }
                                    else
                                    {
                                        mCallObj.Activity = UIACTIVITY.CALL;
                                    }
                                    mCallObj.SIPID = msgHandoff.sipId();
                                    mCallObj.CallId = msgHandoff.callId();
                                    mCallObj.State = UICALLSTATE.ACTIVE;
                                    mCallObj.Voice = false;
                                    mCallObj.ShareMode = 0;

                                    Dlog.log("MainAppUI", "Handed off call from " + mCallObj.SIPID);

                                    mPresence_prv = mPresence;  /* Save it for restore, when call in progress */
                                    mPresence     = "Busy";
                                    
                                    doEcCallSweep();
                                }
                                else
                                {
                                    mEngine.CallEnd(msgHandoff.callId(), false);
                                }
                            }
                            else
                            {
                                Dlog.log("MainAppUI", "AppShare is active");
                                mEngine.CallEnd(msgHandoff.callId(), false);
                            }
                            break;
                        }

                        case HANDOFF_VIDEO2 :
                        {
                            if( mCallObj.CallId.compareTo( msgHandoff.callId() ) != 0 )
                            {
                                Dlog.log("MainAppUI", "HANDOFF_VIDEO2 called with callid mismatch. " + mCallObj.CallId + " != " + msgHandoff.callId() + ".");
                                break;
                            }

                            mEngine.DropVideo();
	        				mEngine.MediaAssist( mCallObj.CallId );
                            break;
                        }
                        
                        case HANDOFF_APP_SHARE_DADS:
                        {
                            if(!isCallActiveState() && (AlertBox.getId() != 10004)) {
                                if(mAppShareObj.State == UICALLSTATE.ACTIVE) {
                                    mEngine.CallEnd(msgHandoff.callId(), false);
                                    Dlog.log("MainAppUI", "UICallEnd to be");
                                } else if(mAppShareObj.State == UICALLSTATE.NONE) {
                                    Dlog.log("MainAppUI", "HandleEngineEvent: COLLABORATION_APPSHARE, CALL_COLLAB_NEW and AppView:");
                                    mAppShareObj.CallId = msgHandoff.callId();
                                    mAppShareObj.SIPID  = msgHandoff.sipId();
                                    mAppShareObj.Activity = UIACTIVITY.APPSHARE;
                                    mAppShareObj.State  = UICALLSTATE.ACTIVE;
                                    mAppShareObj.ShareMode      = msgHandoff.shareMode();
                                    mAppShareObj.Voice = msgHandoff.voiceEnabled();
                                    mAppShareObj.ShareMode = msgHandoff.shareMode();
                                }
                            	doEcAppShareSweep();
                            } else
                            {
                                Dlog.log("MainAppUI", "Call"+CallController.isCallAccepted() + "/Video call" + VideoCallController.isCallAccepted() +" is active"+ AlertBox.getId());
                                mEngine.CallEnd(msgHandoff.callId(), false);
                            }
                            break;
                        }
                        default:
                        {
                            Dlog.log("MainAppUI", "Unexpected mode for MESSAGE_HANDOFF: " + msgHandoff.mode());
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    Dlog.log("MainAppUI", "MESSAGE_CALL Exp:" + e);
                    Dlog.error("MainAppUI", e);
                }
                break;
            }
            /*
             * -------------------------------------------
             * Network lost: log out of the engine and show the
             * "Checking Network Availability" dialog on the contact list
             * -------------------------------------------
             */
            case 216:
            {
            	Dlog.logE("MainAppUI", "MessageConstants.MESSAGE_WAIT");
				try {
					if( mNetworkWaitDialog )
					{
						Dlog.logE("MainAppUI","Alert box already showing...");
						break;
					}
					
					if( mNetworkAvaiable )
                    {
                        onEngineLogout();
                        mNetworkAvaiable = false;
                    }

					if ( CLController.isActiveView() ) {
						Dlog.logE( "MainAppUI", "ContactList-> showAlertBox" );
						Handler targetHandler = CLController.getHandler();
						
						if( targetHandler != null ) {
							targetHandler.post(new Runnable() {
								public void run() {
									ContactList targetUI = CLController.getContactList();
									if( targetUI != null && !mNetworkWaitDialog )
									{
										targetUI.showAlertBox( 216, "Checking Network Availability" );
										mNetworkWaitDialog = true;
									}
								}
							});
						}
					} else {
						Dlog.logE( "MainAppUI", "Unable to find ContactList, Yet to create the view" );
						AppStatusMgr.unblockCL_UI("MainAppUI MESSAGE_WAIT");
						startNextActivity( 54, -1, AppConst.EMPTY_INTENT );
						mHandler.postDelayed( new Runnable() {
							public void run() {
								Dlog.logE("MainAppUI", "CLController.isActiveView? " + CLController.isActiveView() );
								ContactList targetUI = CLController.getContactList();
								if ( (targetUI != null) && CLController.isActiveView() ) {
									if( !mNetworkWaitDialog )
									{
										targetUI.showAlertBox( 216, "Checking Network Availability" );
										mNetworkWaitDialog = true;
									}
								} else {
									Dlog.logE( "MainAppUI", "Unable to find ContactList, Yet to create the view" );
								}
							}
						}, 3000L);
					}
				} catch (Exception e) {
					Dlog.logE( "MainAppUI", "MessageConstants.MESSAGE_WAIT Exp:" + e);
					Dlog.error("MainAppUI", e);
				}
				break;
            }

            /*
             * ------------------------------------------------------------
             *                  Logs into Engine
             * ------------------------------------------------------------
             */
            case 207:
            {
                UIP2PMessage    p2pMsg = UnrollXml.getUIP2PMessage( engineMessage.getXmlString() );
                switch( p2pMsg.Command() )
                {
                    case ENGINE_P2P_FAILED:
                    {
                        Dlog.log("MainAppUI", "ENGINE_P2P_FAILED");
                        initAgain();    // Re-initialize our engine.
                        mState = UISTATE.IDLE;
                        String errorMsg = "Login Failed";
                        LoginController.setErrorMessage(errorMsg);
                       break;
                    }

                    case ENGINE_P2P_PRELOGIN_RESPONSE:
                    {
                        Dlog.log("MainAppUI", "ENGINE_P2P_PRELOGIN_RESPONSE");
                        
                        MasConfig.P2P_SETTINGS p2pSettings = mEngine.ConfigurationFromNative().P2PSettings();
                        
                        mDataModel.mLoginParams.NatIP = p2pSettings.PublicIp;
                        mDataModel.mLoginParams.NatPort = p2pSettings.PublicPort;
                        
                        mDataModel.mLoginParams.IP = p2pSettings.LocalIp;
                        mDataModel.mLoginParams.Port = p2pSettings.LocalPort;
                        mDataModel.mLoginParams.NatType = p2pSettings.getNatType();
                        
                        Map<String, String>  postFields = new HashMap<String, String>();

                        postFields.put("aid",       mDataModel.mLoginParams.AID);
                        postFields.put("ip",        p2pSettings.LocalIp);
                        postFields.put("port",      "" + p2pSettings.LocalPort);
                        postFields.put("hidden",    "false");
                        postFields.put("natip",     p2pSettings.PublicIp);
                        postFields.put("nattype",   "" + p2pSettings.getNatType().ordinal());
                        postFields.put("natport",   "" + p2pSettings.PublicPort);
                        postFields.put("machinetype","2");
                        
                        executeWebService("updateSession", "updateSession", postFields);
                        
                        Map<String, String>  Params = new HashMap<String, String>();

                        Params.put( "AID", mDataModel.mLoginParams.AID );
                        mEngine.P2PActivity( "P2PSTART", Params );
                        
                        mState = UISTATE.ACTIVE;    
                        onLoggedIn();

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }

            /*
             * ------------------------------------------------------------
             *                 Engine portion of Incoming call handling
             * ------------------------------------------------------------
             */
            case 300:
            {
                Dlog.log("MainAppUI", "MESSAGE_CALL");
                try {
                    UICallMessage   callMsg = UnrollXml.getUICallMessage( engineMessage.getXmlString() );
                    String CallId = callMsg.CallId();

	                Dlog.log("MainAppUI", "MESSAGE_CALL CallId:" + CallId +
	            			", SIPID/from:" + callMsg.From() +
	            			", UICALLSTATE:" + mCallObj.State.name());
                    switch( callMsg.Service() ) {
                        case COLLABORATION_NONE:
                        {
                            switch( callMsg.Code() )
                            {
                                case CALL_STATUS_IDLE:
                                {
                                    Dlog.log("MainAppUI", "CALL_STATUS_IDLE: Remote side end");
                                    try {
                                        if (CallId.compareTo(mCallObj.CallId) == 0) {
                                        	long duration = 0;
                                        	AppStatusMgr.setCallStartTime(0);
                                            mPresence    = mPresence_prv;   /* Reverse back, After call ends */
                                            UIACTIVITY activity = (UIACTIVITY.VIDEO == mCallObj.Activity)? UIACTIVITY.VIDEO : UIACTIVITY.CALL;
                                            boolean isActiveview = false;
                                            if( CallController.isActiveView() || VideoCallController.isActiveView()) {
                                                isActiveview = true;                        /* ContactList is currently not holding the view */
                                            }
                                            boolean isCallAccepted = false;
                                            if(CallController.isCallAccepted() || VideoCallController.isCallAccepted()) {
                                                isCallAccepted = true;
                                            }

                                            int returnActivity = -1;
                                            Dlog.log("MainAppUI", "Call/Video state:" + String.valueOf(mCallObj.State)+", type:" + mCallObj.Activity.name());
                                            if (activity == UIACTIVITY.VIDEO) {

                                                returnActivity = 60;
                                                if ( !VideoCallController.remoteSideCallEnd() && !isCallAccepted) {
                                                        Dlog.logE("MainAppUI", "Remote side end b4 accepting this side video call");
                                                        callIdle();
                                                }
                                            	if(VideoCallController.getTimer()!=null){
                                            		duration = VideoCallController.getTimer().getStartTime();
                                            		duration = System.currentTimeMillis() - duration;		
                                            	}else{
                                            		Dlog.logE("MainAppUI", "Timer is not found!!!");
                                            	}
                                            	Dlog.log("MainAppUI", "End Video Call");
                                            } else {
                                                returnActivity = 58;
                                                CallController.setIdle(true);
                                                callIdle();
                                                Dlog.log("MainAppUI", "End Call(with out video)");
                                            }
	                                        Dlog.log("MainAppUI", "CALL_STATUS_IDLE: Call has been ended by the remote contact");
	                                        mAudioDeviceControl.setSpeakerMode(false,true);
	                                        dismissAlertBox(true, 10004);
	                                        if (!isCallAccepted) {
	                                            stopRingingOnCall("CALL_STATUS_IDLE");
	                                        }
                                            if( (isActiveview == true) || CLController.isActiveView()) {
                                                AppStatusMgr.unblockCL_UI("MainAppUI CALL_STATUS_IDLE");
                                            }

                                            if(returnActivity != 60) {
                                                startNextActivity( 54, returnActivity, AppConst.EMPTY_INTENT);
                                            } else {   
                                            	if(mPstnCallType != 0) {
                                    	            Map<String, String> post_fields = new HashMap<String,String>();
                                    	            String wsid = "endVideoCall " + StringUtil.Guid ();
                                    	            post_fields.put("aid",mDataModel.mLoginParams.AID);
                                    	            post_fields.put("who","remote");
                                    	            post_fields.put("time", StringUtil.LocalTime("yyyy/MM/dd HH:mm:ss"));
                                    	            Dlog.log("MainAppUI", "CALL_STATUS_IDLE endVideoCall duration:"+ duration);
                                    	            post_fields.put("duration",""+duration);
                                    	            post_fields.put("status",mOutgoingCall?"outgoing":"incoming");
                                    	            post_fields.put("ClientCallID",mCallObj.CallId);
                                    	            executeWebService( wsid , "endVideoCall", post_fields );
                                            	}
                                            }
                                            break;
                                        }
                                        Dlog.logE("MainAppUI", "is AppShare active? " + ASController.isCallAccepted());
                                        if( (mAppShareObj != null) && (CallId.compareTo(mAppShareObj.CallId) == 0) ) {
                                            Dlog.logE("MainAppUI", "is AppShare active? " + ASController.isCallAccepted() + ", TRUE then Need to be END");
                                        }
                                    } catch( Exception e ) {
                                    	Dlog.log("MainAppUI", "CALL_STATUS_IDLE Exp:" + e);
                                    	Dlog.error("MainAppUI", e);
                                    }
                                    break;
                                }
                                case CALL_STATUS_NEW:
                                case CALL_VIDEO_NEW:
                                {
                                    Dlog.log("MainAppUI", "COLLABORATION_NONE->CALL_STATUS_NEW: Incoming calling");

                                    if( !isAppShareActiveState() && ( AlertBox.getId() != 10004 ) ) {
                                        if( mCallObj.CallId.length() == 0 ) {
                                        	int callingActivity = -1;
                                        	if( callMsg.Code() == UICallMessage.CALL_STATUS_CODE.CALL_VIDEO_NEW ) {
                                                mCallObj.type = CallType.INCOMING_VIDEO;
                                                mCallObj.Activity = UIACTIVITY.VIDEO;
                                                callingActivity = 60;
                                            } else {
                                            	if ( callMsg.isAudioConf() )
                                            		mCallObj.type = CallType.INCOMING_AUDIO_CONF;
                                            	else
                                            		mCallObj.type = CallType.INCOMING_AUDIO;
                                                mCallObj.Activity = UIACTIVITY.CALL;
                                                callingActivity = 58;
                                            }

                                            mCallObj.SIPID = callMsg.From();
                                            mCallObj.CallId = CallId;
                                            mCallObj.State = UICALLSTATE.ALERTED;
                                            mCallObj.key = "";
                                            mOutgoingCall = false;
                                            mCallObj.Voice = false;   /*NOT USING VOICE FOR THIS CASE*/
                                            mCallObj.ShareMode = 0;   /*NOT USING ShareMode FOR THIS CASE*/
                                            
                                            MYCONTACT contact = getMyContactFromSipid(mCallObj.SIPID);
                                            if( contact == null ) {
                                            	if (!MasDef.ENABLE_PSTN_CALL) {
                                            		Dlog.log("MainAppUI", "COLLABORATION_NONE->CALL_STATUS_NEW: ENABLE_PSTN_CALL not supported");
                                            		mEngine.CallEnd(CallId, false);
                                                    callIdle();
                                                    break;
                                            	}
                                                 /*PSTN call 1:PSTN_CALL,2:PSTN_VIDEO_CALL*/
                                                mPstnCallType  = callingActivity == 60 ? 2 : 1;
                                                mPstn.remotePstnNumber = mCallObj.SIPID;
                                                mPstn.callType  = mPstnCallType;
                                                mCallObj.pstnCallType = mPstnCallType;
                                                
                                            }else{
                                            	mPstnCallType = 0;
                                            }
                                            Dlog.log("MainAppUI", "Incoming call from " + mCallObj.SIPID+ ", mPstnCallState:" + mPstnCallType);
                                            
                                            mPresence_prv = mPresence;  /* Save it for restore, when call in progress */
                                            mPresence     = "Busy";
                                            
                                            showCallAlert(callingActivity, mCallObj);                                          
                                        } else {
                                            mEngine.CallEnd(CallId, false);
                                        }
                                    } else {
                                        Dlog.log("MainAppUI", "AppShare is active");
                                        mEngine.CallEnd(CallId, false);
                                    }
                                    
                                    break;
                                }

                                case CALL_STATUS_ACTIVE:
                                {
                                	Dlog.log("MainAppUI", "CALL_STATUS_ACTIVE: Audio Call - Remote side accepted. PSTN call:"+mPstnCallType);
                                    try {
                                    	Dlog.log("MainAppUI", "mCallObj.State "+ MyUtils.getString(mCallObj.State, "null"));
                                        if (mCallObj.State == UICALLSTATE.ACTIVE) {
                                            mCallObj.HoldState = false;
 
                                            if (mCallObj.Activity == UIACTIVITY.VIDEO) {
                                                VideoCallController.setHoldState(false, mCallObj.gsmCallState);
                                            }else {
                                            	CallController.setHoldState(false, mCallObj.gsmCallState);
                                            }
  	                                        mCallObj.gsmCallState = -1;
                                        }
                                         else {
                                             stopRingingOnCall("CALL_STATUS_ACTIVE");
                                            
                                             AppStatusMgr.setCallStartTime(System.currentTimeMillis());
                                             
                                             CallController.setCallAccepted(true);
                                             CallController.setButtonVisibility(View.VISIBLE);
                                                                                          
                                             long startTime= CallController.startTimer();
                                             CallController.setStatusMsg("In Call With:");
                                             CallController.setRemoteSipid(mCallObj.SIPID);
                                             
                                             Bundle callAcceptData = new Bundle();
                                             
                                             callAcceptData .putLong("PARAM1",startTime);
                                             String mRemoteAbid;                                          
                                        	 if ( mPstnCallType == 0 )
                                        		 mRemoteAbid  = getAbidFromSipid(mCallObj.SIPID);
                                            else
                                            	mRemoteAbid  = "(*PSTN*)_" + mCallObj.SIPID;
 
                                             AppStatusMgr.addActiveSession(mRemoteAbid, "58", callAcceptData);
                                             
                                             mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE,true);
                                            
                                        }
                                    }
                                    catch( Exception e ) {
                                    	Dlog.log("MainAppUI", "CALL_STATUS_ACTIVE Exp:" + e);
                                    	Dlog.error("MainAppUI", e);
                                    }
                                    mCallObj.State = UICALLSTATE.ACTIVE;
                                    break;
                                }
                                case CALL_STATUS_HOLD: {
                                    Dlog.log("MainAppUI", "CALL_STATUS_HOLD:");
                                    mCallObj.HoldState = true;
                                    
                                    if (mCallObj.Activity == UIACTIVITY.VIDEO) {
                                        VideoCallController.setHoldState(true, mCallObj.gsmCallState);
                                    } else {
                                    	CallController.setHoldState(true, mCallObj.gsmCallState);
                                    }
                                    break;
                                }
                                case CALL_VIDEO_ACTIVE:
                                {
                                	Dlog.log("MainAppUI", "CALL_VIDEO_ACTIVE: Video call - Remote side accepted. PSTN call:"+mPstnCallType);
                                    try {
                                    	Dlog.log("MainAppUI", "mCallObj.State "+ MyUtils.getString(mCallObj.State, "null"));
                                    	if (mCallObj.State == UICALLSTATE.ACTIVE) {
                                            mCallObj.HoldState = false;
                                            VideoCallController.setHoldState(mCallObj.HoldState, mCallObj.gsmCallState);
                                            mCallObj.gsmCallState = -1;
                                        }else {
                                            stopRingingOnCall("CALL_VIDEO_ACTIVE");

                                            VideoCall.mLoudSpeakerOn = false;
                                	         
                                	         AppStatusMgr.setCallStartTime(System.currentTimeMillis());
                                         
                                	         VideoCallController.setCallAccepted(true);
                                             VideoCallController.setButtonVisibility(View.VISIBLE);
                                            Dlog.log("MainAppUI", "set call status msg");
                                            VideoCallController.setStatusMsg("In Call With");
                                             VideoCallController.setRemoteSipid(mCallObj.SIPID);

                                             Bundle callAcceptData = new Bundle();
                                             String mRemoteAbid;
                                             if ( mPstnCallType == 0 )
                                                 mRemoteAbid  = getAbidFromSipid(mCallObj.SIPID);
                                             else
                                            	 mRemoteAbid  = "(*PSTN*)_" + mCallObj.SIPID;
                                             AppStatusMgr.addActiveSession(mRemoteAbid, "60", callAcceptData);
                                             
                                             mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE,true);
                                             if (mPstnCallType!= 0)
                                    		{
                                            	Map<String, String> post_fields = new HashMap<String,String>();
                                  	            String wsid = "startVideoCall " + StringUtil.Guid ();
                                  	            post_fields.put("aid",mDataModel.mLoginParams.AID);
                                  	            post_fields.put("who","remote");
                                  	            post_fields.put("time", StringUtil.LocalTime("yyyy/MM/dd HH:mm:ss"));
                                  	            post_fields.put("status",mOutgoingCall?"outgoing":"incoming");
                                  	            post_fields.put("ClientCallID",mCallObj.CallId);
                                  	            executeWebService( wsid , "startVideoCall", post_fields );
                                    		}
                                        }
                                    } catch(Exception e) {
									      Dlog.log("MainAppUI", "CALL_VIDEO_ACTIVE Exp:" + e);
									      Dlog.error("MainAppUI", e);
                                    }
                                    mCallObj.State = UICALLSTATE.ACTIVE;
                                    break;
                                }

                                case CALL_VIDEOCONF_REQUEST:
                                {
                                    Dlog.log("MainAppUI", "CALL_VIDEOCONF_REQUEST Begin.");
                                    if ( !MasDef.APP_CONFERENCE ) {
                                        Dlog.log("MainAppUI", "APP_CONFERENCE is NOT Allowed here");
                                        mEngine.CallEnd(CallId, false);
                                        break;
                                    }

                                    boolean addPartyToConf = false;
                                    if( (mCallObj.CallId.length() < 1) && mCallObj.key.length() > 0 ) {
                                        addPartyToConf = true;
                                    }
                                    if ( !addPartyToConf && (isAppShareActiveState() || (AlertBox.getId() == 10004)) ) {
                                        Dlog.log("MainAppUI", "AppShare is active or ");
                                        mEngine.CallEnd(CallId, false);
                                        break;
                                    }

                                    if( mCallObj.CallId.length() == 0 ) {
                                        mCallObj.ConfParties = callMsg.parties();

                                        mCallObj.Activity = UIACTIVITY.VIDEO;

                                        mCallObj.SIPID  = callMsg.From();
                                        mCallObj.CallId = CallId;
                                        mCallObj.State  = UICALLSTATE.ALERTED;
                                        mOutgoingCall   = false;
                                        mCallObj.key = "";
                                        mCallObj.type = CallType.INCOMING_VIDEO_CONF;

                                        mCallObj.Voice = false;   /*NOT USING VOICE FOR THIS CASE*/
                                        mCallObj.ShareMode = 0;   /*NOT USING ShareMode FOR THIS CASE*/

                                        if( addPartyToConf ) {
                                            Dlog.log("MainAppUI", "CALL_VIDEOCONF_REQUEST addPartyToConf is true");
                                            doEcCallAccept();
                                        } else {
											mCallObj.type = CallType.INCOMING_VIDEO_CONF;
	                                        Dlog.log("MainAppUI", "CALL_VIDEOCONF_REQUEST Incoming conference call from " + mCallObj.SIPID);
	                                        mPresence_prv = mPresence;  /* Save it for restore, when call in progress */
	                                        mPresence     = "Busy";
	                                        showCallAlert(60, mCallObj);
                                        }
                                    } else {
                                        mEngine.CallEnd(CallId, false);
                                    }
                                    Dlog.log("MainAppUI", "CALL_VIDEOCONF_REQUEST End.");
                                    break;
                                }

                                case CALL_VIDEOPARTY_DROPPED: {
                                    Dlog.log("MainAppUI", "CALL_VIDEOPARTY_DROPPED");
                                    String party = callMsg.From();
                                    mEngine.DropVideo(party);

                                    VideoCallController.removeParty(party);

                        	        break;
                                }

                                case CALL_VIDEO_DROPPED: {
	                                Dlog.log("MainAppUI", "HandleEngineEvent: CALL_VIDEO_DROPPED.");
	                                if (mMyVideoDrop) {
	                                    Dlog.logE("MainAppUI", "mMyVideoDrop true; NEED TO RETURN BACK HERE...");
	                                    mMyVideoDrop = false;
	                                    break;
	                                }
	                                
	                                if(VideoCallController.isPreparingToStop("MainAppUI CALL_VIDEO_DROPPED")) {
	                                    Dlog.logE("MainAppUI", "isPreparingToStop true; NEED TO RETURN BACK HERE...NOT DONE HERE");
	                                }
	                                mEngine.DropVideo();
	                                
	                                try {
	                                    boolean isVideoCallAccepted = VideoCallController.isCallAccepted();
                                        Dlog.log("MainAppUI", "VideoCallController callAccepted : " + isVideoCallAccepted);
	                                    CallController.setCallAccepted(isVideoCallAccepted);
	                                    mCallObj.Activity = UIACTIVITY.CALL;
	                                    String mRemoteAbid = getAbidFromSipid(mCallObj.SIPID);
	                                    Dlog.log("MainAppUI", "is VideoCall view active? " + VideoCallController.isActiveView());
	                                    mAudioDeviceControl.setSpeakerMode(false,true);
                                       
	                                    if (VideoCallController.isActiveView() ) {
	            			       
	                                        dismissAlertBox(false, 10004);
	   
	                                        Intent btnIntent = new Intent();
	                                        btnIntent.putExtra("REMOTE_SIPID", mCallObj.SIPID);
	                                        btnIntent.putExtra("STATUS_MSG", "Drop Video");

	                                        int videoActivityId = AppStatusMgr.getActiveView(60, true);
	                                        AppStatusMgr.removeActiveSession(mRemoteAbid, "60");
	                                        startNextActivity(58, videoActivityId, btnIntent);
	                                        VideoCallController.videoDrop(false);
	                                    } else {
	                                    	
	                                        CallController.setButtonVisibility(View.VISIBLE);
	                                        long startTime= CallController.startTimer();
	                                        CallController.setStatusMsg("In Call With:");
	                                        CallController.setRemoteSipid(mCallObj.SIPID);
	                                    	
	                                        Bundle callData = new Bundle();
	                                        callData.putLong("PARAM1",startTime);
	                                        callData.putBoolean(Call.ImageButtons.Hold.name(), VideoCallController.getHoldState());
	                                        AppStatusMgr.addActiveSession(mRemoteAbid, "58", callData);
	                                        
	                                        AppStatusMgr.removeActiveSession(mRemoteAbid, "60");
	                                        VideoCallController.setIdle(false);
	                                        refreshContactList("", "");
	                                       
	                                    }
	                                } catch (Exception e) {
	                                    Dlog.error("MainAppUI", e);
	                                }
	                                break;
                                }
                                case CALL_CONF_ENDED:
                                {
                                    Dlog.log("MainAppUI", "HandleEngineEvent CALL_CONF_ENDED Begin. CallId:" + CallId +
                                    			", SIPID:" + callMsg.From() +
                                    			", UICALLSTATE:" + mCallObj.State.name());

                                    Dlog.logE("MainAppUI", "CALL_CONF_ENDED SessionType:" + callMsg.SessionType().name());
                                    switch (callMsg.SessionType()) {
                                    case VIDEO:
                                        mEngine.CallEnd(CallId, false);
                                        break;
                                    default:
                                        break;
                                    }
                                    Dlog.log("MainAppUI", "CALL_CONF_ENDED End.");
                                    break;
                                }

                                case CALL_CONF_TERMINATED:
                                {
                                    Dlog.log("MainAppUI", "HandleEngineEvent CALL_CONF_TERMINATED Begin. CallId:" + CallId +
                                			", SIPID:" + callMsg.From() +
                                			", UICALLSTATE:" + mCallObj.State.name());

                                    Dlog.logE("MainAppUI", "CALL_CONF_TERMINATED SessionType:" + callMsg.SessionType().name());
                                    switch (callMsg.SessionType()) {
                                    case VIDEO: {
                                    	mEngine.DropVideo();  
                                    	if(mCallObj.type == CallType.INCOMING_VIDEO_CONF || mCallObj.type == CallType.OUTGOING_VIDEO_CONF)
                                    		VideoCallController.remoteSideCallEnd();                                
                                        break;
                                    }
                                    default:
                                        break;
                                    }
                                    Dlog.log("MainAppUI", "CALL_CONF_TERMINATED End.\n");
                                    break;
                                }
                                default:
                                {
                                    Dlog.log("MainAppUI", "Unexpected call code %d in COLLABORATION_NONE." + callMsg.Code());
                                    break;
                                }
                            }

                            break;
                        }

                        case COLLABORATION_DESKTOPSHARE:
                        {
                            Dlog.log("MainAppUI", "COLLABORATION_DESKTOPSHARE : unimplemented");
                            break;
                        }

                        case COLLABORATION_APPSHARE:
                        {
                            Dlog.log("MainAppUI", "COLLABORATION_APPSHARE");
                            switch (callMsg.Code())
                            {
                                case CALL_COLLAB_NEW:
                                {
                                    if ( !MasDef.APP_SHARE_VIEW ) {
                                        mEngine.CallEnd(CallId, false);
                                    }
                                    
                                    if( !isCallActiveState() && ( AlertBox.getId() != 10004 ) ) {
	                                    if(mAppShareObj.State == UICALLSTATE.ACTIVE) {
	                                        mEngine.CallEnd(CallId, false);
	                                        Dlog.log("MainAppUI", "UICallEnd to be");
	                                    } else if(mAppShareObj.State == UICALLSTATE.NONE) {
	                                        Dlog.log("MainAppUI", "HandleEngineEvent: COLLABORATION_APPSHARE, CALL_COLLAB_NEW and AppView:");
		                                    mAppShareObj.CallId = CallId;
		                                    mAppShareObj.SIPID  = callMsg.From();
		                                    mAppShareObj.Activity = UIACTIVITY.APPSHARE;
		                                    mAppShareObj.State  = UICALLSTATE.ALERTED;
		                                    mAppShareObj.Voice = callMsg.voiceEnabled();
		                                    mAppShareObj.ShareMode = callMsg.shareMode();
		                                    AppShare.mEditMode = (mAppShareObj.ShareMode == COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_CONTROLMODE2.ordinal());

		                                    showCallAlert(62, mAppShareObj);
	                                    }
                                    } else
                                    {
                                        Dlog.log("MainAppUI", "Call"+CallController.isCallAccepted() + "/Video call" + VideoCallController.isCallAccepted() +" is active"+ AlertBox.getId() );
                                        mEngine.CallEnd(CallId, false);
                                    }
                                    break;
                                }
                                case CALL_COLLAB_ACTIVE:
                                {
                                    Dlog.log("MainAppUI", "HandleEngineEvent: CALL_COLLAB_ACTIVE");
                                    
                                    mAppShareObj.State = UICALLSTATE.ACTIVE;

                                    break;
                                }
                                case CALL_COLLAB_ENDED:
                                {
                                    Dlog.log("MainAppUI", "HandleEngineEvent: CALL_COLLAB_ENDED");
                                    boolean isActiveview = ASController.isActiveView();
                                    appShareIdle();
                                    ASController.setIdle(true);
                                    dismissAlertBox(true, 10004);
                                    
                                    if (!isActiveview) {
                                        stopRingingOnCall("COLLABORATION_APPSHARE");
                                    }
                                    
                                    if( isActiveview || CLController.isActiveView()) {
                                        AppStatusMgr.unblockCL_UI("MainAppUI CALL_COLLAB_ENDED");
                                    }

                                    startNextActivity(54, 62, AppConst.EMPTY_INTENT);
                                    
                                    break;
                                }
                                default :
                                {
                                    Dlog.log("MainAppUI", "COLLABORATION_APPSHARE : unknow app code : " + callMsg.Code() );
                                    break;
                                }
                            }

                            break;
                        }
                        default:
                        {
                        	Dlog.log("MainAppUI", "Unexpected service %d in MESSAGE_CALL." + callMsg.Service());
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                	Dlog.log("MainAppUI", "MESSAGE_CALL Exp:" + e);
                	Dlog.error("MainAppUI", e);
                }
                break;
            }

            /*
             * ------------------------------------------------------------
             *                  IM Message Handling
             * ------------------------------------------------------------
             */
            case 303:
            {
                try {
                	UIIMMessage  imMsg = UnrollXml.getUIIMMessage( engineMessage.getXmlString() );
                    switch( imMsg.Code() )
                    {
                        case IM_MESSAGE:
                        {
                            try
                            {
	                            String  from = imMsg.From();
	                            String  message = Base64.base64_decode(imMsg.Message());
	                            IMController.processReceivedIm(message, from);
                            }
                            catch( Exception e )
                            {
                                Dlog.log("MainAppUI", "IM_MESSAGE Exp:" + e);
                                Dlog.error("MainAppUI", e);
                            }
                            break;
                        }

                        case IM_TYPING:
                        {
                            Dlog.log("MainAppUI", "Typing notification msg from "+imMsg.From());
                            break;
                        }
        
                        default:
                        {
                            Dlog.log("MainAppUI", "Unexpected code in IM message:"+imMsg.Code());
                            break;
                        }
                    }

                }
                catch( Exception e )
                {
                    Dlog.log("MainAppUI", "MESSAGE_IM Exp:" + e);
                    Dlog.error("MainAppUI", e);
                }

                break;
            }

            /*
             * ------------------------------------------------------------
             *                  Presence Information handled here
             * ------------------------------------------------------------
             */
            case 104:
            {
            	EnginePresenceMessage presence = UnrollXml.getEnginePresenceMessage( engineMessage.getXmlString() );
                Dlog.log("MainAppUI", "MESSAGE_PRESENCE: " + presence.From() + " Presence is : " + presence.Presence());
                String sipid       = presence.From();
                String abid        = getAbidFromSipid(sipid);
                String sipids      = sipid;
                String currPresence = presence.Presence();
                for( int iter=0;iter<mContactList.size();iter++ ) {
                	MYCONTACT myContact = mContactList.get(iter);
                    if( myContact.SIPID.compareTo(sipid) == 0 ) {
                        if(myContact.State == null || (myContact.State.compareTo("Blocked") == 0) || (myContact.State.compareTo("Pending") == 0))
                        {
                            break;
                        }
                        String prevPresence = myContact.Presence;
                        myContact.Presence = currPresence;
                        
                        boolean isOfflineNotif = (currPresence.compareTo("Offline") == 0) ? true : false;
                        boolean wasOffline = (prevPresence.compareTo("Offline") == 0)? true: false;

                        String statusMsg;
                        Bundle activeSessionData = AppStatusMgr.getActiveSessionData(abid, "57");
                        if( activeSessionData != null ) {
                            statusMsg = "";
                            // If currently in offline.
                            if( isOfflineNotif ) {
                                // Was not offline earlier.
                                if( !wasOffline ) {
                                    statusMsg = sipids + " is offline and ur messages will not be delivered!!<br/>";
                                    statusMsg = IMController.coverWithFontTAG(statusMsg, "", "#f00", IMController.FONT_SIZE_TO_DISPLAY, true);
                                }
                            } else {
                                // Was offline earlier.
                                if( wasOffline ) {
                                    statusMsg = sipids + " is online!!<br/>";
                                    statusMsg = IMController.coverWithFontTAG(statusMsg, "", "#0f0", IMController.FONT_SIZE_TO_DISPLAY, true);
                                }
                            }
	                        if( isOfflineNotif || wasOffline ) {
	                            statusMsg = IMController.coverWithBasicTAGs(statusMsg, true, false, false);
	                            IMController.saveIM(abid, statusMsg, null);
	                            String crntImUser = IMController.getRemoteSipid(); 
	                            if( crntImUser.compareTo(sipid) == 0 ) {                            
		                            Handler targetHandler = IMController.getHandler();
	                                final String _abid = abid;
	                                final String _from = sipid;
	                                final String _statusMsg = statusMsg;
	                                final String _presence = currPresence;
	                                targetHandler.post(new Runnable() {
	                                    public void run() {
	                                        IMController.setPresenceNofity(_abid, _from, _statusMsg, _presence);
	                                    }
	                                });
	                            }
	                        }
                        }

                        // Checking for hide offline friends & Refreshing
                        int CurrentValue = PrefController.getPreferences(PrefController.Pref.HIDE_OFFLINE_CONTACTS);
                        if( (CurrentValue == 1) && (wasOffline || isOfflineNotif) ) {
							startNextActivity(54, -1 , AppConst.EMPTY_INTENT);
                        }
                        else{
                            CLController.updatePresenceOnUI(myContact, prevPresence);
                        }
                        break;
                    }
                }
                break;
            }

            /*
             * ------------------------------------------------------------
             *                  Request to Subscribe
             * ------------------------------------------------------------
             */
            case 305:
            {
            	UISubscribeMessage subMsg = UnrollXml.getUISubscribeMessage( engineMessage.getXmlString() );
                Dlog.log("MainAppUI", "MESSAGE_SUBSCRIBE invitation received from "+subMsg.From());

                if( subMsg.AID().length() != 0 )
                {
                    String  wsid = "getAuthRequestorInfo "+subMsg.From();

                    Map<String, String> post_fields = new HashMap<String,String>();

                    post_fields.put( "loginid", mDataModel.mLoginParams.Login );
                    post_fields.put( "sipid", subMsg.From() );

                    executeWebService( wsid, "getAuthRequestorInfo", post_fields );
                }

                break;
            }

            /*
             * ------------------------------------------------------------
             *                  Engine Buddy handling
             * ------------------------------------------------------------
             */
            case 311:
            {
            	EngineBuddyMessage buddyaddMsg = UnrollXml.getEngineBuddyMessage( engineMessage.getXmlString() );
                Dlog.logE("MainAppUI", "MESSAGE_BUDDYOP xml : " + engineMessage.getXmlString());
                String wsid = "";
                Dlog.log("MainAppUI", "MESSAGE_BUDDYOP buddyConfirm "+buddyaddMsg.Op().name());
                if( buddyaddMsg.Op() == EngineBuddyMessage.BUDDY_OP.BUDDY_ACCEPTED) {
                    wsid = "buddyAcceptedConfirm "+buddyaddMsg.Buddy();
                } else if( buddyaddMsg.Op() == EngineBuddyMessage.BUDDY_OP.BUDDY_DELETED ) {
                    wsid = "buddyDeletedConfirm "+buddyaddMsg.Buddy();
                } else if( buddyaddMsg.Op() == EngineBuddyMessage.BUDDY_OP.BUDDY_REMOVEAUTH ) {
                    break;
                }
                Dlog.logE("MainAppUI", "MESSAGE_BUDDYOP buddyConfirm "+wsid);
                Map<String, String> post_fields = new HashMap<String,String>();
                post_fields.put( "aid", mDataModel.mLoginParams.AID );
                post_fields.put( "sipid", buddyaddMsg.Buddy() );

                executeWebService(wsid, "buddyConfirm", post_fields);

                break;
            }

            /* Synchronize Session and Participant Data  */
            case 212:
            {
                Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE mCallObj.State:"+String.valueOf(mCallObj.State)+" type:"+mCallObj.type.name());
                try {
                	UISynchronizeMessage syncMsg = UnrollXml.getUISynchronizeMessage( engineMessage.getXmlString() );
                    Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE TypeUiSynMsg:"+syncMsg.TypeInfo() +
                			", action:" + syncMsg.Action() +
                			", from:" +syncMsg.From() +
                			", data:"+ syncMsg.Data());
                    if( syncMsg.TypeInfo().compareTo("VideoConference") == 0 ) {
                        if(syncMsg.Action().compareTo("joined")== 0 ) {
                            if (syncMsg.Data().length() > 0) {
                                if( isVideoConference() && (mCallObj.State != UICALLSTATE.ACTIVE) ) {
                                    stopRingingOnCall("MESSAGE_SYNCHRONIZE");
                                	mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE,true);
                                	
                                	if(mCallObj.type == CallType.OUTGOING_VIDEO_CONF) {
                                		mCallObj.State = UICALLSTATE.ACTIVE;
                                	}
                                	
                                	if( VideoCallController.mTimer != null && (DisplayTimer.mTimerOn == false)) {
                                	    AppStatusMgr.setCallStartTime(System.currentTimeMillis());
                                	    VideoCallController.startTimer();
                                	}
                                	VideoCallController.setButtonVisibility(View.VISIBLE);
                                }

                                if( !syncMsg.Data().equals(LoginController.getUsername()) ) {
                                    if( mCallObj.State == UICALLSTATE.ACTIVE) {
                                        VideoCallController.addParty( syncMsg.Data(), true );
                                    } else {
                                    	Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE mDelayedPartyAccept["+mDelayedPartyPos+"]:"+syncMsg.Data());
                                    	mDelayedPartyAccept[mDelayedPartyPos] = syncMsg.Data();
                                    	mDelayedPartyPos++;
                                    }
                                }
                            }
                        } else if ( syncMsg.Action().compareTo("left")== 0) {
	                        if( syncMsg.Data().length() > 0 )
	                        {
	                        	String droppedPartys = "*"+syncMsg.Data()+"**";
	                            if( mCallObj.State != UICALLSTATE.ACTIVE )
	                            {
		                        	Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE mDelayedPartyAccept["+mDelayedPartyPos+"]:"+syncMsg.Data());
		                        	mDelayedPartyAccept[mDelayedPartyPos] = droppedPartys;
		                        	mDelayedPartyPos++;
	                            }
	                            else
	                            {
	                            	VideoCallController.removeParty(syncMsg.Data());
	                            }
	                            mEngine.DropVideo(syncMsg.Data());
                            }
                        }
                        
                        Dlog.log("MainAppUI", "MESSAGE_SYNCHRONIZE End.\n");
                    }
                }
                catch( Exception e ) {
                    Dlog.error("MainAppUI", e);
                }
                break;
            }

            /* Incoming request to join a video conference */
            case 217:
            {
                Dlog.log("MainAppUI", "MESSAGE_ADDPARTYCONF");
                UIAddPartyConfMessage addPartyMsg = UnrollXml.getUIAddPartyConfMessage( engineMessage.getXmlString() );
                if( addPartyMsg.Key().length() < 1 ) {
                    Dlog.logE("MainAppUI", "MESSAGE_ADDPARTYCONF Key is empty");
                    break;
                }
                String CallId = "";
                if ( !MasDef.APP_CONFERENCE ) {
                    Dlog.logE("MainAppUI", "MESSAGE_ADDPARTYCONF is NOT Allowed here");
                    mEngine.CallEnd(CallId, false);
                    break;
                }

                if( !isAppShareActiveState() && ( AlertBox.getId() != 10004 ) ) {
                    if( mCallObj.CallId.length() == 0 ) {
                        mCallObj.ConfParties = new String[3];

                        mCallObj.Activity = UIACTIVITY.VIDEO;

                        mCallObj.SIPID  = addPartyMsg.From();
                        mCallObj.CallId = CallId;
                        mCallObj.State  = UICALLSTATE.ALERTED;
                        mOutgoingCall   = false;
                        mCallObj.key = addPartyMsg.Key();
                        mCallObj.type = CallType.INCOMING_VIDEO_CONF;

                        mCallObj.Voice = false;   /*NOT USING VOICE FOR THIS CASE*/
                        mCallObj.ShareMode = 0;   /*NOT USING ShareMode FOR THIS CASE*/

                        Dlog.log("MainAppUI", "MESSAGE_ADDPARTYCONF Incoming conference call from " + mCallObj.SIPID);
                        mPresence_prv = mPresence;  /* Save it for restore, when call in progress */
                        mPresence     = "Busy";
                        showCallAlert(60, mCallObj);
                    } else {
                        mEngine.CallEnd(CallId, false);
                    }
                } else {
                    Dlog.logE("MainAppUI", "MESSAGE_ADDPARTYCONF AppShare is active");
                    mEngine.CallEnd(CallId, false);
                }
                break;
            }

            /* Buddy list of an OCS group */
            case 218:
                {
                    Dlog.log("MainAppUI", "MESSAGE_SIP_BUDDY_LIST");
                    UISipBuddyListMessage buddyListData = UnrollXml.getUISipBuddyListMessage( engineMessage.getXmlString() );
                    ArrayList<UISipBuddyListMessage.SipBuddyInfo> mList = buddyListData.getBuddies();
                    String mGroup = "*" + buddyListData.getGroup();
                    int len;

                    mGroups.put(mGroup, mGroup);

                    len = mList.size();
                    for( int i=0; i<len; i++) {
                        MYCONTACT contactInfo = new MYCONTACT();
                        UISipBuddyListMessage.SipBuddyInfo value = mList.get(i);
                       contactInfo.SIPID = value.mBuddyId;
                       contactInfo.AID      = "";
                       contactInfo.ABID     = "(*OCS*)_"+value.mBuddyId;
                       contactInfo.FName =     value.mBuddyName;
                       contactInfo.LName = "";
                       contactInfo.HPhone = "";
                       contactInfo.WPhone = "";
                       contactInfo.MPhone = "";
                       contactInfo.OPhone = "";
                       contactInfo.Fax = "";
                       contactInfo.Email = "";
                       contactInfo.Presence = value.mBuddyPresence;
                       contactInfo.State = "Active";
                       contactInfo.GID = mGroup;
                       mContactList.add( contactInfo );
                    }
                    
                     refreshContactList("", "MainAppUIMESSAGE_SIP_BUDDY_LIST");
                    break;
                }
            /* Presence of an OCS buddy */
            case 219:
                {
                    UISipBuddyPresenceMessage presence = UnrollXml.getUISipBuddyPresenceMessage( engineMessage.getXmlString() );
                    Dlog.log("MainAppUI", "MESSAGE_PRESENCE: " + presence.getBuddy() + " Presence is : " + presence.getPresence());
                    String buddyId= presence.getBuddy();
                    String newPresence= presence.getPresence();
                    String presenceIndexKey = "(*OCS*)_"+buddyId;
                    for( int iter=0;iter<mContactList.size();iter++ ) {
                    	MYCONTACT myContact = mContactList.get(iter);
                        if( myContact.ABID.compareTo(presenceIndexKey) == 0 ) {
                            if(myContact.State == null || (myContact.State.compareTo("Blocked") == 0) || (myContact.State.compareTo("Pending") == 0))
                            {
                                break;
                            }
                            String prevPresence = myContact.Presence;
                            myContact.Presence = newPresence;

                            boolean isOfflineNotif = (newPresence.compareTo("Offline") == 0) ? true : false;
                            boolean wasOffline = (prevPresence.compareTo("Offline") == 0)? true: false;

                            String statusMsg;
                            Bundle activeSessionData = AppStatusMgr.getActiveSessionData(presenceIndexKey, "57");
                            if( activeSessionData != null ) {
                                statusMsg = "";
                                // If currently in offline.
                                if( isOfflineNotif ) {
                                    // Was not offline earlier.
                                    if( !wasOffline ) {
                                        statusMsg = buddyId + " is offline and ur messages will not be delivered!!<br/>";
                                        statusMsg = IMController.coverWithFontTAG(statusMsg, "", "#f00", IMController.FONT_SIZE_TO_DISPLAY, true);
                                    }
                                } else {
                                    // Was offline earlier.
                                    if( wasOffline ) {
                                        statusMsg = buddyId + " is online!!<br/>";
                                        statusMsg = IMController.coverWithFontTAG(statusMsg, "", "#0f0", IMController.FONT_SIZE_TO_DISPLAY, true);
                                    }
                                }
                                if( isOfflineNotif || wasOffline ) {
                                    statusMsg = IMController.coverWithBasicTAGs(statusMsg, true, false, false);
                                    IMController.saveIM(presenceIndexKey, statusMsg, null);
                                    String crntImUser = IMController.getRemoteSipid(); 
                                    if( crntImUser.compareTo(buddyId) == 0 ) {                            
                                    Handler targetHandler = IMController.getHandler();
                                        final String _abid = presenceIndexKey;
                                        final String _from = buddyId;
                                        final String _statusMsg = statusMsg;
                                        final String _presence = newPresence;
                                        targetHandler.post(new Runnable() {
                                            public void run() {
                                                IMController.setPresenceNofity(_abid, _from, _statusMsg, _presence);
                                            }
                                        });
                                    }
                                }
                            }

                            // Checking for hide offline friends & Refreshing
                            int CurrentValue = PrefController.getPreferences(PrefController.Pref.HIDE_OFFLINE_CONTACTS);
                            if( (CurrentValue == 1) && (wasOffline || isOfflineNotif) ) {
                                                            startNextActivity(54, -1 , AppConst.EMPTY_INTENT);
                            }
                            else{
                                CLController.updatePresenceOnUI(myContact, prevPresence);
                            }
                            break;
                        }
                    }
                    break;
                }

            default:
            {
                Dlog.log("MainAppUI", "Unexpected Engine event: " + engineMessage.Type());
                break;
            }
        }
    }

}
