/*
 * Holds one queued HTTP request without setters: caller id, security label, method code, target
 * URI, content type and optional form fields.
 */
package com.gartero.dUtil.http;

import java.util.Map;

public class HTTPRequest {
	
	public static final int POST = 0;
	public static final int GET = 1;
	public static final int PUT = 2;
	
	private int method;
	private String security;
	private String id;
	private String uri;
	private String contentType;
	
	private Map<String, String> postFields;
	
	public HTTPRequest(String id, String security, int method, String uri, String contentType, Map<String, String> postFields){		
		this(id,security,method,uri,contentType);
		this.postFields = postFields;
	}
	
	/**
	 * Leaves postFields null; only the six-argument form sets them.
	 */
	public HTTPRequest(String id, String security, int method, String uri, String contentType){
		this.method = method;		
		this.id = id;
		this.contentType = contentType;
		this.uri = uri;
		this.security = security;
	}
	
	/**
	 * True for any non-null, non-empty label; HttpProtocolHandler sets one only when the URI
	 * starts with https.
	 */
	public boolean isSecurityRequest(){
		return (security != null && !security.equals(""));
	}
	
	public int getMethod() {
		return method;
	}
	
	public String getId(){
		return id;
	}

	public String getUri() {
		return uri;
	}

	public String getContentType() {
		return contentType;
	}

	public Map<String, String> getPostFields() {
		return postFields;
	}

	public String getSecurity() {
		return security;
	}
	
	
	
}
