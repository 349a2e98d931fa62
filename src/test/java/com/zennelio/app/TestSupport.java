package com.zennelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Shared steps for the tests: waiting on the app's own background work and reading dialogs. */
public class TestSupport {

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) return;
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	/** The message of the latest alert dialog on screen, or null. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) return null;
		CharSequence message = shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}
}
