/*
 * Makes server calls that queue pushes for the registration id reg-ana, hands them to the app, and
 * checks what each kind does. An invite starts the confirm screen, and an accept or a profile
 * update rewrites the stored contact. A chat is decrypted into the unread list with one
 * notification, and a push without a type starts nothing. Each test begins from the three accounts
 * set up before it.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ta.spadacom.security.Encripted;
import com.ta.spadacom.security.GenerateKey;
import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DataBaseHelper;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Pushes from the stub server reach Ana's phone through the receiver and the handler. */
public class PushTest extends AppTestBase {

	@Before
	public void accounts() throws Exception {
		anaBudiAndCitra();
	}

	@Test
	public void inviteOpensConfirmInvite() throws Exception {
		call("user/invite_friend?user_id=2&email=ana@mail.com");
		deliverPushes("reg-ana");
		Intent confirm = shadowOf(app).getNextStartedActivity();
		assertInviteFromBudi(confirm);
	}

	@Test
	public void acceptAndProfileUpdateReachTheContact() throws Exception {
		// The server's invite id is saved locally as a pending invite with status 0; delivering
		// the accept is then expected to set status to 1.
		int invite = call("user/invite_friend?user_id=1&email=citra@mail.com").getJSONObject("data").getInt("user_friend_id");
		DbOperation db = new DbOperation(app);
		db.open();
		db.insert_invite(invite, 1, 3, 0);
		db.close();
		// The friendship is not accepted yet, so the stub queues no update_profile push for this
		// upload; pic3.jpg is still expected once the accept is delivered.
		call("user/update_profile?user_id=3&name=Citra&status=&image=" + URLEncoder.encode(picture(), "UTF-8"));
		call("user/accept_invite?user_id=3&to_user_id=1&users_friend_id=" + invite);
		deliverPushes("reg-ana");
		db.open();
		assertEquals("Citra", db.friend_detail(3)[0]);
		db.close();
		Cursor marked = new DataBaseHelper(app, "", null, 0).getReadableDatabase().rawQuery("SELECT status FROM users_friend", null);
		marked.moveToFirst();
		assertEquals(1, marked.getInt(0));
		marked.close();
		assertTrue(new File(Common.profilepic_local_path, "pic3.jpg").length() > 0);

		// image=-1 leaves the server's picture unchanged, and the push to the now-accepted friend
		// carries only the new name and status.
		call("user/update_profile?user_id=3&name=Citra%20Dewi&status=away&image=-1");
		deliverPushes("reg-ana");
		db.open();
		assertEquals("Citra Dewi", db.friend_detail(3)[0]);
		assertEquals("away", db.friend_detail(3)[1]);
		db.close();
	}

	@Test
	public void chatIsDecryptedStoredUnreadAndNotified() throws Exception {
		befriend(2, 1, "ana@mail.com");
		DbOperation db = new DbOperation(app);
		db.open();
		db.insert_contacts2(2, "Budi", "", "reg-budi", 1);
		db.close();
		// The key combines sender id, receiver id and the send time as yyMMddHHmmss, the same
		// digits as the date parameter below, so decryption works only if the receiver derives it
		// the same way. The %20 in the plain text comes back decoded as a space.
		String cipher = new Encripted().encrypt("see%20you", new GenerateKey().getKey("2", "1", "261217101500"));
		call("user/chatting_android2?user_id=2&to_user_id=1&image=-1&date=2026-12-17%2010:15:00&chat=" + URLEncoder.encode(cipher, "UTF-8"));
		deliverPushes("reg-ana");
		db.open();
		ArrayList<String[]> unread = db.get_new_chat("2");
		db.close();
		assertEquals("see you", unread.get(0)[3]);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		// Contact 3 has no row in the local contacts table, yet its chat is still stored as
		// unread.
		befriend(3, 1, "ana@mail.com");
		cipher = new Encripted().encrypt("hello", new GenerateKey().getKey("3", "1", "261217101600"));
		call("user/chatting_android2?user_id=3&to_user_id=1&image=-1&date=2026-12-17%2010:16:00&chat=" + URLEncoder.encode(cipher, "UTF-8"));
		deliverPushes("reg-ana");
		db.open();
		assertEquals("hello", db.get_new_chat("3").get(0)[3]);
		db.close();
	}

	@Test
	public void pushWithoutTypeIsIgnored() {
		Intent deleted = new Intent().putExtra("message_type", "deleted_messages");
		// onHandleIntent is called directly, with an intent that has a message_type but no type
		// extra.
		Robolectric.buildService(IccGcmMessageHandler.class, deleted).create().get().onHandleIntent(deleted);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
