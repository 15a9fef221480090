/*
 * Parses an XML response string into a DOM document in the constructor and then answers queries
 * against it. The text first passes through parseSpecialChars, which turns &lt; and &gt; into
 * brackets and keeps only the span from '<?xml' through the closing string tag. getErrCode and
 * getXmlErrList test whether error elements exist. getXmlData and getParseData clear and refill
 * the shared m_List with text values found under the given tags. If parsing fails, m_doc stays
 * null and later queries either return a fallback or throw.
 */
package com.gartero.dUtil.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlReader {

	Document 		m_doc;
	/**
	 * getParseData returns this same instance, so each new query clears and refills a list a
	 * caller may still hold.
	 */
	ArrayList<String> m_List = new ArrayList<String>();
	
	public XmlReader(String response) 
	{
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities where the parser supports it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception ignored) {
			}
			try {
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			String s = parseSpecialChars(response);
			m_doc = db.parse(new InputSource(new StringReader(s)));
			m_doc.getDocumentElement().normalize();
		} catch (Exception e) {
			// m_doc stays null and the failure is only logged, so callers see it through the query
			// methods.
			Dlog.log("XmlReader:ERROR on xmlReader Constructor :"+e.getMessage());
		}
	}

	/**
	 * This function unescapes the response xml message and trims it to
	 * the part from "<?xml" up to the closing string tag.
	 */
	public String parseSpecialChars(String xmlString) {
		// Only &lt; and &gt; are unescaped; other entities such as &amp; stay as they are.
		int i = xmlString.indexOf("&lt;");
		if (i >= 0) {
			xmlString = xmlString.replace("&lt;", "<");
		}
		i = xmlString.indexOf("&gt;");
		if (i >= 0) {
			xmlString = xmlString.replace("&gt;", ">");
		}
		i = xmlString.indexOf("<?xml");
		int j = xmlString.indexOf("</string>");
		// j + 9 is the length of '</string>', so the closing tag is kept: 'junk<?xml
		// v?><string>x</string>tail' gives '<?xml v?><string>x</string>'. Without '<?xml', i is
		// -1, substring throws and the constructor's catch leaves the document null.
		return xmlString.substring(i, j + 9);
	}

	public int getErrCode() 
	{
		// Stays -1 when any err element exists or when the lookup throws, as on a null document.
		// It is 0 only when none is found.
		int errCode = -1;
		try{
			NodeList nodeLst = m_doc.getElementsByTagName("err");
			if (nodeLst.getLength() !=0)
			{	
				Dlog.log("XmlReader:getErrCode found");
				errCode = -1;	
			}
			else			 
			{
				errCode = 0;			
			}
			
		}catch (Exception ex) {
			Dlog.log("XmlReader:getErrCode Err :"+ ex.getMessage());
		}
		
		return errCode;		
	}

	public boolean getXmlErrList(String errTag) 
	{
		boolean returnValue = true;
		// True when at least one errTag element is present, or when the response did not parse.
		if (m_doc == null)
			return returnValue;
		NodeList nodeLst = m_doc.getElementsByTagName(errTag);		
		
		if (nodeLst.getLength() !=0)
		{
			Dlog.log("XmlReader:ERROR : response");	
			returnValue = true;	
		}
		else			 
		{
			Dlog.log("XmlReader:VALID : response");	
			returnValue = false;			
		}
		
		return returnValue;
	}
	/**
	 * Collects the first child's value of every parTag element, so '<n>a</n><n>b</n>' gives [a,
	 * b]. There is no try block, so a null document or an element with no children throws to the
	 * caller.
	 */
	public void getXmlData(String parTag) 
	{
		m_List.clear();
		NodeList nodeLst = m_doc.getElementsByTagName(parTag);

		for (int k = 0; k < nodeLst.getLength(); ++k) 
		{
			Node parent = nodeLst.item(k);

			// If the first child is an element rather than text, getNodeValue returns null and
			// that null is added to the list.
			m_List.add(parent.getChildNodes().item(0).getNodeValue());
				
		}
	}

	/**
	 * For each parTag element, scans its direct children and takes the first-child value of each
	 * one whose name contains chlTag. Matching is by substring, so 'num' also matches 'phonenum'.
	 * Returns null when no parTag exists or on an exception, and otherwise the shared list.
	 */
	public List<String> getXmlData(String parTag, String chlTag) 
	{
		try {
			m_List.clear();
			NodeList nodeLst = m_doc.getElementsByTagName(parTag);
			if (nodeLst.getLength() >= 1) 
			{
				for (int k = 0; k < nodeLst.getLength(); ++k) 
				{
					Node parent = nodeLst.item(k);
 
					int i = 1;
					NodeList parentList = parent.getChildNodes();
					for (i = 0; i < parentList.getLength(); ++i) 
					{						
						Node child = parentList.item(i);
						if (child.getNodeName().indexOf(chlTag) >= 0) 
						{
							NodeList inNodeList = child.getChildNodes();
    						Node nod;
							if (inNodeList == null) 
    		               {
    		                     Dlog.log("XmlReader: nlist is null:");    		                       
    		               } 
    						else
    						{
    						   nod = inNodeList.item(0);
    						   if (nod == null)
    						   {
    						       Dlog.log("XmlReader: Node n is null:");
    						   }
    		                  else
    		                  {    		                        
    		                        m_List.add( nod.getNodeValue()); 
    		                  }
    						}
						}
					}
				}
				return m_List;
			} 
			else
			{
				Dlog.log("XmlReader:getSipPhoneList CT Tag not found");	
				return null;	
			}

		} catch (Exception ex) {
			Dlog.log("XmlReader:getXmlData Exception :"+ ex.getMessage());
			return null;
		}
	}
	
	/**
	 * One tag runs the single-level getXmlData and two tags run the parent/child form. Any other
	 * count returns m_List left over from the previous query. The two-tag form's return value is
	 * ignored, so a missing parent tag gives the cleared list here instead of null.
	 */
	public ArrayList<String> getParseData(String ...args)
	{
		ArrayList<String> result;
		try{
		int argLen = args.length;
		
			if (argLen == 1)
				getXmlData(args[0]);
			
			if (argLen == 2)
				getXmlData(args[0],args[1]);
			result = m_List;
		}catch (Exception ex) 
		{
			Dlog.log("XmlReader:ERROR on getParseData" + ex.getMessage());
			result = null;
		} 			
		
		return result;  
	}	
}
