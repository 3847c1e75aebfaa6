/*
 * Shows the event's home screen: a grid of function buttons built from the application data, an
 * optional news banner, and beacon watching while the activity lives. onCreate sets up the beacon
 * manager, builds the grid through buildHome and then may send the user to a password change or a
 * logout. onStart checks that an event is loaded, asks for the event password when needed, may
 * check for a newer app build, and then downloads contents on a worker thread. After the download,
 * updateUI rebuilds the grid if the user groups changed. The static showAlertForNewVersion flag is
 * shared by every instance, so the update dialog appears at most once per process.
 */
package com.raltalix.quavovel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.raltalix.quavovel.FontSettings;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.receivers.BackgroundBeaconDetected;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EventoVersioneApp;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.services.EventoVersioneAppService;
import com.raltalix.quavovel.domain.services.MediolanumWowButtonService;
import com.raltalix.quavovel.fabi.dto.News;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.dialogs.InputPasswordDialogFragment;
import com.raltalix.quavovel.utils.PermissionsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HomeActivity extends DeaActivity implements
        InputPasswordDialogFragment.DialogListener {

	/**
	 * Static, so it outlives this activity instance; it is cleared once the update dialog has been
	 * shown, and later onStart calls in the same process then go straight to downloadContents.
	 */
	private static boolean showAlertForNewVersion = true;
	/**
	 * Stays null when the event has no beacons; onStart, onRequestPermissionsResult and onDestroy
	 * all check for null before using it.
	 */
	private BeaconsManager beaconManager;
	
	/**
	 * News banner views, looked up only when the event id is 679.
	 */
	private RelativeLayout rlNews;
	private ImageView ivNews;
	private TextView tvTitolo;
	private TextView tvTesto;

	/**
	 * Costruzione dinamica dei bottoni
	 */
	private void buildHome() {

		if(getApplicationData().ID_EVENTO()== 679){

			rlNews = (RelativeLayout) findViewById(R.id.rlNews);
			ivNews = (ImageView) findViewById(R.id.ivNews);
			tvTitolo = (TextView) findViewById(R.id.tvNewsTitle);
			tvTesto = (TextView) findViewById(R.id.tvNewsText);

			// The banner shows only the first NEWS item; with no news the banner is still made
			// visible, holding whatever texts the layout defines.
			if(getApplicationData().NEWS != null && getApplicationData().NEWS.size() > 0){

				News first = getApplicationData().NEWS.get(0);

				ImageLoader.getInstance().displayImage(first.getImmagine(), ivNews);
				// Html.fromHtml followed by toString drops the markup and keeps the plain text.
				tvTitolo.setText(Html.fromHtml(first.getTitolo()).toString());
				tvTesto.setText(Html.fromHtml(first.getSottotitolo()).toString());

			}

			tvTesto.setTextColor(Color.WHITE);
			tvTitolo.setTextColor(Color.WHITE);
			rlNews.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getQuavovelContext()));
			rlNews.setVisibility(View.VISIBLE);

		}
		
		ImageLoader imageLoader = ImageLoader.getInstance();

		LinearLayout layoutGeneral = (LinearLayout) findViewById(R.id.layout_general);
		// Clearing first lets updateUI call buildHome again without stacking duplicate rows.
		layoutGeneral.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);

		List<Funzione> list = getApplicationData().findFunzioniHome();
		// The list goes through checkFunzioniBeforeRender before any size is read, so the grid
		// reflects whatever that call leaves in it.
		getQuavovelContext().checkFunzioniBeforeRender(list);
		
		// per l'evento 453 la lista viene riempita con funzioni vuote fino a 9 bottoni
		if(getApplicationData().ID_EVENTO() == 453){
			// Pads with blank Funzione objects up to 9: with 7 functions n is 2, giving three full
			// rows of 3; with 9 or more, n is zero or negative and nothing is added.
			int l = 9;
			int n = l - list.size();
			for(int j=0 ; j < n ; j++){
				list.add(new Funzione());
			}
		}

		// Fewer than 5 buttons use two columns, otherwise three: 4 functions give two rows of 2, 7
		// give rows of 3, 3 and 1.
		boolean numberCell2 = list.size() < 5 ? true : false;
		int limitPerRow = numberCell2 ? 2 : 3;
		// Reused for every row, refilled with the three cells of each newly inflated row.
		RelativeLayout[] arrayLayoutCell = new RelativeLayout[3];

		Preferences preferences = Preferences.instance(this);
		// Badge data from preferences: a string holding module ids, a count, and the user id the
		// badge was stored for.
		String sModuleBadges = preferences.moduleToBadge();
		int badgeCount = preferences.moduleToBadgeCount();
		long badgeUserId = preferences.moduleToBadgeUser();
		int colorOnPrimaryDefault = ThemeSettings.textColorDefault(getQuavovelContext());
		
		if(getApplicationData().ID_EVENTO() == 426){
			colorOnPrimaryDefault = Color.WHITE;
		}
		
		int count = 0;
		// A do-while, so at least one row is added even when the list is empty.
		do {
			LinearLayout layoutRow = null;
			layoutRow = (LinearLayout) inflater.inflate(
					R.layout.layout_row_button_home, null);
			arrayLayoutCell[0] = (RelativeLayout) layoutRow
					.findViewById(R.id.layout_cell_1);
			arrayLayoutCell[1] = (RelativeLayout) layoutRow
					.findViewById(R.id.layout_cell_2);
			arrayLayoutCell[2] = (RelativeLayout) layoutRow
					.findViewById(R.id.layout_cell_3);
			if (numberCell2) {
				// In two-column mode the third cell is set to GONE so it takes no space in the
				// row.
				arrayLayoutCell[2].setVisibility(View.GONE);
			}

			int j = 0;
			// count is shared across rows, so each row resumes at the first function the previous
			// row did not place.
			while ((count < list.size()) && (j < limitPerRow)) {
				Funzione funzione = (Funzione) list.get(count);
				count++;
				j++;
				RelativeLayout layoutButton = (RelativeLayout) inflater
						.inflate(R.layout.layout_button_home, null);
				ImageView imageView = (ImageView) layoutButton
						.findViewById(R.id.image_button);
				TextView textView = (TextView) layoutButton
						.findViewById(R.id.text_button);
				final TextView badgeView = (TextView) layoutButton.findViewById(R.id.tv_badge);
				
				// Every button shares one listener; the Funzione is attached as the view's tag
				// further down, which is what tells the buttons apart.
				layoutButton.setOnClickListener(getFunzioniClickListener());

				String textButton = funzione.getNome();

				// aggiungo l'immagine del bottone
				if(getApplicationData().ID_EVENTO() == 453){
					// For event id 453, images are built with Utility.createDrawable; count is
					// already incremented, so count 5 is the fifth button, which shows the lock
					// image and no text when GROUPS is null or contains "60573".
					Drawable drawable = null;
					String GROUPS = getApplicationData().GROUPS();
					
					if(count == 5 && (GROUPS == null || GROUPS.contains("60573"))){
						textButton = "";
						// Context.getDrawable(int) exists from API 23; ContextCompat covers older
						// releases.
						if (Build.VERSION.SDK_INT >= 23) {
							drawable = getDrawable(R.drawable.btn_lock);
						} else {
							drawable = ContextCompat.getDrawable(this, R.drawable.btn_lock);
						}
						
					} else{
					
						if (funzione.getImmagine() != null
								&& !funzione.getImmagine().isEmpty()) {
							
							try {
								drawable = Utility.createDrawable(getQuavovelContext(), funzione
										.getImmagine(), 1);
							} catch (Exception e) {
								// immagine non utilizzabile: si usa quella di default
							}
						}
					}
	
					// Any button still without an image falls back to the lock drawable, including
					// the blank padding entries and images that createDrawable failed to build.
					if(drawable == null){
						if (Build.VERSION.SDK_INT >= 23) {
							drawable = getDrawable(R.drawable.btn_lock);
						} else {
							drawable = ContextCompat.getDrawable(this, R.drawable.btn_lock);
						}
					}
					
					imageView.setImageDrawable(drawable);
				
				} else{
				
					if (funzione.getImmagine() != null
							&& !funzione.getImmagine().isEmpty()) {
	
						// Paths starting with "http" load as given; any other path is appended to
						// QUAVOVEL_API_URL, so "img/a.png" loads QUAVOVEL_API_URL + "img/a.png".
						if (funzione.getImmagine().startsWith("http")) {
							imageLoader
									.displayImage(funzione.getImmagine(), imageView);
						} else {
							String url = ApplicationData_V2.QUAVOVEL_API_URL
									+ funzione.getImmagine();
							imageLoader.displayImage(url, imageView);
						}
					} else 
					{
						// With no image set, the button shows the launcher icon.
						int icon = R.drawable.ic_launcher;
						if (Build.VERSION.SDK_INT >= 23) {
							imageView.setImageDrawable(getDrawable(icon));
						} else {
							imageView.setImageDrawable(ContextCompat.getDrawable(this, icon));
						}
					}
				}

				textView.setText(textButton);

				if(getApplicationData().ID_EVENTO() == 624){
					textView.setTypeface(FontSettings.getFontBold(getQuavovelContext()), Typeface.BOLD);
				}
				
				// The stored badge is shown only when its user differs from the current user; a
				// function gets it when any of its object type ids, as text, is contained in
				// sModuleBadges and the count is positive.
				if(badgeUserId != getApplicationData().ID_USER()){
					for (int i = 0; i < funzione.getTipiOggetto().size(); i++) {
						if(sModuleBadges.contains(String.valueOf(funzione.getTipiOggetto().get(i).getId())) && badgeCount > 0){
							badgeView.setText(String.valueOf(preferences.moduleToBadgeCount()));
							badgeView.setVisibility(View.VISIBLE);
							break;
						}
					}
				}
				
				if(funzione.getTipiOggetto() != null && !(funzione.getTipiOggetto().isEmpty())){
					String tipiOggetto = funzione.getTipiOggetto().get(0).getTag();
					if("MESSAGES".equalsIgnoreCase(tipiOggetto)){
						// When the first object type is tagged MESSAGES, the badge is filled later
						// by the push provider's callback with the pending message count, and
						// hidden when that count is zero.
						getQuavovelContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
							@Override
							public void done(MessagesCount messagesCount) {
								String sCount = String.valueOf(messagesCount.messages);
								if(messagesCount.messages > 0){
									badgeView.setText(sCount);
									badgeView.setVisibility(View.VISIBLE);
								} else{
									badgeView.setVisibility(View.GONE);
								}
							}
						});

					}
				}
				
				if(funzione.getTipiOggetto() != null && !(funzione.getTipiOggetto().isEmpty())){
					String tipiOggetto = funzione.getTipiOggetto().get(0).getTag();
					if("NETWORKING".equalsIgnoreCase(tipiOggetto)){
						// Same as the MESSAGES case, but for NETWORKING, using the chats count.
						getQuavovelContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
							@Override
							public void done(MessagesCount messagesCount) {
								String sCount = String.valueOf(messagesCount.chats);
								if(messagesCount.chats > 0){
									badgeView.setText(sCount);
									badgeView.setVisibility(View.VISIBLE);
								} else{
									badgeView.setVisibility(View.GONE);
								}
							}
						});

					}
				}

				Utility.setTextViewColor(textView, colorOnPrimaryDefault);
				Utility.setTextViewTypeface(textView);

				// fine stili
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				layoutParams.setMargins(0, 0, 0, 0);
				layoutButton.setLayoutParams(layoutParams);
				layoutButton.setTag(funzione);
				// j was already incremented for this button, so j - 1 gives its cell index, from 0
				// to 2.
				arrayLayoutCell[(j - 1)].addView(layoutButton);
			}

			LinearLayout.LayoutParams layoutParamsRow = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so rows are spaced by 50 pixels above and below.
			layoutParamsRow.setMargins(0, 50, 0, 50);
			layoutRow.setLayoutParams(layoutParamsRow);
			layoutRow.setOrientation(LinearLayout.HORIZONTAL);
			layoutGeneral.addView(layoutRow);
		} while (count < (list.size()));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.com_raltalix_home);
		
		if(getApplicationData().ID_EVENTO() == 356){
			View logo = (View) findViewById(R.id.iv_logo_reglom_356);
			logo.setVisibility(View.VISIBLE);
		}
		
		// Paired with stopBackgroundWatcher in onDestroy.
		getQuavovelContext().startBackgroundWatcher();

		 beaconManager = null;		  
		  
		  List<Beacon> beacons = getApplicationData().getBeacons();
		  if (beacons != null && !beacons.isEmpty()) {
			  // Each stored beacon is copied into a BeaconList by uuid, major, minor and
			  // proximity; detections are forwarded to BackgroundBeaconDetected, and the scanning
			  // service starts in onStart.
			  BeaconsManager.BeaconList beaconList = new BeaconsManager.BeaconList();
		      for(Beacon b : beacons){
		    	  beaconList.add(b.getUuid(), b.getMajor(), b.getMinor(), b.getProximity());
		      }
		      
		      beaconManager = new BeaconsManager(this, beaconList);
		      beaconManager.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
				@Override
				public void beaconDetected(BeaconsManager.BeaconList beaconList) {
					BackgroundBeaconDetected.instance(getApplicationContext()).beaconDetected(beaconList);
				}
			});
		  } else {
			  if ( beaconManager != null ) {
				  beaconManager.stopService();
			  }
		  }
		  
		// The grid is built before the checks below, so it exists even when another activity is
		// opened next.
		buildHome();
		// At most one branch runs: an expired password (when login uses a password or password
		// editing is allowed) opens the change screen; otherwise an expired user end date logs
		// out; otherwise, in DEBUG, the beacon "sent" flags are reset.
		if ((getConfigConstants().LOGIN_WITH_PASSWORD || Preferences.instance(this).allowEditPassword() ) && 
				(getApplicationData().USER_SCAD_PWD().before(new Date()))) {
			Intent intent = new Intent(this, CambioPasswordActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("user", getApplicationData().USER());
			intent.putExtra("idUser", getApplicationData().ID_USER());
			startActivity(intent);
		} 
		else if (getApplicationData().USER_CESS().before(new Date())) {
			OptionsActivity.caseLogout(this, false);
		} 
		else if ( getApplicationData().DEBUG ) {
			doReSendMessage();
		}
			
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		// Called by downloadContents after a groups change, so the grid matches the new groups.
		buildHome();
	}

	public void news(View v){
		if (getApplicationData().NEWS == null || getApplicationData().NEWS.isEmpty()) {
			return;
		}
		Intent intent = new Intent(this, OggettoActivity.class);
		// The news detail reuses the generic object screen with the fixed id 1, matching the id
		// used in toObject. Nothing is opened when NEWS holds no item.
		intent.putExtra("IdOggetto", 1L);
		
		// OggettoActivity reads its object from the application data, so the single news item is
		// stored through setOggetti before the activity starts.
		ArrayList<Map<String, Object>> progetti = new ArrayList<Map<String, Object>>();
		progetti.add(getApplicationData().NEWS.get(0).toObject(1L));
		getApplicationData().setOggetti(progetti);
		
		startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if ( beaconManager != null ) {
			// Started here on each onStart, and stopped only in onDestroy.
			beaconManager.startService(true);
		}

		// Prima controllo che l'evento sia presente
		if (getApplicationData().evento() == null) {

			// Se l'app prevede il codice evento
			if (getConfigConstants().EVENT_CODE || getConfigConstants().QUAVOVEL_READY) {
				// apro la sceltaEvento
				Intent intent = new Intent(this, SceltaEventoActivity.class);
				// With no event loaded, the task is cleared and the user goes to event choice or
				// the event list; the return skips the password, update and download steps.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				// sono arrivato da App senza codice evento, apro gli eventi di quavovel
				Intent intent = new Intent(this, EventiActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}

			return;
		}

		// A password prompt opens when the event has a password that differs, ignoring case, from
		// the saved one; its results arrive in onDialogPositiveClick and onDialogNegativeClick.
		final Evento evento = getApplicationData().evento();
		// verfifico se e' presente la password
		if (evento.getPassword() != null
				&& !evento.getPassword().isEmpty()
				&& !evento.getPassword().equalsIgnoreCase(
						Preferences.instance(this).eventPassword())) {
			
			InputPasswordDialogFragment dialogFragment = new InputPasswordDialogFragment();
			dialogFragment.show(getFragmentManager(), "Accesso");
		}
		
		// controllo se ci sono nuove versioni dell'app
		if (getConfigConstants().CHECK_UPDATE) {
			
			// Each outcome of the update check either kills the process or reaches
			// downloadContents, directly or through the dialog's negative button.
			final EventoVersioneAppService versioneAppService = getQuavovelContext()
					.getService(EventoVersioneAppService.class);
			versioneAppService
					.checkForUpdates(new TaskCompleteHandler<EventoVersioneApp>() {
						@Override
						public void success(final EventoVersioneApp result) {
							if (result != null) {

								PackageInfo pInfo;
								try {

									pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
									// controllo se la build presente e' maggiore di quella corrente
									boolean updateAvailable = result.getBuild() > pInfo.versionCode;
									Preferences.instance(HomeActivity.this).updateAvailable(updateAvailable);
									// l'avviso di aggiornamento viene mostrato una sola volta
									if (updateAvailable && showAlertForNewVersion) {
										int cancelMessage = android.R.string.cancel;
										// For a required update the negative button reads kill_app
										// and ends the process instead of continuing.
										if (result.isRequired()) {
											cancelMessage = R.string.kill_app;
										}

										new AlertDialog.Builder(HomeActivity.this)
												.setTitle(R.string.app_name)
												.setCancelable(false)
												.setMessage(R.string.vuoi_aggiornare_app)
												.setPositiveButton(android.R.string.ok,new android.content.DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.dismiss();
																		versioneAppService.openDownloadPage();
								
																		// After opening the download page the process is
																		// killed, so the outdated build does not keep
																		// running.
																		android.os.Process.killProcess(android.os.Process.myPid());
																	}
																})
												.setNegativeButton(cancelMessage, new android.content.DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,
																int which) {
															dialog.dismiss();
															if (result.isRequired()) {
																android.os.Process.killProcess(android.os.Process.myPid());
															} else {
																downloadContents();
															}
														}
													}).show();
										// Set once the dialog is shown, so later onStart calls
										// skip it and download contents even while an update is
										// available.
										showAlertForNewVersion = false;
									}
									else {
										downloadContents();
									}
								} catch (PackageManager.NameNotFoundException e) {
									// If the package info cannot be read, a required update still
									// ends the process; otherwise contents are downloaded.
									if (result.isRequired()) {
										android.os.Process.killProcess(android.os.Process.myPid());
									} else {
										downloadContents();
									}
								}

							} else {
								downloadContents();
							}
						}
					});
		} else {
			downloadContents();
		}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
		// Beacon scanning restarts only for the beacon-permission request and only once the beacon
		// permissions are granted. All other results go to the parent class.
		if ( beaconManager != null && requestCode == PermissionsUtils.REQUEST_CODE_FOR_PERMISSION_BEACON && PermissionsUtils.checkForPermissionsBeacon(this) ) {
			beaconManager.startService(true);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	
	private void downloadContents() {
		
		// Skipped for event id 79 and when there is no network connection.
		if(getApplicationData().ID_EVENTO() != 79 
				&& IoUtils.isNetworkConnected(getQuavovelContext())){
			
			new Thread(new Runnable() {
	
					@Override
					public void run() {
						
						try{
							
							// GROUPS is captured before the download and compared afterwards; the
							// UI is rebuilt only when the old value was not null and differs,
							// ignoring case.
							final String GROUPS = getApplicationData().GROUPS();
							
							ContentDownloader.downloadAll(getApplicationContext(), false, true);
						
							// evento 453
							if(getApplicationData().ID_EVENTO() == 453){
								MediolanumWowButtonService.instance(HomeActivity.this).updateWowTimestamp();
							}
							
							// updateUI touches views, so it is posted to the UI thread from the
							// worker.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// se i gruppi sono cambiati aggiorno la ui
									if(GROUPS != null 
											&& !GROUPS.equalsIgnoreCase(getApplicationData().GROUPS())){
										updateUI();
									}
								}
							});
							
						}catch (Exception e) {
							// Download errors are only printed; the home screen stays as it was.
							e.printStackTrace();
						}
					}
			}).start();
		}
	}
	
	@Override
	public void onDestroy() {
		// Undoes what onCreate and onStart started: the background watcher and the beacon service.
		getQuavovelContext().stopBackgroundWatcher();
		if ( beaconManager != null ) {
			beaconManager.stopService();
		}
		super.onDestroy();
	}
	
	@Override
	protected String getEventBackgroundUrl() {
		// Without a loaded event the parent's background URL is used.
		if(getApplicationData().evento()!=null){
			return getApplicationData().evento().getSfondo();
		}
		
		return super.getEventBackgroundUrl();
	}
	
	@Override
	public String getHeaderImageUrl() {
		if(getApplicationData().evento()!=null){
			return getApplicationData().evento().getHeader1();
		}
		
		return super.getHeaderImageUrl();
	}
	
	
	@Override
	public boolean onDialogPositiveClick(String userInput) {
		// On a case-insensitive match the password is saved, and it is this saved value that
		// onStart compares against next time; a wrong entry shows an alert and returns false.
		if (getApplicationData().evento().getPassword().equalsIgnoreCase(userInput)) {
			//in caso di OK fare partire l'app come prima
			//di fatto l'applicazione continua il suo percorso
			// prima devo registrare l'evento letto nelle preferenze
			Preferences.instance(getBaseContext()).eventPassword(userInput);
			return true;
		} 
		
		//in caso di KO notificare l'errore, mostrando il messaggio di errore corrispondente 
		// e riproporre la maschera di inserimento codice
		Utility.showAlert(this, R.string.invalid_password);
		
		return false;
	}
	
	/**
	 * Declining the password prompt ends the whole process.
	 */
	@Override
	public void onDialogNegativeClick() {
	    // User touched the dialog's negative button
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	protected boolean showBackButton(){
		return false;
	}

	/**
	 * Clears the sent flag for each comma-separated key in the stored beacons string: "a,b" calls
	 * beaconMessageSent("a", false) and then beaconMessageSent("b", false).
	 */
	public void doReSendMessage() {
		
		Preferences preferences = Preferences.instance(this);
		String beacons = preferences.beacons();
		
		if ( beacons != null ) {
			String[] toks = beacons.split(",");
			for (String tok : toks) {
				preferences.beaconMessageSent(tok, false);
			}
		}	
	}

	/**
	 * The View parameter matches the signature Android uses for onClick handlers declared in
	 * layouts.
	 */
	public void doMonitorBeacon(View view) {
		Intent intent = new Intent(this, MonitorBeaconActivity.class);
		startActivity(intent);
	}
	

	/**
	 * The text to show for a check-in server error: the known error texts and the error codes
	 * ("003" -> R.string._003) give the app's string, anything else is shown as it is.
	 */
	public static String getStringByErrorMessage(android.content.Context context, String errorMessage) {
		// Parallel arrays: errors[i] maps to ids[i], matched after trimming and ignoring case, so
		// " User Not Found" gives R.string._003.
		String[] errors = {"user not found", "session not found", "unauthorized user for the session", "movement already registered", "movement not found"};
		int[] ids = {R.string._003, R.string._004, R.string._005, R.string._006, R.string._007};
		for (int i = 0; i < errors.length; i++)
			if (errors[i].equalsIgnoreCase(errorMessage.trim()))
				return context.getString(ids[i]);
		// Fallback looks up a string resource named "_" plus the trimmed message, so " 005 " finds
		// R.string._005; getIdentifier returns 0 when no such resource exists, and the original
		// message is returned as received.
		int id = context.getResources().getIdentifier("_" + errorMessage.trim(), "string", context.getPackageName());
		return id != 0 ? context.getString(id) : errorMessage;
	}

}
