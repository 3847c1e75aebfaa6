// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): the base activity
// that hosts a YouTubePlayerView; a plain Activity here.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
