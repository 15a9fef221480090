/*
 * Declares the Java side of a native engine: every method except the constructor is native, so
 * arguments go to native code as given and results come back as strings, booleans or nothing.
 * Building an instance calls CreateEngine with the working directory at once, so native creation
 * happens before any other call on the object. Call control and configuration go through string
 * identifiers and XML text, not Java objects.
 */
package com.gartero.dEngine;

public class EngineInterface
{
    public EngineInterface(final String workingdir)
    {

        CreateEngine(workingdir);
    }

    /**
     * CallStart and the video and collaboration start methods return a String, unlike most methods
     * here, which return void.
     */
    public native String CallStart(String remoteuri, boolean type);

    public native void MediaAssist(String thumbnail);

    public native boolean Done();

    public native boolean Init(Object appContext);

    public native void CreateEngine(String workingdir);

    public native void Destructor();

    public native boolean CallHold(String callID);

    public native boolean CallUnhold(String callID);

    public native boolean CallMute(String callID);

    public native boolean CallUnmute(String callID);

    public native void UpdateConfig();

    public native void PostInit();

    /**
     * Subscribe and Unsubscribe overloads differ only in their parameters; the Java compiler picks
     * one by argument types, and each binds to its own native symbol.
     */
    public native void Subscribe(String sipid);

    public native void Subscribe(String Ipaddress, boolean username);

    public native void Unsubscribe(String sipid);

    public native void Unsubscribe(String Ipaddress, boolean username);

    public native void CallMusic(String callID, boolean hold);

    public native void CallAdd(String remoteuri, String localuri);

    public native void TerminateFeature(String featureID);

    public native void CallAdd(String type, String remoteuri, String localuri, String domain, String enableconf);

    public native void CallEnd(String callID, boolean value);

    public native void AddPartyConfAccept(String confid);

    public native void AddPartyConfReject(String confid);

    public native void ConferenceEnd(String confid);

    public native void ConferenceDrop(String confid, String partyuri, String errorcode);

    public native void ConfMute(String confid, boolean mute);

    public native void CallMerge(String conferece_SWid);

    public native void CallAccept(String confid);

    public native void CallRemove(String callID, boolean value);

    public native void Finish();

    public native void VolumeSpkr(int value);

    public native void VolumeMic(int value);

    public native void Publish(String sipid);

    public native String GetURL();

    public native void BuddyCheck(String remoteuri);

    public native void CallDTMF(String callID, char command);

    public native void CallTransfer(String callSID, String remoteuri);

    public native void CallForward(String callSID, String remoteuri);

    public native void CheckPresence(String remoteuri);

    public native void Hidden(boolean value, String event);

    public native void P2PActivity(String num, String IM);

    public native void DropVideo(String Callid);

    public native void CheckPresence(String remoteuri, String message, boolean value);

    public native void SendIM(String id, String message);

    public native void SendIM(String id, String message, boolean value, boolean flag);

    // ****collaboration and video****
    public native void CallCollabAccept(String callID, String CollabID);

    public native String CallVideoStart(String mediaStatus, boolean isPublish, String callID);

    public native String CallCollabStart(String callID, String Collabtype);

    public native void CallVideoAccept(String callID, String terminalID);

    public native void CallVideoPause(String callID);

    public native void CallVideoResume(String callID);

    public native void SendSMS(String dest, String num);

    /**
     * All thirteen values go as strings in a fixed order, ports included, so callers must convert
     * numbers to text and keep the argument order the native side expects.
     */
    public native void DialOut(String sipid, String username, String domain, String proxyIP, String proxyPort, String outboundIP,
            String outboundPort, String displayname, String OutUsername, String AuthUsername, String OutPassword, String ConnectType,
            String RegExp);

    /**
     * The parameters are typed Object, so the compiler checks nothing about what is passed; any
     * type mismatch shows up only in native code.
     */
    public native void SetInterfaceObjects(Object speselColl, Object speselPlayback, Object speselCapture, Object obj_eventHandle);

    public native boolean IsBuddy(String callSID);

    public native void CallLink();

    public native String GetVersion();

    public native void Start(String username, String password, boolean isNatOn);

    /**
     * User and master configuration are each set and read as whole XML strings. SaveMasterConfig
     * takes no argument, so it works only on what the engine already holds.
     */
    public native void SetUserConfiguration(String Xml);

    public native String GetUserConfiguration();

    public native void SetMasterConfiguration(String Xml);

    public native void SaveMasterConfig();

    public native String GetMasterConfiguration();

}
