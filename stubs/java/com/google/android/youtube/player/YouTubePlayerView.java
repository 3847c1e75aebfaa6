// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): no player service
// here. initialize() answers the listener at once: with a YouTubePlayer bound to this view when a
// developer key is given, else with DEVELOPER_KEY_INVALID. The view shows the video the player loads.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The listener is called before initialize returns; the YouTube API answers it later.
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            listener.onInitializationSuccess(this, new YouTubePlayer(this), false);
        }
    }
}
