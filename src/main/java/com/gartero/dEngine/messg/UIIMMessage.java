/*
 * Delivers an instant-message payload with its kind, its sender and a buddy flag under MESSAGE_IM;
 * all four values are set once and then only read.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

public class UIIMMessage extends BaseMessage {

    public enum IM_MESSAGE_CODE { NO_MESSAGE, IM_MESSAGE, WB_MESSAGE, TY_MESSAGE, BL_MESSAGE, UD_MESSAGE };
    
    private IM_MESSAGE_CODE mCode;
    private String mMessage;
    private String mFrom;
    private boolean mIsABuddy;
    
    public UIIMMessage(IM_MESSAGE_CODE code, String from, String message, boolean isabuddy) {
        super(MESSAGE_IM);
        mMessage = message;
        mCode = code;
        mFrom = from;
        mIsABuddy = isabuddy;
    }

    public String Message() {
        return mMessage;
    }

    public IM_MESSAGE_CODE Code() {
        return mCode;
    }

    public String From() {
        return mFrom;
    }

    /**
     * Package-private, so only classes in this package can read whether the sender is a buddy.
     */
    boolean IsABuddy() {
        return mIsABuddy;
    }

}
