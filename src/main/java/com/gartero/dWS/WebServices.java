/*
 * Posts form-encoded requests through HttpProtocolHandler to a base URL joined with a command
 * name, and turns its notifications into success or error callbacks. init must run before execute,
 * since execute does nothing while no handler exists. Each request id is mapped to its command so
 * that a 200 response can be stripped of command-specific SOAP and XML wrappers before it reaches
 * onSuccess. Connection failures, socket errors and non-200 codes go to onError.
 */
package com.gartero.dWS;

import com.gartero.dUtil.http.HttpNotifier;
import com.gartero.dUtil.http.HttpProtocolHandler;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class WebServices implements HttpNotifier {
	private HttpProtocolHandler mHttpHandler;
	private String mUrl;

	private final String TAG = this.getClass().getSimpleName()+" ";
	/**
	 * Maps each request id to its command; a later execute with the same id overwrites the command
	 * used to unwrap its response.
	 */
	private Map<String, String> m_Ids=new HashMap<String, String>();

	WebServicesCB mWebServiceCB;
	
	public WebServices(WebServicesCB callback) {
		Dlog.log(TAG,"WebServices(cb)");
        this.mWebServiceCB = callback;
    }

	public void init(String  url) {
		Dlog.log(TAG,"init url"+url);
		mUrl=url;
		mHttpHandler = new HttpProtocolHandler(this);
		mHttpHandler.Start();
	}
	void done(){
		
	}

	public void execute(String id,  String cmd, Map<String, String> post_fields) {
		Dlog.log(TAG,"execute id="+id );
		Dlog.log(TAG,"execute url+cmd="+mUrl+cmd);
		Dlog.log(TAG,"execute post_fields="+post_fields);
		if (mHttpHandler != null)
		{
			// Recorded before posting so the command is known when Response arrives for this id.
			m_Ids.put(id,cmd);
			// The URL is plain concatenation with no separator added, so a base ending in "/svc/"
			// and the command "login" give ".../svc/login".
			mHttpHandler.postURL(
					id,
					mUrl + cmd,	"application/x-www-form-urlencoded", post_fields,false
			);
		}
	}
	@Override
	public void Connected(String id) {
		Dlog.log(TAG,"Connected id="+id);

	}
	@Override
	public void ConnectFailed(String id) {
		Dlog.log(TAG,"ConnectFailed id="+id);
		if (mWebServiceCB != null) {
			mWebServiceCB.onError(id, false);
		}
	}
	@Override
	public void SocketError(String id) {
		Dlog.log(TAG,"SocketError id="+id);
		if (mWebServiceCB != null) {
			mWebServiceCB.onError(id,false);
		}
	}
	@Override
	public void Response(String id, int ResponseCode, String header, String response) {
		Dlog.log(TAG,"Response id="+id);
		String cmd=m_Ids.get(id);
		// A non-200 response reaches onError with its status code, e.g. "login HTTP 500".
		if(ResponseCode==200) {
			if (mWebServiceCB != null) {
				// Entities are decoded before stripping so that escaped wrapper tags are removed
				// as well. For example, "&lt;ns:return&gt;5&lt;/ns:return&gt;" becomes "5".
				response=StringUtil.FindAndReplace(response, "&lt;", "<");
				response=StringUtil.FindAndReplace(response, "&gt;", ">");

				// With cmd "login", a body "<ns:loginResponse
				// xmlns:ns=...><ns:return>OK</ns:return></ns:loginResponse>" loses both wrapper
				// tags here and in the next lines, leaving "OK".
				response=StringUtil.FindAndReplace(response, StringUtil.Format("<ns:%sResponse xmlns:ns=\"http://vendor.example/\">", cmd), "");
				response=StringUtil.FindAndReplace(response, StringUtil.Format("</ns:%sResponse>", cmd), "");
				response=StringUtil.FindAndReplace(response, "<ns:return>", "");
				response=StringUtil.FindAndReplace(response, "</ns:return>", "");
				
				// The remaining strips do not depend on cmd; they cover bodies wrapped in a string
				// element or preceded by an XML declaration.
				response=StringUtil.FindAndReplace(response, "<string xmlns=\"http://vendor.example/\">", "");
				response=StringUtil.FindAndReplace(response, "<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
				response=StringUtil.FindAndReplace(response, "<string xmlns=\"http://tempuri.org/\">", "");
				response=StringUtil.FindAndReplace(response, "</string>", "");
				
				mWebServiceCB.onSuccess(id,response);
			} else {
				Dlog.log(TAG,"m_Callback is null");
			}
		} else if (mWebServiceCB != null) {
			mWebServiceCB.onError(id + " HTTP " + ResponseCode, false);
		}
	}
	@Override
	public void DownloadComplete(String id, int ResponseCode, String header, String filename) {
		Dlog.log(TAG,"DownloadComplete id="+id);

	}

	@Override
	public void proxyAuthenticateFailed( String id, boolean authentication ) {
		Dlog.log(TAG,"Proxy Authentication Failed:");
		mWebServiceCB.onError(id, authentication);
	}
}
