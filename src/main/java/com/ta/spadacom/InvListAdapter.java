/*
 * Fills one row per invitation with its id, sender id, full name, status and friend type, reusing
 * recycled rows through a ViewHolder kept in each view's tag. InviteActivity reads these same
 * TextViews back when a row is tapped.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InvListAdapter extends ArrayAdapter<ListInvGetSet>{
	private ArrayList<ListInvGetSet> data;
	private Activity c;
	
	class ViewHolder {
		TextView fullname,status,type_friend,user_friend_id,sender_id;
	}
	
	public InvListAdapter(Activity context, int resource, ArrayList<ListInvGetSet> data) {
		super(context, resource, data);
		c = context;
		this.data = data;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		ListInvGetSet d = data.get(position);
				
		// Views are looked up only when a row is first inflated; a recycled convertView already
		// carries its holder in the tag.
		if(v == null){
			LayoutInflater vi = c.getLayoutInflater();
			v = vi.inflate(R.layout.item_on_list_inv, null);
			
			ViewHolder viewHolder = new ViewHolder();
            viewHolder.user_friend_id = (TextView) v.findViewById(R.id.user_friend_id);
            viewHolder.sender_id = (TextView) v.findViewById(R.id.sender_id);
            viewHolder.fullname = (TextView) v.findViewById(R.id.fullname);
            viewHolder.status = (TextView) v.findViewById(R.id.status);
            viewHolder.type_friend = (TextView) v.findViewById(R.id.type_friend);
            
            v.setTag(viewHolder);			
		}
		
	    ViewHolder holder = (ViewHolder) v.getTag();


	    // If a getter returns null, String.valueOf shows it as the text "null".
	    holder.user_friend_id.setText(String.valueOf(d.getinvite_id()));
	    holder.sender_id.setText(String.valueOf(d.getsender_id()));
	    holder.fullname.setText(String.valueOf(d.getfullname()));
	    holder.status.setText(String.valueOf(d.getstatus()));
	    holder.type_friend.setText(String.valueOf(d.gettype_friend()));
	    
		return v;
	}
}
