/*
 * Passes UIMessage objects straight to the UIMsgHandler given at construction; send calls
 * onMessage on the caller's thread without queuing.
 */
package com.gartero.UI.e;

import android.os.Bundle;

public class UIMessageQ {

	public enum UIMessageType {
		UI_MSG_INVALID,
		UI_MSG_BEGIN,
		UI_MSG_LOGIN_DONE,
		UI_MSG_ENGINE_EVENT,
		UI_REFRESH_CONTACTLIST,
		UI_PENDING_UPDATE
	}
	
	UIMsgHandler m_handler;
	/**
	 * Preallocated message; UIMessage is an inner class, so any new one needs a UIMessageQ
	 * instance.
	 */
	public UIMessage msg;
	
	public class UIMessage {
		public UIMessageType type;
		public Bundle  param;

		public UIMessage()
		{
			// Starts with an empty Bundle so callers can add parameters without a null check.
			param = new Bundle();
		}
	 }
		
	public UIMessageQ( UIMsgHandler handler )
	{
		m_handler = handler;
		msg = new UIMessage();
	}
	
	public void send( UIMessage message )
	{
		m_handler.onMessage(message);
	}
}
