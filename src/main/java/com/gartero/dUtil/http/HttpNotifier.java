/*
 * Callback interface through which the HTTP handler reports to its owner, by request id,
 * responses, connection failures and proxy authentication failures.
 */
package com.gartero.dUtil.http;

public interface HttpNotifier {

	public void Response(String reqId, int code, String contentType, String response);
	public void DownloadComplete(String reqId, int code, String contentType, String response);
	public void SocketError(String resId);
	public void Connected(String reqId);
	public void ConnectFailed(String resId);
	public void proxyAuthenticateFailed(String resId, boolean isreLaunchProxyCnf);
}
