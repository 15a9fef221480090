package com.gartero.dEngine;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.MyXmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mas user settings
 * 
 */
public class SysDataConfig {
	private static final String TAG = "SysDataConfig";

	String m_Id;
	String m_Dir;
	boolean m_Dirty;

	public class OTHER_SETTINGS {
		public String ClickOnContactAction;
		public String PlaySoundWhenContactSendsMessage;
		public String AlertWhenContactComesOnline;
		public String FileTransferStore;
		public String SetIdlePresence;
		public String SetIdlePresenceValue;
		public String SetIdlePresenceTimeout;
		public String HideOfflineContacts;
		public String FunTone;
		/**
		 * Serialized under the tag "Sweeping" in both ToXml and FromXml, so those two must change
		 * together.
		 */
		public String Sweep;
	}

	String m_Weather;

	Map<String, String> m_Ringtones = new HashMap<String, String>();

	OTHER_SETTINGS m_Other = new OTHER_SETTINGS();

	/*
	 * Load user settings
	 */
	public void Load(final String workingdir, final String id) {

	}

	/*
	 * Save user settings
	 */
	public boolean Save() {

		return true;
	}

	/*
	 * Update user settings
	 */
	public void Update(final OTHER_SETTINGS settings) {

	}

	/**
	 * Set ring tone
	 * 
	 * @param sipid : SIP ID
	 * @param path : Ring tone path
	 */
	public void SetRingtone(final String sipid, final String path) {

	}

	/**
	 * Get ring tone
	 * 
	 * @param sipid : SIP ID
	 * @return Ring tone path
	 */
	public String GetRingtone(final String sipid) {

		return "";
	}

	/**
	 * Set Weather
	 * 
	 * @param sipid : SIP ID
	 * @param icao : ICAO location code
	 */
	public void SetWeather(final String sipid, final String icao) {

	}

	/**
	 * Get weather
	 * 
	 * @return weather value
	 */
	public String GetWeather() {

		// Null until assigned.
		return this.m_Weather;
	}

	/**
	 * Convert UserConfig to XML string
	 * 
	 * @param sysDataConfig
	 * @return XML string
	 */
	public static String ToXml(final SysDataConfig sysDataConfig) {

		// OtherSettings never returns null, so the field reads below cannot throw; null field
		// values are passed on as they are.
		final OTHER_SETTINGS other = sysDataConfig.OtherSettings();
		Dlog.log(TAG, "hideOfflineContacts : " + other.HideOfflineContacts);
		// Tag names here must match the names FromXml compares against; the write order does not
		// matter to the parser.
		final String otherTag = MyXmlUtils.getXmlMultiTagValues("ClickOnContactAction", other.ClickOnContactAction, "PlaySoundWhenContactSendsMessage",
				other.PlaySoundWhenContactSendsMessage, "HideOfflineContacts", other.HideOfflineContacts, "AlertWhenContactComesOnline", other.AlertWhenContactComesOnline,
				"SetIdlePresence", other.SetIdlePresence, "SetIdlePresenceValue", other.SetIdlePresenceValue, "SetIdlePresenceTimeout", other.SetIdlePresenceTimeout,
				"FileTransferStore", other.FileTransferStore, "FunTone", other.FunTone, "Sweeping", other.Sweep);

		final String OTHERTag = MyXmlUtils.getXmlMultiTagValues("OTHER", otherTag);
		return MyXmlUtils.getXmlMultiTagValues("SystemDataConfig", OTHERTag);
	}

	/**
	 * Parse UserConfig from XML string
	 * 
	 * @param xmlStr
	 * @return parsed config, or null if the document has no root element
	 */
	public static SysDataConfig FromXml(final String xmlStr) {
		// Fields missing from the XML stay null in the returned object.
		final SysDataConfig sysconf = new SysDataConfig();
		final MyXmlUtils xmlUtils = new MyXmlUtils("SysDataConfig");

		final Document doc = xmlUtils.getDocument(xmlStr);

		final Element root = doc.getDocumentElement();

		// A document without a root element yields null, so callers must check the result.
		if (root != null) {
			final NodeList parentNodes = root.getChildNodes();

			for (int p = 0; p < parentNodes.getLength(); p++) {

				final Node parent = parentNodes.item(p);

				// Whitespace text nodes between elements are iterated too; their DOM name "#text"
				// matches nothing and they are skipped.
				// An exception inside one OTHER element is logged and the loop moves on; values
				// already read are kept.
				try {
					if (parent.getNodeName().compareTo("OTHER") == 0) {

						final NodeList childNodes = parent.getChildNodes();

						for (int c = 0; c < childNodes.getLength(); c++) {

							final Node node = childNodes.item(c);

							final String element = node.getNodeName();

							// Names are matched exactly and case-sensitively. Unknown elements are
							// ignored, and for a repeated element the last value wins.
							if (element.compareTo("ClickOnContactAction") == 0) {
								sysconf.m_Other.ClickOnContactAction = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("PlaySoundWhenContactSendsMessage") == 0) {
								sysconf.m_Other.PlaySoundWhenContactSendsMessage = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("HideOfflineContacts") == 0) {
								sysconf.m_Other.HideOfflineContacts = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("AlertWhenContactComesOnline") == 0) {
								sysconf.m_Other.AlertWhenContactComesOnline = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("SetIdlePresence") == 0) {
								sysconf.m_Other.SetIdlePresence = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("SetIdlePresenceValue") == 0) {
								sysconf.m_Other.SetIdlePresenceValue = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("SetIdlePresenceTimeout") == 0) {
								sysconf.m_Other.SetIdlePresenceTimeout = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("FileTransferStore") == 0) {
								sysconf.m_Other.FileTransferStore = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("FunTone") == 0) {
								sysconf.m_Other.FunTone = xmlUtils.getFirstChildValue(node);
							} else if (element.compareTo("Sweeping") == 0) {
								sysconf.m_Other.Sweep = xmlUtils.getFirstChildValue(node);
							}
						}
					}
				} catch (final Exception ex) {
					Dlog.log(TAG, "<OTHER>" + ex);
				}
			}

			// Returned even when no OTHER section was found, with all fields left null.
			return sysconf;
		} else {
			return null;
		}
	}

	/**
	 * Get user settings
	 * 
	 * @return OTHER_SETTINGS
	 */
	public OTHER_SETTINGS OtherSettings() {
		if (this.m_Other == null) {
			Dlog.log(TAG, "OTHER_SETTINGS created newly...");
			this.m_Other = new OTHER_SETTINGS();
		}
		return this.m_Other;
	}

	/**
	 * Update user config file
	 * 
	 * @param _engine
	 * @param userConfig
	 */
	public void Update(final dEngine _engine, final SysDataConfig userConfig) {

		final String userConfigXmlStr = ToXml(userConfig);
		// Blank XML is not sent, so the engine keeps its previous user configuration.
		if ((userConfigXmlStr != null) && (userConfigXmlStr.trim().length() > 0)) {
			Dlog.log(TAG, "userConfigXmlStr=" + userConfigXmlStr);
			_engine.SetUserConfiguration(userConfigXmlStr);
		} else {
			Dlog.log(TAG, " Unable to roll the userConfig file...");
		}
	}

}
