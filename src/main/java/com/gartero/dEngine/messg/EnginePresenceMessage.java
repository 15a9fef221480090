/*
 * Carries a sender string and a presence string under the MESSAGE_PRESENCE type; both are set once
 * in the constructor and only read back.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

public class EnginePresenceMessage extends BaseMessage {

    private String mFrom;
    private String mPresence;
    
    public EnginePresenceMessage(String from, String presence) {
        super(MESSAGE_PRESENCE);
        
        mFrom = from;
        mPresence = presence;
    }

    public String From() {
        return mFrom;
    }

    public String Presence() {
        return mPresence;
    }
}
