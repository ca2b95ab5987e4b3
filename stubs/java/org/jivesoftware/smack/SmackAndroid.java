// Stand-in for smack-android's SmackAndroid (not served for Smack 4.0.x). On Android it sets up
// Smack's DNS resolver and a connectivity receiver; the JVM that hosts this app needs neither.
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
