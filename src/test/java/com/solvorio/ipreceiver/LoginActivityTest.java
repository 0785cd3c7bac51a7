/*
 * Drives LoginActivity's pattern lock with synthetic touches on the real view. Tests store
 * registration preferences first, then check toasts, the next activity started and the stored
 * register_result and need_set after a pattern set twice, failed attempts, the change-user button
 * and a double back press.
 */
package com.solvorio.ipreceiver;

import static com.solvorio.ipreceiver.Support.nextStarted;
import static com.solvorio.ipreceiver.Support.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** Draws through the given cells, numbered 0 to 8 row by row, and lifts the finger. */
	static void draw(View view, int... cells) {
		// Example: cell 7 is column 1, row 2, so on a 300-pixel view the touch lands at (150,
		// 250), the centre of its dot.
		float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			float x = (cells[i] % 3 + 0.5f) * w, y = (cells[i] / 3 + 0.5f) * h;
			// Every event shares one time, and the first is a down that clears any earlier
			// pattern.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == cells.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	@Test
	public void newPatternIsSetTwiceThenOpensDevice() {
		prefs().edit().putString("register_name", "admin").putInt("register_result", 1).putInt("need_set", 1).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View lock = login.findViewById(R.id.lpv_lock);
		// The view must be laid out, since draw() places touches by its size.
		assertTrue(lock.getWidth() > 0);

		// 0, 3, 6, 7 runs down the left column and along the bottom; the first draw asks for the
		// same pattern again, and the second saves it and opens the device screen.
		draw(lock, 0, 3, 6, 7);
		assertEquals(login.getString(R.string.set_again), ShadowToast.getTextOfLatestToast());
		draw(lock, 0, 3, 6, 7);
		assertEquals(DeviceActivity.class.getName(), nextStarted());
		assertEquals(0, prefs().getInt("need_set", -1));
	}

	@Test
	public void threeWrongPatternsOrChangeUserGoBackToRegistration() {
		prefs().edit().putInt("register_result", 1).putInt("need_set", 1).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View lock = login.findViewById(R.id.lpv_lock);
		// The first draw proposes 0, 1, 2, 5; none of the later draws matches it, and no activity
		// starts before the fourth draw.
		draw(lock, 0, 1, 2, 5);
		draw(lock, 0, 1, 2);
		draw(lock, 4, 8);
		assertNull(shadowOf(Support.app()).getNextStartedActivity());
		draw(lock, 0, 1, 2);
		assertEquals(RegisterActivity.class.getName(), nextStarted());
		// Failing sends the user back to registration and clears register_result to 0.
		assertEquals(0, prefs().getInt("register_result", -1));
		assertTrue(login.isFinishing());

		prefs().edit().putInt("register_result", 1).commit();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.changeUser).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted());
		assertEquals(0, prefs().getInt("register_result", -1));
	}

	@Test
	public void backTwiceLeavesAndUnconfirmedPatternUndoesRegistration() {
		prefs().edit().putInt("register_result", 1).putInt("need_set", 1).commit();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		// The first back press only warns; the second finishes.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(login.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		controller.pause().stop().destroy();
		// Leaving while need_set is still 1 clears register_result.
		assertEquals(0, prefs().getInt("register_result", -1));
	}
}
