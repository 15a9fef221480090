/*
 * Base for messages: keeps the type code given at construction and an XML string set later, and
 * setXmlString returns its argument.
 */
package com.gartero.dUtil.messages;

public class BaseMessage extends MessageConstants
{
	private String mXmlStr;
	private int mMessageType;

	public BaseMessage (int type)
	{
		super(type);
		mMessageType = type;
	}

	public int Type()
	{
		return mMessageType;
	}

	public String getXmlString()
	{
		return mXmlStr;
	}
	
	public String setXmlString(String xmlStr)
	{
		mXmlStr = xmlStr;	
		
		return xmlStr;
	}
};
