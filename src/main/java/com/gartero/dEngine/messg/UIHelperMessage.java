/*
 * Asks the UI helper to act on one call in a given mode, such as adding or dropping video; both
 * values are fixed under MESSAGE_HELPER.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

public class UIHelperMessage extends BaseMessage {

    public enum HELPER_MODE {HELP_DEFAULT, HELP_ENDVIDEO, HELP_ADDVIDEO, HELP_DROPVIDEO, HELP_STOPTESTANDREC};

    private String mCallId;
    private HELPER_MODE mMode; 

    
    public UIHelperMessage(String callId, HELPER_MODE mode) {
        super(MESSAGE_HELPER);
        
        mCallId = callId;
        mMode = mode;
    }

    public String CallId() {
        return mCallId;
    }

    public HELPER_MODE Mode() {
        return mMode;
    }
}
