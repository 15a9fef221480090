/*
 * Header of type, attribute byte length and 16-byte id; size() gives 20.
 */
package com.gartero.dUtil.network;

// StunMsgHdr
//==================================
class StunMsgHdr {
	public int msgType;
	public int msgLength;
	public byte[] id = new byte[16];

	public static int size() {
		return 4 + 16;
	}
}
