/*
 * Lists pending friend invitations for the logged-in user and sends new invitations by email.
 * onCreate reads user_id from the "session" preferences and starts loadInvitation, whose
 * background task fills arrInv from the server and hands it to InvListAdapter. Tapping a row
 * copies that row's TextView values into a ConfirmInvite request. invite() sends the typed email,
 * records the new invite locally on success and returns to MainActivity. Both tasks swap a
 * progress view for content with Animax and share the dataInvite field.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.spadacom.utils.Animax;
import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;
import com.ta.spadacom.utils.JSON_Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

	Button invite;
	EditText email;
	DbOperation DB;
	LinearLayout contact ;
	LinearLayout chatting;

	//Animation
	LinearLayout load_lay;
	LinearLayout inv_lay;

	//invitational list
	ProgressBar invt;
	ListView lv;
	Context con;
	InvListAdapter adapterList;
	ArrayList<ListInvGetSet> arrInv;

	JSONObject dataInvite = null;
	TextView no_data;

	Boolean error = false;
	String error_msg = "";

	private SharedPreferences pref;
	private SharedPreferences.Editor edit;
	ArrayList<String[]> res = null;

	String user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.invite_activity);

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		DB = new DbOperation(getApplicationContext());

		pref = getSharedPreferences("session", MODE_PRIVATE);
		edit = pref.edit();

		// When no user is stored this falls back to "-1", and that value is sent to the server
		// unchanged.
		user_id = pref.getString("user_id", "-1");

		arrInv = new ArrayList<ListInvGetSet>();

		lv = (ListView) findViewById(R.id.list_inv);
		invt = (ProgressBar) findViewById(R.id.progressBar2);

		loadInvitation();

		lv.setOnItemClickListener(this);
		// This replaces the listener set on the line above, so the anonymous listener is the one
		// that runs.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// The values come from the row's TextViews, which InvListAdapter filled as text,
				// so every extra is a String.
				arg1.setSelected(true);
				TextView id = (TextView)arg1.findViewById(R.id.user_friend_id);
				TextView theSender = (TextView)arg1.findViewById(R.id.sender_id);
				TextView theFullname = (TextView)arg1.findViewById(R.id.fullname);
				TextView theStatus = (TextView)arg1.findViewById(R.id.status);
				TextView theType = (TextView)arg1.findViewById(R.id.type_friend);


				Intent i = new Intent(InviteActivity.this, ConfirmInvite.class);
				i.putExtra("invite_id", id.getText().toString());
				i.putExtra("sender_id", theSender.getText().toString());
				i.putExtra("fullname", theFullname.getText().toString());
				i.putExtra("status", theStatus.getText().toString());
				i.putExtra("type_friend", theType.getText().toString());

				startActivityForResult(i, 1); 
			}
		});

		email = (EditText) findViewById(R.id.email);
		invite = (Button) findViewById(R.id.invite);
		no_data = (TextView) findViewById(R.id.no_data);

		contact = (LinearLayout) findViewById(R.id.contact);
		chatting = (LinearLayout) findViewById(R.id.chatting);

		load_lay = (LinearLayout) findViewById(R.id.loader_layout);
		inv_lay = (LinearLayout) findViewById(R.id.invite_lay);

		imm.hideSoftInputFromWindow(email.getWindowToken(), 0);

		chatting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(InviteActivity.this, MainActivity.class));
				// finish removes this screen from the back stack, so Back from the opened screen
				// does not return here; the contact tab does the same.
				finish();
			}
		});

		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(InviteActivity.this, ContactActivity.class));
				finish();
			}
		});

		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invite();
			}
		});

	}

	@Override
	public void onClick(View v) {

	}
	private void loadInvitation() {
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				JSON_Handler handler = new JSON_Handler();
				String endpoint = Common.server+"user/get_invitation?user_id="+ user_id;
				String result = null ;
				// Spaces in the URL become %20; in this endpoint only user_id can contain one.
				endpoint = escape_space(endpoint);


				try {
					// This runs on the background thread. arrInv is appended to without being
					// cleared, and loadInvitation runs once per onCreate.
					dataInvite = handler.getData(endpoint, null);
					System.out.println(dataInvite);
					if(dataInvite != null){
						// Only code 302 yields a list and any other code gives "failed". A null
						// response leaves result null, which onPostExecute treats the same as a
						// failure.
						if(dataInvite.getInt("response_code") == 302){
							// The "invite" value is a string holding a JSON array. Each element
							// maps users_friend_id to the invite id, friend_id to the sender id
							// and type to the friend type.
							JSONArray obj =  new JSONArray(dataInvite.getString("invite"));
							for(int f=0;f<obj.length();f++){
								ListInvGetSet invitation = new ListInvGetSet();
								invitation.setinvite_id(obj.getJSONObject(f).getString("users_friend_id"));
								invitation.setsender_id(obj.getJSONObject(f).getString("friend_id"));
								invitation.setfullname(obj.getJSONObject(f).getString("fullname"));
								invitation.setstatus(obj.getJSONObject(f).getString("status"));
								invitation.settype_friend(obj.getJSONObject(f).getString("type"));
								arrInv.add(invitation);
							}
							result = "OK";
						}else{
							result = "failed";
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					result = "failed";
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result){
				// On success the progress bar gives way to the list; otherwise it gives way to the
				// no_data text.
				if("OK".equals(result)){
					Animax.run_out_in(invt, lv, 500, 500);
					adapterList = new InvListAdapter(InviteActivity.this,R.layout.inv_list_item, arrInv);

					lv.setAdapter(adapterList);

				}else{
					Animax.run_out_in(invt, no_data, 500, 500);
				}
			}
			@Override
			protected void onPreExecute(){
				// This runs before the request starts and hides the list behind the progress bar.
				Animax.run_out_in(lv, invt, 500, 500);
			}
		}.execute(null, null, null);
	}
	public void invite(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				JSON_Handler handler = new JSON_Handler();
				String result = null;
				// The email is percent-encoded with Uri.encode before escape_space runs, so "a b"
				// is already sent as "a%20b", and escape_space only changes spaces in other parts
				// of the URL.
				String endpoint = Common.server+"user/invite_friend?user_id="+ user_id
						+"&email="+Uri.encode(email.getText().toString());
				endpoint = escape_space(endpoint);
				System.out.println(endpoint);
				try {
					dataInvite = handler.getData(endpoint,null);
					if(dataInvite != null){
						// Code 302 stores the invite in the local database with status 0, using
						// user_friend_id and friend_id from the "data" string. The "detail" string
						// must also parse as JSON, or the JSONException path is taken with result
						// still null.
						if(dataInvite.getInt("response_code") == 302){
							JSONObject obj =  new JSONObject(dataInvite.getString("data"));
							error = false;
							JSONObject detail = new JSONObject(dataInvite.getString("detail"));
							result = "OK";
							DB.open();
							DB.insert_invite(obj.getInt("user_friend_id"), Integer.valueOf(user_id), obj.getInt("friend_id"),0);
							DB.close();
						}else if(dataInvite.getInt("response_code") == 301){
							error= true;
							error_msg = "Username sudah terdaftar. Silakan cari yang lain.";
							result = "FAILED";
						}
					}else{
						error= true;
						error_msg = "Connection lost!";
						result = "FAILED";

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result){
				// Only "OK" counts as success; both null and "FAILED" restore the form and show a
				// failure toast.
				if("OK".equals(result)){
					Animax.run_out_in(load_lay, inv_lay, 500, 500);
					Toast.makeText(getApplication(), "Success", Toast.LENGTH_SHORT).show();

					startActivity(new Intent(InviteActivity.this, MainActivity.class));
					finish();
				}else{
					Animax.run_out_in(load_lay, inv_lay, 500, 500);
					Toast.makeText(getApplication(), "Failed", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			protected void onPreExecute(){
				// Hides the form behind the loader while the request runs.
				Animax.run_out_in(inv_lay, load_lay, 500, 500);
			}
		}.execute(null, null, null);
	}
	/**
	 * Replaces only spaces with %20, so "get a" becomes "get%20a", and every other character
	 * passes through unchanged.
	 */
	private  String escape_space(String str){
		String msgtosend  = str.replace(" ", "%20");
		return msgtosend;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
}
