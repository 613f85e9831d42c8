package com.pelroto.neu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the program: the stub API server on loopback (AppTestBase points Constants.WOOLAILA_BASE_URL at it),
 * then the manifest's launcher activity, LoginActivity, and the WelcomeActivity check it starts; prints what
 * the login screen shows. Run by the README's start command.
 */
public class LaunchApp extends AppTestBase {

	@Test
	public void launch() throws Exception {
		System.out.println("stub API server at " + api.url());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		Intent next = shadowOf(login).getNextStartedActivity();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		waitFor(welcome::isFinishing);
		StringBuilder screen = new StringBuilder();
		texts(login.getWindow().getDecorView(), screen);
		System.out.println(login.getClass().getSimpleName() + " shows:" + screen);
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			out.append(" [").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append(']');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
