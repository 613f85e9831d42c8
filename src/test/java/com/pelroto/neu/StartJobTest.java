/*
 * Robolectric tests of the app's start. A logged-in launch is expected to go from LoginActivity
 * through WelcomeActivity to MainActivity. With the SIM absent, an alert is expected on
 * WelcomeActivity, and its positive button is expected to finish that activity.
 */
package com.pelroto.neu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher screen, then the SIM, IMSI and network check. */
public class StartJobTest extends AppTestBase {

	@Test
	public void launcherOpensWelcomeWhichGoesOnToMainWhenLoggedIn() throws Exception {
		loggedIn("1");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// getNextStartedActivity returns the intent LoginActivity passed to startActivity during
		// setup, so the hand-over is checked without the welcome screen having run.
		Intent welcome = shadowOf(login).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// The welcome screen is built from that same intent, so any extras LoginActivity put on it
		// reach WelcomeActivity as they would in a real launch.
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		waitFor(() -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noSimShowsTheDeviceAlert() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the SIM state is changed; the test expects the alert to be showing as soon as
		// setup() has driven the activity to resumed.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("设备异常", shadowOf(dialog).getTitle());
		// Finishing is asserted only after idle(), so it may come from work the click posts rather
		// than from the click call itself.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(welcome.get().isFinishing());
	}
}
