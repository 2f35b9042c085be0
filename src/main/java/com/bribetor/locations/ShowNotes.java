/*
 * Shows a location's notes, passed in the intent extra "Notes", as a scrollable text screen with
 * ambient mode enabled.
 */
package com.bribetor.locations;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class ShowNotes extends WearableActivity {

	protected static final String NOTES = "Notes";
	
	private TextView textNotes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_show_notes);
		
		Bundle b = this.getIntent().getExtras();
		String notes = b.getString(NOTES);
		
		// A missing or whitespace-only note shows a fixed message instead of a blank screen.
		if ((notes == null) || (notes.trim().length() == 0)) {
			notes = "No notes defined for this location";
		}
		
		this.textNotes = (TextView)this.findViewById(R.id.textNotes);
		this.textNotes.setText(notes);
		// Lets long notes scroll inside the TextView.
		this.textNotes.setMovementMethod(new ScrollingMovementMethod());
		
		setAmbientEnabled();
	}

}
