// Stand-in for the YouTube Android Player API's YouTubePlayerView: initializes at once and cues a video by showing its id.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Ignores the developer key and never reports failure; the Player ignores style, playback and
 * playlist listeners, and cueVideo calls onLoading and onLoaded synchronously, never
 * onVideoStarted or onError.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final TextView label;

	public YouTubePlayerView(Context context) {
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		// The listener hears back after initialize returns, as with a player service.
		post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
			}
		});
	}

	private class Player implements YouTubePlayer {
		private PlayerStateChangeListener stateListener;

		@Override
		public void setPlayerStyle(PlayerStyle style) {
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
		}

		@Override
		public void setPlaylistEventListener(PlaylistEventListener listener) {
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			stateListener = listener;
		}

		@Override
		public void cueVideo(String videoId) {
			if (stateListener != null) {
				stateListener.onLoading();
			}
			label.setText(videoId);
			if (stateListener != null) {
				stateListener.onLoaded(videoId);
			}
		}
	}
}
