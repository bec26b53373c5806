/*
 * Decides the first screen after launch. If a push registration id is already saved under
 * "gcm_id", it goes straight on. Otherwise it registers with Google Cloud Messaging on a
 * background thread, saves the id when that succeeds, and goes on either way. openNext picks the
 * chat list or registration by the "is_login" flag and finishes the splash.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The launcher. Registers once for pushes and keeps the id as "gcm_id", then opens the chat list
 * for a logged-in session, else the register screen.
 */
public class SplashActivity extends Activity {

	static final String SENDER_ID = "573810244162";

	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences("session", MODE_PRIVATE);
		if (pref.getString("gcm_id", null) != null) {
			openNext();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleCloudMessaging.getInstance(getApplicationContext()).register(SENDER_ID);
				} catch (IOException e) {
					// The failure is swallowed, so the app still proceeds, and the next launch
					// tries again because nothing was saved.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String gcmid) {
				if (gcmid != null) {
					pref.edit().putString("gcm_id", gcmid).commit();
				}
				openNext();
			}
		}.execute();
	}

	private void openNext() {
		// is_login must be exactly 1; a missing flag defaults to 0 and leads to registration.
		Class<?> next = pref.getInt("is_login", 0) == 1 ? MainActivity.class : RegisterActivity.class;
		startActivity(new Intent(this, next));
		// Finishing keeps Back from returning to the splash.
		finish();
	}
}
