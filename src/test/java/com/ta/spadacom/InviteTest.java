/*
 * Covers contacts and invitations on account 1's phone against a stub server holding accounts 1, 2
 * and 3. It deletes a contact through ContactAction and checks that the server friendship and the
 * local rows go, while a refused delete keeps them. It lists a pending invite in InviteActivity
 * and opens ConfirmInvite from it, and it sends an invite by email once and sees a second one
 * fail. It also accepts invites in ConfirmInvite, checking the contact rows and the downloaded
 * picture.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Deleting a contact, invitations and accepting one, on Ana's phone. */
public class InviteTest extends AppTestBase {

	@Before
	public void accounts() throws Exception {
		anaBudiAndCitra();
	}

	/**
	 * Builds ConfirmInvite's extras for an invite id from a sender id with the given name, an
	 * empty status and friend type 1.
	 */
	private static Intent invite(String id, String sender, String name) {
		return new Intent().putExtra("invite_id", id).putExtra("sender_id", sender).putExtra("fullname", name)
				.putExtra("status", "").putExtra("type_friend", "1");
	}

	/**
	 * Counts local contact rows, opening and closing the database around the query.
	 */
	private int contacts() {
		DbOperation db = new DbOperation(app);
		db.open();
		int count = db.get_list_contact().size();
		db.close();
		return count;
	}

	@Test
	public void deletingAContactEndsTheFriendshipAndItsLocalData() throws Exception {
		// Partner 2 invites and account 1 accepts, so there is a server-side friendship to delete.
		befriend(2, 1, "ana@mail.com");
		DbOperation db = new DbOperation(app);
		db.open();
		db.insert_contacts2(2, "Budi", "busy", "reg-budi", 1);
		db.insert_chat("4", "1", "2", "hello", "-1", "2026-12-01 08:00:00");
		db.close();

		ContactAction action = Robolectric.buildActivity(ContactAction.class, new Intent().putExtra("to_id", "2")).setup().get();
		assertEquals("Budi", text(action, R.id.fullname));
		action.findViewById(R.id.delete).performClick();
		waitFor(action::isFinishing);
		// A repeat delete answering 301 shows the first one already ended the friendship on the
		// server.
		assertEquals(301, call("user/delete_contact?user_id=1&to_user_id=2").optInt("response_code"));
		db.open();
		assertNull(db.friend_detail(2));
		// The contact's messages went with it, so the chat list is empty.
		assertEquals(0, db.get_list_chat().size());
		db.insert_contacts2(3, "Citra", "", "reg-citra", 1);
		db.close();

		// Contact 3 exists only locally, with no friendship on the server, so this delete is
		// refused.
		ContactAction refused = Robolectric.buildActivity(ContactAction.class, new Intent().putExtra("to_id", "3")).setup().get();
		refused.findViewById(R.id.delete).performClick();
		waitFor(() -> "Sorry, Connection lost, please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// A refused delete shows a toast, keeps the screen open and leaves the local contact in
		// place.
		assertFalse(refused.isFinishing());
		db.open();
		assertEquals("Citra", db.friend_detail(3)[0]);
		db.close();
	}

	@Test
	public void pendingInvitesAreListedAndOpenConfirm() {
		// Account 2 invites account 1; as the first invite on the stub, it gets id 1.
		call("user/invite_friend?user_id=2&email=ana@mail.com");
		InviteActivity invites = Robolectric.buildActivity(InviteActivity.class).setup().get();
		ListView list = invites.findViewById(R.id.list_inv);
		waitFor(() -> list.getAdapter() != null);
		// Lays out the list's rows so that getChildAt can return them.
		shadowOf(list).populateItems();
		assertEquals("Budi", text(list.getChildAt(0), R.id.fullname));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent confirm = nextStarted(invites);
		assertInviteFromBudi(confirm);
	}

	@Test
	public void invitingByEmailSendsTheInviteOnceAndToastsAFailure() throws Exception {
		InviteActivity invites = Robolectric.buildActivity(InviteActivity.class).setup().get();
		// The empty-list view appears once the invitation fetch has finished, and only then is the
		// address typed.
		waitFor(() -> invites.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
		((EditText) invites.findViewById(R.id.email)).setText("citra@mail.com");
		invites.findViewById(R.id.invite).performClick();
		waitFor(invites::isFinishing);
		// Success returns to the main screen, and account 3 then sees the invite with the sender's
		// name.
		assertEquals(MainActivity.class.getName(), nextStarted(invites).getComponent().getClassName());
		assertEquals("Ana", call("user/get_invitation?user_id=3").getJSONArray("invite").getJSONObject(0).getString("fullname"));

		InviteActivity again = Robolectric.buildActivity(InviteActivity.class).setup().get();
		((EditText) again.findViewById(R.id.email)).setText("citra@mail.com");
		again.findViewById(R.id.invite).performClick();
		// Inviting the same address again fails with a toast and keeps the screen open.
		waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void acceptingMakesTheSenderAContactWithPicture() throws Exception {
		call("user/invite_friend?user_id=2&email=ana@mail.com");
		// Gives account 2 a profile picture so that accepting has one to download.
		call("user/update_profile?user_id=2&name=Budi&status=&image=" + URLEncoder.encode(picture(), "UTF-8"));
		ConfirmInvite confirm = Robolectric.buildActivity(ConfirmInvite.class, invite("1", "2", "Budi")).setup().get();
		assertEquals("Budi", text(confirm, R.id.fullname));
		confirm.findViewById(R.id.confirm).performClick();
		waitFor(confirm::isFinishing);
		assertEquals(ContactActivity.class.getName(), nextStarted(confirm).getComponent().getClassName());
		assertEquals(1, contacts());
		// The picture is saved as pic<id>.jpg in the profile folder.
		assertTrue(new File(Common.profilepic_local_path, "pic2.jpg").length() > 0);

		ConfirmInvite cancel = Robolectric.buildActivity(ConfirmInvite.class, invite("1", "2", "Budi")).setup().get();
		cancel.findViewById(R.id.cancel).performClick();
		// Cancel closes the screen at once, without waiting on the server.
		assertTrue(cancel.isFinishing());
	}

	@Test
	public void acceptingAnInviteFromAKnownContactAddsNoSecondRow() {
		// Account 3 invites and is already a local contact, so accepting must not add a second
		// row.
		call("user/invite_friend?user_id=3&email=ana@mail.com");
		DbOperation db = new DbOperation(app);
		db.open();
		db.insert_contacts2(3, "Citra", "", "reg-citra", 1);
		db.close();
		ConfirmInvite confirm = Robolectric.buildActivity(ConfirmInvite.class, invite("1", "3", "Citra")).setup().get();
		confirm.findViewById(R.id.confirm).performClick();
		waitFor(confirm::isFinishing);
		assertEquals(1, contacts());
	}
}
