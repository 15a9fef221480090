/*
 * Fills a MasConfig's SIP, P2P and system settings, turns it into XML with RollMasConfig, parses
 * that XML back with UnrollMasConfig into a fresh MasConfig, and checks that each value survives
 * the round trip.
 */
package com.gartero.dEngine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasConfigTest {
	@Test
	public void rolledConfigReadsBackWithItsSipP2pAndSysValues() {
		MasConfig config = new MasConfig();
		config.SipSettings().Domain = "sip.example";
		config.SipSettings().ProxyAddress = "10.0.0.1:4000";
		config.SipSettings().ProxyPort = "4000";
		config.SipSettings().Username = "alice";
		config.SipSettings().Password = "pw";
		config.P2PSettings().Stun = "stun.example";
		config.P2PSettings().LocalPort = 5060;
		config.P2PSettings().PublicIp = "1.2.3.4";
		// The NAT type is set as the int 2 and read back as the enum, so the assertion below ties
		// 2 to StunTypeConeNat.
		config.P2PSettings().setNatType(2);
		config.SysSettings().Login = "alice";
		config.SysSettings().Password = "pw";

		String xml = new RollMasConfig().getXmlFromMasConfig(config);
		// The XML is parsed into a separate new MasConfig, so every value checked below must have
		// come through the XML and not from the original object.
		MasConfig read = new UnrollMasConfig(new MasConfig()).masConfigXmlParse(xml);

		assertEquals("sip.example", read.SipSettings().Domain);
		assertEquals("10.0.0.1:4000", read.SipSettings().ProxyAddress);
		assertEquals("4000", read.SipSettings().ProxyPort);
		assertEquals("alice", read.SipSettings().Username);
		assertEquals("pw", read.SipSettings().Password);
		assertEquals("stun.example", read.P2PSettings().Stun);
		// LocalPort is an int, so this also checks that the number survives being written into the
		// XML text.
		assertEquals(5060, read.P2PSettings().LocalPort);
		assertEquals("1.2.3.4", read.P2PSettings().PublicIp);
		assertEquals(MasConfig.NatType.StunTypeConeNat, read.P2PSettings().getNatType());
		assertEquals("alice", read.SysSettings().Login);
		assertEquals("pw", read.SysSettings().Password);
	}
}
