/*
 * Delivers one group's SIP buddy list, each entry holding an id, a name and a presence, under
 * MESSAGE_SIP_BUDDY_LIST. The constructor copies the entries into a list owned by the message, and
 * getBuddies() hands that list out directly.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;

import java.util.ArrayList;

public class UISipBuddyListMessage extends BaseMessage {
    
    public static class SipBuddyInfo {
        public String mBuddyId;
        public String mBuddyName;
        public String mBuddyPresence;
        
        public SipBuddyInfo(String id, String name, String presence) {
            mBuddyId = id;
            mBuddyName = name;
            mBuddyPresence = presence;
        }
        
    };
    
    /**
     * Each message owns its own list, so adding to or removing from the caller's list after
     * construction does not change it.
     */
    private ArrayList<SipBuddyInfo> mBuddies = new ArrayList<SipBuddyInfo>();
    private String mGroup;
    
    public UISipBuddyListMessage(String group, ArrayList<SipBuddyInfo> buddies) {
        super(MESSAGE_SIP_BUDDY_LIST);
        
        mGroup = group;
        // The entries are copied in order by index; the SipBuddyInfo objects themselves are
        // shared, and a null buddies argument throws NullPointerException.
        for (int i=0; i<buddies.size(); i++) {
            mBuddies.add(i, buddies.get(i));
        }
    }
    
    /**
     * The final modifier only stops overriding; the returned list is the internal one and callers
     * can still change it.
     */
    public final ArrayList<SipBuddyInfo> getBuddies() {
        return mBuddies;
    }
    
    public final String getGroup() {
        return mGroup;
    }
    
    /**
     * Empties the list when the garbage collector finalizes the message.
     */
    @Override
    public void finalize() {
        mBuddies.clear();
    }

}
