/*
 * Shows two check boxes bound to the shake and sound flags in register_info. onCreate sets each
 * box from its stored value, which defaults to false. Each box's click listener writes the new
 * state back at once, so there is no OK step, and leaving the screen keeps whatever was last
 * clicked.
 */
package com.solvorio.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.ipreceiver.R;

public class ShakeActivity extends ActionBarActivity {
	private CheckBox shakeCheckBox;
	private CheckBox soundCheckBox;
	private boolean regShakeAllowed;
	private boolean regSoundAllowed;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake);
		
		shakeCheckBox = (CheckBox)findViewById(R.id.shake_checkbox);
    	soundCheckBox = (CheckBox)findViewById(R.id.sound_checkbox);
		
		SharedPreferences regInfo = this.getSharedPreferences("register_info",MODE_PRIVATE);
 		regShakeAllowed = regInfo.getBoolean("register_shake_check", false);
 		regSoundAllowed = regInfo.getBoolean("register_sound_check", false);
 		// A missing key reads as false, so a first visit shows both boxes unchecked.
 		if(regShakeAllowed){
 			shakeCheckBox.setChecked(true);
 		}
 		else{
 			shakeCheckBox.setChecked(false);
 		}
 		if(regSoundAllowed){
 			soundCheckBox.setChecked(true);
 		}
 		else{
 			soundCheckBox.setChecked(false);
 		}		
		
		shakeCheckBox.setOnClickListener(new View.OnClickListener(){
			// Each listener takes its own preferences handle once, when it is created during
			// onCreate.
			SharedPreferences regInfo = ShakeActivity.this.getSharedPreferences("register_info",MODE_PRIVATE);
			@Override
			public void onClick(View v){ 
				// A CheckBox toggles before its click listener runs, so isChecked already reports
				// the new state that gets stored.
				if(((CheckBox)v).isChecked()){
					regInfo.edit().putBoolean("register_shake_check", true).commit();
				}
				else{
					regInfo.edit().putBoolean("register_shake_check", false).commit();
				}
			}   
		});
		
		soundCheckBox.setOnClickListener(new View.OnClickListener(){
			SharedPreferences regInfo = ShakeActivity.this.getSharedPreferences("register_info",MODE_PRIVATE);
			@Override
			public void onClick(View v){ 
				if(((CheckBox)v).isChecked()){
					regInfo.edit().putBoolean("register_sound_check", true).commit();
				}
				else{
					regInfo.edit().putBoolean("register_sound_check", false).commit();
				}
			}   
		});		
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
