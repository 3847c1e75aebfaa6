/*
 * Shows one object from the application data, chosen by the IdOggetto intent extra, and turns each
 * of its attributes into a view according to the attribute's type. onCreate rebuilds the Oggetto
 * from its map, shows a progress dialog and runs build on a worker thread. build creates the views
 * there and attaches them to the llOggetti container through posted runnables, so the screen
 * follows the order in which they are posted. Related objects render through getViewOggetto,
 * booking attributes and appointments from findAppuntamenti render as date-grouped cards, and a
 * coordinate attribute renders as a lite-mode map fragment finished by setUpMapIfNeeded and
 * setUpMap. Rich text goes into a WebView whose pause, resume and destroy are forwarded from the
 * activity lifecycle, and the share-button menu toggles a bookmark of type "Oggetto" for the shown
 * id.
 */
package com.raltalix.quavovel.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.Space;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltalix.quavovel.QuavovelDateUtils;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.collections.GroupedCollection;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Oggetto;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.synchro.PositionPreserveMap;
import com.raltalix.quavovel.ui.components.RatingView;
import com.raltalix.quavovel.ui.components.StatsManager;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on DeaActivity for getApplicationData, getHandler, getQuavovelContext and the
 * share-button hook. Fields such as latLon, mMapFragment, bookingList and wvWeb are written while
 * build runs and read later by lifecycle callbacks and posted runnables.
 */
public class OggettoActivity extends DeaActivity {

	/**
	 * Holds the view built for the current attribute in build's loop. It is reset to null at the
	 * start of each iteration and appended to the container afterwards only if it is still
	 * non-null.
	 */
	private View v = null;
	PopupMenu popupMenu;
	/**
	 * Refers to the most recently created WebView. Each MULTILINE or TEMPLATE attribute creates a
	 * new one and overwrites this field, so onPause, onResume and onDestroy act on that last
	 * instance only.
	 */
	private WebView wvWeb;

	/**
	 * Filled in onCreate from the application data map. build and many click listeners read its
	 * attributes, so it must be set before the worker thread starts.
	 */
	Oggetto oggetto;
	/**
	 * Full user record, passed to Utility.replaceUserVars when a text or HTML value contains
	 * [[...]] placeholders or is flagged as a template.
	 */
	EvtUser evtUser;
	
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;
	/**
	 * Shared by build and setUpMapIfNeeded. A map fragment already registered under this tag, for
	 * example after the activity is recreated, is reused instead of being added again.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";
	/**
	 * Holds the "lat,lon" text of the MAPPA attribute. setUpMap splits it on commas and uses parts
	 * 0 and 1, so "45.46,9.19" becomes latitude 45.46 and longitude 9.19.
	 */
	private String latLon;
	
	/**
	 * Created on the first BOOKING attribute and keyed by each session's formatted start date.
	 * build renders it after the attribute loop, so booking cards always follow the attribute
	 * views.
	 */
	private GroupedCollection bookingList;
	ViewGroup customFields;


	/**
	 * Runs on the worker thread started in onCreate. It walks oggetto.attributi() in their sorted
	 * order and posts one addView per produced view, so the screen keeps attribute order. Booking
	 * cards, map set-up, appointments and the rating view are posted after the loop and land at
	 * the end. Views are created on this thread but are always attached inside runnables posted to
	 * the handler or run through runOnUiThread.
	 */
	private void build(final LinearLayout ll) {
		// For object type 3282, the Foto attribute is shown first as a right-aligned image, and
		// the loop below skips every attribute whose name contains "foto". The other 3282 checks
		// in this method drop the themed cell backgrounds for the same type.
		if(3282==Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())){
			ImageView iv = new ImageView(this);
			iv.setAdjustViewBounds(true);
			String immagini = oggetto.attrValueByName("Foto").toString();
			Drawable drawable;
			Point size = Utility.getDisplaySize(this);
			double width = size.x;
			try {
				LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imgParams.gravity = Gravity.RIGHT;
				iv.setLayoutParams(imgParams);
				drawable = Utility.createDrawable(getQuavovelContext(), immagini, 2);
				iv.getLayoutParams().width = (int) (width / 3);
				// Width is a third of the display and height keeps the drawable's aspect ratio.
				// With a 1080 px display and a 400x300 drawable, the image becomes 360 px wide and
				// 360*300/400 = 270 px high.
				iv.getLayoutParams().height = (int) ((width / 3) * drawable.getMinimumHeight() / drawable.getMinimumWidth());
				iv.setScaleType(ScaleType.FIT_XY);
				iv.setImageDrawable(drawable);
			} catch (Throwable t) {
				t.printStackTrace();
				System.gc();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ll.addView(iv);
				}
			});
		}

		//titolo
		boolean titleFound = false;
		// Holds every attribute flagged titolo, placed side by side in one horizontal row. Later
		// title attributes append their TextView into this same row, and the titleFound flag makes
		// sure the row itself is added to the container only once.
		final LinearLayout llTitle = new LinearLayout(this);
		// Converts 5 dp to pixels, so a density of 2.0 gives 10 px. The same margin is reused by
		// most views in this method.
		int marginPixell = (int) Math.round(5 * Utility.getDensity(this));
		LayoutParams linearParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearParams.setMargins(marginPixell, 0, marginPixell, 0);
		llTitle.setLayoutParams(linearParams);
		llTitle.setOrientation(LinearLayout.HORIZONTAL);
		llTitle.setGravity(Gravity.LEFT);

		for (final Oggetto.Attributo attributo : oggetto.attributi()) {
			// Skips any name containing "@@" or the case-sensitive substring "Id", which also
			// covers IdTipoOggetto. The one exception is IdOggettoRelazionato, which is kept so
			// the related objects can be rendered.
			if(!attributo.name.equalsIgnoreCase("IdOggettoRelazionato")
					&& (attributo.name.contains("@@") || attributo.name.contains("Id") || attributo.name.contains("IdTipoOggetto")))
				continue;

			if(attributo.invisible) continue;

			if(3282==Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())
					&& attributo.name.toLowerCase().contains("foto") ) 
				continue;// the photo is already shown above

			v=null;
			// The value must be a List<Long> of object ids. Ids that findOggetto cannot resolve
			// are dropped, and each remaining one becomes a row from getViewOggetto stacked in a
			// vertical layout.
			if(attributo.name.equalsIgnoreCase("IdOggettoRelazionato")){
				List<Long> ids = (List<Long>) attributo.value;

				List<Map<String, Object>> oggetti = new ArrayList<Map<String,Object>>();
				for (Long id : ids) {
					Map<String, Object> o = getApplicationData().findOggetto(id);
					if(o!=null) oggetti.add(o);
				}

				LinearLayout mll = new LinearLayout(this);
				LayoutParams mlllp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mlllp.setMargins(marginPixell, 0, marginPixell, 0);
				mll.setLayoutParams(mlllp);
				mll.setOrientation(LinearLayout.VERTICAL);


				// Falls back to 0 if the stored type is not a Long and the cast throws. This value
				// is only passed to the row click handler.
				Long idTipoOggetto = 0L;
				try{
					idTipoOggetto = (Long) oggetto.attrValueByName("IdTipoOggetto");
				}
				catch(Exception e){

				}

				for (Map<String, Object> map : oggetti) {
					// Copied into a final local so the anonymous click listener can capture it. It
					// is the type of the object on screen, not of the related row.
					final long idTipoOggettoS = idTipoOggetto;
					final View viewOggetto = getViewOggetto(map);

					// Looks for an "ID" key in any letter case. Its value becomes the row tag and
					// enables the click, so a related map without such a key gives a row that
					// cannot be clicked.
					for (String key : map.keySet()) {
						if(key.equalsIgnoreCase("ID")){
							viewOggetto.setTag(map.get(key));
							viewOggetto.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The tag must be a Long, since it comes straight from the
									// related object's ID value. Utility.listViewOggettiItemClick
									// decides what opens for it.
									long clickedId = (Long) v.getTag();
									Utility.listViewOggettiItemClick(OggettoActivity.this, clickedId, idTipoOggettoS);
								}
							});
							break;
						}
					} 
					mll.addView(viewOggetto);
				}
				v = mll;
			}
			else if(attributo.type.equals("IMMAGINE")){
				// Uses one of three sizing modes. fullWidth spans the display width with a
				// proportional height. A non-empty allineamento gives an aligned image capped at
				// 120 dp. Otherwise the image takes a third of the width, as with the 3282 photo.
				final ImageView iv = new ImageView(this);
				iv.setAdjustViewBounds(true);
				final String immagini = attributo.value.toString();
				Drawable uUD = null;
				Point size = Utility.getDisplaySize(this);
				double width = size.x;
				try {
					if(attributo.fullWidth){
						LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						imgParams.setMargins(0, marginPixell, 0, marginPixell);
						iv.setLayoutParams(imgParams);
						uUD = Utility.createDrawable(getQuavovelContext(), immagini);
						iv.getLayoutParams().width = (int) width ;
						// Full-width example: on a 1080 px display, an 800x600 drawable is sized
						// 1080 by 1080*600/800 = 810 px and stretched with FIT_XY.
						iv.getLayoutParams().height = (int) (width * uUD.getMinimumHeight() / uUD.getMinimumWidth());
						iv.setScaleType(ScaleType.FIT_XY);
					}
					else{
						// "C", "L" and "R" choose center, start or end fitting and add a side
						// margin on the matching edge. Any other non-empty code keeps the default
						// scale type but still gets the 120 dp cap.
						if(!attributo.allineamento.isEmpty()){
							LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							imgParams.bottomMargin = marginPixell;

							if("C".equalsIgnoreCase(attributo.allineamento)){
								iv.setScaleType(ScaleType.FIT_CENTER);

							}
							else if("L".equalsIgnoreCase(attributo.allineamento)){
								iv.setScaleType(ScaleType.FIT_START);
								imgParams.leftMargin=marginPixell;
							}
							else if("R".equalsIgnoreCase(attributo.allineamento)){
								iv.setScaleType(ScaleType.FIT_END);
								imgParams.rightMargin=marginPixell;
							}
							iv.setLayoutParams(imgParams);

							// Caps the height at 120 dp, which is 360 px at a density of 3.0.
							// setAdjustViewBounds(true) above lets the width follow the capped
							// height.
							iv.setMaxHeight( Math.round(120*Utility.getDensity(this)));
							uUD = Utility.createDrawable(getQuavovelContext(), immagini, 2);
						}
						else{
							LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							imgParams.setMargins(marginPixell, marginPixell, marginPixell, marginPixell);
							iv.setLayoutParams(imgParams);
							uUD = Utility.createDrawable(getQuavovelContext(), immagini, 2);
							iv.getLayoutParams().width = (int) (width / 3);
							iv.getLayoutParams().height = (int) ((width / 3) * uUD.getMinimumHeight() / uUD.getMinimumWidth());
							iv.setScaleType(ScaleType.FIT_XY);
						}
					}
					iv.setImageDrawable(uUD);
				} catch (Throwable t) {
					t.printStackTrace();
					System.gc();
				}

				//zoom
				if(attributo.zoom){

					final FrameLayout llZoom = new FrameLayout(this);
					LayoutParams ll2Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					ll2Params.gravity = Gravity.CENTER;
					llZoom.setLayoutParams(ll2Params);

					getHandler().post(new Runnable() {
						@Override
						public void run() {
							llZoom.addView(iv);
						}
					});


					// The image now sits in a FrameLayout, so its LinearLayout params are replaced
					// by FrameLayout params. Non-full-width images get 40 dp side margins.
					if(attributo.fullWidth){
						FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						imgParams.setMargins(marginPixell,marginPixell, marginPixell, marginPixell);
						iv.setLayoutParams(imgParams);
					}
					else{
						FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						imgParams.leftMargin = (int) (40* Utility.getDensity(this));
						imgParams.rightMargin = (int) (40* Utility.getDensity(this));
						imgParams.bottomMargin = marginPixell;
						imgParams.topMargin = marginPixell;
						iv.setLayoutParams(imgParams);
						// Keeps FIT_XY from the default third-width mode. Any other scale type is
						// switched to centered fitting inside the margins.
						if(iv.getScaleType()!=ScaleType.FIT_XY){
							iv.setScaleType(ScaleType.FIT_CENTER);
						}
					}




					if(attributo.fullWidth){
						// Inside the frame, full-width images are re-sized 10 px narrower than the
						// display. The height is scaled with the same aspect ratio, using a double
						// division so that rounding happens only once at the cast.
						iv.getLayoutParams().width = (int) (size.x-10) ;
						iv.getLayoutParams().height = (int) ((double) (size.x-10) * uUD.getMinimumHeight() / uUD.getMinimumWidth());
						iv.setScaleType(ScaleType.FIT_XY);
					}

					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View clicked) {
							Intent intent = new Intent(OggettoActivity.this, ImageViewActivity.class);
							intent.putExtra("image", immagini);
							intent.putExtra("SHOW_BACKGROUND_APP", true);
							startActivity(intent);
						}
					});

					final ImageView ivzoom = new ImageView(this);
					ivzoom.setImageResource(R.drawable.zoom);
					// Uses ImageView's 0 to 255 alpha scale, so 178 leaves the badge about 70
					// percent opaque.
					ivzoom.setAlpha(178);
					FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					imgParams.gravity=Gravity.TOP|Gravity.LEFT;
					ivzoom.setLayoutParams(imgParams);
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							llZoom.addView(ivzoom);
						}
					});

					v = llZoom;
				}
				else v = iv;
			}
			else if (attributo.type.equals("MAPPA")) {
				// A null value produces nothing for this attribute. The map itself is only a
				// fragment at this point, and v stays null. Markers and sizing are applied once
				// build's final runnable or onResume calls setUpMapIfNeeded.
				if(attributo.value==null) continue;
				latLon = attributo.value.toString();

				mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);

				if(mMapFragment==null){
					// Lite mode renders a static map image. The fragment is added straight into
					// llOggetti through a fragment transaction rather than through the posted
					// addView used for other attributes.
					mMapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().liteMode(true).mapToolbarEnabled(false)
							.zoomGesturesEnabled(true).zoomControlsEnabled(true).maxZoomPreference(100));
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(R.id.llOggetti, mMapFragment, MAP_FRAGMENT_TAG);
					fragmentTransaction.commit();
				}
			} 
			else if(attributo.type.equals("MULTILINE") || attributo.type.equals("TEMPLATE") ){
				// Gets the theme's text background unless the object type is 3282. The WebView
				// itself is created later, inside a runnable posted to the handler.
				final LinearLayout llwv = new LinearLayout(this);
				if(3282!=Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())){
					GradientDrawable back = (GradientDrawable) ThemeSettings.getTextBackgroundDrawable(getQuavovelContext());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						llwv.setBackground( back );
					} else {
						llwv.setBackground( back );
					}
				}
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						// Each MULTILINE or TEMPLATE attribute creates a fresh WebView and stores
						// it in wvWeb. resumeTimers and onResume are called at once because timers
						// may have been paused by an earlier onPause.
						wvWeb = new WebView(OggettoActivity.this);
						wvWeb.resumeTimers();
						if (Build.VERSION.SDK_INT >= 11) {
							wvWeb.onResume();
						}
						wvWeb.clearCache(true);
						wvWeb.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) 
							{
								// Decides by URL prefix, compared in lower case. Handled schemes
								// start an intent and return true so the WebView does not navigate
								// itself. Anything unrecognised goes to handleQuavovelDeepLink,
								// and false lets the WebView load the URL.
								if( url.toLowerCase().startsWith("skype:") )
								{
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(url));
										startActivity(intent);
									} catch (Throwable tt) {	}	
									
									return true;
								}
								else if( url.toLowerCase().startsWith("sms:") )
								{
									
									// Strips the prefix, so "sms:12345" passes "12345" to
									// Utility.composeMessage with an empty body.
									String numero = url.replace("sms:", "");
									
									Utility.composeMessage(OggettoActivity.this, "", numero);
	
									return true;
								}
								else if( url.toLowerCase().startsWith("tel:") )
								{
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse(url));
									startActivity(intent);
									return true;
								}
								else if( url.toLowerCase().startsWith("mailto:") )
								{
									try {
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("*/*");
										// Sends the address as EXTRA_EMAIL with ACTION_SEND. The
										// intent is started only if some activity resolves it, and
										// any failure is swallowed.
										intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
										if (intent.resolveActivity(getPackageManager()) != null) {
											startActivity(intent);
										}
									} catch (Throwable tt) { }
									return true;
								}
								else if(url.toLowerCase().contains(".pdf")){
	
									TipoOggetto tipo = getApplicationData().findTipoOggetto((Long)oggetto.attrValueByName("IdTipoOggetto"));
									Intent intent = new Intent(getBaseContext(),PdfViewerActivity.class);
									intent.putExtra("pdf", url);
									if(tipo!=null){
										intent.putExtra("titolo", tipo.getLabelTipoOggetto());
									}
									else intent.putExtra("titolo", "");
									intent.putExtra("id", (Long)oggetto.attrValueByName("Id"));
	
	
									startActivity(intent);
									return true;
								}
								else if( url.toLowerCase().startsWith("http")  ) {
									try {
										Uri webpage = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
	
										if (intent.resolveActivity(getPackageManager()) != null) {
											startActivity(intent);
										}
									}
									catch(Throwable tt) {  }
	
									return true;
								}
								else{
									boolean res = Utility.handleQuavovelDeepLink(OggettoActivity.this, tracker, stat, url);
									if(res) return true;
								}
								return false;
							}
						});
						// Prints page console output to logcat at error level with its source and
						// line. Returning true marks the message as handled.
						wvWeb.setWebChromeClient(new WebChromeClient(){
							@Override
							public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
								Log.e("WEB-CONSOLE", consoleMessage.message() + "\n\ton " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
								return true;
							}
						});
						// A null value returns before anything is loaded or added. wvWeb still
						// points at this WebView, but llwv stays empty.
						if(attributo.value==null) return;
						String value = attributo.value.toString();
						if(attributo.isTemplate || (value.contains("[[") && value.contains("]]")) ) {
							value = Utility.replaceUserVars(getApplicationContext(), evtUser, value);
						}

						// Wraps the value in a full HTML page whose body text colour comes from
						// the theme. The @font-face src is relative, so it resolves against the
						// asset base URL given to loadDataWithBaseURL.
						String html = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html>"
								+ "\t<head>       <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
								+ "\t\t<style>       @font-face {           font-family: 'MyHelvetica';               src: url('Helvetica.ttf');           }"
								+ "\t\t\tbody {               font-family: 'MyHelvetica';"
								+ "\t\t\t\tcolor:"+ ThemeSettings.textColorHexDefault(getQuavovelContext()) +";"
								+ "\t\t\t}"
								+ "\t\t</style>"
								+ "\t</head>"
								+ "\t<body>" 
								
								+ value
								
								+ "\t</body></html>";

						
						wvWeb.setDrawingCacheEnabled(false);
						wvWeb.getSettings().setDomStorageEnabled(true);
						wvWeb.getSettings().setJavaScriptEnabled(true);
						wvWeb.getSettings().setAllowFileAccess(true);
						wvWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
						wvWeb.getSettings().setDefaultTextEncodingName("utf-8");
						wvWeb.setVisibility(View.VISIBLE); 
						wvWeb.setBackgroundColor(Color.TRANSPARENT);
						wvWeb.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
						llwv.addView(wvWeb);
						Utility.setViewGroupTextColor(llwv, ThemeSettings.textColorDefault(getQuavovelContext()));
					}

				});
				if(attributo.name==null) continue; 
				v = llwv;
			}
			else if(attributo.type.equals("VIDEO")){
				// Shows a right-aligned row with a label and a video icon. Tapping it opens
				// VideoViewActivity with pathVideo set to the attribute value, which must be a
				// String.
				LinearLayout ll2 = new LinearLayout(this);
				LayoutParams ll2Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				ll2Params.setMargins(marginPixell, marginPixell, marginPixell, marginPixell);
				ll2Params.gravity = Gravity.RIGHT;
				ll2.setGravity(Gravity.RIGHT);
				ll2.setLayoutParams(ll2Params);
				if(3282!=Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())){
					Drawable background = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());
					// API levels below 23 use the older setBackgroundDrawable, and newer ones use
					// setBackground.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						ll2.setBackgroundDrawable( background );
					} else {
						ll2.setBackground( background );
					}
				}
				final TextView view = new TextView(this);
				view.setText(R.string.view_video);
				view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				view.setHeight((int) (Utility.getDensity(this) * 35));
				view.setCompoundDrawablePadding(1);
				view.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.video_icon), null);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(),VideoViewActivity.class);
						intent.putExtra("pathVideo", (String)attributo.value);

						startActivity(intent);
					}
				});

				ll2.addView(view);
				Utility.setViewGroupTextColor(ll2, ThemeSettings.Cell.textColor(getQuavovelContext()));
				v = ll2;
			}
			else if(attributo.type.equals("BOOKING")){
				// The value is parsed as a session id. Only sessions that are bookings and have a
				// start date are grouped, under their formatted start date. A parse failure, a
				// missing session or any other exception is logged, and v stays null, so nothing
				// is added at this point.
				if(bookingList==null) bookingList = new GroupedCollection();
				try {
					long idSessione = Long.parseLong(attributo.value.toString());
					SessioneCheckin sc = getApplicationData().findSessioneCheckin(idSessione);
					if(sc.isBooking()){

						if(sc.getSessione_ValidoDal()!=null ) {
							String exposeDate = QuavovelDateUtils.formatDate(this, sc.getSessione_ValidoDal(), true);

							GroupedCollection.Item item = bookingList.findItem(exposeDate);
							if(item==null) item = bookingList.addItem(exposeDate);

							Map<String, Object> bookingSession = new  HashMap<String, Object>();
							bookingSession.put("idSessione", attributo.value);
							bookingSession.put("descrizione", sc.getNome());

							if(sc.getSessione_ValidoDal()!=null ) bookingSession.put("start_date", sc.getSessione_ValidoDal());
							else bookingSession.put("start_date", null);

							// An end date is kept only if it falls after the start. Otherwise it
							// is stored as null and the row shows just the start time.
							if(sc.getSessione_ValidoAl()!=null &&sc.getSessione_ValidoAl().after(sc.getSessione_ValidoDal()))  
								bookingSession.put("end_date", sc.getSessione_ValidoAl());
							else bookingSession.put("end_date", null);

							item.addItem(bookingSession);

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				TextView tv = new TextView(this);

				// Text rows default to MATCH_PARENT and titles to WRAP_CONTENT. "C" forces
				// WRAP_CONTENT and also centers the whole shared title row. "L", "R" and "J" force
				// MATCH_PARENT, and DOCUMENTO later overrides all of these with a right-aligned
				// full-width row.
				int width = LayoutParams.MATCH_PARENT;
				if(attributo.titolo) width = LayoutParams.WRAP_CONTENT;
				if("C".equalsIgnoreCase( attributo.allineamento)  ){
					llTitle.setGravity(Gravity.CENTER);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					width = LayoutParams.WRAP_CONTENT;
				}
				else if("L".equalsIgnoreCase( attributo.allineamento) ){
					tv.setGravity(Gravity.LEFT);
					width = LayoutParams.MATCH_PARENT;
				}
				else if("R".equalsIgnoreCase( attributo.allineamento) ){
					tv.setGravity(Gravity.RIGHT);
					width = LayoutParams.MATCH_PARENT;
				}
				else if("J".equalsIgnoreCase( attributo.allineamento) ){
					// justified text falls back to left alignment
					tv.setGravity(Gravity.LEFT);
					width = LayoutParams.MATCH_PARENT;
				}

				if("DOCUMENTO".equalsIgnoreCase( attributo.type)  ){
					tv.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
					width = LayoutParams.MATCH_PARENT;
				}
				LayoutParams tvParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
				tvParams.setMargins(marginPixell, marginPixell, marginPixell, marginPixell);
				tv.setLayoutParams(tvParams);

				String contentText = null;
				// Null values are skipped here, after the TextView has been configured. Because of
				// the continue, the 100 ms pause below is also skipped for this attribute.
				if(attributo.value==null) continue; 
				contentText=attributo.value.toString();
				if(attributo.isTemplate || (contentText.contains("[[") && contentText.contains("]]")) ) {
					contentText = Utility.replaceUserVars(getApplicationContext(), evtUser, contentText);
				}

				// A non-empty label later prefixes the text as "label: value", with the label part
				// shown in bold.
				boolean isLabel = !attributo.label.isEmpty();

				// DATA values must be Date objects. They are formatted with the device's short
				// date pattern, which replaces any template substitution done just above.
				if("DATA".equalsIgnoreCase( attributo.type))  contentText = DateFormat.getDateFormat(this).format((Date)attributo.value);
				else if("DOCUMENTO".equalsIgnoreCase(  attributo.type))  {
					if(!isLabel) attributo.label = getString(R.string.view_document);
					tv.setText(attributo.label);
					Drawable right = getResources().getDrawable(R.drawable.documento);

					tv.setHeight((int) (Utility.getDensity(this) * 35));
					tv.setCompoundDrawablePadding(1);
					tv.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
					final String pdf = contentText;
					contentText = null;
					isLabel = false;

					tv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							TipoOggetto tipo = getApplicationData().findTipoOggetto((Long)oggetto.attrValueByName("IdTipoOggetto"));
							Intent intent = new Intent(getBaseContext(),PdfViewerActivity.class);
							intent.putExtra("pdf", pdf);
							if(tipo!=null){
								intent.putExtra("titolo", tipo.getLabelTipoOggetto());
							}
							else intent.putExtra("titolo", "");
							// The Id attribute may be stored as a String or as a Long, so it is
							// parsed or cast before being passed as a long extra.
							if(oggetto.attrValueByName("Id") instanceof String){
								intent.putExtra("id", Long.parseLong(oggetto.attrValueByName("Id").toString()));
							}
							else{
								intent.putExtra("id", (Long)oggetto.attrValueByName("Id"));
							}
							startActivity(intent);
						}
					});
				}


				if(contentText!=null){
					if(attributo.titolo) {
						tv.setTextAppearance(this, R.style.FontTextTitolo);
						tv.setTag(attributo.name+"@@titolo");
					}
					else tv.setTextAppearance(this, R.style.FontText);

					getHandler().post(new Runnable() {
						@Override
						public void run() {
							if(Linkify.addLinks(tv, Linkify.ALL))
							{
								tv.setAutoLinkMask(0x01);
							}
						}
					});

					tv.setText(contentText);

					// Names containing "web" or "link", and URL-typed attributes, open the value
					// in HtmlActivity. For every ID_EVENTO other than 355, the visible text is
					// blanked to a single space and the width is wrapped.
					if( (attributo.name.toLowerCase().contains("web")) 
							|| (attributo.name.toLowerCase().contains("link"))
							|| ("URL".equalsIgnoreCase(  attributo.type)))
					{
						if(getApplicationData().ID_EVENTO()!=355L)
						{
							tv.setText(" ");
							tv.getLayoutParams().width = LayoutParams.WRAP_CONTENT ;
						}
						tv.setClickable(true);
						final String finalContentText = contentText;

						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View clicked) {
								Intent intent = new Intent(OggettoActivity.this,HtmlActivity.class);
								intent.putExtra("url", finalContentText);
								// Toolbar position and back-button visibility for the HTML screen
								// are derived from the object's own keys by Utility.
								intent.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(oggetto));
								intent.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(oggetto));
								startActivity(intent);
							}
						});
					}
				}
				if(isLabel){
					SpannableString str = new SpannableString(attributo.label+": "+tv.getText());
					// Bolds the label and its ": " separator. For label "Email" the span covers
					// the first 5+2 = 7 characters.
					str.setSpan(new StyleSpan(Typeface.BOLD), 0, attributo.label.length()+2 , 0);
					tv.setText(str);
				}

				// Titles are forced to 20 sp and appended to the shared llTitle inside a posted
				// runnable. v points at llTitle so the loop's add-once check below can recognise
				// it.
				if(attributo.titolo) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					tvParams.width = LayoutParams.WRAP_CONTENT;
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							llTitle.addView(tv);
							Utility.setViewGroupTextColor(llTitle, ThemeSettings.textColorDefault(getQuavovelContext()));
						}
					});
					v = llTitle;

				}
				else{
					final LinearLayout lltv = new LinearLayout(this);
					LayoutParams lltvParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lltvParams.gravity = Gravity.CENTER_HORIZONTAL;
					lltv.setLayoutParams(lltvParams);
					lltvParams.setMargins(marginPixell, marginPixell, marginPixell, marginPixell);
					if(3282!=Long.parseLong(oggetto.attrValueByName("IdTipoOggetto").toString())){
						Drawable background = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							lltv.setBackgroundDrawable( background );
						} else {
							lltv.setBackground( background );
						}
					}

					// Only "C" centers the text. Every other code, including an empty one,
					// left-aligns it, and the result is combined with vertical centering.
					int gravity = Gravity.LEFT;

					if("C".equalsIgnoreCase( attributo.allineamento)  ){
						gravity = Gravity.CENTER;
					}

					else if("L".equalsIgnoreCase( attributo.allineamento) ){
						gravity = Gravity.LEFT;
					}
					else if("R".equalsIgnoreCase( attributo.allineamento) ){
						gravity = Gravity.RIGHT;
					}
					else if("J".equalsIgnoreCase( attributo.allineamento) ){
						// justified text falls back to left alignment
						gravity = Gravity.LEFT;
					}
					else{
						gravity = Gravity.LEFT;
					}
					((LayoutParams)tv.getLayoutParams()).gravity = gravity | Gravity.CENTER_VERTICAL;
					((LayoutParams)tv.getLayoutParams()).width = LayoutParams.MATCH_PARENT;
					// The 355 exclusion applies only to names containing "web". Names containing
					// "link" and URL-typed attributes always get the website icon row, with the
					// label or a default caption as text.
					if((getApplicationData().ID_EVENTO()!=355L && (attributo.name.toLowerCase().contains("web")))
							|| (attributo.name.toLowerCase().contains("link")) || ("URL".equalsIgnoreCase(  attributo.type))
							){

						ImageView iv = new ImageView(this);
						iv.setImageResource(R.drawable.sitoweb);
						int dim = (int) (Utility.getDensity(this) * 35);
						LayoutParams lp = new LayoutParams(dim, dim);
						lp.setMargins(marginPixell, marginPixell, marginPixell, marginPixell);
						iv.setLayoutParams(lp);

						tv.getLayoutParams().width = LayoutParams.WRAP_CONTENT ;

						if(!attributo.label.isEmpty()){
							tv.setText(attributo.label);
						}
						else tv.setText(getString(R.string.show_web_site));
						lltv.setGravity(Gravity.RIGHT);
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								// Orientation and children are set inside the posted runnable, so
								// the 35 dp icon appears to the right of the text.
								lltv.setOrientation(LinearLayout.HORIZONTAL);
								lltv.addView(tv);
								lltv.addView(iv);
								Utility.setViewGroupTextColor(lltv, ThemeSettings.Cell.textColor(getQuavovelContext()));
							}
						});

						final String lbl = attributo.label;
						final String fcontentText = contentText;
						lltv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Values ending in ".pdf", checked in lower case, open the PDF
								// viewer titled with the label. Anything else opens HtmlActivity.
								if(fcontentText.toLowerCase().endsWith(".pdf") ){
									Intent intent = new Intent(getBaseContext(),PdfViewerActivity.class);
									intent.putExtra("pdf", fcontentText);
									intent.putExtra("titolo", lbl);
									intent.putExtra("id", (Long)oggetto.attrValueByName("Id"));
									startActivity(intent);
								}
								else{
									Intent intent = new Intent(OggettoActivity.this,HtmlActivity.class);
									intent.putExtra("url", fcontentText);
									intent.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(oggetto));
									intent.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(oggetto));
									startActivity(intent);
								}
							}
						});
					}
					else{
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								lltv.addView(tv);
								Utility.setViewGroupTextColor(lltv, ThemeSettings.Cell.textColor(getQuavovelContext()));
							}
						});
					}
					v = lltv;
				}					
			} 

			// Pauses the worker for 100 ms after each attribute that reaches this point.
			// Attributes left through continue skip the pause.
			try {
				Thread.sleep(100); //workaround!
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(v!=null) 
			{
				final View f = v;
				// The title row is added on the first title only. Later titles have already put
				// their TextView inside the row, so adding the row again is avoided.
				if(v == llTitle)
				{
					if(titleFound==false) 
					{								
						getHandler().post(new Runnable(){
							@Override
							public void run() {
								ll.addView(f);
							}});
					}	
					titleFound=true;
				}
				else
				{
					getHandler().post(new Runnable(){
						@Override
						public void run() {
							ll.addView(f);
						}});
				}
			}
			else
				{
					// Reached by MAPPA and BOOKING attributes, whose views are produced outside
					// the loop.
					System.out.println("v is null");
				}
		}

		if(bookingList!=null && bookingList.itemsCount()>0){
			final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(this);
			// Orders the date groups by parsing their labels with the device's short date format.
			// If either label does not parse, the two labels are compared as plain strings.
			Collections.sort(bookingList.items(), new Comparator<GroupedCollection.Item>() {
				@Override
				public int compare(GroupedCollection.Item i1, GroupedCollection.Item i2) {
					try {
						return dateFormat.parse(i1.getGroupField()).compareTo(dateFormat.parse(i2.getGroupField()));
					} catch (ParseException e) {
						return i1.getGroupField().compareTo(i2.getGroupField());
					}
				}
			});
			// Builds one card per date group, with one clickable row per session separated by 5 dp
			// spaces, and adds the cards to the container in sorted order.
			getHandler().post(new Runnable() {

				@Override
				public void run() {

					LayoutInflater inflater = LayoutInflater.from(OggettoActivity.this);

					Drawable backgroundCell = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());
					Drawable backgroundCellInternal = ThemeSettings.Cell.getBackgroundDrawableDark(getQuavovelContext());

					int pixell = Math.round(5* Utility.getDensity(OggettoActivity.this));
					LinearLayout.LayoutParams layoutParamsHidden = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
					layoutParamsHidden.setMargins(pixell, pixell, pixell, pixell);

					for (GroupedCollection.Item item : bookingList.items()) {
						LinearLayout oll1 = (LinearLayout) inflater.inflate(R.layout.com_raltalix_myagenda_row_layout, null);

						TextView tvData = (TextView) oll1.findViewById(R.id.tvMyAgendaRowData);
						LinearLayout child = (LinearLayout) oll1.findViewById(R.id.llMyAgendaRowSessions);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							oll1.setBackground( backgroundCell );
						} else {
							oll1.setBackgroundDrawable( backgroundCell );
						}

						oll1.setLayoutParams(layoutParamsHidden);
						// Date headers are shown in lower case. The IS_CELL_TEXT tags mark these
						// views for cell text styling.
						tvData.setText(item.getGroupField().toLowerCase());
						tvData.setTag("IS_CELL_TEXT");

						for (Map<String, Object> bookingSession : item.items()) {

							RelativeLayout sessioneLayout = (RelativeLayout) inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, null);

							LinearLayout llMain = (LinearLayout) sessioneLayout.findViewById(R.id.ll_main);
							LinearLayout llDates = (LinearLayout) sessioneLayout.findViewById(R.id.ll_dates);

							TextView tvStartDate = (TextView) sessioneLayout.findViewById(R.id.tvSessioneValidoDal);
							TextView tvEndDate = (TextView) sessioneLayout.findViewById(R.id.tvSessioneValidoAl);
							TextView tvDescrizione = (TextView) sessioneLayout.findViewById(R.id.tvNomeSessione);
							TextAwesome ivFreccia = (TextAwesome) sessioneLayout.findViewById(R.id.myagenda_icon_details);

							llMain.removeAllViews();
							llMain.addView(tvDescrizione);
							llMain.addView(llDates);

							tvStartDate.setTag("IS_CELL_TEXT");
							tvEndDate.setTag("IS_CELL_TEXT");
							tvDescrizione.setTag("IS_CELL_TEXT");
							ivFreccia.setTag("IS_CELL_TEXT");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								sessioneLayout.setBackground( backgroundCellInternal );
							} else {
								sessioneLayout.setBackgroundDrawable( backgroundCellInternal );
							}

							tvStartDate.setText(QuavovelDateUtils.formatTime(getQuavovelContext(), (Date)bookingSession.get("start_date"),false));

							tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							// The " - end" part appears only when an end date exists and falls
							// after the start. Otherwise the end view is hidden.
							if(bookingSession.get("end_date")!=null && ((Date)bookingSession.get("end_date")).after((Date)bookingSession.get("start_date")) ) {
								tvEndDate.setText(" - "+QuavovelDateUtils.formatTime(getQuavovelContext(), (Date)bookingSession.get("end_date"),false));
								tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							}
							else tvEndDate.setVisibility(View.GONE);
							if(bookingSession.get("descrizione")!=null && bookingSession.get("descrizione").toString().trim().length()>0 ){
								tvDescrizione.setText(bookingSession.get("descrizione").toString());
								tvDescrizione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							}
							else tvDescrizione.setVisibility(View.GONE);

							// The tag is the attribute's original value, which may be a string or
							// a number. The click converts it with toString and parseLong before
							// opening the booking session view.
							sessioneLayout.setTag(bookingSession.get("idSessione"));
							sessioneLayout.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View cliccato) {
									String idSessione = cliccato.getTag().toString();
									Utility.showBookingSessionView(OggettoActivity.this,Long.parseLong(idSessione));
								}
							});

							child.addView(sessioneLayout);
							Space spaceItem = new Space(OggettoActivity.this);
							spaceItem
									.setLayoutParams(new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT,
											pixell));
							child.addView(spaceItem);
						}
						ll.addView(oll1);
						Utility.setViewGroupTextColor(oll1, ThemeSettings.Cell.textColor(getQuavovelContext()));
					}
				}

			});
		}


		// Posted after all attribute and booking runnables. The map set-up, appointment cards and
		// rating view are therefore appended after them.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if(mMapFragment!=null){
					setUpMapIfNeeded();
				}

				// A missing extra gives 0, which findAppuntamenti then looks up like any other id.
				long idOggetto = getIntent().getLongExtra("IdOggetto", 0);

				try {
					findAppuntamenti(ll, idOggetto);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// The rating view is added only when the object's type has rating enabled. A
					// missing type or any other exception is logged, and no rating view is added.
					TipoOggetto tipoOggetto = getApplicationData().findTipoOggetto((Long)oggetto.attrValueByName("IdTipoOggetto"));
					if (tipoOggetto.isRating()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								RatingView rating = new RatingView(OggettoActivity.this, idOggetto, StatsManager.StatsType.MODULO);
								// For ID_EVENTO 833, the rating text is given a fixed colour
								// instead of the theme colour.
								if(getApplicationData().ID_EVENTO() == 833L)
								{
									Utility.setViewGroupTextColor(rating, Color.parseColor("#1f5d8f"));

								}
								ll.addView(rating);

							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public View getViewOggetto(Map<String, Object> map) {
		TipoOggetto tipoOggetto = getApplicationData().findTipoOggetto((Long) map.get("IdTipoOggetto"));

		ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.com_raltalix_dynamic_row_layout, null, false);
		TextAwesome freccia = (TextAwesome) layout.findViewById(R.id.ivFrecciaLista);
		ImageView image = (ImageView) layout.findViewById(R.id.ivDinamicRow);

		LinearLayout llDynamicRow = (LinearLayout) layout.findViewById(R.id.llDynamicRow);
		LinearLayout llDynamicRowSubtitle = (LinearLayout) layout.findViewById(R.id.llDynamicRowSubtitle);
		LinearLayout llDynamicRowTitle = (LinearLayout) layout.findViewById(R.id.llDynamicRowTitle);
		RelativeLayout rlImage = (RelativeLayout) layout.findViewById(R.id.rlivDinamicRow);
		// Clears the inflated children and re-adds only the title and subtitle containers, so text
		// added below always starts from an empty title container.
		llDynamicRow.removeAllViews();
		llDynamicRowTitle.removeAllViews();
		llDynamicRowSubtitle.removeAllViews();
		llDynamicRow.addView(llDynamicRowTitle);
		llDynamicRow.addView(llDynamicRowSubtitle);
		image.setImageResource(R.drawable.wait);
		image.setVisibility(View.GONE);
		rlImage.setVisibility(View.GONE);
		Map<String, Object> titoli = new PositionPreserveMap<String, Object>();
		// Copies first the keys that have a matching "@@titolo" entry, then every remaining key.
		for (String key : map.keySet()) {
			if(map.containsKey(key+"@@titolo")) titoli.put(key, map.get(key));
		}
		// With no title keys, adds a synthetic "Titolo" entry holding the object type's label,
		// marked as a left-aligned preview text title.
		if(titoli.isEmpty()){
			titoli.put("Titolo", tipoOggetto.getLabelTipoOggetto());
			titoli.put("Titolo"+"@@type", "TESTO");
			titoli.put("Titolo"+"@@preview", true);
			titoli.put("Titolo"+"@@titolo", true);
			titoli.put("Titolo"+"@@allineamento", "L");
		}
		for (String key : map.keySet()) {
			if(!titoli.containsKey(key)) titoli.put(key, map.get(key));
		}
		if(titoli.keySet().size()>1){
			// Booking-session rows show only the type's label as their title.
			if( "BOOKING_SESSION".equalsIgnoreCase(tipoOggetto.getTag()) )
			{
				String titolo = tipoOggetto.getLabel();
				TextView tv = new TextView(layout.getContext());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
				layoutParams.rightMargin = (int) (Utility.getDensity(this) * 5);
				tv.setLayoutParams(layoutParams);
				tv.setText(titolo + " ");
				if (llDynamicRowTitle.getChildCount() > 0) {
					TextView first = (TextView) llDynamicRowTitle.getChildAt(0);
					first.setText(first.getText() + " " + tv.getText());
				} else {
					// The list text style is applied for every ID_EVENTO except 304.
					if(getApplicationData().ID_EVENTO() != 304L) tv.setTextAppearance(layout.getContext(), R.style.FontTextLista);
					llDynamicRowTitle.addView(tv);
				}
			}
			else {
			boolean immagine = false;
			for (String key : titoli.keySet()) {
				//TODO che fare per record diversi dai tag?
				if( key.equals("Id")  ) continue;
				if( key.contains("@@")) continue;
				// Keys marked invisible are hidden unless they are also marked for preview.
				if( titoli.keySet().contains(key+"@@invisible") &&
						!titoli.keySet().contains(key+"@@preview")) continue;

				// A "gruppo" value turns the whole row into a centered, transparent group header
				// with no arrow or image. The method returns on the first key that passes the
				// filters above.
				String gruppo = (String)titoli.get("gruppo");
				if(gruppo!=null){

					TextView tv = new TextView(layout.getContext());
					tv.setTextAppearance(layout.getContext(), R.style.FontTextTitolo);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
					layoutParams.topMargin =  (int) (Utility.getDensity(this)*5);
					tv.setGravity(Gravity.CENTER);
					layoutParams.gravity =  Gravity.CENTER;
					tv.setLayoutParams(layoutParams);
					tv.setText(gruppo);
					llDynamicRow.addView(tv);
					llDynamicRow.setGravity(Gravity.CENTER);
					llDynamicRow.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					layout.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
					layout.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
					layout.setBackgroundColor(layout.getResources().getColor(android.R.color.transparent));
					layout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					Utility.setViewGroupTextColor(layout, ThemeSettings.Cell.textColor(getQuavovelContext()));
					return layout;
				}
				if(llDynamicRow.getLayoutParams()==null){
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					llDynamicRow.setGravity(Gravity.CENTER_VERTICAL);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					llDynamicRow.setLayoutParams(layoutParams);
				}
				String type = (String)titoli.get(key+"@@type");

				// The image area is shown if any value in the map equals "IMMAGINE", which in
				// practice means any "@@type" entry of that kind.
				if(titoli.values().contains("IMMAGINE")){ 
					layout.findViewById(R.id.rlivDinamicRow).setVisibility(View.VISIBLE);
				}
				else layout.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);

				// Only the first IMMAGINE key is loaded, asynchronously through Universal Image
				// Loader. The listener sets the bitmap on the UI thread, a failed load leaves the
				// view visible with its placeholder, and any exception while preparing the URL is
				// ignored.
				if( "IMMAGINE".equalsIgnoreCase(type) && immagine==false){		 
					try {
						final String imageUrl = Utility.drawableUrl(titoli.get(key).toString(),1);
						if(imageUrl.isEmpty()==false){
							image.setVisibility(View.VISIBLE);

							ImageLoader.getInstance().displayImage(imageUrl, image, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View v, FailReason reason) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											v.setVisibility(View.VISIBLE);
										}
									});
								}

								@Override
								public void onLoadingComplete(String imageUri, View v,final Bitmap loadedImage) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											((ImageView)v).setImageBitmap(loadedImage);
										}
									});
								}

								@Override
								public void onLoadingCancelled(String imageUri, View v) {
								}
							});
						}
					} catch (Exception e) {
					}
					immagine=true;
				}
				else if(titoli.containsKey(key+"@@titolo")){
					final String titolo;
					TipoOggetto tipo = getApplicationData().findTipoOggetto((Long)titoli.get("IdTipoOggetto"));
					// HELP_DESK types always use the type label. Other types use the key's value,
					// and a null value is replaced by the type label or, failing that, its
					// description.
					if ("HELP_DESK".equals(tipo.getTag())) {
						titolo = tipo.getLabel();
					}
					else {
						if(titoli.get(key)==null){
							String label = tipo.getLabel();
							if(label==null) label = tipo.getDescrizione();
							titoli.put(key, label);
						}
						titolo = titoli.get(key).toString();
					}
					TextView tv = new TextView(layout.getContext());
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER_VERTICAL;
					layoutParams.rightMargin = (int) (Utility.getDensity(this) * 5);
					tv.setLayoutParams(layoutParams);

					tv.setText(titolo + " ");
					// Several title keys are merged into the first TextView. For "Room" followed
					// by "A", the first view reads "Room " and then becomes "Room " + " " + "A ",
					// that is "Room  A ".
					if (llDynamicRowTitle.getChildCount() > 0) {
						TextView first = (TextView) llDynamicRowTitle.getChildAt(0);
						first.setText(first.getText() + " " + tv.getText());
					} else {
						if(getApplicationData().ID_EVENTO() != 304L) tv.setTextAppearance(layout.getContext(), R.style.FontTextLista);
						llDynamicRowTitle.addView(tv);
					}
					tv.setTextColor(ThemeSettings.Cell.textColor(getQuavovelContext()));

					// For ID_EVENTO 222, the title and arrow are forced to white after the theme
					// colour has been applied.
					if(getApplicationData().ID_EVENTO()== 222L)
					{
						try
						{
							tv.setTextColor(Color.WHITE);
							freccia.setTextColor(Color.WHITE);
						}
						catch (Exception e)
						{

						}
					}
				}
			}
			}
		}
		else{
			TextView labelView = new TextView(layout.getContext());
			if(titoli.get("gruppo")==null){
				try {
					Long id = (Long) titoli.get("Id");
					Map<String, Object> oggetto =  getApplicationData().findOggetto(id);
					if(oggetto!=null){
						TipoOggetto tipo = getApplicationData().findTipoOggetto((Long)oggetto.get("IdTipoOggetto"));
						String tipoLabel = tipo.getLabel();
						if(tipoLabel==null) tipoLabel = tipo.getDescrizione();
						labelView.setText(tipoLabel);
					}
				} catch (Exception e) {

				}
			}
			else{
				labelView.setText(""+titoli.get("gruppo"));
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.rightMargin = (int) (Utility.getDensity(this) * 5);
			labelView.setLayoutParams(layoutParams);
			labelView.setTextAppearance(layout.getContext(), R.style.FontTextLista);

			labelView.setTextColor(ThemeSettings.Cell.textColor(getQuavovelContext()));

			if(getApplicationData().ID_EVENTO()==222L)
			{
				try
				{
					labelView.setTextColor(Color.WHITE);
					freccia.setTextColor(Color.WHITE);
				}
				catch (Exception e)
				{

				}
			}
			llDynamicRowTitle.addView(labelView);
		}

		// Applies the cell background and text colour, then a 5 dp top margin that separates
		// stacked related rows.
		Drawable background = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			layout.setBackground( background );
		} else {
			layout.setBackgroundDrawable( background );
		}
		Utility.setViewGroupTextColor(layout, ThemeSettings.Cell.textColor(getQuavovelContext()));

		int marginPixel = Math.round(5*Utility.getDensity(this));
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParams2.setMargins(0, marginPixel, 0, 0);
		layout.setLayoutParams(layoutParams2);
		return layout;
	}


	/**
	 * Called from build's final posted runnable and adds views to ll directly. Appointments found
	 * by findAppuntamentiRelatore for the id are grouped by the short-date form of their start,
	 * sorted like the booking groups, and shown as one card per day inside a
	 * layout_appuntamenti_associati group. Nothing is added when the lookup returns null or an
	 * empty list.
	 */
	private void findAppuntamenti(ViewGroup ll, long idOggetto) {

		List<Appuntamento> appuntamenti = getApplicationData().findAppuntamentiRelatore(idOggetto);
		  
		  
		if(appuntamenti==null || appuntamenti.size()==0) return;
		
		SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(this);
		GroupedCollection groupedCollection = new GroupedCollection();

		
		for (Appuntamento appuntamento : appuntamenti) {
			// getDataOra returns a Calendar, so getTime converts it to a Date for formatting.
			// Appointments on the same day share one group.
			String exposeDate = dateFormat.format( appuntamento.getDataOra().getTime() );
			GroupedCollection.Item item = groupedCollection.findItem(exposeDate);
			if(item==null) item = groupedCollection.addItem(exposeDate);
			
			Map<String, Object> bookingSession = new  HashMap<String, Object>();
			// Uses the same keys as the booking rows so both are drawn with the same row layout,
			// but here the dates stay Calendar objects.
			bookingSession.put("idSessione", appuntamento.getId());
			bookingSession.put("descrizione", appuntamento.getTitolo());
			bookingSession.put("start_date", appuntamento.getDataOra());
			bookingSession.put("end_date", appuntamento.getDataOraFine());
			
			item.addItem(bookingSession);

		}
		Collections.sort(groupedCollection.items(), new Comparator<GroupedCollection.Item>() {
			@Override
			public int compare(GroupedCollection.Item i1, GroupedCollection.Item i2) {
				try {
					return dateFormat.parse(i1.getGroupField()).compareTo(dateFormat.parse(i2.getGroupField()));
				} catch (ParseException e) {
					return  i1.getGroupField().compareTo( i2.getGroupField() );
				}
			}
		});
		LayoutInflater inflater = LayoutInflater.from(this);

		Drawable backgroundCell = ThemeSettings.Cell.getBackgroundDrawable(getQuavovelContext());
		Drawable backgroundCellInternal = ThemeSettings.Cell.getBackgroundDrawableDark(getQuavovelContext());

		int pixel = Math.round(5*Utility.getDensity(this));
		// Gives the whole appointments group 20 dp above and below, against 5 dp elsewhere.
		int pixelTopBottom = Math.round(20*Utility.getDensity(this));

		LinearLayout.LayoutParams layoutParamsHidden = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParamsHidden.setMargins(0,0,0,pixel);

		LinearLayout.LayoutParams layoutParamsCell = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParamsCell.setMargins(pixel,pixelTopBottom,pixel,pixelTopBottom);

		ViewGroup group = (ViewGroup) inflater.inflate(R.layout.layout_appuntamenti_associati, null);
		group.setLayoutParams(layoutParamsCell);
		Utility.setViewGroupTextColor(group, ThemeSettings.textColorDefault(getQuavovelContext()));
		LinearLayout.LayoutParams sessionsLayoutParams  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		sessionsLayoutParams.setMargins(pixel, pixel, pixel, pixel);

		//Write to UI
		for (GroupedCollection.Item item : groupedCollection.items()) {

			LinearLayout oll1 = (LinearLayout) inflater.inflate(R.layout.com_raltalix_myagenda_row_layout, null);

			TextView tvData = (TextView) oll1.findViewById(R.id.tvMyAgendaRowData);
			LinearLayout sessioniLayout = (LinearLayout) oll1.findViewById(R.id.llMyAgendaRowSessions);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				oll1.setBackground( backgroundCell );
			} else {
				oll1.setBackgroundDrawable( backgroundCell );
			}

			tvData.setText(item.getGroupField());

			for (Map<String, Object> bookingSession : item.items()) {

				RelativeLayout sessioneLayout = (RelativeLayout) inflater.inflate(R.layout.com_raltalix_oggetto_myagenda, null);

				TextView tvStartDate = (TextView) sessioneLayout.findViewById(R.id.tvSessioneValidoDal);
				TextView tvEndDate = (TextView) sessioneLayout.findViewById(R.id.tvSessioneValidoAl);
				TextView tvDescrizione = (TextView) sessioneLayout.findViewById(R.id.tvNomeSessione);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					sessioneLayout.setBackground( backgroundCellInternal );
				} else {
					sessioneLayout.setBackgroundDrawable( backgroundCellInternal );
				}

				Calendar start_date = (Calendar) bookingSession.get("start_date");
				Calendar end_date = (Calendar) bookingSession
						.get("end_date");
				tvStartDate.setText(QuavovelDateUtils.formatTime(this, start_date.getTime(),true));

				tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				// The end time is shown only if it is present and later than the start. Otherwise
				// the end view is hidden.
				if (bookingSession.get("end_date") != null && end_date.after(start_date)) {
					tvEndDate.setText(" - " + QuavovelDateUtils.formatTime(this, end_date.getTime(),true));
					tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else
					tvEndDate.setVisibility(View.GONE);
				if (bookingSession.get("descrizione") != null
						&& bookingSession.get("descrizione").toString()
						.trim().length() > 0) {
					tvDescrizione.setText(bookingSession.get("descrizione")
							.toString());
					tvDescrizione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else
					tvDescrizione.setVisibility(View.GONE);

				sessioneLayout.setTag(bookingSession.get("idSessione"));
				sessioneLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View cliccato) {

						// The tag holds the appointment id as a Long. Tapping a row opens
						// AgendaActivity with IdAppuntamento set to it.
						long idAppuntamento = (Long)cliccato.getTag();


						Intent intent = new Intent(OggettoActivity.this, AgendaActivity.class);
						intent.putExtra("IdAppuntamento", idAppuntamento);
						startActivity(intent);

					}
				});

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, Math
						.round(5 * Utility.getDensity(this)), 0, 0);
				sessioneLayout.setLayoutParams(layoutParams);

				sessioniLayout.addView(sessioneLayout);
				sessioniLayout.setLayoutParams(sessionsLayoutParams);
			}

			oll1.setLayoutParams(layoutParamsHidden);

			Utility.setViewGroupTextColor(oll1, ThemeSettings.Cell.textColor(getQuavovelContext()));
			group.addView(oll1);

		}
		ll.addView(group);

	}
	
	/**
	 * Builds the Oggetto from the stored map, skipping metadata keys, and sorts its attributes. It
	 * shows a title bar only for USER_CUSTOM_FIELD types. If no object is found for the id, it
	 * returns with an empty screen and no progress dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_oggetto);
		final LinearLayout ll = (LinearLayout) findViewById(R.id.llOggetti);
		final long idOggetto = getIntent().getLongExtra("IdOggetto", 0);

		evtUser = getApplicationData().USER_FULL();


		if(oggetto==null){
			Map<String, Object>  map = getApplicationData().findOggetto(idOggetto);
			if(map!=null){
				oggetto = new Oggetto();
				for (String key : map.keySet()) {
					// Only base keys become attributes. The whole map is passed along with each
					// key, so the metadata stays available to addFieldFromMap.
					if(!key.contains("@@")) oggetto.addFieldFromMap(key,map);
				}
				oggetto.sortAttributi();
			}
		}
		if(oggetto==null)return;

		long idTipoOggetto = (Long) oggetto.attrValueByName("IdTipoOggetto");
		TipoOggetto tipoOggetto = getApplicationData().findTipoOggetto(idTipoOggetto);
		if(tipoOggetto!=null && "USER_CUSTOM_FIELD".equalsIgnoreCase(tipoOggetto.getTag() )){
			TextView title = (TextView) findViewById(R.id.tvTitoloList);
			title.setText(tipoOggetto.getLabelTipoOggetto());
			title.setVisibility(View.VISIBLE);
		}


		// The dialog is dismissed from the worker once build returns or throws. Runnables posted
		// by build may still be queued at that point, so views can keep appearing after the dialog
		// closes.
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));
		Thread thListView = new Thread(new Runnable()  {
			@Override
			public void run() {
				try {
					build(ll);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				pd.dismiss();
			}
		});
		thListView.start();
	}

	/**
	 * Shows the share button only when the BOOKMARKS configuration flag is set.
	 */
	@Override
	protected boolean showShareButton() {
		return getConfigConstants().BOOKMARKS;
	}

	/**
	 * Share and download are always hidden, leaving only the bookmark action that fits the current
	 * state. The object counts as bookmarked when an entry has tipo "Oggetto" and an id equal to
	 * the decimal text of IdOggetto, for example "42" for id 42.
	 */
	@Override
	protected void buildPopupMenu(View shareButton)
	{
		popupMenu = new PopupMenu(this, shareButton);
		popupMenu.inflate(R.menu.share_button_menu);

		final long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		List<Map<String, Object>> bookmarks = IoUtils.readBookmarks(getQuavovelContext());
		boolean found = false;
		for (Map<String, Object> bookmark : bookmarks) {
			if( bookmark.get("tipo").equals("Oggetto") && bookmark.get("id").equals(""+idOggetto)){
				found=true;
				break;
			}
		}
		{
			MenuItem item = popupMenu.getMenu().findItem(R.id.share);
			if(item!=null) item.setVisible(false);
		}
		{
			MenuItem item = popupMenu.getMenu().findItem(R.id.download);
			if(item!=null) item.setVisible(false);
		}
		MenuItem item = popupMenu.getMenu().findItem(R.id.add_to_bookmarks);
		if(item!=null) item.setVisible(!found);
		item = popupMenu.getMenu().findItem(R.id.remove_from_bookmarks);
		if(item!=null) item.setVisible(found);
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.add_to_bookmarks)
				{
					addToBookmark();
					return true;
				}
				if (id == R.id.remove_from_bookmarks)
				{
					removeFromBookmarks();
					return true;
				}
				return false;
			}
		});
		popupMenu.show();
	}
	
	/**
	 * Ids of 0 or below, including a missing extra, are not saved. An IOException is only logged.
	 */
	private void addToBookmark() {
		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		if(idOggetto>0) try {
			IoUtils.saveBookmark(getQuavovelContext(), "Oggetto", ""+idOggetto);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows the same rules as addToBookmark: only positive ids are removed, and I/O failures are
	 * logged.
	 */
	private void removeFromBookmarks() {
		long idOggetto = getIntent().getLongExtra("IdOggetto", 0);
		if(idOggetto>0) try {
			IoUtils.deleteBookmark(getQuavovelContext(), "Oggetto", ""+idOggetto);
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	

	/**
	 * pauseTimers acts on every WebView in the process, and onPause additionally pauses this one
	 * on API 11 and later.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		if(wvWeb!=null){
			wvWeb.pauseTimers();
			if (Build.VERSION.SDK_INT >= 11) {
				wvWeb.onPause();
			}				
		}
		super.onPause();
	}

	/**
	 * Detaches the WebView from its parent before destroying it. If it was never attached, as with
	 * a null HTML value, the resulting exception from the null parent is caught.
	 */
	@Override
	public void onDestroy() {
		if(wvWeb!=null){
			try {
				((ViewGroup) wvWeb.getParent()).removeView(wvWeb);  
			}catch(Exception e){

			}
			try {

				wvWeb.removeAllViews();
			}
			catch(Exception e){

			}
			wvWeb.destroy();				
		}

		super.onDestroy();
	}

	/**
	 * Resumes the WebView before super.onResume. The map set-up is retried here because the
	 * fragment may have been added while the activity was paused.
	 */
	@Override
	protected void onResume() {
		if(wvWeb!=null){
			if (Build.VERSION.SDK_INT >= 11) {
				wvWeb.onResume();
			}					
			wvWeb.resumeTimers();
		}
		super.onResume();
		if(mMapFragment!=null)
		{
			setUpMapIfNeeded();
		}
	}

	/**
	 * Does nothing once mMap is set. Otherwise it looks the fragment up again by tag, and when the
	 * map is ready sizes it to 65 percent of the display width with 5 dp margins, so a 1080 px
	 * display gives a 702 px high map. The LinearLayout.LayoutParams casts hold because the
	 * fragment lives in the llOggetti LinearLayout.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			if(mMapFragment==null) return;
			mMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					ViewGroup.LayoutParams viewParams = mMapFragment.getView().getLayoutParams();

					//TODO ragionare su queste dimensioni!
					double width = Utility.getDisplaySize(OggettoActivity.this).x;
					viewParams.height = (int) (width * 0.65);

					((LinearLayout.LayoutParams)mMapFragment.getView().getLayoutParams())
							.leftMargin = Math.round(5*Utility.getDensity(OggettoActivity.this));

					((LinearLayout.LayoutParams)mMapFragment.getView().getLayoutParams())
							.topMargin = Math.round(5*Utility.getDensity(OggettoActivity.this));

					((LinearLayout.LayoutParams)mMapFragment.getView().getLayoutParams())
							.rightMargin = Math.round(5*Utility.getDensity(OggettoActivity.this));

					mMapFragment.getView().requestLayout();

					try {
						MapsInitializer.initialize(OggettoActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}

					setUpMap();
				}
			});
		}
	}

	/**
	 * Needs latLon from build and mMap from onMapReady. It places the marker, zooms the camera to
	 * level 15 on it, and sets a marker tap that starts a turn-by-turn navigation intent to the
	 * same coordinates.
	 */
	private void setUpMap() {
		double lat = Double.parseDouble(latLon.split(",")[0]);
		double lon = Double.parseDouble(latLon.split(",")[1]);

		MarkerOptions markerOptions = new MarkerOptions()
				.position(new LatLng(lat, lon))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));

		mMap.addMarker(markerOptions);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15);
		mMap.animateCamera(cameraUpdate);

		final String pos = markerOptions.getPosition().latitude + "," + markerOptions.getPosition().longitude;

		mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + pos));
				startActivity(intent);
				// Returning false lets the map's default marker behaviour run after the navigation
				// intent has been started.
				return false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// When the screen was reached from login, Back starts HomeActivity instead of running the
		// default back handling, and this activity is not finished here.
		boolean fromLogin = getIntent().getBooleanExtra("fromLogin", false);

		if (fromLogin) {
			startActivity(new Intent(this,HomeActivity.class));
		} else {
			super.onBackPressed();
		}
	}

}
