/*
 * Checks that parseBuddyCheckResponse returns null for a reply that carries an err code and
 * message instead of a buddy list.
 */
package com.gartero.dWS;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {
	@Test
	public void buddyCheckErrorReplyGivesNoList() {
		assertNull(new DataModel().parseBuddyCheckResponse("<damaka><err>9</err><errMsg>Server error</errMsg></damaka>"));
	}
}
