/*
 * Speech stand-in: a plain replacement for a cloud speech service SDK, which no registry serves.
 * It holds only the members the app calls; recognition takes the words as typed text.
 */
package com.iflytek.speech;

/** What a failed session reports; the stand-in never fails, so it hands on null. */
public class SpeechError extends Exception {
}
