/*
 * Abstract event callback: subclasses implement HandleEvent, which gets a message string and a
 * topic from the nested enum. The topics are grouped by prefix. DTS_ entries cover sharing and
 * client connection states, FT_ entries cover file send and receive progress, and XCAP_ entries
 * cover contact, group, rule and remote buddy operations, mostly in DONE/FAILED pairs. DM_ entries
 * cover playing, pausing and buffering. ALBUM_FILERECEIVED stands alone.
 */
package com.gartero.dUtil.utils;

public abstract class EventNotifier 
{
	public enum EVENT_NOTIFY_TYPE  
	{
	    /**
	     * Means no event. As the first constant its ordinal is 0.
	     */
	    NO_EVENT_NTFY,
	    DTS_SHARING_STARTED,
	    DTS_SHARING_STOPPED,
	    DTS_REMOTE_DISCONNECT,
	    DTS_SYSTEM_ERROR,
	    DTS_PROTOCOL_ERROR,
	    DTS_CLIENT_CONNECTED,
	    DTS_CLIENT_AUTHENTICATED,
	    DTS_CLIENT_REJECTED,
	    DTS_CLIENT_KILLED,
	    DTS_CLIENT_CONTROL_CHANGED,
	    DTS_WINDOW_DESTROYED,	   
	    DTS_CLIENT_WINDOW_CREATED,
	    
	    FT_SEND_STARTED,
	    FT_SEND_FAILED,
	    FT_SEND_COMPLETED,
	    
	    FT_RECV_STARTED,
	    FT_RECV_FAILED,
	    FT_RECEIVE_FINISHED,
	    FT_CHECK_BYTES,
	    
	    XCAP_ADDCONTACT_DONE,
	    XCAP_ADDCONTACT_FAILED,
	    XCAP_DELETECONTACT_DONE,
	    XCAP_DELETECONTACT_FAILED,
	    XCAP_RENAMECONTACT_DONE,
	    XCAP_RENAMECONTACT_FAILED,
	    XCAP_REQUESTCONTACTLIST_DONE,
	    XCAP_REQUESTCONTACTLIST_FAILED,
	    XCAP_ALLOWCONTACT_DONE,
	    XCAP_ALLOWCONTACT_FAILED,	    
	    XCAP_ADDGROUP_DONE,
	    XCAP_ADDGROUP_FAILED,
	    XCAP_DELETEGROUP_DONE,
	    XCAP_DELETEGROUP_FAILED,
	    XCAP_RENAMEGROUP_DONE,
	    XCAP_RENAMEGROUP_FAILED,
	    XCAP_MOVECONTACT_DONE,
	    XCAP_MOVECONTACT_FAILED,
	    XCAP_REMOVERULEFORCONTACT_DONE,
	    XCAP_REMOVERULEFORCONTACT_FAILED,
	    XCAP_BLOCKCONTACT_DONE,
	    XCAP_BLOCKCONTACT_FAILED,
	    XCAP_REJECTCONTACT_DONE,
	    XCAP_REJECTCONTACT_FAILED,	    
	    XCAP_REFRESHLISTS_DONE,
	    XCAP_REFRESHLISTS_FAILED,
	    
	    /**
	     * A remote buddy request reports DONE or FAILED. FOUND, ONLY_PRESENCE, ONLY_RESOURCE,
	     * MISSING and VERIFY_ERROR then describe what the lookup returned.
	     */
	    XCAP_REQUESTREMOTEBUDDY_DONE,
	    XCAP_REQUESTREMOTEBUDDY_FAILED,
	    XCAP_REMOTEBUDDY_FOUND,
	    XCAP_REMOTEBUDDY_ONLY_PRESENCE,
	    XCAP_REMOTEBUDDY_ONLY_RESOURCE,
	    XCAP_REMOTEBUDDY_MISSING,
	    XCAP_REMOTEBUDDY_VERIFY_ERROR,	    
	    
	    
	    DM_PLAY_STARTED,
        DM_PLAY_FINISHED,
        DM_PLAY_STOPPED, 
        DM_PAUSED,       
        DM_PLAY_RESUMED,
        DM_PLAY_FAILED,
        DM_BUFFERING_STARTED,
        DM_BUFFERING_FINISHED,
        DM_INTERNETRADIO_TITLE,
        DM_INTERNETRADIO_STREAMDETAILS,
        DM_INVALID_URL,
        DM_MAX_STATION_REACHED,
        
        ALBUM_FILERECEIVED,
	};
	/**
	 * The one method every subclass must implement to receive events.
	 */
	public abstract void HandleEvent(String message, EVENT_NOTIFY_TYPE topic);
};
