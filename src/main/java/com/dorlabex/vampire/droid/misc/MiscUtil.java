/*
 * isBlank is true for null or whitespace-only strings; loadURLOnUIThread lets any thread load a
 * URL into MainActivity's WebView by posting the call to the UI thread.
 */
package com.dorlabex.vampire.droid.misc;

import com.dorlabex.vampire.droid.MainActivity;

public class MiscUtil {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static void loadURLOnUIThread(final MainActivity mainActivity,
			final String url) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.getWebView().loadUrl(url);
			}
		});
	}

}
