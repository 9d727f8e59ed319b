/*
 * Shows the game page in a WebView that fills the activity, with JavaScript on and a SoundManager
 * exposed to page scripts as "SoundManager". Resume and pause are passed on to that SoundManager.
 * The options menu has one entry that opens SettingActivity.
 */
package com.dorlabex.vampire.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dorlabex.vampire.droid.sound.SoundManager;

public class MainActivity extends Activity {
	static final String GAME_URL = "https://assets.example/project/";

	private WebView webView;

	private SoundManager soundManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		soundManager = new SoundManager(this);
		webView.addJavascriptInterface(soundManager, "SoundManager");
		webView.loadUrl(GAME_URL);
		setContentView(webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		soundManager.onResume();
	}

	@Override
	protected void onPause() {
		soundManager.onPause();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.setting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item opens settings, since onCreateOptionsMenu adds only one.
		startActivity(new Intent(this, SettingActivity.class));
		return true;
	}

	public WebView getWebView() {
		return webView;
	}

}
