/*
 * Checks that a 100-byte RudpBuffer refuses 100 bytes of received data, which would fill the whole
 * ring, but accepts 99 bytes that then read back byte for byte.
 */
package com.gartero.dUtil.rudp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class RudpBufferTest {
	@Test
	public void receivedDataThatWouldFillTheWholeRingIsRefusedAndTheRestStaysReadable() {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		RudpBuffer buf = new RudpBuffer(100);
		// Null marks the refusal, and none of the refused data is kept: the read below returns
		// only the 99 bytes put next.
		assertNull(buf.PutNewData(data, 0, 100));
		assertNotNull(buf.PutNewData(data, 0, 99));
		byte[] got = new byte[100];
		assertEquals(99, buf.Read(got, 100));
		assertArrayEquals(Arrays.copyOf(data, 99), Arrays.copyOf(got, 99));
	}
}
