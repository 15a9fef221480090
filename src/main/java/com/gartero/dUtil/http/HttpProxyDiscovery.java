/*
 * Finds which authentication scheme a configured HTTP proxy accepts and applies it to a caller's
 * Apache HttpClient. setProxyDiscovery stores the proxy address, port and credentials in static
 * fields shared by every instance, so it must run before isValidCredential. isValidCredential
 * first sends a GET through a private discovery client to read the proxy's Proxy-Authenticate
 * headers. It then configures the caller's client for each scheme found and POSTs to the request
 * URL. The first response whose status is not 407 fixes the scheme in mProxyType and ends the
 * search; exceptions are logged, not thrown.
 */
package com.gartero.dUtil.http;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.dUtil.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class HttpProxyDiscovery 
{
	private static String TAG = "HttpProxyDiscovery";
	
	/**
	 * Written only by setProxyDiscovery; being static, these are shared by all instances and read
	 * by the probe and by the scheme setters.
	 */
	private static String mProxyAddress;
	private static int mProxyPort;
	private static String mProxyUsername;
	private static String mProxyPassword;
	
//PassThough is used for allowing connection without proxy is to be considered as or equal to proxy 
	private static String mProxyType = ""; 

	/**
	 * Set true by setProxyDiscovery; cleared by setDisableProxy, and by isValidCredential once a
	 * scheme works, so the proxy is probed once rather than before every request.
	 */
	public static boolean mProxyDiscoveryDone = false;
	/**
	 * True from setProxyDiscovery until setDisableProxy; unlike mProxyDiscoveryDone, a successful
	 * probe leaves it set.
	 */
	public static boolean mViaProxy = false;
	/**
	 * Proxy Authentication Required; in isValidCredential any other status, even an error status,
	 * counts as the scheme working.
	 */
	private int AUTHENTICATION_FAILED = 407;
	/**
	 * Marker for a proxy that sent no Proxy-Authenticate header; the other two are matched
	 * case-sensitively against the first word of each header value.
	 */
	private String PROXY_TYPE_PASSTHROUGH = "PassThrough";
	private String PROXY_TYPE_DIGEST = "Digest";
	private String PROXY_TYPE_BASIC = "Basic";
	
    /**
     * The caller's client, replaced on each isValidCredential call; the scheme setters change its
     * params and credentials, and those changes stay on that client after the call.
     */
    private DefaultHttpClient mHttpClient;
    /**
     * Separate client used only for the header probe, so the probe's route setting is kept off the
     * caller's client.
     */
    private DefaultHttpClient mDiscoveryClient;
    
    private List<String> mProxyTypeList;
    private HttpContext mLocalContext;
    /**
     * Holds the last probe or trial POST response and is overwritten by each request.
     */
    private HttpResponse mResponse;
    
	public HttpProxyDiscovery() 
	{
		mDiscoveryClient = new DefaultHttpClient();		
	}

	/**
	 * Clears proxy use and the found scheme; the stored address and credentials stay until the
	 * next setProxyDiscovery.
	 */
	public static void setDisableProxy()
	{
		mProxyDiscoveryDone = false;
		mViaProxy = false;
		mProxyType = "";
	}
	
	/**
	 * True while a probe is pending, that is after setProxyDiscovery and before a scheme succeeds
	 * in isValidCredential.
	 */
	public static boolean isProxyDiscovery()
	{
		Dlog.log(TAG, "isProxyDiscovery "+mProxyType);
		return mProxyDiscoveryDone;
	}

	public static boolean isViaProxy()
	{
		return mViaProxy;	
	}
	
	/**
	 * Also clears any scheme found for an earlier proxy.
	 */
	public static void setProxyDiscovery(String proxyAddress, int proxyPort, String proxyUsername , String proxyPwd)
	{
		Dlog.log(TAG, "setProxy");

		mProxyType = "";
		mProxyDiscoveryDone = true;
		mViaProxy = true;
		mProxyAddress = proxyAddress;
		mProxyPort = proxyPort;
		mProxyUsername = proxyUsername;
		mProxyPassword = proxyPwd;
	}
	

	/**
	 * Returns the scheme names the proxy asks for, in header order, each being a
	 * Proxy-Authenticate value cut by StringUtil.TillDelimiter at a space. With no such header the
	 * list holds only PassThrough. On an exception it returns whatever was collected so far,
	 * possibly nothing, and an empty list makes isValidCredential try no scheme.
	 */
	private List<String> getProxyTypes(HttpHost httpProxyHost)
	{
		Dlog.log(TAG,"proxyInitInfo");
		List<String> hdrVal = new ArrayList<String>();
		try 
		{
			// Sends the probe through the proxy by setting it as the default route.
			mDiscoveryClient.getParams().setParameter("http.route.default-proxy", httpProxyHost);
			
			HttpGet method = new HttpGet(mProxyAddress);
			// The target port is fixed at 80 over plain http.
			HttpHost target = new HttpHost(mProxyAddress, 80, "http");
			mResponse = mDiscoveryClient.execute(target,method);

			Header[] headers = mResponse.getAllHeaders();
			// Header names are gathered first only to test for Proxy-Authenticate before reading
			// the values.
			List<String> headerList = new ArrayList<String>();
			for (int i = 0; i < headers.length; i++) 
			{
				 headerList.add(headers[i].getName());
			}
			if(  headerList.contains ( "Proxy-Authenticate" ) )
			{
					for (int i = 0; i < headers.length; i++) 
					{
						 Header h = headers[i];
						 if(h.getName().equals("Proxy-Authenticate"))
						 {
							 Dlog.log("Proxy Types:"+ h.getValue());
							 String proxyType = StringUtil.TillDelimiter(h.getValue(), " ");
							 hdrVal.add(proxyType);
						 }
					}
			}

			else
				hdrVal.add(PROXY_TYPE_PASSTHROUGH);
		}
		catch (Exception e)
		{
			Dlog.log(TAG, "proxyInitInfo  Exp:"+e);
			Dlog.error(TAG, e);
		}
		return hdrVal;
	}

	
	
	/**
	 * Returns true once a scheme gets a non-407 response to the POST, leaving the caller's client
	 * configured for that scheme. Returns false if every scheme fails, the probe yields none, or
	 * an error occurs. Relies on the static proxy settings, so setProxyDiscovery must have run
	 * first. The id, security, params and contentType arguments are used only to build the
	 * HTTPRequest whose URI is posted.
	 */
	public boolean isValidCredential(String id, String security, String url, Map<String, String> params, String contentType, DefaultHttpClient httpClient, HttpContext localContext)
    {
		Dlog.log(TAG, "isValidCredential");

		try 
		{
			mHttpClient = httpClient;

			HTTPRequest givenRequest = new HTTPRequest(id, security,  HTTPRequest.POST, url , contentType, params);
			HttpHost httpProxyHost = new HttpHost(mProxyAddress, mProxyPort, "http");
			mProxyTypeList = getProxyTypes(httpProxyHost);
			// Must be set before the loop, because the scheme setters and getResponseFromUrl both
			// read mLocalContext.
			mLocalContext = localContext;
			for (int i = 0; i < mProxyTypeList.size(); i++) 
			{
				try 
				{
					 String proxyType = mProxyTypeList.get(i);
					 
					 // A name other than the three known ones configures nothing but still sends
					 // the POST with whatever setup the client already has.
					 if(proxyType.equals(PROXY_TYPE_PASSTHROUGH))
						 setPassThroughProxy (httpProxyHost);
					 else if(proxyType.equals(PROXY_TYPE_DIGEST))
					 {
						 setDigestProxyAuthentication(httpProxyHost);
					 }
					 else if(proxyType.equals(PROXY_TYPE_BASIC))
					 {
						 setBasicProxyAuthentication(httpProxyHost);	 
					 }
					 else
						 Dlog.log(TAG, "Proxy Not Setting");

					mResponse = getResponseFromUrl(givenRequest.getUri());
					// Null means the POST threw an exception; the loop then moves on to the next
					// scheme.
					if(null != mResponse )
					{
						int resCode = mResponse.getStatusLine().getStatusCode();
						Dlog.log(TAG, "HTTP response code" + resCode );
						if(resCode != AUTHENTICATION_FAILED)
						{
							Dlog.log(TAG, "HttpProxyDiscovery successfull : "+ proxyType);
							// Clearing the flag marks discovery as finished, so isProxyDiscovery
							// reports false from here on.
							mProxyDiscoveryDone = false;
							mProxyType = proxyType;
							return true;
						}
						else
							Dlog.log(TAG, "Authentication failed :"+ proxyType );
					}
				} 
				catch (Exception e)
				{
					// A failure on one scheme is logged and the next scheme is tried.
					Dlog.log(TAG, "isValidCredential FOR-LOOP Exp" + e);
					Dlog.error(TAG, e);
				}
			}
		} 
		catch (Exception e) 
		{
			Dlog.log(TAG, "isValidCredential Exp"+e);
			Dlog.error(TAG, e);
		}
 		
    	return false;
    }	

		
	/**
	 * POSTs to url with a form content type through mHttpClient and mLocalContext, aimed at the
	 * host taken from the URL. The body is consumed so the connection can be released. Returns
	 * null on any exception, including a response that carries no entity.
	 */
	private HttpResponse getResponseFromUrl(String url)
	{
		HttpResponse response;
		try 
		{
			Dlog.log(TAG, "getResponseFromUrl():" + url);
			HttpPost httpPost = new HttpPost(url);
	        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
	        
	        HttpHost target = URIUtils.extractHost(httpPost.getURI());
			response = mHttpClient.execute(target, httpPost, mLocalContext);
			response.getEntity().consumeContent();

	        Dlog.log(TAG, "Connection via Proxy");
		} 
		catch (Exception e) 
		{
	        Dlog.logE(TAG, "getResponseFromUrl Exception: "+ e);
	        response = null;
		}
        return response;
	}
	
	private HttpRequestInterceptor getHttpRequestInterceptor(final String proxyType) 
	{
		try 
		{
			new HttpRequestInterceptor() 
			{
		        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException 
		        {
		          AuthState    authState         = (AuthState)       context.getAttribute("http.auth.target-scope");
		          CredentialsProvider           credsProvider     = (CredentialsProvider)    context.getAttribute("http.auth.credentials-provider");
		          HttpHost                      targetHost        = (HttpHost)        context.getAttribute("http.target_host");

		          // If not auth scheme has been initialized yet
		          if (authState.getAuthScheme() == null) 
		          {
		                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
		                // Obtain credentials matching the target host
		                Credentials creds = credsProvider.getCredentials(authScope);
		                // If found, set the matching scheme preemptively
		                if (creds != null) 
		                {
		                	if(proxyType.equals(PROXY_TYPE_BASIC))
		                		authState.setAuthScheme(new BasicScheme()); //Basic Authentication
		                	
		                	if(proxyType.equals(PROXY_TYPE_DIGEST))
		                		authState.setAuthScheme(new DigestScheme()); //For Digest Authentication
		                	
		                	authState.setCredentials(creds);
		                }
		          }
		        }
		        
  	      };
		} 
		catch (Exception e) 
		{
			Dlog.error(TAG, e);
		}
	    return null;
	}
	
	/**
	 * Only routes the client through the proxy; no credentials are registered.
	 */
	private void setPassThroughProxy(HttpHost httpProxyHost)
	{
		Dlog.log(TAG,"setPassThroughProxy");
	    try 
	    {
	   		mHttpClient.getParams().setParameter("http.route.default-proxy", httpProxyHost);
	   	}
	   	catch(Exception e)
	    {
	   		Dlog.log(TAG, "setPassThroughProxy():"+ e);
	    }
	}
	
	private void setDigestProxyAuthentication(HttpHost httpProxyHost)
	{
		Dlog.log(TAG, "setDigestProxyAuthentication");
		try 
		{
			// A null host and realm make the scope match any host on the proxy port, so the
			// credentials apply to the proxy under any host name.
			AuthScope auScope = new AuthScope(null, mProxyPort, null);
			
		    DigestScheme digest = new DigestScheme();
		    mLocalContext.setAttribute("DigestAuth", digest);
			CredentialsProvider credentialsProvider = mHttpClient.getCredentialsProvider();

			credentialsProvider.setCredentials(auScope, new UsernamePasswordCredentials(mProxyUsername, mProxyPassword));
        	mHttpClient.addRequestInterceptor(getHttpRequestInterceptor(PROXY_TYPE_DIGEST), 0);
        	// The proxy route is set on the caller's client, not on the discovery client.
        	mHttpClient.getParams().setParameter("http.route.default-proxy", httpProxyHost);
        	
		} 
		catch (Exception e) 
		{
			Dlog.error(TAG, e);
		}
	}


	private void setBasicProxyAuthentication(HttpHost httpProxyHost)
	{
		Dlog.log(TAG, "setBasicProxyAuthentication");
		try 
		{
			// Uses the same any-host scope as the digest path, so a Basic attempt after a Digest
			// attempt overwrites the same credentials entry.
			AuthScope auScope = new AuthScope(null, mProxyPort, null);
			
		    BasicScheme basicAuth = new BasicScheme();
		    mLocalContext.setAttribute("BasicAuth", basicAuth);
		    CredentialsProvider credentialsProvider = mHttpClient.getCredentialsProvider();
			credentialsProvider.setCredentials(auScope, new UsernamePasswordCredentials(mProxyUsername, mProxyPassword));
        	mHttpClient.addRequestInterceptor(getHttpRequestInterceptor(PROXY_TYPE_BASIC), 0);
        	mHttpClient.getParams().setParameter("http.route.default-proxy", httpProxyHost);
		} 
		catch (Exception e) 
		{
			Dlog.error(TAG, e);
		}
	}
}
