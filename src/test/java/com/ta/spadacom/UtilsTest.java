/*
 * Checks that SHA1Utility gives a lowercase hex digest and that JSON_Handler.getData returns null
 * for a body that is not a JSON object.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.JSON_Handler;
import com.ta.spadacom.utils.SHA1Utility;

import org.junit.Test;

public class UtilsTest extends AppTestBase {

	@Test
	public void sha1IsLowercaseHex() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1Utility.getSHA1("abc"));
	}

	@Test
	public void jsonHandlerGivesNullForABodyThatIsNotAnObject() {
		// The stub server answers any gcm/ path with a JSON array, which is empty here.
		assertNull(new JSON_Handler().getData(Common.server + "gcm/nobody", null));
	}
}
