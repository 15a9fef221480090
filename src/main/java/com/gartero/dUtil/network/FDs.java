package com.gartero.dUtil.network;

import java.nio.channels.DatagramChannel;

/**
 * Helper class to hold UDP file descriptors for
 * the STUN communication
 * @internal
 *
 */
class FDs
{
	/**
	 * Fd1 is the data channel; Fd2 is opened only for the STUN check and is otherwise null.
	 */
	DatagramChannel Fd1;
	DatagramChannel Fd2;
}
