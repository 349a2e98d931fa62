// Stand-in for aSmack's SmackAndroid: on Android it set up Smack for the platform; the real
// Smack 4.0 used here needs no such set-up, so init only hands back the instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid instance;

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
