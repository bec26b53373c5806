/*
 * Renders each message of one conversation as a list row from ChatItemGetSet entries. getView
 * inflates list_item_chat only when no recycled view is passed, caches its widgets in a ViewHolder
 * tag, reformats the timestamp, then fills one of two mirrored halves of the row depending on
 * getSender() and hides the other. A message carrying a Base64 image shows it in the row, and
 * tapping it opens PictSend with that image string.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatItemAdapter extends ArrayAdapter<ChatItemGetSet> {

	private Activity activity;
	private ArrayList<ChatItemGetSet> data;
	/**
	 * Row being bound by the most recent getView call; it is overwritten on every call.
	 */
	ChatItemGetSet current;

	public ChatItemAdapter(Activity context, int textViewResourceId, ArrayList<ChatItemGetSet> data) {
		super(context, textViewResourceId, data);
		activity = context;
		this.data = data;
	}
	public View getView(int position, View v, ViewGroup parent) {

		ViewHolder holder;

		current = data.get(position);
		
		// A null v means nothing can be recycled; otherwise the holder stored with setTag is
		// reused, so findViewById runs once per inflated view.
		if (v == null){

			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.list_item_chat, null);
			holder = new ViewHolder();
			holder.id = (TextView) v.findViewById(R.id.chat_id);
			holder.fname = (TextView) v.findViewById(R.id.name_sender);
			holder.msg = (TextView) v.findViewById(R.id.chat_message);
			holder.img = (ImageView)v.findViewById(R.id.imgChat);
			holder.time = (TextView)v.findViewById(R.id.time);
			holder.mask = (LinearLayout)v.findViewById(R.id.senders);
			holder.mask2 = (LinearLayout)v.findViewById(R.id.sender);
			
			holder.id_receive = (TextView) v.findViewById(R.id.chat_id_receive);
			holder.fname_receive = (TextView) v.findViewById(R.id.name_receive);
			holder.msg_receive = (TextView) v.findViewById(R.id.chat_message_receive);
			holder.img_receive = (ImageView)v.findViewById(R.id.imgChat_receive);
			holder.time_receive = (TextView)v.findViewById(R.id.time_receive);
			holder.mask_receive = (LinearLayout)v.findViewById(R.id.senders_receive);
			holder.mask2_receive = (LinearLayout)v.findViewById(R.id.receive);
			
			v.setTag(holder);
		}
		else
			holder=(ViewHolder)v.getTag();
		
		// The incoming date must match this pattern; on a parse failure date stays null and the
		// error is only logged.
		SimpleDateFormat date_post = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = date_post.parse(current.getDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// LLL is the stand-alone abbreviated month name in the default locale, so the result reads
		// day, short month, year and 24-hour time.
		SimpleDateFormat dateCust = new SimpleDateFormat("dd LLL yyyy HH:mm:ss");
		// Unparseable dates are shown as received
		String date_res = date != null ? dateCust.format(date) : current.getDate();
		
		// Only a sender value of 1 fills the first half with the sender's name; any other value is
		// drawn in the second half labelled Me. Each branch sets the visibility of both halves
		// because a recycled view may still show the other one.
		if(current.getSender()==1){
			holder.mask2_receive.setVisibility(View.GONE);
			holder.mask2.setVisibility(View.VISIBLE);
			holder.id.setText(String.valueOf(current.getChat_id()));
			holder.fname.setText(current.getFrom_name());
			// Every literal %30 in the text is shown as an apostrophe; String.valueOf turns a null
			// message into the text null.
			holder.msg.setText(String.valueOf(current.getMessage()).replace("%30", "\'"));
			holder.time.setText(date_res);
			holder.mask2.setSelected(false);
			// The image string -1 marks a message without a picture; any other value is decoded as
			// Base64, and a null image would throw here.
			if(!current.getImage().equals("-1")){
				holder.mask.setVisibility(View.VISIBLE);
				byte[] b = Base64.decode(current.getImage(), Base64.DEFAULT);
				Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
				holder.img.setImageBitmap(bm);
				// Kept in a local so the click handler opens this row's image even after current
				// moves to another position.
				ChatItemGetSet pic_item = getItem(position);
				holder.img.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						String image = pic_item.getImage();
						Intent i = new Intent(activity, PictSend.class);
						i.putExtra("to_id", image);
						activity.startActivity(i);
					}
				});
			}else
				holder.mask.setVisibility(View.GONE);
		}else{
			holder.mask2.setVisibility(View.GONE);
			holder.mask2_receive.setVisibility(View.VISIBLE);
			holder.id_receive.setText(String.valueOf(current.getChat_id()));
			holder.fname_receive.setText("Me");
			holder.msg_receive.setText(String.valueOf(current.getMessage()).replace("%30", "\'"));
			holder.time_receive.setText(date_res);
			// Selected is true here and false in the other branch, so a state-based background can
			// tell the two kinds of message apart.
			holder.mask2_receive.setSelected(true);
			if(!current.getImage().equals("-1")){
				holder.mask_receive.setVisibility(View.VISIBLE);
				byte[] b = Base64.decode(current.getImage(), Base64.DEFAULT);
				Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
				holder.img_receive.setImageBitmap(bm);
				ChatItemGetSet pic_item = getItem(position);
				holder.img_receive.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						String image = pic_item.getImage();
						Intent i = new Intent(activity, PictSend.class);
						i.putExtra("to_id", image);
						activity.startActivity(i);
					}
				});
			}
			else
				holder.mask_receive.setVisibility(View.GONE);
			 
		}
			
		return v;
	}
	
	class ViewHolder {
		TextView id;
		TextView fname;
		TextView msg;
		TextView sender_id;
		TextView id_receive;
		TextView fname_receive;
		TextView msg_receive;
		TextView sender_id_receive;
		ImageView img;
		TextView time;
		TextView stat;
		LinearLayout mask;
		LinearLayout mask2;
		ImageView img_receive;
		TextView time_receive;
		LinearLayout mask_receive;
		LinearLayout mask2_receive;
	}
}
