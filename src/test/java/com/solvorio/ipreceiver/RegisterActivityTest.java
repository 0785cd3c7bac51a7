/*
 * Checks RegisterActivity against a StandInReceiver started fresh for each test. A good login
 * stores the user, the password's MD5, the IP and flags and opens the pattern lock; a stored
 * result skips the form; remembered fields refill it. Each empty or malformed field gets its own
 * toast with no dialog or activity started, and a wrong password shows the receiver's error
 * without leaving a session.
 */
package com.solvorio.ipreceiver;

import static com.solvorio.ipreceiver.Support.PASSWORD;
import static com.solvorio.ipreceiver.Support.USER;
import static com.solvorio.ipreceiver.Support.nextStarted;
import static com.solvorio.ipreceiver.Support.prefs;
import static com.solvorio.ipreceiver.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RadioButton;

import com.solvorio.utils.MD5Encode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private StandInReceiver receiver;

	@Before
	public void startReceiver() throws Exception {
		receiver = Support.receiver();
	}

	@After
	public void stopReceiver() {
		receiver.stop();
	}

	/**
	 * Each call builds a new activity, and setText replaces anything the screen filled in from
	 * preferences.
	 */
	private static RegisterActivity fillIn(String user, String password, String ip) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.user)).setText(user);
		((EditText) register.findViewById(R.id.pass)).setText(password);
		((EditText) register.findViewById(R.id.ip)).setText(ip);
		return register;
	}

	@Test
	public void loginIsStoredAndOpensPatternLock() throws Exception {
		// Remember is ticked so that the later form is refilled from preferences.
		RegisterActivity register = fillIn(USER, PASSWORD, "127.0.0.1");
		((RadioButton) register.findViewById(R.id.remember)).performClick();
		register.findViewById(R.id.registerBtn).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted());
		assertEquals(USER, prefs().getString("register_name", null));
		// The password is stored as lowercase MD5 hex rather than as typed.
		assertEquals(MD5Encode.getMD5(PASSWORD), prefs().getString("register_password", null));
		assertEquals("127.0.0.1", prefs().getString("register_ip", null));
		assertEquals(1, prefs().getInt("register_result", 0));
		assertEquals(1, prefs().getInt("need_set", 0));
		assertTrue(prefs().getBoolean("register_remember", false));

		// With register_result at 1 the screen goes straight on to the pattern lock.
		Robolectric.buildActivity(RegisterActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), nextStarted());

		// Clearing the result shows the form again, filled from the remembered name, IP and check
		// box; the password field is not checked.
		prefs().edit().putInt("register_result", 0).commit();
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals(USER, ((EditText) register.findViewById(R.id.user)).getText().toString());
		assertEquals("127.0.0.1", ((EditText) register.findViewById(R.id.ip)).getText().toString());
		assertTrue(((RadioButton) register.findViewById(R.id.remember)).isChecked());
	}

	@Test
	public void eachMissingOrInvalidFieldHasItsMessageAndSendsNothing() {
		// Each row holds user, password, IP and the name of the expected string; the bad IPs cover
		// an octet over 255, only three octets and a non-digit.
		String[][] cases = {
				{"", PASSWORD, "127.0.0.1", "hint_user"},
				{USER, "", "127.0.0.1", "hint_pass"},
				{USER, PASSWORD, "", "hint_ip"},
				{USER, PASSWORD, "127.0.0.256", "invalid_ip"},
				{USER, PASSWORD, "127.0.1", "invalid_ip"},
				{USER, PASSWORD, "127.0.0.x", "invalid_ip"}};
		for (String[] c : cases) {
			RegisterActivity register = fillIn(c[0], c[1], c[2]);
			register.findViewById(R.id.registerBtn).performClick();
			// The string is found by name so that one table serves every case, and the case name
			// becomes the assertion message.
			int message = register.getResources().getIdentifier(c[3], "string", register.getPackageName());
			assertEquals(c[3], register.getString(message), ShadowToast.getTextOfLatestToast());
		}
		// No dialog opened and no activity started across all six cases.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(Support.app()).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsServerErrorAndStays() {
		RegisterActivity register = fillIn(USER, "wrong", "127.0.0.1");
		register.findViewById(R.id.registerBtn).performClick();
		// The error comes back from the receiver asynchronously, so the test waits for it.
		waitFor("the error", () -> register.getString(R.string.error1).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, prefs().getInt("register_result", -1));
		assertFalse(register.isFinishing());
		// A refused login leaves no open session on the receiver.
		assertEquals(0, receiver.sessionCount());
	}
}
