/*
 * Carries a synchronize request under MESSAGE_SYNCHRONIZE. It holds four strings (sender, action,
 * type info and data), logs them all on construction and returns them unchanged.
 */
package com.gartero.dEngine.messg;

import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.utils.Dlog;

public class UISynchronizeMessage extends BaseMessage{
    
    private static final String TAG = "UISynchronizeMessage";
    
    private String mFrom;
    private String mAction;
    private String mTypeInfo;
    private String mData;
	
	public UISynchronizeMessage(String from, String action, String TypeInfo, String data) {
        super(MESSAGE_SYNCHRONIZE);
        // The data string is written to the log in full along with the other fields.
        Dlog.log(TAG, "UISynchronizeMessage from:"+from+", action:"+action+", TypeInfo:"+TypeInfo+", data:"+data);
        
        // These empty defaults are overwritten just below, so a null argument is still stored as
        // null.
        mFrom = "";
        mAction = "";
        mTypeInfo = "";
        mData = "";
        
        mFrom = from;
        mAction = action;
        mTypeInfo = TypeInfo;
        mData = data;
    }

	public String From() {
		return mFrom;
	}

	public String Action() {
		return mAction;
	}
	
	public String TypeInfo() {
		return mTypeInfo;
	}
	
	public String Data() {
		return mData;
	}
	
}
