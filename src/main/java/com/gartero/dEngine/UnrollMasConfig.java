/*
 * Turns an XML master-configuration string into field values on a MasConfig supplied at
 * construction. getDocument parses the text into a DOM, and masConfigXmlParse walks the root's
 * direct children, matching section names such as SIP, AV or P2P and copying the text of their
 * known child elements into the matching settings object on that MasConfig. getFirstChildValue
 * reads element text as a string, and getNumber turns port and NAT text into ints, giving -1 for
 * text that does not parse. The MasConfig is filled in place, so fields whose elements are absent
 * from the XML keep the value they already had.
 */
package com.gartero.dEngine;

import com.gartero.dUtil.utils.Dlog;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UnrollMasConfig {

	private final String TAG	= this.getClass().getSimpleName();

	/**
	 * Target that masConfigXmlParse fills and returns; it is the same object the caller passed to
	 * the constructor, so the caller sees every change.
	 */
	private MasConfig mMasConfig;

	public UnrollMasConfig(MasConfig masConfig) {
		mMasConfig = masConfig;
	}

	/**
	 * Parses the whole string as one XML document held in memory, reading it through a
	 * StringReader so no file or network source is involved.
	 */
	public Document getDocument(String response) {
		Document _doc = null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With external general and parameter entities turned off, the parser does not pull
			// entity content from outside the given string; a factory that rejects these features
			// still parses, with its default settings.
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// Parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			_doc = db.parse(new InputSource(new StringReader(response)));
			// Merges adjacent text nodes, so getFirstChildValue sees an element's whole text as
			// its single first child.
			_doc.getDocumentElement().normalize();
		} catch (Exception e) {
			Dlog.log(TAG, "XmlReader:ERROR on xmlReader Constructor :"
					+ e.getMessage());
		}
		// Null when the text is not well-formed XML or no builder could be made; the cause is only
		// logged, so callers must check for null.
		return _doc;
	}



	/**
	 * Parses a decimal int and falls back to -1 on any failure, logging the tag name given for
	 * context; "5060" gives 5060, while "" or "abc" give -1.
	 */
	private int getNumber(String tagName, String numStr) {
		int ret = -1;
		try {
			ret = Integer.parseInt(numStr);
		} catch (Exception e) {
			Dlog.log(TAG, "Exception : " + tagName + " : " + e);
		}
		return ret;
	}

	/**
	 * Returns the value of the node's first child, which is the text for an element such as
	 * <Domain>abc</Domain>; a null node, an empty element like <Domain/> or an element whose first
	 * child is another element all give "".
	 */
	private String getFirstChildValue(Node node) {
		String ret = "";
		if (node != null && node.getFirstChild() != null && node.getFirstChild().getNodeValue()!=null) {
			ret = node.getFirstChild().getNodeValue();
		}
		return ret;
	}
	
	
	/**
	 * Needs a MasConfig whose settings objects (m_sipset, m_avset and the others) are already
	 * created, since fields are written straight into them.
	 */
	public MasConfig masConfigXmlParse(String mconfigData) {

		Document doc = getDocument(mconfigData);
		if (doc != null) {
			Element root = doc.getDocumentElement();
			if (root != null) {
				NodeList parentNodes = root.getChildNodes();
				// Whitespace between sections appears as text nodes named "#text", which match
				// none of the section names and so change nothing.
				for (int p = 0; p < parentNodes.getLength(); p++) {
					Node parent = parentNodes.item(p);

					String element = parent.getNodeName();
					// <SIP>

					if (element.compareTo("SIP") == 0) {
						// A failure inside one section is logged and ends only that section's
						// loop; values copied before it stay set, and later sections are still
						// read.
						try {
							NodeList childNodes = parent.getChildNodes();
							for (int c = 0; c < childNodes.getLength(); c++) {
								Node node = childNodes.item(c);
								element = node.getNodeName();
								if (element.compareTo("Identifier") == 0) {
									// All SIP values, ports included, are stored as raw strings
									// with no number check; a missing or empty element gives "".
									mMasConfig.m_sipset.Identifier = getFirstChildValue(node);
								} 
								else if (element.compareTo("Domain") == 0) {
									mMasConfig.m_sipset.Domain = getFirstChildValue(node);
								} 
								else if (element.compareTo("ProxyAddress") == 0) {
									mMasConfig.m_sipset.ProxyAddress = getFirstChildValue(node);
								} 
								else if (element.compareTo("ProxyPort") == 0) {
									mMasConfig.m_sipset.ProxyPort = getFirstChildValue(node);
								} 
								else if (element.compareTo("OutboundAddress") == 0) {
									mMasConfig.m_sipset.OutboundAddress = getFirstChildValue(node);
								} 
								else if (element.compareTo("OutboundPort") == 0) {
									mMasConfig.m_sipset.OutboundPort = getFirstChildValue(node);
								} 
								else if (element.compareTo("DisplayName") == 0) {
									mMasConfig.m_sipset.DisplayName  = getFirstChildValue(node);
								} 
								else if (element.compareTo("Username") == 0) {
									mMasConfig.m_sipset.Username = getFirstChildValue(node);
								} 
								else if (element.compareTo("AuthUsername") == 0) {
									mMasConfig.m_sipset.AuthUsername= getFirstChildValue(node);
								} 
								else if (element.compareTo("Password") == 0) {
									mMasConfig.m_sipset.Password = getFirstChildValue(node);
								}
								else if (element.compareTo("ConnectionType") == 0) {
									mMasConfig.m_sipset.ConnectionType= getFirstChildValue(node);
								} 
								else if (element.compareTo("RegisterExpireValue") == 0) {
									mMasConfig.m_sipset.RegisterExpireValue = getFirstChildValue(node);
								} 
								else if (element.compareTo("Voicemail") == 0) {
									mMasConfig.m_sipset.Voicemail = getFirstChildValue(node);
								}
							}
						} catch (Exception ex) {
							Dlog.log(TAG, "<SIP>" + ex);
						}
					}


					// <AV>
					if (element.compareTo("AV") == 0) {

						try {
							NodeList childNodes = parent.getChildNodes();
							for (int c = 0; c < childNodes.getLength(); c++) {
								Node node = childNodes.item(c);
								element = node.getNodeName();
								if (element.compareTo("Speaker") == 0) {
									mMasConfig.m_avset.Speaker = getFirstChildValue(node);
								} 
								else if (element.compareTo("SpeakerVolume") == 0) {
									mMasConfig.m_avset.SpeakerVolume = getFirstChildValue(node);
								} 
								else if (element.compareTo("Mic") == 0) {
									mMasConfig.m_avset.Mic = getFirstChildValue(node);
								} 
								else if (element.compareTo("MicVolume") == 0) {
									mMasConfig.m_avset.MicVolume = getFirstChildValue(node);
								} 
								else if (element.compareTo("MicAttribute") == 0) {
									mMasConfig.m_avset.MicAttribute = getFirstChildValue(node);
								} 
								else if (element.compareTo("VideoCamera") == 0) {
									mMasConfig.m_avset.VideoCamera = getFirstChildValue(node);
								} 
							}
						} catch (Exception ex) {
							Dlog.log(TAG, "<AV>" + ex);
						}
					}

					// <SYS>
					if (element.compareTo("SYS") == 0) {

						try {
							NodeList childNodes = parent.getChildNodes();
							for (int c = 0; c < childNodes.getLength(); c++) {
								Node node = childNodes.item(c);
								element = node.getNodeName();


								if (element.compareTo("Login") == 0) {
									mMasConfig.m_sysset.Login = getFirstChildValue(node);
								} 
								else if (element.compareTo("Password") == 0) {
									mMasConfig.m_sysset.Password = getFirstChildValue(node);
								} 
							}
						} catch (Exception ex) {
							Dlog.log(TAG, "<SYS>" +  ex);
						}
					}

					// <XCAP>
					if (element.compareTo("XCAP") == 0) {

						try {
							NodeList childNodes = parent.getChildNodes();
							for (int c = 0; c < childNodes.getLength(); c++) {
								Node node = childNodes.item(c);
								element = node.getNodeName();


								if (element.compareTo("ServerAddress") == 0) {
									mMasConfig.m_xcapset.ServerAddress = getFirstChildValue(node);
								} 
								else if (element.compareTo("ServerPort") == 0) {
									mMasConfig.m_xcapset.ServerPort = getFirstChildValue(node);
								} 
							}
						} catch (Exception ex) {
							Dlog.log(TAG, "<XCAP>" + ex);
						}
					}

					// <STUN>
					if (element.compareTo("STUN") == 0) {

						try {
							NodeList childNodes = parent.getChildNodes();
							for (int c = 0; c < childNodes.getLength(); c++) {
								Node node = childNodes.item(c);
								element = node.getNodeName();


								if (element.compareTo("ServerAddress") == 0) {
									mMasConfig.m_stunset.ServerAddress = getFirstChildValue(node);
								} 
								else if (element.compareTo("ServerPort") == 0) {
									mMasConfig.m_stunset.ServerPort = getFirstChildValue(node);
								} 
							}
						} catch (Exception ex) {
							Dlog.log(TAG, "<STUN>" + ex);
						}
					}

					// <P2P>
					if (element.compareTo("P2P") == 0) {

						try {
							NodeList childNodes = parent.getChildNodes();
							for (int c = 0; c < childNodes.getLength(); c++) {
								Node node = childNodes.item(c);
								element = node.getNodeName();


								if (element.compareTo("Stun") == 0) {
									mMasConfig.m_p2pset.Stun = getFirstChildValue(node);
								} 
								else if (element.compareTo("Link") == 0) {
									mMasConfig.m_p2pset.Link = getFirstChildValue(node);
								} 
								else if (element.compareTo("LocalIp") == 0) {
									mMasConfig.m_p2pset.LocalIp = getFirstChildValue(node);
								} 
								else if (element.compareTo("LocalPort") == 0) {
									String port = getFirstChildValue(node);
									// Unlike the SIP ports, P2P ports become ints here;
									// <LocalPort>5060</LocalPort> stores 5060, and an empty or
									// non-numeric value stores -1.
									mMasConfig.m_p2pset.LocalPort = getNumber("port", port);
								} 
								else if (element.compareTo("PublicIp") == 0) {
									mMasConfig.m_p2pset.PublicIp = getFirstChildValue(node);
								} 
								else if (element.compareTo("PublicPort") == 0) {
									String port = getFirstChildValue(node);
									mMasConfig.m_p2pset.PublicPort = getNumber("port", port);
								} 
								else if (element.compareTo("Nat") == 0) {
									String natStr = getFirstChildValue(node);
									// The engine writes the number and RollMasConfig the constant
									// name, e.g. "StunTypeConeNat". setNatType receives -1 when the
									// Nat text is missing or neither.
									int nat = getNumber("Nat", natStr);
									// For "3" the parse gives 3 and, unless a constant has that
									// name, the loop leaves it; for a constant's name the parse
									// fails and logs, then the loop replaces -1 with that
									// constant's ordinal.
									for (MasConfig.NatType n : MasConfig.NatType.values()) {
										if (n.name().equals(natStr))
											nat = n.ordinal();
									}
									mMasConfig.m_p2pset.setNatType(nat);
								} 
								else if (element.compareTo("TunnelIp") == 0) {
									mMasConfig.m_p2pset.TunnelIp = getFirstChildValue(node);
								} 
								else if (element.compareTo("TunnelPort") == 0) {
									String port = getFirstChildValue(node);
									mMasConfig.m_p2pset.TunnelPort = getNumber("port", port);
								} 
								else if (element.compareTo("RtspIp") == 0) {
									mMasConfig.m_p2pset.RtspIp = getFirstChildValue(node);
								} 
								else if (element.compareTo("RtspPort") == 0) {
									String port = getFirstChildValue(node);
									mMasConfig.m_p2pset.RtspPort= getNumber("port", port);
								} 
							}
						} catch (Exception ex) {
							Dlog.log(TAG, "<P2P>" + ex);
						}
					}

					// <MISC>
					if (element.compareTo("MISC") == 0) {

						try {
							NodeList childNodes = parent.getChildNodes();
							for (int c = 0; c < childNodes.getLength(); c++) {
								Node node = childNodes.item(c);
								element = node.getNodeName();


								if (element.compareTo("DebugMode") == 0) {
									mMasConfig.m_miscset.DebugMode = getFirstChildValue(node);
								} 
								else if (element.compareTo("Skin") == 0) {
									mMasConfig.m_miscset.Skin = getFirstChildValue(node);
								} 
							}
						} catch (Exception ex) {
							Dlog.log(TAG, "<MISC>" + ex);
						}
					}
					// <SWEEP>
					if (element.compareTo("SWEEP") == 0) {

						try {
							NodeList childNodes = parent.getChildNodes();
							for (int c = 0; c < childNodes.getLength(); c++) {
								Node node = childNodes.item(c);
								element = node.getNodeName();


								if (element.compareTo("Allow") == 0) {
									mMasConfig.m_sweepset.Allow = getFirstChildValue(node);
								} 
								else if (element.compareTo("Via") == 0) {
									mMasConfig.m_sweepset.Via = getFirstChildValue(node);
								} 
								else if (element.compareTo("Mode") == 0) {
									mMasConfig.m_sweepset.Mode= getFirstChildValue(node);
								} 
							}
						} catch (Exception ex) {
							Dlog.log(TAG, "<SWEEP>" + ex);
						}
					}

				}
				// Returns the same instance given to the constructor, now filled from whatever
				// sections were present.
				return mMasConfig;
			}
		}
		// Reached only when getDocument returned null, so callers cannot tell an unparsable string
		// from other failures.
		return null;
	}


}
