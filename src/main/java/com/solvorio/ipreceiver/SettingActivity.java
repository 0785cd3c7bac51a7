/*
 * Shows the setting layout and binds each of four text rows, through one shared helper, to the
 * screen it opens; the action bar's home button closes the hub.
 */
package com.solvorio.ipreceiver;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.setting.PassActivity;
import com.solvorio.setting.PortActivity;
import com.solvorio.setting.ShakeActivity;
import com.solvorio.setting.VoiceActivity;

/**
 * The settings hub: one row each opens the port, password, shake and voice settings.
 */
public class SettingActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		openOnClick(R.id.port_text, PortActivity.class);
		openOnClick(R.id.password_text, PassActivity.class);
		openOnClick(R.id.shake_text, ShakeActivity.class);
		openOnClick(R.id.voice_text, VoiceActivity.class);
	}

	/**
	 * Makes one row start the given activity class; screen is final so the anonymous listener can
	 * capture it.
	 */
	private void openOnClick(int rowId, final Class<?> screen) {
		findViewById(rowId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, screen));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Home is still passed on to the superclass after finish(), and the superclass's answer is
		// returned for every item.
		return super.onOptionsItemSelected(item);
	}
}
