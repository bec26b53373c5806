/*
 * Drives the chat list, contact list, friend profile and picture screens under Robolectric against
 * a local database seeded before each test, then checks the rows they render and the intents they
 * start. localData gives the account two contacts and one message with each. row makes a ListView
 * build its child views so that one position can be inspected. savePicture writes a stored profile
 * picture for a contact id. shown and openCount read back which bitmap an ImageView displays and
 * whether a file is still held open.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The chat list, contacts, a friend's profile and the picture views, from local data. */
public class ListsTest extends AppTestBase {

	@Before
	public void localData() {
		session(1, "reg-ana");
		DbOperation db = new DbOperation(app);
		db.open();
		db.insert_account("1", "ana@mail.com", "x", "Ana", "1", "reg-ana", null);
		// Contact 2 is stored with an empty status, which every screen checked here shows as
		// Available; contact 3 keeps its own status text.
		db.insert_contacts2(2, "Budi", "", "reg-budi", 1);
		db.insert_contacts2(3, "Citra", "on leave", "reg-citra", 1);
		// This message is received from contact 2, while the next one is sent to contact 3. The
		// tests expect contact 2's row first, and only that row marked selected.
		db.insert_chat_from_other(10, 1, 2, "hi ana", "-1", "2026-12-01 10:00:00");
		db.insert_chat("11", "1", "3", "see you", "-1", "2026-12-01 09:00:00");
		db.close();
	}

	private static View row(ListView list, int position) {
		// populateItems makes Robolectric build the list's child views from its adapter; without
		// it getChildAt gives null, since no layout pass runs here.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private void savePicture(int id) throws Exception {
		new File(Common.profilepic_local_path).mkdirs();
		// The file is named pic<id>.jpg under Common.profilepic_local_path; the assertions that
		// read it back expect a bitmap 8 pixels wide, against 96 for the default image.
		Files.write(new File(Common.profilepic_local_path, "pic" + id + ".jpg").toPath(), Base64.decode(picture(), Base64.DEFAULT));
	}

	/** How many of this process's open files are the given one. */
	private static long openCount(File file) throws Exception {
		// toRealPath resolves symlinks so the path can equal the targets of the descriptor links;
		// it throws if the file does not exist.
		Path real = file.toPath().toRealPath();
		// Each entry of /proc/self/fd links to a file this process holds open, so this count only
		// works on Linux; try-with-resources closes the listing's own descriptor.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (Exception gone) {
					// A descriptor can close between listing and reading its link, so such entries
					// simply don't count.
					return false;
				}
			}).count();
		}
	}

	private static Bitmap shown(ImageView view) {
		// Assumes the view holds a BitmapDrawable: any other drawable throws ClassCastException,
		// and no drawable throws NullPointerException.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void chatListShowsPartnersAndOpensScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Ana", text(main, R.id.user_name));
		assertEquals("Available", text(main, R.id.status));
		ListView list = main.findViewById(R.id.listView1);
		// There is one row per conversation partner, so the two seeded conversations give a count
		// of 2.
		assertEquals(2, list.getAdapter().getCount());
		View budi = row(list, 0), citra = row(list, 1);
		assertEquals("Budi", text(budi, R.id.chat_from_name));
		assertEquals("hi ana", text(budi, R.id.chat_message));
		assertTrue(budi.findViewById(R.id.back).isSelected());
		assertFalse(citra.findViewById(R.id.back).isSelected());

		// A plain tap opens the chat screen for that partner and passes the partner's id as a
		// String extra, not an int.
		list.performItemClick(budi, 0, 0);
		Intent chat = nextStarted(main);
		assertEquals(ChattingMain.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("to_id"));
		// A long press opens the separate action screen instead of the chat.
		list.getOnItemLongClickListener().onItemLongClick(list, citra, 1, 1);
		assertEquals(ChattingActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		// buttons and screens are parallel arrays: the n-th button must start the n-th screen, so
		// both arrays must change together.
		int[] buttons = {R.id.profile, R.id.invite, R.id.contact};
		Class<?>[] screens = {ProfileActivity.class, InviteActivity.class, ContactActivity.class};
		for (int n = 0; n < buttons.length; n++) {
			main.findViewById(buttons[n]).performClick();
			assertEquals(screens[n].getName(), nextStarted(main).getComponent().getClassName());
		}
	}

	@Test
	public void deletingAConversationDropsThePartnerFromTheList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listView1);
		// Long-pressing row 0, the conversation with contact 2, opens the action screen; its
		// intent is reused below to build that screen.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		Intent open = nextStarted(main);
		ChattingActivity action = Robolectric.buildActivity(ChattingActivity.class, open).setup().get();
		assertEquals("Budi", text(action, R.id.fullname));
		action.findViewById(R.id.delete).performClick();
		assertTrue(action.isFinishing());

		// Returning RESULT_CANCELED to the main screen makes it start another activity, and the
		// test builds a MainActivity from that intent to read the rebuilt list.
		shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
		MainActivity again = Robolectric.buildActivity(MainActivity.class, nextStarted(main)).setup().get();
		ListView rebuilt = again.findViewById(R.id.listView1);
		// Only contact 3's conversation remains after the delete.
		assertEquals(1, rebuilt.getAdapter().getCount());
		assertEquals("Citra", text(row(rebuilt, 0), R.id.chat_from_name));
	}

	@Test
	public void contactsListedByNameOpenChatAndAction() {
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		assertEquals("Ana", text(contacts, R.id.user_name));
		ListView list = contacts.findViewById(R.id.listContact);
		// Contacts are expected in name order, so contact 2 is row 0 and contact 3 is row 1.
		View budi = row(list, 0), citra = row(list, 1);
		assertEquals("Budi", text(budi, R.id.fullname));
		assertEquals("Available", text(budi, R.id.status_contact));
		assertEquals("on leave", text(citra, R.id.status_contact));
		// No picture file was saved in this test, yet the row still shows some drawable.
		assertTrue(((ImageView) budi.findViewById(R.id.propic)).getDrawable() != null);

		// A tap starts the chat with to_id "3", while the long press below starts ContactAction
		// with the same id.
		list.performItemClick(citra, 1, 1);
		Intent chat = nextStarted(contacts);
		assertEquals(ChattingMain.class.getName(), chat.getComponent().getClassName());
		assertEquals("3", chat.getStringExtra("to_id"));
		list.getOnItemLongClickListener().onItemLongClick(list, citra, 1, 1);
		Intent action = nextStarted(contacts);
		assertEquals(ContactAction.class.getName(), action.getComponent().getClassName());
		assertEquals("3", action.getStringExtra("to_id"));
	}

	@Test
	public void friendProfileShowsQuotedStatusAndPicture() throws Exception {
		savePicture(3);
		ProfileFriend citra = Robolectric.buildActivity(ProfileFriend.class, new Intent().putExtra("to_id", "3")).setup().get();
		assertEquals("Citra", text(citra, R.id.fullname));
		// The friend screen wraps the status in double quotes, so an empty stored status shows as
		// the quoted Available.
		assertEquals("\"on leave\"", text(citra, R.id.status));
		// A width of 8 means the picture saved for contact 3 was loaded, not the default.
		assertEquals(8, shown((ImageView) citra.findViewById(R.id.pict)).getWidth());
		ProfileFriend budi = Robolectric.buildActivity(ProfileFriend.class, new Intent().putExtra("to_id", "2")).setup().get();
		assertEquals("\"Available\"", text(budi, R.id.status));
	}

	@Test
	public void picturesShowStoredOrDefaultAndDecodeSentOnes() throws Exception {
		savePicture(3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listView1);
		// Tapping the picture in row 1 starts the picture viewer for contact 3.
		row(list, 1).findViewById(R.id.propic).performClick();
		Intent tapped = nextStarted(main);
		assertEquals("3", tapped.getStringExtra("to_id"));
		ShowProfilePict stored = Robolectric.buildActivity(ShowProfilePict.class, tapped).setup().get();
		assertEquals(8, shown((ImageView) stored.findViewById(R.id.pict)).getWidth());
		ShowProfilePict none = Robolectric.buildActivity(ShowProfilePict.class, new Intent().putExtra("to_id", "2")).setup().get();
		// Contact 2 has no saved file, so the viewer falls back to the 96-pixel default image.
		assertEquals(96, shown((ImageView) none.findViewById(R.id.pict)).getWidth());

		// PictSend reads Base64 picture data from the to_id extra itself rather than an id.
		PictSend sent = Robolectric.buildActivity(PictSend.class, new Intent().putExtra("to_id", picture())).setup().get();
		assertEquals(8, shown((ImageView) sent.findViewById(R.id.pict)).getWidth());
		// After all three picture screens, nothing in this process still holds pic3.jpg open.
		assertEquals(0, openCount(new File(Common.profilepic_local_path, "pic3.jpg")));
	}
}
