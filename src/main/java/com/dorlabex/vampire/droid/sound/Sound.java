/*
 * Base for downloadable sounds: each has a name and an expected MD5 sum, is stored under the app's
 * files directory, and is fetched from a base URL plus its type and name. startDownload prepares
 * the sound at once if the stored file already matches the sum. Otherwise it runs a
 * SoundDownloadTask and prepares the sound when that task reports a verified file, unless release
 * was called in the meantime. isDownloading and downloadProgress feed the overall progress that
 * SoundManager reports.
 */
package com.dorlabex.vampire.droid.sound;

import android.content.Context;
import android.media.SoundPool;

import com.dorlabex.vampire.droid.misc.Log;
import com.dorlabex.vampire.droid.misc.MiscUtil;
import com.dorlabex.vampire.droid.misc.MyApplication;

import java.io.File;

public abstract class Sound {
	private static final String TAG = Sound.class.getSimpleName();

	private String name;
	private String sum;
	/**
	 * Starts true, so a sound whose download was never started still counts as incomplete.
	 */
	boolean isDownloading = true;
	int downloadProgress = 100;
	boolean isReleased = false;

	public Sound(String name, String sum) {
		this.name = name;
		this.sum = sum;
	}

	public boolean startDownload(final SoundPool soundPool,
			final SoundDownloadTask.OnFinishedListener listener) {
		boolean retval;
		if (isCheckSumValid()) {
			prepare(soundPool);
			isDownloading = false;
			// Returns true only when a download task was started; a valid stored file needs none.
			retval = false;
			Log.v(TAG, "checksum valid, already downloaded: " + this);
		} else {
			isDownloading = true;
			downloadProgress = 0;
			SoundDownloadTask task = new SoundDownloadTask();
			Log.v(TAG, "starting download: " + this);
			task.executeTask(this, new SoundDownloadTask.OnFinishedListener() {

				@Override
				public void onProgressUpdate(int progress) {
					downloadProgress = progress;
					listener.onProgressUpdate(progress);
				}

				@Override
				public void onFinished(Sound sound) {
					isDownloading = false;
					if (sound != null && !isReleased) {
						prepare(soundPool);
					}
					listener.onFinished(sound);
				}

			});
			retval = true;
		}
		return retval;
	}

	public void release() {
		isReleased = true;
	}

	public abstract void stop(Runnable onStoppedListener);

	public abstract boolean play(SoundPool soundPool);

	public abstract void prepare(SoundPool soundPool);

	protected abstract String getType();

	public String getDownloadURL() {
		return System.getProperty("sound.url",
				"https://assets.example/project/cmnsnds/") + getType() + name;
	}

	public String getFullFilename() {
		return getSoundDirectoryNameInStorage() + "/" + getFilename();
	}

	public String getFilename() {
		// Slashes become double underscores so nested names map to one flat file, e.g. "a/b.ogg"
		// as a BGM gives "bgma__b.ogg".
		return getType() + name.replaceAll("/", "__");
	}

	private static String getSoundDirectoryNameInStorage() {
		return getApplicationContext().getFilesDir().getAbsolutePath();
	}

	public static void deleteAllSoundFiles() {
		String[] list = getApplicationContext().fileList();
		for (String name : list) {
			getApplicationContext().deleteFile(name);
			Log.v(TAG, "deleted: " + name);
		}
	}

	protected static Context getApplicationContext() {
		return MyApplication.getInstance();
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public File getFileInStorage() {
		return new File(getFullFilename());
	}

	public boolean isCheckSumValid() {
		boolean retval = false;

		if (!MiscUtil.isBlank(sum)) {
			File soundFile = getFileInStorage();
			if (soundFile.exists()) {
				// MD5.calcSum yields uppercase hex or null, so the expected sum must be uppercase
				// hex to match; a missing or unreadable file, or a sum MiscUtil.isBlank rejects,
				// is never valid.
				if (sum.equals(MD5.calcSum(soundFile.getAbsolutePath()))) {
					retval = true;
				}
			}
		}
		return retval;
	}

	@Override
	public String toString() {
		return "Sound [name=" + name + ", sum=" + sum + ", getClass()="
				+ getClass() + "]";
	}

}
