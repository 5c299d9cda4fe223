// Stand-in for the YouTube Android Player API's YouTubePlayer interface and its listeners.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/**
	 * Google's player also has MINIMAL and CHROMELESS styles; only DEFAULT is here.
	 */
	enum PlayerStyle { DEFAULT }

	/**
	 * One reason only; the real ErrorReason has many more.
	 */
	enum ErrorReason { UNEXPECTED_SERVICE_DISCONNECTION }

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int endPositionMillis);
	}

	interface PlaylistEventListener {
		void onPrevious();

		void onNext();

		void onPlaylistEnded();
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	void setPlayerStyle(PlayerStyle style);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlaylistEventListener(PlaylistEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void cueVideo(String videoId);
}
