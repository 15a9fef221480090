/*
 * Checks that XmlReader, given a string element whose text holds escaped XML for two CT records,
 * returns the SIPID values of both in order, and that a plain-text reply that is not XML counts as
 * an error.
 */
package com.gartero.dUtil.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class XmlReaderTest {
	@Test
	public void childValuesIncludeEachParentsFirstChild() {
		XmlReader reader = new XmlReader("<?xml version=\"1.0\" encoding=\"utf-8\"?><string>"
				+ "&lt;CT&gt;&lt;SIPID&gt;alice&lt;/SIPID&gt;&lt;N&gt;Alice&lt;/N&gt;&lt;/CT&gt;"
				+ "&lt;CT&gt;&lt;SIPID&gt;bob&lt;/SIPID&gt;&lt;N&gt;Bob&lt;/N&gt;&lt;/CT&gt;</string>");
		assertEquals(Arrays.asList("alice", "bob"), reader.getParseData("CT", "SIPID"));
	}

	@Test
	public void responseThatDidNotParseIsReportedAsAnError() {
		// The text is not XML at all, so getXmlErrList must report an error.
		assertTrue(new XmlReader("Service Unavailable").getXmlErrList("err"));
	}
}
