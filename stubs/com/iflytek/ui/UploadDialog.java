/*
 * Speech stand-in: a plain replacement for a cloud speech service SDK, which no registry serves.
 * It holds only the members the app calls; recognition takes the words as typed text.
 */
package com.iflytek.ui;

import android.content.Context;

import com.iflytek.speech.SpeechListener;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Takes a keyword list and hands back a grammar id made from its content. */
public class UploadDialog {
	private SpeechListener listener;
	private byte[] content;

	public UploadDialog(Context context) {
	}

	public void setListener(SpeechListener listener) {
		this.listener = listener;
	}

	public void setContent(String name, byte[] content, String params) {
		this.content = content;
	}

	public void show() {
		String grammarId = UUID.nameUUIDFromBytes(content).toString();
		listener.onData(grammarId.getBytes(StandardCharsets.UTF_8));
		listener.onEnd(null);
	}
}
