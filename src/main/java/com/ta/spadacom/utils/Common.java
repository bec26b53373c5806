package com.ta.spadacom.utils;

import android.os.Environment;

public class Common {
	/** Base URL of the chat server; callers append "user/..." to it. */
	public static String server = "http://chat-server.example/";

	/** Folder of the pic<id>.jpg profile pictures. */
	public static String profilepic_local_path = Environment.getExternalStorageDirectory() + "/spadacom/profile";
}
