/*
 * Sign-up screen. onClick checks the email format, a password of at least four characters and a
 * non-empty name before register runs. register hashes the password with SHA-1, and an AsyncTask
 * sends email, hash, name, phone and the stored gcm_id as a GET query to the server. A
 * response_code of 302 writes user_id, the login flag, fullname and the activities count into the
 * "session" preferences, inserts a local account row and opens MainActivity; 301 shows the
 * server's message instead. error, error_msg and dataRegister are written in the background and
 * read in onPostExecute.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.spadacom.utils.Animax;
import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;
import com.ta.spadacom.utils.JSON_Handler;
import com.ta.spadacom.utils.SHA1Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements OnClickListener {

	EditText email;
	EditText password;
	EditText name;
	EditText phone;
	Button save;
	Button login;

	String pass;
	String sha1pass;
	JSONObject dataRegister = null;
	String email_user;
	String fullname;
	String gcmid;

	DbOperation DB;
	LinearLayout load_lay;
	LinearLayout reg_lay;
	private SharedPreferences pref;
	private Editor edit;
	private static String md5;
	Boolean error = false;
	String error_msg = "";
	TextView tv_error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.register_activity);

		pref = getSharedPreferences("session", MODE_PRIVATE);
		edit = pref.edit();

		// Read once at start; if no gcm_id is stored, the URL carries the text "null".
		gcmid = pref.getString("gcm_id", null);
		fullname = pref.getString("fullname", null);

		DB = new DbOperation(getApplicationContext());
		initUI();
	}

	private void initUI() {
		tv_error = (TextView) findViewById(R.id.tv_error);
		reg_lay = (LinearLayout) findViewById(R.id.reg_layout);
		load_lay = (LinearLayout) findViewById(R.id.loader_layout);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);
		save = (Button) findViewById(R.id.save);
		login = (Button) findViewById(R.id.login);

		save.setOnClickListener(this);
		login.setOnClickListener(this);
	}

	public void register() {
		pass = password.getText().toString();
		try {
			// If hashing throws, sha1pass keeps its earlier value, which is null on the first
			// attempt.
			sha1pass = SHA1Utility.getSHA1(pass);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				JSON_Handler JSON = new JSON_Handler();
				String result = null;
				// Email, name and phone are URL-encoded, while the hex hash and gcmid are inserted
				// as they are.
				String endpoint = Common.server
						+ "user/register_android?email="
						+ encode(email.getText().toString()) + "&password="
						+ sha1pass + "&fullname="
						+ encode(name.getText().toString()) + "&phone="
						+ encode(phone.getText().toString()) + "&unix=" + gcmid;
				// URLEncoder already turns spaces into '+', so this only affects spaces in the
				// unencoded parts.
				endpoint = escape_space(endpoint);
				try {
					dataRegister = JSON.getData(endpoint, null);
					System.out.println(dataRegister);
					if (dataRegister != null) {
						// A code other than 302 or 301 leaves result null and error_msg unchanged,
						// so the form shows the previous message, which is empty the first time.
						if (dataRegister.getInt("response_code") == 302) {
							JSONObject obj = new JSONObject(
									dataRegister.getString("data"));
							// Session keys are written only for a positive id, but the result is
							// "OK" and the local account is inserted either way.
							if (obj.getInt("user_id") > 0) {
								edit.putString("user_id",
										obj.getString("user_id")).commit();
								edit.putInt("is_login", 1).commit();

								edit.putString("fullname",
										name.getText().toString()).commit();
								edit.putInt("activities", 0).commit();
							}

							error = false;
							result = "OK";
							DB.open();
							DB.insert_account(obj.getString("user_id"), email
									.getText().toString(), sha1pass, name
									.getText().toString(),
									phone.getText().toString(), gcmid, "");
							DB.close();
						} else if (dataRegister.getInt("response_code") == 301) {
							error = true;
							final JSONObject wrng = new JSONObject(
									dataRegister.getString("data"));
							error_msg = wrng.getString("msg");
							result = "FAILED";
						}

					} else {
						error = true;
						error_msg = "Connection lost!";
						result = "FAILED";
					}
				} catch (JSONException e) {
					// A malformed reply leaves result null, so onPostExecute shows "Connection
					// lost!".
					e.printStackTrace();
					error_msg = "Connection lost!";
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if ("OK".equals(result)) {
					Intent intent = new Intent(RegisterActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					tv_error.setText(error_msg);
					tv_error.setVisibility(View.VISIBLE);
					// Called with the loader layout first and the form second, the reverse of
					// onPreExecute, so the form is shown again after a failure.
					Animax.run_out_in(load_lay, reg_lay, 500, 500);
				}
			}

			@Override
			protected void onPreExecute() {
				tv_error.setVisibility(View.GONE);
				Animax.run_out_in(reg_lay, load_lay, 500, 500);
			}
		}.execute(null, null, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.save:
			email_user = email.getText().toString();
			if (email_user.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please insert username", Toast.LENGTH_LONG).show();
			} else if (isEmailValid(email_user)) {
				if (password.getText().toString().equals("")) {
					Toast.makeText(
							getApplicationContext(),
							"Please insert password, password must be more than 3 digits",
							Toast.LENGTH_LONG).show();
				} else if (password.getText().toString().length() < 4) {
					Toast.makeText(getApplicationContext(),
							"Password must be more than 3 digits",
							Toast.LENGTH_LONG).show();
				} else if (name.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(),
							"Please insert your name", Toast.LENGTH_LONG)
							.show();
				} else {
					register();
				}
			} else {
				Toast.makeText(getApplicationContext(), "Email wrong",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.login:
			// Switches to the login screen and closes this one.
			startActivity(new Intent(RegisterActivity.this,
					LoginActivity.class));
			finish();
			break;
		}

	}

	private String escape_space(String str) {
		String msgtosend = str.replace(" ", "%20");
		return msgtosend;
	}

	// URL-encodes a query parameter value
	private String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback that returns
			// the raw value is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

}
