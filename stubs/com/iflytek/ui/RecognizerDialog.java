/*
 * Speech stand-in: a plain replacement for a cloud speech service SDK, which no registry serves.
 * It holds only the members the app calls; recognition takes the words as typed text.
 */
package com.iflytek.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;

import java.util.ArrayList;

/** Asks for the words in a text field; OK hands them to the listener as one result. */
public class RecognizerDialog {
	private final Context context;
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String params) {
		this.context = context;
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	public void setEngine(String engine, String params, String grammarId) {
	}

	public void show() {
		final EditText words = new EditText(context);
		new AlertDialog.Builder(context)
				.setView(words)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
						results.add(new RecognizerResult(words.getText().toString().trim(), 100));
						listener.onResults(results, true);
						listener.onEnd(null);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
