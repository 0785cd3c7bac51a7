/*
 * Speech stand-in: a plain replacement for a cloud speech service SDK, which no registry serves.
 * It holds only the members the app calls; recognition takes the words as typed text.
 */
package com.iflytek.speech;

public class SpeechConfig {
	/** Sample rates of the recogniser. */
	public enum RATE {
		rate16k
	}
}
