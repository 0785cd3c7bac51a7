/*
 * Shows a registration form unless the "register_info" preferences record an earlier successful
 * login, in which case it forwards straight to LoginActivity. On a button press the entered user,
 * password and IP are checked, the password is MD5-hashed, and user, hash and language are posted
 * by WampServer on a worker thread to a login script at the entered IP and stored web port. A
 * result of 1 stores the credentials and flags and opens LoginActivity, while 0 stores a failed
 * result. Back and the home button finish the activity only when pressed twice within two seconds.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.core.WampServer;
import com.solvorio.utils.MD5Encode;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends ActionBarActivity {
	private static final String TAG = "RegisterActivity";
	/**
	 * Gates every logi and logd call; when false nothing is logged.
	 */
	private static boolean DEBUG = true;
	private static final int LOGIN = 99;
	private static final int REGISTER_SUCCESS = 1;
	private static final int REGISTER_FAIL = 0;
	protected static final int MENU_ADD = Menu.FIRST;
	private Button registerBtn;
	private EditText user;
	private EditText pass;
	private EditText ip;
	private String username;
	private String password;
	private String ipAddress;
	private String regName;
	private String regPassword;
	private String regIp;
	private String regWebPort;
	private String regServerPort;
	public static int regResult;
	private boolean regRemember;
	private static int needSet;
	private WampServer wsLogin;
	/**
	 * Time of the last back or home press; it starts at 0, so the first press always shows the
	 * toast instead of exiting.
	 */
	private long mExitTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Missing keys fall back to empty strings, the port values from resources, 0 for
		// register_result (equal to REGISTER_FAIL) and false for the remember flag.
		SharedPreferences regInfo = getSharedPreferences("register_info", MODE_PRIVATE);
		regName = regInfo.getString("register_name", "");	
		regPassword = regInfo.getString("register_password", "");	
		regIp = regInfo.getString("register_ip", "");
		regWebPort = regInfo.getString("register_web_port", getResources().getString(R.string.web_port_value));	
		regServerPort = regInfo.getString("register_server_port", getResources().getString(R.string.server_port_value));	
		regResult = regInfo.getInt("register_result", 0);	
		regRemember = regInfo.getBoolean("register_remember", false);
		needSet = regInfo.getInt("need_set", 0);
		logi("regName:"+regName+", regIp:"+regIp+", regWebPort:"+regWebPort+
				", regServerPort:"+regServerPort+", regResult:" + regResult + ", regRemember:" + 
				regRemember + ", needSet:"+needSet);
		
		// A stored success skips the form entirely, and finish keeps this activity off the back
		// stack.
		if (regResult == REGISTER_SUCCESS) {
			Intent i = new Intent("com.solvorio.ipreceiver.LoginActivity");
			startActivity(i);
			finish();			
		} else {
			setContentView(R.layout.register);
			
			user = (EditText)findViewById(R.id.user);
	        pass = (EditText)findViewById(R.id.pass);
	        ip = (EditText)findViewById(R.id.ip);
	        
			registerBtn = (Button)findViewById(R.id.registerBtn);
			registerBtn.setOnClickListener(registerClick);
			
	        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.lang);
	        // Any change in the group re-reads the remember button, so regRemember tracks the
	        // current choice; it is only saved once a login succeeds.
	        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton rememberButton = (RadioButton)findViewById(R.id.remember);
					if (rememberButton.isChecked()) {
						regRemember = true;
					} else {
						regRemember = false;
					}
				}
	        	
	        });
	        
			// Remembering restores the user name and IP but never the password field.
			if (regRemember) {
				user.setText(regName);
				ip.setText(regIp);
				RadioButton rememberButton = (RadioButton)findViewById(R.id.remember);
				rememberButton.setChecked(true);
			} else {
				// Clearing the stored name, password and result means the next launch shows this
				// form again instead of skipping to login.
				regInfo.edit().putString("register_name", "").commit();
				regInfo.edit().putString("register_password", "").commit();
				regInfo.edit().putInt("register_result", REGISTER_FAIL).commit();
				user.setText("");
				pass.setText("");
				RadioButton forgetButton = (RadioButton)findViewById(R.id.forget);
				forgetButton.setChecked(true);
			}
			
			// The stored IP is restored even when not remembering, because the forget branch never
			// clears register_ip.
			if (!regIp.equals("")) {
				ip.setText(regIp);
			}	
			ipAddress = ip.getText().toString();
		}
	}
	
	View.OnClickListener registerClick = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			// Locking the current orientation stops a rotation from recreating the activity while
			// the request thread is still running.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			
			final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			String pwdMd5 = "";
			// The bare language code is sent, for example "en"; only zh with country CN becomes
			// "cn", so zh_TW still sends "zh".
			String lang = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();

			if (lang.equals("zh") && country.equals("CN")) {
				lang = "cn";
			}
			
			username = user.getText().toString();
			password = pass.getText().toString();
			ipAddress = ip.getText().toString();	
			
			SharedPreferences regInfo = getSharedPreferences("register_info", MODE_PRIVATE);
			// The port is re-read on every press, so a value changed since onCreate is used
			// without restarting the activity.
			regWebPort = regInfo.getString("register_web_port", getResources().getString(R.string.web_port_value));	
			
			final String registerUrl = "http://" + ipAddress + ":" + regWebPort + "/cgi/cgichecklogin.php";
			
			// Checks run in this order and the first failure shows its toast; no request is sent
			// unless all pass.
			if (username.equals("")) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.hint_user), Toast.LENGTH_SHORT).show();
			} else if (password.equals("")) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.hint_pass), Toast.LENGTH_SHORT).show();
			} else if (ipAddress.equals("")) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.hint_ip), Toast.LENGTH_SHORT).show();
			} else if (!checkIp(ipAddress)) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.invalid_ip), Toast.LENGTH_SHORT).show();
			} else {
				// If MD5 is unavailable the exception is only printed, pwdMd5 stays empty and the
				// request is still sent with that empty value.
				try {
					pwdMd5 = MD5Encode.getMD5(password);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				
				pairs.add(new BasicNameValuePair("user", username));
				pairs.add(new BasicNameValuePair("pwd", pwdMd5));
				pairs.add(new BasicNameValuePair("lang", lang));
				wsLogin = new WampServer(RegisterActivity.this, LOGIN);
				// only the password's MD5, which the login sends, is stored
				final String pwdHash = pwdMd5;
				// httpConnect runs on this worker thread, so the click handler returns at once
				// while the request is in progress.
				Thread registerThread = new Thread(new Runnable() {
					  
		            @Override
		            public void run() {
		            	logi("<Login> url: " + registerUrl);
		            	logi("<Login> ---> user: " + username);
		            	
		        		Bundle data = wsLogin.httpConnect(registerUrl, pairs, null);
		        		// Only results 1 and 0 change anything; any other value leaves the
		        		// preferences and the screen as they were.
		        		if (data.getInt("result") == 1) {
		        			SharedPreferences regInfo = getSharedPreferences("register_info", MODE_PRIVATE);
		        			regInfo.edit().putString("register_name", username).commit();
		        			regInfo.edit().putString("register_password", pwdHash).commit();
		        			regInfo.edit().putString("register_ip", ipAddress).commit();
		        			// Storing REGISTER_SUCCESS is what makes the next onCreate forward
		        			// straight to LoginActivity.
		        			regInfo.edit().putInt("register_result", REGISTER_SUCCESS).commit();
		        			regInfo.edit().putInt("need_set", 1).commit();
		        			regInfo.edit().putBoolean("register_remember", regRemember).commit();
		        			Intent i = new Intent("com.solvorio.ipreceiver.LoginActivity");
		        			startActivity(i);
		        			finish();		   
		        			
		        		} else if (data.getInt("result") == 0) {
		        			SharedPreferences regInfo = getSharedPreferences("register_info", MODE_PRIVATE);
		        			regInfo.edit().putInt("register_result", REGISTER_FAIL).commit();
		            	}	            	
		            }
		        });
				
				registerThread.start();	
			}
		}
		
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item opens SettingActivity, and the home item uses the same two-press exit
		// as the back key.
		switch(item.getItemId()) {
		case R.id.menu_conf:
			Intent i = new Intent("com.solvorio.ipreceiver.SettingActivity");
			startActivity(i);
			break;
			
		case android.R.id.home:
			// With a press at t, another before t+2000 ms finishes the activity; a later one shows
			// the toast again and restarts the window.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.press_again), Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}			
			break;
		} 
		// Every item, handled or not, is also passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
    @Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
      if(keyCode == KeyEvent.KEYCODE_BACK){               
        if(System.currentTimeMillis() - mExitTime > 2000){
        	Toast.makeText(RegisterActivity.this, getResources().getString(R.string.press_again), Toast.LENGTH_SHORT).show();            
            mExitTime = System.currentTimeMillis();   
        } else {
            finish();
        }
        // The back key is consumed, so the default back handling never runs; finish is reached
        // only through the second press.
        return true;   
       }
       return super.onKeyDown(keyCode, event);   
    }
	
	
	public static void logi(String string) {
		if (DEBUG)
			Log.i(TAG, string);
	}
	
	public static void logd(String string) {
		if (DEBUG)
			Log.d(TAG, string);
	}
	
	// Valid only for four dot-separated numbers in 0..255
	public boolean checkIp(String ip) {
		boolean isValidIp = false;
		int ipNum = 0;
		// split drops trailing empty strings, so "1.2.3.4." still yields four parts; an empty
		// inner part such as in "1..2.3" fails to parse and returns false.
		String ips[] = ip.split("\\.");
		
		if (ips.length == 4) {
			try {
				for (int i = 0; i < ips.length; i++) {
					// Each part must parse as an integer from 0 to 255, for example "256" or "a"
					// ends the check with false.
					if (!((Integer.parseInt(ips[i])>=0) && 
							(Integer.parseInt(ips[i])<=255))) {
						return isValidIp;
					} else {		
						logd(ips[i]);
					}
				}
			} catch (NumberFormatException e) {
				return isValidIp;
			}
			
			// Counting dots rejects inputs that split into four valid parts but have trailing
			// dots, e.g. "1.2.3.4." has four dots.
			for (int i = 0; i < ip.length(); i++) {
				if(ip.charAt(i) == '.')
					ipNum++;
			}
			
			if (ipNum == 3) {
				isValidIp = true;
			}
		}
		
		return isValidIp;
	}
	
}
