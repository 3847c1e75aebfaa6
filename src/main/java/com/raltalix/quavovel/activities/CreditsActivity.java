/*
 * Shows an HTML credits page in a WebView. onCreate picks the group tagged "credits" and loads the
 * "HTML" value of its first object, and every link is handed to an external ACTION_VIEW intent
 * instead of loading inside the view. The lifecycle overrides pause, resume and tear down the
 * WebView together with the activity.
 */
package com.raltalix.quavovel.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.TipoOggetto;

import java.util.List;
import java.util.Map;

public class CreditsActivity extends DeaActivity {

	private WebView wv;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.com_raltalix_credits);
		
		wv= (WebView)findViewById(R.id.vwHtml);
		
		TipoOggetto crediti = null;
		
		List<TipoOggetto> tipiOggetto = getQuavovelContext().getApplicationData().getGruppi();
		// The loop keeps going after a match, so the last group tagged "credits" wins; with none,
		// the WebView stays empty.
		for (TipoOggetto to : tipiOggetto) {
			if ("credits".equalsIgnoreCase(to.getTag())) 
				crediti = to;
		}
		
		if(crediti!=null) {
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setDisplayZoomControls(false);
			wv.getSettings().setUseWideViewPort(true);
					
			wv.getSettings().setSupportZoom(false);
			wv.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
					// Each clicked URL leaves the WebView; returning true stops the view from
					// loading it itself.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.putExtra("no_main", true);
					startActivity(intent);
					return true;
				}
			});

			wv.setWebChromeClient(new WebChromeClient());
	
			Map<String, Object> oggetto = crediti.getOggetti().get(0);
			// Concatenating with "" turns a missing value into the text "null" instead of
			// throwing.
			String html=oggetto.get("HTML")+"";
			wv.loadDataWithBaseURL("", ""+html, "text/html", "utf-8", "");

		}
		
		
	}

	
	 @Override
	    public void onResume() {
	        // WebView.onResume and onPause exist only from API level 11, hence the guard;
	        // resumeTimers and pauseTimers act on all WebViews in the process.
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	            wv.onResume();
	        }
	        wv.resumeTimers();
	        super.onResume();
	    }

	    /**
	     * Pauses the webview together with the activity.
	     */
	    @Override
	    public void onPause() {
	        wv.pauseTimers();
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	            wv.onPause();
	        }
	        super.onPause();
	    }

	    /**
	     * Detaches the webview from its parent and destroys it.
	     */
	    @Override
	    public void onDestroy() {
	        // Each detach step swallows its own failure, so destroy is still reached.
	        try {
	            ViewGroup parent = (ViewGroup) wv.getParent();
	            if (parent != null) {
	                parent.removeView(wv);
	            }
	        } catch (Exception ex) {
	        }

	        try {
	            wv.removeAllViews();
	        } catch (Exception ex) {
	        }

	        wv.destroy();
	        super.onDestroy();
	    }

	
}
