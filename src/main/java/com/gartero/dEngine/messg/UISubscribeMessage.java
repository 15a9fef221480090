/*
 * Reports a subscription request from a sender, with an authorize flag and an id, under
 * MESSAGE_SUBSCRIBE.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

public class UISubscribeMessage extends BaseMessage {

    private String mFrom;
    private String mAID;
    private boolean mAuthorize;
    
    public UISubscribeMessage(String from, boolean authorize, String aid) {
        super(MESSAGE_SUBSCRIBE);
        
        mFrom = from;
        mAID = aid;
        mAuthorize = authorize;
    }

    public String From() {
        return mFrom;
    }

    public String AID() {
        return mAID;
    }

    /**
     * Package-private, so only this package can read the authorize flag.
     */
    boolean Authorize() {
        return mAuthorize;
    }

}
