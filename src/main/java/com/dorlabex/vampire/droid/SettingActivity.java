/*
 * Shows the preference screen from R.xml.setting and reads the sound switch stored under
 * KEY_SOUND_ENABLED.
 */
package com.dorlabex.vampire.droid;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingActivity extends PreferenceActivity {
	static final String KEY_SOUND_ENABLED = "sound_enabled";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}

	public static boolean isSoundEnabled(Context context) {
		// Defaults to true, so sound is on until the box is unchecked.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_SOUND_ENABLED, true);
	}

}
