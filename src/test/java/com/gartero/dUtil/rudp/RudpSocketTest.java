/*
 * Connects two RudpSocket instances through a loopback UDP relay that checks and strips a per-side
 * header, then sends data each way, closes one side and checks that both sides see the close.
 * Statuses collects each socket's status changes so the test can wait for a given state. Relay
 * counts forwarded and unrecognised datagrams so the test can check that every datagram carried
 * its header.
 */
package com.gartero.dUtil.rudp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class RudpSocketTest {
	/** Records every status a socket reports. */
	static class Statuses extends RudpNotifier {
		final BlockingQueue<Integer> seen = new LinkedBlockingQueue<Integer>();
		@Override
		public void StatusChange(Object rudpSocket, int status) { seen.add(status); }
		/**
		 * Skips other statuses until the wanted one arrives; a poll that times out after 10
		 * seconds gives null and fails the assertion.
		 */
		void await(int status) throws InterruptedException {
			Integer s;
			do {
				s = seen.poll(10, TimeUnit.SECONDS);
			} while (s != null && s != status);
			assertEquals(Integer.valueOf(status), s);
		}
	}

	/**
	 * A UDP relay on 127.0.0.1: each datagram must start with its sender's relay header, which the
	 * relay strips before passing the rest to the other side (learnt from its first datagram).
	 */
	static class Relay extends Thread {
		final DatagramSocket sock;
		final byte[][] headers;
		/**
		 * Index 0 is the side whose datagrams start with headers[0], index 1 the other side; each
		 * address is taken from that side's latest datagram.
		 */
		final SocketAddress[] peers = new SocketAddress[2];
		final AtomicInteger forwarded = new AtomicInteger(), unknown = new AtomicInteger();
		volatile boolean stop;

		Relay(byte[]... headers) throws Exception {
			this.headers = headers;
			sock = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
			// The 50 ms timeout lets run check stop regularly instead of blocking in receive.
			sock.setSoTimeout(50);
		}

		@Override
		public void run() {
			DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
			while (!stop) {
				try {
					sock.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (Exception e) {
					return;
				}
				// The packet's buffer is reused, so its contents are copied up to the received
				// length first.
				byte[] d = Arrays.copyOf(p.getData(), p.getLength());
				int from = -1;
				// Both headers are tried; if both matched, the later index would win.
				for (int i = 0; i < 2; i++)
					if (d.length >= headers[i].length && Arrays.equals(Arrays.copyOf(d, headers[i].length), headers[i]))
						from = i;
				if (from < 0) {
					unknown.incrementAndGet();
					continue;
				}
				peers[from] = p.getSocketAddress();
				SocketAddress to = peers[1 - from];
				// Until the other side has sent something its address is unknown, so the datagram
				// is dropped.
				if (to == null)
					continue;
				byte[] rest = Arrays.copyOfRange(d, headers[from].length, d.length);
				try {
					sock.send(new DatagramPacket(rest, rest.length, to));
					forwarded.incrementAndGet();
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	/**
	 * Byte i is (i * 7 + seed) cut to 8 bits, so seed 1 gives 1, 8, 15 and so on.
	 */
	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + seed);
		return b;
	}

	@Test(timeout = 30000)
	public void connectAllowCarryDataBothWaysThroughRelayHeadersAndClose() throws Exception {
		byte[] hdrA = bytes(24, 1), hdrB = bytes(12, 2);
		// Different first bytes keep each header from matching the other side's datagrams.
		hdrA[0] = 'A';
		hdrB[0] = 'B';
		Relay relay = new Relay(hdrA, hdrB);
		relay.start();
		int relayPort = relay.sock.getLocalPort();

		Statuses sa = new Statuses(), sb = new Statuses();
		final RudpSocket a = new RudpSocket(1, 2, "", sa, null, "127.0.0.1", 16384);
		final RudpSocket b = new RudpSocket(2, 1, "", sb, null, "127.0.0.1", 16384);
		// Each socket's datagrams must start with its own header, as the relay's unknown count
		// checks at the end.
		a.SetHeader(hdrA, hdrA.length);
		b.SetHeader(hdrB, hdrB.length);
		assertTrue(a.Create());
		assertTrue(b.Create());
		try {
			// Allow blocks, so it runs on another thread, and the test waits for RS_ACCEPTING
			// before calling Connect.
			CompletableFuture<Boolean> allowed = CompletableFuture.supplyAsync(() -> b.Allow("127.0.0.1", relayPort));
			sb.await(RudpSocket.RS_ACCEPTING);
			assertTrue(a.Connect("127.0.0.1", relayPort));
			assertTrue(allowed.get(10, TimeUnit.SECONDS));
			sa.await(RudpSocket.RS_CONNECTED);
			sb.await(RudpSocket.RS_CONNECTED);

			// Different lengths and seeds make a mixed-up direction or a short read show in the
			// comparisons.
			byte[] toB = bytes(3000, 3), toA = bytes(500, 4);
			assertTrue(a.SendExact(toB, toB.length));
			byte[] got = new byte[toB.length];
			assertTrue(b.ReadExact(got, got.length));
			assertArrayEquals(toB, got);
			assertTrue(b.SendExact(toA, toA.length));
			got = new byte[toA.length];
			assertTrue(a.ReadExact(got, got.length));
			assertArrayEquals(toA, got);
			assertTrue(a.Flush());

			// Only a is closed here; b must still reach RS_CLOSED and report a graceful close.
			assertTrue(a.Close(true));
			sa.await(RudpSocket.RS_CLOSED);
			sb.await(RudpSocket.RS_CLOSED);
			assertTrue(b.GracefullyClosed());
			// No datagram reached the relay without a known header, and at least eight were
			// forwarded.
			assertEquals(0, relay.unknown.get());
			assertTrue(relay.forwarded.get() >= 8);
		} finally {
			// Both sockets are closed again in finally so they are shut even after a failure; stop
			// ends the relay loop within one 50 ms receive timeout, and join waits for that before
			// the socket is closed.
			a.Close(true);
			b.Close(true);
			relay.stop = true;
			relay.join();
			relay.sock.close();
		}
	}
}
