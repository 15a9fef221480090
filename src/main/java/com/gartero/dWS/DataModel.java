/*
 * Turns XML responses from a web service into plain data holders: the signed-in user's profile and
 * session settings (LOGIN_PARAMS), SIP server settings (AUTHPARAMS), the contact list (CONTACT),
 * optional PSTN account settings and buddy states. Every parser first builds a DOM through
 * getDocument, which returns null when the text does not parse. It then walks child elements and
 * copies text by tag name through getFirstChildValue, converting numeric tags with getNumber.
 * parse and parseUpdate rebuild mContactsList before reading login data, because the Table9
 * section marks entries of that list as blocked. parseAddContact, parseAuthContact,
 * parseDBUContact and parseARInfo return a new CONTACT or null and do not touch the shared fields.
 */
package com.gartero.dWS;

import com.gartero.dEngine.MasConfig;
import com.gartero.dUtil.utils.Dlog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds parsed state in public fields that callers read directly after calling parse or
 * parseUpdate.
 */
public class DataModel {

	/**
	 * SIP server settings filled by getContactList from the children of a Table4 element. This
	 * object is created once, so a later response without Table4 keeps the earlier values, and
	 * fields stay null until such an element is seen.
	 */
	public class AUTHPARAMS {
		public String Domain;
		public String ProxyAddress;
		public String ProxyPort;
		public String OutBoundAddress;
		public String ExpirationHeader;
	};

	
	/**
	 * Profile and session data for the signed-in user. loginXMLParser fills the profile, relay and
	 * RTSP fields, and updateXMLParser fills the Prev_ fields and SID. The same object lives as
	 * long as the DataModel, so values from earlier responses persist unless a later response
	 * carries the same tag.
	 */
	public class LOGIN_PARAMS {
		public String Login;
		public String Pwd;

		public String AID;
		public String SID;
		public int Port;
		public String IP;
		public String NatIP;
		public MasConfig.NatType NatType;
		public int NatPort;

		/**
		 * Previous-session values, written only by updateXMLParser from a PREV_SESSION element.
		 */
		public String Prev_AID;
		public String Prev_SID;
		public int Prev_Port;
		public String Prev_IP;
		public String Prev_NatIP;
		public int Prev_NatType;
		public int Prev_NatPort;
		public boolean Prev_Session_Valid;

		public String Version;
		public String Stun;
		public String Reflector;
		public String TunnelIP;
		public int TunnelPort;
		public String FName;
		public String LName;
		public String HPhone;
		public String WPhone;
		public String MPhone;
		public String OPhone;
		public String Fax;
		public String Email;

		/**
		 * Maps group name to group id. Entries accumulate across parse calls, a repeated name
		 * overwrites its id, and only clear() empties the map.
		 */
		public Map<String, String> Groups;

		public String RtspIp;
		public int RtspPort;
		
		/**
		 * The map is created here so the GP branches can put into it without a null check.
		 */
		public LOGIN_PARAMS() {
			Groups = new HashMap<String, String>();
		}
	};

	/**
	 * Resolves to the simple class name, DataModel, and is used as the tag for every log message
	 * in this class.
	 */
	private final String TAG = this.getClass().getSimpleName();

	public LOGIN_PARAMS mLoginParams;
	public AUTHPARAMS mAuthParams;
	/**
	 * parse and parseUpdate replace this with a new list, so a reference a caller kept from before
	 * either call no longer reflects the current contacts.
	 */
	public List<CONTACT> mContactsList;
	/**
	 * Null until parse meets a PSTN element.
	 */
	public PSTN mPstn;

	public DataModel() {
		Dlog.log(TAG, "DataModel()");
		mAuthParams = new AUTHPARAMS();
		mLoginParams = new LOGIN_PARAMS();
		mContactsList = new LinkedList<CONTACT>();
	}

	/**
	 * Empties the contact list and the group map but keeps every other login, auth and PSTN field.
	 */
	public final void clear() {
		Dlog.log(TAG, "clear()");
		mContactsList.clear();
		mLoginParams.Groups.clear();
	}

	public final void parse(String xml) {
		Dlog.log(TAG, "parse()");

		// Dropped first so that PSTN settings from an earlier login do not survive a response that
		// lacks the PSTN element.
		mPstn = null;

		// Contacts must be rebuilt before loginXMLParser runs, because its Table9 handling marks
		// entries of mContactsList as IAmBlocked. Swapping the two calls would mark the old list,
		// which is then replaced. The XML is turned into a DOM twice, once per call, and an
		// unparseable response leaves an empty contact list.
		mContactsList = getContactList(xml);
		loginXMLParser(xml, mLoginParams);
	}

	public final void parseUpdate(String xml) {
		Dlog.log(TAG, "parseUpdate()");
		// Same order as parse and for the same reason, but mPstn keeps its value and the update
		// parser reads session and group data instead of the profile.
		mContactsList = getContactList(xml);
		updateXMLParser(xml, mLoginParams);
	}

	/**
	 * Expects the root's first child to be an AB element holding ABID and a CONTACT whose first
	 * child is CT with the address fields. Returns null on unparseable XML or an unexpected first
	 * tag. Absent string tags leave null, absent numeric tags leave 0, and non-numeric text gives
	 * -1.
	 */
	public final CONTACT parseAddContact(String result) {
		CONTACT resp = new CONTACT();

		Document doc = getDocument(result);
		if (doc == null)
			return null;

		Element root = doc.getDocumentElement();
		if (root == null) {
			return null;
		}

		// Only the root's first child is checked, and DOM counts whitespace as a text node named
		// #text. An indented response with whitespace before AB therefore returns null.
		if (root.getFirstChild().getNodeName().compareTo("AB") != 0)
			return null;

		NodeList parentNodes = root.getFirstChild().getChildNodes();
		Node parent, node, child;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			parent = parentNodes.item(p);
			element = parent.getNodeName();

			if (element.compareTo("ABID") == 0)
				resp.ABID = getFirstChildValue(parent);

			if (element.compareTo("CONTACT") == 0) {

				child = parent.getFirstChild();
				// A CONTACT whose first child is not CT discards the whole result, including an
				// ABID already read.
				if (child.getNodeName().compareTo("CT") != 0) {
					return null;
				}
				NodeList childNodes = child.getChildNodes();
				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("SIPID") == 0)
						resp.SIPID = getFirstChildValue(node);
					else if (element.compareTo("AID") == 0)
						resp.AID = getFirstChildValue(node);
					else if (element.compareTo("IP") == 0)
						resp.IP = getFirstChildValue(node);
					else if (element.compareTo("PORT") == 0)
						resp.Port = getNumber(element, getFirstChildValue(node));
					else if (element.compareTo("NATIP") == 0)
						resp.NatIP = getFirstChildValue(node);
					else if (element.compareTo("NATPORT") == 0)
						resp.NatPort = getNumber(element,
								getFirstChildValue(node));
					else if (element.compareTo("NATTYPE") == 0)
						resp.NatType = getNumber(element,
								getFirstChildValue(node));

				}
			}

		}

		return resp;
	}

	/**
	 * Reads a single CT record that must be the root's first child. It uses the contact-list tag
	 * names (CTAID, SipPhone) plus profile fields, State and GID, and ignores unknown tags.
	 */
	public final CONTACT parseAuthContact(String result) {
		CONTACT resp = new CONTACT();

		Document doc = getDocument(result);
		if (doc == null)
			return null;

		Element root = doc.getDocumentElement();
		if (root == null) {
			return null;
		}

		if (root.getFirstChild().getNodeName().compareTo("CT") != 0) {
			return null;
		}

		NodeList parentNodes = root.getFirstChild().getChildNodes();
		Node node;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			node = parentNodes.item(p);
			element = node.getNodeName();

			if (element.compareTo("ABID") == 0)
				resp.ABID = getFirstChildValue(node);
			else if (element.compareTo("CTAID") == 0)
				resp.AID = getFirstChildValue(node);
			else if (element.compareTo("SipPhone") == 0)
				resp.SIPID = getFirstChildValue(node);
			else if (element.compareTo("FirstName") == 0)
				resp.FName = getFirstChildValue(node);
			else if (element.compareTo("LastName") == 0)
				resp.LName = getFirstChildValue(node);
			else if (element.compareTo("HomePhone") == 0)
				resp.HPhone = getFirstChildValue(node);
			else if (element.compareTo("WorkPhone") == 0)
				resp.WPhone = getFirstChildValue(node);
			else if (element.compareTo("MobilePhone") == 0)
				resp.MPhone = getFirstChildValue(node);
			else if (element.compareTo("OtherPhone") == 0)
				resp.OPhone = getFirstChildValue(node);
			else if (element.compareTo("Fax") == 0)
				resp.Fax = getFirstChildValue(node);
			else if (element.compareTo("Email") == 0)
				resp.Email = getFirstChildValue(node);
			else if (element.compareTo("State") == 0)
				resp.State = getFirstChildValue(node);
			else if (element.compareTo("IP") == 0)
				resp.IP = getFirstChildValue(node);
			else if (element.compareTo("PORT") == 0)
				resp.Port = getNumber(element, getFirstChildValue(node));
			else if (element.compareTo("NATIP") == 0)
				resp.NatIP = getFirstChildValue(node);
			else if (element.compareTo("NATPORT") == 0)
				resp.NatPort = getNumber(element, getFirstChildValue(node));
			else if (element.compareTo("NATTYPE") == 0)
				resp.NatType = getNumber(element, getFirstChildValue(node));
			else if (element.compareTo("GID") == 0)
				resp.GID = getFirstChildValue(node);

		}

		return resp;
	}

	/**
	 * Like parseAuthContact but with the short tags AID and SIPID and only address fields, so
	 * profile fields stay null.
	 */
	public final CONTACT parseDBUContact(String result) {
		CONTACT resp = new CONTACT();

		Document doc = getDocument(result);
		if (doc == null)
			return null;

		Element root = doc.getDocumentElement();
		if (root == null) {
			return null;
		}

		if (root.getFirstChild().getNodeName().compareTo("CT") != 0) {
			return null;
		}

		NodeList parentNodes = root.getFirstChild().getChildNodes();
		Node node;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			node = parentNodes.item(p);
			element = node.getNodeName();

			if (element.compareTo("ABID") == 0)
				resp.ABID = getFirstChildValue(node);
			else if (element.compareTo("AID") == 0)
				resp.AID = getFirstChildValue(node);
			else if (element.compareTo("SIPID") == 0)
				resp.SIPID = getFirstChildValue(node);
			else if (element.compareTo("IP") == 0)
				resp.IP = getFirstChildValue(node);
			else if (element.compareTo("PORT") == 0)
				resp.Port = getNumber(element, getFirstChildValue(node));
			else if (element.compareTo("NATIP") == 0)
				resp.NatIP = getFirstChildValue(node);
			else if (element.compareTo("NATPORT") == 0)
				resp.NatPort = getNumber(element, getFirstChildValue(node));
			else if (element.compareTo("NATTYPE") == 0)
				resp.NatType = getNumber(element, getFirstChildValue(node));
		}

		return resp;
	}

	/**
	 * Reads an RR record from the root's first child and stores LoginID as SIPID. Unlike the RR
	 * branch of getContactList, State is not set here.
	 */
	public final CONTACT parseARInfo(String result) {
		CONTACT resp = new CONTACT();

		Document doc = getDocument(result);
		if (doc == null)
			return null;

		Element root = doc.getDocumentElement();
		if (root == null) {
			return null;
		}

		// Only this single-record parser logs the missing-tag case.
		if (root.getFirstChild().getNodeName().compareTo("RR") != 0) {
			Dlog.log(TAG, "RR tag is not found");
			return null;
		}

		NodeList parentNodes = root.getFirstChild().getChildNodes();
		Node node;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			node = parentNodes.item(p);
			element = node.getNodeName();
		
			if (element.compareTo("LoginID") == 0)
				resp.SIPID = getFirstChildValue(node);
			else if (element.compareTo("FirstName") == 0)
				resp.FName = getFirstChildValue(node);
			else if (element.compareTo("LastName") == 0)
				resp.LName = getFirstChildValue(node);

		}

		return resp;
	}

	/*
	 * get group 
	 */
	public final void parseGroupInfo(String result, StringBuffer gid, StringBuffer gname) {

		// Results are appended to the caller's buffers, so they should arrive empty. Nothing is
		// appended when the XML does not parse or the root's first child is not GP, which the
		// caller can detect from empty buffers. Repeated tags are concatenated: GID 3 followed by
		// GID 7 leaves "37".
		Document doc = getDocument(result);
		if (doc == null)
			return;

		Element root = doc.getDocumentElement();
		if (root == null || root.getFirstChild().getNodeName().compareTo("GP") != 0) 
			return;
		

		NodeList parentNodes = root.getFirstChild().getChildNodes();
		Node node;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			node = parentNodes.item(p);
			element = node.getNodeName();

			if (element.compareTo("GID") == 0) {
				gid.append(getFirstChildValue(node));
			}
			else if (element.compareTo("GN") == 0) {
				gname.append(getFirstChildValue(node));
			}
 
		}

	}

	
	/**
	 * Parses the whole string into a DOM. Any failure, including malformed XML, a DOCTYPE refused
	 * by the feature below or a null response, is logged and becomes a null return, which is why
	 * every caller checks for null first.
	 */
	public Document getDocument(String response) {
		Document _doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// refuse DOCTYPE declarations to keep external entities out
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception featureExp) {
				// parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			_doc = db.parse(new InputSource(new StringReader(response)));
			// normalize() merges adjacent text nodes, which lets getFirstChildValue read a tag's
			// text from its first child alone.
			_doc.getDocumentElement().normalize();
		} catch (Exception e) {
			Dlog.log(TAG, "XmlReader:ERROR on xmlReader Constructor :"
					+ e.getMessage());

		}
		return _doc;

	}
	
	
	
	

	/**
	 * Walks the root's direct children for PREV_SESSION, NEWSID, GP and Table9, writing into
	 * Params and mContactsList. Other children are ignored, and Params fields without a matching
	 * tag keep their earlier values.
	 */
	private void updateXMLParser(String result, LOGIN_PARAMS Params) {

		Document doc = getDocument(result);
		if (doc == null)
			return;

		Element root = doc.getDocumentElement();
		if (root == null)
			return;

		NodeList parentNodes = root.getChildNodes();
		Node parent, node;
		NodeList childNodes;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			parent = parentNodes.item(p);
			element = parent.getNodeName();

			if (element.compareTo("PREV_SESSION") == 0) {
				// PORT, NATPORT and NATTYPE go through getNumber, so non-numeric text stores -1 in
				// the Prev_ field.
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("AID") == 0)
						Params.Prev_AID = getFirstChildValue(node);
					else if (element.compareTo("IP") == 0)
						Params.Prev_IP = getFirstChildValue(node);
					else if (element.compareTo("PORT") == 0)
						Params.Prev_Port = getNumber(element,
								getFirstChildValue(node));
					else if (element.compareTo("NATIP") == 0)
						Params.Prev_NatIP = getFirstChildValue(node);
					else if (element.compareTo("NATPORT") == 0)
						Params.Prev_NatPort = getNumber(element,
								getFirstChildValue(node));
					else if (element.compareTo("NATTYPE") == 0)
						Params.Prev_NatType = getNumber(element,
								getFirstChildValue(node));
					else if (element.compareTo("SID") == 0)
						Params.Prev_SID = getFirstChildValue(node);
				}
			}

			if (element.compareTo("NEWSID") == 0) {
				// Only the first child of NEWSID is examined, so SID must be its first node with
				// no whitespace before it.
				node = parent.getFirstChild();
				element = node.getNodeName();

				if (element.compareTo("SID") == 0)
					Params.SID = getFirstChildValue(node);
			}

			if (element.compareTo("GP") == 0) {
				String groupName = "";
				String groupId = "";
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = childNodes.item(c).getNodeName();

					if (element.compareTo("GroupName") == 0)
						groupName = getFirstChildValue(node);
					else if (element.compareTo("GID") == 0)
						groupId = getFirstChildValue(node);

				}
				// Both values must be non-blank after trimming, otherwise the group is skipped
				// with a log line. The stored key is the untrimmed name.
				if (groupName.trim().length() > 0
						&& groupId.trim().length() > 0)
					Params.Groups.put(groupName, groupId);
				else
					Dlog.log(TAG,
							"Unable to set Group name. It may create prob on contact mgnt.");
			}

			/* Added state as IAmBlocked to @mContactList */
			if (element.compareTo("Table9") == 0) {
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("LoginID") == 0) {
						String contact = getFirstChildValue(node);
						CONTACT myContact;
						// Iterating list
						for (int iter = 0; iter < mContactsList.size(); iter++) {
							myContact = mContactsList.get(iter);
							// A contact is marked only when its state is null or Active and its
							// SIPID equals the LoginID exactly, so RR or already blocked entries
							// keep their state. For example, a Table9 LoginID of 1001 turns an
							// Active contact with SIPID 1001 into IAmBlocked.
							if ((myContact.State == null || myContact.State
									.compareTo("Active") == 0)
									&& myContact.SIPID.equals(contact))
								myContact.State = "IAmBlocked";

						}

					}
				}
			}

		}

	}

	/*
	 * login xml parser
	 */
	private void loginXMLParser(String result, LOGIN_PARAMS Params) {

		// Dispatches on each direct child of the root: PF for the profile, Table5 for relay
		// settings, RTSPServer, GP, Table9 and PSTN. Params is reused rather than recreated, so
		// tags missing from a section leave the matching fields at their earlier values.
		Document doc = getDocument(result);
		if (doc == null)
			return;

		Element root = doc.getDocumentElement();
		if (root == null)
			return;

		NodeList parentNodes = root.getChildNodes();
		Node parent, node;
		NodeList childNodes;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			parent = parentNodes.item(p);
			element = parent.getNodeName();

			if (element.compareTo("PF") == 0) {
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("AID") == 0)
						Params.AID = getFirstChildValue(node);
					else if (element.compareTo("FirstName") == 0)
						Params.FName = getFirstChildValue(node);
					else if (element.compareTo("LastName") == 0)
						Params.LName = getFirstChildValue(node);
					else if (element.compareTo("HomePhone") == 0)
						Params.HPhone = getFirstChildValue(node);
					else if (element.compareTo("WorkPhone") == 0)
						Params.WPhone = getFirstChildValue(node);
					else if (element.compareTo("MobilePhone") == 0)
						Params.MPhone = getFirstChildValue(node);
					else if (element.compareTo("OtherPhone") == 0)
						Params.OPhone = getFirstChildValue(node);
					else if (element.compareTo("Fax") == 0)
						Params.Fax = getFirstChildValue(node);
					else if (element.compareTo("Email") == 0)
						Params.Email = getFirstChildValue(node);
				}
			} else if (element.compareTo("Table5") == 0) {
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("Stun") == 0)
						Params.Stun = getFirstChildValue(node);
					else if (element.compareTo("Reflector") == 0)
						Params.Reflector = getFirstChildValue(node);
					else if (element.compareTo("TunnelIP") == 0)
						Params.TunnelIP = getFirstChildValue(node);
					else if (element.compareTo("TunnelPort") == 0)
						Params.TunnelPort = getNumber(element,
								getFirstChildValue(node));
				}

			} else if (element.compareTo("RTSPServer") == 0) {
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("IP") == 0)
						Params.RtspIp = getFirstChildValue(node);
					else if (element.compareTo("Port") == 0)
						Params.RtspPort = getNumber(element,
								getFirstChildValue(node));
				}
				// RtspPort is -1 here when the Port text is not an integer and keeps its previous
				// value when the tag is missing.
				Dlog.logE(TAG, "RTSPServer IP:" + Params.RtspIp + ", Port:"
						+ Params.RtspPort);

			} else if (element.compareTo("GP") == 0) {
				String groupName = "";
				String groupId = "";
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("GroupName") == 0)
						groupName = getFirstChildValue(node);
					else if (element.compareTo("GID") == 0)
						groupId = getFirstChildValue(node);
				}
				// Unlike updateXMLParser, whitespace-only names or ids pass this check, and a
				// skipped group is not logged.
				if (!groupName.equals("") && !groupId.equals(""))
					Params.Groups.put(groupName, groupId);
			} else if (element.compareTo("Table9") == 0) {
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("LoginID") == 0) {
						String contact = getFirstChildValue(node);
						CONTACT myContact;
						// Iterating list
						for (int iter = 0; iter < mContactsList.size(); iter++) {
							myContact = mContactsList.get(iter);
							if ((myContact.State == null || myContact.State
									.compareTo("Active") == 0)
									&& myContact.SIPID.equals(contact))
								myContact.State = "IAmBlocked";

						}

					}
				}
			} else if (element.compareTo("PSTN") == 0) {
				// A new PSTN object is made for each PSTN element, so when there are several, only
				// the last one remains in mPstn.
				mPstn = new PSTN();
				childNodes = parent.getChildNodes();
				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					// the password value is masked in the log
					Dlog.log(TAG, "PSTN " + element + " = "
							+ (element.compareTo("Password") == 0 ? "***"
									: getFirstChildValue(node)));

					if (element.compareTo("Username") == 0)
						mPstn.username = getFirstChildValue(node);
					else if (element.compareTo("Password") == 0)
						mPstn.password = getFirstChildValue(node);
					else if (element.compareTo("CallerId") == 0)
						mPstn.callerId = getFirstChildValue(node);
					else if (element.compareTo("ProviderID") == 0)
						mPstn.providerId = getFirstChildValue(node);
					else if (element.compareTo("Domain") == 0)
						mPstn.domain = getFirstChildValue(node);
					else if (element.compareTo("ProxyAddress") == 0)
						mPstn.proxyAddress = getFirstChildValue(node);
					else if (element.compareTo("ProxyPort") == 0)
						mPstn.proxyPort = getFirstChildValue(node);
					else if (element.compareTo("ExpirationHeader") == 0)
						mPstn.expirationHeader = getFirstChildValue(node);
					else if (element.compareTo("Transport") == 0)
						mPstn.transport = getFirstChildValue(node);
					else if (element.compareTo("Vendor") == 0)
						mPstn.vendor = getFirstChildValue(node);
					else if (element.compareTo("PublicID") == 0)
						mPstn.PublicID = getFirstChildValue(node);
					else if (element.compareTo("PrivateID") == 0)
						mPstn.PrivateID = getFirstChildValue(node);
					else if (element.compareTo("SupportPresence") == 0)
						mPstn.SupportPresence = getFirstChildValue(node);
				}
				// username is null here when the element had no Username child.
				Dlog.logE(TAG, "User register with PSTN username as " + mPstn.username);
			}

		}
	}

	/**
	 * Builds a new list from the root's direct children. Each CT becomes a full contact, and each
	 * RR becomes a request entry. A Table4 child updates the shared mAuthParams as a side effect.
	 * Returns an empty list, not null, when the XML does not parse.
	 */
	private List<CONTACT> getContactList(String result) {
		List<CONTACT> CList = new LinkedList<CONTACT>();

		Document doc = getDocument(result);
		if (doc == null)
			return CList;

		Element root = doc.getDocumentElement();
		if (root == null) {
			return CList;
		}

		NodeList parentNodes = root.getChildNodes();
		Node parent, node;
		NodeList childNodes;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			// A CONTACT is created for every child, but only CT and RR children add it to the
			// list.
			CONTACT contact = new CONTACT();
			parent = parentNodes.item(p);
			element = parent.getNodeName();

			if (element.compareTo("CT") == 0) {
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("CTAID") == 0)
						contact.AID = getFirstChildValue(node);
					else if (element.compareTo("ABID") == 0)
						contact.ABID = getFirstChildValue(node);
					else if (element.compareTo("SipPhone") == 0)
						contact.SIPID = getFirstChildValue(node);
					else if (element.compareTo("FirstName") == 0)
						contact.FName = getFirstChildValue(node);
					else if (element.compareTo("LastName") == 0)
						contact.LName = getFirstChildValue(node);
					else if (element.compareTo("HomePhone") == 0)
						contact.HPhone = getFirstChildValue(node);
					else if (element.compareTo("WorkPhone") == 0)
						contact.WPhone = getFirstChildValue(node);
					else if (element.compareTo("MobilePhone") == 0)
						contact.MPhone = getFirstChildValue(node);
					else if (element.compareTo("OtherPhone") == 0)
						contact.OPhone = getFirstChildValue(node);
					else if (element.compareTo("Fax") == 0)
						contact.Fax = getFirstChildValue(node);
					else if (element.compareTo("Email") == 0)
						contact.Email = getFirstChildValue(node);
					else if (element.compareTo("State") == 0)
						contact.State = getFirstChildValue(node);
					else if (element.compareTo("GID") == 0)
						contact.GID = getFirstChildValue(node);
					else if (element.compareTo("IP") == 0)
						contact.IP = getFirstChildValue(node);
					else if (element.compareTo("PORT") == 0)
						contact.Port = getNumber(element, getFirstChildValue(node));
					else if (element.compareTo("NATIP") == 0)
						contact.NatIP = getFirstChildValue(node);
					else if (element.compareTo("NATPORT") == 0)
						contact.NatPort = getNumber(element, getFirstChildValue(node));
					else if (element.compareTo("NATTYPE") == 0)
						contact.NatType = getNumber(element, getFirstChildValue(node));

				}
				// Contacts keep document order and are not merged, so a SipPhone listed twice
				// gives two entries.
				CList.add(contact);
			}// CT

			if (element.compareTo("RR") == 0) {
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("AID") == 0)
						contact.AID = getFirstChildValue(node);
					else if (element.compareTo("SipPhone") == 0) {
						// State RR is set only when a SipPhone tag is present, so an RR entry
						// without one keeps State null.
						contact.State = "RR";
						contact.SIPID = getFirstChildValue(node);
					} else if (element.compareTo("FirstName") == 0)
						contact.FName = getFirstChildValue(node);
					else if (element.compareTo("LastName") == 0)
						contact.LName = getFirstChildValue(node);
				}
				CList.add(contact);
			}// RR
			else if (element.compareTo("Table4") == 0) {
				// Table4 values overwrite mAuthParams field by field, and this branch adds nothing
				// to the list.
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("Domain") == 0)
						mAuthParams.Domain = getFirstChildValue(node);
					else if (element.compareTo("ProxyAddress") == 0)
						mAuthParams.ProxyAddress = getFirstChildValue(node);
					else if (element.compareTo("ProxyPort") == 0)
						mAuthParams.ProxyPort = getFirstChildValue(node);
					else if (element.compareTo("OutBoundAddress") == 0)
						mAuthParams.OutBoundAddress = getFirstChildValue(node);
					else if (element.compareTo("ExpirationHeader") == 0)
						mAuthParams.ExpirationHeader = getFirstChildValue(node);
				}
			}
		}

		return CList;
	}

	/**
	 * Collects every CT child of the root as a search result, using the short tag set with AID and
	 * LoginID. Returns null when the XML does not parse and an empty list when no CT is present.
	 * mContactsList is left unchanged.
	 */
	public List<CONTACT> parseSearchContacts(String result) {
		List<CONTACT> resp = new LinkedList<CONTACT>();

		Document doc = getDocument(result);
		if (doc == null) {
			return null;
		}

		Element root = doc.getDocumentElement();
		if (root == null) {
			return null;
		}

		NodeList parentNodes = root.getChildNodes();
		Node parent, node;
		NodeList childNodes;
		String element;

		for (int p = 0; p < parentNodes.getLength(); p++) {
			parent = parentNodes.item(p);
			element = parent.getNodeName();

			if (element.compareTo("CT") == 0) {
				CONTACT contact = new CONTACT();
				childNodes = parent.getChildNodes();

				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("AID") == 0)
						contact.AID = getFirstChildValue(node);
					else if (element.compareTo("FirstName") == 0)
						contact.FName = getFirstChildValue(node);
					else if (element.compareTo("LastName") == 0)
						contact.LName = getFirstChildValue(node);
					else if (element.compareTo("LoginID") == 0)
						contact.SIPID = getFirstChildValue(node);
					else if (element.compareTo("Email") == 0)
						contact.Email = getFirstChildValue(node);

				}
				resp.add(contact);
			}
		}

		return resp;
	}

	/**
	 * Record filled by both the list parsers and the single-record parsers. String fields stay
	 * null when their tag is absent, and int fields stay 0 in that case or become -1 when the tag
	 * text is not an integer.
	 */
	public class CONTACT {
		public String AID;
		public String ABID;
		public String SIPID;
		public String FName;
		public String LName;
		public String GID;
		public String HPhone;
		public String WPhone;
		public String MPhone;
		public String OPhone;
		public String Fax;
		public String Email;
		public String IP;
		public int Port;
		public String NatIP;
		public int NatPort;
		public int NatType;
		public String State; // RR, Active, IAmBlocked
	}

	/* buddy check properties */
	public class BUDDYCHECK_PARAMS {
		/**
		 * Holds the SipPhone and State text of one Table entry: an empty string when the tag has
		 * no text, null when the tag is absent.
		 */
		public String buddy;
		public String state;
	}

	/*
	 * buddy check response parser
	 */
	public final ArrayList<BUDDYCHECK_PARAMS> parseBuddyCheckResponse(
			String xmlString) {
		Dlog.log(TAG, "parseBuddyCheckResponse xmlString:" + xmlString);

		Document doc = getDocument(xmlString);
		if (doc == null)
			return null;

		Element root = doc.getDocumentElement();
		if (root == null)
			return null;

		ArrayList<BUDDYCHECK_PARAMS> buddyCheckList = new ArrayList<BUDDYCHECK_PARAMS>();

		Node parent, node;
		NodeList childNodes;
		String element;
		BUDDYCHECK_PARAMS buddyParam;

		// Searches the whole document, not only the root's children, and uses the first NewDataSet
		// found. Without one, the method returns null rather than an empty list. Each Table child
		// then yields one entry in document order.
		Node table = doc.getElementsByTagName("NewDataSet").item(0);
		if (table == null)
			return null;
		NodeList parentNodes = table.getChildNodes();
		for (int p = 0; p < parentNodes.getLength(); p++) {
			parent = parentNodes.item(p);
			element = parent.getNodeName();

			/* found Table tag */
			if (element.compareTo("Table") == 0) {
				childNodes = parent.getChildNodes();
				buddyParam = new BUDDYCHECK_PARAMS();
				for (int c = 0; c < childNodes.getLength(); c++) {
					node = childNodes.item(c);
					element = node.getNodeName();

					if (element.compareTo("SipPhone") == 0)
						buddyParam.buddy = getFirstChildValue(node);
					else if (element.compareTo("State") == 0)
						buddyParam.state = getFirstChildValue(node);

				}

				if (buddyParam != null) {
					buddyCheckList.add(buddyParam);
				}
			}

		}// for

		return buddyCheckList;
	}

	/**
	 * get node value
	 * 
	 * @param node
	 * @return text of the first child, or an empty string
	 */
	private String getFirstChildValue(Node node) {
		// Returns the first child's node value, which for an element is its leading text. An
		// element with no children, or whose first child is another element (node value null),
		// gives an empty string, so callers never receive null from here. For example,
		// <PORT>5060</PORT> gives "5060" and <PORT/> gives "".
		String ret = "";
		if (node != null && node.getFirstChild() != null
				&& node.getFirstChild().getNodeValue() != null)
			ret = node.getFirstChild().getNodeValue();

		return ret;
	}

	private int getNumber(String tagName, String numStr) {
		// Parses a decimal int and returns -1 on any failure, so a real -1 in the text cannot be
		// told apart from bad input. For example, "5060" gives 5060, while "", " 5060", "50a" or a
		// value above Integer.MAX_VALUE give -1.
		int ret = -1;
		try {
			ret = Integer.parseInt(numStr);
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Settings read from a PSTN element by loginXMLParser. Every XML-backed field is text,
	 * including proxyPort, and fields without a matching tag stay null.
	 */
	public class PSTN {
		public String username;
		public String password;
		public String callerId;	
		public String providerId;
		public String domain;
		public String proxyAddress;
		public String proxyPort;
		public String expirationHeader;
		public String transport;
		public String vendor;
		public String PublicID;
		public String PrivateID;		
		public String SupportPresence;
		public String remotePstnNumber;
		public int callType;
		
		public PSTN() {
			// remotePstnNumber and callType have no XML tag, so the constructor starts them as an
			// empty string and 0 rather than leaving them at their defaults.
			remotePstnNumber = "";
			callType = 0;
		}
	}

}
