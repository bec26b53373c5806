/*
 * Holds one chat message as built from its column values: the message id, both user ids, the
 * sender's display name, the text, a new flag, a sender flag, an image reference and a date. The
 * constructor sets every field, and getters read back six of them.
 */
package com.ta.spadacom;

import android.content.Context;

public class ChatItemGetSet {

	 /**
	  * Stores each argument in the field of the same name.
	  */
	 public ChatItemGetSet(Context c,int chat_id,int user_id,int to_user_id,String from_name,String message,int is_new,int sender,String image,String date) {
	        this.chat_id = chat_id;
	        this.user_id = user_id;
	        this.to_user_id = to_user_id;
	        this.from_name = from_name;
	        this.message = message;
	        this.is_new = is_new;
	        this.sender = sender;
	        this.image = image;
	        this.date = date;
	    }

	    int chat_id;
	    int user_id;
	    int to_user_id;
	    String from_name;
	    String message;
	    int is_new;
	    int sender;
	    String image;
	    String date;

		public int getChat_id() {
			return chat_id;
		}

		public String getFrom_name() {
			return from_name;
		}

		public String getMessage() {
			return message;
		}

		public int getSender() {
			return sender;
		}

		public String getImage() {
			return image;
		}

		public String getDate() {
			return date;
		}
}
