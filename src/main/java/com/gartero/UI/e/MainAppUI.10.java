package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import com.gartero.dEngine.MasConfig;
import com.gartero.dEngine.SysDataConfig;
import com.gartero.dEngine.dEngine;
import com.gartero.dUtil.utils.Base64;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dWS.WebServicesCB;
import com.gartero.myapputils.MyUtils;
import java.util.Map;
import java.util.Set;

/**
 * Screen host that routes between the app's activities by numeric id and forwards call, IM and
 * preference actions to the engine.
 */
public class MainAppUI extends Activity implements WebServicesCB, UIMsgHandler {

    public class MYCONTACT {
        public String ABID;
        public String AID;
        public String Email;
        public String FName;
        public String GID;
        public String HPhone;
        public String LName;
        public String MPhone;
        public String OPhone;
        public String Fax;
        public String State;
        public String WPhone;
        public String Presence;
        public String SIPID;

        MYCONTACT() {}
    }

    public enum CallType {
        NO_CALL,
        INCOMING_AUDIO,
        OUTGOING_AUDIO,
        INCOMING_VIDEO,
        OUTGOING_VIDEO,
        INCOMING_AUDIO_CONF,
        OUTGOING_AUDIO_CONF,
        INCOMING_VIDEO_CONF,
        OUTGOING_VIDEO_CONF;
    }

    private enum UIACTIVITY {
        NONE,
        CALL,
        VIDEO,
        APPSHARE,
        DESKTOPSHARE,
        FILETRANSFER
    }

    private enum UICALLSTATE {
        NONE,
        ALERTED,
        ACTIVE,
        INITIATED
    }

    public class UICALLOBJ
    {
        public String CallId;
        private String key;
        private String SIPID;
        private CallType type;
        public String[] ConfParties;
        private int gsmCallState;
        private boolean Voice;
        private int pstnCallType;
        private UIACTIVITY Activity;
        private UICALLSTATE State;
        private boolean MuteState;
        private boolean HoldState;
        private int ShareMode;
    }

    public enum UISTATE
    {
        IDLE,
        SIGNIN,
        ACTIVE,
        SIGNOUT,
        INIT,
        SIGNING_IN,
        SIGNING_OUT,
        EXIT
    }
    /** Instance Memebers */
    private dEngine mEngine;
    private Handler mHandler;
    private MasConfig mConfig; 
    private UIMessageQ mMsgQ;

    /**
     * Keys are "PA" + start id + caller key. For example, contact-list id 54 with key "54" is
     * stored as "PA5454".
     */
    private Map<String, PendingActivity> mPendingActvities;
    public UICALLOBJ mCallObj, mAppShareObj;
    private PreferenceInfo mPref;
    private UISTATE mState = UISTATE.INIT;
    private int mPreActivityId = -1;
    int mTestCountS = 0;

    /**
     * Flips MuteState before calling the engine and returns the new value, so true means mute was
     * just requested.
     */
    public boolean doEcAppShareMuteUnmute() {
        if(mAppShareObj.MuteState == false)
        {
            mAppShareObj.MuteState = true;
            mEngine.CallMute(mAppShareObj.CallId);
        }
        else
        {
            mAppShareObj.MuteState = false;
            mEngine.CallUnmute(mAppShareObj.CallId);
        }
        Dlog.logE("MainAppUI", "doEcAppShareMuteUnmute "+mAppShareObj.MuteState);
        return mAppShareObj.MuteState;
    }

    /**
     * HoldState is only read here, never changed, so repeated calls send the same hold or unhold
     * request until HoldState is updated.
     */
    public void doEcCallHoldUnhold(int gsmCallState) {
        mCallObj.gsmCallState = gsmCallState;
        if(mCallObj.HoldState == false)
        {
            mEngine.CallHold(mCallObj.CallId);
        }
        else
        {
            mEngine.CallUnhold(mCallObj.CallId);
        }
        Dlog.log("MainAppUI", "doEcCallHoldUnhold "+mCallObj.HoldState+", gsmCallState:"+gsmCallState);
    }
    
    public void doEcCallMusic(boolean action)
    {
        Dlog.log("MainAppUI", "doEcCallMusic "+action);
        mEngine.CallMusic(mCallObj.CallId, action);
    }

    /**
     * Null or empty recipients or messages are dropped silently. The text is Base64-encoded before
     * it is handed to the engine.
     */
    public void doEcSendIm(String who, String message) {
        if(who != null && who.length()>0 && 
                message != null && message.length() > 0){
            mEngine.SendIM(who, 
                    Base64.base64_encode(message), false, false);
        }
    }

    public void doEcUpdateCameraInfo() throws Exception
    {
        mEngine.updateCameraInfo();
    }

    public class PreferenceInfo {
        public int hideOfflineContacts;
        public String speaker;
        public int sweepOn;
        public int IMNotification;
    }

    /**
     * Ints are stored as decimal strings. mPref is replaced only if both config updates finish
     * without throwing, and any exception is logged and swallowed.
     */
    public void doEcUpdatePreference(PreferenceInfo info) {
        Dlog.log("MainAppUI", "doEcUpdatePreference ShowContacts: "
                +info.hideOfflineContacts+", IMNotify: "+info.IMNotification+", SweepOn:"+info.sweepOn);

        try {
            MasConfig mConfig = mEngine.Configuration();
            SysDataConfig sConfig = mEngine.SystemConfiguration(false);
            mConfig.AvSettings().Speaker = "";
            SysDataConfig.OTHER_SETTINGS os = sConfig.OtherSettings();
            os.HideOfflineContacts = ""+info.hideOfflineContacts;
            os.PlaySoundWhenContactSendsMessage=""+info.IMNotification;
            os.Sweep = info.sweepOn+"";

            mConfig.Update(mEngine, mConfig);
            sConfig.Update(mEngine, sConfig);
            mPref = info;
        } catch (Exception e) {
            Dlog.log("MainAppUI", "doEcUpdatePreference Exp:"+e);
            Dlog.error("MainAppUI", e);
        }
    }

    private PreferenceInfo doEcGetPreference() {
        PreferenceInfo info = new PreferenceInfo();
        MasConfig mConfig = mEngine.Configuration();
        SysDataConfig sConfig = mEngine.SystemConfiguration(true);
        MasConfig.AV_SETTINGS av = mConfig.AvSettings();
        SysDataConfig.OTHER_SETTINGS os = sConfig.OtherSettings();
        // Notification and hide-offline pass -1 to MyUtils.getInt, while sweep passes 0.
        info.IMNotification = MyUtils.getInt(os.PlaySoundWhenContactSendsMessage, -1);
        info.hideOfflineContacts = MyUtils.getInt(os.HideOfflineContacts, -1);
        info.speaker = av.Speaker;
        info.sweepOn = MyUtils.getInt(os.Sweep, 0);

        // Pushes the values read here to PrefController before returning them.
        PrefController.setPreferences(info);
        return info;
    }

    /**
     * Ids double as request codes for startActivityForResult, so finishActivity(id) closes the
     * activity started with that id. Exceptions are logged and not rethrown.
     */
    public void startNextActivity(int  startActivityId, int endActivityId, Intent intent) {
        try {
            Dlog.log("MainAppUI", "startNextActivity("+startActivityId+", "+endActivityId+", intent) mTestCountS:"+mTestCountS);
            // Counts every call, including the ones rejected below.
            mTestCountS++;
            // EXIT shuts the app down whatever id is requested. SIGNOUT lets only 52 through, and
            // IDLE refuses 54.
            if(mState == UISTATE.EXIT)
            {
                Dlog.log("MainAppUI", "startNextActivity->Exit-true");
                runAppShutter();
                return;
            }
            else if(mState == UISTATE.SIGNOUT && startActivityId != 52)
            {
                Dlog.log("MainAppUI", "startNextActivity SignedOut = true && startActId!="+
                        startActivityId);
                return;
            }
            else if(mState == UISTATE.IDLE && startActivityId == 54)
            {
                Dlog.log("MainAppUI", "startNextActivity Need to sign in");
                return;
            }

            // Every screen except 54 locks the contact list UI, so a later request for 54 is
            // parked instead of started.
            if(startActivityId != 54)
                AppStatusMgr.blockCL_UI("MainAppUI "+startActivityId);

            if(startActivityId != -1) {

                switch (startActivityId) {
                case 54:

                    Dlog.log("MainAppUI", "startNextActivity ContactList - is Blocked UI? "+AppStatusMgr.isCL_BlockedUI());
                    // While the lock is held, the request is stored under "PA5454" and nothing
                    // starts. A newer request replaces an older one.
                    if(AppStatusMgr.isCL_BlockedUI()) {
                        addPendingActivity(
                                ""+startActivityId, new PendingActivity(startActivityId,
                                endActivityId, intent), true);
                        return;
                    }

                    // Drops any parked 54 request, since it is being shown now.
                    removePendingActivity(
                            ""+startActivityId, 
                            ""+startActivityId);


                    CLController.setSelectedView(null);
                    intent.setClass(this, ContactList.class);
                    break;
                case 52:

                    // Going to 52 resets the call and releases the contact list lock.
                    callIdle();
                    AppStatusMgr.unblockCL_UI("MainAppUI Reset ContactList lock");
                    intent.setClass(this, Login.class);
                    break;
                case 55:
                    intent.setClass(this, ManageContact.class);
                    break;
                case 53:
                    intent.setClass(this, StatusWindow.class);
                    break;
                case 58:
                    intent.setClass(this, Call.class);
                    break;
                case 60:
                    intent.setClass(this, VideoCall.class);
                    break;
                case 57:
                    intent.setClass(this, InstantMessage.class);
                    break;
                case 61:
                    intent.setClass(this, ProxySetting.class);
                    break;
                case 62:
                    intent.setClass(this, AppShare.class);
                    break;

                // Unknown ids still start the intent with whatever class it already carries.
                default:
                    Dlog.log("MainAppUI", "startNextActivity Unknown Activity...");
                    break;
                }
                // Closes the previously started screen. The initial value is -1.
                finishActivity(mPreActivityId);
                mPreActivityId = startActivityId;
                AppStatusMgr.setViewCreating(startActivityId);
                startActivityForResult(intent, startActivityId);
            }

            if(endActivityId != -1) {
                // endActivityId is acted on only when it equals startActivityId.
                if(endActivityId == startActivityId)
                    finishActivity(endActivityId);
            }
        }
        catch (Exception e) {
            Dlog.log("MainAppUI","startNextActivity Exp:"+e);
            Dlog.error("MainAppUI", e);
        }
    }

    /**
     * refresh Contact List from web service event (non-UI)
     * @param errMsg
     * @param from
     */
    public void refreshContactList(String errMsg, String from) {
        refreshContactList("54",
                UIMessageQ.UIMessageType.UI_REFRESH_CONTACTLIST,errMsg, from);
    }

    public void refreshPendingContactList(String errMsg, String from) 
    {
            refreshContactList("54",
                    UIMessageQ.UIMessageType.UI_PENDING_UPDATE,errMsg, from);
    }

    private void refreshContactList(final String key, 
            final UIMessageQ.UIMessageType msgType,final String errMsg, final String from) {
        Dlog.log("MainAppUI", "refreshContactList "+from);
        try{

            // Posting runs the fill and send later on the handler's thread, so exceptions inside
            // run() are not caught by this try.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reuses the queue's single msg object, so each post overwrites the fields of
                    // the previous one.
                    UIMessageQ.UIMessage msg=mMsgQ.msg;
                    msg.type = msgType;
                    msg.param.putString("ACTIVITY_ID",key);
                    msg.param.putString("ERROR_MSG", errMsg);
                    send(msg);
                }
            }
                    );

        }catch(Exception e){Dlog.error("MainAppUI", e);}
    }

    /**
     * Add Pending Activity
     * @param key
     * @param pendingActivity
     * @param repaceExist
     */
    private void addPendingActivity(String key, 
            PendingActivity pendingActivity, boolean repaceExist) {
        Set<String> keys = mPendingActvities.keySet();
        MyUtils.showMapKey(keys);

        // Map.put replaces any entry with the same composed key.
        key = "PA"+pendingActivity.startActivityId+key;
        mPendingActvities.put(key, pendingActivity);

    }

    public void addPendingActivity(String key, int startActId, int endActId, 
            Intent intent, boolean replaceExist) {
        addPendingActivity(key, new PendingActivity(startActId, endActId, intent), replaceExist);
    }

    /**
     * @param key
     * @param startActivityId
     * @return
     */
    public PendingActivity getPendingActivity(String key, String startActivityId) {

        Set<String> keys = mPendingActvities.keySet();
        MyUtils.showMapKey(keys);

        key = "PA"+startActivityId+key;
        Dlog.log("MainAppUI", "getPendingActivity key"+key);
        // Lookup consumes the entry, so a second call with the same keys returns null.
        PendingActivity pendingActivity = mPendingActvities.remove(key);

        return pendingActivity;
    }

    /**
     * Remove pending activity
     * @param userKey
     * @param startActivityId
     * @return
     */
    public boolean removePendingActivity(String userKey, String startActivityId) {
        boolean isRemoved = true;

        // Returns true only if an entry existed, and the entry is discarded either way.
        PendingActivity pendingAct = getPendingActivity(userKey, startActivityId);

        if(pendingAct!=null)
            isRemoved = true;
        else {
            isRemoved = false;
            Dlog.log("MainAppUI", "removePendingActivity There no pending activity on this key - " +userKey);
        }
        return isRemoved;
    }

    /**
     * @param pAct
     * @param key
     * @return
     */
    public boolean startPendingActivity(PendingActivity pAct, String key) {
        Dlog.log("MainAppUI", "startPendingActivity "+key);
        boolean isStarted = true;
        // Closes any screen running under this id first, then replays the request through
        // startNextActivity, which applies the state checks again. Returns true even if that
        // replay is refused.
        if(pAct!=null) {
            finishActivity(pAct.startActivityId);
            startNextActivity(pAct.startActivityId,pAct.endActivityId ,pAct.intent);
        } else {
            isStarted = false;
            Dlog.log("MainAppUI", "startPendingActivity There no pending activity on this key - " +key);
        }
        return isStarted;
    }

    /**
     * Saved arguments for a later startNextActivity call.
     */
    public class PendingActivity {

        int startActivityId;
        int endActivityId;

        Intent intent;

        public PendingActivity(int sAid, int eAId, Intent i) {
            startActivityId = sAid;
            endActivityId = eAId;
            intent = i;
        }
    }
}
