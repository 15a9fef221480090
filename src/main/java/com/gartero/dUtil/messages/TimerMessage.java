/*
 * A message of type MESSAGE_TIMER that carries a string key, read back through Key().
 */
package com.gartero.dUtil.messages;

public class TimerMessage  extends BaseMessage
{
	private String mKey;

	public TimerMessage (String key)
	{
		super(MESSAGE_TIMER);
		mKey = key;
	}

	public final String Key()
	{
		return mKey;
	}
};
