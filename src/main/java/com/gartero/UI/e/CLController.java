/*
 * Builds the two-level data behind the contact list's expandable view and keeps the static state
 * that later updates rely on: online counts, selection, expanded groups and references to the row
 * views. getMyExpandableListAdaptor must run first. It sets mContext, mGroupKeys, mOnlineCountMap
 * and mInviteFound, creates mExpandedGroup on its first call, and builds the adapter whose
 * constructor creates mContactViewGroupMap. The adapter's bind methods fill that map as rows are
 * drawn, and updatePresenceOnUI reads it to change a row's icon or a group's count without
 * rebuilding the list. Group add, rename and delete requests are checked locally before being
 * passed to MainAppUI.
 */
package com.gartero.UI.e;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AppUtils;
import com.gartero.myapputils.MyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state is static and shared. An instance is needed only because MySimpleExpandableListAdapter
 * and ContactViewGroups are inner classes that require an enclosing CLController.
 */
public class CLController {

	private static final String TAG = "CLController";

	/**
	 * Key of the group name in each group row map, and also the prefix of group-row keys in
	 * mContactViewGroupMap.
	 */
	public static String G_NAME = "G_NAME";
	/**
	 * Background colour for the row whose view id equals mSelectedViewId.
	 */
	public static int selectedContactColor = Color.BLUE;

	/**
	 * Suffixes appended to last names in the Active Sessions group; updatePresenceImage matches
	 * them with endsWith to pick the session icon.
	 */
	private static String ACT_SES_CALL = "(Call)";
	private static String ACT_SES_IM = "(IM)";
	private static String ACT_SES_VIDEO_CALL = "(Video Call)";
	private static String ACT_SES_PSTN_IM = "(IMS)";
	private static String ACT_SES_PSTN_AUDIO_CALL = "(PSTN Call)";
	private static String ACT_SES_PSTN_VIDEO_CALL = "(PSTN Video Call)";
	private static String ACT_SES_VIDEO_CONF = "(Video Conference)";
	private static String ACT_SES_APP_SHARE = "(App Share)";
	/**
	 * Names of the two built-in groups; isReservedGroupName also blocks them, compared without
	 * regard to case.
	 */
	private static String G_NAME_ACT_SESSION = "Active Sessions";
	private static String G_NAME_INVITATIONS = "*Invitations*";

	/**
	 * Maximum trimmed length accepted by addGroup and renameGroup.
	 */
	public static int CHAR_LIMIT_32 = 32;
	public static int CHAR_LIMIT_25 = 25;

	private static Context mContext;

	/**
	 * Stored group names sorted without regard to case; getUpdatedGroupname maps a position into
	 * this array.
	 */
	private static String mGroupKeys[];

	private static int mGroupPos = 0;
	private static int mChildPos = 0;  

	private static String mErrMsg = "";
	
	/**
	 * Keys are a group name plus "O" for the online count or plus "T" for the total, with
	 * decimal-string values. For example, "FriendsO" -> "2" and "FriendsT" -> "5" display as
	 * "(2/5)".
	 */
	private static Map<String, String> mOnlineCountMap;

	private static Map<String, Object> mChildDataMap;

	/**
	 * True when the last build created the *Invitations* group. That group shifts the positions of
	 * the stored groups by one.
	 */
	private static boolean mInviteFound = false;

	private static String m_oldGroupName = ""; 

	/**
	 * Selection is matched by view id rather than by object, because list rows are recycled. Child
	 * ids come from ROW_ID and group ids from (position+1)*1000.
	 */
	private static View mSelectedView = null;
	private static int mSelectedViewId = -1;

	private static boolean mActView = false;

	/**
	 * A group name is present while that group is expanded; the value is always "true". The map
	 * stays null until the first adapter is built.
	 */
	private static Map<String, String> mExpandedGroup;

	private static Handler mHandler = null;
	private static ContactList mContactList = null;
	/**
	 * Holds the views of bound rows, keyed by contact ABID (ABID+"ACT_SES" for session rows) or by
	 * G_NAME+group name for headers. A new map is created with each adapter.
	 */
	private static Map<String, ContactViewGroups> mContactViewGroupMap = null;

	/**
	 * Each bind call creates a fresh holder here and then stores it in mContactViewGroupMap.
	 */
	private ContactViewGroups vgs;

	/**
	 * Keeps a row's text views and presence icon, so that a presence or count change can update
	 * the row directly without a rebind.
	 */
	private class ContactViewGroups  
	{
		ContactViewGroups(int tvLen)
		{

			mTextView = new TextView[tvLen];
		}
		ImageView mPresence;
		TextView[] mTextView;
	}

	public static void setErrorMessage(String errMsg)
	{
		mErrMsg = errMsg;
	}

	public static String getErrorMessage()
	{
		return mErrMsg;
	}
	public static void setGroupPos(int pos)
	{
		mGroupPos = pos;
	}

	public static int getGroupPos()
	{
		return mGroupPos;
	}

	public static void setChildPos(int pos)
	{
		mChildPos = pos;
	}
	public static int getChildPos()
	{
		return mChildPos;
	}

	/**
	 * setCollapsedGroup and removeExpandedGroup both remove the name. Both need mExpandedGroup,
	 * which exists only after getMyExpandableListAdaptor has built an adapter.
	 */
	public static void setCollapsedGroup(String groupname)
	{
		mExpandedGroup.remove(groupname);
	}

	public static void setExpandGroup(String groupname)
	{
		mExpandedGroup.put(groupname, "true");
	}

	public static void removeExpandedGroup(String groupname)
	{
		mExpandedGroup.remove(groupname);
	}

	public static boolean isGroupExpaned(String groupname)
	{
		return mExpandedGroup.containsKey(groupname);
	}

	public CLController()
	{

	}

	/**
	 * Builds the groups in order: Active Sessions, then *Invitations* when any contact has state
	 * "RR", then every stored group. It fills mOnlineCountMap and returns a new adapter. It
	 * returns null if the groups are unavailable, if an exception occurs, or if fewer than three
	 * group passes ran.
	 */
	public static ExpandableListAdapter getMyExpandableListAdaptor(Context _context, List<MainAppUI.MYCONTACT> _contactList )
	{

		Dlog.log(TAG, "getExpandableListAdaptor - Populating contacts for contact list");    
		int groupCount = 0;
		ExpandableListAdapter mAdaptor = null;

		try
		{
			mContext = _context;
			List<MainAppUI.MYCONTACT> tmpContactList = _contactList;
			MainAppUI.MYCONTACT contact = null;
			
			// Keys are group names and values are group ids; contacts are matched to a group by
			// comparing contact.GID with the id.
			Map<String, String> m_Groups = getGroups( );
			if ( m_Groups == null )
			{
				Dlog.log(TAG, "m_Groups is null");    
				return null;
			} 

			// Sorting compares upper-cased names, so "work", "Family" and "friends" become
			// "Family", "friends", "work".
			mGroupKeys = m_Groups.keySet().toArray(new String[0]);

			Arrays.sort(mGroupKeys, new Comparator() {

				String _key1 = "";
				String _key2 = "";

				@Override
				public int compare(Object o1, Object o2) {
					_key1 = (String)o1;
					_key2 = (String)o2;	
					
					return _key1.toUpperCase().compareTo(_key2.toUpperCase());
				}
			});

			mOnlineCountMap = new HashMap<String, String>(mGroupKeys.length);

			List<Map<String, String>> parentData = new ArrayList<Map<String, String>>();
            // initially empty
            List<List<Map<String, Object>>> childrenData = new ArrayList<List<Map<String, Object>>>();

			int activeSessionCount = 0;
			// The Active Sessions group is always at position 0, even when it has no rows.
			String curGroupKey = G_NAME_ACT_SESSION;	//(0)Active Sessions
			Map<String, String> curGroupData = new HashMap<String, String>();
			parentData.add(curGroupData);
            curGroupData.put(G_NAME, curGroupKey);
			List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
			if ( AppStatusMgr.mActiveSessionList != null )
			{
				// A copy is walked, because sessions without a contact are removed from the list.
				for (AppStatusMgr.ActiveSession actSes : new ArrayList<AppStatusMgr.ActiveSession>(AppStatusMgr.mActiveSessionList) )
				{
					Dlog.log(TAG, "ActSes.ABID " + actSes.ABID);
					int i;
	                for ( i = 0 ; i < tmpContactList.size() ; i++)
	                {
	                	contact = tmpContactList.get(i);
	                	if ( contact != null )
	                	{
	                		if (  actSes.ABID != null && contact.ABID != null)
	                		{
	                			if ( contact.ABID.compareTo(actSes.ABID) == 0)
	                			{
	                				break;
	                			}
	                		}	
	                	}	
	                }
	                // A non-PSTN session with no matching contact is removed from AppStatusMgr.
	                // PSTN sessions are kept here and turned into rows by the next loop.
	                if ( i == tmpContactList.size())
	                {
	                	boolean pstnContact = actSes.ABID.startsWith("(*PSTN*)_");
	                	Dlog.log(TAG, "Buddy list reached end. actSes ABID not found " + actSes.ABID +", pstnContact:" + pstnContact);
	                	if (!pstnContact )
	                		AppStatusMgr.removeAllActiveSession(actSes.ABID);
	                }
	                else 
	                {
	                	Dlog.log(TAG, "actSes.ABID " + actSes.ABID);
	                	
	                	// 57: chat, 58: call, 60: video call, 62: app sharing
	                	String featureId = actSes.featureId;
	                	String actString = featureId;
		                if ( featureId.compareTo("" + AppConst.A_INSTANT_MESSAGE_ID)==0)
							actString = ACT_SES_IM;
						else if ( featureId.compareTo("" + AppConst.A_CALL_ID)==0)
							actString = ACT_SES_CALL;
						else if ( featureId.compareTo("" + AppConst.A_VIDEO_CALL_ID)==0)
						{
							if ( AppStatusMgr.getMainAppUI().isVideoConference())
								actString = ACT_SES_VIDEO_CONF;
							else
								actString = ACT_SES_VIDEO_CALL;
						}
						else if ( featureId.compareTo("" + AppConst.A_APP_SHARE_ID)==0)
							actString = ACT_SES_APP_SHARE;

	                	Map<String, Object> curChildData = new HashMap<String, Object>();
						// ROW_ID becomes the row's view id. A contact at index 3 gets 10003 here,
						// but 3 as a row in its own group.
						curChildData.put("ROW_ID", i + 10000);
	                	curChildData.put("FIRSTNAME", contact.FName );
	                	// The suffix is attached to the last name, so "Smith" in a call becomes
	                	// "Smith(Call)"; bindChildView later passes this text to the icon lookup.
	                	curChildData.put("LASTNAME", contact.LName + actString);
	                	curChildData.put("REMOTE_ABID", contact.ABID );
	                	curChildData.put("REMOTE_SIPID", contact.SIPID);
	                	curChildData.put("REMOTE_PRESENCE", contact.Presence );
	                	curChildData.put("REMOTE_STATE", contact.State);
	                	curChildData.put("ACTIVITY_ID", actSes.featureId);
	                	children.add(curChildData);
	                }
				}
				// Counted after the removals above, so it includes the PSTN sessions that were
				// kept.
				activeSessionCount = AppStatusMgr.mActiveSessionList.size();
			}
			
				//Adding PSTN call activity
			if ( AppStatusMgr.mActiveSessionList != null )
			{
				AppStatusMgr.ActiveSession actSes;
				for (int ai = 0; ai < AppStatusMgr.mActiveSessionList.size(); ai++ )
				{
					actSes = AppStatusMgr.mActiveSessionList.get(ai); 
					if ( actSes.ABID.startsWith("(*PSTN*)_"))
					{
	                	String firstName, lastName;
						firstName = AppStatusMgr.getMainAppUI().mPstn.remotePstnNumber;
						lastName = "";
						// Unparsable ids become -1 and fall through to the unknown branch, which
						// leaves lastName empty and no REMOTE_PRESENCE.
						int featureId = MyUtils.getInt(actSes.featureId, -1);
						Dlog.logE(TAG, "PstnCallState firstName:"+firstName+", featureId:"+actSes.featureId );
						Map<String, Object> curChildData = new HashMap<String, Object>();
						if ( featureId == AppConst.A_INSTANT_MESSAGE_ID )
						{
							lastName = ACT_SES_PSTN_IM;
		                	firstName = actSes.extraData.getString("(*PSTN*)_");
							// For these rows REMOTE_PRESENCE holds a session label rather than a
							// presence state.
							curChildData.put("REMOTE_PRESENCE", ACT_SES_IM ); 
						}
						else if ( featureId == AppConst.A_CALL_ID)
						{
							lastName = ACT_SES_PSTN_AUDIO_CALL;
							curChildData.put("REMOTE_PRESENCE", ACT_SES_CALL ); 
						}
						else if ( featureId == AppConst.A_VIDEO_CALL_ID)
						{
							lastName = ACT_SES_PSTN_VIDEO_CALL;
							curChildData.put("REMOTE_PRESENCE", ACT_SES_VIDEO_CALL ); 
						}
						else 
						{
							Dlog.logE(TAG, "Unknown featureId for the active session :" + featureId);
						}
	                	
	                	curChildData.put("LASTNAME", lastName );

	                	Dlog.logE(TAG, "PstnCallState firstName:"+firstName+", lastName:" +lastName+", featureId:"+actSes.featureId);
	                	// Every PSTN row gets the same id. With two sessions each PSTN row gets
	                	// 10012, so these rows share one view id.
	                	curChildData.put("ROW_ID", activeSessionCount + 10000 + 10);
	                	curChildData.put("FIRSTNAME", ""+ firstName );
	                	curChildData.put("REMOTE_ABID", "(*PSTN*)_" + firstName);
	                	curChildData.put("REMOTE_SIPID", "");
	                	curChildData.put("REMOTE_STATE", "Active");
	                	curChildData.put("ACTIVITY_ID", actSes.featureId);
	                	curChildData.put("PSTN_CALL", true);
	                	children.add(curChildData);
					}
				}
			}
			// The session group shows "(n)". Its online count is fixed at 0 and its total is n,
			// stored under "Active SessionsO" and "Active SessionsT".
			curGroupData.put("FIRSTNAME", "(" + activeSessionCount +")");
			mOnlineCountMap.put(MyUtils.getString(curGroupData.get(G_NAME) + "O", "Unknown"),"0" );   //0 online
			mOnlineCountMap.put(MyUtils.getString(curGroupData.get(G_NAME) + "T", "Unknown"),activeSessionCount+"" );
    	
            childrenData.add(children);

			mInviteFound = false;

			int matchFound = 0;
			// The loop makes one more pass than there are stored groups: pass 0 handles
			// invitations, and pass i handles mGroupKeys[i-1].
			for(int i = 0 ; i < mGroupKeys.length + 1; i++)    
			{    
				int offlineReasonCount;
				// The count rises before the continue below, so it counts passes rather than
				// groups actually created.
				groupCount++;
				String groupFullName = "";
				curGroupKey = "";

				if ( i == 0 )
				{
					boolean invitationFound = false;
					for ( int j = 0 ; j < tmpContactList.size(); j++)
					{
						contact = tmpContactList.get(j);
						if ( contact.State != null )
						{
							if ( contact.State.compareTo("RR") == 0)
							{
								invitationFound = true;
								break;
							}
						}	
					}
					if ( invitationFound)
					{
						curGroupKey = G_NAME_INVITATIONS;
						Dlog.log(TAG, "Invitation found - Creating *Invitations* group ");
						curGroupData = new HashMap<String, String>();
						parentData.add(curGroupData);
			            curGroupData.put(G_NAME, curGroupKey);
			            mInviteFound = true;
					}
					else
						continue;
				}    
				else
				{
					// curGroupKey holds the group id used for matching, while the header stores
					// the group name.
					curGroupKey = m_Groups.get(mGroupKeys[i-1]);
					curGroupData = new HashMap<String, String>();
					parentData.add(curGroupData);
		            curGroupData.put(G_NAME, mGroupKeys[i-1]);

				}
				
				children = new ArrayList<Map<String, Object>>();
				offlineReasonCount = 0;
				matchFound = 0; 
				// Contacts with state "RR" join only *Invitations*. Any other contact joins when
				// its GID equals the id, and a null GID matches on every pass, *Invitations*
				// included.
				for ( int j = 0 ; j < tmpContactList.size(); j++ )		// build contact array
				{
					contact = tmpContactList.get(j);
					boolean addcurGroup = false;
					if ( contact.State != null )
					{
						if ( contact.State.compareTo("RR") == 0)
						{
							if ( curGroupKey.compareTo(G_NAME_INVITATIONS) == 0)
								addcurGroup = true;
						}
						else 
						{
							if ( contact.GID == null || contact.GID.compareTo(curGroupKey) == 0)
								addcurGroup = true;
						}
					}	
					else if ( contact.GID == null || contact.GID.compareTo(curGroupKey) == 0)
					{
						addcurGroup = true;
					}
						
					if (addcurGroup )
					{
						matchFound++;
						groupFullName = contact.LName; 

						// This overwrites the shared contact's Presence with its State whenever
						// the State is not "Active".
						if ( contact.State != null )
						{
							if ( contact.State.compareTo("Active") != 0)
								contact.Presence = contact.State;

							if ( contact.State.compareTo("Pending") == 0)
							{
								if ( contact.SIPID != null && contact.SIPID.length() > 0)
								{
									// "(Pending)" is added only for pending contacts that have a
									// SIP id.
									groupFullName= groupFullName+" (Pending)";
								}
							}
						}
						
						// A contact without a SIP id is shown as a PSTN contact, and PSTN counts
						// as offline below.
						if ( contact.SIPID == null || contact.SIPID.trim().length()<1)
							contact.Presence = "PSTN";
						
						// These five presences count as offline. When the hide preference is 1,
						// Offline and IAmBlocked rows are skipped but still counted. For example,
						// with 5 members of which 2 are Offline and 1 is Pending, the header reads
						// (2/5) and 3 rows are shown.
						if (contact.Presence.compareTo("Offline") == 0 ||
								contact.Presence.compareTo("Blocked") == 0 ||
								contact.Presence.compareTo("Pending") == 0 ||
								contact.Presence.compareTo("IAmBlocked") == 0 ||
								contact.Presence.compareTo("PSTN") == 0)
						{
							offlineReasonCount++;
							int showOfflineContacts = PrefController.getPreferences(PrefController.Pref.HIDE_OFFLINE_CONTACTS);
							if ( showOfflineContacts == 1 )
							{
								if ( contact.Presence.equals("Offline"))
								{
									continue ;
								}
								else if ( contact.Presence.equals("IAmBlocked"))
								{
									continue ;
								}								
							}	
						}
						
						Map<String, Object> curChildData = new HashMap<String, Object>();
						// The contact's list index becomes its view id.
						curChildData.put("ROW_ID", j);
	                	curChildData.put("FIRSTNAME", contact.FName );
	                	curChildData.put("LASTNAME", groupFullName);
	                	curChildData.put("REMOTE_ABID", contact.ABID );
	                	curChildData.put("REMOTE_SIPID", contact.SIPID);
	                	curChildData.put("REMOTE_PRESENCE", contact.Presence );
	                	curChildData.put("REMOTE_STATE", (contact.State == null)?"": contact.State);
	                	children.add(curChildData);
					}
				}
				// Once *Invitations* exists, every later header of this build stores "(total)".
				// bindGroupView displays getOnlineCountWihtTotal's text instead of this value.
				if (mInviteFound )
					curGroupData.put("FIRSTNAME", "(" + matchFound+")");
				else
					curGroupData.put("FIRSTNAME", "(" + (matchFound - offlineReasonCount)+"/" + matchFound+")");
				mOnlineCountMap.put(MyUtils.getString(curGroupData.get(G_NAME) + "O", "Unknown"), (matchFound - offlineReasonCount) +"" );
				mOnlineCountMap.put(MyUtils.getString(curGroupData.get(G_NAME) + "T", "Unknown"),matchFound+"" );   //total

            childrenData.add(children);
    			}
			// The adapter is an inner class, so an instance is created to host it. The child "to"
			// array has one more id than "from": its last id is the presence icon, which
			// bindChildView handles separately.
			mAdaptor = new CLController().new MySimpleExpandableListAdapter( 
					_context, 
					parentData, 
					R.layout.contact_list_parent,
					new String[]{G_NAME,"FIRSTNAME"}, 
					new int[]{R.id.clpTV_rowText1,R.id.clpTV_rowText2}, 
					childrenData, 
					R.layout.contact_list_child,
					new String[]{"FIRSTNAME","LASTNAME", "REMOTE_PRESENCE"}, 
					new int[]{R.id.clcTV_rowText1,R.id.clcTV_rowText2, R.id.clcTV_rowText3, R.id.clcIV_presenceIcon}    
					);

			// Created only once, so expanded groups stay recorded across rebuilds.
			if ( mExpandedGroup == null)
				mExpandedGroup = new HashMap<String,String>( mAdaptor.getGroupCount()  );
			
			AppStatusMgr.saveContactListGroups(mAdaptor);
			
			Dlog.log(TAG, "exiting... getExpandableListAdaptor contact.size:"+_contactList.size()+", group.size:"+mGroupKeys.length);    
		}
		catch( Exception exp )
		{
			Dlog.log(TAG, "getExpandableListAdaptor() Exp:" + exp);   
			Dlog.error(TAG, exp);
		}	
		
		// groupCount is the number of stored groups plus one when the loop finishes, and smaller
		// if an exception stopped it. With one stored group it is 2, so the adapter is discarded.
		if ( groupCount < 3)
		{
			Dlog.log(TAG, "Must be a crash(must be more then 3 groups): "+groupCount);   
			mAdaptor = null;
		}
        return mAdaptor;
	}

	/**
	 * The context passed to the most recent adapter build; showToastMessage uses it.
	 */
	public static Context getContext()
	{
		return 	mContext;	
	}
 
	//Method used for adding groups
	public static String addGroup(String groupName) throws Exception
	{
		String ret = "";
		if ( groupName == null || groupName.trim().length() < 1 )
			ret = "Please enter group name"; 
		else
		{
			groupName = groupName.trim();
			// The length is measured after trimming, so 33 characters are rejected but 32 are
			// accepted.
			if ( groupName.length() > CHAR_LIMIT_32 )
				ret = "Group name is too long";
			else if ( !isValidGroupName(groupName))
				ret = "Special character is not allowed";
			else if ( isReservedGroupName(groupName) ) 
				ret = "Reserved groupname";
			else if ( isGroupnameExist(groupName))
				ret = "The group name already exists";
			else
			{	
				ret = AppStatusMgr.getMainAppUI().doWsAddGroup(groupName);
			}
		}
		return ret;
	}
	
	/**
	 * org_grp_name must be non-null because it is trimmed without a check. Both names are tested
	 * against the reserved list, and character validity is checked last here.
	 */
	public static String renameGroup(String org_grp_name, String new_grp_name) throws Exception
	{
		String ret = "";
		if ( new_grp_name == null || new_grp_name.trim().length() < 1 )
			ret = "Please enter new group name"; 
		else
		{
			new_grp_name = new_grp_name.trim();
			org_grp_name = org_grp_name.trim();
			if ( new_grp_name.length() > CHAR_LIMIT_32 )
				ret = "Group name is too long";
			else if (isReservedGroupName(org_grp_name))
				ret = "You can't rename reserved group";
			else if (isReservedGroupName(new_grp_name))
				ret = "Reserved groupname";
			else if ( isGroupnameExist(new_grp_name))
				ret = "The group name already exists";
			else if ( !isValidGroupName(new_grp_name))
				ret = "Special character is not allowed";
			else
			{	
				ret = AppStatusMgr.getMainAppUI().doWsRenameGroup(org_grp_name, new_grp_name);
			}
		}		
		return ret;
	}

	/**
	 * Only blank and reserved names are refused locally; everything else goes to doWsDeleteGroup.
	 */
	public static String deleteGroup(String org_grp_name) throws Exception
	{
		String ret = "";
		if ( org_grp_name == null || org_grp_name.trim().length() < 1 )
			ret = "Please select group first"; 
		else
		{
			org_grp_name = org_grp_name.trim();
			if (isReservedGroupName(org_grp_name))
				ret = "You can't delete reserved group";
			else	
				ret = AppStatusMgr.getMainAppUI().doWsDeleteGroup(org_grp_name);
		}	
		return ret;
	}
	
	/**
	 * Accepts one or more letters, digits, underscores or whitespace after trimming; "Team 2_a"
	 * passes and "Team-2" fails. The name must be non-null.
	 */
	protected static boolean isValidGroupName(String groupname)
	{
		boolean ret = false;
		Dlog.log(TAG, "isValidGroup()" +  groupname);

		//alphanumeric
		String regExp = "([a-zA-Z0-9_\\s]+)";
		if ( groupname.trim().matches(regExp))
			ret = true;
		return ret;
	}


	/**
	 * Any name containing '*' is reserved, as is any case-insensitive match of the five defaults;
	 * for example, "friends" is reserved.
	 */
	public static boolean isReservedGroupName(String groupName)
	{
		boolean ret = false;
		
		String [] defaultGroupNames = {"FAMILY", "FRIENDS" , "OTHER",G_NAME_ACT_SESSION.toUpperCase(),G_NAME_INVITATIONS.toUpperCase()};

		if ( groupName.indexOf("*") >=0 )
			ret = true;
		
		else 
		{
			for ( String defaultGroupName : defaultGroupNames )
			{
				if (defaultGroupName.compareToIgnoreCase(groupName) == 0)
				{
					ret = true;
					break;
				}	
			}
		}
		return ret;
	}

	/**
	 * Compares upper-cased names against the keys from getGroups, so "family" matches "Family". It
	 * relies on getGroups returning a map.
	 */
	public static boolean isGroupnameExist(String groupname)
	{
		boolean ret = false;
    	Map<String, String> totalGroups = getGroups( );
    	Iterator<String> it = totalGroups.keySet().iterator();
		String availGroupname;

		while( it.hasNext() )
		{
			availGroupname = it.next();
			availGroupname = availGroupname.toUpperCase();
			if (availGroupname.compareTo(groupname.toUpperCase()) == 0)
			{
				ret = true;
				break;
			}	
		}
		return ret;
	}

	public static void setOldGroupName(String groupName)
	{
		m_oldGroupName = groupName;
	}

	/**
	 * A null or blank name is stored back as "".
	 */
	public static String getOldGroupName()
	{
		if ( m_oldGroupName == null || m_oldGroupName.trim().length() < 1)
			m_oldGroupName = "";
		
		return m_oldGroupName;
	}

	/**
	 * The id is kept as well, so isPreviousView can still recognise the row after its view object
	 * has been recycled.
	 */
	public static void setSelectedView(View view)
	{
		mSelectedView = view;
		if ( view == null)
			mSelectedViewId = -1;
		else
			mSelectedViewId = view.getId();
	}
	
	public static View getSelectedView()
	{
		return mSelectedView;
	}
	
	public static int getSelectedViewId()
	{
		return mSelectedViewId;
	}
	
	/**
	 * A view counts as selected when its id equals the stored id. On a match the new view replaces
	 * the stored one, so getSelectedView follows the recycled view.
	 */
	public static boolean isPreviousView(View view)
	{
		boolean ret = false;
		if ( view != null)
		{
			if ( mSelectedViewId == view.getId())
			{
				ret = true;
			}
			
			if ( ret )
				setSelectedView(view);
		}	
		
		return ret;
	}

	/**
	 * A change from Offline to anything else, when the State is not Blocked, adds one to the
	 * group's online count. A change from non-Offline to Offline or Blocked subtracts one. Then
	 * the contact's icon is redrawn, or the group count if no row holder exists.
	 */
	public static void updatePresenceOnUI(MainAppUI.MYCONTACT contact, String prevPresence)
	{
		try
		{
			if ( mContactViewGroupMap != null )
			{
				// prevPresence, contact.Presence and contact.State must be non-null; otherwise the
				// exception is only logged.
				if (prevPresence.compareTo("Offline") == 0 && contact.Presence.compareTo("Offline") != 0 && contact.State.compareTo("Blocked") != 0 )
				{
					updateOnlineCount(contact.GID, true);
				}
				
				else if (prevPresence.compareTo("Offline") != 0 && (contact.Presence.compareTo("Offline") == 0 || contact.State.compareTo("Blocked") == 0))
				{
					updateOnlineCount(contact.GID, false);
				}

				ContactViewGroups vg = mContactViewGroupMap.get(contact.ABID);
				if ( vg == null )
					updateOnlineCountOnUI(contact.GID);
				else
				{
					updatePresenceImage(vg.mPresence,contact.Presence, false);
				}
			}	
		}
		catch(Exception exp)
		{
			Dlog.log(TAG, "updatePresenceOnUI Exp : " + exp);
			Dlog.error(TAG, exp);
		}
	}

	/**
	 * The group id is mapped back to its name through getGroups. mTextView[1] is the header's
	 * second text view, the one bound to the count.
	 */
	private static void updateOnlineCountOnUI(String groupId)
	{
		Map<String, String> groups = getGroups();
		String groupname = MyUtils.getMapKey(groups, groupId);
		ContactViewGroups vg = mContactViewGroupMap.get(CLController.G_NAME+groupname);
		if ( vg != null )
		{
			String countWithTotal = CLController.getOnlineCountWihtTotal(groupname);
			vg.mTextView[1].setText(countWithTotal);
		}
		else
		{
			Dlog.log(TAG, "ContactViewGroups is null");
		}
	}
	
	/**
	 * A missing count parses as -1, so an increment yields 0 and a decrement is clamped to 0. For
	 * example, "3" decremented becomes "2", and the header is then refreshed.
	 */
	private static void updateOnlineCount(String groupId, boolean makeIncrement)
	{
		try
		{
			Map<String, String> groups = getGroups();
			String groupname = MyUtils.getMapKey(groups, groupId);
			String strOnlineCount = mOnlineCountMap.get(groupname+"O");
			
			int onlineCount = MyUtils.getInt(strOnlineCount, -1);
			
			if ( makeIncrement)
				onlineCount++;
			else
				onlineCount--;
			
			if ( onlineCount < 0)
			{
				Dlog.logE(TAG, "updateOnlineCount onlineCount:"+onlineCount+", Existing mOnlineCountMap:"+mOnlineCountMap.get(groupname+"O"));
				onlineCount = 0;
			}

		mOnlineCountMap.put(groupname + "O", onlineCount +"");
		updateOnlineCountOnUI(groupId);
		}
		catch(Exception exp)
		{
			Dlog.log(TAG, "updateOnlineCount Exp:"+exp);
		}
	}
	
	/**
	 * *Invitations* and Active Sessions show the total only, such as "(4)". Other groups show
	 * "(online/total)", such as "(2/5)". Missing entries give empty text, so the result is "(/)".
	 */
	public static String getOnlineCountWihtTotal(String groupname)
	{
		String ret = MyUtils.getString(mOnlineCountMap.get( groupname + "O" ), "");
		if (groupname.compareTo(G_NAME_INVITATIONS) == 0  || groupname.compareTo(G_NAME_ACT_SESSION) == 0)
			ret = MyUtils.getString(mOnlineCountMap.get( groupname + "T" ), "");
		else 
		{
			String total = MyUtils.getString(mOnlineCountMap.get( groupname + "T" ), "");
			ret += "/" + total;
		}
		ret = "("+ret+")";
		return ret;
	}

	/**
	 * Session icons are chosen by the label suffix. For example, "(PSTN Call)" does not end with
	 * "(Call)", so each label matches only its own branch. Presence icons are chosen by exact
	 * name: Blocked and Pending share one icon, and any unknown value gets the Offline icon.
	 */
	private static void updatePresenceImage(ImageView imgV, String presence, boolean actSes)
	{
		try
		{
			if ( imgV == null || ( presence == null || presence.trim().length() < 1))
				return;
			
			if ( actSes )
			{
				if ( presence.endsWith(ACT_SES_IM)|| presence.endsWith(ACT_SES_PSTN_IM))
					imgV.setBackgroundResource(R.drawable.xchat);
				else if ( presence.endsWith(ACT_SES_CALL) || presence.endsWith(ACT_SES_PSTN_AUDIO_CALL))
					imgV.setBackgroundResource(R.drawable.xcall);
				else if ( presence.endsWith(ACT_SES_VIDEO_CALL) || presence.endsWith(ACT_SES_VIDEO_CONF) || presence.endsWith(ACT_SES_PSTN_VIDEO_CALL) )
					imgV.setBackgroundResource(R.drawable.xvideoCall);
				else if ( presence.endsWith(ACT_SES_APP_SHARE))
					imgV.setBackgroundResource(R.drawable.xappShare);
	        }
			else
			{
				if ( presence.compareTo("Online")==0)
				{
					imgV.setBackgroundResource( AppConst.PRESENCE_ICON_RES[ AppConst.Presence.Online.ordinal()] );
				}
				else if ( presence.compareTo("Busy")==0)
				{
					imgV.setBackgroundResource( AppConst.PRESENCE_ICON_RES[ AppConst.Presence.Busy.ordinal()] );
				}
				else if ( presence.compareTo("Away")==0)
				{
					imgV.setBackgroundResource( AppConst.PRESENCE_ICON_RES[ AppConst.Presence.Away.ordinal()] );
				}
				else if ( presence.compareTo("Blocked")==0 || presence.compareTo("Pending")==0 )
				{
					imgV.setBackgroundResource( AppConst.PRESENCE_ICON_RES[ AppConst.Presence.Blocked.ordinal()] ); 
				}
				else if ( presence.compareTo("RR")==0)
				{
					imgV.setBackgroundResource( AppConst.PRESENCE_ICON_RES[ AppConst.Presence.Invitation.ordinal()] );
				}
				else if ( presence.compareTo("PSTN")==0)
				{
					imgV.setBackgroundResource( AppConst.PRESENCE_ICON_RES[ AppConst.Presence.PSTN.ordinal()] );
				}
				else 
				{		
					imgV.setBackgroundResource( AppConst.PRESENCE_ICON_RES[ AppConst.Presence.Offline.ordinal()] );
				}
			}
		}
		catch (Exception exp)
		{
			Dlog.log(TAG, "updatePresenceImage Exp:"+exp);
			Dlog.error(TAG, exp);
		}
	}
	/**
	 * Replaces the default binding so that each drawn row records its views in
	 * mContactViewGroupMap and the selected row is highlighted.
	 */
	public class MySimpleExpandableListAdapter extends SimpleExpandableListAdapter {

    	private final String TAG = getClass().getSimpleName();
    	
        private List<? extends List<? extends Map<String, ?>>> mChildData;    
        private String[] mChildFrom;    
        private int[] mChildTo;    
           
        private String[] mGroupFrom;    
        private int[] mGroupTo;    
        List<? extends Map<String, ?>> mGroupData;
        public MySimpleExpandableListAdapter(Context context,    
                List<? extends Map<String, ?>> groupData, int expandedGroupLayout,    
                String[] groupFrom, int[] groupTo,  
                List<? extends List<? extends Map<String, ?>>> childData,    
                int childLayout, String[] childFrom, int[] childTo) throws Exception {    
            super(context, groupData,expandedGroupLayout, groupFrom, groupTo,  
                    childData, childLayout, childFrom, childTo);  

            // Sized for every contact plus every group. Creating the map here drops the holders of
            // any earlier adapter.
            int len = AppStatusMgr.getMainAppUI().mContactList.size() + groupData.size();
            mContactViewGroupMap = new HashMap<String, ContactViewGroups>(len);

            mGroupData = groupData;
            mGroupFrom = groupFrom;    
            mGroupTo = groupTo;    
            mChildData = childData;    
            mChildFrom = childFrom;    
            mChildTo = childTo;    
        }    
           
        @Override    
        public View getChildView(int groupPosition, int childPosition,  
                boolean isLastChild, View convertView, ViewGroup parent) {    
            View v;    
            if (convertView == null) {    
                v = newChildView(isLastChild, parent);    
            } else {    
                v = convertView;    
            }    
            this.bindChildView(v, mChildData.get(groupPosition).get(  
                    childPosition), mChildFrom, mChildTo, groupPosition, childPosition);  

            // The background is cleared first because a recycled view may still carry a highlight.
            // Rows in group 0 are not highlighted.
            v.setBackgroundColor(Color.TRANSPARENT);    
            if (CLController.isPreviousView(v) && groupPosition != 0)
            	v.setBackgroundColor(selectedContactColor);
           	
            return v;    
        }    
        /**
         * Since len is to.length-1 and the holder gets len-1 slots, four ids fill two text views
         * (first and last name). The last id is taken as the presence icon.
         */
        private void bindChildView(View view, Map<String, ?> data,    
            String[] from, int[] to, int groupPosition,  int childPosition)  
        {    
            	int id;   
            	int length;
            try
            {
	            length = to.length;
	            int len = length - 1;
	            String contactDisplayName ;     
	            // The row id comes from ROW_ID, or 555 when it is missing.
	            id = MyUtils.getInt(data.get("ROW_ID"), 555);
	            view.setId(id);
	            // When the ABID is missing, the sentinel makes the contact lookup below use the
	            // SIP id instead.
	            String abid = MyUtils.getString(data.get("REMOTE_ABID"), "404NOTFOUND" );
	            vgs = new ContactViewGroups(len-1);
	        	String lastname = "";
	            for (int i=0; i < len - 1; i++)    
	            {    
	        		TextView v = (TextView)view.findViewById(to[i]);    
	                if (  v != null)
	                {
	                	if (  from[i].compareTo("FIRSTNAME")==0)
	                	{	
	                		String firstname = (String)data.get(from[i]);
	                		contactDisplayName = firstname;
	                		v.setText(contactDisplayName);
	                	}
	                	else if (  from[i].compareTo("LASTNAME")==0) 
	                	{
	                		lastname = (String)data.get(from[i]);
	                		v.setText( lastname);    
	                	}
	                }    
	                else   
	                {    
	                    Dlog.log(TAG, "bindChildView Text view is null at "+i);    
	                }    
	                vgs.mTextView[i] = v;
	            }    
	            
	            MainAppUI.MYCONTACT contacts;

	            if ( abid.compareTo("404NOTFOUND")==0 )
	            {
	            	String sipid = MyUtils.getString(data.get("REMOTE_SIPID"), "404NOTFOUND" );
	            	contacts = MainAppUI.getMyContactFromSipid(sipid);
	            }	
	            else
	            {	
	            	contacts = MainAppUI.getMyContactFromAbid(abid);
	            }	
            	String presence;
	
	            // Presence is read from the current contact rather than from the row map; a
	            // contact that cannot be found shows as Offline.
	            if (  contacts == null)    
	            {    
	                Dlog.log(TAG, "bindChildView Unable to update VIEW");    
	                presence = "Offline";
	            }
	            else
	            {
	            	presence = contacts.Presence;
	            }    
	            
	            ImageView imgV = (ImageView)view.findViewById(to[length - 1]); 
	            if (  imgV != null)    
	            {
	            	// In group 0, a row whose ABID has a session gets a session icon. The text
	            	// ends with the last name, such as "Smith(Call)", so the suffix matches. The
	            	// "ACT_SES" key keeps this holder apart from the same contact's row in its own
	            	// group.
	            	String featureId =getActSesFeatureId(abid, true);
	            	if ( groupPosition == 0 && featureId.length() > 0)
	            	{
	            		String cmpStr = featureId+","+lastname;
	            		updatePresenceImage(imgV, cmpStr, true);
	            		abid = abid+"ACT_SES";
	            	}
	            	else
	            	{	
	            		updatePresenceImage(imgV, presence, false);
	            	}	
	            	vgs.mPresence = imgV;
	            }    
	            else
	            {    
	            	Dlog.log(TAG, "bindChildView Image view is null at "+len);                
	            }    
	            mContactViewGroupMap.put(abid, vgs);    
	        }
            catch( Exception exp)
            {
            	Dlog.log(TAG, "bindView Exp : " + exp);    
            	Dlog.error(TAG, exp);
            }
        }    
           
        @Override    
        public View getGroupView(int groupPosition, boolean isExpanded,     
                View convertView, ViewGroup parent) {    
            View v;
            
            if (convertView == null) {    
                v = newGroupView(isExpanded, parent);    
            } else {    
                v = convertView;    
            }    
            this.bindGroupView(v, mGroupData.get(groupPosition), mGroupFrom, mGroupTo,groupPosition, isExpanded );  

            v.setBackgroundColor(Color.TRANSPARENT);    
            if (CLController.isPreviousView(v))
            	v.setBackgroundColor(selectedContactColor);
            
            return v;    
        }    
        /**
         * Header ids are (position+1)*1000, so position 2 gets 3000. The count text comes from
         * mOnlineCountMap, not from the row's FIRSTNAME value.
         */
        private void bindGroupView(View view, Map<String, ?> data, String[] from, int[] to, int groupPosition, boolean isExpanded)   {   
        vgs = new ContactViewGroups(to.length);
        String groupname = (String)data.get(G_NAME);

        view.setId((groupPosition+1)*1000);
        for (int i=0; i < to.length; i++)    
            {    
    	        TextView v = (TextView)view.findViewById(to[i]);  
	            if ( v != null)    
	            {
	            	if (from[i].compareTo(CLController.G_NAME)==0)
	            	{	
	            		Object name = data.get(from[i]);
	            		String value = MyUtils.getString(name, "?");
	            		v.setText(value);    
	            	}	
	            	if (from[i].compareTo("FIRSTNAME")==0)
	            	{
						String countWithTotal = getOnlineCountWihtTotal(groupname);
						
	            		v.setText(countWithTotal);    
	            	}	
	            	vgs.mTextView[i] = v;
	            }    
	            else   
	            {    
	                Dlog.log(TAG, "bindGroupView group textview is null - "+i);    
	            }    
	        }    
       
		    // The arrow icon shows whether the group is expanded or collapsed.
		    ImageView imgV = (ImageView)view.findViewById(R.id.clpIV_groupIcon);  
		    if ( imgV != null )  
		    {  
		    	if ( isExpanded )
		    	{
		    		imgV.setBackgroundResource(R.drawable.xgroup_down );
		    	}
		        else  
		        {	
		        	imgV.setBackgroundResource( R.drawable.xgroup_right );
		        }	
		    }	
		    else  
		    {    
		        Dlog.log(TAG, "bindGroupView Image view is null at group" );    
		    }    
	        mContactViewGroupMap.put(G_NAME+groupname, vgs ); 
        }    
    }   
	
	/**
	 * Returns the featureId of the first session whose ABID equals abid. It returns "" when there
	 * is no match or no session list.
	 */
	public String getActSesFeatureId(String abid, boolean isSipid)
	{
		if ( AppStatusMgr.mActiveSessionList != null )
		{	
			for ( int i = 0; i < AppStatusMgr.mActiveSessionList.size(); i++)
			{
				AppStatusMgr.ActiveSession actSes = AppStatusMgr.mActiveSessionList.get(i);
				if ( actSes.ABID.compareTo(abid) == 0 )
				{
					return actSes.featureId;
				}
			}
		}
		else
			return "";
		return "";
	}
	
	/**
	 * -1 stands for Active Sessions. Any other position indexes mGroupKeys, one lower when
	 * *Invitations* exists; for example, 3 with invitations gives mGroupKeys[2]. An index outside
	 * the array is caught, sets the child position to -1 and returns "".
	 */
	public static String getUpdatedGroupname(int pos)
	{
		String updateGroupName = "";
		if ( pos == -1 )
			updateGroupName = G_NAME_ACT_SESSION;
		else
		{
			try
			{
				Dlog.log(TAG, "getUpdateGroupName mInviteFound:"+mInviteFound);
				int updatedPos = mInviteFound ? pos -1:pos;
				updateGroupName = mGroupKeys[updatedPos];
			}
			catch (Exception exp )
			{
				Dlog.log(TAG, "getUpdateGroupname Exp:"+exp);
				setChildPos(-1);
			}
		}	
		return updateGroupName;
	}
	
	/**
	 * Returns null when MainAppUI cannot be reached, which is logged.
	 */
	public static Map<String, String> getGroups( )
	{
		Map<String, String> m_Groups = null;
		try
		{	
			m_Groups = AppStatusMgr.getMainAppUI().mGroups;
		}
		catch ( Exception exp)
		{
			Dlog.log(TAG, "getGroups Exp:"+exp);
		}

		return m_Groups;
	}

	public static void setSelectedChildData(Map<String, Object> childData)
	{
		mChildDataMap = childData;
	}

	public static Map<String, Object> getSelectChildData()
	{
		return mChildDataMap;
	}

	/**
	 * When the contact list becomes active, AppStatusMgr is first told to mark the other views
	 * inactive.
	 */
	public static void setActiveView(boolean activeView)
	{
		if (activeView)
			AppStatusMgr.setFalseAllView(AppConst.A_CONTACT_LIST_ID);
		
		mActView = activeView;
	}

	public static boolean isActiveView()
	{
		return mActView;
	}

	public static void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	public static Handler getHandler()
	{
		return mHandler;
	}

	public static void setContactList(ContactList contactList)
	{
		mContactList = contactList;
	}
	
	public static ContactList getContactList()
	{
		return mContactList;
	}
	
	/**
	 * Empty or null messages are ignored. The toast is posted through the stored handler, so it
	 * runs on that handler's thread. Without a handler, the message is dropped.
	 */
	public static void showToastMessage(final String msg)
	{
		Dlog.log(TAG, "showToastMessage "+msg);
		try
		{
			if ( msg == null || msg.length() < 1) 
				return;
			Handler handler = getHandler();
        	if ( handler != null )
        	{
        		handler.post( new Runnable() { public void run() {
        			
        			AppUtils.toast(CLController.mContext, msg);
        		}});
        	}	
        }
        catch (Exception exp)
        {
        	Dlog.log(TAG, "showToastMessage Exp:"+exp);
        }

	}
}
