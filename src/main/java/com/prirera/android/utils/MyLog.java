package com.prirera.android.utils;

import android.util.Log;

/**
 * Fachada de log de la aplicacion sobre android.util.Log.
 */
public class MyLog {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void printStackTrace(Throwable tr) {
		Log.e("HushHush", Log.getStackTraceString(tr));
	}
}
