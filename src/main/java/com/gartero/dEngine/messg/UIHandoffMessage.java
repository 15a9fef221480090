/*
 * Immutable description of a handoff for one call, giving the handoff kind, call id, SIP id, share
 * mode and voice flag; it logs once and is sent under MESSAGE_HANDOFF.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.utils.Dlog;

public class UIHandoffMessage extends BaseMessage {
    
    public enum HANDOFF_TYPE {HANDOFF_UNDEFINED, HANDOFF_AUDIO, HANDOFF_VIDEO, HANDOFF_APPSHARE, HANDOFF_APPSHAREVOICE, HANDOFF_VIDEO2};
    
    private HANDOFF_TYPE mMode;
    private String mCallId;
    private String mSipId;
    private int mShareMode;
    private boolean mVoiceEnabled;
    
    /**
     * No argument is checked, so null ids or HANDOFF_UNDEFINED are stored as given.
     */
    public UIHandoffMessage(HANDOFF_TYPE mode, String callId, String sipId, int shareMode, boolean voiceEnabled) {
        super(MESSAGE_HANDOFF);
        Dlog.log("UIHandoffMessage", "UIHandoffMessage->MESSAGE_HANDOFF");
        
        mMode = mode;
        mCallId = callId;
        mSipId = sipId;
        mShareMode = shareMode;
        mVoiceEnabled = voiceEnabled;
    }

    public HANDOFF_TYPE mode() {
        return mMode;
    }
    
    public String callId() {
        return mCallId;
    }
    
    public String sipId() {
        return mSipId;
    }
    
    public int shareMode() {
        return mShareMode;
    }

    public boolean voiceEnabled() {
        return mVoiceEnabled;
    }
}
