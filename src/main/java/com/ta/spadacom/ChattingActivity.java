/*
 * Shows a contact's name and status and lets the user clear their stored messages. onCreate reads
 * the "to_id" extra, looks the contact up through DbOperation and fills the two text views. It
 * then wires cancel to close the screen, and delete to empty the chat for that id before closing.
 * Each database use opens and closes DbOperation around its call.
 */
package com.ta.spadacom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ta.spadacom.utils.DbOperation;

/**
 * Screen for one conversation, opened by a long-press in the chat list. The "to_id" extra names the
 * partner; delete empties that conversation locally.
 */
public class ChattingActivity extends Activity {

	DbOperation DB;
	String[] detail;
	String id_del;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.contact_activity);

		DB = new DbOperation(getApplicationContext());
		Intent i = getIntent();
		// The extra must be present and numeric, because Integer.valueOf below throws on anything
		// else.
		id_del = i.getExtras().getString("to_id");

		DB.open();
		detail = DB.friend_detail(Integer.valueOf(id_del));
		DB.close();

		TextView fname = (TextView) findViewById(R.id.fullname);
		TextView stat = (TextView) findViewById(R.id.status);
		Button delete = (Button) findViewById(R.id.delete);
		Button cancel = (Button) findViewById(R.id.cancel);

		// friend_detail can return null for an id with no contact, and the views then keep their
		// layout text.
		if (detail != null) {
			fname.setText(detail[0]);
			// Index 1 is the status; stored text encodes apostrophes as %30, which are restored
			// here, and a null status shows as empty.
			stat.setText(detail[1] == null ? "" : detail[1].replace("%30", "'"));
		}

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The database is reopened because it was closed right after the lookup.
				DB.open();
				DB.emptyChat(Integer.valueOf(id_del));
				DB.close();
				finish();
			}
		});
	}
}
