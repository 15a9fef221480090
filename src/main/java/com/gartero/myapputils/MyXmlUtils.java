package com.gartero.myapputils;

import com.gartero.dUtil.utils.Dlog;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Simple methods collected as needed basis
 */
public class MyXmlUtils 
{
	
	/** The tag. */
	private static String TAG = "MyXmlUtils";
	
	private String mFrom = "";
	public MyXmlUtils(String fromClass) 
	{
		mFrom = fromClass;
	}
	
	public static String getXmlFromMap(String rootTag, Map<String,String> map) 
	{ 
		String str = "";
		// Tags follow the map's key iteration order. Values are inserted verbatim with no
		// escaping.
		Iterator<String> k = map.keySet().iterator();
        if(!k.hasNext())
		{
			Dlog.log(TAG,"Map is Empty");
		}
        while (k.hasNext()) 
        { 
            String key = k.next(); 
            String value = map.get(key); 
            str += getXmlTagValue(key, value);
        }
        
        // An empty map gives "" without the root tag. An empty rootTag leaves the items unwrapped,
        // e.g. "r", {a=1} -> "<r><a>1</a></r>".
        if(str.length() > 0 && rootTag.length()>0)
        {
        	//found values and root Tag is not 0 length, embed root tag
	        str = getXmlTagValue(rootTag, str);
	        
        }
        return str;
	}
	
	public static String getXmlFromList(String tagName, List<String> list)
	{
		String str = "";
		for (int i = 0; i < list.size(); i++) 
		{
			String strValue = list.get(i);
			str += getXmlTagValue(tagName, strValue);
		}
		return str;
		
	}
	
	public static String getXmlTagValue(String tagName, String value)
	{
		String str = "";
		// An empty tagName drops the value and yields "".
		if(tagName.length() > 0)
		{
			str = "<"+tagName+">"+value+"</"+tagName+">";
		}
		return str;
	}
	
	public static String getXmlMultiTagValues(String... arguments)
	{
		String strout = "";
		try
		{
			// Arguments are name/value pairs, e.g. ("a","1","b","2") -> "<a>1</a><b>2</b>". With
			// an odd count the last name is dropped and the earlier pairs are still returned. A
			// null name drops its pair, and the null is written back into the caller's array.
			for (int i = 0; i < arguments.length; i+=2) 
			{
				if(arguments[i] == null)
				{
					arguments[i] = "";
				}
				strout += getXmlTagValue(arguments[i], arguments[i+1]);
			}
			return strout;
		}
		catch(Exception ex)
		{
			Dlog.log(TAG, "getXmlMultiTagValues"+ex);
		}
		return strout;
	}	
	
	
	 /**
 	 * Gets the document.
 	 *
 	 * @param response - XML value as String
 	 * @return Document (XML DOM parser)
 	 */
 	public Document getDocument(String response)
	 {
		 // Returns null when parsing fails, so callers must check before use.
		 Document _doc = null;
		 try
		 {
			 // Factory settings must be made before newDocumentBuilder(), because the builder
			 // takes its configuration when created.
			 DocumentBuilderFactory dbf =
				 DocumentBuilderFactory.newInstance();
			 try
			 {
				 // refuse DOCTYPE declarations to keep external entities out
				 dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			 }
			 catch (Exception featureExp)
			 {
				 // parser does not support this feature
			 }
			 dbf.setExpandEntityReferences(false);
			 DocumentBuilder db = dbf.newDocumentBuilder();
		     _doc = db.parse(new InputSource(new StringReader(response)));
		     // Merges adjacent text nodes, so getFirstChildValue sees whole text runs.
		     _doc.getDocumentElement().normalize();
		 }
		 catch (Exception e) 
		 {
			 Dlog.log(TAG, mFrom+"response:"+response);
			 Dlog.logE(TAG, mFrom+"ERROR on xmlReader Constructor :"+e.getMessage());
		 }
		 return _doc;
	 }
 	
 	/**
 	 * Get First Child Value
 	 *
 	 * @param node the node
 	 * @return the value
 	 */
 	public String getFirstChildValue(Node node)
	 {
		 String strInfo = "";
		 // Gives "" when the first child is an element, because element node values are null. Only
		 // the first child is read, so text split by a comment or CDATA section is cut short.
		 if(node != null && node.getFirstChild()!=null && node.getFirstChild().getNodeValue() != null)
		 {
			 //a.k.a innertext value
			 strInfo = node.getFirstChild().getNodeValue();
		 }
		 return strInfo;
	 }
 	
 	public int getFirstChildValueAsInt(String tagName, Node XMLNode)
 	{
 		return getNumber(tagName, getFirstChildValue(XMLNode));
 	}

 	/**
 	 * Gets the number.
 	 *
 	 * @param tagName the tag name used in the log
 	 * @param str the str
 	 * @return the number, or -1 if it cannot be parsed
 	 */
 	private int getNumber(String tagName, String str)
	 {
		 // -1 is also what a parsed "-1" returns, so the two cannot be told apart.
		 int ret = -1;
		 try
		 {
			 ret = Integer.parseInt(str);
		 }
		 catch(Exception e)
		 {
			 Dlog.log(TAG, "Exception : "+tagName+" : "+e);
		 }
		 return ret;
	 }
 	
	public static String changeAttributeValue(String xmlContents, String findNodeTag, String findNodeAttributeTag, String newTagValueOfAttribute)
	{
		// Any parse failure, no matching element or no matching attribute returns xmlContents
		// unchanged.
		String ret = xmlContents;
		try
		{
			MyXmlUtils xmlReader = new MyXmlUtils("???");
			Document doc = xmlReader.getDocument(xmlContents);
			if(doc != null)
			{
				NodeList nodeList = doc.getElementsByTagName(findNodeTag);
				int length = nodeList.getLength();
				if(nodeList != null && length >= 1)
				{
					for (int i = 0; i < length; i++) 
					{
						Node node = nodeList.item(i);
						String strNodeName = node.getNodeName();
						
						if(strNodeName.compareToIgnoreCase(findNodeTag)==0)
						{
							NamedNodeMap m = node.getAttributes();
							int mLength = m.getLength();
							for (int j = 0; j < mLength; j++) 
							{
								String strNodeAttribName = m.item(j).getNodeName();
								String strNodeAttribValue = m.item(j).getNodeValue();
								// Names compare ignoring case. Only the first matching attribute
								// on the first matching element is used.
								if(strNodeAttribName.compareToIgnoreCase(findNodeAttributeTag)==0)
								{
									//let's embed our newTagValueOfAttribute for this one
									// The text is changed from this element's start tag (the
									// i-th one) on, once, so other elements keep their values.
									int at = -1;
									for (int n = 0; n <= i; n++)
										at = xmlContents.indexOf("<"+strNodeName, at+1);
									String oldAttrib = strNodeAttribName+"=\""+strNodeAttribValue+"\"";
									at = xmlContents.indexOf(oldAttrib, at);
									if(at >= 0)
										ret = xmlContents.substring(0, at)+strNodeAttribName+"=\""+newTagValueOfAttribute+"\""+xmlContents.substring(at+oldAttrib.length());
									return ret;
								}
							}
							
						}
					}
				}
				else
				{
					Dlog.log(TAG, "changeAttributeValue : null");
				}
			}
		}
		catch (Exception e) 
		{
			Dlog.log(TAG, "Exception : "+findNodeTag+" : "+e);
		}
		
		return ret;
	}	
}
