/*
 * Speech stand-in: a plain replacement for a cloud speech service SDK, which no registry serves.
 * It holds only the members the app calls; recognition takes the words as typed text.
 */
package com.iflytek.speech;

import android.content.Context;

/** The user of the speech service. A sign-in service is not rebuilt: login always succeeds. */
public class SpeechUser {
	private static final SpeechUser USER = new SpeechUser();

	public static SpeechUser getUser() {
		return USER;
	}

	public void login(Context context, String user, String password, String params, SpeechListener listener) {
		if (listener != null) {
			listener.onEnd(null);
		}
	}
}
