/*
 * Turns a MasConfig into one XML string for the engine by handing tag names and values to
 * MyXmlUtils.getXmlMultiTagValues, once per group of fields and once more to wrap each group in
 * its section tag. getXmlFromMasConfig is the entry point: it reads the SIP, P2P and SYS sections
 * through the MasConfig getters, keeps them in the fields, and nests their text inside a Config
 * tag. The other section builders are public and can be called on their own.
 */
package com.gartero.dEngine;

import com.gartero.myapputils.MyXmlUtils;

/**
 * class used to roll the master config into an XML string
 * 
 */
public class RollMasConfig {
	/**
	 * Set by each getXmlFromMasConfig call, and left pointing at that config's live section
	 * objects afterwards.
	 */
	private MasConfig.SIP_SETTINGS m_sipset;
	private MasConfig.P2P_SETTINGS m_p2pset;
	private MasConfig.SYS_SETTINGS m_sysset;

	public String getSipsetData(final MasConfig.SIP_SETTINGS sip) {

		final String siptag1 = MyXmlUtils.getXmlMultiTagValues("Domain", sip.Domain, "ProxyAddress", sip.ProxyAddress, "ProxyPort", sip.ProxyPort);
		final String siptag2 = MyXmlUtils.getXmlMultiTagValues("OutboundAddress", sip.OutboundAddress, "OutboundPort", sip.OutboundPort, "DisplayName", sip.DisplayName);
		final String siptag3 = MyXmlUtils.getXmlMultiTagValues("Username", sip.Username, "AuthUsername", sip.AuthUsername, "Password", sip.Password, "ConnectionType",
				sip.ConnectionType, "RegisterExpireValue", sip.RegisterExpireValue, "Voicemail", sip.Voicemail);
		// The three groups are joined in this order, so the SIP content lists Domain through
		// DisplayName before Username, AuthUsername, Password and the rest.
		final String siptag4 = siptag1 + siptag2 + siptag3;
		return MyXmlUtils.getXmlMultiTagValues("SIP", siptag4);
	}

	public String getP2psetData(final MasConfig.P2P_SETTINGS p2pse) {
		// String concatenation turns a null NatType into the text "null"; otherwise the constant's
		// name, such as StunTypeOpen, is used.
		final String nat = "" + p2pse.getNatType();
		final String p2ptag1 = MyXmlUtils.getXmlMultiTagValues("Stun", p2pse.Stun, "Link", p2pse.Link, "LocalIp", p2pse.LocalIp);
		// The int ports become decimal text, so an unset port is written as "0".
		final String p2ptag2 = MyXmlUtils.getXmlMultiTagValues("LocalPort", "" + p2pse.LocalPort, "PublicIp", p2pse.PublicIp, "PublicPort", "" + p2pse.PublicPort, "Nat",
				nat, "TunnelIp", p2pse.TunnelIp, "TunnelPort", "" + p2pse.TunnelPort, "RtspIp", p2pse.RtspIp, "RtspPort", "" + p2pse.RtspPort);
		final String p2ptag3 = p2ptag1 + p2ptag2;
		return MyXmlUtils.getXmlMultiTagValues("P2P", p2ptag3);
	}

	public String getAvsetData(final MasConfig.AV_SETTINGS avset) {
		final String avtag1 = MyXmlUtils.getXmlMultiTagValues("Speaker", avset.Speaker);
		return MyXmlUtils.getXmlMultiTagValues("AV", avtag1);
	}

	public String getSysset(final MasConfig.SYS_SETTINGS sysset) {
		final String systag = MyXmlUtils.getXmlMultiTagValues("Login", sysset.Login, "Password", sysset.Password);
		return MyXmlUtils.getXmlMultiTagValues("SYS", systag);
	}

	public String getXcapsetData(final MasConfig.XCAP_SETTINGS xcapset) {
		final String xcaptag = MyXmlUtils.getXmlMultiTagValues("ServerAddress", xcapset.ServerAddress, "ServerPort", xcapset.ServerPort);
		return MyXmlUtils.getXmlMultiTagValues("XCAP", xcaptag);
	}

	public String getStunsetData(final MasConfig.STUN_SETTINGS stunset) {
		final String stuntag = MyXmlUtils.getXmlMultiTagValues("ServerAddress", stunset.ServerAddress, "ServerPort", stunset.ServerPort);
		return MyXmlUtils.getXmlMultiTagValues("STUN", stuntag);
	}

	public String getMiscsetData(final MasConfig.MISC_SETTINGS miscset) {
		final String misctag = MyXmlUtils.getXmlMultiTagValues("DebugMode", miscset.DebugMode, "Skin", miscset.Skin);
		return MyXmlUtils.getXmlMultiTagValues("MISC", misctag);
	}

	public String getSweepsetData(final MasConfig.SWEEP_SETTINGS sweepset) {
		final String sweepctag = MyXmlUtils.getXmlMultiTagValues("Allow", sweepset.Allow, "Via", sweepset.Via, "Mode", sweepset.Mode);
		return MyXmlUtils.getXmlMultiTagValues("SWEEP", sweepctag);
	}

	public String getXmlFromMasConfig(final MasConfig mconfig) {
		this.m_sipset = mconfig.SipSettings();
		this.m_p2pset = mconfig.P2PSettings();
		this.m_sysset = mconfig.SysSettings();
		final String str = this.getSipsetData(this.m_sipset) + this.getP2psetData(this.m_p2pset) + this.getSysset(this.m_sysset);
		return MyXmlUtils.getXmlMultiTagValues("Config", str);
	}

}
