/*
 * Reports an add-party confirmation from a sender in one of two forms, either a key or an integer
 * code; each constructor logs its arguments before storing them under MESSAGE_ADDPARTYCONF.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.utils.Dlog;

public class UIAddPartyConfMessage extends BaseMessage {

    private String mFrom;
    private String mKey;
    private int mCode;
    
    public UIAddPartyConfMessage(String from, String key) {
        super(MESSAGE_ADDPARTYCONF);
        Dlog.log("UIAddPartyConfMessage", "UIAddPartyConfMessage->MESSAGE_ADDPARTYCONF from:"+from+", key:"+key);

        mFrom = from;
        mKey = key;
        // A code of -1 marks the key form of this message.
        mCode = -1;
    }

    public UIAddPartyConfMessage(String from, int code) {
        super(MESSAGE_ADDPARTYCONF);
        Dlog.log("UIAddPartyConfMessage", "UIAddPartyConfMessage->MESSAGE_ADDPARTYCONF from:"+from+", code:"+code);
        
        mFrom = from;
        // An empty key marks the code form, so a reader can test Key() for emptiness to see which
        // constructor built the message.
        mKey = "";
        mCode = code;
    }
    
    public String From() {
        return mFrom;
    }

    public String Key() {
        return mKey;
    }

    public int Code() {
        return mCode;
    }
}
