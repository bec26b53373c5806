/*
 * Runs the register and login screens against the chat server. A valid registration or login
 * finishes the screen and starts the chat list. Invalid forms only toast and send nothing.
 * Refusals from the server show its message in tv_error and keep the screen open. A login also
 * stores the returned friends, their pictures and the account locally.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterLoginTest extends AppTestBase {

	private RegisterActivity openRegister() {
		// StartTest shows the splash screen leaving gcm_id in these preferences on a new install;
		// this puts the same key in place without running the splash.
		app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("gcm_id", "reg-new").commit();
		return Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	private static void fill(Activity a, String email, String password, String name) {
		((EditText) a.findViewById(R.id.email)).setText(email);
		((EditText) a.findViewById(R.id.password)).setText(password);
		// Login callers pass null, so the name field is left untouched.
		if (name != null) ((EditText) a.findViewById(R.id.name)).setText(name);
	}

	@Test
	public void registerThenLogInWithTheSamePassword() throws Exception {
		RegisterActivity register = openRegister();
		fill(register, "ana@mail.com", "pass1234", "Ana Putri");
		register.findViewById(R.id.save).performClick();
		// The screen finishes only after the server answers, so the test polls for it.
		waitFor(register::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted(register).getComponent().getClassName());
		assertEquals(1, app.getSharedPreferences("session", Context.MODE_PRIVATE).getInt("is_login", 0));
		DbOperation db = new DbOperation(app);
		db.open();
		// The local account is read as id 1, the id the stub server gives the first account it
		// registers.
		assertEquals("Ana Putri", db.get_detail(1)[0]);
		db.close();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, "ana@mail.com", "pass1234", null);
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void formChecksToastAndSendNothing() {
		RegisterActivity register = openRegister();
		// Each row holds email, password, name and the expected toast. Exactly one field is bad
		// per row, and "abc" fails because three characters are not more than 3.
		String[][] cases = {
				{"", "pass1234", "Ana", "Please insert username"},
				{"ana-at-mail", "pass1234", "Ana", "Email wrong"},
				{"ana@mail.com", "", "Ana", "Please insert password, password must be more than 3 digits"},
				{"ana@mail.com", "abc", "Ana", "Password must be more than 3 digits"},
				{"ana@mail.com", "pass1234", "", "Please insert your name"}};
		for (String[] c : cases) {
			fill(register, c[0], c[1], c[2]);
			register.findViewById(R.id.save).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, register.findViewById(R.id.reg_layout).getVisibility());
		}
		// The stub answers 300 for an unknown email, which proves that none of the rejected forms
		// reached the server.
		assertEquals(300, call("user/login_android?email=ana@mail.com&password=x&gcm=x").optInt("response_code"));

		register.findViewById(R.id.login).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(register).getComponent().getClassName());
	}

	@Test
	public void takenEmailShowsTheServersMessage() throws Exception {
		// The email is already taken, so the server's refusal text must appear in tv_error while
		// the screen stays open.
		account("ana@mail.com", "Ana", "reg-other");
		RegisterActivity register = openRegister();
		fill(register, "ana@mail.com", "pass1234", "Ana");
		register.findViewById(R.id.save).performClick();
		TextView error = register.findViewById(R.id.tv_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Email is already registered.", error.getText().toString());
		assertFalse(register.isFinishing());
	}

	@Test
	public void logInStoresFriendsWithPicturesAndAccount() throws Exception {
		int ana = account("ana@mail.com", "Ana", "reg-ana");
		int budi = account("budi@mail.com", "Budi", "reg-budi");
		befriend(budi, ana, "ana@mail.com");
		call("user/update_profile?user_id=" + budi + "&name=Budi&status=busy&image=" + URLEncoder.encode(picture(), "UTF-8"));
		app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("gcm_id", "reg-phone").commit();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, "ana@mail.com", "secret", null);
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// The server's numeric user id is kept in the session preferences as a String.
		assertEquals(String.valueOf(ana), app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("user_id", null));
		DbOperation db = new DbOperation(app);
		db.open();
		assertEquals("Budi", db.friend_detail(budi)[0]);
		// The type comes back as "1" because the stub server gives every friendship type 1.
		assertEquals("1", db.friend_type(budi)[0]);
		assertNotNull(db.get_detail(ana));
		db.close();
		// The friend's uploaded picture is copied locally as pic<id>.jpg by the time login
		// finishes.
		assertTrue(new File(Common.profilepic_local_path, "pic" + budi + ".jpg").length() > 0);
	}

	@Test
	public void refusedLogInShowsTheServersMessage() throws Exception {
		account("ana@mail.com", "Ana", "reg-ana");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView error = login.findViewById(R.id.tv_error);
		String[][] cases = {{"ana@mail.com", "wrong", "Wrong password."}, {"nobody@mail.com", "secret", "Email is not registered."}};
		for (String[] c : cases) {
			fill(login, c[0], c[1], null);
			login.findViewById(R.id.login).performClick();
			waitFor(() -> error.getVisibility() == View.VISIBLE && login.findViewById(R.id.log_layout).getVisibility() == View.VISIBLE);
			assertEquals(c[2], error.getText().toString());
		}
		assertFalse(login.isFinishing());
	}
}
