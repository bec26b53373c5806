/*
 * Checks the local message store through DbOperation alone, without the stub server. It adds two
 * contacts and three messages, one of them incoming, then follows the read flag, the per-partner
 * chat list and contact removal. The incoming message counts as new until mark_chat_as_read_send,
 * and only then joins the history. The chat list gives one row per partner with the contact's
 * name, and removing contact 2 drops its detail and its chat-list row.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ta.spadacom.utils.DbOperation;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbOperationTest {

	@Test
	public void readFlagPartnerListAndContactRemoval() {
		DbOperation db = new DbOperation(RuntimeEnvironment.getApplication());
		db.open();
		db.insert_contacts2(2, "Budi", "", "reg-budi", 1);
		db.insert_contacts2(3, "Citra", "", "reg-citra", 1);
		// Message 10 is the only incoming one; the other two are sent by account 1.
		db.insert_chat_from_other(10, 1, 2, "hi", "-1", "2026-12-01 10:00:00");
		db.insert_chat("11", "1", "2", "hello", "-1", "2026-12-01 10:01:00");
		db.insert_chat("12", "1", "3", "hey", "-1", "2026-12-01 09:00:00");

		// an incoming message is new until it is marked read, then old
		assertEquals("hi", db.get_new_chat("2").get(0)[3]);
		assertEquals(1, db.get_old_chat("1", "2").size());
		db.mark_chat_as_read_send(10);
		assertEquals(0, db.get_new_chat("2").size());
		assertEquals(2, db.get_old_chat("1", "2").size());

		// one row per partner, with the contact's name
		ArrayList<String[]> list = db.get_list_chat();
		assertEquals(2, list.size());
		assertEquals("Budi", list.get(0)[1]);
		assertEquals("Citra", list.get(1)[1]);

		// removing a contact removes its messages
		db.emptyCont(2);
		assertNull(db.friend_detail(2));
		assertEquals(1, db.get_list_chat().size());
		// Column 0 of a chat-list row is the partner id, as text.
		assertEquals("3", db.get_list_chat().get(0)[0]);
		db.close();
	}
}
