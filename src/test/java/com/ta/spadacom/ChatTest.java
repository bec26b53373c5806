/*
 * Drives the one-to-one chat screen on account 1's phone against the stub server. Setup registers
 * two accounts, makes them friends, writes a local account, a contact with id 2 and one earlier
 * message, then opens the screen for partner 2. The tests check several behaviours: stored
 * messages appear, sent text reaches the server encrypted under the key both phones derive,
 * incoming messages show on push or poll, a refused send keeps the text, the poll follows the
 * screen's lifecycle, and an attached picture travels with the message.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ta.spadacom.security.Decripted;
import com.ta.spadacom.security.Encripted;
import com.ta.spadacom.security.GenerateKey;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ChattingMain with Budi, a friend of type 1, as Ana's phone sees it. */
public class ChatTest extends AppTestBase {

	private ActivityController<ChattingMain> controller;
	private ChattingMain chat;

	@Before
	public void friends() throws Exception {
		int ana = account("ana@mail.com", "Ana", "reg-ana");
		int budi = account("budi@mail.com", "Budi", "reg-budi");
		// Partner 2 invites and account 1 accepts, so the server allows messages between them.
		befriend(budi, ana, "ana@mail.com");
		session(ana, "reg-ana");
		DbOperation db = new DbOperation(app);
		db.open();
		db.insert_account("1", "ana@mail.com", "x", "Ana", "1", "reg-ana", "");
		db.insert_contacts2(2, "Budi", "", "reg-budi", 1);
		// The stored text keeps the apostrophe encoded as %30, and the screen is expected to show
		// it restored; "-1" is the image value of a message with no picture.
		db.insert_chat("5", "1", "2", "earlier%30s", "-1", "2026-12-01 08:00:00");
		db.close();
		controller = Robolectric.buildActivity(ChattingMain.class, new Intent().putExtra("to_id", "2")).setup();
		chat = controller.get();
	}

	@After
	public void leave() {
		chat.onBackPressed();
	}

	private ListView list() {
		return chat.findViewById(R.id.listView1);
	}

	private void send(String text) {
		((EditText) chat.findViewById(R.id.ed_chat)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/** What the server keeps of Ana's message n, and the key Budi's phone makes for it. */
	private static String[] received(JSONObject data) throws Exception {
		// Reformats the server's date into the yyMMddHHmmss time part of the key; for example,
		// 2026-12-17 09:30:00 becomes 261217093000.
		String time = new SimpleDateFormat("yyMMddHHmmss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.getString("date_chat")));
		// Sender 1 comes before receiver 2, as the receiving phone computes the key; the result
		// holds the cipher text, the encrypted image and that key.
		return new String[] {data.getString("chat"), data.getString("image"), new GenerateKey().getKey("1", "2", time)};
	}

	@Test
	public void showsStoredMessagesAndSendsEncrypted() throws Exception {
		assertEquals("Budi", text(chat, R.id.user_name_main));
		assertEquals("Available", text(chat, R.id.status_main));
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("earlier's", text(list().getAdapter().getView(0, null, list()), R.id.chat_message_receive));

		send("hello world's");
		waitFor(() -> list().getAdapter().getCount() == 2);
		assertEquals("hello world's", text(list().getAdapter().getView(1, null, list()), R.id.chat_message_receive));
		String[] sent = received(call("user/get_data_chat?chat_id=1&sender=1").getJSONObject("data"));
		// Spaces and apostrophes are encoded as %20 and %30 before encryption, so neither the
		// plain nor the encoded form is what the server stores.
		assertNotEquals("hello%20world%30s", sent[0]);
		assertEquals("hello%20world%30s", Decripted.decrypt(sent[0], sent[2]));
		DbOperation db = new DbOperation(app);
		db.open();
		ArrayList<String[]> stored = db.get_old_chat("1", "2");
		db.close();
		// Column 3 is the text; the local copy keeps the space but still encodes the apostrophe.
		assertEquals("hello world%30s", stored.get(1)[3]);

		chat.findViewById(R.id.profile).performClick();
		Intent profile = nextStarted(chat);
		assertEquals(ProfileFriend.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("to_id"));
	}

	@Test
	public void emptyTextSendsNothingAndIncomingAppearsOnPoll() throws Exception {
		send("   ");
		// Blank text leaves the input enabled, since nothing was sent.
		assertTrue(chat.findViewById(R.id.ed_chat).isEnabled());
		// The stub answers 300 when it holds no chat 1, which shows nothing reached the server.
		assertEquals(300, call("user/get_data_chat?chat_id=1&sender=1").getInt("response_code"));

		String date = "2026-12-17 09:30:00";
		// Encrypts as partner 2 would, with the key built from sender 2, receiver 1 and the date
		// in yyMMddHHmmss form.
		String cipher = new Encripted().encrypt("hi%20there", new GenerateKey().getKey("2", "1", "261217093000"));
		call("user/chatting_android2?user_id=2&to_user_id=1&image=-1&date=" + URLEncoder.encode(date, "UTF-8")
				+ "&chat=" + URLEncoder.encode(cipher, "UTF-8"));
		// The pushes queued for this phone's registration id are handed to the app's push handler.
		deliverPushes("reg-ana");
		waitFor(() -> list().getAdapter().getCount() == 2);
		assertEquals("Budi", text(list().getAdapter().getView(1, null, list()), R.id.name_sender));
		assertEquals("hi there", text(list().getAdapter().getView(1, null, list()), R.id.chat_message));
		DbOperation db = new DbOperation(app);
		db.open();
		// With the screen open on partner 2, the arriving message is marked read, leaving none
		// new.
		assertEquals(0, db.get_new_chat("2").size());
		db.close();
	}

	/** Budi's message n, as the push handler stores it. */
	private void incoming(int n) {
		DbOperation db = new DbOperation(app);
		db.open();
		// Writes straight to the database, bypassing server and push; the date pattern assumes n
		// below 10.
		db.insert_chat_from_other(20 + n, 1, 2, "msg " + n, "-1", "2026-12-17 09:0" + n + ":00");
		db.close();
	}

	@Test
	public void refusedSendKeepsTheTextAndThePollGoesOn() throws Exception {
		// Removing the contact on the server makes the next send be refused.
		call("user/delete_contact?user_id=1&to_user_id=2");
		send("hello");
		waitFor(() -> "Sorry, Connection lost, please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the typed text stays in the box and the box is usable again.
		assertEquals("hello", text(chat, R.id.ed_chat));
		assertTrue(chat.findViewById(R.id.ed_chat).isEnabled());
		incoming(1);
		waitFor(() -> list().getAdapter().getCount() == 2);
	}

	@Test
	public void leavingTheScreenStopsThePollAndComingBackRestartsIt() {
		// The screen leaves the foreground before the message is written, so the message can
		// appear only after the screen resumes.
		controller.pause().stop();
		waitFor(() -> chat.lc.getStatus() == AsyncTask.Status.FINISHED);
		incoming(2);
		controller.restart().resume();
		waitFor(() -> list().getAdapter().getCount() == 2);
		assertEquals("msg 2", text(list().getAdapter().getView(1, null, list()), R.id.chat_message));
	}

	@Test
	public void attachedPictureGoesWithTheMessage() throws Exception {
		// Opening the screen creates the spadacom folder on external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "spadacom").isDirectory());
		chat.findViewById(R.id.attach).performClick();
		Intent chooser = nextStarted(chat);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Hands back the 8x8 picture as a gallery pick, and the screen shows it scaled to 200
		// pixels wide.
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pictureFile()));
		ImageView attach = chat.findViewById(R.id.attach);
		assertEquals(200, ((BitmapDrawable) attach.getDrawable()).getBitmap().getWidth());

		send("look");
		waitFor(() -> list().getAdapter().getCount() == 2);
		String[] sent = received(call("user/get_data_chat?chat_id=1&sender=1").getJSONObject("data"));
		DbOperation db = new DbOperation(app);
		db.open();
		String image = db.get_old_chat("1", "2").get(1)[7];
		db.close();
		assertNotEquals("-1", image);
		// Column 7 holds the local picture reference, and the server's image field is that same
		// reference encrypted with the message key.
		assertEquals(image, Decripted.decrypt(sent[1], sent[2]));

		list().getAdapter().getView(1, null, list()).findViewById(R.id.imgChat_receive).performClick();
		Intent picture = nextStarted(chat);
		assertEquals(PictSend.class.getName(), picture.getComponent().getClassName());
		// Tapping the picture opens PictSend with the reference under the to_id extra.
		assertEquals(image, picture.getStringExtra("to_id"));
	}
}
