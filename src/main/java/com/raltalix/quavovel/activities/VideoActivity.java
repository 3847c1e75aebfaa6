/*
 * Plays a video in a VideoView, taking the address from the "urlVideo" extra or, when that is
 * absent, from "pathVideo". A progress dialog is shown as playback is started and dismissed once
 * the player reports it is prepared. Both steps reach MyHandler as messages, told apart only by
 * which bundle key they carry. The action bar container is visible only in portrait, at creation
 * and on every configuration change. Completion is only logged.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;

public class VideoActivity extends DeaActivity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {

	private String pathVideo;
	private VideoView videoView;
	/**
	 * Only the presence of these keys in a message bundle matters; the stored value is always an
	 * empty string.
	 */
	private static final String START_LOADING_VIDEO = "start";
	private static final String STOP_LOADING_VIDEO = "stop";
	private ProgressDialog progressBar;
	private MyHandler handler;
	private boolean showMediaControls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_videop);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        	findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
        else
        	findViewById(R.id.actionbar_container).setVisibility(View.GONE);
		
		videoView = (VideoView) findViewById(R.id.vvVideo);

		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);

		// playVideo replaces this dialog with a new one before showing it, so the STOP message
		// dismisses that later instance.
		progressBar = new ProgressDialog(this);
		progressBar.setMessage("Loading...");

		pathVideo = getIntent().getStringExtra("urlVideo");
		showMediaControls = getIntent().getBooleanExtra("SHOW_MEDIA_CONTROLLER", true);
		showMediaControls = false;
		
		handler = new MyHandler();

		// vedo se si sta riproducendo un video da file oppure scaricato da asset
		if (pathVideo != null) {
			playVideo();
			return;
		} else {
			pathVideo = getIntent().getStringExtra("pathVideo");
			
			// The thread only posts a START message; the handler was created on the main thread in
			// onCreate, so playVideo is reached from there.
			new Thread(new Runnable() {
				public void run() {
					Message msg = handler.obtainMessage();

					Bundle b = new Bundle();
					b.putString(START_LOADING_VIDEO, "");
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}).start();
		}
		
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        	findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
        else
        	findViewById(R.id.actionbar_container).setVisibility(View.GONE);
    }

	/**
	 * Created in onCreate, so its messages are handled on the main thread; a message with neither
	 * key is ignored.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			if (b.containsKey(START_LOADING_VIDEO)) {
				playVideo();
			} else if (b.containsKey(STOP_LOADING_VIDEO)) {
				progressBar.dismiss();
			}
		}
	}

	private void playVideo() {
		// Runs on the UI thread because it creates a dialog and drives the VideoView. The dialog
		// is stored in progressBar so that onPrepared's STOP message can dismiss it.
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar = new ProgressDialog(VideoActivity.this);
				progressBar.setMessage("Loading...");
				progressBar.show();

				String url = pathVideo.toString();

				videoView.setVideoURI(Uri.parse(url));
				if (showMediaControls)
					videoView.setMediaController(new MediaController(VideoActivity.this));
				else 
					videoView.setMediaController(null);
				videoView.requestFocus();
				videoView.start();
			}
		});
	}

	public void onCompletion(MediaPlayer arg0) {
		Log.i("ON COMPLETION", "" + arg0.getCurrentPosition());
	}

	/**
	 * Triggered by the VideoView once the media is ready; it sends STOP so the handler dismisses
	 * the loading dialog.
	 */
	public void onPrepared(MediaPlayer arg0) {
		Log.i("ON PREPARED", "" + arg0.getCurrentPosition());

		runOnUiThread(new Runnable() {
			public void run() {
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString(STOP_LOADING_VIDEO, "");
				msg.setData(b);
				handler.sendMessage(msg);
			}
		});
	}

}
