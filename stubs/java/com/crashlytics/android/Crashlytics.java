// Stand-in for the Crashlytics SDK (not served here): log writes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void log(String msg) {
		Log.i("Crashlytics", msg);
	}
}
