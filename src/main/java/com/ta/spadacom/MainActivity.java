/*
 * Shows the signed-in user's chat list and links to the profile, invite, contact and chat screens.
 * onCreate reads the user id from the session preferences and shows the locally saved profile
 * picture. It also shows the user's name and status from the database and fills the list adapter
 * from stored chat rows. Every navigation except long-press finishes this screen. The long-press
 * path comes back through onActivityResult, which restarts the screen so the list is reloaded.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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

public class MainActivity extends Activity implements OnClickListener, OnItemClickListener{
	ChatListAdapter adapterList;
	ArrayList<ListChatGetSet> arrChat;
	ListView lv;
	Context con; 
	LinearLayout invite, contact;
	TextView status,user_name;
	DbOperation DB;
	String[] detail;
	int user_id;
	ImageView profile_pict;
	LinearLayout profile;
	SharedPreferences pref;
    Editor edit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.chatting_list);
	    con=getApplicationContext();
	    pref=getSharedPreferences("session", Context.MODE_PRIVATE);
        edit=pref.edit();
        // A missing user_id falls back to "-1", so Integer.valueOf yields -1 instead of throwing.
        user_id=Integer.valueOf(pref.getString("user_id", "-1"));
	    
	   
	    user_name=(TextView)findViewById(R.id.user_name);
	    status=(TextView)findViewById(R.id.status);
	   
	    invite=(LinearLayout)findViewById(R.id.invite);
	    contact=(LinearLayout)findViewById(R.id.contact);
	    profile_pict=(ImageView) findViewById(R.id.profile_picture);
	    profile=(LinearLayout)findViewById(R.id.profile);
	    loadImageFromStorage();
	    profile.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this,ProfileActivity.class));
				MainActivity.this.finish();
			}
		});
	    invite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				startActivity(new Intent(MainActivity.this,InviteActivity.class));
				MainActivity.this.finish();
			}
		});
	    contact.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				startActivity(new Intent(MainActivity.this,ContactActivity.class));
				MainActivity.this.finish();
			}
		});
	    DB = new DbOperation(getApplicationContext());
	    DB.open();
	    detail = DB.get_detail(user_id);
	    System.out.println(Arrays.toString(detail));
	    // detail[0] is the name and detail[1] the status. A null status shows Available; otherwise
	    // each %30 in the status is shown as an apostrophe.
	    if(detail!=null){
            user_name.setText(detail[0]);
            if(detail[1]==null){
            	status.setText("Available");
            }
            else{
            status.setText(detail[1].replace("%30", "'"));
            }
            
        }
	    arrChat = new ArrayList<ListChatGetSet>();
	    adapterList = new ChatListAdapter(this, R.layout.chat_list_item, arrChat);
	    // Each row supplies id, name, last message, time and read flag at indexes 0 to 4, and the
	    // id must parse as an integer.
	    ArrayList<String[]> res =  DB.get_list_chat();
	    if(res.size()>0){
            for (int t=0; t<res.size(); t++) {
                ListChatGetSet newitem = new ListChatGetSet(con, Integer.valueOf(res.get(t)[0]), res.get(t)[1], res.get(t)[2], res.get(t)[3], res.get(t)[4]);
                System.out.println("id send :"+res.get(t)[0]);
                adapterList.add(newitem);
                adapterList.notifyDataSetChanged();
            }
        }
	    DB.close();
	    lv = (ListView) findViewById(R.id.listView1);
        // Assign adapter to ListView
        lv.setAdapter(adapterList);
        // A ListView keeps one item-click listener, so the anonymous listener set next replaces
        // this one.
        lv.setOnItemClickListener(this);
        lv.setOnItemClickListener(new OnItemClickListener() {
    	    @Override
    	    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    	    	arg1.setSelected(true);
    	    	// The friend id comes from the text of the row's chat_id view and is passed on as
    	    	// the to_id extra.
    	    	TextView id = (TextView) arg1.findViewById(R.id.chat_id);
    	    	Intent i = new Intent(MainActivity.this,ChattingMain.class);
    	    	i.putExtra("to_id", id.getText().toString());
    	    	startActivityForResult(i,1);
    	    	MainActivity.this.finish();
    	    }
    	        });
	    lv.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Long-press opens a different chat screen without finishing this one. Returning
				// true consumes the press, so no normal click follows.
				TextView fid = (TextView) arg1.findViewById(R.id.chat_id);
				Intent i = new Intent(MainActivity.this,ChattingActivity.class);
				i.putExtra("to_id", fid.getText().toString());
				startActivityForResult(i,0);
				return true;
			}
		});
	}
	

	/**
	 * Decodes pic<user_id>.jpg from the folder that the login download writes to. When
	 * Common.decodePicture throws FileNotFoundException, the view keeps its layout image.
	 */
	private void loadImageFromStorage()
    {
    try {
        File f=new File(Common.profilepic_local_path, "pic"+user_id+".jpg");
        Bitmap b = Common.decodePicture(f);
        profile_pict.setImageBitmap(b);
        } 
    catch (FileNotFoundException e) 
    {
        profile_pict=(ImageView) findViewById(R.id.profile_picture);
    }
    }

	@Override
	public void onClick(View v) {
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
	}

	/**
	 * Any returning activity, whatever its result code, restarts this screen and finishes the old
	 * instance, so the chat list is rebuilt from the database.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Intent i=new Intent(MainActivity.this,MainActivity.class);
		startActivity(i);
		MainActivity.this.finish();
	}
	
	
}
