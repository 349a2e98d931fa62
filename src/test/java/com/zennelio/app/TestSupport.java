package com.zennelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.API;
import com.zennelio.app.network.NetworkWorker;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** Shared steps for the tests: waiting on the app's own background work and reading dialogs. */
public class TestSupport {

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checked exceptions from the condition, such as a missing SMS file, end the wait at once,
		// and so does an AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Runs what background work has posted to the main thread, so its results reach the
			// screens before the check.
			shadowOf(Looper.getMainLooper()).idle();
			// Only runtime exceptions, such as a fragment or view that is still null, count as not
			// met yet.
			try {
				if (condition.call()) return;
			} catch (RuntimeException e) {
				// not there yet
			}
			// The pause lets the app's background threads move on between idles.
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

	/** The fragment in the activity's main container. */
	public static Fragment current(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	/** The view of the fragment in the activity's main container. */
	public static View screen(FragmentActivity activity) {
		return current(activity).getView();
	}

	/** Selects the spinner's entry whose text is the given one. */
	public static void select(View root, int id, String text) {
		Spinner spinner = (Spinner) root.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(text)) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** A mobile number no vendor has yet. */
	public static String newMobile() {
		// nextInt(89999999) gives 0 to 89999998, so the suffix always has 8 digits: 0710000000 up
		// to 0799999998.
		return "07" + (10000000 + new Random().nextInt(89999999));
	}

	/** The code (last word) of the latest SMS the backend stand-in sent to this number. */
	public static String lastSmsCode(String mobile) throws Exception {
		// Lines are matched by number plus tab and read from the end, so the newest SMS wins;
		// "...code is 123456" gives "123456".
		List<String> lines = Files.readAllLines(Paths.get("target/sms-outbox.txt"));
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).startsWith(mobile + "\t")) {
				String[] words = lines.get(i).split(" ");
				return words[words.length - 1];
			}
		}
		return null;
	}

	/** Registers and verifies a vendor through the backend, as the register and verify screens do; gives its user JSON. */
	public static JSONObject newVendor(String passcode) throws Exception {
		String mobile = newMobile();
		// The date of birth 1990-5-17 is what the forgot-password test must enter to match.
		JSONObject user = new JSONObject(NetworkWorker.GET(API.URL_AUTH, "vendors/add", "Mr", "Test", "Vendor", "1990-5-17", "1",
				mobile, "test@example.com", "1", mobile, "0", "8001015009087"));
		NetworkWorker.GET(API.URL_AUTH, "vendors/verify", user.getString("id"), lastSmsCode(mobile), passcode);
		return login(mobile, passcode);
	}

	public static JSONObject login(String mobile, String passcode) throws Exception {
		return new JSONObject(call("authenticate", mobile, passcode));
	}

	/** What the backend answers to a method, as the app's own client sends it. */
	public static String call(String method, String... params) {
		return NetworkWorker.GET(API.URL_AUTH, method, params);
	}

	/** Stores the vendor as the signed-in user, as login does, and opens the account screen. */
	public static MyAccountActivity openAccount(JSONObject user) {
		AppSettings.setUser(RuntimeEnvironment.getApplication(), user.toString());
		return Robolectric.buildActivity(MyAccountActivity.class).setup().get();
	}

	/** Clicks a row of the account screen's menu list. */
	public static void openMenuRow(MyAccountActivity activity, int position) {
		ListView menu = (ListView) activity.findViewById(R.id.listMenu);
		menu.performItemClick(null, position, 0);
	}

	public static void clickDialogButton(int which) {
		// Throws NullPointerException when no dialog has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}
}
