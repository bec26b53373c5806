/*
 * Shows another user's profile read-only. The user id arrives as the "to_id" string extra and is
 * parsed to an int for DbOperation.friend_detail. The returned name and status are displayed, with
 * the status in quotes. The picture is read from the same pic<id>.jpg file naming that
 * ProfileActivity writes.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.io.FileNotFoundException;

public class ProfileFriend extends Activity {
	final File dir = new File(Environment.getExternalStorageDirectory() + "/spadacom");
	String user_id;
	TextView name;
	TextView stat;
	ImageView imgv;
	String[] myProf;
	DbOperation DB;
	Context con;
	SharedPreferences pref;
	Editor edit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				                    WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
				setContentView(R.layout.profile_friends);
				if(!dir.getParentFile().exists()) dir.getParentFile().mkdirs();
				con=getApplicationContext();
				pref = getSharedPreferences("session",MODE_PRIVATE);
				edit = pref.edit();
				
				Intent i=getIntent();
				// The extra must be present and hold a numeric id, because Integer.valueOf parses
				// it below.
				user_id=i.getExtras().getString("to_id");
				
				DB=new DbOperation(getApplicationContext());
				DB.open();				
				myProf=DB.friend_detail(Integer.valueOf(user_id));
				DB.close();				
				
				name =(TextView) findViewById(R.id.fullname);
				stat =(TextView) findViewById(R.id.status);				
				imgv = (ImageView)findViewById(R.id.pict);
				
				// Reverses the "%30" apostrophe encoding used when statuses are saved.
				String cur_stat=myProf[1].replace("%30", "'");				
				name.setText(myProf[0]);
				System.out.println("Statusnya "+cur_stat);
				// An empty status is shown as "Available" in quotes.
				if(cur_stat.equalsIgnoreCase("") || cur_stat==null) stat.setText('"'+"Available"+'"');
				else stat.setText('"'+ cur_stat + '"');	
				
				
			   
				
				loadImageFromStorage();
				
	}
	
	private void loadImageFromStorage()
	{
		try {
			File f=new File(Common.profilepic_local_path, "pic"+user_id+".jpg");  
			
			Bitmap b  = Common.decodePicture(f);
			
			imgv.setImageBitmap(b); 
		}catch (FileNotFoundException e) {
			// When no file exists for this id, the view keeps the layout's picture.
			imgv = (ImageView)findViewById(R.id.pict);
		}
		    
	}
	
	@Override
	public void onBackPressed()  {			 	    
	        // Only closes this screen, which returns to whichever screen opened it.
	        finish();	
	}


}
