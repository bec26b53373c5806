package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import chatserver.ChatServer;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.JSON_Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Runs the app against a fresh stub chat server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ChatServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = ChatServer.start(0);
		Common.server = "http://127.0.0.1:" + server.port() + "/";
		Common.profilepic_local_path = Environment.getExternalStorageDirectory() + "/spadacom/profile";
		// The hosts the app names for pictures reach the stub through it as a proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		for (int sound : new int[] {R.raw.bpop, R.raw.refrigerator_door}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ta.spadacom/" + sound),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Calls the stub server directly, as another phone would. */
	protected JSONObject call(String pathAndQuery) {
		return new JSON_Handler().getData(Common.server + pathAndQuery, null);
	}

	/** Registers an account on the stub and returns its id. */
	protected int account(String email, String name, String regid) throws Exception {
		return call("user/register_android?email=" + email + "&password=" + com.ta.spadacom.utils.SHA1Utility.getSHA1("secret")
				+ "&fullname=" + name + "&phone=1&unix=" + regid).getJSONObject("data").getInt("user_id");
	}

	/** Accounts 1 Ana, 2 Budi and 3 Citra on the stub, and Ana's session on this phone. */
	protected void anaBudiAndCitra() throws Exception {
		account("ana@mail.com", "Ana", "reg-ana");
		account("budi@mail.com", "Budi", "reg-budi");
		account("citra@mail.com", "Citra", "reg-citra");
		session(1, "reg-ana");
	}

	/** Makes two accounts friends on the stub: an invite, then its acceptance. */
	protected void befriend(int inviter, int invitee, String inviteeEmail) throws Exception {
		int invite = call("user/invite_friend?user_id=" + inviter + "&email=" + inviteeEmail).getJSONObject("data").getInt("user_friend_id");
		call("user/accept_invite?user_id=" + invitee + "&to_user_id=" + inviter + "&users_friend_id=" + invite);
	}

	protected void session(int userId, String regid) {
		app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("user_id", String.valueOf(userId))
				.putInt("is_login", 1).putString("gcm_id", regid).commit();
	}

	/** Hands the pushes the stub keeps for regid to the app, as GCM would on a phone. */
	protected void deliverPushes(String regid) throws Exception {
		JSONArray queue = new JSONArray(new java.util.Scanner(new java.net.URL(Common.server + "gcm/" + regid).openStream()).useDelimiter("\\A").next());
		for (int n = 0; n < queue.length(); n++) {
			JSONObject extras = queue.getJSONObject(n);
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ta.spadacom").setPackage("com.ta.spadacom");
			for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, extras.getString(key));
			}
			app.sendBroadcast(intent);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			Robolectric.buildService(IccGcmMessageHandler.class, started).create().get().onHandleIntent(started);
		}
	}

	/** A small JPEG picture as Base64. */
	protected static String picture() {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/** The picture as a file, as a gallery hands it back. */
	protected Uri pictureFile() throws Exception {
		File file = new File(app.getCacheDir(), "gallery.jpg");
		Files.write(file.toPath(), Base64.decode(picture(), Base64.DEFAULT));
		return Uri.fromFile(file);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** ConfirmInvite opened for Budi's (id 2) first invite. */
	protected static void assertInviteFromBudi(Intent confirm) {
		assertEquals(ConfirmInvite.class.getName(), confirm.getComponent().getClassName());
		assertEquals("1", confirm.getStringExtra("invite_id"));
		assertEquals("2", confirm.getStringExtra("sender_id"));
		assertEquals("Budi", confirm.getStringExtra("fullname"));
		assertEquals("1", confirm.getStringExtra("type_friend"));
	}

	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
