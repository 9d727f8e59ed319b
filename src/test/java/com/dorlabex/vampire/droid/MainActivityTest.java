/*
 * Robolectric tests for MainActivity's startup and its settings menu. They check the WebView setup
 * and that the menu opens the settings screen. They also check that, with sound switched off,
 * SoundManager refuses to load.
 */
package com.dorlabex.vampire.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.webkit.WebView;

import com.dorlabex.vampire.droid.sound.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() runs create, start and resume, so each launched activity has already passed onResume
	 * to its SoundManager.
	 */
	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsGamePageWithSoundManager() {
		WebView webView = launch().getWebView();
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getJavascriptInterface("SoundManager") instanceof SoundManager);
		assertEquals(MainActivity.GAME_URL, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void optionsMenuOpensSettings() {
		MainActivity activity = launch();
		// A RoboMenu lets the test call both menu callbacks directly; item 0 is the only item
		// onCreateOptionsMenu adds.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void soundOffLoadsNothing() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Fresh preferences hold no value, so the default of true applies.
		assertTrue(SettingActivity.isSoundEnabled(setting));
		((CheckBoxPreference) setting.findPreference(SettingActivity.KEY_SOUND_ENABLED)).setChecked(false);
		assertFalse(SettingActivity.isSoundEnabled(setting));
		// The newly launched activity reads the same default preferences, so its SoundManager sees
		// sound off and the load call returns false.
		SoundManager soundManager = (SoundManager) shadowOf(launch().getWebView())
				.getJavascriptInterface("SoundManager");
		assertFalse(soundManager.startToLoadSounds("se:/hit.ogg:0"));
	}

}
