/*
 * Holds one contact entry: a numeric friend id plus name and status text. It is filled either by
 * the full constructor or by the empty constructor and the setters.
 */
package com.ta.spadacom;

import android.content.Context;

public class ListContactGetSet {

	 /**
	  * Arguments are copied straight into the fields without checks, so a null name or status is
	  * kept as given.
	  */
	 public  ListContactGetSet(Context c,int friend_id,String friend_name,String f_status) {
	        fId  = friend_id;
	        fullname = friend_name;
	        status = f_status;
	    }
	    
	    public ListContactGetSet(){
	        
	    }
	    int   fId;
	    String  fullname;
	    String  status;
	    
		public int getFriend_id() {
			return fId;
		}

		public void setFriend_id(int friend_id) {
			this.fId = friend_id;
		}

		public String getFriend_name() {
			return fullname;
		}

		public void setFriend_name(String friend_name) {
			this.fullname = friend_name;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String f_status) {
			this.status = f_status;
		}

	
}
