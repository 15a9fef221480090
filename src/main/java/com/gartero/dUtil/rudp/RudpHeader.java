package com.gartero.dUtil.rudp;

/*
A header that is included in the data stream. This includes ack numbers 
 */
class RudpHeader {
	/**
	 * Plain data holder with no behavior; every field starts at zero.
	 */
	public int uid;
	public int sendByte;
	public int ackByte;
	public int windowSpecial;
}
