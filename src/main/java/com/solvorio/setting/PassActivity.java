/*
 * Lets the user change the login password on the server. On OK the three fields must be non-empty,
 * the new and repeat entries must match, and the new password must be 5 to 20 characters long. A
 * worker thread then posts the user name plus MD5 hashes of the old and new passwords to
 * cgichangepwd.php, at the host and web port read from register_info in onCreate. If the returned
 * Bundle holds CONNECT_SUCCESS under "result", the new hash is stored as register_password and the
 * screen closes. Any other result leaves the screen open with nothing stored.
 */
package com.solvorio.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.core.WampServer;
import com.solvorio.ipreceiver.R;
import com.solvorio.utils.MD5Encode;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PassActivity extends ActionBarActivity {
	private static final String TAG = "PassActivity";
	private static boolean DEBUG = true;
	
	/**
	 * Value that the "result" entry of the Bundle returned by httpConnect must equal for the
	 * change to count as done.
	 */
	public static final int CONNECT_SUCCESS = 1;
 	/**
 	 * Passed with this activity to the WampServer constructor for each request.
 	 */
 	private static final int PASSWORD = 106;
	
	private String oldPass;
	private String newPass;
	private String repeatPass;
	private Bundle result;
	
	private EditText editOldPass;
	private EditText editNewPass;
	private EditText editRepeatPass;
	private Button okButton;
	
	/**
	 * These are static, so they hold whatever the latest onCreate of any instance read; the worker
	 * thread reads them when it builds the URL and form.
	 */
	private static String regIp;
	private static String regWebPort;
	private static String regName;
	
	private  WampServer wsPass;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		
		SharedPreferences regInfo = this.getSharedPreferences("register_info",MODE_PRIVATE);
 		regIp = regInfo.getString("register_ip","");
 		// Only the web port has a resource default; a missing IP or user name reads as an empty
 		// string.
 		regWebPort = regInfo.getString("register_web_port", getResources().getString(R.string.web_port_value));
 		regName = regInfo.getString("register_name","");
		
		editOldPass = (EditText)findViewById(R.id.old_pass);
		editNewPass = (EditText)findViewById(R.id.new_pass);
		editRepeatPass = (EditText)findViewById(R.id.repeat_pass);
		okButton = (Button)findViewById(R.id.okBtn);
		
		okButton.setOnClickListener(new OKButtonListener());
	}
	
	class OKButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			oldPass = editOldPass.getText().toString();
			newPass = editNewPass.getText().toString();
			repeatPass = editRepeatPass.getText().toString();
			
			// The checks run in order, so only the first failing rule shows its toast; an empty
			// repeat field is reported before any mismatch.
			if(oldPass.equals("") || newPass.equals("") || repeatPass.equals("")){
				Toast.makeText(PassActivity.this, getResources().getString(R.string.hint_pass), Toast.LENGTH_SHORT).show();
			}
			else if(!newPass.equals(repeatPass)){
				Toast.makeText(PassActivity.this, getResources().getString(R.string.diff_pass), Toast.LENGTH_SHORT).show();
			}
			else if(newPass.length() >= 5 && newPass.length() <= 20){				
				// A new WampServer is made on every valid click; the thread below reads it through
				// this field.
				wsPass = new WampServer(PassActivity.this,PASSWORD);
				// Send the MD5-hashed old and new passwords to the server's change-password script
				Thread passwordThread = new Thread(new Runnable(){
					@Override
					public void run(){
						List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
						String passwordUrl = "http://" + regIp + ":" + regWebPort + "/cgi/cgichangepwd.php";
						String md5OldPass = "";
						String md5NewPass = "";
				    	
				    	try {
				    		md5OldPass = MD5Encode.getMD5(oldPass);
						} catch (NoSuchAlgorithmException e1) {
							e1.printStackTrace();
						}
						
				    	try {
							md5NewPass = MD5Encode.getMD5(newPass);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
						pairs.add(new BasicNameValuePair("user", regName));
				    	pairs.add(new BasicNameValuePair("oldpwd", md5OldPass));
					    pairs.add(new BasicNameValuePair("newpwd", md5NewPass));	
				    	logi("<Password> ---> user=" + regName);
				    	// The call blocks this worker thread, not the UI thread, until its Bundle
				    	// comes back.
				    	result = wsPass.httpConnect(passwordUrl, pairs, null);
				    	if(result.getInt("result")==CONNECT_SUCCESS){
				    		// the device screen logs in with the stored MD5, so it takes the new one
				    		getSharedPreferences("register_info", MODE_PRIVATE).edit().putString("register_password", md5NewPass).commit();
				    		// finish is reached only on success, so after any other result the
				    		// typed fields stay for another try.
				    		PassActivity.this.finish();
				    	}
					}
				});
				passwordThread.start();
			}
			else{
				Toast.makeText(PassActivity.this, getResources().getString(R.string.length_pass), Toast.LENGTH_SHORT).show();
			}
		}
	}
		
	/**
	 * Writes an info line under TAG only while DEBUG is true.
	 */
	public static void logi(String string) {
    	if (DEBUG) {
    		Log.i(TAG, string);
    	}
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen; every item is still passed to the superclass, and its
        // return value is returned.
        switch (item.getItemId()) {
        case android.R.id.home:
        	this.finish();
            break;
        }
        return super.onOptionsItemSelected(item);
	}
}
