/*
 * Shows an incoming friend invite whose invite id, sender and status arrive as intent extras, and
 * accepts it through the server when the user confirms. The accept request runs in a background
 * task built by accept(). A 302 reply stores the sender in the local contacts table if the sender
 * is not there yet, downloads the sender's profile picture into local storage and opens
 * ContactActivity. Reject only closes the screen. The task writes dataInvite, error and error_msg
 * on the activity, but only its returned string decides what the UI does.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.spadacom.utils.Animax;
import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;
import com.ta.spadacom.utils.JSON_Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmInvite extends Activity{
	
	/**
	 * Copied from the launching intent in onCreate; id_send holds the invite_id extra and is sent
	 * to the server as users_friend_id.
	 */
	String id_send;
	String sender_id;
	String sender_name;
	String status;
	TextView fullname;
	LinearLayout load_lay;
	LinearLayout conf_lay;
	Button confirm;
	Button reject;
	private SharedPreferences pref;
	private SharedPreferences.Editor edit;
	/**
	 * Set from the background thread with the server's parsed reply; error and error_msg are set
	 * alongside it, but onPostExecute reads only the returned string.
	 */
	JSONObject dataInvite=null;
    Boolean error=false;
    String error_msg="";
    String user_id,type_friend;
	DbOperation DB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.confirm_invite);
        DB= new DbOperation(getApplicationContext());
        pref = getSharedPreferences("session", Context.MODE_PRIVATE);
		edit = pref.edit();
        Intent i = getIntent();
        // getExtras() must not be null, so the activity has to be started with invite_id,
        // sender_id, fullname, status and type_friend extras.
        id_send=i.getExtras().getString("invite_id");
        sender_id=i.getExtras().getString("sender_id");
        sender_name = i.getExtras().getString("fullname");
        status = i.getExtras().getString("status");
        type_friend = i.getExtras().getString("type_friend");
        // "-1" is the fallback when the session has no stored user id, and it is sent to the
        // server unchanged.
        user_id=pref.getString("user_id", "-1");
        fullname=(TextView)findViewById(R.id.fullname);
        fullname.setText(sender_name);
        confirm=(Button)findViewById(R.id.confirm);
        reject=(Button)findViewById(R.id.cancel);
        load_lay = (LinearLayout)findViewById(R.id.loader_layout);
		conf_lay = (LinearLayout)findViewById(R.id.conf_lay);
		
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		
		reject.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	/**
	 * Swaps the confirm layout for the loader before the request and swaps back when it ends; the
	 * network and database work happen off the UI thread.
	 */
	public void accept(){
		AsyncTask<Void, Void, String> sendAccept = new AsyncTask<Void, Void, String>(){
		
			protected void onPreExecute() {
				Animax.run_out_in(conf_lay, load_lay, 500, 500);		
			};

			@Override
			protected String doInBackground(Void... params) {
				JSON_Handler jParser = new JSON_Handler();
		    	String isi = null;
		    	// With user_id 7, sender_id 12 and id_send 40 this gives Common.server +
		    	// "user/accept_invite?user_id=7&to_user_id=12&users_friend_id=40".
		    	String endPoint = 
		    			Common.server + 
		    			"user/accept_invite"+
		    			"?user_id=" + user_id + 
		    			"&to_user_id=" + sender_id +
		    			"&users_friend_id=" + id_send
		    			;
		    	// Only spaces are encoded, so any other character in the ids reaches the URL as it
		    	// is.
		    	endPoint=escape_space(endPoint);
		    	System.out.println(endPoint);
				try {
					dataInvite = jParser.getData(endPoint, null);
					if(dataInvite!=null){
	    				// 302 means success here; its "data" field holds a JSON string that is
	    				// parsed again to read "unix".
	    				if(dataInvite.getInt("response_code")==302)
	    				{
	    					JSONObject obj = new JSONObject(dataInvite.getString("data"));
	    					error = false;
	    					isi="OK";
	    					DB.open();
	    					// A null result from friend_detail means the sender is not stored yet,
	    					// so accepting twice adds no second row.
	    					String[] checking=DB.friend_detail(Integer.valueOf(sender_id));
	    					if(checking==null){
	    						// sender_id and type_friend go through Integer.valueOf, so
	    						// non-numeric extras throw NumberFormatException, which the
	    						// JSONException handler below does not catch.
	    						DB.insert_contacts2(
	    							Integer.valueOf(sender_id), 
	    							sender_name, 
	    							status, 
	    							obj.getString("unix"), 
	    							Integer.valueOf(type_friend)
	    						);
	    					}
	    					DB.close();
	    					// Blocking download, which is why it runs inside doInBackground and
	    					// not on the UI thread.
	    					downloadProfilePic(sender_id);
	    				}else if(dataInvite.getInt("response_code")==301){
	    					error=true;
	    					error_msg="Username sudah terdaftar. Silakan cari yang lain.";
	    					isi="FAILED";
	    				}
	    			}else{
	    				error=true;
	    				error_msg="Connection lost!";
	    				isi="FAILED";
	    			}
				} catch (JSONException e) {
					// A JSON error returns whatever isi held when it was thrown, which is null
					// before the success branch sets it.
					e.printStackTrace();
				}
				return isi;
			}
			
			protected void onPostExecute(final String result) {
				// Any result other than "OK", null included, restores the confirm layout and shows
				// a toast, so the user can press confirm again.
				if("OK".equals(result)){
					Animax.run_out_in(load_lay, conf_lay, 500, 500);
					startActivity(new Intent(ConfirmInvite.this, ContactActivity.class));
					finish();
				}else{
					Animax.run_out_in(load_lay, conf_lay, 500, 500);
					Toast.makeText(getApplication(), "Failed", Toast.LENGTH_SHORT).show();
				}
			}
		};
		sendAccept.execute(null, null, null);
	}
	
	/**
	 * Example: "a b" becomes "a%20b".
	 */
	private String escape_space(String str){
		String msgtosend=str.replace(" ", "%20");
		return msgtosend;
	}

	
	/**
	 * Saves pic<userid>.jpg under Common.profilepic_local_path, the same name ContactActivity and
	 * ContactListAdapter read later. A partial wake lock keeps the CPU running during the
	 * transfer, and the finally block releases it.
	 */
	public void downloadProfilePic(String userid){
		System.out.println("DOWNLOAD CALLED!");
	     PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	     PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	         getClass().getName());
	     wl.acquire();

	     InputStream input = null;
	     OutputStream output = null;
	     HttpURLConnection connection = null;
	     try {
	         URL url = new URL("http://files.example/public/pic"+userid+".jpg");
	         connection = (HttpURLConnection) url.openConnection();
	         connection.connect();
	         System.out.println("URL IS : " + "http://files.example/public/pic"+userid+".jpg");

	         // expect HTTP 200 OK, so we don't mistakenly save error
	         // report
	         // instead of the file
	         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	             // Returning here still runs the finally block, so the connection is closed and
	             // the wake lock is released.
	             return;
	         }else{
	        	 System.out.println("CONNECTION OK!");
	         }

	         // The directory is created before the FileOutputStream opens, because opening a file
	         // inside a missing directory throws.
	         File dir = new File(Common.profilepic_local_path);
	         if (!dir.exists()) {
	         	dir.mkdirs();
	         }
	         // download the file
	         input = connection.getInputStream();
	         output = new FileOutputStream(Common.profilepic_local_path + "/" + "pic" + userid + ".jpg");

	         // Copies in 4096-byte chunks until read returns -1; only count bytes are written each
	         // time, because the last chunk is usually shorter.
	         byte data[] = new byte[4096];
	         int count;
	         while ((count = input.read(data)) != -1) {
	             output.write(data, 0, count);
	         }
	     } catch (Exception e) {
	     } finally {
	         try {
	             if (output != null)
	                 output.close();
	             if (input != null)
	                 input.close();
	         } catch (IOException ignored) {
	         }

	         // Disconnect and lock release run on every path, including the early return and
	         // exceptions.
	         if (connection != null)
	             connection.disconnect();
	         wl.release();
	     }
	}

}
