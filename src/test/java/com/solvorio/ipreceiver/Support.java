package com.solvorio.ipreceiver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.solvorio.utils.MD5Encode;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import receiver.StandInReceiver;

/** What the app's tests share: the stand-in receiver, settings, and waiting on worker threads. */
public class Support {
	public static final String USER = "admin";
	public static final String PASSWORD = "secret1";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("register_info", 0);
	}

	/** A stand-in receiver on free ports, with the app's port settings pointed at it. */
	public static StandInReceiver receiver() throws Exception {
		StandInReceiver receiver = new StandInReceiver(0, 0, USER, PASSWORD);
		prefs().edit().putString("register_web_port", String.valueOf(receiver.webPort()))
				.putString("register_server_port", String.valueOf(receiver.udpPort())).commit();
		return receiver;
	}

	/** Settings as a finished registration leaves them. */
	public static void registered() throws Exception {
		prefs().edit().putString("register_name", USER).putString("register_password", MD5Encode.getMD5(PASSWORD))
				.putString("register_ip", "127.0.0.1").putInt("register_result", 1).commit();
	}

	/** Runs the main looper's messages until the condition holds, for 60 s at most. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app starts, and which class it reaches. */
	public static String nextStarted() {
		Intent[] next = new Intent[1];
		waitFor("an activity to start", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		if (next[0].getComponent() != null) {
			return next[0].getComponent().getClassName();
		}
		ResolveInfo target = app().getPackageManager().resolveActivity(next[0], 0);
		assertNotNull(next[0].getAction(), target);
		return target.activityInfo.name;
	}
}
