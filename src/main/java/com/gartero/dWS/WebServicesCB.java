/*
 * Receives WebServices results, keyed by the caller's request id.
 */
package com.gartero.dWS;

public interface WebServicesCB {
	public void onSuccess(String id,String response);
	public void onError(String id,boolean proxyauthentication);
}
