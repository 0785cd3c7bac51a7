/*
 * Speech stand-in: a plain replacement for a cloud speech service SDK, which no registry serves.
 * It holds only the members the app calls; recognition takes the words as typed text.
 */
package com.iflytek.speech;

import android.os.Bundle;

public interface SpeechListener {
	void onData(byte[] data);

	void onEvent(int event, Bundle params);

	void onEnd(SpeechError error);
}
