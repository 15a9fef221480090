/*
 * Runs a worker thread that takes queued form POST requests one at a time and executes them with
 * an Apache DefaultHttpClient, reporting results to an HttpNotifier. postURL optionally checks
 * proxy credentials, then post appends an HTTPRequest to the queue and wakes the thread. run pops
 * the request, sends it through getResponseFromUrl directly or via a proxy, reads the body as
 * UTF-8, and passes status, content type and body to Response. Failures go to ConnectFailed as the
 * id plus a message. The notifier, queue, client and context are static, so every instance shares
 * them.
 */
package com.gartero.dUtil.http;

import com.gartero.dUtil.os.DThread;
import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpProtocolHandler extends DThread {
	/**
	 * Static, so the notifier of the most recently constructed handler receives callbacks for all
	 * queued requests.
	 */
	private static HttpNotifier mNotifier = null;
	
	/**
	 * Its own monitor guards it: post adds and notifies while holding it, and run waits on it.
	 */
	private static LinkedList<HTTPRequest> mRequestList = null;
	private static HTTPRequest mRequest = null;	

	private static HttpResponse mResponse = null;
	private static DefaultHttpClient mHttpClient;
	private static HttpContext mLocalcontext;
	private InputStream mContent;
	
	/**
	 * Set by getResponseFromUrl when a request throws and read by run. It stays null when the
	 * exception text matches none of the known patterns, so the failure message becomes "id null".
	 */
	private String mResponseErrorMsg = null;	// msg for Response is null.
        
    private static String TAG = "HttpProtocolHandler";  
	
	public HttpProtocolHandler(HttpNotifier notifier){
        Dlog.log(TAG, TAG+"Constructor()");   
		mNotifier = notifier;
        // A new queue replaces the shared one, so requests still queued from an earlier instance
        // are no longer seen.
        mRequestList = new LinkedList<HTTPRequest>();
        resetHttpClientAndContext();
	}    
	
	/**
	 * Creates a new HttpClient and a new local context.
	 */
	public void resetHttpClientAndContext(){
        // Replacing both discards any state the previous client and context held, such as cookies.
        mLocalcontext = new BasicHttpContext();
        mHttpClient = new DefaultHttpClient();
	}
	
	public void run(){
		while(!Stopped()){
			try{
				synchronized(mRequestList){
					// Waiting in a loop guards against waking while the queue is still empty.
					while(mRequestList.size()==0){
						mRequestList.wait();
					}

					// Take the next request while holding the queue lock.
					mRequest = mRequestList.removeFirst();	
					if(mRequest==null){
						continue;
					}

				}
				
				// The network call runs outside the lock, so post can keep enqueueing while a
				// request is in flight.
				mResponse = getResponseFromUrl(mRequest.getUri(), mRequest.getPostFields());
                
				if(mResponse==null){
					Dlog.logE(TAG, "HTTPProtocolHandler run response is null. mResponseErrorMsg:"+mResponseErrorMsg);
					if(mNotifier==null){
						Dlog.logE(TAG, "run mNotifier:" + mNotifier);
					}else{
						// For example, a timeout on request "r1" reports "r1 Connection timed
						// out".
						mNotifier.ConnectFailed(mRequest.getId() + " " + mResponseErrorMsg);
					}
				}else{
					mContent = mResponse.getEntity().getContent();
                
					int j;
					StringBuffer strBuff = new StringBuffer();
					InputStreamReader reader = new InputStreamReader(mContent, "UTF-8");
					// The body is read one character at a time through a UTF-8 reader until end of
					// stream.
					while((j = reader.read())!=-1){
						strBuff.append((char)j);
					}
	

					String response = strBuff.toString();
                
					String contentType = "";
					HttpEntity httpEntity = mResponse.getEntity();
					if(httpEntity != null)
					{
						Header h = httpEntity.getContentType();
						if(h != null)
						{
							contentType = h.getValue();
						}
						else
						{
							Dlog.logE(TAG, "Header is null");
						}
					}
					else
					{
						Dlog.logE(TAG, "HttpEntity is null");
					}

					// The status code is passed on unchanged, so non-2xx responses still arrive
					// through Response, not ConnectFailed.
					int resCode = mResponse.getStatusLine().getStatusCode();
					if (mNotifier==null){
						Dlog.logE(TAG, "mNotifier is null");
						// With no notifier the result is dropped and the loop moves on to the next
						// request.
						continue;
					}else{
						mNotifier.Response(mRequest.getId(), resCode, contentType, response);
					}
				}
			}catch(IOException e){
				if(mNotifier==null){
					Dlog.logE(TAG, "run IOException mNotifier is null");
				}else{
					mNotifier.ConnectFailed(mRequest.getId() + " " + e);
				}
				Dlog.logE(TAG, "run IOException Exp1:" + e.getMessage());
				Dlog.error(TAG, e);
			}catch(Exception e){
				if(mNotifier==null){
					Dlog.logE(TAG, "run Exception mNotifier is null");
				}else{
					mNotifier.ConnectFailed(mRequest.getId() + " " + e);
				}
				Dlog.logE(TAG, "run Exp2:" + e);
                Dlog.error(TAG, e);
            }
		}
        Dlog.log(TAG,"HTTPProtocolHandler while() Loop end");
	}
	

	/**
	 * Returns null on any exception, after setting mResponseErrorMsg to a short user-facing
	 * reason.
	 */
	private HttpResponse getResponseFromUrl(String str_url, Map<String, String> postFields){        
        
		Dlog.log(TAG,"getResponseFromUrl "+str_url);   
        
        HttpResponse httpResponse = null;
        
       try{
    	   mResponseErrorMsg = null;
    	   
			String requestData = setRequestData(postFields);

            HttpPost httpPost = new HttpPost(str_url);
            
            // The body is always sent as form-urlencoded; the request's own contentType is not
            // used here.
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded"); 
            
            httpPost.setEntity(new StringEntity(requestData));            
        	
        	// Through a proxy, the target host is taken from the URI and passed explicitly.
        	// Otherwise the default-proxy parameter is removed from the shared client, so an
        	// earlier proxy setting is not reused.
        	if(HttpProxyDiscovery.isViaProxy()){
            HttpHost target = URIUtils.extractHost(httpPost.getURI());
            httpResponse = mHttpClient.execute(target, httpPost, mLocalcontext);
                Dlog.log(TAG,"Connection via Proxy");
        	}
        	else{
            mHttpClient.getParams().removeParameter("http.route.default-proxy");
            httpResponse = mHttpClient.execute(httpPost, mLocalcontext);
                Dlog.log(TAG,"Connection via Not Proxy");
        	}

        }catch(Exception e){
			Dlog.logE(TAG,"getResponseFromUrl Exp: " + e);
			Dlog.error(TAG, e);
			
			// The reason is chosen by matching the exception text. For example, a
			// java.net.UnknownHostException becomes "Host is unresolved".
			String errorMsg = e + "";
			Dlog.log(TAG,"getResponseFromUrl ErrorMsg : "+errorMsg);
			if(errorMsg.indexOf("SSLException")>=0)
			{
				// Today's date is shown because certificate validity checks depend on the device
				// clock.
				DateFormat dateFormat = new SimpleDateFormat("MMM dd-yyyy");
				String todayDate = dateFormat.format(new Date());
				mResponseErrorMsg =  "Not trusted server certificate\n" +
												"(Today:"+todayDate+", pl change if it's wrong.)";
			}
			else if(errorMsg.indexOf("timed out")>=0)
			{
				mResponseErrorMsg = "Connection timed out";
			}
			else if(errorMsg.indexOf("UnknownHostException")>=0)
			{
				mResponseErrorMsg = "Host is unresolved";
			}
			else
				mResponseErrorMsg = null;

            httpResponse = null;
        }
        
      return httpResponse;
    }

    /**
     * Joins the pairs as key=value with &, in the map's iteration order. Values are URL-encoded as
     * UTF-8 and keys are not. For example, {a:"x y", b:null} gives "a=x+y&b=null". It returns null
     * for a null map or on any exception.
     */
    private String setRequestData (Map<String, String> paramMap){
        String qryStr = null;
        if(paramMap == null)
        {
            return qryStr;
        }
        StringBuilder param = new StringBuilder();
        try{
        	Set<String> keys = paramMap.keySet();
        	Iterator<String> i = keys.iterator();
        	while (i.hasNext()){
        		String key  =  i.next();
        		param.append( key );
        		param.append("=");
        		param.append(URLEncoder.encode(String.valueOf(paramMap.get(key)), "UTF-8"));
        		if(i.hasNext()){
        			param.append("&");
        		}
        	}
        	qryStr = param.toString();
        }catch(Exception e){
            Dlog.log(TAG,"setRequestData Exp:" + e);
        }
        return qryStr;
    }
    
    /**@category post
     * @param uri
     * @param params
     */
    public void postURL(String id, String uri, String contentType, Map<String, String> params, boolean internetRadio){           
        try{        	
        	// Stays empty for non-https URIs, so isSecurityRequest on the queued request reports
        	// false.
        	String security = "";
        	boolean startsWithHttps = StringUtil.StartsWith(uri,"https",false);        	
        	if(startsWithHttps){
        		security = "TLSv3";
        	}

        	// When proxy discovery is on, credentials are checked synchronously on the caller's
        	// thread before queueing. A failed check drops the request only when a notifier
        	// exists; otherwise it falls through to post.
        	if(HttpProxyDiscovery.isProxyDiscovery()){
				HttpProxyDiscovery mProxyDiscover = new HttpProxyDiscovery();
				
				if(!mProxyDiscover.isValidCredential(id, security, uri, params, contentType, mHttpClient, mLocalcontext)){
        			if(mNotifier!=null){
        				mNotifier.proxyAuthenticateFailed(id + " Proxy Authenticate Failed", true);
        				return;
        			}
				}
        	}
                
        	post(id, security, uri, contentType, params, internetRadio);
        }catch(Exception  e){
        	Dlog.log(TAG, "postURL Exp:" + e);
        }
    }

    /**@category post
     *
     * @param uri
     * @param params
     *
     * @param contentType    jpeg,text/xml of HTTP Header
     */
	private void post(String id, String security, String uri, String contentType, Map<String, String> params, boolean internetRadio){
		// Every queued request is recorded as POST.
		HTTPRequest givenRequest = new HTTPRequest(id,  security, HTTPRequest.POST,  uri, contentType, params);
		synchronized (mRequestList) {
			mRequestList.add(givenRequest);
			// notify wakes the single run thread blocked in wait, if there is one.
			mRequestList.notify();
		}
	}
}
