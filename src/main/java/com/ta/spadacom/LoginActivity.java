/*
 * Signs a user in against the chat server and, on success, seeds local storage before opening the
 * chat list. A tap on the login button hashes the typed password. A background task then calls the
 * login endpoint with the email, the hash and the stored push id. A success reply writes session
 * keys to the "session" preferences, stores each listed friend in the database, downloads their
 * profile pictures and records the account row. A failure shows the server's message or a
 * connection error and swaps the form back in.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ta.spadacom.utils.Animax;
import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;
import com.ta.spadacom.utils.JSON_Handler;
import com.ta.spadacom.utils.SHA1Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	EditText email, password;
	Button login;
	LinearLayout load_lay,log_lay;
    TextView tv_error;
    DbOperation DB;
 	JSONObject dataLogin=null;
 	String gcmid;
 	String fullname;
 	/**
 	 * error and error_msg are set by the background task, and error_msg is shown by onPostExecute
 	 * when login fails.
 	 */
 	Boolean error=false;
    String error_msg="";
    String SHA1Pass;
 	private SharedPreferences pref;
    private Editor edit;
    /**
     * These static strings are scratch slots reused for each friend in the login loop, so
     * afterwards they hold the last friend's values.
     */
    private static String sender_id;
 	private static String sender_name;
 	private static String status;
 	private static String type_friend;
 	private static String unix;
 	private static String img;
	@Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
         setContentView(R.layout.login_activity);
         
         
         
         
         
         pref=getSharedPreferences("session", Context.MODE_PRIVATE);
         edit=pref.edit();
         // If the gcm_id key is absent, gcmid stays null and is concatenated into the login URL as
         // the text null.
         gcmid = pref.getString("gcm_id", null);
         fullname=pref.getString("fullname", null);
         System.out.println(gcmid);
         DB= new DbOperation(getApplicationContext());
         email= (EditText)findViewById(R.id.email);
         password= (EditText)findViewById(R.id.password);
         login= (Button)findViewById(R.id.login);
         load_lay=(LinearLayout)findViewById(R.id.loader_layout);
         log_lay=(LinearLayout)findViewById(R.id.log_layout);
         tv_error=(TextView)findViewById(R.id.tv_error);
         login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try_login();
			}
		});
     }
     
    

  


    /**
     * The password is hashed on the calling thread before the task starts, so the background
     * thread only reads SHA1Pass. If hashing throws, SHA1Pass keeps its previous value, which is
     * null on the first attempt.
     */
    public void try_login(){
         // hash the password as currently entered
         try {
 			SHA1Pass=SHA1Utility.getSHA1(password.getText().toString());
 		} catch (NoSuchAlgorithmException e) {
 			e.printStackTrace();
 		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 		}
    	 new AsyncTask<Void, Void, String>() {
 		protected void onPreExecute() {
 			tv_error.setVisibility(View.GONE);
 			// Hides any earlier error and swaps the form out for the loader over 500 ms each way.
 			Animax.run_out_in(log_lay, load_lay, 500, 500);
 		}
 		@Override
 		protected String doInBackground(Void... urls) {
 			JSON_Handler jParser = new JSON_Handler();
 			String result="FAILED";
 			// Only the email is URI-encoded; the hash and push id are appended as they are, and
 			// then any remaining spaces become %20.
 			String endpointUrl =Common.server+"user/login_android?email="+Uri.encode(email.getText().toString())+"&password="+SHA1Pass+"&gcm="+gcmid;
 			endpointUrl=escape_space(endpointUrl);
 			try {
 		
 		            // Call the web service
 				dataLogin = jParser.getData(endpointUrl,null);
 				System.out.println(dataLogin);
 		 
 		            if(dataLogin!=null){
 						JSONObject obj;
 						// The data field is parsed before the code is checked. A reply without it
 						// raises JSONException and ends as Connection lost!
 						obj = new JSONObject(dataLogin.getString("data"));
 					
 						
 						// 302 means success, while 301 and 300 carry a failure message in
 						// data.msg. Any other code leaves result at FAILED and error_msg
 						// unchanged.
 						if (dataLogin.getInt("response_code")== 302) {
							// Session keys are written only for a positive user id, each put with
							// its own commit, and activities is reset to 0.
							if(obj.getInt("user_id")>0){
								edit.putString("user_id", obj.getString("user_id"));
								edit.commit();
								edit.putInt("is_login", 1);
								edit.commit();
								edit.putString("fullname", obj.getString("fullname"));
								edit.commit();
								edit.putInt("activities", 0);
								edit.commit();
							}
							DB.open();
						
							// The friend field is compared with the string false. Anything else is
							// read as an array, giving one database contact and one picture
							// download per element.
							if(!dataLogin.get("friend").equals("false")){
								JSONArray frd = dataLogin.getJSONArray("friend");
						       
								for (int f = 0; f < frd.length(); f++) {
			 				 		 sender_id= frd.getJSONObject(f).getString("user_id");
									    sender_name=frd.getJSONObject(f).getString("fullname");
									    status=frd.getJSONObject(f).getString("status");
									    unix=frd.getJSONObject(f).getString("unix_id_phone");
									    img=frd.getJSONObject(f).getString("image_url");
									    type_friend=frd.getJSONObject(f).getString("type");
									    DB.insert_contacts2(Integer.valueOf(sender_id), sender_name, status, unix,Integer.valueOf(type_friend));
									    // Downloads run one after another on this background
									    // thread, so login waits for every friend's picture.
									    downloadProfilePic(sender_id);
					             }
							} 
							error=false;
	 						result="OK";
	 						System.out.println("user_id : "+obj.getString("user_id"));
	 						// The account row stores the hashed password, not the typed one,
	 						// together with the push id read at startup.
	 						DB.insert_account(obj.getString("user_id"), email.getText().toString(), SHA1Pass, obj.getString("fullname"), obj.getString("phone"), gcmid, obj.getString("status"));
	 						DB.close();
	 					}
	 						else if(dataLogin.getInt("response_code")== 301){
	 							 error=true;
	 					         error_msg=obj.getString("msg");
	 					         result="FAILED";
	 					         
	 				    }
	 						else if (dataLogin.getInt("response_code")== 300){
	 							error=true;
	 					        error_msg=obj.getString("msg");
	 					        result="FAILED";
	 				    }
 					}
 		            else {
 		        	   error=true;
 				    	error_msg="Connection lost!";
 				    	result="FAILED";
 		            } 		
 				} catch (JSONException e) {
 					e.printStackTrace();
 					error_msg="Connection lost!";
 				}
 			return result;
 			}
 		@SuppressWarnings("deprecation")
		@Override
 		protected void onPostExecute(String result) {
 			//Hide the loader
 			
 			if (result.equals("OK")){
 				// Success opens the chat list and finishes login, so Back does not return here.
 				startActivity(new Intent(LoginActivity.this,MainActivity.class));
 				LoginActivity.this.finish();
 			}
 			else {
 				tv_error.setText(error_msg);
 				tv_error.setVisibility(View.VISIBLE);
 				Animax.run_out_in(load_lay, log_lay, 500, 500);
 			}
 		}
 	}.execute(null, null, null);	
    }




	/**
	 * Fetches pic<userid>.jpg for one user and saves it under the same name in
	 * Common.profilepic_local_path, where MainActivity looks for it. A partial wake lock keeps the
	 * CPU running during the transfer.
	 */
	public void downloadProfilePic(String userid) {
		    System.out.println("DOWNLOAD CALLED!");
	        int count;
	        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	        wl.acquire();
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://chat-server.example/public/pic"+userid+".jpg");
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            System.out.println("URL IS : "+"http://chat-server.example/public/pic"+userid+".jpg");
        
            // Only an HTTP 200 reply writes a file; other codes leave any existing picture
            // untouched.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	System.out.println("CONNECTION OK!");

            File directory = new File(Common.profilepic_local_path);
        	if (!directory.exists())
        		directory.mkdirs();
            input = connection.getInputStream();
            output = new FileOutputStream(Common.profilepic_local_path+"/"+"pic"+userid+".jpg");
          

            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte data[] = new byte[4096];
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            }
        } catch (Exception e) {
            // download failures are ignored
        } finally {
            // The nested finally releases the wake lock even if closing the streams throws.
            try {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            } finally {
                wl.release();
            }
        }
    }

   
    
    
    /**
     * Replaces only spaces and passes every other character through; for example, "a b" becomes
     * "a%20b".
     */
    private String escape_space(String str) {
		String msgtosend = str.replace(" ", "%20");
		return msgtosend;
	}
	

 }
