/*
 * Gates entry to the device screen behind a drawn lock pattern, using registration values kept in
 * the "register_info" preferences. On create it loads the stored name, address and ports. When
 * need_set is 1 it clears the saved pattern, so the next drawing is stored rather than checked.
 * The pattern callback then either checks the drawing through LockPatternUtils or saves a new one,
 * and turns checking back on after a save. The need_set and register_result flags live in shared
 * preferences, and DeviceActivity.exitStatus is read on every resume to finish this screen or show
 * an error.
 */
package com.solvorio.ipreceiver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.utils.LockPatternUtils;
import com.solvorio.utils.LockPatternView;
import com.solvorio.utils.LockPatternView.Cell;
import com.solvorio.utils.LockPatternView.DisplayMode;

import java.util.List;

public class LoginActivity extends ActionBarActivity {
	private static final String TAG = "LoginActivity";
	/**
	 * Controls logi: when false, every message passed to logi is dropped.
	 */
	private static boolean DEBUG = true;

	private String regName;
	private String regPassword;
	private String regIp;
	private String regWebPort;
	private String regServerPort;
	private int regResult;
	private int needSet;
	private long mExitTime;
	/**
	 * True means each drawn pattern is compared with the saved one; false means the next drawn
	 * pattern is saved as the new lock.
	 */
	private boolean isChecking = true;

	private TextView loginUser;	
	private Button changeUserBtn;
	private LockPatternUtils lockPatternUtils;
	private LockPatternView lockPatternView;
	/**
	 * Counts consecutive wrong patterns; it is reset to 0 by any other outcome.
	 */
	private int wrongNum = 0;

	protected static final int MENU_ADD = Menu.FIRST;
	protected static final int MENU_EXIT = Menu.FIRST + 1;
	protected static final int MENU_ACCOUNT = Menu.FIRST + 2;
	protected static final int MENU_SETTING = Menu.FIRST + 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		SharedPreferences register_info = this.getSharedPreferences("register_info", MODE_PRIVATE);
		regName = register_info.getString("register_name", "");
		regPassword = register_info.getString("register_password", "");
		regIp =  register_info.getString("register_ip", "");
		// Ports fall back to resource defaults, while name, password and IP fall back to an empty
		// string.
		regWebPort =  register_info.getString("register_web_port", this.getResources().getString(R.string.web_port_value));
		regServerPort =  register_info.getString("register_server_port", this.getResources().getString(R.string.server_port_value));
		regResult = register_info.getInt("register_result", 0);
		needSet = register_info.getInt("need_set", 0);				
		logi("regName:" + regName + ", regIp:" + regIp+ ", regWebPort:" + regWebPort 
				+ ", regServerPort:" + regServerPort + ", regResult:" + regResult+ ", needSet:" + needSet);	
		lockPatternUtils = new LockPatternUtils(this);
		loginUser = (TextView) findViewById(R.id.text_login_user);
		loginUser.setText(regName);	
		// The change-user button is looked up and wired only in portrait; otherwise changeUserBtn
		// stays null.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			changeUserBtn = (Button)findViewById(R.id.changeUser);
			changeUserBtn.setOnClickListener(changeUserClick);
		}

		if(needSet == 1){
			// A new pattern has to be drawn: clear the old one and keep the current orientation
			lockPatternUtils.clearLock();
			isChecking = false;			
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
				}else{
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
				} 
		}

		lockPatternView = (LockPatternView) findViewById(R.id.lpv_lock);
		lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			public void onPatternStart() {}
	
			public void onPatternCleared() {}
	
			public void onPatternCellAdded(List<Cell> pattern) {}
	
			public void onPatternDetected(List<Cell> pattern) {
				SharedPreferences register_info = LoginActivity.this.getSharedPreferences("register_info", MODE_PRIVATE);				
				if (isChecking) {
					// The result 1 means a match and 0 means a wrong pattern; any other value is
					// treated as no pattern having been set.
					int result = lockPatternUtils.checkPattern(pattern);
					if(result == 1){
						wrongNum = 0;
						logi("password is correct");
						// Clearing need_set after a correct pattern keeps onDestroy from resetting
						// register_result.
						register_info.edit().putInt("need_set", 0).commit();	
						startActivity(new Intent("com.solvorio.ipreceiver.DeviceActivity"));
						lockPatternView.clearPattern();
					}else if(result == 0){
						lockPatternView.setDisplayMode(DisplayMode.Wrong);
						wrongNum++;
						// After three wrong attempts go back to user registration
						if(wrongNum > 2){
							wrongNum = 0;
							changeUser();
						}
						logi("password is wrong");
					}else{
						wrongNum = 0;
						lockPatternView.clearPattern();
						logi("please set password");
					}	
				}else {
					wrongNum = 0;					
					// The first drawing is saved at once and checking resumes, so the toast asks
					// the user to draw it again, and that second drawing is checked against the
					// one just saved.
					lockPatternUtils.saveLockPattern(pattern);
					lockPatternView.clearPattern();
					isChecking = true;
					Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.set_again), Toast.LENGTH_SHORT).show();
				}
			}
		});
			
	}

	@Override
	public void onResume(){
		super.onResume();	
		lockPatternView.clearPattern(); 
		// exitStatus is a static field shared with DeviceActivity. Each branch resets it to 0, so
		// a status is acted on only once. A value of 1 closes this screen, and -1 and -2 show
		// different error toasts.
		if(DeviceActivity.exitStatus == 1){
			DeviceActivity.exitStatus = 0;
			finish();
		}
		if(DeviceActivity.exitStatus == -1){
			DeviceActivity.exitStatus = 0;
			Toast.makeText(this, this.getResources().getString(R.string.error22), Toast.LENGTH_LONG).show();
		}
		if(DeviceActivity.exitStatus == -2){
			DeviceActivity.exitStatus = 0;
			Toast.makeText(this, this.getResources().getString(R.string.error5), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		SharedPreferences register_info = LoginActivity.this.getSharedPreferences("register_info", MODE_PRIVATE);
		needSet = register_info.getInt("need_set", 0);
		// If no correct pattern was drawn after a reset, so need_set is still 1, register_result
		// is zeroed the same way changeUser does, and need_set is cleared.
		if(needSet  == 1){
			register_info.edit().putInt("register_result", 0).commit();	
			register_info.edit().putInt("need_set", 0).commit();	
		}
	}

	OnClickListener changeUserClick =new OnClickListener()  {
		public void onClick(View v) {
			changeUser();
		}
	};
	
	/**
	 * Zeroes register_result and opens RegisterActivity by explicit class name, then finishes so
	 * that Back does not return here.
	 */
	public void changeUser(){
		SharedPreferences register_info = this.getSharedPreferences("register_info", MODE_PRIVATE);
		register_info.edit().putInt("register_result", 0).commit();	
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.setClassName("com.solvorio.ipreceiver", "com.solvorio.ipreceiver.RegisterActivity");
		startActivity(intent);
		finish();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setting, menu);
		return super.onCreateOptionsMenu(menu);
		    	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
			case android.R.id.home: 	
				changeUser();
				break;	
			case R.id.menu_conf: {
				Intent i = new Intent("com.solvorio.ipreceiver.SettingActivity");
				startActivity(i);
				break;
			}
		}
	    // Both handled items still fall through to the superclass, and its return value is passed
	    // on.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       boolean flag = true;
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	           // mExitTime starts at 0, so the first Back press always shows the toast. A second
	           // press within 2000 ms finishes the activity. Back is consumed either way, because
	           // flag stays true.
	           if ((System.currentTimeMillis() - mExitTime) > 2000) {
	               Toast.makeText(this, this.getResources().getString(R.string.press_again), Toast.LENGTH_SHORT).show();
	               mExitTime = System.currentTimeMillis();
	           } else{
				finish();
	           }
	       }else{
	       	flag = super.onKeyDown(keyCode, event);
	       }
           return flag;
	  }

	public static void logi(String string) {
		if(DEBUG){
			Log.i(TAG, string);
		}
	}
}
