/*
 * Adapter that turns ListContactGetSet items into contact rows showing the id, name, status and a
 * round profile picture. The picture comes from local storage, or from a default drawable when the
 * file is missing. Row views are reused through a ViewHolder kept in the view's tag. Tapping a
 * row's picture opens ShowProfilePict for that contact.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.RoundImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter<ListContactGetSet> {

	private Activity activity;
	private ArrayList<ListContactGetSet> data;
	RoundImage roundedImage;
	
	public ContactListAdapter(Activity context, int resource, ArrayList<ListContactGetSet> items) {
		super(context, resource, items);
		activity = context;
		// Keeps the same list given to super, so data.get(position) and getItem(position) return
		// the same item.
		data = items;
	}
	
	@Override
	public View getView(int position, View cv, ViewGroup parent) {
		ViewHolder holder;
		View v = cv;
		ListContactGetSet d = data.get(position);
		// A null cv means no view to recycle, so one is inflated and its child views are cached in
		// the tag.
		if (v == null) {
			LayoutInflater vi = activity.getLayoutInflater();
			v = vi.inflate(R.layout.item_on_list_contact, null);
			holder = new ViewHolder();
			
			holder.sender_id = (TextView) v.findViewById(R.id.contact_id);
			holder.fname = (TextView) v.findViewById(R.id.fullname);
			holder.sts = (TextView) v.findViewById(R.id.status_contact);
			holder.propic = (ImageView) v.findViewById(R.id.propic);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Writes the id into contact_id so ContactActivity's click handlers can read it back from
		// the row.
		holder.sender_id.setText(String.valueOf(d.getFriend_id()));
		holder.fname.setText(String.valueOf(d.getFriend_name()));
		// String.valueOf turns a null status into "null" instead of throwing, and the null check
		// after it still shows "Available" for that case.
		if(String.valueOf(d.getStatus()).equalsIgnoreCase("") || d.getStatus() == null){
			holder.sts.setText("Available");
		}else{
			// Statuses of 34 or more characters scroll as a marquee, which only runs while the
			// view is selected, hence setSelected(true) below.
			if(String.valueOf(d.getStatus()).length() >= 34){
				holder.sts.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}
			holder.sts.setText(String.valueOf(d.getStatus()).replace("%30", "'"));
		}
		holder.sts.setSelected(true);

		// The bitmap is decoded from disk again on every bind.
		Bitmap bb = loadImageFromStorage(String.valueOf(d.getFriend_id()));
		roundedImage = new RoundImage(bb);
        holder.propic.setImageDrawable(roundedImage);
        // Captured for this bind, so a click opens the profile of the item this row currently
        // shows.
        ListContactGetSet pic_item = getItem(position);
        
        holder.propic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String id_put = String.valueOf(pic_item.getFriend_id());
				
				System.out.println("Postion "+ id_put);
				Intent i = new Intent(activity, ShowProfilePict.class);
			    i.putExtra("to_id", id_put);
	            activity.startActivity(i);
			}
		});
		return v;
	}
	
	/**
	 * Falls back to the default_picture drawable when pic<id>.jpg is not found.
	 */
	private Bitmap loadImageFromStorage(String id_num){
		Bitmap b;
		try {
            File f=new File(Common.profilepic_local_path, "pic" + id_num + ".jpg");
            b = Common.decodePicture(f);
        } catch (FileNotFoundException e){
            b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_picture);
        }
        return b;
   }
	
	class ViewHolder {
		TextView sender_id, fname, sts;
		ImageView propic;
	}
}
