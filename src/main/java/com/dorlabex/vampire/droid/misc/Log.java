/*
 * Forwards verbose messages, with or without a throwable, to android.util.Log.
 */
package com.dorlabex.vampire.droid.misc;

public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, msg, tr);
	}

}
