/*
 * Receives each message that a Fifo's worker thread takes from its queue, one at a time.
 */
package com.gartero.dUtil.os;

import com.gartero.dUtil.messages.BaseMessage;

public abstract class FifoCallback {
	public abstract void Callback(BaseMessage msg);
}
