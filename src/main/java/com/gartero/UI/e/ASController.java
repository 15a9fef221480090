/*
 * Static controller for one app-share session at a time, linking the AppShare screen, an
 * AppShareInterface and the dAppShare display. Callers register the screen, context and handler,
 * mark the call accepted and create the interface. createDisplayArea then builds and sizes the
 * display. Incoming data goes through processCallback, which forwards it only while the view is
 * active, created and not dormant. setIdle(true) tears the session down and clears every
 * registered reference, so the next session must register them again.
 */
package com.gartero.UI.e;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.gartero.dDesk.AppShareCB;
import com.gartero.dDesk.AppShareInterface;
import com.gartero.dDesk.dAppShare;
import com.gartero.dUtil.utils.Dlog;

import java.util.Map;

public class ASController {

    private static final String TAG = "ASController";

    public static final int DEFAULT_ZOOM_FACTOR = 20;
    public static final int DEFAULT_PAN_FACTOR = 20;

    /**
     * Replaced by createDisplayArea and cleared by setIdle(true); null means no display exists.
     */
    public static dAppShare mdAppShare;

    private static String mRemoteSipid = "";
    private static String mRemoteAbid = "";

    /**
     * Gates setDormant, so dormant changes reach the interface only after the call is accepted.
     */
    private static boolean mActSesCall;

    private static boolean mActView;
    private static boolean mDormantEnabled;
    private static boolean mViewCreated;
    
    private static AppShare mAppShare;
    private static Context mContext;
    private static Handler mHandler;
    private static AppShareCB mAppShareCB;
    private static AppShareInterface mAsInterface;
    
    public static boolean mEditEnabled;

    private static int mWidth;
    private static int mHeight;

    static {
        mActSesCall    		= false;
        mActView       		= false;
        mDormantEnabled     = false;
        mViewCreated 		= false;
        mEditEnabled 		= false;
    }

	
    public static void setAppShare( AppShare appShare ) {
        mAppShare = appShare;
    }
    
    public static void setContext( Context context ) {
        mContext = context;
    }
    
    public static Context getContext() {
        return mContext;
    }
    
    public static void setHandler( Handler hanlder ) {
        mHandler = hanlder;
    }

    public static Handler getHandler() {
        return mHandler;
    }
	
     public static void setRemoteSipid(String remoteSipid) {
        Dlog.log(TAG, "setRemoteSipid(" + remoteSipid + ")");
        mRemoteSipid = remoteSipid;
        // The abid derived here is what setIdle(true) later uses to remove the active session.
        mRemoteAbid = MainAppUI.getAbidFromSipid(mRemoteSipid);
    }

    public static void setCallAccepted(boolean accepted) {
        Dlog.log(TAG, "setCallAccepted " + accepted);
        mActSesCall = accepted;
    }


    public static boolean isCallAccepted() {
        return mActSesCall;
    }

    
    public static void setActiveView(boolean activeView) {
        // Activation first passes the app-share ID to AppStatusMgr.setFalseAllView. The dormant
        // flag is then the inverse, so active true sends setDormant(false) and active false sends
        // setDormant(true).
        if ( activeView )  AppStatusMgr.setFalseAllView( AppConst.A_APP_SHARE_ID ); 
        setDormant( !activeView );
        mActView = activeView;
    }

    public static void setDormant(boolean enablePause) {
        Dlog.log(TAG, "setDormant enablePause:" + enablePause);
        // The local flag is updated even when nothing is forwarded, so processCallback still
        // honours it.
        if (mActSesCall && mAsInterface != null) {
            mAsInterface.SetDormant(enablePause);
        }
        mDormantEnabled = enablePause;
    }
    
    public static boolean isActiveView() {
        return mActView;
    }
    
    public static void backToContactView() {
        if ( mAppShare != null ) mAppShare.backToContactView();
    }
    
    public static AppShareCB getAppShareCB() {
        // Created lazily on first request. setIdle does not clear it, so the same instance
        // survives sessions.
        if ( mAppShareCB == null ) {
            mAppShareCB = new AppShareCB();
        }
        return mAppShareCB;
    }
    
    public static void setAppShareInterface() {
        // Each call replaces any existing interface with a new one; setIdle(true) sets it back to
        // null.
        mAsInterface = new AppShareInterface();
    }
    
    public static AppShareInterface getAppShareInterface() {
        return mAsInterface;
    }
    
    public static void setPanZoomFactor(int panFactor, int zoomFactor) {
        Dlog.log(TAG, "sendPanZoomFactor:" + panFactor + "," + zoomFactor);
        if ( mAppShare != null ) mAppShare.setPanZoomFactor(panFactor,zoomFactor);
    }

    public static void createDisplayArea( Rect rect, boolean setScreenSize, boolean setPanZoomFactor ) {
        Dlog.log(TAG, "createDisplayArea");
        try {
            // Dropped first so that a failing constructor leaves null, not the previous display.
            mdAppShare = null;
            // Needs a non-null screen from setAppShare; otherwise the NullPointerException is
            // caught below and the view stays uncreated.
            mdAppShare = new dAppShare( mAppShare.mVideoDisplayArea, rect );
            mAppShare.mLlStatusMsg.setVisibility( View.GONE );

            mWidth  = rect.width();
            mHeight = rect.height();
            resize( mWidth, mHeight );
            if (mAsInterface != null) {
                // The size sent is smaller than the rectangle: a 480x800 rect gives 475x770.
                if ( setScreenSize ) mAsInterface.SetScreenSize( ( mWidth-5 ), ( mHeight-30 ) );
                if ( setPanZoomFactor ) mAsInterface.SetPanZoomFactor( DEFAULT_PAN_FACTOR, DEFAULT_ZOOM_FACTOR );
            }
            if ( mdAppShare != null ) {
                // Reached only when every step above completed without throwing.
                mViewCreated = true;
            }
        } catch (OutOfMemoryError e) {
            Dlog.log(TAG, "createDisplayArea - Unable to create view - Out of memory");
        } catch (Exception e) {
            Dlog.log(TAG, "createDisplayArea Exp:" + e);
            Dlog.error(TAG, e);
        }
    }
    
    private static void resize(int width, int height) {
        mWidth  = width;
        mHeight = height;

        // The casts require both views to sit in LinearLayouts; any other params type throws, and
        // createDisplayArea catches it.
        LinearLayout.LayoutParams lpDisplayArea = (LinearLayout.LayoutParams)mAppShare.mVideoDisplayArea.getLayoutParams();
        LinearLayout.LayoutParams lpDisplayHolderLayout = (LinearLayout.LayoutParams)mAppShare.mLlVideoDisplayArea.getLayoutParams();
        mAppShare.mVideoDisplayArea.setBackgroundColor( Color.BLACK );
        lpDisplayArea.width   = width;
        lpDisplayArea.height  = height;
    
        lpDisplayHolderLayout.width   = width;
        lpDisplayHolderLayout.height  = height;
    }


    public static void processCallback( Map<String, Object> data ) {
        try {
            // Any of the three flags blocks delivery, and the data is dropped silently apart from
            // the log.
            if ( !mActView || !mViewCreated || mDormantEnabled ) {
                Dlog.logE(TAG, "Activity is not created yet!!!");
                return;
            }
            
            if ( mdAppShare != null ) {
                mdAppShare.processCallback( data );
            } else {
                Dlog.logE(TAG, "processCallback - Memory issue : view has not created yet!!!");
                // A created view with no display is treated as unrecoverable: the session is
                // cleared and then rejected through the main UI.
                setIdle( true );
                AppStatusMgr.getMainAppUI().doEcAppShareReject();
            }
        } catch ( Exception e ) {
            Dlog.error(TAG, e);
        }
    }

    
    public static void setIdle(boolean clearAll) {
        Dlog.log(TAG, "setIdle " + clearAll);

        // Runs before the fields are cleared, so the dormant signal still reaches the interface
        // while the call is marked accepted.
        setActiveView( false );

        if (clearAll) {
            AppStatusMgr.removeActiveSession(mRemoteAbid, "" + AppConst.A_APP_SHARE_ID);

            // The screen is finished before setAppShare(null) below drops the only reference to
            // it.
            if ( mAppShare != null ) mAppShare.finish();
            mdAppShare      = null;

            mViewCreated    = false;
            mDormantEnabled = false;
            mActSesCall     = false;
            mAsInterface    = null;
            mEditEnabled    = false;
            
            setAppShare(null);
            setContext(null);
            setHandler(null);
        }
    }
}
