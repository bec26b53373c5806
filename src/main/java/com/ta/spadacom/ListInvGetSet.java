/*
 * Holds one invitation record. Every value, including both ids, is stored as a string. The getters
 * and setters use lowercase names after get and set, and the type argument is kept in the field
 * read by gettype_friend.
 */
package com.ta.spadacom;

import android.content.Context;

public class ListInvGetSet {

	 public  ListInvGetSet(Context c,String invite_id,String sender_id,String fullname,String status,String type) {
	        this.invite_id  = invite_id;
	        this.sender_id = sender_id;
	        this.fullname = fullname;
	        this.status = status;
	        this.type_friend = type;
	    }
	    
	    public ListInvGetSet(){
	        
	    }
	    
	    /**
	     * The ids stay strings here, so callers must parse them if they need numbers.
	     */
	    String   invite_id;
	    String   sender_id;
	    String   fullname;
	    String  status;
	    String  type_friend;
		public String getinvite_id() {
			return invite_id;
		}

		public void setinvite_id(String invite_id) {
			this.invite_id = invite_id;
		}

		public String getsender_id() {
			return sender_id;
		}

		public void setsender_id(String sender_id) {
			this.sender_id = sender_id;
		}

		public String getfullname() {
			return fullname;
		}

		public void setfullname(String fullname) {
			this.fullname = fullname;
		}

		public String getstatus() {
			return status;
		}

		public String gettype_friend() {
			return type_friend;
		}

		public void setstatus(String status) {
			this.status = status;
		}
		public void settype_friend(String type) {
			this.type_friend = type;
		}
	
}
