/*
 * Shows the conversation list, one row per friend with id, name, last message, time and a round
 * profile picture. getView inflates item_on_list_chat when no recycled view is given, caches its
 * widgets in a ViewHolder tag and fills them from the entry at that position. The picture comes
 * from local storage with a default fallback, and tapping it opens ShowProfilePict for that
 * friend.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ta.spadacom.utils.Common;
import com.ta.spadacom.utils.RoundImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ChatListAdapter extends ArrayAdapter<ListChatGetSet> {
	private Activity activity;
	private ArrayList<ListChatGetSet> data;
	ListChatGetSet current;
	RoundImage roundedImage;
	ViewHolder holder;
	private int pictid;
	public ChatListAdapter(Activity context, int resource, ArrayList<ListChatGetSet> data) {
		super(context, resource, data);
		activity = context;
		this.data = data;
	}
	public View getView(int position, View v, ViewGroup parent) {

		current = data.get(position);
		
		if (v == null){

			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.item_on_list_chat, null);
			holder = new ViewHolder();
			holder.back = (LinearLayout)v.findViewById(R.id.back);
			holder.sender_id = (TextView) v.findViewById(R.id.chat_id);
			holder.fname = (TextView) v.findViewById(R.id.chat_from_name);
			holder.msg = (TextView) v.findViewById(R.id.chat_message);
			holder.tme = (TextView) v.findViewById(R.id.time);
			holder.propic = (ImageView)v.findViewById(R.id.propic);
			v.setTag(holder);
		}
		else
			holder=(ViewHolder)v.getTag();

		holder.sender_id.setText(String.valueOf(current.getFriend_id()));
		holder.fname.setText(String.valueOf(current.getFriend_name()));
		holder.msg.setText(String.valueOf(current.getLast_chat()).replace("%30", "\'"));
		holder.tme.setText(String.valueOf(current.getTimes()));
		// A read flag of exactly 0 selects the row background; any other value clears it, which
		// also resets a recycled row.
		if(!current.get_isRead().equals("0"))
			holder.back.setSelected(false);
		else
			holder.back.setSelected(true);
		Bitmap bb = loadImageFromStorage((String.valueOf(current.getFriend_id())));
		roundedImage = new RoundImage(bb);
		holder.propic.setImageDrawable(roundedImage);
		
		// Captured per row so the listener opens the friend shown in this row, not whatever
		// current holds later.
		ListChatGetSet pic_item = getItem(position);
		holder.propic.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String id_put = String.valueOf(pic_item.getFriend_id());
				System.out.println("Postion " + id_put);
				Intent i = new Intent(activity, ShowProfilePict.class);
				i.putExtra("to_id", id_put);
				// The result comes back to the hosting activity under request code 1.
				activity.startActivityForResult(i, 1);
			}
		});
		return v;
	}
	
	
	/**
	 * Reads pic<id>.jpg from the local profile picture folder, so friend 42 maps to pic42.jpg;
	 * only FileNotFoundException falls back to the bundled default_picture.
	 */
	private Bitmap loadImageFromStorage(String id) {
		Bitmap b;
		try {
			File f=new File(Common.profilepic_local_path, "pic"+id+".jpg");
			b = Common.decodePicture(f);
		} catch (FileNotFoundException e1) {
			b = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_picture);
		}
		return b;
	}

	class ViewHolder {
		TextView sender_id;
		TextView fname;
		TextView msg;
		TextView tme;
		ImageView propic;
		LinearLayout back;
	}
}
