/*
 * Its go button clears register_guide in the register_info preferences, starts registration by its
 * action name, then finishes so that back does not return to the guide.
 */
package com.solvorio.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solvorio.ipreceiver.R;

/**
 * The first-run guide. Its go button ends the guide for good and opens registration.
 */
public class GuideActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		findViewById(R.id.goBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit() stores the flag before the next screen starts.
				getSharedPreferences("register_info", MODE_PRIVATE).edit()
						.putBoolean("register_guide", false).commit();
				startActivity(new Intent("com.solvorio.ipreceiver.RegisterActivity"));
				finish();
			}
		});
	}
}
