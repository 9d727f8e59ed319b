/*
 * Plays a looping background track from the downloaded file with MediaPlayer and fades it out over
 * about one second on stop. prepare builds the player, play restarts it at full volume, and stop
 * schedules 100 ms fade ticks on a Handler. play increments playCount, so any ticks still pending
 * from an older fade see a mismatch and quit. release frees only an idle player; a player that is
 * fading is freed by the last fade tick once isReleased is set.
 */
package com.dorlabex.vampire.droid.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import com.dorlabex.vampire.droid.misc.Log;
import com.dorlabex.vampire.droid.misc.MyApplication;

import java.io.IOException;

public class BGM extends Sound {
	static final String TAG = BGM.class.getSimpleName();
	public static final String TYPE_STRING = "bgm";

	MediaPlayer player;
	int playCount = 0; // play() で進め、古いフェードアウトを止める

	public BGM(String filename, String sum) {
		super(filename, sum);
	}

	@Override
	public void prepare(SoundPool unused) {
		MediaPlayer playerTmp = new MediaPlayer();
		try {
			playerTmp.setLooping(true);
			playerTmp.setDataSource(getFullFilename());
			playerTmp.prepare();
			// The field is set only after prepare succeeds, so after any exception below it keeps
			// its old value and the finally block frees the unused temporary player.
			player = playerTmp;
			Log.v(TAG, "prepared: " + getDownloadURL());
		} catch (IllegalArgumentException e) {
			Log.v(TAG, "", e);
		} catch (SecurityException e) {
			Log.v(TAG, "", e);
		} catch (IllegalStateException e) {
			Log.v(TAG, "", e);
		} catch (IOException e) {
			Log.v(TAG, "", e);
		} finally {
			if (player != playerTmp) {
				playerTmp.release();
			}
		}
	}

	@Override
	public void release() {
		super.release();
		// フェードアウト中のプレイヤーはフェードアウトの終わりに解放
		if (player != null && !player.isPlaying()) {
			player.release();
			player = null;
		}
	}

	@Override
	public boolean play(SoundPool unused) {
		if (player != null) {
			playCount++;
			player.setVolume(1f, 1f);
			player.seekTo(0);
			player.start();
			Log.v(TAG, "started: " + getDownloadURL());
			return true;
		} else {
			return false;
		}
	}

	public void stop(Runnable onStoppedListener) {
		if (player != null) {
			fadeOut(1000, onStoppedListener);
		}
	}

	protected String getType() {
		return TYPE_STRING;
	}

	private void fadeOut(final int duration,
			final Runnable onStoppedListener) {
		Log.v(TAG, "fadeOut start: " + duration);
		final float deviceVolume = BGM.getDeviceVolume();
		final Handler handler = new Handler();
		// Captured so that a later play(), which increments playCount, makes every pending tick of
		// this fade return without touching the player.
		final int count = playCount;
		handler.postDelayed(new Runnable() {
			private float time = duration;
			private float volume = 0.0f;

			@Override
			public void run() {
				if (count != playCount) {
					return;
				}
				if (!player.isPlaying()) {
					player.start();
				}

				time -= 100;
				// With a duration of 1000, each tick removes a tenth: time 900 gives 0.9 of the
				// device volume, and time 0 gives silence, so that tick pauses instead of
				// rescheduling.
				volume = deviceVolume * time / duration;
				player.setVolume(volume, volume);

				if (time > 0) {
					handler.postDelayed(this, 100);
				} else {
					player.pause();
					if (isReleased) {
						player.release();
						player = null;
					}
					if (onStoppedListener != null) {
						onStoppedListener.run();
					}
					Log.v(TAG, "fadeOut end: " + duration);
				}
			}
		}, 100);
	}

	private static float getDeviceVolume() {
		AudioManager audio = (AudioManager) MyApplication.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);
		float currentVolumeIndex = audio
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolumeIndex = audio
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Fraction of the music stream's maximum, e.g. index 7 of 15 gives about 0.47, which
		// becomes the fade's starting level.
		return currentVolumeIndex / maxVolumeIndex;
	}


}
