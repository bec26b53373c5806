/*
 * Main contact screen. It reads the logged-in user id from the "session" preferences, shows that
 * user's name, status and locally stored profile picture, and fills a ListView with contacts from
 * the local database through ContactListAdapter. Tapping a row opens ChattingMain and
 * long-pressing opens ContactAction; both pass the contact id read back from the row's contact_id
 * TextView. Any activity result restarts this screen so the list is rebuilt. The profile, chat and
 * invite tabs start their activity and finish this one.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class ContactActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	Context con;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	ImageView profile_pict;
	int user_id;
	DbOperation DB;
	String[] detail;
	ArrayList<ListContactGetSet> arrCont;
	ContactListAdapter adapterList;
	ListView lv;
	LinearLayout invite, chatting;
	TextView user_name;
	TextView status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.contact_list);
	    
	    con = getApplicationContext();
	    pref = getSharedPreferences("session", Context.MODE_PRIVATE);
		edit = pref.edit();
		// Without a session this becomes -1; a stored non-numeric value would throw
		// NumberFormatException.
		user_id = Integer.valueOf(pref.getString("user_id", "-1"));
		
		user_name = (TextView) findViewById(R.id.user_name);
		status = (TextView) findViewById(R.id.status);
		
		chatting = (LinearLayout) findViewById(R.id.chatting);
		invite = (LinearLayout) findViewById(R.id.invite);
		
		profile_pict = (ImageView) findViewById(R.id.profile_picture);
		LinearLayout profile = (LinearLayout) findViewById(R.id.profile);
		// Called after user_id is set, because the file name is built from it.
		loadImageFromStorage();
		
		profile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this, ProfileActivity.class));
				finish();
			}
		});
		
		chatting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this, MainActivity.class));
				finish();
			}
		});
		
		invite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactActivity.this, InviteActivity.class));
				finish();
			}
		});
		
		DB = new DbOperation(getApplicationContext());
		DB.open();
		// The database stays open from here through get_list_contact and is closed once after both
		// reads.
		detail = DB.get_detail(user_id);
				
		System.out.println(Arrays.toString(detail));
		
		if(detail!=null){
			user_name.setText(detail[0]);
			// A null status is shown as "Available"; otherwise "%30" is turned back into an
			// apostrophe.
			if(detail[1]==null){
				status.setText("Available");
			}else{
				status.setText(detail[1].replace("%30", "'"));
			}
		}
		
		arrCont = new ArrayList<ListContactGetSet>();
	    adapterList = new ContactListAdapter(ContactActivity.this,R.layout.contact_list_item,arrCont);
	    
	    // Each row array holds the friend id as a numeric string at 0, the name at 1 and the
	    // status at 2.
	    ArrayList<String[]> res = DB.get_list_contact();
	    if(res.size()>0){
		    for(int t=0; t<res.size(); t++){
		    	ListContactGetSet newitem = new ListContactGetSet(
		    			con,
		    			Integer.valueOf(res.get(t)[0])/*friend_id*/,
		    			res.get(t)[1] /*full_name*/,
		    			res.get(t)[2] /*status*/
		    				);
		    	// ArrayAdapter adds to the list passed to its constructor, so arrCont grows with
		    	// each add.
		    	adapterList.add(newitem);
		    	adapterList.notifyDataSetChanged();
		    }
	    }
	    DB.close();
	    lv = (ListView) findViewById(R.id.listContact);
	    lv.setAdapter(adapterList);
	    lv.setOnItemClickListener(this);
	    
	    // The chat target comes from the contact_id text that ContactListAdapter writes into each
	    // row, not from the position; this screen finishes after starting the chat.
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> parent, View view, int
			 position, long id) {
			 view.setSelected(true);
			 TextView contact = (TextView)
			 view.findViewById(R.id.contact_id);
			 Intent i = new Intent(ContactActivity.this, ChattingMain.class);
			 i.putExtra("to_id", contact.getText().toString());
			 startActivityForResult(i, 1);
			 finish();
			 }
			 });
			 
			 // Returning true consumes the long press, so no normal click follows it.
			 lv.setOnItemLongClickListener(new
			 AdapterView.OnItemLongClickListener() {
			 public boolean onItemLongClick(AdapterView<?> arg0, View view, int
			 position, long arg3) {
			 TextView contact = (TextView)
			 view.findViewById(R.id.contact_id);
			 Intent i = new Intent(ContactActivity.this, ContactAction.class);
			 i.putExtra("to_id", contact.getText().toString());
			 // The result returns to onActivityResult, which ignores the request code.
			 startActivityForResult(i, 0);
			 return true;
			 }
			 });
	    
	}
	

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	/**
	 * Every result, whatever its code, starts a fresh copy of this activity and finishes the
	 * current one, so a deleted contact disappears from the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		startActivity(new Intent(ContactActivity.this, ContactActivity.class));
		finish();
	}
	
	/**
	 * A missing picture file leaves whatever image the layout gives profile_picture; the catch
	 * only looks the view up again.
	 */
	private void loadImageFromStorage(){
		
        try {
            File f=new File(Common.profilepic_local_path, "pic" + user_id + ".jpg");
            Bitmap b = Common.decodePicture(f);
            profile_pict.setImageBitmap(b);
        } 
        catch (FileNotFoundException e) 
        {
            profile_pict = (ImageView)findViewById(R.id.profile_picture);

        }

   }

}
