package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.gartero.dAudio.dAudioDeviceControl;
import com.gartero.dAudio.dAudioRecorder;
import com.gartero.dDesk.COLLAB_PARAMS;
import com.gartero.dEngine.EngineCommon;
import com.gartero.dEngine.dEngine;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.dVideo.VIDEO_UI_PARAMS;
import com.gartero.dWS.DataModel;
import com.gartero.dWS.WebServicesCB;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that drives calls and app sharing. It keeps one call object and one app-share object
 * whose fields the do* methods read and change.
 */
public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler 
{
    public static int mPstnCallType;

    public dAudioDeviceControl mAudioDeviceControl;

    private String[] mDelayedPartyAccept = new String[3];
    private DataModel mDataModel;
    private dEngine mEngine;
 
    private dAudioRecorder mAudioRecorder;

    public  DataModel.PSTN mPstn;

    public enum CallType {
        NO_CALL,
        INCOMING_AUDIO,
        OUTGOING_AUDIO,
        INCOMING_VIDEO,
        OUTGOING_VIDEO,
        INCOMING_AUDIO_CONF,
        OUTGOING_AUDIO_CONF,
        INCOMING_VIDEO_CONF,
        OUTGOING_VIDEO_CONF
    }

    public boolean mOutgoingCall;

    private enum UIACTIVITY {
        NONE,
        CALL,
        VIDEO,
        APPSHARE,
        DESKTOPSHARE,
        FILETRANSFER
    }
    
    private enum UICALLSTATE {
        NONE,
        ALERTED,
        ACTIVE,
        INITIATED
    }

    public UICALLOBJ mCallObj;

    public UICALLOBJ mAppShareObj;

    /**
     * mCallObj and its type must be non-null, because the log line dereferences both.
     */
    public CallType getCallType() {
        Dlog.logE("MainAppUI", "getCallType mCallObj.type:" + mCallObj.type.name());
        return mCallObj.type;
    }

    public boolean isVideoConference() {
        Dlog.logE("MainAppUI", "isVideoConference mCallObj.type:" + mCallObj.type.name());
        return mCallObj.type == CallType.INCOMING_VIDEO_CONF ||
               mCallObj.type == CallType.OUTGOING_VIDEO_CONF;
    }
    
    /**
     * ACTIVE and INITIATED count as active. A null mAppShareObj gives false.
     */
    public boolean isAppShareActiveState() {
        if (mAppShareObj != null) {
            Dlog.log("MainAppUI", "isAppShareActiveState " + mAppShareObj.State.name());
    
            switch(mAppShareObj.State) {
            case ACTIVE:
            case INITIATED: 
                return true;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * The only accessor here that tolerates a null mCallObj.
     */
    public boolean getHoldState() {
        return mCallObj != null ? mCallObj.HoldState : false;
    }

    /**
     * mAppShareObj must be non-null.
     */
    public boolean  isAppShareVoiceEnabled() {
        Dlog.logE("MainAppUI", "isAppShareVoiceEnabled " +  mAppShareObj.Voice);
        return mAppShareObj.Voice;
    }
    
    public boolean getAppShareMuteState() {
        return mAppShareObj.MuteState;
    }
    
    private String  mPresence = "";
    private String  mPresence_prv = "";
       
    public void doEcCallStart(String to, boolean endableVideoCall, boolean pstnCall) {
        Dlog.logE("MainAppUI", "doEcCallStart to:" + to + ", endableVideoCall:" + endableVideoCall + ", pstnCall:" + pstnCall);
        try {
            // A non-empty CallId means a call is already in progress, so a second call is refused.
            // CallId must never be null.
            if (mCallObj.CallId.length() > 0) {
                Dlog.logE("MainAppUI", "doEcCallStart Already in a call with " + mCallObj.SIPID + ", callId:" + mCallObj.CallId);
                return;
            }

            // Don't initiate a call for an empty target
            if (to.length() < 1) {
                Dlog.logE("MainAppUI", "doEcCallStart remoteSipId or PSTN number is empty");
                return;
            }

            // The previous presence is kept in mPresence_prv before it is overwritten with "Busy".
            mPresence_prv = mPresence;
            mPresence = "Busy";

            Intent data = new Intent();
            data.putExtra("REMOTE_SIPID", to);

            // 58 is used for audio, 60 for video and 62 for app share. The same values serve as
            // notification ids and activity ids.
            int store_UIActivity_id = 54;
            int UIActivity_id;

            if (pstnCall) {
                data.putExtra("PSTN_CALL", true);
                // 1 is an audio PSTN call, 2 is a video PSTN call, 0 is not PSTN. The value is
                // copied into the static mPstnCallType, which doCallReject reads.
                mCallObj.pstnCallType = endableVideoCall ? 2 : 1;
                mPstn.remotePstnNumber = to;
                mPstn.callType = mCallObj.pstnCallType;
            } else {
                mCallObj.pstnCallType = 0;
            }

            mPstnCallType = mCallObj.pstnCallType;
            if (endableVideoCall) {
                mCallObj.type = CallType.OUTGOING_VIDEO;
                UIActivity_id = 60;
                mCallObj.Activity = UIACTIVITY.VIDEO;

                VIDEO_UI_PARAMS video_UI_PARAMS = new VIDEO_UI_PARAMS();
                video_UI_PARAMS = getAssignVideoParams(video_UI_PARAMS, false);

                mCallObj.CallId = mEngine.CallVideoStart(to, false, video_UI_PARAMS);
                Dlog.log("MainAppUI", "doEcCallStart CallId:" + mCallObj.CallId);
            } else {
                mCallObj.type = CallType.OUTGOING_AUDIO;
                UIActivity_id = 58;
                mCallObj.Activity = UIACTIVITY.CALL;

                mCallObj.CallId = mEngine.CallStart(to, false);
            }

            mOutgoingCall = true;
            mCallObj.State = UICALLSTATE.INITIATED;
            mCallObj.SIPID = to;
            Dlog.log("MainAppUI", "doEcCallStart Created a callview and callId: " + mCallObj.CallId);
            // Only a non-blank CallId from the engine opens the call screen and starts ringing.
            // The state and type fields above are set either way.
            if (mCallObj.CallId.trim().length() < 1) {
                Dlog.log("MainAppUI", "doEcCallStart mCallObj.CallId unable to find call id");
            } else {
                Dlog.log("MainAppUI", "doEcCallStart("+to+") mCallObj.CallId = " + mCallObj.CallId);
                startNextActivity(UIActivity_id, store_UIActivity_id, data);
                ringingOnCall(UIActivity_id, true);
            }
        }
        catch (Exception e) {
            // Any exception, including one from a null field, is only logged. Fields assigned
            // before the failure keep their new values.
            Dlog.logE("MainAppUI", "doEcCallStart Exp:" + e);
            Dlog.error("MainAppUI", e);
        }
    }
    
    public void doEcConfAddPartyResponse(boolean accepted) {
        Dlog.log("MainAppUI", "doEcConfAddPartyResponse accepted:" + accepted + ", key:" + mCallObj.key);

        // Ringing stops before the answer goes to the engine.
        stopRingingOnCall("doEcConfAddPartyResponse");

        if (accepted) {
            mEngine.AddPartyConfAccept(mCallObj.key);
        } else {
            mEngine.AddPartyConfReject(mCallObj.key);
        }
    }
    
    public void doEcCallAccept () {
        Dlog.logE("MainAppUI", "doEcCallAccept callId: " + mCallObj.CallId+ " and State: " + String.valueOf(mCallObj.State) +" Activity:" + String.valueOf(mCallObj.Activity));
        try {
            int UIActivity_id = 58;
            if(mCallObj.Activity == UIACTIVITY.VIDEO) {
                UIActivity_id = 60;
            }
            // Cancels the notification whose id matches the call's activity id.
            AppStatusMgr.getMainAppUI().mNotificationManager.cancel(UIActivity_id);

            // An empty CallId with a non-empty key is a pending add-party request, not a call. It
            // is answered through doEcConfAddPartyResponse instead of the accept path.
            // doEcCallReject uses the same test.
            if (mCallObj.CallId.length() < 1 && mCallObj.key.length() > 0) {
                doEcConfAddPartyResponse(true);
            } else {
                stopRingingOnCall("doEcCallAccept");

                // Accept does nothing when the call is already active or was started by us.
                // Ringing has already stopped by this point.
                if (mCallObj.State == UICALLSTATE.ACTIVE || mCallObj.State == UICALLSTATE.INITIATED) {
                    Dlog.logE("MainAppUI", "doEcCallAccept call is either active or we initiated the call, returning");
                } else {
                    int storeActiveUI = AppStatusMgr.getActiveView(54, true);
                    if (mCallObj.Activity == UIACTIVITY.VIDEO) {
                        UIActivity_id = 60;
    
                        VIDEO_UI_PARAMS params = new VIDEO_UI_PARAMS();
                        // Non-null ConfParties means a conference invite. The caller is added with
                        // true, other parties get a "*" prefix and false, our own username and
                        // null entries are skipped.
                        if (mCallObj.ConfParties != null) {
                            mCallObj.State = UICALLSTATE.ACTIVE;

                            VideoCallController.setIncomingConf(mCallObj.type == CallType.INCOMING_VIDEO_CONF);

                            for (int i = 0; i < mCallObj.ConfParties.length; i++) {
                                String sipId = mCallObj.ConfParties[i];
        
                                if (sipId != null) {    // skip missing parties
                                    if (sipId.equals(mCallObj.SIPID)) {
                                        // the caller
                                        VideoCallController.addParty(sipId, true);
                            
                                    } else if (!sipId.equals(LoginController.getUsername()) ) {
                                        // party not ourself, thus a remote party
                                        VideoCallController.addParty("*" + sipId, false);
                                    }
                                    // skip ourself
                                }
                            }

                            // Replays delayed party changes after the invite list is built. The
                            // bound 3 must match the length of mDelayedPartyAccept.
                            for (int i = 0; i< 3; i++) {
                                String sipId = mDelayedPartyAccept[i];
                                Dlog.log("MainAppUI", "doEcCallAccept mDelayedPartyAccept["+i+"]" + sipId);
                                if (sipId != null) {
                                    if (sipId.endsWith("**")) {
                                        // An entry ending in "**" marks a party to remove: the
                                        // first character and the trailing "**" are stripped, so
                                        // "*bob**" removes "bob". Any other entry is added as a
                                        // caller.
                                        VideoCallController.removeParty(sipId.substring(1, sipId.length() - 2));
                                    } else {
                                        VideoCallController.addParty(sipId, true);
                                    } 
                                }
                            }
                            params = getAssignVideoParams(params, true);

                            mEngine.CallVideoAccept(mCallObj.CallId, params);
                            VideoCallController.setCallAccepted(true);
                            VideoCallController.setButtonVisibility(0);

                            Dlog.log("MainAppUI", "set call status msg");
                            VideoCallController.setStatusMsg("In Call With");
                            VideoCallController.setRemoteSipid(mCallObj.SIPID);

                            AppStatusMgr.setCallStartTime(System.currentTimeMillis());

                            // The type is forced to INCOMING_VIDEO_CONF after accepting. From then
                            // on isVideoConference is true, so mute goes through mAudioRecorder
                            // instead of the engine.
                            mCallObj.type = CallType.INCOMING_VIDEO_CONF;

                            Bundle data = new Bundle();
                            // The session is keyed by the abid derived from SIPID, with the
                            // activity id as a string.
                            AppStatusMgr.addActiveSession(getAbidFromSipid(mCallObj.SIPID), UIActivity_id + "", data);
                            mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE, true);
                        } else {
                            params = getAssignVideoParams(params, false);
                            mEngine.CallVideoAccept(mCallObj.CallId, params);
                        }
                    }
                    else if (mCallObj.Activity == UIACTIVITY.CALL) {
                        UIActivity_id = 58;
                        mEngine.CallAccept(mCallObj.CallId);
                    }

                    Intent intent = new Intent();
                    intent.putExtra("REMOTE_SIPID", mCallObj.SIPID);
                      
                    // The UI is unblocked before the next activity starts. The same order is kept
                    // in the sweep and app-share paths.
                    AppStatusMgr.unblockCL_UI("MainAppUI doEcCallAccept");

                    startNextActivity(UIActivity_id, storeActiveUI, intent);
                }
            }
        }
        catch (Exception e) {
            Dlog.error("MainAppUI", e);
        }
    }
    
    public void doEcAppShareAccept() {
        Dlog.log("MainAppUI", "doEcAppShareAccept callId: " + mAppShareObj.CallId +" and call State:"+String.valueOf(mAppShareObj.State));
            
        try {
            AppStatusMgr.getMainAppUI().mNotificationManager.cancel(62);
            
            if (mAppShareObj.State == UICALLSTATE.ACTIVE) {
                Dlog.log("MainAppUI", "doEcAppShareAccept Appshare is active");
            } else {    
                stopRingingOnCall("doEcAppShareAccept");
            
                int UIActivity_id = AppStatusMgr.getActiveView(54, true);

                // An incoming app share is always accepted in view mode with voice off.
                if (mAppShareObj.Activity == UIACTIVITY.APPSHARE) {
                    ASController.setAppShareInterface();
                    // accept in view mode, without voice
                    COLLAB_PARAMS params = new COLLAB_PARAMS();
                    params.EnableVoice = false;
                    params.Service = EngineCommon.COLLABORATION_SERVICE.COLLABORATION_APPSHARE;
                    params.Mode = COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_VIEWMODE;
                    mEngine.AppShareAccept(mAppShareObj.CallId, params);
                }

                Intent intent = new Intent();
                intent.putExtra("REMOTE_SIPID", mAppShareObj.SIPID);   

                AppStatusMgr.unblockCL_UI("MainAppUI doEcAppShareAccept");
                mAudioDeviceControl.setSpeakerMode(false, true);
                startNextActivity(62, UIActivity_id, intent);
            }
        } catch (Exception e) {
            Dlog.log("MainAppUI", "doEcAppShareAccept Exp:"+e);
        }
        
    }
    
    public void doEcCallSweep () {
        Dlog.log("MainAppUI", "doEcCallSweep callId: " + mCallObj.CallId +" and State: "+String.valueOf(mCallObj.State) + " Activity:"+String.valueOf(mCallObj.Activity));
        
        int UIActivity_id = -1;
        int storeActiveUI = AppStatusMgr.getActiveView(54, true);

        // Sweep sets the call ACTIVE and starts the call timer without checking the prior state.
        AppStatusMgr.setCallStartTime(System.currentTimeMillis());
        mAudioDeviceControl.setSpeakerMode(VideoCall.SPEAKER_MODE, true);
        mCallObj.State = UICALLSTATE.ACTIVE;
    
        if (mCallObj.Activity == UIACTIVITY.VIDEO) {
            UIActivity_id = 60;
            VideoCallController.setCallAccepted(true);
            VideoCallController.setButtonVisibility(0);
            VideoCallController.setStatusMsg("In Call With");
            VideoCallController.setRemoteSipid(mCallObj.SIPID);     
            mEngine.MediaAssist(mCallObj.CallId); 
        } else if (mCallObj.Activity == UIACTIVITY.CALL) {
            UIActivity_id = 58;
            CallController.setCallAccepted(true);
            CallController.setButtonVisibility(0);
            CallController.setStatusMsg("In Call With:");
            CallController.setRemoteSipid(mCallObj.SIPID);
        }
            
        Bundle data = new Bundle();
        String remoteAbid = getAbidFromSipid(mCallObj.SIPID);
        AppStatusMgr.addActiveSession(remoteAbid, UIActivity_id+"", data);
        Intent intent = new Intent();
        intent.putExtra("REMOTE_SIPID", mCallObj.SIPID);
          
        AppStatusMgr.unblockCL_UI("MainAppUI doEcCallSweep");
        startNextActivity(UIActivity_id, storeActiveUI, intent);
    }
    
    public void doEcAppShareSweep() {
        Dlog.log("MainAppUI", "doEcAppShareSweep callId: " + mAppShareObj.CallId +" and call State:"+String.valueOf(mAppShareObj.State));

        int storeActiveUI = AppStatusMgr.getActiveView(54, true);

        // State becomes ACTIVE only for APPSHARE, but AppShareAccept below is sent whatever the
        // Activity.
        if (mAppShareObj.Activity == UIACTIVITY.APPSHARE) {
            ASController.setAppShareInterface();
            mAppShareObj.State = UICALLSTATE.ACTIVE;
    
        }

        Dlog.log("MainAppUI", "doEcAppShareSweep->AppShareAccept");
        COLLAB_PARAMS params = new COLLAB_PARAMS();
        // Unlike doEcAppShareAccept, voice here follows mAppShareObj.Voice.
        params.EnableVoice = mAppShareObj.Voice;
        params.Service = EngineCommon.COLLABORATION_SERVICE.COLLABORATION_APPSHARE;
        
        // ShareMode 0, 1 and 2 map to DS_NONE, DS_VIEWMODE and DS_CONTROLMODE2. Any other value
        // leaves Mode as COLLAB_PARAMS sets it.
        switch (mAppShareObj.ShareMode) {
        case 0:
            params.Mode = COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_NONE;
            break;
        case 1:
            params.Mode = COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_VIEWMODE;
            break;
        case 2:
            params.Mode = COLLAB_PARAMS.DESKTOPSHARE_MODE.DS_CONTROLMODE2;
            break;
        }
            
        mEngine.AppShareAccept(mAppShareObj.CallId, params);            
        
        Intent intent = new Intent();
        intent.putExtra("REMOTE_SIPID", mAppShareObj.SIPID);   
                 
        AppStatusMgr.unblockCL_UI("MainAppUI OnAcceptAppShare");
        startNextActivity(62, storeActiveUI, intent);
    }

    public void doEcCallReject(String from) {
        Dlog.log("MainAppUI", "doEcCallReject Entry from:" + from + ", mCallObj:" + mCallObj.type.name());
        try {
            // An add-party request is rejected and the method returns before State is reset or any
            // call is ended.
            if (mCallObj.CallId.length() < 1 && mCallObj.key.length() > 0) {
                doEcConfAddPartyResponse(false);
                return;
            }

            Dlog.log("MainAppUI", "doEcCallReject - sipid:"+mCallObj.SIPID+ ", callid:"+mCallObj.CallId);
            mCallObj.State = UICALLSTATE.NONE;

            // Outgoing video conferences are torn down with ConferenceEnd, everything else with
            // CallEnd.
            if (mCallObj.type == CallType.OUTGOING_VIDEO_CONF) {
                mEngine.ConferenceEnd(mCallObj.CallId);
            } else {
                mEngine.CallEnd(mCallObj.CallId, false);
            }

            stopRingingOnCall("OnRejectVideoCall");

            if (!isVideoConference() && mCallObj.Activity == UIACTIVITY.VIDEO) {
                // Duration is in milliseconds and is 0 when no timer exists. A timer started at
                // 1000 and ended at 61000 gives 60000.
                long duration = 0;
                if (VideoCallController.getTimer() != null) {
                    duration = VideoCallController.getTimer().getStartTime(); 
                    duration = System.currentTimeMillis() - duration;
                } else {
                    Dlog.logE("MainAppUI", "doEcCallReject Timer is not found!!!");
                }

                // Register the call end with the web service
                if (mPstnCallType != 0) {
                    Dlog.log("MainAppUI", "doEcCallReject endVideoCall duration:" + duration + ", mCallObj.SIPID:" + mCallObj.SIPID);
    
                    Map<String, String> post_fields = new HashMap<String, String>();
                    String wsid = "endVideoCall " + StringUtil.Guid();
                    
                    post_fields.put("aid", mDataModel.mLoginParams.AID);
                    post_fields.put("who", "remote");
                    post_fields.put("time", StringUtil.LocalTime("yyyy/MM/dd HH:mm:ss"));
                    post_fields.put("duration", duration+"");
                    post_fields.put("status", mOutgoingCall ? "outgoing" : "incoming");
                    post_fields.put("ClientCallID", mCallObj.CallId);
    
                    executeWebService(wsid, "endVideoCall", post_fields);
                }
            }

            // Skipped if anything above throws.
            callIdle();
        }
        catch (Exception e) {
            Dlog.logE("MainAppUI", "doEcCallReject Exp:" + e);
        }
        
        Dlog.log("MainAppUI", "doEcCallReject Exit. ");
    }
    
    public void doEcAppShareReject() {
        Dlog.log("MainAppUI", "doEcAppShareReject Entry. " + mAppShareObj.Activity.name()+", "+mAppShareObj.State.name());
        mAppShareObj.State = UICALLSTATE.NONE;
    
        // The engine call is ended only for APPSHARE. State is reset and ringing stopped in every
        // case.
        if (mAppShareObj.Activity == UIACTIVITY.APPSHARE)
            mEngine.CallEnd(mAppShareObj.CallId, false);
        stopRingingOnCall("doEcAppShareReject");
        appShareIdle();
        Dlog.log("MainAppUI", "doEcAppShareReject Exit.");
    }

    public void doEcVideoDrop() {
        Dlog.log("MainAppUI", "doEcVideoDrop");
        boolean REMOVE_VIDEO = false;
        mEngine.CallRemove(mCallObj.CallId, REMOVE_VIDEO);
    }

    public void doEcVideoAdd() {
        Dlog.log("MainAppUI", "doEcVideoAdd "+mCallObj.CallId);
        VIDEO_UI_PARAMS video_UI_PARAMS = new VIDEO_UI_PARAMS();
        video_UI_PARAMS = getAssignVideoParams(video_UI_PARAMS, false);
        mEngine.CallAdd(mCallObj.CallId, video_UI_PARAMS);
        Dlog.log("MainAppUI", "doEcVideoAdd Done "+mCallObj.CallId);
    }

    void doEcVideoPauseResume(boolean aPause) {
        Dlog.log("MainAppUI", "doEcVideoPauseResume pause: " + aPause + ", callId: " + mCallObj.CallId);
        if (aPause)
            mEngine.CallVideoPause(mCallObj.CallId);
        else
            mEngine.CallVideoResume(mCallObj.CallId);
    }

    public void doEcCallDtmf(String callId, char value) {
        Dlog.log("MainAppUI", "doEcCallDtmf callId:" + callId + ", value" + value);
        mEngine.CallDTMF(callId, value);
    }

	public boolean doEcCallMuteUnmute() {
		// MuteState flips before the engine or recorder call, so a throw leaves the new state set.
		// In a video conference the recorder stream is stopped or started instead of using engine
		// mute. Returns the state after the toggle.
		if (mCallObj.MuteState) {
            mCallObj.MuteState = false;            
            if (isVideoConference()) {
                mAudioRecorder.StartRecordStream();
            } else {
                mEngine.CallUnmute(mCallObj.CallId);
            }
        } else {
            mCallObj.MuteState = true;
            if (isVideoConference()) {
                mAudioRecorder.StopRecorder();
            } else {
                mEngine.CallMute(mCallObj.CallId);
            }
        }

        Dlog.log("MainAppUI", "doEcCallMuteUnmute MuteState:" + mCallObj.MuteState);
        return mCallObj.MuteState;
	}
	
}
