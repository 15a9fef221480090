/*
 * Checks that changeAttributeValue sets size to 4 on the first font element only, leaving the
 * earlier b element's size and the second font's size at 2.
 */
package com.gartero.myapputils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyXmlUtilsTest {
	@Test
	public void changeAttributeValueChangesOnlyTheFirstMatchingElement() {
		String xml = "<p><b size=\"2\"/><font size=\"2\">a</font><font size=\"2\">b</font></p>";
		assertEquals("<p><b size=\"2\"/><font size=\"4\">a</font><font size=\"2\">b</font></p>",
				MyXmlUtils.changeAttributeValue(xml, "font", "size", "4"));
	}
}
