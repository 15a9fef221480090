/*
 * Static controller that holds the state of one chat screen: the current partner's SIP id and
 * presence, the InstantMessage view, the context and the handler, all shared by every caller. An
 * incoming message goes through processReceivedIm, which drops blocked contacts, then
 * parseReceivedIm, which escapes markup, resizes the font, adds emoticon images and adds a header.
 * saveIM then appends it to the sender's stored session. If the sender is the open chat partner,
 * the message goes to appendToUI. Otherwise an alert and a pending activity are raised once per
 * sender. appendToUI feeds a bounded queue that a background runnable drains into the WebView
 * through javascript appendIM calls, and setActiveView and setIdle reset this shared state.
 */
package com.gartero.UI.e;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.webkit.WebView;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.DialogBox;
import com.gartero.myapputils.MyMediaPlayer;
import com.gartero.myapputils.MyUtils;
import com.gartero.myapputils.MyXmlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class IMController
{
	private static final String TAG = "IMController";
	
	
	/**
	 * parseReceivedIm writes this value into the size attribute of a received message's leading
	 * font tag.
	 */
	static public int      FONT_SIZE_TO_DISPLAY = 4;		// In  WebView
	static public int      FONT_SIZE_TO_SENT    = 12;
	/**
	 * Becomes the EditText LengthFilter whenever setEnabledTyping(true) runs.
	 */
	static public int      DEFAULT_CHAR_LIMIT   = 256;
	
	static private Context mContext;
	static private Handler mHandler;
	static public  boolean isReturnFromHome  = false;
		
	/**
	 * An empty string means no chat is open. isRemoteSipidActive and setPresenceNofity compare
	 * against it, and setActiveView(false) resets it to "".
	 */
	static private String  mRemoteSipid     = "";
	/**
	 * When this is empty, getRemotePresence refills it from the contact list or falls back to
	 * "Offline".
	 */
	static private String  mRemotePresence  = "";
	static private boolean mActView         = Boolean.FALSE;
	static private InstantMessage mIm;
	/**
	 * When true, the next drain run waits 500 ms before its first append. setActiveView(false)
	 * sets it back to true.
	 */
	static private boolean mFirstImForWebView = true;
	/**
	 * Fetched lazily from the main UI the first time a received-message sound plays.
	 */
	static private MyMediaPlayer mMyplayer;
	
	/**
	 * Holds at most 25 web-formatted messages. A put waits while the queue is full, and appendToUI
	 * starts a drain thread when a put leaves exactly one entry.
	 */
	static private BlockingQueue<String>    mImAppendToUiQ    = new ArrayBlockingQueue<String>(25);	
	/**
	 * Used as a set: the key and the value are both the sender's SIP id. An id in here is not
	 * alerted again.
	 */
	static private Map<String, String> 		mViewImLater  	  = new HashMap<String, String>();
		
	
	static private void playSoundOnIm(){
		// The parameterless overload counts as a received message, so prepareAndShowAlert plays
		// the sound when the preference allows it.
		playSoundOnIm(true);
	}
	/** Plays the IM sound for received messages, if enabled in the preferences */
	static private void playSoundOnIm(boolean isReceived){
		try{
			// Sent messages never play a sound, and a received message plays only when the
			// preference value is exactly 1.
			if(isReceived && PrefController.getPreferences(PrefController.Pref.SOUND_ON_IM_RECEIVED) == 1){
				if(mMyplayer == null){
					mMyplayer = AppStatusMgr.getMainAppUI().getMyPlayerForIm();
				}
				// Outside a call, audio is switched to the speaker so the tone is heard. During a
				// call the routing is left alone.
				if(!AppStatusMgr.getMainAppUI().isCallActiveState()){
					if(!AppStatusMgr.getMainAppUI().mAudioDeviceControl.isSpeakerphoneOn()){
						AppStatusMgr.getMainAppUI().mAudioDeviceControl.setSpeakerMode(true, false);
					}
				}
				mMyplayer.playFile(R.raw.imarrived, false);
			}
		}catch(Exception e){
			// Any failure here, such as a missing main UI or player, is only logged, so the
			// message is still delivered.
			Dlog.error(TAG, e);
		}
	}
	
	
	
	static public void setRemoteSipid(String remoteSipid) {
		Dlog.log(TAG, "setRemoteSipid(" + remoteSipid + ")");
		mRemoteSipid = remoteSipid;
	}
    
	
	static public boolean isRemoteSipidActive(String fromSipid) {
		return (mRemoteSipid.compareTo(fromSipid)==0)?true:false;
	}
	
	
	static public String  getRemoteSipid() {
		// Turns a null id into "", so callers can call compareTo on the result without a null
		// check.
		if(mRemoteSipid == null){
			mRemoteSipid = "";
		}
		return mRemoteSipid;
	}
	
	
	static public void setRemotePresence(String presence) {
		
		Dlog.log(TAG, "setRemotePresence("+presence+")");
	
		try{
			/** no presence given, so use the contact's presence if known, otherwise display as offline */
			if(presence == null || presence.trim().length() < 1){
				// The lookup uses the current partner id, whatever id the caller had in mind. If
				// it throws, the catch below leaves mRemotePresence unchanged.
				MainAppUI.MYCONTACT myContact = MainAppUI.getMyContactFromSipid(mRemoteSipid);	
				if(myContact != null){
					presence = myContact.Presence;
				}else{
					presence = "Offline";
				}
			}
			mRemotePresence = presence;
		}catch(Exception e){
			Dlog.log(TAG, "Exp:" + e);
		}
		
	}
	
	
	static public String  getRemotePresence() {
		// Calling with "" makes setRemotePresence take the fallback path, using the contact's
		// presence or "Offline".
		if( mRemotePresence.length() < 1 ) {
			setRemotePresence("");
		}
		return mRemotePresence;
	}
	
	
	static public void setContext(Context context) {
		Dlog.log(TAG, "setContext");
		mContext = context;
	}
	
	
	static public Context getContext() {
		return mContext;
	}
	
	
	static public Handler getHandler() {
		return mHandler;
	}
	
	
	static public void setHandler (Handler handler){
		mHandler = handler;
	}
	
	
	static public  void     setInstantMessage( InstantMessage im) {
		mIm = im;
	}
	
	
    static public  InstantMessage   getInstantMessage(){
    	return  mIm;
    }
				
	
	
    /**
     * Appends the IM to the stored active session of the contact.
     * If no extras are given, the extras already stored in the session are kept.
     *          
     * @param receivedImAbid
     * @param receivedImData
     * @param receivedImExtras
     */
    static public void saveIM(String receivedImAbid, String receivedImData, Bundle receivedImExtras) {
    	
    	// Loads the contact's existing session, or starts an empty Bundle when there is none, so
    	// the first message creates the history.
    	Bundle sessionData = AppStatusMgr.getActiveSessionData(receivedImAbid, "57"); // get old history of this receivedImAbid
		if(sessionData == null){
			sessionData = new Bundle();
		}
		
		// PARAM1 holds the whole formatted history as one growing string. A missing value counts
		// as "", so for example "A" followed by "B" stores "AB".
		String old_IM_Data   = MyUtils.getString(sessionData.getString("PARAM1"), "");
		// A null argument keeps the extras already stored, so later messages from a PSTN sender
		// keep their PSTN flag without resending it.
		if(receivedImExtras == null){
			receivedImExtras = sessionData.getBundle("IM_EXTRAS");
		}
			
		old_IM_Data += receivedImData;		
		sessionData.putString("PARAM1", old_IM_Data); 
		sessionData.putBundle("IM_EXTRAS",receivedImExtras);
		// The PSTN flag and number are copied to the top level of the session, where other readers
		// of the session find them. Any other case stores false explicitly.
		if(receivedImExtras != null && receivedImExtras.getBoolean("PSTN_CALL")){
			sessionData.putBoolean("PSTN_CALL", true);
			sessionData.putString("(*PSTN*)_", receivedImExtras.getString("(*PSTN*)_"));
		}else{
			sessionData.putBoolean("PSTN_CALL", false);
		}
		// Writes the updated Bundle back under the same abid, replacing the earlier session data.
		AppStatusMgr.addActiveSession(receivedImAbid, "" + AppConst.A_INSTANT_MESSAGE_ID, sessionData);
		
		
	}
    
    
    
    static public void sendIM(String destSipid, String mychat) {
    	
    	try{
    		// The text goes to the partner stored in mRemoteSipid. Exceptions, such as a missing
    		// main UI, are logged and not rethrown.
    		AppStatusMgr.getMainAppUI().doEcSendIm(mRemoteSipid, mychat);
    	}catch(Exception e){
			Dlog.error(TAG, e);
    	}
    	
    }
    
       
    
    static public void setPresenceNofity(String abid, String from, String statusMsg, String presence){
		String crntImUser = getRemoteSipid();
		// Only presence changes from the partner of the open chat are shown. Others are ignored
		// here.
		if(crntImUser.compareTo(from) == 0){
			setRemotePresence(presence);
			appendToUI(statusMsg, false);
			if(mIm != null){
				// A partner going offline locks input. A partner coming online unlocks it only if
				// our own presence is not Offline; otherwise input stays as it was.
				if(presence.compareTo("Offline")==0){
					setEnabledTyping(false);
				}else if(AppStatusMgr.getPresence() != AppConst.Presence.Offline){
					setEnabledTyping(true);
				}
			}
			
		}
	}
	
	
    /**
     * To Enable/Disable the EditText, imStyle Button and Send button
     * @param isEnabled
     */
    static public void    setEnabledTyping   (boolean isEnabled) {
    	
    	Dlog.log(TAG, "setEnabledTyping " + isEnabled);
    	
    	// With no view attached, nothing happens. This is the state after setIdle.
    	if(mIm == null){ 
    		Dlog.log(TAG, "IM view is null ");
    		return;
    	}
    	
    	mIm.mBtnSent.setEnabled(isEnabled);
        mIm.mEtTextType.setEnabled(isEnabled);
        mIm.mEtTextType.setClickable(isEnabled);
        mIm.mImgBtnStyle.setEnabled(isEnabled);
        
        if(isEnabled){
        	InputFilter[] fArray = new InputFilter[1];
    		// New input is limited to DEFAULT_CHAR_LIMIT characters.
    		fArray[0] = new InputFilter.LengthFilter(DEFAULT_CHAR_LIMIT);
    		mIm.mEtTextType.setFilters(fArray); // To limit 256 char only
    	}else if(!isEnabled){
    		InputFilter[] fArray = new InputFilter[1];
    		// A zero-length filter rejects every new character but leaves text already typed in
    		// place.
    		fArray[0] = new InputFilter.LengthFilter(0);
    		mIm.mEtTextType.setFilters(fArray); // To prevent input from user
    		mIm.showStylePanel(false);
    	}
    }
    
    
    static public void backToContactView() {
    	if( mIm != null ) {
    		mIm.backToContactView();
    	}
    }
    
    
    
    /**
     * Synchronized so that the put and the size check that decides whether to start a drain thread
     * happen as one step for concurrent callers.
     */
    static synchronized public void appendToUI(String formatedIm, boolean isRecieved) {
        
        try {

        	// Turns double quotes into single quotes and "%" into "%25" before the text is placed
        	// inside a JavaScript string.
        	String webViewFormatedIm = getWebViewFormatted(formatedIm);
        	
        	playSoundOnIm(isRecieved);
        	
        	// put waits while 25 messages are pending, and an interrupt while waiting is caught
        	// and logged below.
        	mImAppendToUiQ.put(webViewFormatedIm);
	    	
        	// A size of 1 means the queue was empty before this put, so a new drain thread is
        	// started. With more entries, the drain thread already running handles them.
        	if(mImAppendToUiQ.size() == 1) {
	    		Thread t = new Thread(mImThread);
	    		t.start();
	    	}            
            
        } catch( InterruptedException e ) {
			Dlog.error(TAG, e);
        }
    }
    
    
    static private Runnable mImThread = new Runnable() {
        public void run() {

            // Counts checks made without a view and is reset to 0 whenever a message is sent.
            // Values 0 to 10 pass the test, so about 11 one-second waits happen before the queue
            // is dropped.
            int waitingForWebView = 0;
            int maxWaitingForWebView = 10;
			try {
            	if(mFirstImForWebView) {
            		Thread.sleep(500);
					mFirstImForWebView = false;
            	}
            	// The loop runs until the queue is empty. This thread is the only consumer, so
            	// take below does not block.
            	while(mImAppendToUiQ.size() != 0) {
            		
	            	if( waitingForWebView++ <= maxWaitingForWebView) {
		            	if( mIm != null && mIm.mWebView != null ) {
		            		
				            waitingForWebView = 0;
				            
					    	final String formatedIm = mImAppendToUiQ.take();
					    	Dlog.log(TAG, "IMThread Runnable: " + formatedIm);
					    	// The WebView may only be called on the main thread.
					    	final WebView webView = mIm.mWebView;
					    	webView.post(new Runnable() {
					    		public void run() {
					    			// The message sits inside double quotes in this URL, which is
					    			// why getWebViewFormatted replaces double quotes with single
					    			// ones.
					    			webView.loadUrl("javascript:appendIM(\"" + formatedIm + "\")");
					    		}
					    	});
					    	
		            	} else {
		            		Dlog.log(TAG, "mImThread Runnable" + " - mWebView is null for " + waitingForWebView + "sec");
		            		Thread.sleep(1000);
		            	}
	            	} else {
	            		// The chat is not shown: drop what is left, so that the next message starts a new
	            		// thread. Messages are in the saved history, which the chat shows when it opens.
	            		mImAppendToUiQ.clear();
	            		break;
	            	}
            	}

			} catch (Exception e){
				// Any exception ends this drain run, and only its message is logged.
				Dlog.log(TAG, "Inside Handler run" + e.getMessage());
			}
            
        }
    };
    

    
    static public String replaceTextWithColor(String imData, String color) {		
		// Example: ("hi", "#F00") returns <font color='#F00'><b>hi</b></font>.
		return "<font color=" + "'" +color+ "'" + "><b>" + imData + "</b></font>";	
	}
	
	
    static public String replaceWithFontSize( String msg, int fontSize ) {
		// Example: ("hi", 4) returns <font size='4'>hi</font>.
		return "<font size=" + "'"+ fontSize + "'" + ">" + msg + "</font>";
	}
	
	
    /**
     * Convert emoticon text in &quot;imData&quot; to HTML format to
     * display in webView
     * @param imData
     * @return
     */
    static public String replaceTextWithEmoticonsImg(String imData){
    	String ret = imData;
    	
    	int MAX_EMOTICONS = Emoticon.values().length;
    	
    	
    	try {
    		// Keys are replaced in declaration order, and every occurrence of each key is
    		// replaced. The image number is ordinal + 1, so SAD ":(", with ordinal 8, becomes
    		// em9.png. Keys are case-sensitive, so ":d" is left as text.
    		for (int i = 0; i < MAX_EMOTICONS; i++) {
	        	
	        	if( ret.indexOf(Emoticon.values()[i].eKey) != -1 ) {
		        	// Format of uri is "file:///android_asset/emoticons/em5.png
		        	String emoticonStr = getEmoticonUrl( Emoticon.values()[i].ordinal() + 1);
		        	ret = ret.replace(Emoticon.values()[i].eKey, emoticonStr);	
		        }
	        	
	        }
    	} catch (Exception e){
    		Dlog.log(TAG, "ReplaceTextWithEmoticons Exp:" + e);
    	}
        
    	
    	
        return ret;
    }
    
    
    static private String getEmoticonUrl(int emPos) {
    	
        String emoticonLocation = "file:///android_asset/emoticons/";         
        String ret  = emoticonLocation + "em" + emPos +".png"; // 1 bases index
        
        ret = "<img src='" + ret +"' />";
        return ret;
    }
    
    
	/**
	 * replace some chars(\ and double spaces) in &quot;msg&quot;
	 * @param msg message
	 * @return new message
	 */
	static public String replaceSpecialCharsForReceivedMsg(String msg){		
		String newStr = msg;
		// Backslashes are doubled first so they survive the JavaScript string literal. Double
		// spaces become &nbsp; pairs so HTML does not collapse them; "a   b" becomes
		// "a&nbsp;&nbsp; b".
		newStr = replaceSpecialChar(newStr, "\\", "\\\\");
		newStr  = replaceSpecialChar(newStr, "  ", "&nbsp;&nbsp;");			
		return newStr;
	}
	

	static public String replaceSpecialCharsForUserMsg(String msg){
		
		String newStr = msg;
		newStr = replaceSpecialChar(newStr, "\\", "\\\\");
		// "&" is escaped before the &nbsp; and &#34; entities are added; done later, it would turn
		// those entities into "&#38;nbsp;" and similar.
		newStr = replaceSpecialChar(newStr, "&", "&#38;");
		newStr  = replaceSpecialChar(newStr, "  ", "&nbsp;&nbsp;");
		newStr = replaceSpecialChar(newStr, "\"", "&#34;");
		newStr = replaceSpecialChar(newStr, "'", "&#39;");
		return newStr;
	}
	
	static public String getWebViewFormatted( String im ) {
		String ret = im;
		ret = replaceSpecialChar( ret, "\"", "'" );
		// The javascript: URL is percent-decoded before it runs, so "%" is sent as "%25".
		ret = replaceSpecialChar( ret, "%", "%25" );
		return ret;
	}
	
	
    /**
     * A null source throws inside the try and comes back as null. A null target or replacement
     * also lands in the catch, and the source is returned unchanged.
     */
    static public String replaceSpecialChar(String source, String target, String replace){
    	String ret = source;
    	try{
    		ret = source.replace(target, replace);
    	}catch(Exception e){
    		Dlog.log(TAG, "replaceSpecialChar Exp:" + e);
    	}
    	return ret;
    }
    

    static public String coverWithFontTAG( 
    		String im, 
    		String styleFontFace,
    		String styleColor,
    		int    styleSize,
    		boolean useSingleQuote 
    		) 
    { 
    		
    	String ret = im;
    	// An empty face or color, or a size of 0 or less, leaves that attribute out, and with all
    	// three left out the text is returned unwrapped. The face and color strings must not be
    	// null, because length() is called on them outside any try.
    	boolean fontFace = (styleFontFace.length() > 0)?true:false;
    	boolean fontColor = (styleColor.length() > 0)?true:false;
    	boolean fontSize = (styleSize > 0)?true:false;
    	String face = "";
    	String color = "";
    	String size = "";
    	String Quote = "\"";
    	
    	if(useSingleQuote) {
    		Quote = "'";
    	}
	    if(fontFace || fontColor || fontSize){
	    	
	    	if(fontFace){face = "face="+ Quote + styleFontFace + Quote +" ";}
	    	if(fontColor){color = "color="+Quote + styleColor + Quote +" ";}
	    	if(fontSize){size = "size="+Quote + styleSize + Quote +" ";}
	    	// Example: ("hi", "Arial", "#ff0000", 3, true) gives <font face='Arial'
	    	// color='#ff0000' size='3' >hi</font>, with a space left before ">".
	    	ret = "<font " + face + color + size + ">" + ret + "</font>";
	    	
	    }
	    
	    return ret;
	    
    }
    
    
    static public String coverWithFontTAG( 
    		String im, 
    		String styleFontFace,
    		String styleColor,
    		int    styleSize )
    { 
    	// This overload uses double quotes around the attribute values.
    	return coverWithFontTAG( im, styleFontFace, styleColor, styleSize, false );
    }
    
    
    static public String coverWithBasicTAGs(String str, boolean isBold, boolean isItalic, boolean isUnderLine){
    	String ret = str;
    	if(isBold){
    		// Tags nest with bold innermost, so all three flags turn "x" into
    		// <u><i><b>x</b></i></u>.
    		ret = "<b>" + ret + "</b>";
    	}
    	
    	if(isItalic){
    		ret = "<i>" + ret + "</i>";
    	}
    	
    	if(isUnderLine){
    		ret = "<u>" + ret + "</u>";
    	}
    	return ret;
    }
    
    
    
    static public String getEmoticonKey(int styleEmPos){
    	
    	// styleEmPos is 0-based, while the emoticon image files are numbered from 1. An index
    	// outside the 15 entries throws.
    	return Emoticon.values()[styleEmPos].eKey;
    }
    
    
	static public String getStylePanelFontColor(Context context, int colorPos) {
		Dlog.log(TAG, "getTextColor colorPos:"+colorPos);
		String ret = "";
		try{
			// A bad colorPos or a missing color resource throws here, before ret becomes "#", so
			// the method then returns "".
			int resId = FontColorResIds.values()[colorPos].eValue;
			Dlog.log(TAG, "getTextColor resId:"+resId);
    		int color = context.getResources().getColor(resId);
    		Dlog.log(TAG, "getTextColor color:"+color);
			
			ret = "#";
			String c = Integer.toHexString( Color.red(color) );
			// Each channel is written as two lowercase hex digits and alpha is dropped. For
			// example, red 10, green 255 and blue 0 give "#0aff00".
			ret += (c.length() < 2)?("0"+c):c;
			
			c = Integer.toHexString( Color.green(color) );
			ret += (c.length() < 2)?("0"+c):c;
			
			c = Integer.toHexString( Color.blue(color) );
			ret += (c.length() < 2)?("0"+c):c;
			
			Dlog.log(TAG, "getTextColor ret:"+ret);
    		
		}catch(Exception e){
			Dlog.log(TAG, "getTextColor Exp:"+e);
		}
		
		return ret;
	}

	
	static public String getStylePanelFontFace(int fontFacePos){
		// The enum name has its underscores turned into spaces and is title-cased by MyUtils. An
		// out-of-range fontFacePos throws ArrayIndexOutOfBoundsException, which is not caught.
		String ret = MyUtils.toTitleCase(FontFace.values()[fontFacePos].name().replace("_", " ")).trim();				
		return ret;
	}
    
    
	static public String setCharsLimit(String str, int max_chars){
		String ret = str;
		// Example: ("hello", 3) returns "hel". A shorter string is returned as is, and a null
		// string throws.
		if(ret.length() > max_chars){
			ret = ret.substring(0, max_chars);
		}
		return ret;
	}
	
	
	/**
	 * The declaration order sets both the image number (ordinal + 1) and the order in which
	 * replaceTextWithEmoticonsImg replaces the keys.
	 */
	private enum Emoticon{
		GRIN(":D"),
		SMILE(":)"),
		TONGUE(":p"),
		WEIRD(":i"),
		WINK(";)"),		
		WHISTLE(":w"),
		ASK(":q"),
		AWE(":a"),
		SAD(":("),
		EYES(":y"),
		COOL("8)"),
		EVIL(":e"),
		HEART(":h"),
		LAUGH(":l"),
		RED(":r");
		
		private String eKey;
		
		Emoticon(String key){
			eKey = key;
        }
		
	}
	
	
	/**
	 * The ordinal is the colorPos index used by getStylePanelFontColor, and each value is a color
	 * resource id resolved at call time.
	 */
	private enum FontColorResIds {
		
		BLACK		(R.color.xsc_black),
		BLUE		(R.color.xsc_blue),
		CYAN	 	(R.color.xsc_cyan),
		DKGRAY		(R.color.xsc_dkgray),
		GRAY		(R.color.xsc_gray),
		GREEN		(R.color.xsc_green),
		LTGRAY		(R.color.xsc_ltgray),
		MAGENTA 	(R.color.xsc_magenta),
		RED 		(R.color.xsc_red),
		WHITE 		(R.color.xsc_white),
		YELLOW 		(R.color.xsc_yellow),	
		BROWN 		(R.color.brown);

		int eValue;
		
		FontColorResIds(int c){
			eValue = c;
        }
	}
	
	
	/**
	 * The ordinal is the fontFacePos index used by getStylePanelFontFace.
	 */
	private enum FontFace{
		ARIAL,
		GEORGIA,
		TIMES_NEWS_ROMAN,
		VERDANA;
	}


	static public boolean isActiveView() {
		return mActView;
	}


	static public void setActiveView(boolean actView) {
		if(actView){
			// Deactivate all other views
			AppStatusMgr.setFalseAllView(AppConst.A_INSTANT_MESSAGE_ID);
		
		}else{
			// Clearing the partner id sends later messages to the alert path, and the next opened
			// chat gets the 500 ms first-append delay again.
			mFirstImForWebView = true;
			setRemoteSipid("");				// No active chat partner any more
		}
		
		mActView = actView;
		
	}
	
	
	static public String parseReceivedIm(String receivedIM, String from) {
		
		try{
		
			Dlog.log(TAG, "receivedImParse start: " + receivedIM + " from " + from);
			
			// Remove line breaks from the received im
			receivedIM = receivedIM.replace("</br>", "");
			
			// The sender's markup is shown as text, except the style tags this app sends: font
			// (face, color and size of letters, digits, spaces or '#'), b, i and u.
			receivedIM = receivedIM.replace("<", "&#60;").replace(">", "&#62;").replaceAll(
					"&#60;(/?[biu]|/font|font(?: (?:face|color|size)=([\"'])[\\w #]*\\2)* ?)&#62;", "<$1>");
			
			/*
			 * To modify SIP specific TAG, use user specific TAG
			 * For Example: <font size="1" ...> to <font size="4" ...>
			 */
			if(StringUtil.StartsWith(receivedIM, "<font")){
				String fontTag = StringUtil.ExtractBetween(receivedIM, "<", ">");
	    		fontTag = "<"+fontTag+">";

	    		String imWithOutFontTag = StringUtil.ExtractBetween(receivedIM, ">", "</font>");

	    		// The closing tag is added so MyXmlUtils gets a complete font element to edit, and
	    		// it is removed again right after the edit.
	    		fontTag += "</font>";
	    		fontTag = MyXmlUtils.changeAttributeValue(fontTag, "font", "size", FONT_SIZE_TO_DISPLAY + "");
	    		fontTag = fontTag.replace("</font>", "");		
	    		
	    		// Replace any special text in original im with equivalent xml format
	    		imWithOutFontTag = replaceSpecialCharsForReceivedMsg(imWithOutFontTag);

	    		receivedIM = fontTag+imWithOutFontTag+"</font>";
	    	}else{
	    		receivedIM = replaceSpecialCharsForReceivedMsg(receivedIM);
	    	}
	    	
	    	/*
	    	 * Replace emoticon text with images and prepend local time and sender
	    	 */	    	
			receivedIM = replaceTextWithEmoticonsImg(receivedIM);
				
			// Adds a header with the local time and the sender in bold red, such as "<time>
			// <from>", followed by a line break, before the message body.
			String localTime = replaceTextWithColor(StringUtil.LocalTime("hh:mm:ss") + " " + from, "#F00");
			receivedIM = localTime +"</br>"+ receivedIM +"</br>";
			
		}catch(Exception e){
			Dlog.log(TAG, "parseReceivedIm Exp:"+ e);
			Dlog.error(TAG, e);
		}
	    
	    // If an exception occurs, the partly transformed text is returned as far as it got.
	    return receivedIM;
	}
	
	
	static public void addViewLater(String sipid) {
		mViewImLater.put(sipid, sipid);
	}
	
	
	static public boolean isViewLater(String sipid) {
		return mViewImLater.containsKey(sipid);
	}
	
	
	static public Map<String, String> getViewLaterMap() {
		return mViewImLater;
	}
	
	
	static public void removeViewLaster(String sipid) {
		Dlog.log(TAG, "removeViewLaster " + sipid);
		mViewImLater.remove(sipid);
		
	}
    
    
    static public void processReceivedIm(String receivedIM, String from) {
    	
    	try{
    		
    		MainAppUI.MYCONTACT myContact = MainAppUI.getMyContactFromSipid(from);
    		
    		// A sender outside the contact list is a PSTN number: its chat is kept as a PSTN
    		// session, as InstantMessage and the contact list read it.
    		String abid = (myContact != null) ? myContact.ABID : "(*PSTN*)_" + from;
    		Bundle pstnExtras = null;
    		// PSTN extras are built only for an unknown sender with no session yet. Later messages
    		// pass null, so saveIM keeps the stored extras.
    		if(myContact == null && AppStatusMgr.getActiveSessionData(abid, "" + AppConst.A_INSTANT_MESSAGE_ID) == null){
    			pstnExtras = new Bundle();
    			pstnExtras.putBoolean("PSTN_CALL", true);
    			pstnExtras.putString("(*PSTN*)_", from);
    		}
		
			Dlog.log(TAG, "processReceivedIm myContact.State" + ((myContact != null) ? myContact.State : "PSTN"));
			
			// A blocked contact's message is dropped before it is saved or shown.
			if(myContact != null && myContact.State != null){
				if(myContact.State.equals("Blocked")){
					return;
				}
			}
			
			String formatedReceivedIM = parseReceivedIm( receivedIM, from );
		
			// save all incoming IM (ignore blocked contact)
			saveIM(abid, formatedReceivedIM, pstnExtras);
			
			// incoming IM for active session
	    	if ( isRemoteSipidActive(from) ) {
	    		Dlog.log(TAG, "S1 chatting with " + from);
	    		
	        	appendToUI(formatedReceivedIM, true);
	        	
	    	} else {	// incoming IM for non active session 
	    		
	    		Map<String, String> viewSesMap = getViewLaterMap();
	    		
	    		// Keys equal values in this map, so containsValue gives the same result as
	    		// containsKey.
	    		if( viewSesMap != null && viewSesMap.containsValue( from )  ) {    			
	        		Dlog.log(TAG, "S2 save2ActSes - viewLaterMap:"+ from );	    			
	    		} else {
	    			Dlog.log(TAG, "S3 new incoming IM, open alert box " + from );
	    			addViewLater( from );
	    			prepareAndShowAlert( from );
	    		}
	    		
	    	}
    	
    	} catch (Exception e){
    		Dlog.log(TAG, "processReceivedIm Exp:"+e );
			Dlog.error(TAG, e);
    	}
    	
    }
    
    static private void prepareAndShowAlert(String from){
    	
		try{
			Dlog.log(TAG, "processReceivedIm from " + from);
    		playSoundOnIm();
    		// alert for new incoming IM
    		String alertMsg = "IM From:";
    		AlertBox.showAlert(AppConst.AB_TITLE_ID_NEW_IM, DialogBox.Type.B6_VIEW_VIEWLATER, null, alertMsg, from);
		
    		// Add Pending activity
    		Intent intent = new Intent();
    		// The intent names the sender and the IM menu. For an unknown sender it also carries
    		// the PSTN marker, here as the string "IM", and the number.
    		intent.putExtra("REMOTE_SIPID", from);
    		intent.putExtra("MENU_ITEM_NAME", "IM");
    		if(MainAppUI.getMyContactFromSipid(from) == null){
    			intent.putExtra("PSTN_CALL", "IM");
    			intent.putExtra("(*PSTN*)_", from);
    		}
		
    		// Registers the chat as pending for this sender, so it can be opened from the alert or
    		// later.
    		AppStatusMgr.getMainAppUI().addPendingActivity(from, AppConst.A_INSTANT_MESSAGE_ID, -1, intent, Boolean.TRUE);
    		
		}catch(Exception e){
			Dlog.log(TAG, "prepareAndShowAlert Exp:"+e );
			Dlog.error(TAG, e);
		}   		
    }
    
    /**
	 * Deactivates the IM view, clears the references and the pending UI queue.
	 * @param isReInitController also clears the view-later list
	 */
	static public void setIdle(boolean isReInitController) {
		
		Dlog.log(TAG, "setIdle("+isReInitController+")");
		
		try{
			
			// set Inactive a view
			setActiveView(false);
			
			// Clear references
			setContext(null);
			setHandler(null);
			setInstantMessage(null);
			
			if (mImAppendToUiQ != null) {
				// Pending messages are dropped because they are already in the saved session
				// history.
				mImAppendToUiQ.clear();
			}
			
			// The view-later list is cleared only on a full re-init, so senders already alerted
			// otherwise stay quiet.
			if(isReInitController && mViewImLater != null){
				mViewImLater.clear();
			}
	    	
		}catch(Exception e){
			Dlog.log(TAG, "setIdle Exp:" + e);
			Dlog.error(TAG, e);
		}
    
	}
	
}
