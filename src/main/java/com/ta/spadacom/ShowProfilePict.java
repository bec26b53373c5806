/*
 * Shows one user's picture full screen. The id comes from the "to_id" extra, the bitmap is decoded
 * from pic<id>.jpg in Common.profilepic_local_path, and the bundled default picture is used when
 * that file is missing.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.File;
import java.io.FileNotFoundException;

public class ShowProfilePict extends Activity {
	
	final File dir = new File(Environment.getExternalStorageDirectory() + "/spadacom");
	String user_id;
	ImageView imgv;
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
		
				setContentView(R.layout.pict_profil);
				if(!dir.getParentFile().exists()) dir.getParentFile().mkdirs();
				// con must be set before loadImageFromStorage runs, because its fallback reads
				// resources through it.
				con=getApplicationContext();
				pref = getSharedPreferences("session",MODE_PRIVATE);
				edit = pref.edit();
				
				Intent i=getIntent();
				user_id=i.getExtras().getString("to_id");
				System.out.println("id = "+user_id);
				
				
				// The bitmap is decoded before the view lookup and is set on the view once both
				// exist.
				Bitmap bb=loadImageFromStorage(user_id);
				imgv = (ImageView)findViewById(R.id.pict);
				imgv.setImageBitmap(bb);
				
	}
	
	private Bitmap loadImageFromStorage(String id)
	{
		Bitmap b;
		try {
			File f=new File(Common.profilepic_local_path, "pic"+id+".jpg"); 
		    b  = Common.decodePicture(f);
		}catch (FileNotFoundException e) {
			 // A missing file falls back to R.drawable.default_picture, so the screen shows the
			 // default picture instead.
			 b = BitmapFactory.decodeResource(con.getResources(), R.drawable.default_picture);
		}
		return b;
		    
	}

}
