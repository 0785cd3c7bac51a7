package com.solvorio.setting;

import static com.solvorio.ipreceiver.Support.PASSWORD;
import static com.solvorio.ipreceiver.Support.USER;
import static com.solvorio.ipreceiver.Support.nextStarted;
import static com.solvorio.ipreceiver.Support.prefs;
import static com.solvorio.ipreceiver.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solvorio.ipreceiver.R;
import com.solvorio.ipreceiver.RegisterActivity;
import com.solvorio.ipreceiver.SettingActivity;
import com.solvorio.ipreceiver.Support;
import com.solvorio.utils.MD5Encode;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private static void assertToast(Activity screen, int message) {
		assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensHubWhoseRowsOpenEachSetting() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		shadowOf(register).clickMenuItem(R.id.menu_conf);
		assertEquals(SettingActivity.class.getName(), nextStarted());

		SettingActivity hub = Robolectric.buildActivity(SettingActivity.class).setup().get();
		int[] rows = {R.id.port_text, R.id.password_text, R.id.shake_text, R.id.voice_text};
		Class<?>[] screens = {PortActivity.class, PassActivity.class, ShakeActivity.class, VoiceActivity.class};
		for (int i = 0; i < rows.length; i++) {
			hub.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted());
		}
	}

	@Test
	public void portsAreCheckedThenSaved() {
		PortActivity port = Robolectric.buildActivity(PortActivity.class).setup().get();
		assertEquals("80", ((EditText) port.findViewById(R.id.edit_web_port)).getText().toString());
		String[][] cases = {{"", "5000"}, {"65536", "5000"}, {"8080", ""}, {"8080", "70000"}};
		int[] messages = {R.string.hint_web_port, R.string.hint_web_port, R.string.hint_server_port, R.string.hint_server_port};
		for (int i = 0; i < cases.length; i++) {
			type(port, R.id.edit_web_port, cases[i][0]);
			type(port, R.id.edit_server_port, cases[i][1]);
			port.findViewById(R.id.okBtn).performClick();
			assertToast(port, messages[i]);
			assertFalse(port.isFinishing());
		}
		type(port, R.id.edit_server_port, "6000");
		port.findViewById(R.id.okBtn).performClick();
		assertTrue(port.isFinishing());
		assertEquals("8080", prefs().getString("register_web_port", null));
		assertEquals("6000", prefs().getString("register_server_port", null));
	}

	@Test
	public void passwordIsCheckedThenChangedOnReceiver() throws Exception {
		StandInReceiver receiver = Support.receiver();
		Support.registered();
		PassActivity pass = Robolectric.buildActivity(PassActivity.class).setup().get();
		String[][] cases = {{"", "newpass", "newpass"}, {PASSWORD, "newpass", "newpas"}, {PASSWORD, "new", "new"},
				{PASSWORD, "n23456789012345678901", "n23456789012345678901"}};
		int[] messages = {R.string.hint_pass, R.string.diff_pass, R.string.length_pass, R.string.length_pass};
		for (int i = 0; i < cases.length; i++) {
			type(pass, R.id.old_pass, cases[i][0]);
			type(pass, R.id.new_pass, cases[i][1]);
			type(pass, R.id.repeat_pass, cases[i][2]);
			pass.findViewById(R.id.okBtn).performClick();
			assertToast(pass, messages[i]);
		}

		type(pass, R.id.old_pass, "wrong");
		type(pass, R.id.repeat_pass, "n2345");
		type(pass, R.id.new_pass, "n2345");
		pass.findViewById(R.id.okBtn).performClick();
		waitFor("the server's error", () -> pass.getString(R.string.error23).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pass.isFinishing());

		type(pass, R.id.old_pass, PASSWORD);
		pass.findViewById(R.id.okBtn).performClick();
		waitFor("the change", () -> pass.isFinishing());
		assertTrue(receiver.answer("cgichecklogin.php", Map.of("user", USER, "pwd", MD5Encode.getMD5("n2345")))
				.contains("\"session_id\""));
		assertEquals(MD5Encode.getMD5("n2345"), prefs().getString("register_password", null));
		receiver.stop();
	}

	@Test
	public void shakeAndVoiceChoicesAreKept() {
		ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class).setup().get();
		shake.findViewById(R.id.shake_checkbox).performClick();
		shake.findViewById(R.id.sound_checkbox).performClick();
		assertTrue(prefs().getBoolean("register_shake_check", false));
		assertTrue(prefs().getBoolean("register_sound_check", false));
		shake = Robolectric.buildActivity(ShakeActivity.class).setup().get();
		assertTrue(((CheckBox) shake.findViewById(R.id.shake_checkbox)).isChecked());
		shake.findViewById(R.id.sound_checkbox).performClick();
		assertFalse(prefs().getBoolean("register_sound_check", true));

		VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
		voice.findViewById(R.id.voice_checkbox).performClick();
		voice.findViewById(R.id.sound2_checkbox).performClick();
		assertTrue(prefs().getBoolean("register_voice_check", false));
		assertTrue(prefs().getBoolean("register_voice_set", false));
		assertTrue(prefs().getBoolean("register_sound2_check", false));
		String grammar = prefs().getString("isr_grammar_id", null);
		assertNotNull(grammar);
		voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
		assertTrue(((CheckBox) voice.findViewById(R.id.voice_checkbox)).isChecked());
		voice.findViewById(R.id.voice_checkbox).performClick();
		assertFalse(prefs().getBoolean("register_voice_check", true));
	}
}
