/*
 * Short sound effect loaded into the shared SoundPool; prepare keeps the pool's sound ID, play
 * fires it once at full volume, and stop does nothing.
 */
package com.dorlabex.vampire.droid.sound;

import android.media.SoundPool;

import com.dorlabex.vampire.droid.misc.Log;

public class SE extends Sound {
	public static final String TYPE_STRING = "se";

	private static final String TAG = SE.class.getSimpleName();

	private int soundID;

	public SE(String filename, String sum) {
		super(filename, sum);
	}

	@Override
	public boolean play(SoundPool soundPool) {
		// SoundPool returns stream ID 0 on failure, so true means playback started.
		return soundPool.play(this.soundID, 1f, 1f, 0, 0, 1f) != 0;
	}

	@Override
	public void stop(Runnable unused) {
	}

	@Override
	public void prepare(SoundPool soundPool) {
		this.soundID = soundPool.load(getFullFilename(), 1);
		Log.v(TAG, "prepared: " + this.soundID);
	}

	@Override
	protected String getType() {
		return TYPE_STRING;
	}

}
