/*
 * Downloads one Sound's file on a background thread into the app's files area under
 * Sound.getFilename, which is where Sound.getFullFilename looks, and then verifies it against the
 * checksum. Progress percentages and the final result are passed on the UI thread to the listener
 * given to executeTask. The result is the Sound when the file is verified, or null otherwise.
 */
package com.dorlabex.vampire.droid.sound;

import android.content.Context;
import android.os.AsyncTask;

import com.dorlabex.vampire.droid.misc.Log;
import com.dorlabex.vampire.droid.misc.MyApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SoundDownloadTask extends AsyncTask<Sound, Integer, Sound> {
	private static final String TAG = SoundDownloadTask.class.getSimpleName();

	public interface OnFinishedListener {
		void onProgressUpdate(int progress);

		void onFinished(Sound sound);
	}

	private OnFinishedListener listener;

	public SoundDownloadTask() {
	}

	public void executeTask(Sound sound, OnFinishedListener listener) {
		this.listener = listener;
		execute(sound);
	}

	@Override
	protected Sound doInBackground(Sound... params) {
		Sound sound = params[0];
		try {
			doInBackgroundInternal(new URL(sound.getDownloadURL()),
					sound.getFilename());
		} catch (IOException e) {
			Log.v(TAG, "", e);
		}

		// Runs even after an IOException, so a partly written or corrupt file fails the check, is
		// deleted, and the task reports null.
		if (!sound.isCheckSumValid()) {
			// 整合性が確認できなかった場合はファイルを削除
			Log.v(TAG, "checksum invalid. delete: " + sound);
			sound.getFileInStorage().delete();
			sound = null;
		}

		return sound;
	}

	private void doInBackgroundInternal(URL downloadURL, String filename)
			throws IOException {
		URLConnection connection = downloadURL.openConnection();
		connection.connect();
		// The length comes from this first connection, while the bytes are read from a separate
		// stream opened on the same URL.
		int lengthOfFile = connection.getContentLength();

		InputStream inputStream = new BufferedInputStream(
				downloadURL.openStream());

		MyApplication.getInstance().deleteFile(filename);
		OutputStream outputStream = null;
		try {
			outputStream = MyApplication
					.getInstance()
					.openFileOutput(filename, Context.MODE_WORLD_READABLE);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			Log.v(TAG, "downloading: " + downloadURL);
			while ((count = inputStream.read(data)) != -1) {
				total += count;
				// Percentage of the announced length, e.g. 512 of 2048 bytes gives 25.
				int progress = (int) ((float) total / lengthOfFile * 100);
				publishProgress(progress);
				outputStream.write(data, 0, count);
			}

			outputStream.flush();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			inputStream.close();
		}
	}

	protected void onPostExecute(Sound result) {
		super.onPostExecute(result);
		Log.v(TAG, "onPostExecute");
		if (listener != null) {
			listener.onFinished(result);
			// Cleared after the call so the listener is notified at most once.
			listener = null;
		}
	}

	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (listener != null) {
			listener.onProgressUpdate(values[0]);
		}
	}

}
