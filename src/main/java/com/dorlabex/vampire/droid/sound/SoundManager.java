/*
 * Connects the WebView's JavaScript to native sound. startToLoadSounds parses a list of sounds,
 * downloads or verifies each one, and reports progress and completion back through javascript:
 * URLs; updateBGM and updateSE play loaded sounds by type and name. Sounds live in soundMap keyed
 * by download URL, so each lookup rebuilds that key from type and name. At most one BGM is tracked
 * as current, and switching fades the old one out before the new one starts. clear, which also
 * runs on pause, releases every sound and replaces the SoundPool.
 */
package com.dorlabex.vampire.droid.sound;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorlabex.vampire.droid.MainActivity;
import com.dorlabex.vampire.droid.SettingActivity;
import com.dorlabex.vampire.droid.misc.MiscUtil;
import com.dorlabex.vampire.droid.misc.MyApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SoundManager {
	static final String TAG = SoundManager.class.getSimpleName();

	private final Map<String, Sound> soundMap =
			new ConcurrentSkipListMap<String, Sound>();

	SoundPool soundPool;

	Sound currentBGM = null; // 再生中のBGM

	MainActivity mainActivity;

	public SoundManager(MainActivity mainActivity) {
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		this.mainActivity = mainActivity;
	}

	public void clear() {
		stopCurrentBGM(null);
		for (Sound sound : soundMap.values()) {
			sound.release();
		}
		soundMap.clear();
		soundPool.release();
		// The released pool is replaced so that later loads and plays have a usable one with 10
		// streams.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}

	public void onResume() {
	}

	public void onPause() {
		clear();
	}

	private Sound createSound(String type, String filename, String sum) {
		Sound retval;
		if (BGM.TYPE_STRING.equals(type)) {
			retval = new BGM(filename, sum);
		} else if (SE.TYPE_STRING.equals(type)) {
			retval = new SE(filename, sum);
		} else {
			retval = null;
		}
		return retval;
	}

	private void addSoundsToMap(String soundList) {
		// Expects comma-separated "type:name:sum" entries; e.g. "se:hit.ogg:<sum>,oops" adds one
		// SE and skips "oops", because entries without exactly three parts or with an unknown type
		// are dropped.
		for (String item : soundList.split(",")) {
			String[] params = item.split(":");
			if (params.length != 3) {
				continue;
			}
			Sound sound = createSound(params[0], params[1], params[2]);
			if (sound != null) {
				soundMap.put(sound.getDownloadURL(), sound);
				Log.v(TAG, "sound added: " + sound);
			}
		}
	}

	@JavascriptInterface
	public void stopBGM() {
		Log.v(TAG, "stopBGM");
		stopCurrentBGM(null);
	}

	private boolean startDownload() {
		boolean retval = false;
		for (String key : this.soundMap.keySet()) {
			// The non-short-circuit |= still calls startDownload on every sound after one of them
			// returns true.
			retval |= soundMap.get(key).startDownload(
					soundPool, new SoundDownloadTask.OnFinishedListener() {

						@Override
						public void onProgressUpdate(int progress) {
							MiscUtil.loadURLOnUIThread(mainActivity,
									"javascript:onSoundDownloadProgressUpdated("
											+ calcTotalDownloadProgress() + ")");
						}

						@Override
						public void onFinished(Sound result) {
							if (isAllDownloadCompleted()) {
								Log.v(TAG, "all downloads completed.");
								MiscUtil.loadURLOnUIThread(mainActivity,
										"javascript:onSoundDownloadCompleted()");
							}
						}

					});
		}
		Log.v(TAG, "startToLoadSounds returns " + retval);
		return retval;
	}

	@JavascriptInterface
	public boolean startToLoadSounds(String soundList) {
		boolean isStarted = false;
		if (!isSoundEnabled()) {
			// 音が無効の場合は何もしない
		} else {
			Log.v(TAG, "startToLoadSounds: " + soundList);
			// Previous sounds are released first, so each call replaces the whole set.
			clear();
			addSoundsToMap(soundList);
			isStarted = startDownload();
		}
		return isStarted;
	}

	final boolean isAllDownloadCompleted() {
		for (String key : this.soundMap.keySet()) {
			if (soundMap.get(key).isDownloading()) {
				return false;
			}
		}
		return true;
	}

	final int calcTotalDownloadProgress() {
		int totalProgress;
		// Integer average of the per-sound percentages, e.g. 100, 50 and 0 give 50; an empty map
		// counts as 100.
		if (soundMap.size() == 0) {
			totalProgress = 100;
		} else {
			int total = 0;
			for (String key : this.soundMap.keySet()) {
				total += soundMap.get(key).getDownloadProgress();
			}
			totalProgress = total / soundMap.size();
		}
		return totalProgress;
	}

	private void stopCurrentBGM(Runnable onStoppedListener) {
		if (currentBGM != null) {
			Sound sound = currentBGM;
			currentBGM = null;
			sound.stop(onStoppedListener);
		}
	}

	private Sound findSoundFromMap(String type, String filename) {
		// A throwaway Sound with no sum only supplies the map key; an unknown type gives null.
		Sound sound = createSound(type, filename, null);
		return sound == null ? null : soundMap.get(sound.getDownloadURL());
	}

	@JavascriptInterface
	public void updateBGM(final String filename) {
		Log.v(TAG, "updateBGM: " + filename);

		final Sound sound = findSoundFromMap(BGM.TYPE_STRING, filename);
		if (sound != null) {
			Runnable onStopListener = new Runnable() {
				@Override
				public void run() {
					if (sound.play(soundPool)) {
						// currentBGM is set only if play succeeded, and when a track is being
						// replaced this runs only after the old one's fade-out ends.
						currentBGM = sound;
					}
				}
			};
			if (currentBGM == null) {
				onStopListener.run();
			} else {
				stopCurrentBGM(onStopListener);
			}
		}
	}

	@JavascriptInterface
	public void updateSE(final String filename) {
		Log.v(TAG, "updateSE: " + filename);
		final Sound sound = findSoundFromMap(SE.TYPE_STRING, filename);
		if (sound != null) {
			sound.play(soundPool);
		}
	}

	private boolean isSoundEnabled() {
		return SettingActivity.isSoundEnabled(MyApplication.getInstance());
	}

}
