/*
 * Holds one row of the chat list: a numeric friend id plus name, last message, time and read flag,
 * all kept as strings. MainActivity fills it from database rows and passes it to the chat list
 * adapter.
 */
package com.ta.spadacom;

import android.content.Context;

public class ListChatGetSet {

	 /**
	  * Arguments map onto the fields in the order id, name, last message, time and read flag. This
	  * matches the column order of the rows MainActivity passes in.
	  */
	 public  ListChatGetSet(Context c,int friend_id,String friend_name,String last_chat,String times,String isRead) {
	        fId  = friend_id;
	        fullname = friend_name;
	        lchat =last_chat;
	        time = times;
	        is_read = isRead;
	    }
	    
	    public ListChatGetSet(){
	        
	    }
	    
	    int   fId;
	    String  fullname;
	    String  lchat;
	    String is_read;
		String time;
		
		public int getFriend_id() {
			return fId;
		}

		public void setFriend_id(int friend_id) {
			this.fId = friend_id;
		}
		public String get_isRead() {
			return is_read;
		}

		public void set_isRead(String isRead) {
			this.is_read = isRead;
		}
		
		public String getFriend_name() {
			return fullname;
		}

		public void setFriend_name(String friend_name) {
			this.fullname = friend_name;
		}
		
		public String getLast_chat() {
			return lchat;
		}

		public void setLast_chat(String lastchat) {
			this.lchat= lastchat;
		}
		public String getTimes() {
			return time;
		}

		public void setTimes(String times) {
			this.time = times;
		}
	
}
