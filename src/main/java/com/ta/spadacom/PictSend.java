/*
 * Shows a picture full screen. The picture arrives as a Base64 string in the to_id extra and is
 * decoded into a bitmap for the single image view.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class PictSend extends Activity{
	String image64;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.pict_send);
      Intent i = getIntent();
      image64=i.getExtras().getString("to_id");
			
			ImageView imgv=(ImageView)findViewById(R.id.pict);
			// If the bytes are not a decodable image, decodeByteArray returns null and the view
			// shows no image.
			byte[] b=Base64.decode(image64, Base64.DEFAULT);
			Bitmap bm=BitmapFactory.decodeByteArray(b, 0, b.length);
			imgv.setImageBitmap(bm);
  }
}
