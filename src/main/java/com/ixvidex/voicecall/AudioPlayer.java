package com.ixvidex.voicecall;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Sounds of the call screens: the phone's ringtone for an incoming call, and the ringback tone
 * while an outgoing call waits to be answered.
 */
public class AudioPlayer {
	private static final String TAG = "AudioPlayer";
	private static final int TONE_VOLUME = 80;

	private final Context mContext;
	private MediaPlayer mPlayer;
	private ToneGenerator mProgressTone;

	public AudioPlayer(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Loops the default ringtone on the ring stream; silent and vibrate modes play nothing.
	 */
	public void playRingtone() {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			return;
		stopRingtone();
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		if (uri == null)
			return;
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		try {
			mPlayer.setDataSource(mContext, uri);
			mPlayer.setLooping(true);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "could not play the ringtone", e);
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void stopRingtone() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void playProgressTone() {
		stopProgressTone();
		try {
			mProgressTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
			mProgressTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		} catch (RuntimeException e) {
			// the tone generator can be refused while the audio system is busy
			Log.e(TAG, "could not play the progress tone", e);
			mProgressTone = null;
		}
	}

	public void stopProgressTone() {
		if (mProgressTone != null) {
			mProgressTone.stopTone();
			mProgressTone.release();
			mProgressTone = null;
		}
	}
}
