package com.gartero.dUtil.rudp;

/*
 * A contiguous segment of data.  
 * Start,EndPtr and Size or equivalent
 * noOfTries and most recent send sec,usec to interface with timer control
 */
public class RudpSegment
{
	/**
	 * start is a ring index into the buffer, not a stream position; timerId -1 means no timer
	 * assigned.
	 */
	public int start;
	public int size;
	public int noOfTries;
	public int sentSec;
	public long sentUsec;
	public int timerId;
}
