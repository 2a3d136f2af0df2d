/*
 * Builds each activity that is started from its intent, and restarts the two-second window every
 * time, so the loop ends only after two quiet seconds. collectTexts then walks the last screen's
 * decor view depth-first.
 */
package com.valviria.mxpro.fotomagicoman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a device would (run on request only: mvn test -Dtest=AppLauncher):
 * resolves the launcher activity from the manifest, follows the screens it opens until one stays,
 * and prints that screen's class and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity screen = null;
		long settled = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < settled) {
			if (intent != null) {
				Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(screenClass, intent).setup().get();
				settled = System.currentTimeMillis() + 2000;
			}
			// The sleep gives real background threads time to run; idleFor moves the main looper's
			// clock 10 ms so delayed messages fall due.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Null when nothing new was started, which leaves the loop waiting out the deadline.
			intent = shadowOf(screen).getNextStartedActivity();
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(screen.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
		System.out.print(texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// isShown is false if this view or any ancestor is hidden, so the whole subtree is
		// skipped.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out, and each text prints on its own line indented by two spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
