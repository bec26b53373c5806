/*
 * Edits the logged-in account's profile. A picture picked through the system chooser lands in the
 * local picture folder, and saving sends the new name and status, which the test reads back from
 * the chat server and from the local account row. A second save against a port with nothing
 * listening must end in the connection-lost toast.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

	@Test
	public void savedProfileReachesServerAndLocalAccount() throws Exception {
		int ana = account("ana@mail.com", "Ana", "reg-ana");
		session(ana, "reg-ana");
		DbOperation db = new DbOperation(app);
		db.open();
		db.insert_account("1", "ana@mail.com", "x", "Ana", "1", "reg-ana", "");
		db.close();

		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals("Ana", text(profile, R.id.fullname));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "spadacom").isDirectory());
		profile.findViewById(R.id.pict).performClick();
		Intent chooser = nextStarted(profile);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser result carries a picture URI, and the screen copies that picture to
		// pic1.jpg, named after account 1.
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pictureFile()));
		assertTrue(new File(Common.profilepic_local_path, "pic1.jpg").length() > 0);

		((EditText) profile.findViewById(R.id.fullname)).setText("Ana Putri");
		((EditText) profile.findViewById(R.id.status)).setText("it's me");
		profile.findViewById(R.id.save).performClick();
		waitFor(() -> "Profile has been updated.".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject me = call("user/login_android?email=ana@mail.com&password=" + com.ta.spadacom.utils.SHA1Utility.getSHA1("secret")
				+ "&gcm=reg-ana").getJSONObject("data");
		assertEquals("Ana Putri", me.getString("fullname"));
		// The apostrophe in "it's me" reaches both the server and the local row as %30s, so the
		// screen rewrites it before saving.
		assertEquals("it%30s me", me.getString("status"));
		assertEquals(200, ((HttpURLConnection) new URL(Common.server + "public/pic1.jpg").openConnection()).getResponseCode());
		db.open();
		assertEquals("Ana Putri", db.get_detail(1)[0]);
		assertEquals("it%30s me", db.get_detail(1)[1]);
		db.close();

		// Binding port 0 and then closing the socket leaves a local port with nothing listening,
		// so the next save cannot connect.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		Common.server = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		profile.findViewById(R.id.save).performClick();
		waitFor(() -> "Sorry, Connection lost, please try again.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
