/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served). It holds only the members
 * the app calls; pushes themselves are kept by the stub chat server (stubs/chatserver) and handed
 * to the app as com.google.android.c2dm.intent.RECEIVE broadcasts by whoever runs it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** The kind of a received push: its "message_type" extra, else a plain message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}

	/** A new registration id for this install. */
	public String register(String... senderIds) throws IOException {
		return "reg-" + UUID.randomUUID();
	}
}
