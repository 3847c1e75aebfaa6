// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): a player that plays
// nothing but records the video it was asked to load and shows its id on its view.
package com.google.android.youtube.player;

public class YouTubePlayer {

    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    private final YouTubePlayerView view;

    YouTubePlayer(YouTubePlayerView view) {
        this.view = view;
    }

    // There is no screen mode to switch here.
    public void setFullscreen(boolean fullscreen) {
    }

    public void setShowFullscreenButton(boolean show) {
    }

    public void loadVideo(String videoId) {
        view.setText("YouTube video " + videoId);
    }
}
