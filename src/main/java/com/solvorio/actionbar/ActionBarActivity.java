package com.solvorio.actionbar;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of every screen but the splash. The platform's action bar serves as the bar; its home
 * button reaches onOptionsItemSelected as android.R.id.home, which each screen handles.
 */
public class ActionBarActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
