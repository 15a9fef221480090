/*
 * Runs NAT discovery with Ports and Stun against a stund process on loopback, started with or
 * without a second address, and against a port with nothing listening. Each test that needs the
 * server starts its own through startStund and destroys it in a finally block. The checks cover
 * the NAT type, the reported address and port, hairpin and port preservation, and the failure type
 * for a closed channel.
 */
package com.gartero.dUtil.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** NAT discovery against Debian's classic STUN server (stund) on 127.0.0.1 with 127.0.0.2 as its second address, or none. */
public class PortsTest {
	/**
	 * stund is given STUN_PORT as its port and STUN_PORT + 1, 13479, as its other port.
	 */
	private static final int STUN_PORT = 13478;

	/** Starts stund on 127.0.0.1 and, if given, the second address, and waits until it listens. */
	private static Process startStund(String second) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("/usr/sbin/stund", "-h", "127.0.0.1",
				"-p", "" + STUN_PORT, "-o", "" + (STUN_PORT + 1)));
		if (second != null)
			cmd.addAll(Arrays.asList("-a", second));
		Process stund = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		NetStat listening = new NetStat(second != null ? second : "127.0.0.1");
		// Polls up to 100 times with 50 ms sleeps, about five seconds, until the other port is no
		// longer free; Init is called before each check.
		for (int i = 0; i < 100; i++) {
			listening.Init();
			if (!listening.IsFreePort(STUN_PORT + 1))
				break;
			Thread.sleep(50);
		}
		assertFalse("stund did not start", listening.IsFreePort(STUN_PORT + 1));
		return stund;
	}

	@Test
	public void stunServerOnLoopbackReportsOpenInternetWithHairpinAndPreservedPort() throws Exception {
		Process stund = startStund("127.0.0.2");
		try {
			Ports ports = new Ports("127.0.0.1", STUN_PORT);
			int port = ports.Get("127.0.0.1", true);
			// The port that Get hands out must lie above APP_PORT_BASE.
			assertTrue(port > Ports.APP_PORT_BASE);
			assertEquals(Nat.StunTypeOpen, ports.Type());
			assertEquals("127.0.0.1", ports.IP());
			// On loopback no NAT sits in between, so the mapped address and port equal the local
			// ones.
			assertEquals(port, ports.Port());
			assertTrue(ports.Hairpin());
			assertTrue(ports.Preserves());
			// Prepare's result is closed at once so its socket does not outlive the test.
			ports.Prepare().close();
		} finally {
			stund.destroy();
			stund.waitFor();
		}
	}

	@Test
	public void hairpinIsFoundWhenTheServerHasNoSecondAddress() throws Exception {
		Process stund = startStund(null);
		try {
			Ports ports = new Ports("127.0.0.1", STUN_PORT);
			ports.Get("127.0.0.1", true);
			assertTrue(ports.Hairpin());
			ports.Prepare().close();
		} finally {
			stund.destroy();
			stund.waitFor();
		}
	}

	@Test
	public void silentStunServerGivesBlockedAndLocalAddress() throws Exception {
		int silent;
		// Binding port 0 and then closing the socket gives a port that was just free, so STUN
		// requests sent there get no answer.
		try (DatagramSocket s = new DatagramSocket(0)) {
			silent = s.getLocalPort();
		}
		Ports ports = new Ports("127.0.0.1", silent);
		// With no reply the type is Blocked, and the local address and port are what IP and Port
		// report.
		int port = ports.Get("127.0.0.1", true);
		assertEquals(Nat.StunTypeBlocked, ports.Type());
		assertEquals("127.0.0.1", ports.IP());
		assertEquals(port, ports.Port());
		assertFalse(ports.Hairpin());
		ports.Prepare().close();
	}

	@Test
	public void unusableChannelGivesFailureType() throws Exception {
		// A channel closed before use cannot send, and CheckNAT reports that as StunTypeFailure,
		// not as Blocked.
		DatagramChannel closed = DatagramChannel.open();
		closed.close();
		Stun stun = new Stun("127.0.0.1", STUN_PORT);
		stun.CheckNAT(closed, closed, "127.0.0.1", 0);
		assertEquals(Nat.StunTypeFailure, stun.Type());
	}
}
