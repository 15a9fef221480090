/*
 * Immutable message that pairs a buddy identifier with one of three buddy operations, sent under
 * the MESSAGE_BUDDYOP type and read back through two accessors.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

public class EngineBuddyMessage extends BaseMessage {

    public enum BUDDY_OP       {BUDDY_ACCEPTED, BUDDY_DELETED, BUDDY_REMOVEAUTH};
    
    private BUDDY_OP mOp;
    private String mBuddy;
    
    public EngineBuddyMessage(BUDDY_OP op, String buddy) {
        // The message type is fixed here, so callers choose only the operation and the buddy.
        super(MESSAGE_BUDDYOP);
        
        mOp = op;
        mBuddy = buddy;
    }

    public String Buddy() {
        return mBuddy;
    }

    public BUDDY_OP Op() {
        return mOp;
    }
}
