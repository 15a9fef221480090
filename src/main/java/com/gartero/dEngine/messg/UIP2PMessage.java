/*
 * Hands a peer-to-peer engine result to its reader as a command and an XML string.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

public class UIP2PMessage extends BaseMessage {

    public enum ENGINE_P2P_COMMAND {ENGINE_P2P_FAILED, ENGINE_P2P_PRELOGIN_RESPONSE};

    private ENGINE_P2P_COMMAND mCommand;
    private String mXmlStr;
    
    public UIP2PMessage(String xmlStr, ENGINE_P2P_COMMAND command) {
        // Unlike the other messages here, the type is given as a literal number rather than a
        // named constant.
        super(321);
        
        mXmlStr = xmlStr;
        mCommand = command;
    }

    /**
     * Package-private, so the XML text is readable only inside this package.
     */
    String Xml() {
        return mXmlStr;
    }

    public ENGINE_P2P_COMMAND Command() {
        return mCommand;
    }


}
