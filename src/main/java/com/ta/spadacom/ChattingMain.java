/*
 * Runs a one-to-one chat screen with the friend whose id arrives in the "to_id" intent extra. On
 * creation it fills the list with old messages from the local database. It then starts
 * LoopingChat, which every three seconds pulls that friend's new messages from the database onto
 * the list. A send goes through SendChat, which stops the poll by setting loopState to 2, encrypts
 * the text and image if the friend type calls for it, posts them to the server, stores the
 * accepted message locally and then restarts the poll. A picked camera or gallery image is scaled,
 * shown in the attach view and held Base64-encoded in imageSend until a send succeeds.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.spadacom.security.Encripted;
import com.ta.spadacom.security.GenerateKey;
import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;
import com.ta.spadacom.utils.JSON_Handler;
import com.ta.spadacom.utils.Multimediax;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChattingMain extends Activity implements OnClickListener, OnItemClickListener{
	InputMethodManager 		imm;
	EditText				ed_chat;
	LinearLayout			profile_frnd;
	ImageView				profile_pict, btn_send;
	ImageView				imgv;
	TextView				user_name;
	TextView				status;
	
	ListView				lv;
	ChatItemAdapter			adapterChat;
	ArrayList<ChatItemGetSet>	arrChat;
	
	/**
	 * me_name is reassigned before each list item is built. message and date_p are set during a
	 * send and read again in onPostExecute.
	 */
	String 					me_name, to_id, user_id, type_friend, date_p, message, chat_id, 
							imageSend;
	/**
	 * Index 0 holds the friend's display name and index 1 the status text, with "%30" standing for
	 * an apostrophe.
	 */
	String[]				detail;
	
	SharedPreferences			pref;
	Editor						edit;
	Context						con;
	DbOperation					DB;
	SendChat					sc;
	private Uri					imgUrl;
	private Bitmap				imgBitmap;
	LoopingChat					lc;
	
	/**
	 * The poll runs while this is 0. Any value of 1 or more ends its loop at the next check; the
	 * code sets 2 to stop it and 0 before restarting it.
	 */
	int loopState 			= 0;
	int activities;
	
	// dir spada com
	final File dir = new File(Environment.getExternalStorageDirectory() + "/spadacom");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.chatting_main);
		imageSend = "-1";
		// Created before imgUrl points into it, so the camera has a folder to write temp_spada.jpg
		// into.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// Context
		con = getApplicationContext();
		pref 	= getSharedPreferences("session", MODE_PRIVATE);
		edit 	= pref.edit();
		user_id = pref.getString("user_id", "-1");
		
		// Set to 1 here and back to 0 in onBackPressed, so the read on the next line gets 1.
		edit.putInt("activities", 1).commit();
		activities = pref.getInt("activities", 0);
		
		// Variable xml
		profile_frnd	= (LinearLayout) findViewById(R.id.profile);
		profile_pict 	= (ImageView) findViewById(R.id.profile_picture_main);
		user_name 		= (TextView) findViewById(R.id.user_name_main);
		status			= (TextView) findViewById(R.id.status_main);
		
		// Set variable to send image
		File img_temp = new File(dir,"temp_spada.jpg");
		// Every camera intent writes to this fixed URI. onActivityResult reads from it for camera
		// results, and resizeImage deletes the file afterwards.
		imgUrl = Uri.fromFile(img_temp);
		
		Intent i 	= getIntent();
		// to_id must be a numeric string, because it is parsed with Integer.valueOf here and in
		// both tasks.
		to_id		= i.getExtras().getString("to_id");
		
		//load profile picture
		loadImageFromStorage();
		
		me_name 	= "Saya";
		loopState			= 0;
		
		// The poll starts before DB is assigned. Its work is posted to the UI thread, so the first
		// pass only runs after onCreate returns and DB is set.
		loopingChatTask();
		
		DB = new DbOperation(getApplicationContext());
		DB.open();
		detail = DB.friend_detail(Integer.valueOf(to_id));
		if (detail != null) {
			user_name.setText(detail[0]);
			// A missing or empty status shows "Available".
			if (detail[1] == null || detail[1].equals("")) {
				status.setText("Available");
			} else {
				// Turns the "%30" escape back into an apostrophe.
				status.setText(detail[1].replace("%30", "'"));
			}
		}
		
		arrChat 		= new ArrayList<ChatItemGetSet>();
		adapterChat 	= new ChatItemAdapter(ChattingMain.this, R.layout.list_item, arrChat);
		
		// Get old chat from local db
		ArrayList<String[]> res = DB.get_old_chat(user_id, to_id);
		// Columns 0 and 6 of each row are parsed as ints, and columns 3, 7 and 9 are passed as
		// strings. The sound plays once when any history exists.
		if (res.size()>0)
		{
			Multimediax mm = new Multimediax(con);
			 mm.playSound(R.raw.bpop, false);
			for(int t=0; t<res.size(); t++)
			{
				// Both branches assign the same name, so every old row is labelled with detail[0].
				if (res.get(t)[6].equals("1"))
				{
					me_name = detail[0];
				}
				else
				{
					me_name = detail[0];
				}
					
				ChatItemGetSet newitem = new ChatItemGetSet(con, 
											Integer.valueOf(res.get(t)[0]),
											Integer.valueOf(to_id),
											Integer.valueOf(user_id), 
											me_name, 
											res.get(t)[3],
											0,
											Integer.valueOf(res.get(t)[6]),
											res.get(t)[7],
											res.get(t)[9]);
				adapterChat.add(newitem);
				adapterChat.notifyDataSetChanged();
			}
		}
		
		DB.close();
		
		lv 		= (ListView) findViewById(R.id.listView1);
		lv.setAdapter(adapterChat);
		lv.setOnItemClickListener(this);
		// Scrolls to the newest loaded message.
		lv.setSelection(adapterChat.getCount()-1);
		
		ed_chat = (EditText) findViewById(R.id.ed_chat);
		imm 	= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		btn_send = (ImageView) findViewById(R.id.btn_send);
		// The send button and the keyboard's Send action both call sendMessage.
		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		
		ed_chat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        // Other editor actions return false, so the system still handles them.
		        if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	sendMessage();
		            handled = true;
		        }
		        return handled;
			}
			
		});
		
		profile_frnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i 	= new Intent(ChattingMain.this,ProfileFriend.class);
				i.putExtra("to_id", to_id);
				startActivity(i);
			}
		});
		
		imgv = (ImageView) findViewById(R.id.attach);
		
	}
	
	/**
	 * An AsyncTask object runs only once, so each send creates a new SendChat and cancels one
	 * still running.
	 */
	void sendChatTask(){
		if (sc != null) {
			if (sc.getStatus() == Status.FINISHED) {
				sc = new SendChat();
				sc.execute();
			} else {
				sc.cancel(true);
				sc = new SendChat();
				sc.execute();
			}
		} else {
			sc = new SendChat();
			sc.execute();
		}
	}
	
	/**
	 * Blank or whitespace-only text is dropped once the keyboard is hidden, so an image cannot go
	 * without text. Otherwise the poll is told to stop, and SendChat restarts it when done.
	 */
	public void sendMessage(){
		message = ed_chat.getText().toString().trim();
		imm.hideSoftInputFromWindow(ed_chat.getWindowToken(), 0);
		if (message.equalsIgnoreCase("")) {
		} else {
			loopState = 2;
			sendChatTask();
		}
	}
	
	/**
	 * Posts one message and its optional image to the server, saves the accepted chat in the
	 * database and appends it to the list.
	 */
	public class SendChat extends AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Input stays locked until onPostExecute re-enables it, on success or failure.
			ed_chat.setEnabled(false);
			btn_send.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			JSON_Handler jh	= new JSON_Handler();
			String res		= "Failed";
			// Spaces become "%20" and apostrophes "%30" before any encryption. The local copy
			// saved below escapes only apostrophes.
			String msgtosend= message.replace(" ", "%20");
			msgtosend 		= msgtosend.replace("'", "%30");
			
			// timeNow is twelve digits with a two-digit year first and feeds only the key. date_p
			// is the readable form that is posted and shown.
			SimpleDateFormat	sdf		= new SimpleDateFormat("yyMMddHHmmss");
			SimpleDateFormat	date_post= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date				now		= new Date();
			String 				timeNow	= sdf.format(now);
			date_p	= date_post.format(now);
			
			GenerateKey		key 	= new GenerateKey();
			// A new key is derived for each send from both user ids and timeNow.
			String 			key_res = key.getKey(user_id, to_id, timeNow);
			
			Encripted		encrip 	= new Encripted();
			String 			image64 = "-1";
			
			DB.open();
			String[] friend_type 	= DB.friend_type(Integer.valueOf(to_id));
			DB.close();
			long lStartTime = System.nanoTime();
			// friend_type[0] equal to "1" encrypts the text, and the image if one is attached. Any
			// other value sends both unencrypted. The printed time covers only the text
			// encryption.
			if (friend_type[0].equals("1")) {
				msgtosend			= encrip.encrypt(msgtosend, key_res);
				long lEndTime		= System.nanoTime();
				long difference		= lEndTime - lStartTime;
				System.out.println("Time Encript : " + difference/1000000.0);
				if (!imageSend.equals("-1")) {
					image64				= encrip.encrypt(imageSend, key_res);
				}
			} else {
				// With nothing attached this is "-1", the same default the encrypted branch keeps.
				image64 		= imageSend;
			}
			
			HttpClient httpclient	= new DefaultHttpClient();
			HttpPost httppost		= new HttpPost(Common.server + "user/chatting_android2");
			try {
				// The capacity of 2 is only a starting size; the list grows to hold all five
				// fields.
				List<NameValuePair>	nameValuePairs	= new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
				nameValuePairs.add(new BasicNameValuePair("to_user_id", to_id));
				nameValuePairs.add(new BasicNameValuePair("chat", msgtosend));
				nameValuePairs.add(new BasicNameValuePair("date", date_p));
				nameValuePairs.add(new BasicNameValuePair("image", image64));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
				HttpResponse response	= httpclient.execute(httppost);
				
				HttpEntity resEntity	= response.getEntity();
				JSONObject chat 		= null;
				try {
					// A body that is not JSON becomes null and the send returns "Failed".
					chat = new JSONObject(EntityUtils.toString(resEntity));
				} catch (JSONException je) {
					chat = null;
				}
				
				if (chat != null) {
					int response_code	= chat.getInt("response_code");
					// Only response_code 302 counts as success; any other code leaves res as
					// "Failed".
					if (response_code == 302) {
						// The "data" field is itself a JSON string. chat_id is kept in a field for
						// onPostExecute.
						JSONObject obj	= new JSONObject(chat.getString("data"));
						chat_id			= obj.getString("chat_id");
						
						DB.open();
						// Saves the unencrypted text, the raw imageSend and the server's
						// date_chat, so local history stays readable.
						DB.insert_chat(chat_id, 
									user_id, 
									to_id, 
									message.replace("'", "%30"),
									imageSend, 
									obj.getString("date_chat"));
						DB.close();
						res = "OK";
						
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
							}
						});
					}
				} else {
					res = "Failed";
				}
			} catch (ClientProtocolException e) {
				res = "Failed";
			} catch (IOException e) {
				res = "Failed";
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			// On success, the own message is appended with chat_id and date_p, in the reverse id
			// order from rows loaded in onCreate. The preview is reset, imageSend returns to "-1"
			// and the poll restarts.
			if (res == "OK") {
				me_name = "Saya";
				ChatItemGetSet newitem  = new ChatItemGetSet(con, 
																Integer.valueOf(chat_id),
																Integer.valueOf(user_id),
																Integer.valueOf(to_id),
																user_id, 
																message,
																1,
																0,
																imageSend,
																date_p);
				adapterChat.add(newitem);
				adapterChat.notifyDataSetChanged();
				ed_chat.setText("");
				lv.setSelection(adapterChat.getCount()-1);
				ed_chat.setEnabled(true);
				btn_send.setEnabled(true);
				imageSend = "-1";
				loopState			= 0;
				imgv.setImageBitmap(null);
				imgv.setImageResource(R.drawable.take_picture);
				loopingChatTask();
			} else {
				// On failure the text is put back for a retry. imageSend is kept, so the
				// attachment goes with the next attempt.
				ed_chat.setText(message);
				ed_chat.setEnabled(true);
				btn_send.setEnabled(true);
				loopState = 0;
				loopingChatTask();
				Toast.makeText(getApplicationContext(), "Sorry, Connection lost, please try again.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Do nothing.
	}

	/**
	 * Follows the same replace-or-cancel pattern as sendChatTask, so only the newest poll task is
	 * kept in lc.
	 */
	void loopingChatTask(){
		if (lc != null) {
			if (lc.getStatus() == Status.FINISHED) {
				lc = new LoopingChat();
				lc.execute();
			} else {
				lc.cancel(true);
				lc = new LoopingChat();
				lc.execute();
			}
		} else {
			lc = new LoopingChat();
			lc.execute();
		}
	}
	
	/**
	 * Polls the database for new messages from to_id until loopState leaves 0 or the task is
	 * cancelled.
	 */
	public class LoopingChat extends AsyncTask<Void, String, String> {
		String result;
		@Override
		protected String doInBackground(Void... params) {
			while(loopState < 1 && !isCancelled())
			{
				// The database and list work runs on the UI thread; the background thread only
				// paces the passes.
				runOnUiThread(new Runnable() {  
					@Override
					public void run() {
						DB.open();
						ArrayList<String[]> res = DB.get_new_chat(to_id);
						if (res.size()>0)
						{
							Multimediax mm = new Multimediax(con);
							 mm.playSound(R.raw.bpop, false);
							for(int t=0; t<res.size(); t++)
							{
								if (res.get(t)[6].equals("1"))
								{
									// Unlike onCreate, the sender name comes from column 8 of each
									// new row.
									me_name = res.get(t)[8];
								}
								else
								{
									me_name = res.get(t)[8];
								}
									
								ChatItemGetSet newitem = new ChatItemGetSet(con, 
															Integer.valueOf(res.get(t)[0]),
															Integer.valueOf(to_id),
															Integer.valueOf(user_id), 
															me_name, 
															res.get(t)[3],
															1,
															Integer.valueOf(res.get(t)[6]),
															res.get(t)[7],
															res.get(t)[9]);
								
								adapterChat.add(newitem);
								adapterChat.notifyDataSetChanged();
								// Each appended row is then passed by id to
								// mark_chat_as_read_send.
								DB.mark_chat_as_read_send(Integer.valueOf(res.get(t)[0]));
							}
							lv.setSelection(adapterChat.getCount()-1);
						}
						DB.close();
					}
				});
				result = "OK";
				
				try {
					// Passes are three seconds apart. An interrupt from cancel(true) lands here
					// and is printed, and isCancelled() then ends the loop.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Stays null if loopState was already 1 or more, so the loop body never ran.
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * The chooser's main entry is an image GET_CONTENT for the gallery. It also holds one capture
	 * intent per camera app, each told to write to imgUrl. It starts with request code 1.
	 */
	public void selectImage(View v) {

		List<Intent> listIntent 	= new ArrayList<Intent>();
		Intent		 captIntent 	= new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = getPackageManager();
		
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captIntent, 0);
		for (final ResolveInfo	res : listCam) {
			final Intent			intent = new Intent(captIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(res.activityInfo.packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUrl);
			intent.putExtra("return-data", true);
			listIntent.add(intent);
		}
		
		final Intent galleryIntent 	= new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		final Intent intentChooser 	= Intent.createChooser(galleryIntent, "Select Source");
		intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, listIntent.toArray(new Parcelable[] {}));
		
		startActivityForResult(intentChooser, 1);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {
				final boolean isCamera;
				// A null result is treated as a camera shot written to imgUrl. A result with no
				// action is treated as a gallery pick.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}
				
				Uri selectedImageUri;
				if (isCamera) {
					selectedImageUri = imgUrl;
				} else {
					selectedImageUri = (data == null ? null : data.getData());
				}
				
				try {
					imgBitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
					
					int width 	= imgBitmap.getWidth();
					int height	= imgBitmap.getHeight();
					// Scales to exactly 200x200 whatever the aspect ratio. For example, a
					// 1600x1200 photo gets factors 0.125 and about 0.1667, and a camera shot is
					// also turned 90 degrees.
					int newwidth= 200;
					int newheight 	= 200;
					
					float scaleWidth 	= ((float) newwidth) / width;
					float scaleHeight 	= ((float) newheight) / height;
					
					Matrix matrix	= new Matrix();
					matrix.setScale(scaleWidth, scaleHeight);
					
					if (isCamera) {
						matrix.postRotate(90);
					}
					
					Bitmap resizedBitmap = Bitmap.createBitmap(imgBitmap, 0, 0, width, height, matrix,true);
					String name 		= "spada_" + System.currentTimeMillis() + ".jpg";
					File img 			= new File(dir,name);
					
					// Separately saves the full original as a 640x480 JPEG under a name stamped in
					// milliseconds; the return value is ignored.
					resizeImage(imgBitmap, img);
					
					// Only code 1 keeps the image. Codes 2 to 4 pass the check above but only save
					// the file.
					switch (requestCode) {
					case 1:
						ByteArrayOutputStream baos	= new ByteArrayOutputStream();
						// The preview is encoded as JPEG at quality 90. Base64.DEFAULT adds line
						// breaks to the encoded text.
						resizedBitmap.compress(CompressFormat.JPEG, 90, baos);
						byte[] b 					= baos.toByteArray();
						String encodedImage 		= Base64.encodeToString(b, Base64.DEFAULT);
						imgv.setImageBitmap(resizedBitmap);
						imageSend	= encodedImage;
						break;
					}
					// Recycled only after both resizedBitmap and the saved copy have been made
					// from it.
					imgBitmap.recycle();
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Result code 5 from any started activity closes this screen.
		if (resultCode == 5) {
			finish();
		}
	}
	
	/**
	 * Writes the photo as a 640x480 JPEG at quality 95, creating parent folders, then deletes the
	 * file behind imgUrl, even after a gallery pick. Returns true only if no IOException occurred.
	 */
	private boolean resizeImage(Bitmap photo, File ImageDir) {
		boolean value = false;
		
		try {
			Bitmap bitmap	= Bitmap.createScaledBitmap(photo, 640, 480, false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 95, bytes);
			File f = ImageDir;
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			
			if(!f.exists()) {
				f.createNewFile();
			}

			FileOutputStream fo 	= new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
			
			// Delete temporary file
			File file	= new File(getRealPathFromURI(imgUrl));
			file.delete();
			value 		= true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	private String getRealPathFromURI(Uri contentURI) {
		String result;
		// If the query returns null, the URI's own path is used. Otherwise the DATA column of the
		// first row is read.
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		
		if (cursor == null) {
			result = contentURI.getPath();
		} else {
			cursor.moveToFirst();
			int idx 	= cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result 		= cursor.getString(idx);
			cursor.close();
		}
		
		return result;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the poll while hidden; onRestart starts a new one.
		loopState = 2;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		loopState = 0;
		loopingChatTask();
	}

	@Override
	public void onBackPressed() {
		// Clears the "activities" flag and stops the poll before returning to MainActivity.
		edit.putInt("activities", 0).commit();
		loopState = 2;
		Intent i	= new Intent(ChattingMain.this, MainActivity.class);
		startActivityForResult(i, 1);
		finish();
	}
	
	private void loadImageFromStorage() {
		
		try {
			// If the picture is missing, only the field is switched to another view; the image
			// shown is left unchanged.
			File f 		= new File(Common.profilepic_local_path, "pic" + to_id + ".jpg");
			Bitmap b 	= Common.decodePicture(f);
			profile_pict.setImageBitmap(b);
		} catch (FileNotFoundException e) {
			profile_pict	= (ImageView)findViewById(R.id.profile_picture);
		}
	}
}
