/*
 * Launches the app the way the launcher would and checks where the splash screen goes: a fresh
 * install ends on registration with a GCM id stored, while an existing session goes straight to
 * the chat list and keeps its stored id.
 */
package com.ta.spadacom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	private SplashActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ta.spadacom");
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// The manifest's launcher entry must resolve to SplashActivity first.
		assertEquals(SplashActivity.class.getName(), launchers.get(0).activityInfo.name);
		return Robolectric.buildActivity(SplashActivity.class, main).setup().get();
	}

	@Test
	public void newInstallRegistersWithGcmAndOpensRegister() {
		SplashActivity splash = launch();
		waitFor(splash::isFinishing);
		assertEquals(RegisterActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertNotNull(app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("gcm_id", null));
	}

	@Test
	public void loggedInSessionOpensChatListWithItsGcmId() {
		session(1, "reg-kept");
		SplashActivity splash = launch();
		// With a session present, the splash finishes during setup itself, so no waiting is
		// needed.
		assertTrue(splash.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertEquals("reg-kept", app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("gcm_id", null));
	}
}
