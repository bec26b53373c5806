/*
 * Shows and edits the signed-in user's own profile. onCreate reads user_id from the "session"
 * preferences, loads name and status through DbOperation, and loads the picture from a local file.
 * selectImage opens a chooser of camera apps and the gallery. onActivityResult scales the chosen
 * image, writes it to that same local file and keeps a Base64 copy in image64. Saving runs
 * SavingProccess, which posts user_id, name, status and image64 (or "-1" if no picture was picked)
 * to the server, then writes name and status to the local database. image64 is set on the UI
 * thread and read by the background task, so a picture is only uploaded if it was picked before
 * Save is pressed.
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
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.DbOperation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

public class ProfileActivity extends Activity implements OnClickListener,OnItemClickListener{

	/**
	 * Folder on external storage that holds the temporary camera capture temp_spada.jpg; onCreate
	 * creates it if it is absent.
	 */
	final File dir = new File(Environment.getExternalStorageDirectory() + "/spadacom");
	int user_id;
	EditText name;
	EditText stat;
	ImageView imgv;
	String[] myProf;
	String fullname;
	String status;
	DbOperation DB;
	/**
	 * Stays "-1" until onActivityResult handles a picture, then holds "pic" + user_id + ".jpg".
	 */
	String profile_name_pict="-1";
	
	/**
	 * Holds the latest save task; savingTask replaces it on each save.
	 */
	SavingProccess sc;
	Context con;
	SharedPreferences pref;
	Editor edit;
	private Uri imgUrl;
	private Bitmap imgBitmap;
	/**
	 * Base64 JPEG of the last picked picture; while it is null the save sends "-1" as the image.
	 */
	String image64=null;
	JSONObject dataUpdate=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				                    WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
				setContentView(R.layout.profile_activity);
				if(!dir.exists()) dir.mkdirs();
				con=getApplicationContext();
				pref = getSharedPreferences("session",MODE_PRIVATE);
				edit = pref.edit();
				// Falls back to -1 when no user_id is stored in the session.
				user_id=Integer.valueOf(pref.getString("user_id", "-1"));
				File img_temp=new File(dir,"temp_spada.jpg");
				// Camera apps are told to write their capture to this file URI, and resizeImage
				// deletes the file afterwards.
				imgUrl = Uri.fromFile(img_temp);
				
				DB= new DbOperation(getApplicationContext());				
				DB.open();
				myProf=DB.get_detail(user_id);
				DB.close();		
			
				name = (EditText)findViewById(R.id.fullname);
				stat = (EditText)findViewById(R.id.status);		
			    imgv = (ImageView)findViewById(R.id.pict);			    
			    
			    Button save=(Button) findViewById(R.id.save);
			    save.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveProfile();
						
					}
				});
			    
				// myProf[0] is the name and myProf[1] the status; statuses are stored with each
				// apostrophe replaced by "%30", so "it%30s" is shown as "it's".
				String cur_stat=myProf[1].replace("%30", "'");
				name.setText(myProf[0]);
				stat.setText(cur_stat);
				
				loadImageFromStorage();
				
	}
	
	private void loadImageFromStorage()
	{
		try {
			// Pictures are named by user id, so user 42 reads pic42.jpg; if the file is missing,
			// the view keeps whatever image the layout gives it.
			File f=new File(Common.profilepic_local_path, "pic"+user_id+".jpg");  
			Bitmap b  = Common.decodePicture(f);
			imgv.setImageBitmap(b); 
		}catch (FileNotFoundException e) {
			imgv = (ImageView)findViewById(R.id.pict);
		}
		    
	}
	
	public void saveProfile(){
		savingTask();
		
	}
	
	

	
	/**
	 * Runs the profile upload off the UI thread; its result string is "OK" unless the HTTP call
	 * throws.
	 */
	public class SavingProccess extends AsyncTask<Void,String,String>{			
		@Override
		protected String doInBackground(Void... params) {
			// An unparsable reply only clears dataUpdate and does not turn the result into
			// "FAILED"; the reply's content is not checked.
			String result="OK";	
			
			String myImgProf="-1";
			if(image64!=null) myImgProf=image64;		
			
			
			String stats="";
			// Uses the same apostrophe encoding that onCreate reverses: "it's" becomes "it%30s",
			// both on the server and in the local database.
			if(stat.getText().toString().contains("'")) {
				stats=stat.getText().toString().replace("'", "%30");
			}
			else stats=stat.getText().toString();
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(Common.server+"user/update_profile");
			   
			    // The capacity of 2 is only a starting size; the list grows to hold all four
			    // fields.
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);	            
			    nameValuePairs.add(new BasicNameValuePair("user_id",String.valueOf(user_id)));				    
			    nameValuePairs.add(new BasicNameValuePair("name",name.getText().toString()));					    
			    nameValuePairs.add(new BasicNameValuePair("status",stats));
			    nameValuePairs.add(new BasicNameValuePair("image",myImgProf));
			    
			    // The fields are sent as a UTF-8 form body, so Base64 characters such as '+', '/'
			    // and line breaks are percent-encoded in transit.
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));				                     
			    HttpResponse response = httpclient.execute(httppost);
			    HttpEntity resEntity = response.getEntity();
		
		            //Parse the JSON response of the update
			    try {
					dataUpdate=new JSONObject(EntityUtils.toString(resEntity)); 
				} catch (JSONException e) {
					dataUpdate=null;
				}
		            
		        } catch (ClientProtocolException e) {
		        	result="FAILED";
		        } catch (IOException e) {
		        	result="FAILED";
		        }
		        System.out.println("respone :"+dataUpdate);
		       
		       
		   DB.open();		     
		   // The local update runs whether or not the post succeeded, so the device keeps the new
		   // name and status even after "FAILED".
		   DB.update_profile(user_id, name.getText().toString(), stats);
		   DB.close();
		   
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Any result other than "OK" means the HTTP call threw, and it is reported as a lost
			// connection.
			if("OK".equals(result)){
				Toast.makeText(getApplicationContext(), "Profile has been updated.", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getApplicationContext(), "Sorry, Connection lost, please try again.", Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	 
	/**
	 * A task that is still running is cancelled with interruption before a fresh one starts. An
	 * AsyncTask instance can run only once, so each save needs a new SavingProccess. A cancelled
	 * task skips onPostExecute, so only the newest save shows a toast.
	 */
	void savingTask(){
		
		if(sc!=null)
		{
			if(sc.getStatus()==Status.FINISHED){
				sc=new SavingProccess();
				sc.execute();
			}
			else {
				sc.cancel(true);
				sc=new SavingProccess();
				sc.execute();
			}
		}
		else{			
			sc=new SavingProccess();
			sc.execute();
		}
	}
	
	public void selectImage(View v) {
		// The chooser's main target is the gallery; each activity that handles
		// ACTION_IMAGE_CAPTURE is added as an extra explicit entry.
		List<Intent> listIntent=new ArrayList<Intent>();
		
		Intent captIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = getPackageManager();
		
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captIntent, 0);
		for (ResolveInfo res : listCam) {
			Intent intent = new Intent(captIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(res.activityInfo.packageName);
			// Each camera entry writes its full image to temp_spada.jpg instead of returning it in
			// the result.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUrl);
			intent.putExtra("return-data", true);
			listIntent.add(intent);
		}
		
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");		
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		
		Intent intentChooser = Intent.createChooser(galleryIntent,"Select Source");
		intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, listIntent.toArray(new Parcelable[] {}));
		
		// Request code 1 is the only code whose result onActivityResult stores and encodes.
		startActivityForResult(intentChooser, 1);
	
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		
		// Codes 2 to 4 also pass this check and get scaled and written by resizeImage, but only
		// code 1 reaches the switch branch that updates image64 and the view.
		if (resultCode == Activity.RESULT_OK
		        && (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4)) { 

			// Decide whether the result came from the camera or the gallery
			    boolean isCamera;
		        // A null result intent is treated as a camera capture, since a camera that wrote
		        // to EXTRA_OUTPUT may return no intent. An intent without an action is treated as
		        // a gallery pick whose URI is in getData().
		        if(resultIntent == null) {
		            isCamera = true;
		        }
		        else {
		            String action = resultIntent.getAction();
		            if(action == null) {
		                isCamera = false;
		            }
		            else {
		                isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
		            }
		        }
		        Uri selectedImageUri;
		        if(isCamera) {
		            selectedImageUri = imgUrl;
		        }
		        else {
		            selectedImageUri = resultIntent == null ? null : resultIntent.getData();
		        }
		      
			try {
				
				imgBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
				int width = imgBitmap.getWidth();
				int height = imgBitmap.getHeight();
				int newwidth = 500;
				int newheight = 500;
				// Each axis is scaled to 500 on its own, so the aspect ratio is not kept: a
				// 2000x1500 photo gets factors 0.25 and 0.333 and becomes 500x500.
				float scaleWidth = ((float) newwidth) / width;
				float scaleHeight = ((float) newheight) / height;
				
				Matrix matrix = new Matrix();
				matrix.setScale(scaleWidth, scaleHeight);
				
				// Camera captures are turned a further 90 degrees; gallery images are not.
				if(isCamera) matrix.postRotate(90);
				
				Bitmap bitmap = Bitmap.createBitmap(imgBitmap,0, 0, width, height, matrix, true);
				profile_name_pict="pic"+user_id+".jpg";
				
				//here code to store the pict
				
				String local_path = Common.profilepic_local_path;
				File img = new File(local_path,profile_name_pict);
				new File(local_path).mkdirs();

				File mypath=new File(local_path,profile_name_pict);
				// Writes a 640x480 copy of the unscaled original to pic<id>.jpg. For request code
				// 1, the 500x500 version then overwrites that file, since mypath names the same
				// file.
				resizeImage(imgBitmap, img);
				
				switch (requestCode) {
				// This is for camera/gallery 
				case 1:
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// This compression fills baos for the Base64 string, and the second one writes
					// the same image to disk. A failed file write is ignored and the Base64 copy
					// is still kept.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos); 
					
					try {
						FileOutputStream fos=new FileOutputStream(mypath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.close();
					} catch (Exception e) {
					}
					
					String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
					System.out.println("Base64 : "+encodedImage);
					image64=encodedImage;
					imgv.setImageBitmap(bitmap);
					break;
				}
				// Frees the full-size original once both derived bitmaps exist; the 500x500 bitmap
				// stays in use by the view.
				imgBitmap.recycle();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A result code of 5 from any started activity closes this screen.
		if (resultCode == 5) {
			finish();
		}
		
	}
	
	/**
	 * Returns true only when the 640x480 JPEG at quality 80 is written and the temporary capture
	 * is deleted; an IOException yields false. Filtering is off, so scaling is faster but rougher.
	 */
	private boolean resizeImage(Bitmap photo, File ImageDir) {
		boolean value=false;
		try {
			
			Bitmap bitmap = Bitmap.createScaledBitmap(photo, 640, 480, false);

	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
			
			File f =ImageDir;
				if(!f.getParentFile().exists())
					f.getParentFile().mkdirs();
				if(!f.exists())
					f.createNewFile();
			  
			  FileOutputStream fo = new FileOutputStream(f);
			  
			  fo.write(bytes.toByteArray());
			  fo.close();
			  
			  // This delete also runs for gallery picks, which clears any leftover capture.
			  File file = new File(getRealPathFromURI(imgUrl));
			  file.delete();
			  value=true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns the path in the first row's DATA column when the resolver gives a cursor; otherwise
	 * it returns the URI's own path, which for a file URI is the file's location on disk.
	 */
	private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        String path;
        if (cursor == null) { 
            path = contentURI.getPath();
        } else { 
            cursor.moveToFirst(); 
            int idx = cursor.getColumnIndex(ImageColumns.DATA); 
            path = cursor.getString(idx); 
            cursor.close();
        } 
        return path;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	

	

	@Override
	public void onClick(View v) {
				
		
	}
	
	@Override
	public void onBackPressed()  {			 	    
	        // Back opens MainActivity with request code 1 and closes this screen, so the profile
	        // screen is not left on the back stack.
	        Intent i = new Intent(ProfileActivity.this, MainActivity.class);
					        
	        startActivityForResult(i, 1);	   
	        finish();	
	}


}
