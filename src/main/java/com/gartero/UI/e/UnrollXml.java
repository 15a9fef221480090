/*
 * Turns XML strings into typed message objects, and reads a few single values out of such strings.
 * Each public static method makes its own MyXmlUtils and parses the string into a DOM Document.
 * Most methods then take children of the root element at fixed positions, check their tag names,
 * and convert their text. Integer fields are used directly as ordinals into enum values() arrays.
 * Most methods catch every exception, log it and return a fallback, which is null, an empty string
 * or -1; no state is shared between calls except the TAG constant.
 */
package com.gartero.UI.e;

import com.gartero.dEngine.EngineCommon;
import com.gartero.dEngine.messg.EngineBuddyMessage;
import com.gartero.dEngine.messg.EnginePresenceMessage;
import com.gartero.dEngine.messg.UIAddPartyConfMessage;
import com.gartero.dEngine.messg.UICallMessage;
import com.gartero.dEngine.messg.UIHandoffMessage;
import com.gartero.dEngine.messg.UIHelperMessage;
import com.gartero.dEngine.messg.UIIMMessage;
import com.gartero.dEngine.messg.UIInitMessage;
import com.gartero.dEngine.messg.UIP2PMessage;
import com.gartero.dEngine.messg.UISipBuddyListMessage;
import com.gartero.dEngine.messg.UISipBuddyPresenceMessage;
import com.gartero.dEngine.messg.UISubscribeMessage;
import com.gartero.dEngine.messg.UISynchronizeMessage;
import com.gartero.dUtil.utils.Base64;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.MyXmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The methods assume that a parsed document's root holds its fields as direct children in a fixed
 * order. If the parsed document keeps whitespace text nodes between tags, those nodes take up
 * positions and the name checks fail.
 */
public class UnrollXml {

	/**
	 * Used as the log tag and passed to every MyXmlUtils instance. In replaceAttributeValue1 it is
	 * hidden by a parameter of the same name.
	 */
	private final static String TAG = "UnrollXml";
	
	/**
	 * Returns the integer text of the root's first child when that child is named type. It returns
	 * -1 when the document or root is missing, or when the first child has another name. A root
	 * with no children makes item(0) return null, and the resulting NullPointerException is
	 * caught, so the result is also -1. For example, <m><type>5</type></m> yields 5.
	 */
	public static int getMsgType(String xmlStr) {
		int ret = -1;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return ret;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return ret;

			NodeList nodeList = root.getChildNodes();				
	
			// Only position 0 is read here, while the typed parsers below start their fields at
			// position 1. The type element is therefore expected first, followed by the payload.
			Node type = nodeList.item(0);
			String strType = type.getNodeName();
			if(strType.compareTo("type") == 0) 
				ret = xmlUtils.getFirstChildValueAsInt("getMsgType->"+strType, type);
			
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getMsgType Exp:"+e);
		}
		
		return ret;
	}
	
	/**
	 * Needs a command element at root position 1. Its integer picks the P2P command constant, and
	 * the whole input string goes to the constructor with it. A missing element returns null; an
	 * out-of-range number throws inside the try and also returns null.
	 */
	public static UIP2PMessage getUIP2PMessage(String xmlStr) {
		UIP2PMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return ret;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return ret;

			NodeList nodeList = root.getChildNodes();
	
			Node nodeCmd = nodeList.item(1);
			String strCmd = nodeCmd.getNodeName();
			if(strCmd.compareTo("command") != 0) {
				return ret;
			}
			
			int cmd = xmlUtils.getFirstChildValueAsInt(strCmd, nodeCmd);
			// The number is an ordinal: for example, 2 selects the third constant of
			// ENGINE_P2P_COMMAND. A negative number or one at least values().length raises
			// ArrayIndexOutOfBoundsException, so the method returns null.
			ret = new UIP2PMessage(xmlStr, UIP2PMessage.ENGINE_P2P_COMMAND.values()[cmd]);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getUIP2PMessage Exp:"+e);
		}
		
		return ret;
	}

	/**
	 * Expects code, regcode, U and P at root positions 1 to 4. All four names are checked before
	 * any value is read, so a single wrong tag returns null without parsing anything.
	 */
	public static UIInitMessage getUIInitMessage(String xmlStr) {
		UIInitMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null)
				return null;
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			// init message has
			// <code>2</code>
			// <regcode>200</regcode>
			// <U>test1</U>
			// <P>test1</P>
			
			String nodeName;
			
			NodeList nodeList = root.getChildNodes();
			
			Node nodeCode = nodeList.item(1);
			nodeName = nodeCode.getNodeName();
			if(nodeName.compareTo("code") != 0)
				return null;
				
			Node nodeRegcode = nodeList.item(2);
			String strRegcode = nodeRegcode.getNodeName();
			if(strRegcode.compareTo("regcode") != 0)
				return null;
				
			Node nodeU = nodeList.item(3);
			if(nodeU.getNodeName().compareTo("U") != 0)
				return null;

			Node nodeP = nodeList.item(4);
			if(nodeP.getNodeName().compareTo("P") != 0)
				return null;
				
			int code, regcode;
			
			// code later indexes ENGINE_INIT_CODE.values(), while regcode is passed on as a plain
			// int with no range check.
			code = xmlUtils.getFirstChildValueAsInt(nodeName, nodeCode);
			regcode = xmlUtils.getFirstChildValueAsInt(strRegcode, nodeRegcode);
			
			// user and password are sent base64 encoded
			String user;
			String decodedUser;
			user = xmlUtils.getFirstChildValue(nodeU);
			// The U and P values are Base64-decoded, and only the decoded strings reach the
			// message. If decoding throws, the exception is caught and null is returned.
			decodedUser = Base64.base64_decode(user);

			String passwd;
			passwd = xmlUtils.getFirstChildValue(nodeP);
			passwd = Base64.base64_decode(passwd);
                       
			ret = new UIInitMessage(UIInitMessage.ENGINE_INIT_CODE.values()[code], regcode,  decodedUser,passwd);
			
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getUIInitMessage Exp:"+e);
		}
		
		return ret;
	}

	/**
	 * Expects buddy at position 1 and op at position 2. The op position is checked first, but both
	 * must match before anything is built. op is an ordinal into BUDDY_OP.
	 */
	public static EngineBuddyMessage getEngineBuddyMessage(String xmlStr) {
		EngineBuddyMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			// engine buddy invite message has
			// <buddy>buddy address</buddy>
			// <op>0</op>
			
			NodeList nodeList = root.getChildNodes();
			
			Node nodeOp = nodeList.item(2);
			String strOp = nodeOp.getNodeName();
			if(strOp.compareTo("op") != 0) {
				return null;
			}
			
			Node nodeBuddy = nodeList.item(1);
			if(nodeBuddy.getNodeName().compareTo("buddy") != 0) {
				return null;
			}
			
			int op;
			
			op = xmlUtils.getFirstChildValueAsInt(strOp, nodeOp);
			
			String buddy;
			buddy = xmlUtils.getFirstChildValue(nodeBuddy);
			
			ret = new EngineBuddyMessage(EngineBuddyMessage.BUDDY_OP.values()[op], buddy);
			
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getEngineBuddyMessage Exp:"+e);
		}
		
		return ret;
	}

	public static UISipBuddyListMessage getUISipBuddyListMessage(String xmlStr) {
		UISipBuddyListMessage ret = null;
		
		// The whole input string, including all buddy data, is written to the log before parsing.
		Dlog.log(TAG,"getUISipBuddyListMessage xmlStr:"+xmlStr);
		try {
			
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			// ui sip buddy list message has
			// <group>some group</group>
			// <buddies>	
			//  <buddy>
			//  <id>buddy address</id>
			//  <name>buddy name</name>
			//  <presence>online</presence>
			//  </buddy>
			// </buddies>
			
			NodeList nodeList = root.getChildNodes();
			
			// group must sit at position 1 and buddies at position 2. The group text is taken as
			// is.
			Node nodeGroup = nodeList.item(1);
			if(nodeGroup.getNodeName().compareTo("group") != 0)
				return null;
				
			Node nodeBuddies = nodeList.item(2);
			String strBuddies = nodeBuddies.getNodeName();
			if(strBuddies.compareTo("buddies") != 0)
				return null;
				
			String group;
			group = xmlUtils.getFirstChildValue(nodeGroup);
			
			ArrayList <UISipBuddyListMessage.SipBuddyInfo> buddyList = new ArrayList<UISipBuddyListMessage.SipBuddyInfo>();
			
			// Only the first child of buddies is visited. Its own children are read as flat
			// triples of id, name and presence, so any later sibling under buddies is never looked
			// at.
			Node nodeBuddy = nodeBuddies.getChildNodes().item(0);
			
			NodeList nodeBuddyList = nodeBuddy.getChildNodes();
			
			int length = nodeBuddyList.getLength();
			int i;
			// The index moves in steps of three, and continue also jumps a whole triple. A triple
			// whose names are out of order is dropped as a unit rather than resynchronised. If id
			// is the last child, item(i+1) is null and the NullPointerException makes the whole
			// method return null.
			for (i=0; i < length; i+= 3) {
				Node nodeId = nodeBuddyList.item(i);
				if(nodeId.getNodeName().compareTo("id") != 0)
					continue;

				Node nodeName = nodeBuddyList.item(i+1);
				if(nodeName.getNodeName().compareTo("name") != 0)
					continue;
					
				Node nodePresence = nodeBuddyList.item(i+2);
				if(nodePresence.getNodeName().compareTo("presence") != 0)
					continue;

				String id;
				String name;
				String presence;
				
				id = xmlUtils.getFirstChildValue(nodeId);
				name = xmlUtils.getFirstChildValue(nodeName);
				presence = xmlUtils.getFirstChildValue(nodePresence);
				buddyList.add(new UISipBuddyListMessage.SipBuddyInfo(id,name,presence));
			}
			if(strBuddies.compareTo("buddies") != 0)
				return null;

			ret = new UISipBuddyListMessage(group, buddyList);
			
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getEngineBuddyMessage Exp:"+e);
		}
		
		return ret;
	}
	
	/**
	 * Expects from, aid and auth at positions 1 to 3. Note that the constructor takes the values
	 * in the order from, authorize, aid, which differs from the order in which they are read.
	 */
	public static UISubscribeMessage getUISubscribeMessage(String xmlStr) {
		UISubscribeMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			// ui Subscribe has
			// <from>sip address</from>
			// <aid>some value</aid>
			// <auth>somevalue</auth>
			
			NodeList nodeList = root.getChildNodes();
			
			Node nodeFrom = nodeList.item(1);
			if(nodeFrom.getNodeName().compareTo("from") != 0)
				return null;
				
			Node nodeAID = nodeList.item(2);
			if(nodeAID.getNodeName().compareTo("aid") != 0)
				return null;
				
			Node nodeAuth = nodeList.item(3);
			if(nodeAuth.getNodeName().compareTo("auth") != 0)
				return null;
				
			String from;
			from = xmlUtils.getFirstChildValue(nodeFrom);
			
			String aid;
			aid = xmlUtils.getFirstChildValue(nodeAID);
			
			String auth;
			boolean authorize=false;
			auth = xmlUtils.getFirstChildValue(nodeAuth);
			
			// Only the text 0 denies. The text true (in any case) or any other text grants, so
			// FALSE or no yields true.
			if(auth.compareToIgnoreCase("true") == 0)
				authorize = true;
			else if (auth.compareToIgnoreCase("0") == 0)
				authorize = false;
			else
				authorize = true;
			
			ret = new UISubscribeMessage(from, authorize, aid);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getUISubscribeMessage Exp:"+e);
		}
		
		return ret;
	}

	/**
	 * Expects mode at position 1 and callid at position 2. mode is an ordinal into HELPER_MODE,
	 * and a value out of range returns null through the catch.
	 */
	public static UIHelperMessage getUIHelperMessage(String xmlStr) {
		UIHelperMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			// helper message has
			// <mode>...</mode>
			// <callid>...</callid>
			
			NodeList nodeList = root.getChildNodes();
			
			Node nodeMode = nodeList.item(1);
			String strMode = nodeMode.getNodeName();
			if(strMode.compareTo("mode") != 0)
				return null;
				
			Node nodeCallid = nodeList.item(2);
			if(nodeCallid.getNodeName().compareTo("callid") != 0)
				return null;
				
			int mode;
			
			mode = xmlUtils.getFirstChildValueAsInt(strMode, nodeMode);
			
			String callid;
			callid = xmlUtils.getFirstChildValue(nodeCallid);
			
			ret = new UIHelperMessage(callid, UIHelperMessage.HELPER_MODE.values()[mode]);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getUIHelperMessage Exp:"+e);
		}
		
		return ret;
	}
	
	/**
	 * Expects from and presence at positions 1 and 2. Both are passed on as raw strings, with no
	 * conversion or validation.
	 */
	public static EnginePresenceMessage getEnginePresenceMessage(String xmlStr) {
		EnginePresenceMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			// engine presence message has
			// <from>buddy address</from>
			// <presence>available</presence>
			
			NodeList nodeList = root.getChildNodes();
			
			Node nodeFrom = nodeList.item(1);
			if(nodeFrom.getNodeName().compareTo("from") != 0)
				return null;
				
			Node nodePresence = nodeList.item(2);
			if(nodePresence.getNodeName().compareTo("presence") != 0)
				return null;
				
			String from;
			from = xmlUtils.getFirstChildValue(nodeFrom);
			
			String presence;
			presence = xmlUtils.getFirstChildValue(nodePresence);
			
			ret = new EnginePresenceMessage(from, presence);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getEnginePresenceMessage Exp:"+e);
		}
		
		return ret;
	}
	
	/**
	 * Expects group, buddy and presence at positions 1 to 3, all passed through as strings.
	 */
	public static UISipBuddyPresenceMessage getUISipBuddyPresenceMessage(String xmlStr) {
		UISipBuddyPresenceMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			// ui sip buddy presence message has
			// <group>UserName</group>
			// <buddy>buddy address</buddy>
			// <presence>online</presence>
			
			NodeList nodeList = root.getChildNodes();
			
			Node nodeGroup = nodeList.item(1);
			if(nodeGroup.getNodeName().compareTo("group") != 0)
				return null;
				
			Node nodeBuddy = nodeList.item(2);
			if(nodeBuddy.getNodeName().compareTo("buddy") != 0)
				return null;
				
			Node nodePresence = nodeList.item(3);
			if(nodePresence.getNodeName().compareTo("presence") != 0)
				return null;
				
			String group;
			group = xmlUtils.getFirstChildValue(nodeGroup);
			
			String buddy;
			buddy = xmlUtils.getFirstChildValue(nodeBuddy);
			
			String presence;
			presence = xmlUtils.getFirstChildValue(nodePresence);
			
			ret = new UISipBuddyPresenceMessage(group, buddy, presence);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getEnginePresenceMessage Exp:"+e);
		}
		
		return ret;
	}
	
	/**
	 * Expects code, from and msg at positions 1 to 3. A wrong tag is logged by name before
	 * returning null. code is an ordinal into IM_MESSAGE_CODE.
	 */
	public static UIIMMessage getUIIMMessage(String xmlStr) {
		UIIMMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			// im message has
			// <code>2</code>
			// <from>sender address</from>
			// <msg>my iphone message</msg>
			
			NodeList nodeList = root.getChildNodes();
			
			Node nodeCode = nodeList.item(1);
			String strCode = nodeCode.getNodeName();
			if(strCode.compareTo("code") != 0) {
				Dlog.log(TAG, "getUIIMMessage - code TAG not found.");
				return null;
			}
			
			Node nodeFrom = nodeList.item(2);
			if(nodeFrom.getNodeName().compareTo("from") != 0) {
				Dlog.log(TAG, "getUIIMMessage - from TAG not found.");
				return null;
			}
			
			Node nodeMsg = nodeList.item(3);
			if(nodeMsg.getNodeName().compareTo("msg") != 0) {
				Dlog.log(TAG, "getUIIMMessage - msg TAG not found.");
				return null;
			}
			
			int code;
			code = xmlUtils.getFirstChildValueAsInt(strCode, nodeCode);
			
			String from;
			from = xmlUtils.getFirstChildValue(nodeFrom);
			
			String msg;
			msg = xmlUtils.getFirstChildValue(nodeMsg);
			
			// The fourth constructor argument is always false for messages parsed here.
			ret = new UIIMMessage(UIIMMessage.IM_MESSAGE_CODE.values()[code], from, msg, false);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getUIIMMessage Exp:"+e);
		}
		
		return ret;
	}
	
	/**
	 * Unlike the other parsers, this one matches the root's children by name, so their order is
	 * free. Position 0 is still skipped. Unknown tags are ignored. A repeated tag overwrites the
	 * value of an earlier one, except that voiceenabled and audioConf never go back to false once
	 * set.
	 */
	public static UICallMessage getUICallMessage(String xmlStr) {
		Dlog.logE(TAG, "getUICallMessage : "+xmlStr);
		UICallMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			NodeList nodeList = root.getChildNodes();
			
			String callid="", from="";
			// The -2 defaults are not valid ordinals. A message without code or service therefore
			// throws at the values() lookup and returns null. sessionType defaults to -1, so the
			// conference branch fails the same way when confsession is missing. shareMode defaults
			// to 0.
			int code=-2, service=-2, shareMode=0, sessionType=-1;
			boolean voiceEnabled=false;
			boolean audioConf = false;
			String[] confParties = null;
			
			for(int i = 1; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				
				String nodeName;
				nodeName = node.getNodeName();
				if(nodeName.equals("callid"))
					callid = xmlUtils.getFirstChildValue(node);
				else if(nodeName.equals("from"))
					from = xmlUtils.getFirstChildValue(node);
				else if(nodeName.equals("code"))
					code = xmlUtils.getFirstChildValueAsInt(nodeName, node);
				else if(nodeName.equals("service"))
					service = xmlUtils.getFirstChildValueAsInt(nodeName, node);
				else if(nodeName.equals("sharemode"))
					shareMode = xmlUtils.getFirstChildValueAsInt(nodeName, node);
				else if(nodeName.equals("voiceenabled")) {
					String strAudio = xmlUtils.getFirstChildValue(node);
					// The check is true when the text equals true or differs from 0. For example,
					// false or off sets voiceEnabled, and only a literal 0 leaves it unchanged. A
					// missing tag keeps the default of false.
					if(strAudio.compareToIgnoreCase("true") == 0 || strAudio.compareToIgnoreCase("0") != 0)
						voiceEnabled = true;
				}
				else if(nodeName.equals("confparties")) {
					Dlog.log(TAG, "confparties");
					// getElementsByTagName searches the whole tree below root, not only this
					// confparties node. A party element anywhere in the message is therefore
					// collected. A second confparties tag rebuilds the array from the same list.
					NodeList ls = root.getElementsByTagName("party");
					
					if (null != ls) {
						Dlog.log(TAG, "getUICallMessage ls.getLength() " + ls.getLength());

						confParties = new String[ls.getLength()];
						for (int j = 0; j < ls.getLength(); j++) {
							Dlog.log(TAG, "getUICallMessage party " + j + ") " + ls.item(j).getNodeName() + " == "+ xmlUtils.getFirstChildValue(ls.item(j)));
							// Party values keep document order. Index j of confParties is the j-th
							// party element found.
							confParties[j] = xmlUtils.getFirstChildValue(ls.item(j));
						}
					}
				}
				else if(nodeName.equals("confsession"))
					sessionType = xmlUtils.getFirstChildValueAsInt(nodeName, node);
				else if (nodeName.equals("audioConf")) {
					String strAudio = xmlUtils.getFirstChildValue(node);
					if(strAudio.compareToIgnoreCase("true") == 0 || strAudio.compareToIgnoreCase("0") != 0)
						audioConf = true;
				}
			}
			// create message
			switch(UICallMessage.CALL_STATUS_CODE.values()[code]) {
			case CALL_CONF_ACTIVE :
			case CALL_CONF_ENDED :
			case CALL_CONF_TERMINATED: 
			case CALL_VIDEOCONF_REQUEST: 
				ret = new UICallMessage(callid, UICallMessage.CALL_STATUS_CODE.values()[code], from, 
						EngineCommon.COLLABORATION_SERVICE.values()[service], null, shareMode, voiceEnabled, confParties, 
						EngineCommon.CONFERENCE_SESSION_TYPE.values()[sessionType]); 
				break;
			default:
				ret = new UICallMessage(callid, UICallMessage.CALL_STATUS_CODE.values()[code], from, 
					EngineCommon.COLLABORATION_SERVICE.values()[service], null, shareMode, voiceEnabled, audioConf);
				break;
			}
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getUICallMessage Exp:"+e);
			// Besides the one-line message, the exception object itself is handed to Dlog.error.
			Dlog.error(TAG, e);
		}
		
		return ret;
	}

	/**
	 * Expects from, key and code at positions 1 to 3. Whichever constructor is chosen, all three
	 * tags must be present.
	 */
	public static UIAddPartyConfMessage getUIAddPartyConfMessage(String xmlStr) {
		Dlog.logE(TAG, "getUIAddPartyConfMessage "+xmlStr);
		UIAddPartyConfMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			NodeList nodeList = root.getChildNodes();
			
			
			Node nodeFrom = nodeList.item(1);
			if(nodeFrom.getNodeName().compareTo("from") != 0) {
				Dlog.log(TAG, "getUIAddPartyConfMessage - from TAG not found.");
				return null;
			}
			
			Node nodeKey = nodeList.item(2);
			if(nodeKey.getNodeName().compareTo("key") != 0) {
				Dlog.log(TAG, "getUIAddPartyConfMessage - key TAG not found.");
				return null;
			}
			
			Node nodeCode = nodeList.item(3);
			String strCode = nodeCode.getNodeName();
			if(strCode.compareTo("code") != 0) {
				Dlog.log(TAG, "getUIAddPartyConfMessage - code TAG not found.");
				return null;
			}
			
			
			String from;
			from = xmlUtils.getFirstChildValue(nodeFrom);
			
			String key;
			key = xmlUtils.getFirstChildValue(nodeKey);
			
			int code;
			code = xmlUtils.getFirstChildValueAsInt(strCode, nodeCode);
			
			// A code of -1 builds the key form of the message. Any other value, for example 3,
			// builds (from, 3), and the key text is read but not used.
			if (code == -1)
				ret = new UIAddPartyConfMessage(from, key);
			else 
				ret = new UIAddPartyConfMessage(from, code);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getUIAddPartyConfMessage Exp:"+e);
			Dlog.error(TAG, e);
		}
		
		return ret;
	}
	
	/**
	 * Expects typeInfo, from, action and data at positions 1 to 4. They are read into strings and
	 * passed in the order from, action, typeInfo, data.
	 */
	public static UISynchronizeMessage getUISynchronizeMessage(String xmlStr) {
		Dlog.logE(TAG, "getUISynchronizeMessage "+xmlStr);
		UISynchronizeMessage ret = null;
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			NodeList nodeList = root.getChildNodes();
			
			Node nodeTypeInfo = nodeList.item(1);
			if(nodeTypeInfo.getNodeName().compareTo("typeInfo") != 0) {
				Dlog.log(TAG, "getUISynchronizeMessage - typeInfo TAG not found.");
				return null;
			}
			
			Node nodeFrom = nodeList.item(2);
			if(nodeFrom.getNodeName().compareTo("from") != 0) {
				Dlog.log(TAG, "getUISynchronizeMessage - from TAG not found.");
				return null;
			}
			
			Node nodeAction = nodeList.item(3);
			if(nodeAction.getNodeName().compareTo("action") != 0) {
				Dlog.log(TAG, "getUISynchronizeMessage - action TAG not found.");
				return null;
			}
			
			Node nodeData = nodeList.item(4);
			if(nodeData.getNodeName().compareTo("data") != 0) {
				Dlog.log(TAG, "getUISynchronizeMessage - data TAG not found.");
				return null;
			}
			
			String from;
			from = xmlUtils.getFirstChildValue(nodeFrom);
			
			String action;
			action = xmlUtils.getFirstChildValue(nodeAction);
			
			String data;
			data = xmlUtils.getFirstChildValue(nodeData);
			
			String typeInfo;
			typeInfo = xmlUtils.getFirstChildValue(nodeTypeInfo);
			
			ret = new UISynchronizeMessage(from, action, typeInfo, data);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getUISynchronizeMessage Exp:"+e);
			Dlog.error(TAG, e);
		}
		
		return ret;
	}

    /**
     * Expects mode, callid, sipid, sharemode and voice at positions 1 to 5. Each wrong tag is
     * logged separately. mode becomes a HANDOFF_TYPE ordinal, and shareMode stays a plain int.
     */
    public static UIHandoffMessage getUIHandoffMessage(String xmlStr) {
        Dlog.logE(TAG, "getUIHandoffMessage " + xmlStr);
        UIHandoffMessage ret = null;

        try {
            MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
            Document doc = xmlUtils.getDocument(xmlStr);
            if (doc == null) {
                return null;
            }

            Element root = doc.getDocumentElement();
            if (root == null) {
                return null;
            }

            // <mode>...</mode><callid>number</callid><sipid>...</sipid>
            // <sharemode>...</sharemode><voice>...</voice>

            NodeList nodeList = root.getChildNodes();

            Node nodeMode = nodeList.item(1);
            String strMode = nodeMode.getNodeName();
            if (strMode.compareTo("mode") != 0) {
                Dlog.log(TAG, "UIHandoffMessage - mode TAG not found.");
                return null;
            }

            Node nodeCallId = nodeList.item(2);
            if (nodeCallId.getNodeName().compareTo("callid") != 0) {
                Dlog.log(TAG, "UIHandoffMessage - callid TAG not found.");
                return null;
            }

            Node nodeSipId = nodeList.item(3);
            if (nodeSipId.getNodeName().compareTo("sipid") != 0) {
                Dlog.log(TAG, "UIHandoffMessage - sipid TAG not found.");
                return null;
            }

            Node nodeShareMode = nodeList.item(4);
            String strShareMode = nodeShareMode.getNodeName();
            if (strShareMode.compareTo("sharemode") != 0) {
                Dlog.log(TAG, "UIHandoffMessage - sharemode TAG not found.");
                return null;
            }

            Node nodeVoice = nodeList.item(5);
            if (nodeVoice.getNodeName().compareTo("voice") != 0) {
                Dlog.log(TAG, "UIHandoffMessage - voice TAG not found.");
                return null;
            }

            int mode;
            mode = xmlUtils.getFirstChildValueAsInt(strMode, nodeMode);

            String callid;
            callid = xmlUtils.getFirstChildValue(nodeCallId);

            String sipId;
            sipId = xmlUtils.getFirstChildValue(nodeSipId);

            int shareMode;
            shareMode = xmlUtils.getFirstChildValueAsInt(strShareMode, nodeShareMode);

            String voiceStr;
            voiceStr = xmlUtils.getFirstChildValue(nodeVoice);
            boolean voice = false;
            // The same rule as for auth applies: only the text 0 gives false, and any other value,
            // such as no, gives true.
            if (voiceStr.compareToIgnoreCase("true") == 0)
		voice = true;
            else if (voiceStr.compareToIgnoreCase("0") == 0)
		voice = false;
            else
		voice = true;
            ret = new UIHandoffMessage(UIHandoffMessage.HANDOFF_TYPE.values()[mode], callid, sipId,
			shareMode, voice);
        }

        catch (Exception e) {
            Dlog.log(TAG, "getUIHandoffMessage Exp:" + e);
            Dlog.error(TAG, e);
        }

        return ret;
    }
 	
	/**
	 * Wraps the input in a root element, so a fragment with several top-level elements still
	 * parses as one document. The TAG parameter serves as the element id to look up, the log tag
	 * and the MyXmlUtils tag. It returns an empty string when parsing, the lookup or anything
	 * later fails.
	 */
	public static String replaceAttributeValue1(String xmlStr, String TAG, String attribute, String attributeNewValue) {
		String ret = "";
		
		try {
			String rootTAG = "root";

			xmlStr = "<" + rootTAG + ">" + xmlStr + "</" + rootTAG + ">";
			
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				Dlog.log(TAG, "doc = null");
				return ret;
			}
			
			Element element = doc.getElementById(TAG);
			if(element == null) {
				Dlog.log(TAG, "element = null");
				return ret;
			}

			// The new attribute value changes only the parsed in-memory document. The string
			// returned below is not produced by serialising that document.
			element.setAttribute(attribute, attributeNewValue);
			
			// The returned string comes from getFirstChildValue on the first node inside the added
			// wrapper. A null from it is turned into an empty string.
			Node node = doc.getDocumentElement().getFirstChild();
			Dlog.log(TAG, "replaceAttributeValue : nodeName - "+node.getNodeName());
			
			ret = xmlUtils.getFirstChildValue(node);
			
			Dlog.log(TAG, "replaceAttributeValue : nodeValue - "+ret);
			if(ret == null) {
				Dlog.log(TAG, "ret = null");
				ret = "";
			}
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "replaceAttributeValue1 Exp:"+e);
		}
		
		return ret;
	}
	
	/**
	 * Reads the named attribute from the root element. It falls back to an empty string when
	 * parsing fails or the root is missing.
	 */
	public static String getAttributeValue(String xmlStr, String attribute) {
		String ret = "";
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return ret;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return ret;
				
			// DOM getAttribute yields an empty string for an attribute that is absent. The null
			// check below covers implementations that return null instead.
			ret = root.getAttribute(attribute);
			
			if(ret == null)
				ret = "";
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getAttributeValue Exp:"+e);
		}
		
		return ret;
	}
	
	/**
	 * Returns the errMsg text from root position 1, or an empty string when that child has another
	 * name. It returns null when the document or root is missing. An exception leaves the result
	 * as an empty string.
	 */
	public static String getOnSuccessErrMsg(String xmlStr) {
		String ret = "";
		
		try {
			MyXmlUtils xmlUtils = new MyXmlUtils(TAG);
			Document doc = xmlUtils.getDocument(xmlStr);
			if(doc == null) {
				return null;
			}
			
			Element root = doc.getDocumentElement();
			if(root == null)
				return null;
				
			NodeList nodeList = root.getChildNodes();
			
			Node nodeErrMsg = nodeList.item(1);
			if(nodeErrMsg.getNodeName().compareTo("errMsg") == 0)
				ret = xmlUtils.getFirstChildValue(nodeErrMsg);
		}
		
		catch(Exception e) {
			Dlog.log(TAG, "getOnSuccessErrMsg Exp:"+e);
		}
		
		return ret;
	}
}
