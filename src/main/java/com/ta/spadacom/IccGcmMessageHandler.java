/*
 * Handles push messages from the wakeful broadcast receiver, one intent at a time on the service's
 * worker thread. onHandleIntent reads the "type" extra and branches. An invite opens the confirm
 * screen. An accept or a profile update writes the local database and then refreshes the sender's
 * picture through downloadProfilePic. A chat fetches the full message with get_chat_data, decrypts
 * it when it is flagged, stores it and may post a notification. Parsed values pass between steps
 * through static fields, so helpers and later intents see what the last intent left there. The
 * receiver's wake lock is released at the end of onHandleIntent.
 */
package com.ta.spadacom;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ta.spadacom.security.Decripted;
import com.ta.spadacom.security.GenerateKey;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IccGcmMessageHandler extends IntentService {

	String mes;
	private Handler handler;
	DbOperation DB;

	/**
	 * These fields are static, so their values outlive a single intent and are shared by all
	 * instances; each branch overwrites only the ones it reads.
	 */
	private static String message_id;
	private static String sender_id;
	private static String receiver_id;
	private static String status;
	private static String message;
	private static String unix;
	private static String type ;
	SharedPreferences pref; 
	SharedPreferences.Editor edit ;
	private static String sender_name ;
	private static String date_send ;
	private static String type_friend;

	JSONObject dataChat ;
	private static String decrp_res ="";
	private static String timedec = "";
	int activities ;

	public IccGcmMessageHandler() {
		super("GcmMessageHandler");
	} 

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is created in onCreate, which runs on the main thread, so showToast can post
		// work that must run on a looper thread.
		handler = new Handler();
		pref = getSharedPreferences("session", MODE_PRIVATE);
		edit = pref.edit();
		// This value is read once when the service is created, with 0 as the default for a missing
		// key. The chat branch posts a notification only when it is 0, and later changes to the
		// preference are not seen until the service is recreated.
		activities = pref.getInt("activities", 0);
		DB = new DbOperation(getApplicationContext());
	}

	@Override
	protected void onHandleIntent(Intent intent) {  

		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		gcm.getMessageType(intent);
		// A missing type becomes an empty string, which matches no case, so such an intent only
		// releases the wake lock. The extras bundle must be non-null.
		type = extras.getString("type", "");

		switch (type) {
		case "invite" : {
			// The "receiver_id" extra is passed on as the full name and "time" as type_friend;
			// ConfirmInvite gets the same five keys that InviteActivity sends from its list.
			message_id = extras.getString("msg_id");
			sender_id = extras.getString("sender_id");
			System.out.println(sender_id);
			sender_name = extras.getString("receiver_id");
			message = extras.getString("message");
			type_friend = extras.getString("time");
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = "You have invite notification";
			long when = System.currentTimeMillis();         // notification time
			Notification notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			String ALERT_URI = "android.resource://" + getPackageName() + "/raw/refrigerator_door";
			notification.sound = Uri.parse(ALERT_URI);
			notification.defaults =  Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
			Intent intent1 = new Intent(getApplicationContext(), ConfirmInvite.class);
			// A service has no activity task, so NEW_TASK is required to start an activity from
			// here; CLEAR_TASK clears any existing task for that activity first.
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			Bundle b = new Bundle();
			b.putString("invite_id", message_id);
			b.putString("sender_id", sender_id);
			b.putString("fullname", sender_name);
			b.putString("status", message);
			b.putString("type_friend", type_friend);
			intent1.putExtras(b);
			startActivity(intent1);
			break;
		}
		case "accept" : 
			sender_id = extras.getString("sender_id");
			sender_name = extras.getString("receiver_id");
			status = extras.getString("message");
			unix = extras.getString("time");
			message_id = extras.getString("msg_id");
			type_friend = extras.getString("type_friend");

			DB.open();
			// friend_detail returns null for an unknown id, and only then is the contact inserted
			// and the invite marked, so a repeated accept leaves the database unchanged. A
			// non-numeric sender_id, type_friend or msg_id throws NumberFormatException.
			String[] checking = DB.friend_detail(Integer.valueOf(sender_id));
			if(checking == null){
				DB.insert_contacts2(Integer.valueOf(sender_id), sender_name, status, unix, Integer.valueOf(type_friend));
				DB.update_status_invite(Integer.valueOf(message_id));
			}
			DB.close();

			//update profile pic too
			downloadProfilePic(sender_id);

			break;
		case "chat":
			int chat_sender = Integer.valueOf(extras.getString("sender_id"));
			int chat_receive = Integer.valueOf(extras.getString("receiver_id"));
			sender_name = extras.getString("sender_name");
			date_send = extras.getString("time");
			message_id = extras.getString("msg_id");
			System.out.println("pengirim  "+chat_sender);
			// sdf gives a twelve-digit time made of two digits each for year, month, day, hour,
			// minute and second, so a send time of 14:05:09 ends in 140509.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			SimpleDateFormat date_post = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = null;
			try {
				date = date_post.parse(date_send);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			
			DB.open();
			String[] sender_detail = DB.friend_detail(chat_sender);
			// If the sender is not yet a stored contact, the name carried in the push is used
			// instead.
			String name_sender = sender_detail == null ? sender_name : sender_detail[0];
			DB.close();
			
			timedec =sdf.format(date);

			// This call runs synchronously on the worker thread, so the message is stored before
			// any notification is posted.
			get_chat_data(message_id,chat_receive,chat_sender);
			
			if(activities==0){
				NotificationManager notificationManagerChat = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
				Notification notificationChat = new Notification(
						R.drawable.ic_launcher,
						"Pesan Baru",
						System.currentTimeMillis()
						); 
				notificationChat.flags |= Notification.FLAG_AUTO_CANCEL;
				String ALERT_URI = "android.resource://" + getPackageName() + "/raw/refrigerator_door";
				notificationChat.sound = Uri.parse(ALERT_URI);
				notificationChat.defaults =  Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;

				Intent intent1 = new Intent(this, MainActivity.class);
				Bundle bChat = new Bundle();
				bChat.putString("pesan", "Kamu mendapatkan pesan baru");
				intent1.putExtras(bChat);
				// With request code 0 and flags 0, any existing matching PendingIntent is reused.
				// Notifying with id 0 replaces the previous chat notification instead of adding
				// another one.
				PendingIntent activityChat = PendingIntent.getActivity(this, 0, intent1, 0);

				notificationChat.setLatestEventInfo(
						this,
						name_sender+" "+"Mengirim pesan",
						"Pesan Baru",
						activityChat
						);
				notificationChat.number+=1;
				notificationManagerChat.notify(0, notificationChat);
			}
			break;
		case "update_profile" :
			sender_id = extras.getString("user_id");
			sender_name = extras.getString("name");
			status = extras.getString("status");
			System.out.println("id : "+sender_id);
			System.out.println("name : "+sender_name);
			System.out.println("status : "+status);
			DB.open();
			// The push carries user_id, name and status, and Integer.valueOf throws if user_id is
			// not numeric.
			DB.update_contact(Integer.valueOf(sender_id), sender_name, status);
			DB.close();

			//update profile pic too
			downloadProfilePic(sender_id);
			break;
		}
		// This must run after every branch so that the wake lock taken by the receiver is
		// released.
		IccGcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Fetches one chat record by message id and sender, decrypts it when the server flags it, and
	 * stores it as a received message.
	 */
	public void get_chat_data(String msgid, int receiveid, int sender){
		System.out.println("asink : "+msgid);
		// This local JSON_Handler shadows the Handler field of the same name.
		JSON_Handler handler = new JSON_Handler();
		String endpoint = Common.server+"user/get_data_chat?chat_id="+msgid+"&sender="+sender;
		System.out.println(endpoint);

		try {
			dataChat = handler.getData(endpoint, null);
			if(dataChat != null){
				// The "data" string is parsed before the response code is checked, so a response
				// without it goes to the JSONException handler even when the code is not 302.
				JSONObject obj = new JSONObject(dataChat.getString("data"));
				// Only code 302 stores anything; 301, 300 and any other code leave the database
				// untouched.
				if(dataChat.getInt("response_code") == 302){
					Date date_res = null;
					SimpleDateFormat date_sending = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						date_res = date_sending.parse(obj.getString("date_chat"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					String msg_res = obj.getString("chat");
					String img_res = obj.getString("image");
					// The "msg" value is written into the shared type_friend field, and a value of
					// "1" marks both the chat and the image as encrypted.
					type_friend = obj.getString("msg");
					SimpleDateFormat time_res = new SimpleDateFormat("yyMMddHHmmss");
					String time_key = time_res.format(date_res);
					GenerateKey key = new GenerateKey();
					// The key is built from the sender id, the receiver id and the server's
					// date_chat, reformatted as twelve digits down to the second.
					String key_res = key.getKey(String.valueOf(sender),String.valueOf(receiveid),time_key);
					long lStartTime = System.nanoTime();
					if(type_friend.equals("1")){
						// After decryption each "%20" becomes a space. An image value of "-1"
						// means there is no image, and it is stored unchanged.
						msg_res = Decripted.decrypt(obj.getString("chat"), key_res).replace("%20", " ");
						long difference = System.nanoTime() - lStartTime; 
						System.out.println("Time dekript : "+difference/1000000.0);
						if(!img_res.equals("-1")){
							img_res = Decripted.decrypt(obj.getString("image"), key_res);
						}
					}

					DB.open();
					// The original date string is stored here, not the reformatted key time.
					DB.insert_chat_from_other(Integer.valueOf(msgid), receiveid, sender, msg_res, img_res, obj.getString("date_chat"));
					DB.close();
				}else if(dataChat.getInt("response_code") == 301){
				}else if(dataChat.getInt("response_code") == 300){
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves the user's picture as pic plus the user id plus .jpg under
	 * Common.profilepic_local_path, replacing any earlier copy. It blocks on the network and
	 * returns normally on any failure.
	 */
	public void downloadProfilePic(String userid){
		String pathPre = "http://files.example/public/";
		final String pathFinal = pathPre + "pic" + userid + ".jpg"; 

		System.out.println("DOWNLOAD CALLED!");
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running during the download. The finally block
		// releases it on every path, including the early return on a non-200 response.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
				getClass().getName());
		wl.acquire();

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(pathFinal);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			System.out.println("URL IS : " + pathFinal);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return;
			else
				System.out.println("CONNECTION OK!");

			File dir = new File(Common.profilepic_local_path);
			// mkdirs also creates any missing parent folders.
			if (!dir.exists()) { dir.mkdirs(); }

			input = connection.getInputStream();
			output = new FileOutputStream(Common.profilepic_local_path + "/" + "pic" + userid + ".jpg" );

			// The copy uses 4096-byte chunks. read returns -1 at the end of the stream and may
			// return fewer bytes than the buffer holds, which is why write uses count.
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
			if (connection != null)
				connection.disconnect();
			wl.release();
		}
	}
	/**
	 * A toast must be shown from a looper thread, while onHandleIntent runs on a worker thread, so
	 * the toast is posted to the handler made in onCreate. It shows whatever mes holds when it
	 * runs.
	 */
	public void showToast(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),mes , Toast.LENGTH_LONG).show();
			}
		});

	}
}
