/*
 * Describes a change in call state for the UI: a status code, call id, sender, collaboration
 * service, share mode and voice flag, all fixed at construction under MESSAGE_CALL. Two
 * constructors split the cases. The first is for plain calls; it fixes the session type to
 * CONFERENCE_NONE and takes an audio-conference flag. The second is for conferences; it takes a
 * party list and a session type and fixes the audio-conference flag to false. Readers use the
 * accessors and should check SessionType() before relying on parties().
 */
package com.gartero.dEngine.messg;

import com.gartero.dEngine.EngineCommon;
import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.utils.Dlog;

public class UICallMessage extends BaseMessage {

    public enum CALL_STATUS_CODE { CALL_STATUS_IDLE, CALL_STATUS_ACTIVE, CALL_STATUS_NEW, CALL_STATUS_HOLD,
                                   CALL_STATUS_UNHOLD, CALL_VIDEO_ACTIVE, CALL_VIDEO_NEW, CALL_COLLAB_NEW,
                                   CALL_COLLAB_ACTIVE, CALL_COLLAB_ENDED, CALL_CONF_ACTIVE, CALL_CONF_ENDED,
                                   CALL_CONF_TERMINATED, CALL_VIDEOCONF_REQUEST, CALL_VIDEOPARTY_DROPPED,
                                   CALL_TRANSFER_FAIL, CALL_BEINGREFERRED, CALL_COLLAB_REJECTED,
                                   CALL_COLLAB_CANCELLED, CALL_VIDEO_DROPPED};
    
    /**
     * Inner, non-static holder, so creating one needs an enclosing UICallMessage instance; its
     * defaults are share mode 0 and voice off.
     */
    public class FTPARAMS {
        public int shareMode;
        public boolean voiceEnabled;

        public FTPARAMS() {
            shareMode = 0;
            voiceEnabled = false;
        }
    }
    
    private CALL_STATUS_CODE mCode;
    private String mCallId;
    private String mFrom;
    private EngineCommon.COLLABORATION_SERVICE mService;
    private EngineCommon.CONFERENCE_SESSION_TYPE mSessionType;
    private String[] mConfParties;
    /**
     * These two flags have no access modifier, so classes in this package can also set them
     * directly.
     */
    boolean mVoiceEnabled;
    boolean mParticipantToAudioConf;
    /**
     * Keeps 0 until a constructor assigns the caller's shareMode.
     */
    private int mShareMode = 0;
    
    public UICallMessage(String callId, CALL_STATUS_CODE code, String from,
            EngineCommon.COLLABORATION_SERVICE service, FTPARAMS params, int shareMode, boolean voiceEnabled, boolean audioConf) {
        super(MESSAGE_CALL);
        Dlog.log("UICallMessage", "UICallMessage->MESSAGE_CALL");
        
        mCallId = callId;
        mCode = code;
        mFrom = from;
        mService = service;
        // A plain call always reports no conference session, and mConfParties stays null.
        mSessionType = EngineCommon.CONFERENCE_SESSION_TYPE.CONFERENCE_NONE;
        mVoiceEnabled = voiceEnabled;
        mParticipantToAudioConf = audioConf;
        mShareMode = shareMode;
    }
    
    public UICallMessage(String callId, CALL_STATUS_CODE code, String from,
            EngineCommon.COLLABORATION_SERVICE service, FTPARAMS params, int shareMode, boolean voiceEnabled, String[] confParties, EngineCommon.CONFERENCE_SESSION_TYPE sessionType) {
        super(MESSAGE_CALL);
        Dlog.log("UICallMessage", "UICallMessage->MESSAGE_CALL->CONFERENCE");
        
        mCallId = callId;
        mCode = code;
        mFrom = from;
        mService = service;
        // The caller's array is stored by reference, so later changes to its elements show through
        // parties().
        mConfParties = confParties;
        mSessionType = sessionType;
        mVoiceEnabled = voiceEnabled;
        // The conference form never marks the participant as moving to an audio conference.
        mParticipantToAudioConf = false;
        mShareMode = shareMode;
    }
    
    public CALL_STATUS_CODE Code() {
        return mCode;
    }
    
    public String CallId() {
        return mCallId;
    }
    
    public String From() {
        return mFrom;
    }
    
    public EngineCommon.COLLABORATION_SERVICE Service() {
        return mService;
    }
    
    public boolean voiceEnabled() {
        return mVoiceEnabled;
    }

    public boolean isAudioConf() {
    	return mParticipantToAudioConf;
    }
    
    public int shareMode() {
    	return mShareMode;
    }
    
    /**
     * Returns null for messages built with the plain-call constructor.
     */
    public String[] parties() {
    	return mConfParties;
    }

	public EngineCommon.CONFERENCE_SESSION_TYPE SessionType() {
        return mSessionType;
    }
}
