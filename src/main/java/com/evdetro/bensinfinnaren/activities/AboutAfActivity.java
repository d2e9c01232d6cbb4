/*
 * Shows the about screen. Its two texts have each "\n" replaced by the platform line separator
 * before display. On Honeycomb and later, the action bar's home button is enabled, and tapping it
 * finishes the activity.
 */
package com.evdetro.bensinfinnaren.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.evdetro.bensinfinnaren.R;

public class AboutAfActivity extends Activity {
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_af_layout);
		fixNewLinesInText();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
	}
	private void fixNewLinesInText(){
		TextView t = (TextView) findViewById(R.id.about_firstText);
		// Both texts go through the same replacement, so the string resources can use "\n" for
		// line breaks.
		t.setText(getString(R.string.about_af_first).replace("\n", System.getProperty("line.separator")));
		
		TextView t2 = (TextView) findViewById(R.id.about_secondText);
		t2.setText(getString(R.string.about_af_second).replace("\n", System.getProperty("line.separator")));
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
