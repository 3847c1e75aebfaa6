/*
 * Plays a YouTube video in a YouTubePlayerView from the "pathVideo" extra, using the developer key
 * from application data. The initialization result comes back through the OnInitializedListener
 * callbacks. On success the player goes fullscreen and loads the id taken from the path. On a
 * user-recoverable failure an error dialog is shown, and returning from it with request code
 * RQS_ErrorDialog retries initialization.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;

import java.net.MalformedURLException;
import java.net.URL;

public class VideoViewActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener{

    private YouTubePlayerView yt;
    private YouTubePlayer ytPlayer;
    private String pathVideo;

    public ApplicationData_V2 getApplicationData() {
        return ((Quavovel) getApplicationContext()).getApplicationData();
    }
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.com_raltalix_video);
        pathVideo = getIntent().getStringExtra("pathVideo");
        
        /* FIX YOUTUBE LINKS NOT IN HTTP FORMAT */
		if (!pathVideo.toLowerCase().startsWith("http") && !pathVideo.toLowerCase().contains("youtube.com")) {
			pathVideo = "http://www.youtube.com/embed/" + pathVideo;
		}
        
        yt = (YouTubePlayerView) findViewById(R.id.ytVideo);
        ytPlayer = null;
        yt.initialize(getApplicationData().YT_DEVELOPER_KEY, this);
        
        // SETTA IL FONT
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
    YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RQS_ErrorDialog).show();
        } else {
            String errorMessage =
            String.format(getString(R.string.error_player), result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        ytPlayer = null;
    }

	public void onInitializationSuccess(YouTubePlayer.Provider provider,
	YouTubePlayer player, boolean wasRestored) {
	    // Kept so the player stays reachable after the callback; it is reset to null when
	    // initialization fails.
	    ytPlayer = player;
	    try {
	        ytPlayer.setFullscreen(true);
	        
	        ytPlayer.setShowFullscreenButton(false);
	        String id = extractYoutubeId(pathVideo);
	        ytPlayer.loadVideo(id);
	    } catch (MalformedURLException e) { 
	        e.printStackTrace();
	    }
	}

	private static final int RQS_ErrorDialog = 1;
	
	@Override
	protected void onActivityResult(int requestCode, 
	int resultCode, Intent data) {
	if (requestCode == RQS_ErrorDialog) {
	    yt.initialize(getApplicationData().YT_DEVELOPER_KEY, this);
	    }
	}

	protected String extractYoutubeId(String url) throws MalformedURLException {
	    String id = null;
	    if (url.toLowerCase().contains("youtu.be") || url.toLowerCase().contains("/embed/"))
	    	id = url.substring(url.lastIndexOf('/') + 1).split("[?#&]")[0];
	    else {
		    URL youtubeUrl = new URL(url);
		    String query = youtubeUrl.getQuery();
		    String[] pairs = query == null ? new String[0] : query.split("&");
		    for (String pair : pairs) {
		        String[] keyValue = pair.split("=");
		        if (keyValue[0].equals("v"))
		            id = keyValue[1];
		    }
	    }
	    return id;
	}


}
