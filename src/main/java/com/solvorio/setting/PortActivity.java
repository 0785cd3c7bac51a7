/*
 * Edits the web and server ports kept in register_info. onCreate fills both fields with the stored
 * values, or with string-resource defaults when none is stored. OK validates both and writes them
 * back before closing. PassActivity builds its change-password URL from register_web_port, so a
 * change here reaches it on its next onCreate.
 */
package com.solvorio.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.ipreceiver.R;

public class PortActivity extends ActionBarActivity {
	private String webPort;
	private String serverPort;
	private EditText editWebPort;
	private EditText editServerPort;
	
	private String regWebPort;
	private String regServerPort;
	private Button okButton;
	
	@Override	
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.port);
		
		SharedPreferences regInfo = this.getSharedPreferences("register_info",MODE_PRIVATE);
		regWebPort = regInfo.getString("register_web_port",getResources().getString(R.string.web_port_value));
		regServerPort = regInfo.getString("register_server_port",getResources().getString(R.string.server_port_value));
    		
    	editWebPort = (EditText)findViewById(R.id.edit_web_port);
    	editWebPort.setText(regWebPort);
    	editServerPort = (EditText)findViewById(R.id.edit_server_port);
    	editServerPort.setText(regServerPort);
		
		okButton = (Button)findViewById(R.id.okBtn);
		okButton.setOnClickListener(new OKButtonListener());
	}

	class OKButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			webPort = editWebPort.getText().toString();
			serverPort = editServerPort.getText().toString();
				
			// The empty checks come first so that parseInt below never receives an empty string;
			// each port has its own hint text.
			if(webPort.equals("")){
					Toast.makeText(PortActivity.this, getResources().getString(R.string.hint_web_port), Toast.LENGTH_SHORT).show();
			}
			else if(serverPort.equals("")){
				Toast.makeText(PortActivity.this, getResources().getString(R.string.hint_server_port), Toast.LENGTH_SHORT).show();
			}
			else if( !(Integer.parseInt(webPort) >= 0 && Integer.parseInt(webPort) <= 65535) ){
				Toast.makeText(PortActivity.this, getResources().getString(R.string.hint_web_port), Toast.LENGTH_SHORT).show();
			}
			else if( !(Integer.parseInt(serverPort) >= 0 && Integer.parseInt(serverPort) <= 65535) ){
				Toast.makeText(PortActivity.this, getResources().getString(R.string.hint_server_port), Toast.LENGTH_SHORT).show();
			}
			else{				
				SharedPreferences regInfo = PortActivity.this.getSharedPreferences("register_info",MODE_PRIVATE);
				// Two separate edits, each committed synchronously, so both values are written
				// before finish closes the screen.
				regInfo.edit().putString("register_web_port", webPort).commit();
				regInfo.edit().putString("register_server_port", serverPort).commit();
				PortActivity.this.finish();
			}
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the screen; the item is still handed to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
        	this.finish();
            break;
        }
        return super.onOptionsItemSelected(item);
	}
}
