/*
 * Carries one buddy's presence within a named group under MESSAGE_SIP_BUDDY_PRESENCE; all three
 * strings are set once and read through final getters.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

public class UISipBuddyPresenceMessage extends BaseMessage {

    private String mGroup;
    private String mBuddy;
    private String mPresence;

    public UISipBuddyPresenceMessage(String group, String buddy, String presence) {
        super(MESSAGE_SIP_BUDDY_PRESENCE);

        mGroup = group;
        mBuddy = buddy;
        mPresence = presence;
    }

    public final String getGroup() {
        return mGroup;
    }

    public final String getBuddy() {
        return mBuddy;
    }

    public final String getPresence() {
        return mPresence;
    }
}
