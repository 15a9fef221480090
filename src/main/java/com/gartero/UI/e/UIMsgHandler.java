/*
 * Callback that UIMessageQ.send invokes directly with each message it is given.
 */
package com.gartero.UI.e;

public interface UIMsgHandler {
	abstract public void onMessage(UIMessageQ.UIMessage message);
}
