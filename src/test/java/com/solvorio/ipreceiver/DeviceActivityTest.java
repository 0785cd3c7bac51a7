/*
 * Runs DeviceActivity under Robolectric against a StandInReceiver started before each test, with
 * the login already stored. Each test opens the screen and then, since the screen answers on its
 * own threads, waits for the panel view or the state text. It then arms or disarms by button,
 * shake or typed voice, reads reports, or breaks the login or the link. stopAll() destroys the
 * screen if it is still alive, clears isRun, interrupts and joins every thread still running
 * DeviceActivity's inner classes and stops the receiver, so no such thread outlives its test.
 */
package com.solvorio.ipreceiver;

import static com.solvorio.ipreceiver.Support.prefs;
import static com.solvorio.ipreceiver.Support.registered;
import static com.solvorio.ipreceiver.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvorio.core.SwitchView;
import com.solvorio.core.WampServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
	private StandInReceiver receiver;
	private ActivityController<DeviceActivity> controller;
	private DeviceActivity device;

	@Before
	public void startReceiver() throws Exception {
		receiver = Support.receiver();
		registered();
	}

	@After
	public void stopAll() throws Exception {
		// A test that already destroyed the screen is not destroyed twice.
		if (controller != null && !device.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// isRun is static, so it is cleared here for the next test.
		DeviceActivity.isRun = false;
		for (Thread thread : deviceThreads()) {
			thread.interrupt();
			thread.join(10000);
		}
		receiver.stop();
	}

	/** The threads that run the device screen's code. */
	private static List<Thread> deviceThreads() {
		List<Thread> threads = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// A thread counts when any frame on its stack belongs to a nested or anonymous
				// class of DeviceActivity, matched by the $ after the name.
				if (frame.getClassName().startsWith(DeviceActivity.class.getName() + "$")) {
					threads.add(thread.getKey());
					break;
				}
			}
		}
		return threads;
	}

	/** Starts the device screen and waits for the panel's view. */
	private void showPanel() {
		controller = Robolectric.buildActivity(DeviceActivity.class).setup();
		device = controller.get();
		// layout is a static container on DeviceActivity; one child means the panel's view has
		// been added.
		waitFor("the panel's view", () -> DeviceActivity.layout.getChildCount() == 1);
	}

	private String state() {
		return ((TextView) device.findViewById(R.id.iv_switch_text)).getText().toString();
	}

	@Test
	public void showsPanelArmsAndDisarmsByButtonAndExits() {
		showPanel();
		assertEquals(StandInReceiver.ACCOUNT, ((TextView) device.findViewById(R.id.text_device_user)).getText().toString());
		assertEquals(StandInReceiver.ADDRESS, ((TextView) device.findViewById(R.id.text_device_address)).getText().toString());
		assertEquals(device.getString(R.string.disarmed), state());
		ImageView cursor = device.findViewById(R.id.iv_switch_cursor);
		// The cursor drawable's level follows the state: 0 while disarmed, 1 once armed.
		assertEquals(0, cursor.getDrawable().getLevel());
		Button button = device.findViewById(R.id.iv_switch_button);
		assertEquals(device.getString(R.string.arm), button.getText().toString());

		button.performClick();
		waitFor("armed", () -> state().equals(device.getString(R.string.armed)));
		assertEquals(1, cursor.getDrawable().getLevel());
		assertEquals(device.getString(R.string.set_succ), ShadowToast.getTextOfLatestToast());
		assertTrue(((TextView) device.findViewById(R.id.text_time_info)).getText().toString()
				.startsWith(device.getString(R.string.arm_time)));

		button.performClick();
		waitFor("disarmed", () -> state().equals(device.getString(R.string.disarmed)));

		// One session stays open on the receiver while the screen lives; destroying the screen
		// sends the exit that brings the count to 0.
		assertEquals(1, receiver.sessionCount());
		controller.pause().stop().destroy();
		waitFor("the exit request", () -> receiver.sessionCount() == 0);
	}

	@Test
	public void shakeArmsWhenEnabled() {
		// Shake arming stays off unless this preference is set before the screen starts.
		prefs().edit().putBoolean("register_shake_check", true).commit();
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) Support.app().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before the screen starts, so a listener registered at startup finds
		// an accelerometer.
		shadowOf(sensors).addSensor(accelerometer);
		showPanel();

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {30f, 20f, 15f}).build());
		// The main looper is advanced a second so that anything the screen schedules after the
		// shake runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("armed", () -> state().equals(device.getString(R.string.armed)));
	}

	@Test
	public void voiceCommandArmsAndSaysWhenAlreadyArmed() {
		prefs().edit().putBoolean("register_voice_check", true).commit();
		showPanel();
		Button button = device.findViewById(R.id.iv_switch_button);
		// With voice on, the button reads speak instead of arm.
		assertEquals(device.getString(R.string.speak), button.getText().toString());

		say(button, "arm");
		waitFor("armed", () -> state().equals(device.getString(R.string.armed)));
		// A second command, 布防, meets a panel that is already armed and only raises the
		// already-armed toast.
		say(button, "布防");
		assertEquals(device.getString(R.string.already_armed), ShadowToast.getTextOfLatestToast());
		// a recognition with no result is ignored
		((SwitchView) DeviceActivity.layout.getChildAt(0)).onResults(new ArrayList<>(), true);
	}

	/** Presses the button and types the words into the speech dialog. */
	private static void say(Button button, String words) {
		button.performClick();
		// The dialog's view is cast to EditText, and its text is taken as the spoken words once OK
		// is pressed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(words);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reportsListAndPullToRefresh() {
		showPanel();
		Button button = device.findViewById(R.id.iv_switch_button);
		button.performClick();
		waitFor("armed", () -> state().equals(device.getString(R.string.armed)));

		// The refresh menu item starts the report screen as an intent, which the test then builds
		// by hand.
		shadowOf(device).clickMenuItem(R.id.menu_refresh);
		Intent[] shown = new Intent[1];
		waitFor("the reports", () -> (shown[0] = shadowOf(Support.app()).getNextStartedActivity()) != null);
		DeviceReportActivity reports = Robolectric.buildActivity(DeviceReportActivity.class, shown[0]).setup().get();
		ListView list = reports.findViewById(R.id.pullListView);
		// Counts include the pull list's header row, so one report makes two items and row 1 is
		// the first report.
		assertEquals(1 + 1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Armed", ((TextView) row.findViewById(R.id.desc)).getText().toString());
		assertEquals(reports.getString(R.string.user_id) + " : " + Support.USER,
				((TextView) row.findViewById(R.id.userId)).getText().toString());
		// A second WampServer fetches reports over HTTP using the screen's static session and
		// account, and expects result 1.
		Bundle fetched = new WampServer(device, 103).httpConnect("http://127.0.0.1:" + receiver.webPort() + "/cgi/cgireport.php",
				List.of(new BasicNameValuePair("sessionID", WampServer.sessionId),
						new BasicNameValuePair("deviceAccount", WampServer.account)), WampServer.account);
		assertEquals(1, fetched.getInt("result"));

		button.performClick();
		waitFor("disarmed", () -> state().equals(device.getString(R.string.disarmed)));
		long t = SystemClock.uptimeMillis();
		// Down at y 10 and a move to y 400 make 390 px of travel, a pull of 130 after the division
		// by 3, so the lift refreshes with any header up to 130 px high.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
		// After the refresh two reports show, and row 1 holds the newer, Disarmed one.
		waitFor("the refreshed reports", () -> list.getAdapter().getCount() == 1 + 2);
		row = list.getAdapter().getView(1, null, list);
		assertEquals("Disarmed", ((TextView) row.findViewById(R.id.desc)).getText().toString());
	}

	@Test
	public void failedLoginEndsScreenAndItsThreads() {
		// A wrong stored password makes the screen's login fail.
		prefs().edit().putString("register_password", "wrong").commit();
		WampServer.total_count = 0; // as at the app's start
		controller = Robolectric.buildActivity(DeviceActivity.class).setup();
		device = controller.get();
		waitFor("the login error", () -> device.getString(R.string.error1).equals(ShadowToast.getTextOfLatestToast()));
		// The failed login must end every DeviceActivity thread, not only the screen.
		waitFor("its threads to end", () -> deviceThreads().isEmpty());
		assertTrue(device.isFinishing());
	}

	@Test
	public void lostLinkEndsScreenWithMessage() {
		showPanel();
		// Only the UDP side stops, cutting the status link while HTTP stays up.
		receiver.stopUdp();
		waitFor("the screen to end", () -> device.isFinishing());
		// exitStatus -1 is read by the next LoginActivity, which then shows error22.
		assertEquals(-1, DeviceActivity.exitStatus);
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals(device.getString(R.string.error22), ShadowToast.getTextOfLatestToast());
	}
}
