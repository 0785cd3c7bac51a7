/*
 * Speech stand-in: a plain replacement for a cloud speech service SDK, which no registry serves.
 * It holds only the members the app calls; recognition takes the words as typed text.
 */
package com.iflytek.speech;

import java.util.ArrayList;
import java.util.HashMap;

/** One recognised phrase. */
public class RecognizerResult {
	public String text;
	public ArrayList<HashMap<String, String>> semanteme = new ArrayList<HashMap<String, String>>();
	public int confidence;

	public RecognizerResult(String text, int confidence) {
		this.text = text;
		this.confidence = confidence;
	}
}
