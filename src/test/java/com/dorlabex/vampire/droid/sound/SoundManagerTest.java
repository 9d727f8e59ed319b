/*
 * Tests SoundManager against a local HTTP server that returns the bytes registered in served.
 * AsyncTask work waits on a paused executor, and the main looper is advanced by hand. This lets
 * each download, progress report, fade and release be checked step by step. item builds list
 * entries, load runs a download to the end, and file and wasPlayed inspect the files directory and
 * the SoundPool shadow.
 */
package com.dorlabex.vampire.droid.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dorlabex.vampire.droid.MainActivity;
import com.dorlabex.vampire.droid.misc.MyApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
	private final Map<String, byte[]> served = new HashMap<>();
	private final PausedExecutorService executor = new PausedExecutorService();
	/**
	 * Counts every request the server gets, so a test can show a second load fetched nothing.
	 */
	private int requests;
	private HttpServer server;
	private ActivityController<MainActivity> controller;
	private ShadowWebView webView;
	private SoundManager soundManager;
	private String list;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			byte[] body = served.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Publishes the server's root URL, with the port the system picked, under the system
		// property sound.url.
		System.setProperty("sound.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Background tasks now queue on executor and run only when a test calls runAll.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Every media source reports a 5000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(5000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		webView = shadowOf(controller.get().getWebView());
		soundManager = (SoundManager) webView.getJavascriptInterface("SoundManager");
		list = item("bgm:/title.mp3", "title") + "," + item("bgm:/battle.mp3", "battle") + ","
				+ item("se:/hit.ogg", "hit");
	}

	@After
	public void tearDown() {
		server.stop(0);
		executor.shutdown();
	}

	/**
	 * Serves content at the entry's path with the colon removed. It returns type:/name:HASH, where
	 * HASH is the MD5 of content as 32 zero-padded uppercase hex digits. For example,
	 * "se:/hit.ogg" serves "hit" at /se/hit.ogg.
	 */
	private String item(String typeAndName, String content) throws Exception {
		served.put("/" + typeAndName.replace(":", ""), content.getBytes());
		return typeAndName + ":" + String.format("%032X", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(content.getBytes())));
	}

	/**
	 * Runs the queued downloads, then idles the main looper so every callback they posted has run
	 * before returning.
	 */
	private boolean load(String soundList) {
		boolean retval = soundManager.startToLoadSounds(soundList);
		executor.runAll();
		shadowOf(getMainLooper()).idle();
		return retval;
	}

	private static File file(String filename) {
		return new File(MyApplication.getInstance().getFilesDir(), filename);
	}

	private MediaPlayer playTitle() {
		load(list);
		soundManager.updateBGM("/title.mp3");
		return ((BGM) soundManager.currentBGM).player;
	}

	private boolean wasPlayed(String filename) {
		return shadowOf(soundManager.soundPool).wasPathPlayed(file(filename).getAbsolutePath());
	}

	@Test
	public void startToLoadSoundsDownloadsAndReports() throws Exception {
		assertTrue(soundManager.startToLoadSounds(list));
		executor.runAll();
		// One main-looper task after the downloads gives the first progress report, 33 for the
		// first of three items.
		shadowOf(getMainLooper()).runOneTask();
		assertEquals("javascript:onSoundDownloadProgressUpdated(33)", webView.getLastLoadedUrl());
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:onSoundDownloadCompleted()", webView.getLastLoadedUrl());
		// The saved file for bgm:/title.mp3 is bgm__title.mp3, holding exactly the served bytes.
		assertArrayEquals("title".getBytes(), Files.readAllBytes(file("bgm__title.mp3").toPath()));
	}

	@Test
	public void startToLoadSoundsSkipsBadItemsAndKeepsValidFiles() throws Exception {
		// The entry carries the MD5 of "listed", but the next line replaces the body with
		// "served", so the checksum cannot match.
		String bad = item("se:/bad.ogg", "listed");
		served.put("/se/bad.ogg", "served".getBytes());
		// The list also has one entry without a hash and one of type jingle; the load still
		// returns true, and the mismatched file is not kept.
		assertTrue(load(list + "," + bad + ",se:/two.ogg,jingle:/x.ogg:0"));
		assertFalse(file("se__bad.ogg").exists());
		soundManager.updateSE("/bad.ogg");
		assertFalse(wasPlayed("se__bad.ogg"));
		int before = requests;
		// Loading the same list again returns false and sends no request, while hit.ogg from the
		// first load still plays.
		assertFalse(load(list));
		assertEquals(before, requests);
		soundManager.updateSE("/hit.ogg");
		assertTrue(wasPlayed("se__hit.ogg"));
	}

	@Test
	public void updateBGMLoopsAndFadesToNext() {
		MediaPlayer title = playTitle();
		assertTrue(title.isPlaying() && title.isLooping());
		soundManager.updateBGM("/battle.mp3");
		// At 900 ms the title still plays while currentBGM is already null; by 1000 ms it has
		// stopped and battle is the current, playing BGM.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
		assertTrue(title.isPlaying());
		assertNull(soundManager.currentBGM);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(title.isPlaying());
		assertEquals("bgm__battle.mp3", soundManager.currentBGM.getFilename());
		assertTrue(((BGM) soundManager.currentBGM).player.isPlaying());
	}

	@Test
	public void updateSEPlaysIt() {
		load(list);
		soundManager.updateSE("/hit.ogg");
		assertTrue(wasPlayed("se__hit.ogg"));
	}

	@Test
	public void stopBGMFadesOut() {
		MediaPlayer title = playTitle();
		soundManager.stopBGM();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(title.isPlaying());
	}

	@Test
	public void pauseFadesOutAndReleasesSounds() {
		MediaPlayer title = playTitle();
		SoundPool soundPool = soundManager.soundPool;
		// Pausing fades the BGM and releases its player to END. It also swaps in a new SoundPool,
		// on which the SE is not played.
		controller.pause();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(title.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(title).getState());
		assertNotSame(soundPool, soundManager.soundPool);
		soundManager.updateSE("/hit.ogg");
		assertFalse(wasPlayed("se__hit.ogg"));
	}

	@Test
	public void deleteAllSoundFilesEmptiesFilesDir() {
		load(list);
		assertTrue(file("se__hit.ogg").exists());
		// Afterwards the app's files directory has no entries at all.
		Sound.deleteAllSoundFiles();
		assertEquals(0, MyApplication.getInstance().fileList().length);
	}

}
