package com.ta.spadacom.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Common {
	/** Base URL of the chat server; callers append "user/..." to it. */
	public static String server = "http://chat-server.example/";

	/** Folder of the pic<id>.jpg profile pictures. */
	public static String profilepic_local_path = Environment.getExternalStorageDirectory() + "/spadacom/profile";

	/** Decodes a stored picture and closes its file; a missing file throws FileNotFoundException. */
	public static Bitmap decodePicture(File f) throws FileNotFoundException {
		FileInputStream in = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
