/*
 * Holds the integer type codes for messages and the type each message object carries, which
 * subclasses pass in through the constructor and read with getType. All codes are distinct and
 * fall into 0 and three unbroken runs: 100-108, 200-219 and 300-337. The source lists them out of
 * numeric order.
 */
package com.gartero.dUtil.messages;

public class MessageConstants 
{
	/**
	 * MESSAGE_BEGIN is 0 and MESSAGE_END is 201; codes 202-219 and all of 300-337 lie above
	 * MESSAGE_END.
	 */
	public static final int MESSAGE_BEGIN = 0;
	// Timer message
	public static final int MESSAGE_TIMER = 100;
    // messages received from SIP stack
	public static final int MESSAGE_SIP = 101;
	// messages received from other event.
	public static final int MESSAGE_OTHER = 102;
	// messages received from Watcher
	public static final int MESSAGE_WATCHER = 103;
	// messages received from Presence
	public static final int MESSAGE_PRESENCE = 104;
	// Application shutdown
	public static final int MESSAGE_SHUTDOWN = 105;
	//Registration complete
	public static final int MESSAGE_POSTREGISTER = 106;
	//Message waiting.
	public static final int MESSAGE_MWI = 107;
	//Server tls error.
	public static final int MESSAGE_TLSERROR = 108;
	//AV stream.
	public static final int MESSAGE_AVSTREAMING = 209;
	//Album.
	public static final int MESSAGE_ALBUM = 210;
	//End video.
	public static final int MESSAGE_ENDVIDEO = 211;
	//Synchronize.
	public static final int MESSAGE_SYNCHRONIZE = 212;
	// handoff
	public static final int MESSAGE_HANDOFF = 213;
	// saving video recording
	public static final int MESSAGE_SAVEVIDEORECORDING = 214;
	// adding video recording video
	public static final int MESSAGE_ADDVIDEORECORDING = 215;
	//Wait
	public static final int MESSAGE_WAIT = 216;
	//Addparty into conference
	public static final int MESSAGE_ADDPARTYCONF = 217;
	/**
	 * These extend the 200 block to 219; the next unused value in that block is 220.
	 */
	public static final int MESSAGE_SIP_BUDDY_LIST = 218;
	public static final int MESSAGE_SIP_BUDDY_PRESENCE = 219;
	/**
	 * The 300 block runs without gaps up to 337 across the entries below, even though they are
	 * listed out of order; 338 is the lowest unused value above it.
	 */
	public static final int MESSAGE_CALL = 300; //300
	public static final int MESSAGE_CALLSTATUS = 301; //301
	public static final int MESSAGE_CALLACTION = 302; //302
	public static final int MESSAGE_IM = 303; //303
	public static final int MESSAGE_EVENTNOTIFY = 304; //304
	public static final int MESSAGE_SUBSCRIBE = 305; //305
	public static final int MESSAGE_SIPFAILED = 306; //306  
	public static final int MESSAGE_SIGNOUT = 307; //307 
	public static final int MESSAGE_ENDCALL = 308; //308
	public static final int MESSAGE_CONFERENCE = 309; //309
	public static final int MESSAGE_INFO = 310; //310
	public static final int MESSAGE_BUDDYOP = 311; //311
	public static final int MESSAGE_NONETWORK = 312; //312
	/**
	 * Together with MESSAGE_MEDIAGW, these fill 332-337.
	 */
	public static final int MESSAGE_ASYNC = 333;
	public static final int MESSAGE_RESETMEDIA = 334;
	public static final int MESSAGE_MEDIAGW = 332;
	public static final int MESSAGE_TAPI = 335;
	public static final int MESSAGE_SWEEPING = 336;
	public static final int MESSAGE_TRYSWEEPING = 337;
	/**
	 * 313 and 314 appear here in reverse order, closing the gap between 312 and 315.
	 */
	public static final int MESSAGE_XCAPFAILED = 314; //314
	public static final int MESSAGE_MULTILOGIN = 313; //313
	public static final int MESSAGE_P2PACTIVITY = 315;  //315
	public static final int MESSAGE_CONFIG = 316; //316
	public static final int MESSAGE_P2PPRESENCE = 317;  //317
	public static final int MESSAGE_FEATUREEND = 318;  //318
	public static final int MESSAGE_CONFIM = 319;  //319
	public static final int MESSAGE_IMRECVD = 320;  //320
	public static final int MESSAGE_ACCEPT = 321;  //321
	public static final int MESSAGE_RADIO = 322;  //322
	public static final int MESSAGE_GETOUT = 323;  //323
	public static final int MESSAGE_GETOUTCOMPLETE = 324;  //324
	public static final int MESSAGE_FEATUREDROPPED = 325;  //325
	public static final int MESSAGE_VIDEOSTREAM = 326;  //326
	public static final int MESSAGE_TUNNELFAILED = 327;  //327
	public static final int MESSAGE_CHIMEONLINE = 328;  //328
	public static final int MESSAGE_AUTOPRESENCEOK = 329;  //329
	public static final int MESSAGE_PROXY = 330;  //330
	public static final int MESSAGE_DELPROXY = 331;  //331
	
	/**
	 * The 200-208 codes are listed last, and MESSAGE_END at 201 falls between INIT and HELPER in
	 * value.
	 */
	public static final int MESSAGE_INIT = 200;
	public static final int MESSAGE_HELPER = 202;
	public static final int MESSAGE_FILETRANSFER = 203;
	public static final int MESSAGE_ALLOWFEATURE = 204;
	public static final int MESSAGE_CALLLINK = 205;
	public static final int MESSAGE_XCAPINFO = 206;
	public static final int MESSAGE_P2P = 207;
	public static final int MESSAGE_CALLLOG = 208;
	public static final int MESSAGE_END = 201;

    /**
     * Being final, it cannot be overridden by subclasses; BaseMessage.Type() returns the same
     * constructor value from its own copy.
     */
    public final int getType() 
    { 
    	return mMessageType; 
   	}

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private int mMessageType;

    public MessageConstants(int type) 
    {
        mMessageType = type;
    }
};
