/*
 * Shared constants for the UI package: numeric activity, popup and title IDs, call-acceptance
 * response codes, string keys, a presence enum with its icon table, and contact popup menu labels.
 * ASController uses A_APP_SHARE_ID for session and view tracking.
 */
package com.gartero.UI.e;

import android.app.Activity;
import android.content.Intent;

/**
 * Only static members are declared; nothing here uses the Activity superclass.
 */
public class AppConst extends Activity {

	/**
	 * NEGATIVE INT
	 */
	public static final int NEGATIVE_INT = -1;

	/**
	 * CALL ACCEPTANCE RESPONSES
	 */
	 
	 
	public static final int AB_RESPONSE_TERMINATE = 409;
	/**
	 * The four response codes run from 500 to 503, while the terminate code 409 stands apart from
	 * that range.
	 */
	public static final int AB_RESPONSE_INIT = 500;
	public static final int AB_RESPONSE_FINISHED = 501;
	public static final int AB_RESPONSE_PULL_BACK = 502;
	public static final int AB_RESPONSE_PULL_BACK_AND_WAIT = 503;
	
	/**
	 * ACTIVITY
	 * 
	 */
	public static final int ACTIVITY_CREATE = 0;
	/**
	 * Most string keys equal their own constant name, but some do not: AB_BUTTON_RES_ID is
	 * "AB_BUTTON_ID", and the status and dialog keys are abbreviated. Compare values, not names,
	 * when matching keys.
	 */
	public static final String ACTIVITY_ID = "ACTIVITY_ID";
	public static final String ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String IS_OLD_STATE = "IS_OLD_STATE";
	/**
	 * Activity IDs span 51 to 63 but are not declared in numeric order, so check all of them for a
	 * clash before adding one.
	 */
	public static final int A_LOGIN_ID = 52;
	public static final int A_MAIN_APP_UI_ID = 51;
	public static final int A_STATUS_WINDOW_ID = 53;
	public static final int A_CONTACT_LIST_ID = 54;
	public static final int A_INSTANT_MESSAGE_ID = 57;
	public static final int A_CALL_ID = 58;
	public static final int A_MANAGE_CONTACT_ID = 55;
	public static final int A_PREFERENCES_ID = 59;
	public static final int A_VIDEO_CALL_ID = 60;
	public static final int A_PROXY_SETTING_ID = 61;
	public static final int A_APP_SHARE_ID = 62;
        public static final int A_CREATE_ACCOUNT_ID = 63;

	/**
	 * The popup menu IDs sit at 101 and up, clear of the activity ID range.
	 */
	public static final int CL_POPUP_MENU_ID = 101;
	public static final int CL_POPUP_MENU_RR_ID = 102;

	/* ends here */

	/**
	 * USER CANCEL
	 * 
	 */
	public static final String USER_RESPONSE = "USER_RESPONSE";
	public static final String USER_CANCEL = "USER_CANCEL";

	/* ends here */

	/**
	 * AB BUTTON ID
	 * 
	 */
	public static final String AB_BUTTON_RES_ID = "AB_BUTTON_ID";
	/* ends here */

	/**
	 * AB what to accept
	 * 
	 */
	public static final String AB_RESPONSE = "AB_RESPONSE";
	public static final String AB_MSG = "AB_MSG";
	public static final String AB_PSTN = "AB_PSTN";
	public static final String AB_ID = "AB_ID";
	public static final String AB_TITLE = "AB_TITLE";
	public static final String AB_VALUE = "AB_VALUE";
	public static final String AB_EXTRAS = "AB_EXTRAS";

	/**
	 * One instance is shared by every user, so any extras put on it are seen everywhere it is
	 * read.
	 */
	public static final Intent EMPTY_INTENT = new Intent();
	/**
	 * Title IDs run from 10001 to 10004, apart from both the activity and popup ranges.
	 */
	public static final int AB_TITLE_ID_RR = 10001;
	public static final int AB_TITLE_ID_PRESENCE = 10002;
	public static final int AB_TITLE_ID_NEW_IM = 10003;
	public static final int AB_TITLE_ID_IMCOMING_CALL = 10004;

	/**
	 * The icon table below lists one drawable per value in this declaration order, so Away
	 * (ordinal 2) matches the third entry. A new value needs an icon at the same position.
	 */
	public static enum Presence {
		Online, Busy, Away, Offline, Blocked, Invitation, PSTN
	};

	/**
	 * Not final, and its seven entries must stay aligned with the seven Presence values.
	 */
	public static int[] PRESENCE_ICON_RES = {
			R.drawable.xpresenceOnline, // Online
			R.drawable.xpresenceBusy, // Busy
			R.drawable.xpresenceAway, // Away
			R.drawable.xpresenceOffline, // Offline
			R.drawable.xpresenceBlocked, // Blocked
			R.drawable.xpresenceInvitation, // invitation
			R.drawable.xaddressBook // PSTN
	};

	public static final String MENU_ID = "MENU_ID";

	public static final String MENU_TITLE = "MENU_TITLE";
	public static final String MENU_ITEM_NAME = "MENU_ITEM_NAME";
	public static final String MENU_ITEMS = "MENU_ITEMS";
	public static final String MENU_ITEMS_INDEX = "MENU_ITEMS_INDEX";
	public static final String MENU_ITEMS_ID = "MENU_ITEMS_ID";

	/* ends here */

	/**
	 * 
	 * SWITCH ACTIVITY
	 * 
	 */
	public static final String SWITCH_TYPE = "SWITCH_TYPE";
	public static final String SWITCH_KEY_POS = "SWITCH_KEY_POS";
	public static final String SIP_BUNDLE = "SIP_BUNDLE";
         
        public static final String EXIT = "EXIT";
	/* ends here */

	/**
	 * 
	 * SIGN OUT
	 * 
	 */

	public static final String SIGN_OUT = "SIGN_OUT";
	public static final String SIGN_IN = "SIGN_IN";

	/* ends here */

	/**
	 * 
	 * 
	 * STATUS WINDOW & SPINNER
	 */

	public static final String STATUS_WINDOW_MSG = "S_W_MSG";
	/* ends here */

	/**
	 * 
	 * 
	 * USER REGISTRATION DATA
	 */
	public static final String ROW_ID = "ROW_ID";
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
    public static final String FIRSTNAME = "FIRSTNAME";
    public static final String LASTNAME = "LASTNAME";
    public static final String REMEMBER = "REMEMBER";
	/* ends here */

	/**
	 * 
	 * 
	 * ERROR & DIALOG WINDOW
	 * 
	 * 
	 */
	public static final String ERROR_MSG = "ERROR_MSG";

	public static final String DIALOG_WINDOW_TITLE = "DW_TITLE";
	public static final String DIALOG_WINDOW_MSG = "DW_MSG";
	public static final String DIALOG_WINDOW_ID = "DW_ID";
	public static final String DETAILS_MSG = "DETAILS_MSG";

	/* ends here */

	/**
	 * 
	 * 
	 * CL
	 * 
	 * 
	 * 
	 */
	public static final String[] CL_POPUP_MENU_ITEMS = { "IM", "Call", "View Contact", "Edit Contact",
			"Delete Contact", "Block Contact", "Unblock Contact" };
	/* ends here */

	public static final String REMOTE_SIPID = "REMOTE_SIPID";
	public static final String REMOTE_ABID = "REMOTE_ABID";
	public static final String REMOTE_PRESENCE = "REMOTE_PRESENCE";

	/* ends here */

	/**
	 * 
	 * 
	 * LA - LAST ACTIVITY
	 * 
	 * 
	 * 
	 */
	public static final String LAST_ACTIVITY_STATUS_MSG = "LA_STATUS_MSG";
	public static final String REMOTE_STATE = "REMOTE_STATE";
	/* ends here */

	/**
	 * 
	 * 
	 * REMOTE PARAM1
	 * 
	 */
	public static final String PARAM1 = "PARAM1";

	/* ends here */

        /**
         * 
         * PSTN
         * 
         * 
         */
        public static final String PSTN_REMOTE_ID = "(*PSTN*)_";
	/**
	 * 
	 * OCS
	 * 
	 * 
	 */
	public static final String OCS_REMOTE_ID = "(*OCS*)_";
	/**
	 * A plain key, unlike the two prefix strings above that end in an underscore.
	 */
	public static final String PSTN_CALL = "PSTN_CALL";

	/* ends here */

	/**
	 * 
	 * 
	 * MYCONTACTS
	 * 
	 */
	public static final String MYCONTACTS = "MYCONTACTS";

	/* ends here */

	/**
	 * 
	 * 
	 * condition to check the already has the active activity
	 * 
	 * 
	 */
	public static final String IM_EXTRAS = "IM_EXTRAS";
	public static final String CALL_INIT = "CALL_INIT";

	public static final int ORIENTATION = 2;
	/* ends here */

	public static final String PROXY_REQ = "PROXY_REQ";
}
