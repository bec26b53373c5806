package com.ta.spadacom.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSON_Handler {

	/**
	 * Requests the URL with GET and returns the body as JSON, or null when the request fails or
	 * the body isn't a JSON object. The second argument is unused; callers pass null.
	 */
	public JSONObject getData(String url, Object unused) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			input.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
