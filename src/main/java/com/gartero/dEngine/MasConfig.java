/*
 * Holds the engine's master settings as one object per section; each object is created with the
 * MasConfig and handed out live by the getters, so callers edit fields in place. Update(dEngine,
 * MasConfig) passes the given config to RollMasConfig, which turns it into XML, and sends any
 * non-blank text to the engine's SetMasterConfiguration. Save only calls the engine's
 * SaveMasterConfig and sends no data itself, so changes must already have reached the engine
 * through Update.
 */
package com.gartero.dEngine;

import com.gartero.dUtil.utils.Dlog;

/**
 * This class encapsulates the master configuration file into class
 * 
 */
public class MasConfig {
	private final String TAG = this.getClass().getSimpleName();

	private String m_File;
	private String m_WorkingDir;
	private boolean m_SaveSipSettings;
	private boolean m_AutoLogin;
	private boolean m_XCAPSupported;
	private boolean m_STUNSupported;
	private boolean m_P2PSupported;

	public static final int STUN_PORT = 4000;

	// =======================================================================================
	// SIP settings
	public class SIP_SETTINGS {
		public String ConnectionType;
		public String Identifier;
		public String Domain;
		public String Username;
		public String Password;
		public String AuthUsername;
		public String DisplayName;
		public String Voicemail;

		public String ProxyAddress;
		public String ProxyPort;
		public String OutboundAddress;
		public String OutboundPort;
		public String RegisterExpireValue;
	}

	/**
	 * Order matters: P2P_SETTINGS.setNatType maps an int to a constant by its ordinal, so
	 * inserting or reordering constants changes what every stored number means.
	 */
	public enum NatType {
		StunTypeUnknown, StunTypeOpen, StunTypeConeNat, StunTypeRestrictedNat, StunTypePortRestrictedNat, StunTypeSymNat, StunTypeSymFirewall, StunTypeBlocked, StunTypeFailure,
	};

	// =======================================================================================
	// P2P settings
	public class P2P_SETTINGS {
		public int LocalPort;
		public int PublicPort;
		public int TunnelPort;
		public int RtspPort;
		/**
		 * These strings start empty, but TunnelIp and RtspIp start null and the int ports start at
		 * 0 until set.
		 */
		public String Stun = "";
		public String Link = "";
		public String LocalIp = "";
		public String PublicIp = "";
		public String TunnelIp;
		public String RtspIp;

		public NatType Nat;

		/**
		 * Scans every constant for one whose ordinal equals nat; for example, 2 gives
		 * StunTypeConeNat. A value outside 0..8 matches none and leaves Nat unchanged, which is
		 * null on a new instance.
		 */
		public void setNatType(final int nat) {
			for (final NatType n : NatType.values()) {
				if (nat == n.ordinal()) {
					this.Nat = n;
				}
			}
		}

		public NatType getNatType() {
			return this.Nat;
		}
	}

	// =======================================================================================
	// General media settings
	public class AV_SETTINGS {
		public String Speaker = "";
		public String SpeakerVolume = "";
		public String Mic = "";
		public String MicVolume = "";
		public String MicAttribute = "";
		public String VideoCamera = "";
	}

	// =======================================================================================
	// SYS settings
	public class SYS_SETTINGS {
		public String Login = "";
		public String Password = "";
	}

	// =======================================================================================
	// XCAP settings
	public class XCAP_SETTINGS {
		public String ServerAddress = "";
		public String ServerPort = "";
	}

	// =======================================================================================
	// STUN settings
	public class STUN_SETTINGS {
		public String ServerAddress = "";
		public String ServerPort = "";
	}

	// =======================================================================================
	// MISC settings
	public class MISC_SETTINGS {
		public String DebugMode = "";
		public String Skin = "";
	}

	public class SWEEP_SETTINGS {
		public String Allow = "";
		public String Via = "";
		public String Mode = "";
	}

	/**
	 * Each section instance is made once, with the config; the getters below return these same
	 * objects, not copies.
	 */
	SIP_SETTINGS m_sipset = new SIP_SETTINGS();
	P2P_SETTINGS m_p2pset = new P2P_SETTINGS();
	AV_SETTINGS m_avset = new AV_SETTINGS();

	SYS_SETTINGS m_sysset = new SYS_SETTINGS();
	XCAP_SETTINGS m_xcapset = new XCAP_SETTINGS();
	STUN_SETTINGS m_stunset = new STUN_SETTINGS();
	MISC_SETTINGS m_miscset = new MISC_SETTINGS();
	SWEEP_SETTINGS m_sweepset = new SWEEP_SETTINGS();

	public boolean AutoLogin() {
		return this.m_AutoLogin;
	}

	public void AutoLogin(final boolean autologin) {
		this.m_AutoLogin = autologin;
	}

	public void SaveSIPSettings(final boolean val) {
		this.m_SaveSipSettings = val;
	}

	public void XCAPSupported(final boolean val) {
		this.m_XCAPSupported = val;
	}

	public boolean XCAPSupported() {
		return this.m_XCAPSupported;
	}

	public void STUNSupported(final boolean val) {
		this.m_STUNSupported = val;
	}

	public boolean STUNSupported() {
		return this.m_STUNSupported;
	}

	public void P2PSupported(final boolean val) {
		this.m_P2PSupported = val;
	}

	public boolean P2PSupported() {
		return this.m_P2PSupported;
	}

	boolean Load(final String workingdir) {
		return false;
	}

	/**
	 * Only forwards to the engine; no settings from this object are written here.
	 */
	public void Save(final dEngine _engine) {

		_engine.SaveMasterConfig();
	}

	public void Update(final String uname, final String paswd) {

	}

	public void Update(final SIP_SETTINGS settings) {

	}

	public void Update(final AV_SETTINGS settings) {

	}

	public void Update(final SYS_SETTINGS settings) {

	}

	public void Update(final XCAP_SETTINGS settings) {

	}

	public void Update(final P2P_SETTINGS settings) {

	}

	public void Update(final STUN_SETTINGS settings) {

	}

	public void Update(final MISC_SETTINGS settings) {

	}

	public void Update(final SWEEP_SETTINGS settings) {

	}

	public final SIP_SETTINGS SipSettings() {

		return this.m_sipset;

	}

	/**
	 * Returns m_Av, built on the first call, rather than the m_avset built at construction, so
	 * edits made to m_avset are not seen through this getter.
	 */
	public final AV_SETTINGS AvSettings() {
		if (this.m_Av == null) {
			Dlog.log(this.TAG, "AV_SETTINGS created newly...");
			this.m_Av = new AV_SETTINGS();
		}
		return this.m_Av;

	}

	public final SYS_SETTINGS SysSettings() {
		// m_sysset is set at construction, so this branch runs only if code in the package has set
		// the field to null.
		if (this.m_sysset == null) {
			Dlog.log(this.TAG, "SYS_SETTINGS created newly...");
			this.m_sysset = new SYS_SETTINGS();
		}
		return this.m_sysset;

	}

	public final XCAP_SETTINGS XcapSettings() {

		return this.m_xcapset;

	}

	public final P2P_SETTINGS P2PSettings() {

		return this.m_p2pset;

	}

	public final STUN_SETTINGS StunSettings() {

		return this.m_stunset;

	}

	public final MISC_SETTINGS MiscSettings() {

		return this.m_miscset;

	}

	public final SWEEP_SETTINGS SweepSettings() {

		return this.m_sweepset;

	}

	/**
	 * Serialises the config argument, not necessarily this instance, so a.Update(e, b) sends b's
	 * settings.
	 */
	public void Update(final dEngine _engine, final MasConfig config) {
		Dlog.log(this.TAG, "Update MasterConfig");
		final RollMasConfig rollMasConfig = new RollMasConfig();
		final String masConfigXmlStr = rollMasConfig.getXmlFromMasConfig(config);
		// Null, empty or whitespace-only XML is not sent; the failure is only logged, and no
		// exception reaches the caller.
		if ((masConfigXmlStr != null) && (masConfigXmlStr.trim().length() > 0)) {
			// the XML carries passwords, so only its size is logged
			Dlog.log(this.TAG, "masConfigXmlStr length=" + masConfigXmlStr.length());
			_engine.SetMasterConfiguration(masConfigXmlStr);
		} else {
			Dlog.log(this.TAG, " Unable to roll the master config file...");
		}
	}

	AV_SETTINGS m_Av;

}
