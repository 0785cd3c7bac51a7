/*
 * Controls a voice-keyword option and a second sound flag, both kept in register_info.
 * register_voice_set records that a keyword list from the "keys" asset has been uploaded through
 * the iFlytek UploadDialog. Ticking the voice box before that upload opens the dialog. The
 * dialog's listener stores the returned grammar id, and in onEnd either sets register_voice_set
 * or, on error, clears both voice flags. The speech login in onCreate runs only while no upload is
 * recorded. The RecognizerDialogListener callbacks are empty.
 */
package com.solvorio.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;
import com.iflytek.speech.SpeechUser;
import com.iflytek.ui.RecognizerDialogListener;
import com.iflytek.ui.UploadDialog;
import com.solvorio.actionbar.ActionBarActivity;
import com.solvorio.ipreceiver.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class VoiceActivity extends ActionBarActivity implements RecognizerDialogListener{
	private static final String TAG = "VoiceActivity";
	private static boolean DEBUG = true;
	
	private CheckBox voiceCheckBox;
	private CheckBox sound2CheckBox;
	
	private boolean regVoiceAllowed;
	private boolean regSound2Allowed;
	private boolean regVoiceSet;
	
	private UploadDialog uploadDialog = null;
	
	private String mGrammarId;
	private static final String KEY_GRAMMAR_ID = "isr_grammar_id";
	
	private SharedPreferences regInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice);
		
		voiceCheckBox = (CheckBox)findViewById(R.id.voice_checkbox);
    	sound2CheckBox = (CheckBox)findViewById(R.id.sound2_checkbox);
    	
    	regInfo = this.getSharedPreferences("register_info",MODE_PRIVATE);
    	regVoiceAllowed = regInfo.getBoolean("register_voice_check", false);
    	regSound2Allowed = regInfo.getBoolean("register_sound2_check", false);
      	regVoiceSet = regInfo.getBoolean("register_voice_set", false);
 		// Both flags are needed: a stored check with no recorded upload still shows unchecked, so
 		// ticking it again opens the upload dialog.
 		if(regVoiceAllowed && regVoiceSet){
 			voiceCheckBox.setChecked(true);
 		}
 		else{
 			voiceCheckBox.setChecked(false);
 		}
 		if(regSound2Allowed){
 			sound2CheckBox.setChecked(true);
 		}
 		else{
 			sound2CheckBox.setChecked(false);
 		}		
 		// Log in to the speech service only while the keyword list has not been uploaded yet
 		if(!regVoiceSet){
	    	SpeechUser.getUser().login(this, null, null, "appid=" + getString(R.string.app_id), null );
	    	logi("Xun Fei login success");
 		}
	    // Stays null until an upload has stored a grammar id.
	    mGrammarId = regInfo.getString(KEY_GRAMMAR_ID, null);
	    
        uploadDialog = new UploadDialog(this);
        uploadDialog.setListener(uploadListener);
        
		voiceCheckBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){ 
				if(((CheckBox)v).isChecked()){
	        		// The flag is reread from preferences instead of using the onCreate value,
	        		// because a finished upload may have set it since then.
	        		regVoiceSet = regInfo.getBoolean("register_voice_set", false);
					if(!regVoiceSet){
						showUploadDialog();
					}
					// The check flag is stored as true at once, before the upload finishes; onEnd
					// resets it to false if the upload fails.
					regInfo.edit().putBoolean("register_voice_check", true).commit();
				}
				else{
					regInfo.edit().putBoolean("register_voice_check", false).commit();
				}
			}   
		});
		
		sound2CheckBox.setOnClickListener(new View.OnClickListener(){
			SharedPreferences regInfo = VoiceActivity.this.getSharedPreferences("register_info",MODE_PRIVATE);
			@Override
			public void onClick(View v){ 
				if(((CheckBox)v).isChecked()){
					regInfo.edit().putBoolean("register_sound2_check", true).commit();
				}
				else{
	 				regInfo.edit().putBoolean("register_sound2_check", false).commit();
				}

			}   
		});	
	}
	
	private SpeechListener uploadListener = new SpeechListener(){
        @Override 
        public void onData( byte[] data ){
    	    SharedPreferences regInfo = VoiceActivity.this.getSharedPreferences("register_info",MODE_PRIVATE);
            // The returned bytes are decoded with the platform default charset to form the grammar
            // id.
            mGrammarId = new String( data );
            SharedPreferences.Editor editor = regInfo.edit();
            editor.putString(KEY_GRAMMAR_ID, mGrammarId );
            editor.commit();
        }
        
		@Override
		public void onEvent(int event, Bundle params) {
		}
		@Override
		public void onEnd(SpeechError error) {
			// A null error means the upload succeeded.
			if (error == null) {
				regInfo.edit().putBoolean("register_voice_set", true).commit();

			} else {
				regInfo.edit().putBoolean("register_voice_set", false).commit();
				regInfo.edit().putBoolean("register_voice_check", false).commit();
			}
		}        
    };
       
    /**
     * Required by RecognizerDialogListener and left empty here.
     */
    @Override
    public void onEnd(SpeechError error) {
        
    }
    @Override
    public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
        
    }
	
    
    public void showUploadDialog() {
 
        try {
            // If the asset read throws, setContent is skipped and the exception is printed, but
            // show still runs.
            String keys = readStringFromInputStream(getAssets().open("keys"));

            logi( "keys: " + keys );

            // The asset text is re-encoded as UTF-8 and sent under the name "keys", tagged as a
            // key list for speech recognition.
            uploadDialog.setContent("keys", keys.getBytes("utf-8"), "subject=asr,data_type=keylist");
                
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        uploadDialog.show();
    }
    
    /**
     * Reads the stream as UTF-16 and joins the lines with no separator, so lines "a" and "b" come
     * back as "ab".
     */
    private String readStringFromInputStream(InputStream inputStream) throws UnsupportedEncodingException, IOException{        
        // closing the reader also closes the asset stream, on success or error
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-16"))) {
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while(line!=null){            
                sb.append(line);  
                line = reader.readLine();
            }           
            return sb.toString();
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
        // The home item closes the screen; the item is still handed to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
        	this.finish();
            break;
        }
        return super.onOptionsItemSelected(item);
	}
}
