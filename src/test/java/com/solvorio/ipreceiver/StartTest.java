package com.solvorio.ipreceiver;

import static com.solvorio.ipreceiver.Support.app;
import static com.solvorio.ipreceiver.Support.nextStarted;
import static com.solvorio.ipreceiver.Support.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.solvorio.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the app as its launcher would: the activity the manifest names for MAIN and LAUNCHER. */
	private static void launch() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Robolectric.buildActivity(start, launcher).setup();
	}

	@Test
	public void splashShowsGuideOnFirstRunThenRegistration() throws Exception {
		launch();
		assertEquals(GuideActivity.class.getName(), nextStarted());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.goBtn).performClick();
		assertFalse(prefs().getBoolean("register_guide", true));
		assertEquals(RegisterActivity.class.getName(), nextStarted());

		launch();
		assertEquals(RegisterActivity.class.getName(), nextStarted());
	}
}
