/*
 * Checks the chat cipher. The sender's key, built from two user ids and a twelve-digit time,
 * matches the one derived from the posted date string. Both sample inputs survive encryption and
 * decryption, and a key with the ids swapped does not recover the text.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ta.spadacom.security.Decripted;
import com.ta.spadacom.security.Encripted;
import com.ta.spadacom.security.GenerateKey;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	@Test
	public void bothPhonesMakeTheSameKeyAndOnlyItDecrypts() throws Exception {
		String posted = "2026-12-17 09:30:05";
		String sender = new GenerateKey().getKey("4", "9", "261217093005");
		// Reformats the yyyy-MM-dd HH:mm:ss date as yyMMddHHmmss, which gives the same twelve
		// digits passed to the sender's key.
		String time = new SimpleDateFormat("yyMMddHHmmss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(posted));
		assertEquals(sender, new GenerateKey().getKey("4", "9", time));

		String text = "it%30s%20me";
		String picture = "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRof\nHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/\n";
		for (String plain : new String[] {text, picture}) {
			String cipher = new Encripted().encrypt(plain, sender);
			assertNotEquals(plain, cipher);
			assertEquals(plain, Decripted.decrypt(cipher, sender));
		}

		String cipher = new Encripted().encrypt(text, sender);
		String other = new GenerateKey().getKey("9", "4", "261217093005");
		String wrong;
		try {
			wrong = Decripted.decrypt(cipher, other);
		} catch (IllegalArgumentException refused) {
			wrong = null;
		}
		assertNotEquals(text, wrong);
	}
}
