package com.gartero.dUtil.rudp;

/**
 * Header is allocated once at the 24-byte maximum; Len and Valid start as 0 and false.
 */
class RelayHdrSupport {

	public byte[] Header;	/* place for udp relay shift */
	public int Len;
	public boolean Valid;
	
	public RelayHdrSupport(){
		/*
		 * Maximum size of Relay Header.
		 */
		final int MaxRelayHdrSize = 24;

		Header = new byte[MaxRelayHdrSize];
	}
}
