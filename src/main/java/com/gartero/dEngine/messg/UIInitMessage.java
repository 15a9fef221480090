/*
 * Reports an engine start-up result under MESSAGE_INIT. The full constructor adds a registration
 * code and the user's credentials, and the short one carries only the result code.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

public class UIInitMessage extends BaseMessage {

    public enum ENGINE_INIT_CODE {ENGINE_OK, ENGINE_NONETWORK, ENGINE_REGISTRATION, ENGINE_SIPFAILED, ENGINE_MULTILOGIN,  
        ENGINE_XCAPFAILED, ENGINE_BUDDYCHECK, ENGINE_TUNNELFAILED, ENGINE_BEGINHANDOFF};

    private ENGINE_INIT_CODE mCode;
    private String mUser;
    private String mPasswd;
    private int mRegCode;

    /**
     * The password is stored as plain text in the message for readers of Passwd().
     */
    public UIInitMessage(ENGINE_INIT_CODE code, int regcode, String user, String passwd) {
        super(MESSAGE_INIT);
        mCode = code;
        mRegCode = regcode;
        mUser = user;
        mPasswd = passwd;
    }

    /**
     * The short form leaves user and password null and the registration code 0, so read those only
     * from messages built with the four-argument form.
     */
    public UIInitMessage(ENGINE_INIT_CODE code) {
        super(MESSAGE_INIT);
        mCode = code;
    }

    public ENGINE_INIT_CODE Code() {
        return mCode;
    }

    public int RegistrationCode() {
        return mRegCode;
    }

    public String User() {
        return mUser;
    }

    public String Passwd() {
        return mPasswd;
    }

}
