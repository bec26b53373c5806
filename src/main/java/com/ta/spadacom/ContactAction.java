/*
 * Shows one locally stored contact, chosen by the "to_id" extra, and lets the user delete it.
 * Delete starts a background task that posts the session user id and the contact id to the
 * server's delete_contact endpoint. Only a 302 reply removes the contact from the local database,
 * and then the screen closes. Cancel closes without changes. ContactActivity opens this screen for
 * a result and rebuilds its list when it returns.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAction extends Activity{
	
	DbOperation DB;
	private SharedPreferences pref;
	private SharedPreferences.Editor edit;
	/**
	 * Filled from friend_detail; index 0 is shown as the name and index 1 as the status.
	 */
	String[] detail;
	String id_del,user_id;
	deleteContact sc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.contact_activity);
	
		DB= new DbOperation(getApplicationContext());
		pref = getSharedPreferences("session", Context.MODE_PRIVATE);
		edit = pref.edit();
		user_id=pref.getString("user_id", "-1");
		Intent i = getIntent();
        // Must be a numeric string, because Integer.valueOf parses it below and again before the
        // local delete.
        id_del=i.getExtras().getString("to_id");
		
		DB.open();
		// detail is indexed directly below with no null check, so the contact must already exist
		// in the local database.
		detail = DB.friend_detail(Integer.valueOf(id_del));
		DB.close();
		
		TextView fname = (TextView) findViewById(R.id.fullname);
		TextView stat = (TextView) findViewById(R.id.status);
		
		Button delete = (Button) findViewById(R.id.delete);
		Button cancel = (Button) findViewById(R.id.cancel);
		
		fname.setText(detail[0]);
		// Statuses store "%30" where an apostrophe belongs; for example "it%30s" is shown as
		// "it's".
		stat.setText(detail[1].replace("%30", "'"));
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delete();
			}
		});
        
	}

	/**
	 * The result starts as "Failed" and becomes "OK" only when the server answers with
	 * response_code 302.
	 */
	public class deleteContact extends AsyncTask<Void, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String isi="Failed";
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Common.server + "user/delete_contact");
			 
			JSONObject json = null;
			try {   
			    // Sent as a UTF-8 url-encoded form body with the fields user_id and to_user_id.
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
			    nameValuePairs.add(new BasicNameValuePair("to_user_id", id_del));
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			     
			    HttpResponse response = httpclient.execute(httppost);
			    HttpEntity resEntity = response.getEntity();
			     
			    try {
			      // A body that isn't JSON leaves json null, which is reported as "Failed".
			      json = new JSONObject(EntityUtils.toString(resEntity));
			     } catch (JSONException e) {
			       
			     }
			 
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			try {
				if(json!=null){
					// The local row is deleted only after the server confirms, so the local list
					// changes only when the server's does.
					if(json.getInt("response_code")==302){
						DB.open();
						DB.emptyCont(Integer.valueOf(id_del));
						DB.close();
						isi = "OK";
					}
				}else{
					isi="Failed";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return isi;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success the toast shows and the activity finishes, which triggers
			// ContactActivity's onActivityResult; otherwise the screen stays open so delete can be
			// tried again.
			if(result=="OK"){
				Toast.makeText(getApplicationContext(), "Contact has been deleted", Toast.LENGTH_LONG).show();
			    finish();
	        }else{
			    Toast.makeText(getApplicationContext(), "Sorry, Connection lost, please try again.", Toast.LENGTH_LONG).show();
			}
		}

	}
	
	public void delete(){
		// A new task is created on each press because an AsyncTask instance can run only once.
		sc = new deleteContact();
		sc.execute();
	}
	
}
