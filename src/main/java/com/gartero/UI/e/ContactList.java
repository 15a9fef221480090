/*
 * Shows the user's contacts as an expandable list of groups and children, records the selected
 * group or contact in CLController's shared state, and builds the options menu from that selection
 * and from the main app UI's call state. Menu actions either check the selection and call into the
 * main app UI (calls, conferences, block and unblock, presence, logout), open a dialog through
 * AlertBox, or leave for another screen. Leaving goes through startNextActivity, which blocks the
 * list UI, posts the launch to the main app UI's handler and finishes this activity. On start it
 * re-expands groups and restores the scroll position from CLController. If no video config bytes
 * are known yet, it records a short sample video in a modal dialog to derive them.
 */
package com.gartero.UI.e;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartero.MasDef;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AlertBox;
import com.gartero.myapputils.DialogBox;
import com.gartero.myapputils.FindConfigBytes;
import com.gartero.myapputils.MyUtils;
import com.gartero.myapputils.RecordSampleVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extends ExpandableListActivity, so group expand, collapse and child click callbacks come from
 * the framework. Most selection state (group and child position, selected view, old group name) is
 * kept in CLController rather than in this instance.
 */
public class ContactList extends ExpandableListActivity {
	
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Built in onCreate from the main app UI's contact list; getPositionFromTop,
	 * setPreviousStatus, the group callbacks and onChildClick all read positions through it.
	 */
	private ExpandableListAdapter mAdapter;

	/**
	 * Created on the thread that constructs the activity; onStart hands it to CLController, and
	 * the sample video steps are delayed on it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * True while setPreviousStatus re-expands groups, so onGroupExpand and onGroupCollapse ignore
	 * those programmatic changes and keep the saved selection. It starts true and is cleared at
	 * the end of setPreviousStatus.
	 */
	private boolean mRefresh = true;

	private TextView mTvWindowTitle;
	private ImageView mIvPresence;

	/**
	 * Snapshot of the non-offline contacts taken each time the conference picker opens; entry k
	 * pairs with checkbox k in mCbOnlineContact.
	 */
	private List<MainAppUI.MYCONTACT> mOnlineContactList;
	private CheckBox mCbOnlineContact[];
	private List<MainAppUI.MYCONTACT> mMyContactList;
	/**
	 * The conference picker dialog; onCreateDialog and doExit dismiss it through
	 * dismissOnlineContactsDialog.
	 */
	private Dialog mDialog;

	/**
	 * Id of the last dialog requested through showAlertBox. Starting at -1 means the first call
	 * with any other id shows a dialog; a repeat of the same id only updates mAlertMsg.
	 */
	private int mPreAlertBoxId = -1;
	/**
	 * Read by onCreateDialog when it builds the progress dialog, so showAlertBox sets it before
	 * calling showDialog.
	 */
	private String mAlertMsg = "";
	private ProgressDialog mProgressDialog;
	/**
	 * Dialog id of the sample video recorder; onCreateDialog compares it in the same id space as
	 * the menu resource ids.
	 */
	private int SAMPLE_VIDEO = 1;
    /**
     * Preview container found inside the SAMPLE_VIDEO dialog. It is only set after onCreateDialog
     * builds that dialog, and findConfigBytes records nothing while it is null.
     */
    private LinearLayout mLlCapturedVideo;
    /**
     * Shared by the two delayed runnables in findConfigBytes: the first starts recording, the
     * later one stops it.
     */
    private RecordSampleVideo rsv;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Dlog.log(TAG,"onCreate");
		
		try{
			// Must be requested before any content is set; onStart then fills the custom title
			// with the window_title layout.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			// Holds the same list object that the main app UI keeps in mContactList.
			mMyContactList = AppStatusMgr.getMainAppUI().mContactList;
			// The adapter is only built when missing, which lets onStart call onCreate again to
			// rebuild it.
			if(mAdapter == null){
				Dlog.log(TAG,"mAdapter is null");
				mAdapter = CLController.getMyExpandableListAdaptor(this, mMyContactList);
			}
			// If the controller could not build an adapter, doExit posts the application exit to
			// the main app UI and finishes this activity.
			if(mAdapter == null){
				Dlog.log(TAG,"still mAdapter is null. Must be a crash");
				doExit();
			}
			setListAdapter(mAdapter);
			registerForContextMenu(getExpandableListView());

			//Initialize Contact List Groups
			AppStatusMgr.saveContactListGroups(null);
			
		}catch(Exception e){
			Dlog.log(TAG,"onCreate - Err-1 : "+e);
			Dlog.error(TAG, e);
			// Any failure during setup finishes the activity instead of leaving a half-built list.
			doFinish();
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		Dlog.log(TAG,"onStart");
		
		try{
			// Takes effect because onCreate requested FEATURE_CUSTOM_TITLE; the title and presence
			// views exist only after this call, so they are looked up next.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
			R.layout.window_title);
			mTvWindowTitle = (TextView)findViewById(R.id.wtTV_title);
			mIvPresence = (ImageView)findViewById(R.id.wtIV_presenceIcon);
			updateWindowTitle();
			
			// Gives CLController this activity's handler, marks the view active and stores a
			// reference to this instance. doFinish sets the reference back to null.
			CLController.setHandler(mHandler);
			CLController.setActiveView(true);
			CLController.setContactList(this);
			
			// Rebuilds the adapter through onCreate if it is missing when the activity starts.
			if(mAdapter == null){
				onCreate(null);
			}
			
			// A cache color hint of 0 (transparent) keeps the list background visible while
			// scrolling, and a null group indicator hides the default expand arrows.
			getExpandableListView().setCacheColorHint(0);
			getExpandableListView().setGroupIndicator(null);

			setPreviousStatus();

			// An ERROR_MSG extra from the launching intent takes priority. If it is null or blank
			// (for example "  " trims to empty), the message stored in CLController is used. The
			// stored message is then cleared, so it is shown only once.
			Intent intent = getIntent();
			String errMsg = intent.getStringExtra("ERROR_MSG");
			if((errMsg==null)||(errMsg.trim().length() < 1)){
				errMsg = CLController.getErrorMessage();
			}
			CLController.showToastMessage(errMsg);
			CLController.setErrorMessage("");
			
			// Releases the UI block set by showAlert or startNextActivity, marks this view as
			// created, and then shows any alerts queued for it while it was not on screen.
			AppStatusMgr.unblockCL_UI(TAG+"onStart");
			AppStatusMgr.setViewCreated(AppConst.A_CONTACT_LIST_ID);
			AlertBox.showFromAlertQueue(AppConst.A_CONTACT_LIST_ID);
			
			// With no config bytes known, opens the non-cancelable sample video dialog.
			// findConfigBytes runs 100 ms later on this handler, after showDialog has built the
			// dialog and set mLlCapturedVideo.
			if((VideoCall.mConfigBytes == null)||(VideoCall.mConfigBytes.length() < 1)){
				showDialog(SAMPLE_VIDEO);
				mHandler.postDelayed(new Runnable() {
					
					public void run() {
						findConfigBytes();
					}
				}, 100);
			}

		}catch(Exception e){
			Dlog.log(TAG, "onStart - Exp:" + e);
			Dlog.error(TAG, e);
		}
	}

	@Override
	public void onRestart(){
		super.onRestart();
		Dlog.logE(TAG,"onRestart");
		// Removes the highlight from the row CLController remembers, so returning to the list does
		// not show an old selection colour.
		View preView = CLController.getSelectedView();
		if(preView != null){
			preView.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Re-expands the groups CLController recorded as expanded, then scrolls the remembered row
	 * back into place. mRefresh stays true throughout, so the expand callbacks do not treat these
	 * expansions as user selections.
	 */
	private void setPreviousStatus() {
		ExpandableListView eListView = getExpandableListView();

		try{
			mRefresh = true;
			
			int len = mAdapter.getGroupCount();
			for(int i = 0;i<len;i++){
				// Each group entry is a map whose CLController.G_NAME key holds the group name
				// used for the expanded-state lookup.
				Map<String,String> groupData = (Map)mAdapter.getGroup(i);
				String groupname = groupData.get(CLController.G_NAME);
				if(CLController.isGroupExpaned(groupname)){
					eListView.expandGroup(i);
				}
			}
			// Computed after the expansions because getPositionFromTop only counts children of
			// groups that are expanded.
			int prePos = getPositionFromTop();
			int preY = 0;
			// preY is the pixel offset of the remembered row's view, or 0 when no view was
			// selected.
			View _selectedView = CLController.getSelectedView();
			if(_selectedView != null){
				preY = _selectedView.getTop();
			}
			// The selection is reset only after prePos is computed, because getPositionFromTop
			// reads the group position that is cleared here.
			CLController.setOldGroupName("");
			CLController.setGroupPos(0);
			// Example: remembered group 2, child 1, with group 0 expanded (3 children) and group 1
			// collapsed gives prePos 6, so flat row 7 is placed preY pixels from the top.
			eListView.setSelectionFromTop(prePos+1, preY);
			mRefresh = false;
		}catch(Exception e){
			Dlog.log(TAG,"setPreviousStatus - Err-1 : "+e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * Converts the remembered group/child pair into a flat list row. Each earlier group takes one
	 * row plus its children when expanded. Example: groupPos 2, childPos 1, group 0 expanded with
	 * 3 children and group 1 collapsed gives 2 + 1 + 3 = 6. A selected group row has childPos -1,
	 * which gives one less.
	 */
	private int getPositionFromTop(){
		int groupPos = CLController.getGroupPos();
		int childPos = CLController.getChildPos();
		int nVisibleChildren =0;
		for(int i =0;i<groupPos;i++){
			if(getExpandableListView().isGroupExpanded(i)){
				nVisibleChildren += mAdapter.getChildrenCount(i);
			}
		}
		return (groupPos + childPos + (nVisibleChildren));
	}

	private void updateWindowTitle(){
		try{
			mTvWindowTitle.setText(LoginController.getUsername());
			// The presence ordinal indexes PRESENCE_ICON_RES, so that array must follow the
			// presence enum's order.
			int presencePos = AppStatusMgr.getPresence().ordinal();
			mIvPresence.setBackgroundResource(AppConst.PRESENCE_ICON_RES[presencePos]);
		}catch(Exception e){
			Dlog.log(TAG, "updateWindowTitle - Err-1 : "+e);
			Dlog.error(TAG, e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.cl_options_menu, menu);

			// The PSTN item is shown only when the main app UI holds an mPstn object. Failures are
			// only logged, and the menu is still shown because true is returned.
			boolean pstnRegistered = (AppStatusMgr.getMainAppUI().mPstn!=null)? true : false;
			Dlog.logE(TAG, "onCreateOptionsMenu pstnRegistered:"+pstnRegistered);
			menu.findItem(R.id.clom_ItemPstnCall).setVisible(pstnRegistered);

		}catch(Exception e){
			Dlog.logE(TAG, "onCreateOptionsMenu Exp:"+e);
		}
		super.onCreateOptionsMenu(menu);
		return true;
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		try{
			boolean hideMenu_IM_CALL = false;
			boolean nothingSelected = false;
			boolean activeCall = false;
			String presence = "";

			String selectedDetails = "";
			ExpandableListView eListView = getExpandableListView();

			Map<String,Object> childData = (Map)eListView.getSelectedItem();
			if(childData == null){
				Dlog.log(TAG,"childData is null on eListView.getSeletedItem()");
				childData = CLController.getSelectChildData();
				if(childData == null){
					Dlog.log(TAG,"childData is null on CLController.getSelectChildData()");
				}else{
					Dlog.log(TAG,"childData got from CLController.getSelectChildData()");
				}
			}else{
				Dlog.log(TAG,"childData got from eListView.getSelectedItem()");
			}

			// Group 0 is handled separately by onChildClick, where its children carry an
			// ACTIVITY_ID, so a selection there counts as nothing selected here.
			if((CLController.getGroupPos() != 0)&&(childData != null)){
				// A childPos of 0 or more means a contact row; -1, set by the group callbacks,
				// means a group header.
				if(CLController.getChildPos() >= 0){
					updateChildData(childData);
					// Presence is read only after updateChildData has refreshed it from the main
					// app UI's contact record.
					presence = MyUtils.getString(childData.get("REMOTE_PRESENCE"), "");
					String remoteSip = MyUtils.getString(childData.get("REMOTE_SIPID"), "");
					// A contact counts as selected when its presence is PSTN or when MainAppUI
					// finds an abid for its sipid; otherwise the contact actions are disabled.
					if(((presence.compareTo("PSTN")==0)||
					(MainAppUI.getAbidFromSipid(remoteSip).length() > 0))
					){
						//For IM, call, PSTN nothingSelected must be false
					}else{
						nothingSelected = true;
					}
					selectedDetails = "sipid:"+remoteSip+", Presence:"+presence;
				}else{
					// CLController's group-name index is one less than the list's group position.
					String groupname = CLController.getUpdatedGroupname(CLController.getGroupPos()-1);
					CLController.setOldGroupName(groupname);
					//Set groupname again because, this groupname been used in onOptionItemSeleted 
					selectedDetails = "groupname:"+groupname;
					// Reserved groups cannot be renamed or deleted, so they are treated as nothing
					// selected.
					if(CLController.isReservedGroupName(groupname)){
						nothingSelected = true;
					}
				}

				// IM and calls are allowed only for Online, Away or Busy. For a group row presence
				// stays "", so these items are always hidden.
				if((presence.compareTo("Online")==0)||
				(presence.compareTo("Away")==0)||
				(presence.compareTo("Busy")==0)				
				){
					//For IM, call nothingSelected must be false
					hideMenu_IM_CALL = false;
				}else{
					hideMenu_IM_CALL = true;
				}

			}else{
				nothingSelected = true;
			}

			if((hideMenu_IM_CALL)||(CLController.getChildPos() < 0)){
				hideMenu_IM_CALL = true;
			}
			// An app-share session blocks new calls in the same way as a voice or video call.
			if((AppStatusMgr.getMainAppUI().isCallActiveState())||
			(AppStatusMgr.getMainAppUI().isAppShareActiveState())){
				activeCall = true;
			}
			
			Dlog.logE(TAG,"onPrepareOptionsMenu selectedDetails:"+selectedDetails+
			", nothingSelected:"+nothingSelected+
			", nothingSelected:"+nothingSelected+
			", activeCall:"+activeCall);
			
			// Example: an Offline contact with no active call disables IM, Call and Video Call but
			// enables PSTN and conference. An Online contact during an active call enables IM but
			// disables Call, Video Call and conference.
			if((nothingSelected)||(hideMenu_IM_CALL)){
				menu.findItem(R.id.clom_ItemIM).setEnabled(false);
				menu.findItem(R.id.clom_ItemCall).setEnabled(false);
				menu.findItem(R.id.clom_ItemVideoCall).setEnabled(false);
				if(activeCall){
					menu.findItem(R.id.clom_ItemPstnCall).setEnabled(false);
					menu.findItem(R.id.clom_ItemVideoConf).setEnabled(false);
				}else{
					menu.findItem(R.id.clom_ItemPstnCall).setEnabled(true);
					menu.findItem(R.id.clom_ItemVideoConf).setEnabled(true);
				}
			}else{
				menu.findItem(R.id.clom_ItemIM).setEnabled(true);
				if(activeCall){
					menu.findItem(R.id.clom_ItemCall).setEnabled(false);
					menu.findItem(R.id.clom_ItemVideoCall).setEnabled(false);
					menu.findItem(R.id.clom_ItemVideoConf).setEnabled(false);
				}else{
					menu.findItem(R.id.clom_ItemCall).setEnabled(true);
					menu.findItem(R.id.clom_ItemVideoCall).setEnabled(true);
					menu.findItem(R.id.clom_ItemVideoConf).setEnabled(true);
				}
			}

			// A presence of RR disables the contact-management item.
			if((presence.compareTo("RR")==0)){
				menu.findItem(R.id.clom_ItemContactMgnt).setEnabled(false);
			}else{
				menu.findItem(R.id.clom_ItemContactMgnt).setEnabled(true);
			}

			// Nothing selected hides both management groups, a group header shows only the group
			// items, and a contact shows only the contact items.
			if(nothingSelected){
				setContactMgmtMenuVisible(menu,false,"");
				setGroupMgmtMenuVisible(menu,false);
			}else if(CLController.getChildPos() < 0){
				setContactMgmtMenuVisible(menu,false,"");
				setGroupMgmtMenuVisible(menu,true);
			}else{
				setContactMgmtMenuVisible(menu,true,presence);
				setGroupMgmtMenuVisible(menu,false);
			}

			// The presence ordinal indexes appearanceId, so the enum's first four constants must
			// follow this order. For example, ordinal 1 checks clom_ItemBusy.
			int presencePos = AppStatusMgr.getPresence().ordinal();
			int appearanceId[] = new int[]{R.id.clom_ItemOnline,R.id.clom_ItemBusy,R.id.clom_ItemAway,R.id.clom_ItemAppearOffline};

			menu.findItem(appearanceId[presencePos]).setChecked(true);
		}catch(Exception e){
			Dlog.error(TAG, e);
		}

        return true;
	}

	/**
	 * Enabled and visible always change together for both group items.
	 */
	private void setGroupMgmtMenuVisible(Menu menu,boolean enabled){
		menu.findItem(R.id.clom_ItemDeleteGroup).setEnabled(enabled);
		menu.findItem(R.id.clom_ItemRenameGroup).setEnabled(enabled);
		menu.findItem(R.id.clom_ItemDeleteGroup).setVisible(enabled);
		menu.findItem(R.id.clom_ItemRenameGroup).setVisible(enabled);
	}

	/**
	 * Edit and Delete follow the enabled flag. Block and Unblock are both hidden when the flag is
	 * off or the contact is PSTN or Pending. Otherwise exactly one is shown: Unblock for Blocked,
	 * Block for anything else.
	 */
	private void setContactMgmtMenuVisible(Menu menu,boolean enabled,String presence){
		menu.findItem(R.id.clom_ItemEditContact).setEnabled(enabled);
		menu.findItem(R.id.clom_ItemEditContact).setVisible(enabled);
		menu.findItem(R.id.clom_ItemDeleteContact).setEnabled(enabled);
		menu.findItem(R.id.clom_ItemDeleteContact).setVisible(enabled);
		if((!enabled)||(presence.equals("PSTN"))||(presence.equals("Pending"))){
			menu.findItem(R.id.clom_ItemUnblockContact).setEnabled(false);
			menu.findItem(R.id.clom_ItemUnblockContact).setVisible(false);
			menu.findItem(R.id.clom_ItemBlockContact).setEnabled(false);
			menu.findItem(R.id.clom_ItemBlockContact).setVisible(false);
		}else{
			if(presence.compareTo("Blocked")==0){
				menu.findItem(R.id.clom_ItemUnblockContact).setEnabled(true);
				menu.findItem(R.id.clom_ItemUnblockContact).setVisible(true);
				menu.findItem(R.id.clom_ItemBlockContact).setEnabled(false);
				menu.findItem(R.id.clom_ItemBlockContact).setVisible(false);
			}else{
				menu.findItem(R.id.clom_ItemUnblockContact).setEnabled(false);
				menu.findItem(R.id.clom_ItemUnblockContact).setVisible(false);
				menu.findItem(R.id.clom_ItemBlockContact).setEnabled(true);
				menu.findItem(R.id.clom_ItemBlockContact).setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
			ExpandableListView eListView = getExpandableListView();
			// Uses the same selection fallback as onPrepareOptionsMenu, so the action targets the
			// row the menu was prepared for.
			Map<String,Object> childData = (Map)eListView.getSelectedItem();
			if(childData == null){
				Dlog.log(TAG,"onOptionItemSeleted childData is null, Getting from preChildData");
				childData = CLController.getSelectChildData();
			}

			// Presence is refreshed only for contact rows; group rows keep their stored map as is.
			if(CLController.getChildPos() >= 0){
				updateChildData(childData);
			}
			
			String remoteSipid = "";
			String errMsg = "";
			String title = item.getTitle().toString();
			int itemId = item.getItemId();
			
			// Each case returns an error string shown as a toast, opens a dialog through
			// showAlert, or leaves this screen.
			switch(itemId){
				case R.id.clom_ItemIM:
					errMsg = startIM(childData,item.getTitle().toString());
					break;
				case R.id.clom_ItemPstnCall:
					showAlert(childData,itemId,title);
					break;
				case R.id.clom_ItemCall:
					errMsg = startCall(childData,false);
					break;
				case R.id.clom_ItemVideoCall:
					errMsg = startCall(childData,true);
					break;
				// Add Contact opens the manage screen with only the item title and no contact
				// details.
				case R.id.clom_ItemAddContact:
					Intent intent = new Intent();
					intent.putExtra("MENU_ITEM_NAME", title);
					startNextActivity(AppConst.A_MANAGE_CONTACT_ID,-1,intent);
					break;
				case R.id.clom_ItemEditContact:
					startNextActivity(childData,AppConst.A_MANAGE_CONTACT_ID,title);
					break;
				case R.id.clom_ItemDeleteContact:
					// The name is appended after a comma because showAlert splits on ","; for
					// example "Delete, first last" gives the dialog title "Delete" and the text
					// "first last".
					if(childData != null){
						remoteSipid = MyUtils.getString(childData.get("FIRSTNAME"), "");
						remoteSipid += " "+MyUtils.getString(childData.get("LASTNAME"), "");
					}
					showAlert(childData,itemId,title+", "+remoteSipid);	
					break;
				case R.id.clom_ItemBlockContact:
					// Pending contacts are rejected before any block request is sent.
					if(MyUtils.getString(childData.get("REMOTE_STATE"), "").compareTo("Pending")==0){
						errMsg = "Pending contact cannot be blocked";
					}else{
						remoteSipid = getRemoteSipid(childData);
						errMsg = AppStatusMgr.getMainAppUI().doWsBlockContact(remoteSipid);
						Dlog.log(TAG,title+" webservice message has sent.");
					}
					break;
				case R.id.clom_ItemUnblockContact:
					remoteSipid = getRemoteSipid(childData);
					errMsg = AppStatusMgr.getMainAppUI().doWsUnblockContact(remoteSipid);
					Dlog.log(TAG,title+" webservice message has sent.");
					break;
				case R.id.clom_ItemAddGroup:
					showAlert(childData,itemId,title);	
					break;
				case R.id.clom_ItemRenameGroup:
					// Renaming and deleting need the old group name that onPrepareOptionsMenu or
					// the group callbacks stored; onChildClick clears it.
					String oldGroupname = CLController.getOldGroupName();
					if(CLController.getOldGroupName().length()<1){
						errMsg = "Please select a group first";
					}else{
						showAlert(childData,itemId,title);	
					}
					break;
				case R.id.clom_ItemDeleteGroup:
					if(CLController.getOldGroupName().length()<1){
						errMsg = "Please select a group first";
					}else{
						showAlert(childData,itemId,title);	
					}
					break;
				case R.id.clom_ItemLogout:
					// Logout is sent through the main app UI before this screen is finished.
					AppStatusMgr.getMainAppUI().doWsLogout();
					doFinish();
					break;
				case R.id.clom_ItemVideoConf:
					showOnlineContactsDialog();
					break;
				case R.id.clom_ItemOnline:
					// Each presence choice updates the shared status and then redraws the title
					// icon from it.
					AppStatusMgr.setPresence(AppConst.Presence.Online);
					updateWindowTitle();					
					break;
				case R.id.clom_ItemBusy:
					AppStatusMgr.setPresence(AppConst.Presence.Busy);
					updateWindowTitle();
					break;
				case R.id.clom_ItemAway:
					AppStatusMgr.setPresence(AppConst.Presence.Away);
					updateWindowTitle();
					break;
				case R.id.clom_ItemAppearOffline:
					AppStatusMgr.setPresence(AppConst.Presence.Offline);
					updateWindowTitle();
					break;
				case R.id.clom_ItemPreferences:
					startNextActivity(AppConst.A_PREFERENCES_ID,-1,AppConst.EMPTY_INTENT);
					break;
				case R.id.clom_ItemExit:
					doExit();
					break;
				default:	
					Dlog.log(TAG, "Unknown - Item id:"+item.getItemId()+", title:"+title);
					break;
			}

			// Empty messages from successful actions produce no toast.
			if((errMsg!=null)&&(errMsg.length()>1)){
				CLController.showToastMessage(errMsg);
			}
			
		}catch(Exception e){
			Dlog.log(TAG, "onOptionsItemSelected Exp:"+e);
			Dlog.error(TAG, e);
		}
	    // Returns true even when an exception was logged, so the menu event counts as handled.
	    return true;
	}

	/**
	 * Returns "" when the map is null or has no REMOTE_SIPID, so callers can test the length
	 * instead of checking for null.
	 */
	private String getRemoteSipid(Map<String,Object> childData){
		String ret = "";
		if(childData != null){
			ret = MyUtils.getString(childData.get("REMOTE_SIPID"), "");
		}else{
			Dlog.log(TAG, "getRemoteSipid - childData is null");
		}
		return ret;
	}

	
	/**
	 * Writes the contact's current Presence from the main app UI into the given map under
	 * REMOTE_PRESENCE, changing that map in place. It does nothing when the sipid is empty or no
	 * matching contact is found.
	 */
	private void updateChildData(Map<String,Object> childData){
		try{
			if(childData == null){
				Dlog.log(TAG, "updateChildData childData is null");
			}else{
				String sipid = getRemoteSipid(childData);
				if(sipid.length()>0){
					MainAppUI.MYCONTACT contact = MainAppUI.getMyContactFromSipid(sipid);
					if(contact != null){
						childData.put("REMOTE_PRESENCE", contact.Presence);
					}else{
						Dlog.log(TAG, "Unable to find contact of "+sipid);
					}
				}
			}
		}catch(Exception e){
			Dlog.log(TAG, "Exp:"+e);
		}
	}

	/**
	 * Returns "" after launching the IM screen, or the first failing check as a message: no map,
	 * empty sipid, then presence exactly "Offline".
	 */
	public String startIM(Map<String,Object> childData,String title){
		String errmsg = "";
		
		if(childData == null){
			errmsg = "Contact is not selected.";
		}else{
			String to = MyUtils.getString(childData.get("REMOTE_SIPID"), "");
			if(to.length() < 1){
				errmsg = "Select contact first";
			}else{
				String presence = MyUtils.getString(childData.get("REMOTE_PRESENCE"), "");
				if(presence.compareTo("Offline")==0){
					errmsg = "Selected contact is offline";
				}else{
					Intent intent = new Intent();
					intent.putExtra("REMOTE_SIPID", to);
					intent.putExtra("REMOTE_PRESENCE", presence);
					intent.putExtra("MENU_ITEM_NAME", title);
					startNextActivity(AppConst.A_INSTANT_MESSAGE_ID, -1, intent);
				}
			}
		}
		return errmsg;
	}

	/**
	 * Same checks as startIM, but the sipid is trimmed and "Offline" is matched ignoring case;
	 * endableVideoCall chooses a video or voice call. Any exception is turned into a user-facing
	 * message.
	 */
	private String startCall(Map<String,Object> childData,boolean endableVideoCall){
		String errmsg="";
		if(childData == null){
			errmsg = "Contact is not selected.";
		}else{

			try{
				// featureId is only logged here.
				int featureId = MyUtils.getInt(childData.get("ACTIVITY_ID"), -1);
				Dlog.log(TAG, "makeCall - featureId : "+featureId);
				
				String to = MyUtils.getString(childData.get("REMOTE_SIPID"), "");
				if(to.trim().length() < 1){
					errmsg = "Select contact first";
				}else if(MyUtils.getString(childData.get("REMOTE_PRESENCE"), "").
				compareToIgnoreCase("Offline")==0){
					errmsg = "Selected contact is offline";
				}else{
					AppStatusMgr.getMainAppUI().doEcCallStart(to,endableVideoCall,false);
				}			
			}catch(Exception e){
				Dlog.logE(TAG, "Startcall Exp:"+e);
				errmsg = "Unable to place this call. Try again later";
			}

		}
		return errmsg;
	}
	
    /**
     * Opens a non-cancelable picker with one checkbox per non-offline contact. Start collects the
     * checked SIPIDs and begins a conference only when two or three are chosen.
     */
    public void showOnlineContactsDialog(){
    	Dlog.log(TAG, "showOnlineContactsDialog");

    	try{
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            ScrollView scrollView = new ScrollView(this);
            LinearLayout linearLayoutOuter = new LinearLayout(this);
            LinearLayout linearLayoutInner = new LinearLayout(this);
            
            final TextView tvMessage = new TextView(this);
            tvMessage.setText("Min.2 & Max.3 contacts must be selected.");
            
            // Rebuilt on every open so checkboxes and contacts stay aligned with the current list.
            mOnlineContactList = new ArrayList<MainAppUI.MYCONTACT>();
            List<MainAppUI.MYCONTACT> tmpContactList = AppStatusMgr.getMainAppUI().mContactList;
            for (int i = 0; i < tmpContactList.size(); i++) {
                // Null entries and contacts whose Presence is exactly "Offline" are skipped.
                if ((tmpContactList.get(i) != null) &&
            		(!tmpContactList.get(i).Presence.equals("Offline"))) {
                    mOnlineContactList.add(tmpContactList.get(i));
                }
            }

            int onlineCount = mOnlineContactList.size();
            Dlog.log(TAG, "showOnlineContactsDialog onlineCount:"+onlineCount);
            mCbOnlineContact = new CheckBox[onlineCount];

            linearLayoutInner.setOrientation(LinearLayout.VERTICAL);
        	linearLayoutOuter.setOrientation(LinearLayout.VERTICAL);
            
        	String fullName;
        	// index counts created checkboxes; since nulls were already filtered out, it matches
        	// i.
        	int index=0;
            for (int i = 0; i < mOnlineContactList.size(); i++) {
                if (mOnlineContactList.get(i) != null) {
                	mCbOnlineContact[index] = new CheckBox(this);
                	fullName = mOnlineContactList.get(i).FName+" "+ mOnlineContactList.get(i).LName;
                	mCbOnlineContact[index].setText(fullName);
                    linearLayoutInner.addView(mCbOnlineContact[index++]);
                }
            }
            scrollView.addView(linearLayoutInner);
        	linearLayoutOuter.addView(tvMessage);
        	linearLayoutOuter.addView(scrollView);

        	alt_bld.setView(linearLayoutOuter);
            alt_bld.setCancelable(false);
            
            Dlog.log(TAG, "showOnlineContactsDialog No. of checkbox added:"+onlineCount);
            
            alt_bld.setPositiveButton("Start", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,int id) {
                    try {
                        
                    	// Room for at most three SIPIDs; with two picks the third slot stays null
                    	// and the array is passed as is.
                    	String confContacts[] = new String[3];
                        int i=0;
                        int k=0;
                        int countConfContacts=0;
                        
	                    for (; i < mOnlineContactList.size(); i++) {
	                        if (mOnlineContactList.get(i) != null){
	                        	// k advances once per non-null contact, matching how the
	                        	// checkboxes were created. A fourth checked box raises the count
	                        	// to 4 and stops the loop before writing past the array, which
	                        	// leads to the maximum toast.
	                        	if(mCbOnlineContact[k++].isChecked()){
	                        		if(countConfContacts >= 3){
	                        			countConfContacts++;
	                        			break;
	                        		}
	                        		Dlog.log(TAG, "showOnlineContactsDialog onClick "+
	                        		countConfContacts+", "+mOnlineContactList.get(i).SIPID);
	                        		confContacts[countConfContacts] = mOnlineContactList.get(i).SIPID;
	                        		countConfContacts++;
	                        	}
	                        }
	                    }
	                    
	                    Dlog.log(TAG, "showOnlineContactsDialog countConfContacts:"+countConfContacts);
                        if(countConfContacts < 2){
                        	CLController.showToastMessage("Minimum two contacts required for conference.");
                        }else if(countConfContacts > 3){
                        	CLController.showToastMessage("Maximum three contacts only allowed for conference.");
                        }else{
                        	AppStatusMgr.getMainAppUI().doEcConferenceCallStart(confContacts,true);
                        }
                    } catch (Exception e) {
                        Dlog.logE(TAG, "showOnlineContactsDialog onClick Exp:" + e);
                    }
                }
            });
            
            alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel only closes the picker; no selection is kept.
                    dialog.cancel();
                }
            });

            // Kept in mDialog so onCreateDialog and doExit can dismiss it later.
            mDialog = alt_bld.create();
            mDialog.setTitle("Choose the contacts");
            mDialog.show();
        } catch (Exception e) {
            Dlog.logE(TAG, "showOnlineContactsDialog Exp:" + e);
        }
    }
    
	@Override
	public void onGroupCollapse(int groupPosition){
		super.onGroupCollapse(groupPosition);
		if(!mRefresh){
			String groupname="";
			Map<String,Object> groupData = (Map)mAdapter.getGroup(groupPosition);
			if(groupData != null){
				groupname = MyUtils.getString(groupData.get(CLController.G_NAME),"-");
			}
			CLController.setCollapsedGroup(groupname);
			CLController.setGroupPos(groupPosition);
			CLController.setChildPos(-1);
			CLController.setSelectedChildData(groupData);
			CLController.setOldGroupName(groupname);
			View preView = CLController.getSelectedView();
			if(preView != null){
				preView.setBackgroundColor(Color.TRANSPARENT);
			}
			// The header is found by id (groupPosition+1)*1000, for example 3000 for group 2. If
			// no view has that id, nothing is highlighted.
			View v = getExpandableListView().findViewById((groupPosition+1)*1000);
			if(v != null){
				v.setBackgroundColor(CLController.selectedContactColor);
				CLController.setSelectedView(v);
			}
		}
	}

	@Override
	public void onGroupExpand(int groupPosition){
		super.onGroupExpand(groupPosition);
		if(!mRefresh){
			String groupname="";
			Map<String,Object> groupData = (Map)mAdapter.getGroup(groupPosition);
			if(groupData != null){
				groupname = MyUtils.getString(groupData.get(CLController.G_NAME),"-");
			}
			CLController.setExpandGroup(groupname);
			CLController.setGroupPos(groupPosition);
			CLController.setChildPos(-1);
			CLController.setSelectedChildData(groupData);
			CLController.setOldGroupName(groupname);
			View preView = CLController.getSelectedView();
			if(preView != null){
				preView.setBackgroundColor(Color.TRANSPARENT);
			}
			View v = getExpandableListView().findViewById((groupPosition+1)*1000);
			if(v != null){
				v.setBackgroundColor(CLController.selectedContactColor);
				CLController.setSelectedView(v);
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent,View v,int groupPosition,int childPosition,long id){

		try{
			// The selection is stored first, so the menus reflect this row even if a later step
			// fails.
			CLController.setGroupPos(groupPosition);
			CLController.setChildPos(childPosition);
			CLController.setOldGroupName("");
			View preView = CLController.getSelectedView();
			if(preView != null){
				preView.setBackgroundColor(Color.TRANSPARENT);
			}
			v.setBackgroundColor(CLController.selectedContactColor);
			CLController.setSelectedView(v);
			getPositionFromTop();

			// Presence is refreshed before the map is stored as the selected child data.
			Map<String,Object> childData = (Map)mAdapter.getChild(groupPosition, childPosition);
			updateChildData(childData);
			Dlog.log(TAG,"onChildClick remoteSipid : "+getRemoteSipid(childData));
			CLController.setSelectedChildData(childData);

			// A REMOTE_STATE of RR opens the accept/reject/cancel alert. Children of group 0 open
			// the screen named by ACTIVITY_ID. Children of other groups are only selected.
			if(MyUtils.getString(childData.get("REMOTE_STATE"),"").compareTo("RR")==0){
				showAlert(childData,AppConst.AB_TITLE_ID_RR,"Alert");
			}else if(groupPosition == 0){

				int featureId = MyUtils.getInt(childData.get("ACTIVITY_ID"), -1);
				if(featureId == AppConst.A_INSTANT_MESSAGE_ID){
					startNextActivity(childData, featureId,"IM");
				}else if(featureId == AppConst.A_CALL_ID){
					startNextActivity(childData, featureId,"Call");
				}else if(featureId == AppConst.A_VIDEO_CALL_ID){
					startNextActivity(childData, featureId,"VideoCall");
				}else if(featureId == AppConst.A_APP_SHARE_ID){
					startNextActivity(childData, featureId,"AppShare");
				}else{
					Dlog.log(TAG, "Unable to find feature group : "+featureId);
				}
			}

		}catch(Exception e){
			Dlog.logE(TAG,"onChildClick Exp:"+e);
			Dlog.error(TAG, e);
		}
		// Returning false reports the click as not consumed.
		return false;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return true;
	}

	
	/**
	 * Blocks the list UI until onStart unblocks it, then shows the AlertBox dialog type that fits
	 * itemId. coverMsgs is split on commas; the first part is the title, and for delete-contact
	 * the second part is the name.
	 */
	private synchronized void showAlert(Map<String,Object> childData,int itemId,String coverMsgs){
		
		try{
			Bundle extras = new Bundle();
			AppStatusMgr.blockCL_UI(TAG+" showAlert");
			Dlog.log(TAG, "showAlert itemId:"+itemId+", coverMsgs="+coverMsgs);
			String coverMsg[] = coverMsgs.split(",");
			String title = coverMsg[0];

			String message="", msgStr="";

			// The extras carry the contact's identity with the dialog, so its result can act on
			// the same contact.
			if(childData != null){
				extras.putString("REMOTE_SIPID", 
				MyUtils.getString(childData.get("REMOTE_SIPID"),""));
				extras.putString("REMOTE_ABID", 
				MyUtils.getString(childData.get("REMOTE_ABID"),""));
				extras.putString("FIRSTNAME", 
				MyUtils.getString(childData.get("FIRSTNAME"),""));
				extras.putString("LASTNAME", 
				MyUtils.getString(childData.get("LASTNAME"),""));

			}

			switch(itemId){
				case AppConst.AB_TITLE_ID_RR:
					message = "Invitation from";
					if(childData != null){
						msgStr = MyUtils.getString(childData.get("FIRSTNAME"), "");
						msgStr += " "+MyUtils.getString(childData.get("LASTNAME"), "");
					}else{
						message = "";
						msgStr = "";
					}
					// Invitations offer accept, reject and cancel, with the sender's name as text.
					AlertBox.showAlert(itemId,DialogBox.Type.B5_ACCEPT_REJECT_CANCEL
					,extras ,message ,msgStr );
					break;
					
				case R.id.clom_ItemPstnCall:
					message = "Dial PSTN number : ";
					// Text-entry dialogs (PSTN number, new or renamed group) limit input to
					// CLController.CHAR_LIMIT_32.
					AlertBox.showAlert(itemId,DialogBox.Type.B1_OK_CANCEL
					,extras ,message ,msgStr ,CLController.CHAR_LIMIT_32,false);
					break;
					
				case R.id.clom_ItemDeleteContact:
					message = "Are you sure want to delete the Contact?";
					msgStr = coverMsg[1].trim();
					AlertBox.showAlert(itemId,DialogBox.Type.B2_YES_NO
					,extras ,message ,msgStr );
					break;

					
				case R.id.clom_ItemAddGroup:
					message = "Enter new group name:";
					AlertBox.showAlert(itemId,DialogBox.Type.B1_OK_CANCEL
					,extras ,message ,msgStr ,CLController.CHAR_LIMIT_32,false);
					break;
					
				case R.id.clom_ItemRenameGroup:
					message = "Enter new group name:";
					// Renaming prefills the current group name.
					msgStr = CLController.getOldGroupName();
					AlertBox.showAlert(itemId,DialogBox.Type.B1_OK_CANCEL
					,extras ,message ,msgStr ,CLController.CHAR_LIMIT_32,false);
					break;
					
				case R.id.clom_ItemDeleteGroup:
					message = "Are you sure want to delete the Group?";
					msgStr = CLController.getOldGroupName();
					AlertBox.showAlert(itemId,DialogBox.Type.B2_YES_NO
					,extras ,message ,msgStr );
					break;
					
				default:
					Dlog.log(TAG,"Unknow - title : "+title);
					AlertBox.showAlert(itemId,DialogBox.Type.B1_OK_CANCEL
					,extras ,message ,msgStr );
					break;
					
			}
		}catch(Exception e){
			Dlog.logE(TAG, "showAlert Exp:"+e);
			Dlog.error(TAG, e);
		}
	}

	/**
	 * Copies the contact's name, sipid and abid into a new intent. For IM, a PSTN_CALL flag of
	 * true also adds PSTN extras carrying the first name.
	 */
	private void startNextActivity(Map<String,Object> childData,int startActivityId
	,String title){

		String rFirstname = MyUtils.getString(childData.get("FIRSTNAME"),"");
		String rLastname = MyUtils.getString(childData.get("LASTNAME"),"");
		String rSipid = MyUtils.getString(childData.get("REMOTE_SIPID"), "");
		String rAbid = MyUtils.getString(childData.get("REMOTE_ABID"), "");

		Intent intent = new Intent();
		if(startActivityId == AppConst.A_INSTANT_MESSAGE_ID){
			boolean isPstn = false;
			if(childData.get("PSTN_CALL")!=null){
				// PSTN_CALL must hold a Boolean when present, or this cast throws.
				isPstn = (Boolean)childData.get("PSTN_CALL");
			}
			if(isPstn){
				intent.putExtra("PSTN_CALL", "IM");
				intent.putExtra("(*PSTN*)_", rFirstname);
			}
		}

		intent.putExtra("MENU_ITEM_NAME", title);
		intent.putExtra("FIRSTNAME", rFirstname);
		intent.putExtra("LASTNAME", rLastname);
		intent.putExtra("REMOTE_SIPID", rSipid);
		intent.putExtra("REMOTE_ABID", rAbid);

		startNextActivity(startActivityId
		,-1 ,intent );
	
	}
	
	/**
	 * Maps a screen id to its activity class; app share also uses VideoCall. An unknown id
	 * unblocks the UI and returns without finishing. Otherwise the launch is posted to the main
	 * app UI's handler and this activity finishes.
	 */
	public void startNextActivity(final int _startActId
	, int endActivityId,final Intent _intent){
		try{

			AppStatusMgr.blockCL_UI(TAG+" startNextActivity");
			switch(_startActId){
				case AppConst.A_INSTANT_MESSAGE_ID:
					_intent.setClass(this,InstantMessage.class);
					break;
				
				case AppConst.A_CALL_ID:
					_intent.setClass(this,Call.class);
					break;
					
				case AppConst.A_VIDEO_CALL_ID:
					_intent.setClass(this,VideoCall.class);
					break;
					
				case AppConst.A_APP_SHARE_ID:
					_intent.setClass(this,VideoCall.class);
					break;
				
				case AppConst.A_MANAGE_CONTACT_ID:
					_intent.setClass(this,ManageContact.class);
					break;
				
				case AppConst.A_PREFERENCES_ID:
					_intent.setClass(this,Preferences.class);
					break;
					
				default:
					AppStatusMgr.unblockCL_UI(TAG+" startNextActivity");
					Dlog.log(TAG,"startNextActivity - Unknown act id : "+_startActId);
					return;
			}
			CLController.setActiveView(false);
			// The result code is this screen's own id.
			setResult(AppConst.A_CONTACT_LIST_ID);
			Handler handler = AppStatusMgr.getMainAppUI().getHandler();
			handler.post(new Runnable() {
			    public void run() {
			    	try {
			    		AppStatusMgr.getMainAppUI().startNextActivity(_startActId, -1, _intent);
					} catch (Exception e) {
						Dlog.error(TAG, e);
					}
			    }
			});
			doFinish();

		}catch(Exception e){
			Dlog.log(TAG,"startNextActivity Exp:"+e);
			Dlog.error(TAG, e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed and leaves the list open; it is closed only through Exit, Logout or a
		// screen change. Other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Dlog.log(TAG,"onKeyDown - KEYCODE_BACK : Disabled here");
        }
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
	
    /**
     * From this call, recording starts at 750 ms and stops at 2250 ms, giving roughly 1.5 s of
     * sample video. If stop succeeds, the file is parsed for config bytes. A non-empty result is
     * saved through updateUserSetting; otherwise "" is stored, so onStart tries again next time.
     */
    private void findConfigBytes(){
        try{
            if(mLlCapturedVideo==null){
                Dlog.logE(TAG,"findConfigBytes mLlCapturedVideo is null");
            }else{
                rsv = new RecordSampleVideo(this,mLlCapturedVideo);
                rsv.doSettings(MasDef.getSampleVideoFilename());
                mHandler.postDelayed(new Runnable() {

                    public void run(){
                        rsv.start();
                    }
                },750);
                mHandler.postDelayed(new Runnable() {
                    public void run(){
                        try{
                            if(rsv.stop()){
                                FindConfigBytes fcb = new FindConfigBytes();
                                
                                VideoCall.mConfigBytes = fcb.findConfigBytes(MasDef.getSampleVideoFilename());
                                Dlog.log(TAG,"findConfigBytes Config Bytes (Dynamic-java) :"+VideoCall.mConfigBytes);
                                if((VideoCall.mConfigBytes != null)&&(VideoCall.mConfigBytes.length() > 0)){
                                    AppStatusMgr.getMainAppUI().updateUserSetting();
                                }else{
                                    VideoCall.mConfigBytes = "";
                                }
                            }
                            // The sample dialog is dismissed even when stop returned false.
                            dismissDialog(SAMPLE_VIDEO);
                        }catch(Exception e){
                            Dlog.log(TAG,"findConfigBytes postDelayed Exp:"+e);
                        }

                    }
                },2250);
            }
        }catch(Exception e){
            Dlog.log(TAG,"findConfigBytes Exp:"+e);
        	Dlog.error(TAG, e);
        }
    }
	
	/**
	 * Dismisses any progress dialog, stores the message for onCreateDialog, and shows dialog id
	 * unless it is the same id as the last call.
	 */
	public void showAlertBox(int id ,String alertMsg){
		if(mProgressDialog != null){
            mProgressDialog.dismiss();
		}
		
		mAlertMsg = alertMsg;
		
		if(mPreAlertBoxId == id){
			Dlog.log(TAG,"The alert msg(AlertBoxId:"+id+", msg:"+alertMsg+") already showing...");
		}else{
			mPreAlertBoxId = id;		
			// A dialog kept from an earlier showDialog(id) would show its old message.
			removeDialog(id);
			showDialog(id);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dlog.log(TAG, "onCreateDialog id"+id);
		Dialog d;
		try{
			dismissOnlineContactsDialog();
			if(id == R.id.clom_ItemPstnCall){
                //No action.. AlertBox is taking care
			}else if(id == SAMPLE_VIDEO){
                d = new Dialog(ContactList.this);
                d.setTitle("Sample Video");
                d.setContentView(R.layout.sample_video_view);    
                mLlCapturedVideo = (LinearLayout)d.findViewById(R.id.svvLlPreview);
                d.setCancelable(false);
                return d;

            }else{
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle("Alert");
				mProgressDialog.setMessage(mAlertMsg);
	        }
		}catch(Exception e){
			Dlog.log(TAG,"onCreateDialog Exp:"+e);
		}

		return mProgressDialog;
	}

	/**
	 * Safe to call with no picker open; it is checked for null.
	 */
	public void dismissOnlineContactsDialog(){
		Dlog.log(TAG,"dismissOnlineContactsDialog");
		if(mDialog != null) mDialog.dismiss();
	}

	/**
	 * Posts onPerformExit to the main app UI's handler so it runs after this call returns, and
	 * finishes this activity even if posting throws.
	 */
	private void doExit(){

		try{
			dismissOnlineContactsDialog();
			Handler handler = AppStatusMgr.getMainAppUI().getHandler();
			handler.post(new Runnable() {
			    public void run() {
			    	try {
			    		AppStatusMgr.getMainAppUI().onPerformExit();
					} catch (Exception e) {
						Dlog.error(TAG, e);
					}
			    }
			});
		}catch(Exception e){
			Dlog.error(TAG, e);
		}
		doFinish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	        Dlog.log(TAG,"onConfigurationChanged");
	        super.onConfigurationChanged(newConfig);
	    }

	
	/**
	 * Clears CLController's reference to this activity, closes any progress dialog and resets the
	 * saved groups, just as onCreate does.
	 */
	private void doFinish(){
		Dlog.log(TAG,"doFinish");
		CLController.setContactList(null);
		if(mProgressDialog != null){
            mProgressDialog.dismiss();
		}
		
		AppStatusMgr.saveContactListGroups(null);
		
		this.finish();
	}

}
