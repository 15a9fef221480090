package com.gartero.dUtil.rudp;

class RtpHeader {
	/**
	 * ssrc and csrc are held in long, so a full unsigned 32-bit value never turns negative.
	 */
	public long ssrc;
	public long csrc;
	public int rtpFlags;      /* V=2, P, X, CC, M, PT */
	public int seqNumber;
	public int timestamp;
}
