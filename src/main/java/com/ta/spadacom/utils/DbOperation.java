/*
 * Stores and reads a chat app's local SQLite data: the user's account, contacts, friend invites
 * and chat messages. The constructor builds a DataBaseHelper and calls createDataBase. open() must
 * then run before any read or write, since those methods all use the db field it sets, and close()
 * releases that handle. Reads return rows as String arrays, with integer columns converted through
 * String.valueOf, so callers pick columns by position. Messages are split into unread and read
 * lists by their is_read flag.
 */
package com.ta.spadacom.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DbOperation
{
	private Context c;
	/**
	 * Null until open() runs, so calling close() or any query first throws NullPointerException.
	 */
	private SQLiteDatabase db;
    private final DataBaseHelper dbHelper;
	 public DbOperation(Context c){
	        this.c = c;
	        dbHelper = new DataBaseHelper(c, "", null, 0);          
	        // Any exception from createDataBase, checked or not, is rethrown as an Error, so
	        // construction either finishes with the helper ready or aborts the caller.
	        try {
	            dbHelper.createDataBase();
	        } catch (Exception e) {
	            throw new Error("Unable to create database");
	        }
	    }
	public void open(){
		// The insert, update and delete methods below also run through this handle.
		db = dbHelper.getReadableDatabase();
	}
	public void close(){
	    db.close();
	 } 
	
	public void insert_account(String user_id, String email, String password, String fullname, String phone, String unix, String status){
		String insert = "INSERT INTO `users_account`(user_id, email, password, fullname, phone, unix_id_phone, status) VALUES(?, ?, ?, ?, ?, ?, ?)";
		db.execSQL(insert, new Object[] {user_id, email, password, fullname, phone, unix, status});
	}
	
	/**
	 * Returns the unread rows (is_read = 0) addressed to to_id, one ten-element array per row in
	 * select order: chat_id, user_id, to_user_id, chat, date_chat, is_read, sender, image, the
	 * contact's fullname, and date_chat again at index 9. Because of the LEFT JOIN, fullname is
	 * null when no contact matches. The list is empty when nothing matches.
	 */
	public ArrayList<String []> get_new_chat( String to_id){		
		ArrayList<String []> arr = new ArrayList<String []>();
		Cursor cur = db.rawQuery("SELECT a.chat_id, a.user_id, a.to_user_id, a.chat, a.date_chat, a.is_read, a.sender, a.image, b.fullname, a.date_chat  FROM chatting a LEFT JOIN contacts b ON a.to_user_id = b.user_id Where to_user_id = ? AND is_read = 0", new String[] {String.valueOf(to_id)});
		int count = cur.getCount();
		if(count > 0 ){
			// The first row is read before the loop so that moveToNext starts from the second row;
			// the count check keeps an empty cursor from being read.
			cur.moveToFirst();
			String [] s = {String.valueOf(cur.getInt(0)), String.valueOf(cur.getInt(1)), String.valueOf(cur.getInt(2)), cur.getString(3), cur.getString(4), String.valueOf(cur.getInt(5)), String.valueOf(cur.getInt(6)), cur.getString(7), cur.getString(8), cur.getString(9)};
			arr.add(s);
			while(cur.moveToNext()){
				String [] ss2 = {String.valueOf(cur.getInt(0)), String.valueOf(cur.getInt(1)), String.valueOf(cur.getInt(2)), cur.getString(3), cur.getString(4), String.valueOf(cur.getInt(5)), String.valueOf(cur.getInt(6)), cur.getString(7), cur.getString(8), cur.getString(9)};
				arr.add(ss2);
			}
		}
		cur.close();
		return arr;
	}	
	
	/**
	 * Uses the same ten-column layout as get_new_chat, but selects the read rows (is_read = 1) for
	 * to_id.
	 */
	public ArrayList<String []> get_old_chat( String me, String to_id){		
		ArrayList<String []> arr = new ArrayList<String []>();
		Cursor cur = db.rawQuery("SELECT a.chat_id, a.user_id, a.to_user_id, a.chat, a.date_chat, a.is_read, a.sender, a.image, b.fullname, a.date_chat  FROM chatting a LEFT JOIN contacts b ON a.to_user_id = b.user_id Where to_user_id = ? AND is_read = 1", new String[] {String.valueOf(to_id)});
		int count = cur.getCount();
		if(count > 0 ){
			cur.moveToFirst();
			String [] s = {String.valueOf(cur.getInt(0)), String.valueOf(cur.getInt(1)), String.valueOf(cur.getInt(2)), cur.getString(3), cur.getString(4), String.valueOf(cur.getInt(5)), String.valueOf(cur.getInt(6)), cur.getString(7), cur.getString(8), cur.getString(9)};
			arr.add(s);
			while(cur.moveToNext()){
				String [] ss2 ={String.valueOf(cur.getInt(0)), String.valueOf(cur.getInt(1)), String.valueOf(cur.getInt(2)), cur.getString(3), cur.getString(4), String.valueOf(cur.getInt(5)), String.valueOf(cur.getInt(6)), cur.getString(7), cur.getString(8), cur.getString(9)};
				arr.add(ss2);
			}
		}
		cur.close();
		return arr;
	}
	
	/**
	 * Messages written here get is_read fixed at 1 and no sender value, so they appear through
	 * get_old_chat and never through get_new_chat.
	 */
	public void insert_chat( String chat_id, String user_id, String to_user_id, String chat, String image, String date_chat){
		String insert = "INSERT INTO `chatting`(chat_id, user_id, to_user_id, chat, image, date_chat, is_read) VALUES(?, ?, ?, ?, ?, ?, 1)";
		db.execSQL(insert, new Object[] {chat_id, user_id, to_user_id, chat, image, date_chat});
	}
	
	/**
	 * Stores a received message with sender = 1 and is_read = 0, so it is listed by get_new_chat
	 * until mark_chat_as_read_send sets its flag. The ids are written into the SQL text, while
	 * chat, image and date are bound as parameters.
	 */
	public void insert_chat_from_other( int chat_id, int user_id, int to_user_id, String chat, String image, String date_chat){
		String insert = "INSERT INTO `chatting`(chat_id, user_id, to_user_id, chat, image, date_chat, sender, is_read) VALUES("+chat_id+", '"+user_id+"', '"+to_user_id+"', ?, ?, ?, 1, 0)";
		db.execSQL(insert, new Object[] {chat, image, date_chat});
	}
	
	/**
	 * Turning the flag to 1 moves this message from the get_new_chat results to the get_old_chat
	 * results.
	 */
	public void mark_chat_as_read_send( int chat_id){
		db.execSQL("UPDATE chatting SET is_read=1 WHERE chat_id="+chat_id);
	}
	
	/**
	 * Sets status 1 on one invite row, whatever status insert_invite first stored for it.
	 */
	public void update_status_invite( int invite_id){
		db.execSQL("UPDATE users_friend SET status=1 WHERE users_friend_id="+invite_id);
	}
	
	public void update_profile( int user_id, String fullname, String status){
		db.execSQL("UPDATE users_account SET fullname=?, status=? WHERE user_id="+user_id, new Object[] {fullname, status});
	}
	
	public void update_contact( int user_id, String fullname, String status){
		db.execSQL("UPDATE contacts SET fullname=?, status=? WHERE user_id="+user_id, new Object[] {fullname, status});
	}
	
	/**
	 * Leaves the type column unset; insert_contacts2 writes it, and friend_type reads it back.
	 */
	public void insert_contacts( int user_id, String name, String state, String unix){
		String insert = "INSERT INTO `contacts`(user_id, fullname, status, unix_id_phone) VALUES("+user_id+", ?, ?, ?)";
		db.execSQL(insert, new Object[] {name, state, unix});
	}
	
	public void insert_contacts2( int user_id, String name, String state, String unix, int type){
		String insert = "INSERT INTO `contacts`(user_id, fullname, status, unix_id_phone, type) VALUES("+user_id+", ?, ?, ?, "+type+")";
		db.execSQL(insert, new Object[] {name, state, unix});
	}
	
	public void insert_invite( int user_friend_id, int user_id, int friend_id, int status){
		String insert = "INSERT INTO `users_friend`(users_friend_id, user_id, friend_id, status) VALUES("+user_friend_id+", '"+user_id+"', '"+friend_id+"', '"+status+"')";
		db.execSQL(insert);
	}
	
	/**
	 * Gives one row per to_user_id through GROUP BY, sorted by date_chat newest first. Each row is
	 * {to_user_id, fullname, chat, date_chat, is_read}, and fullname is null when no contact
	 * matches.
	 */
	public ArrayList<String []> get_list_chat(){		
		ArrayList<String []> arr = new ArrayList<String []>();
		Cursor cur = db.rawQuery("SELECT a.to_user_id, b.fullname, a.chat, a.date_chat, a.is_read  FROM chatting a LEFT JOIN contacts b ON a.to_user_id = b.user_id GROUP BY a.to_user_id ORDER BY a.date_chat DESC", null);
		int count = cur.getCount();
		if(count > 0 ){
			cur.moveToFirst();
			String [] s = {String.valueOf(cur.getInt(0)), cur.getString(1), cur.getString(2), cur.getString(3), String.valueOf(cur.getInt(4))};
			arr.add(s);
			while(cur.moveToNext()){
				String [] ss2 = {String.valueOf(cur.getInt(0)), cur.getString(1), cur.getString(2), cur.getString(3), String.valueOf(cur.getInt(4))};
				arr.add(ss2);
			}
		}
		cur.close();
		return arr;
	}
	
	/**
	 * Returns {fullname, status} from the first users_account row for id, or null when there is
	 * none, so callers must check for null.
	 */
	public String[] get_detail(int id){		
		String [] row = null;
		String[] COLS = new String[] {"fullname", "status"};
		Cursor cur = db.query("users_account", COLS, "user_id='"+id+"'", null, null, null, null);
		int count = cur.getCount();
		if(count > 0 ){
			cur.moveToFirst();
			row = new String[] {cur.getString(0), cur.getString(1)};
		}
		cur.close();
		return row;
	}
	
	/**
	 * Same lookup and null result as get_detail, but it reads from the contacts table.
	 */
	public String[] friend_detail(int id){		
		String [] row = null;
		String[] COLS = new String[] {"fullname", "status"};
		Cursor cur = db.query("contacts", COLS, "user_id='"+id+"'", null, null, null, null);
		int count = cur.getCount();
		if(count > 0 ){
			cur.moveToFirst();
			row = new String[] {cur.getString(0), cur.getString(1)};
		}
		cur.close();
		return row;
	}
	
	/**
	 * Returns a one-element array holding the contact's type as a string, or null when there is no
	 * such contact.
	 */
	public String[] friend_type(int id){		
		String [] row = null;
		String[] COLS = new String[] {"type"};
		Cursor cur = db.query("contacts", COLS, "user_id='"+id+"'", null, null, null, null);
		int count = cur.getCount();
		if(count > 0 ){
			cur.moveToFirst();
			row = new String[] {cur.getString(0)};
		}
		cur.close();
		return row;
	}
	
	/**
	 * Returns every contact sorted by fullname as {user_id, fullname, status}, or an empty list
	 * when there are none.
	 */
	public ArrayList<String []> get_list_contact(){		
		ArrayList<String []> arr = new ArrayList<String []>();
		Cursor cur = db.rawQuery("SELECT user_id, fullname, status  FROM contacts ORDER BY fullname ASC", null);
		int count = cur.getCount();
		if(count > 0 ){
			cur.moveToFirst();
			String [] s = {String.valueOf(cur.getInt(0)), cur.getString(1), cur.getString(2)};
			arr.add(s);
			while(cur.moveToNext()){
				String [] ss2 = {String.valueOf(cur.getInt(0)), cur.getString(1), cur.getString(2)};
				arr.add(ss2);
			}
		}
		cur.close();
		return arr;
	}
	
	/**
	 * Deletes every message in the conversation with id but keeps the contact row.
	 */
	public void emptyChat( int id ) {
	    db.execSQL( "DELETE FROM chatting where to_user_id=" + id);
	  }
	
	/**
	 * Removes the contact first and then its messages, so the conversation also drops out of
	 * get_list_chat.
	 */
	public void emptyCont( int id ) {
	    db.execSQL( "DELETE FROM contacts where user_id=" + id);
	    db.execSQL( "DELETE FROM chatting where to_user_id=" + id);
	  }
}
