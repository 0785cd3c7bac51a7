/*
 * Splash screen that locks the current orientation, slides in the logo and fades in the app name
 * once that animation ends. A worker thread waits five seconds, then opens the guide while the
 * "register_guide" preference is true or unset, otherwise RegisterActivity, and finishes this
 * screen. The back key is swallowed so the wait cannot be cut short.
 */
package com.solvorio.ipreceiver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class WelcomeActivity extends Activity {
	private ImageView logo;
	private TextView appName;
	private Animation translate;
	private Animation alpha;
	private boolean regFirstGuide;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Locking the orientation keeps a rotation from recreating the activity and starting a
	    // second timer thread.
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		
		logo = (ImageView) findViewById(R.id.welcome_home);
		translate = AnimationUtils.loadAnimation(this, R.anim.translate);
		translate.setAnimationListener(new MyAnimationListener());
		logo.startAnimation(translate);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The five second wait runs independently of the animations, so navigation
					// does not wait for them to finish.
					Thread.sleep(5000);
					SharedPreferences regInfo = getSharedPreferences("register_info", MODE_PRIVATE);
					// With no stored value the default true sends the user to the guide; only a
					// stored false goes straight to registration.
					regFirstGuide = regInfo.getBoolean("register_guide", true);
					
					if (regFirstGuide) {
						startActivity(new Intent("com.solvorio.guide.GuideActivity"));
					} else {
						startActivity(new Intent("com.solvorio.ipreceiver.RegisterActivity"));
					}
					
					// Finishing keeps the splash screen off the back stack.
					finish();
				} catch (InterruptedException e) {
					// If the sleep is interrupted nothing is launched and the splash screen stays.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private class MyAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {	
			// The app name is set and faded in only after the logo's translate animation ends.
			appName = (TextView)findViewById(R.id.app);
			appName.setText(getResources().getString(R.string.app_name));
			alpha = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.alpha);
			appName.startAnimation(alpha);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
   
    @Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		return true;
    	}
    	
		return super.onKeyDown(keyCode, event);   	   
    }
}
