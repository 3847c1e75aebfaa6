package com.raltalix.quavovel.application.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconConsumer;
import com.blueup.ibeacon.IBeaconManager;
import com.blueup.ibeacon.MonitorNotifier;
import com.blueup.ibeacon.RangeNotifier;
import com.blueup.ibeacon.Region;
import com.blueup.ibeacon.service.IBeaconService;
import com.raltalix.quavovel.domain.models.DeaBeacon;
import com.raltalix.quavovel.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Binds to IBeaconService through IBeaconManager, ranges and monitors one Region per beacon passed
 * to the constructor, and hands non-empty range results to one listener on the UI thread.
 */
public class BeaconsManager implements IBeaconConsumer{
	
	/**
	 * All periods are in milliseconds. Each cycle scans for 250 ms and then waits 1000 ms, and
	 * foreground and background use the same timing.
	 */
	private static final int FOREGROUND_BETWEEN_SCAN_PERIOD = 1000; 	// 1 sec
	private static final int FOREGROUND_SCAN_PERIOD = 250; 				// 0.250sec
	private static final int BACKGROUND_BETWEEN_SCAN_PERIOD = 1000; 	// 1 sec
	private static final int BACKGROUND_SCAN_PERIOD = 250; 				// 0.250sec
	
	/**
	 * Monitor held when writing locked and stopPending.
	 */
	private final Object lockThis = new Object();
	
	/**
	 * Interfaccia dell'evento per trattare la beacon presenti
	 */	
	public interface OnBeaconDetected {
		/**
		 * Runs on the UI thread and only ever receives a non-empty list.
		 */
		void beaconDetected(BeaconList beacons);
	}
	
	/**
	 * Array dei beacon presenti vicino al dispositivo
	 */
	public static class BeaconList extends ArrayList<DeaBeacon> {
		public BeaconList(){
			super();
		}
		/**
		 * Costruttore del BeaconList
		 * @param beacons Gli iBeacons raccolti
		 */
		public BeaconList(@NonNull Collection<? extends IBeacon> beacons){
			super();
			// Input order is kept, and each beacon is logged before being copied.
			for (IBeacon beacon : beacons) {
				Log.d("BEACON", "[UUID] = "+ beacon.getProximityUuid() + "; [MAJOR] = " + beacon.getMajor() + "; [MINOR] = " + beacon.getMinor() + "; [PROXIMITY] = " + beacon.getProximity());
				this.add(beacon.getProximityUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getProximity());
			}
		}
		
		/**
		 * Aggiunge un beacon alla lista
		 * @param udid l'udid del beacon
		 * @param major il major del beacon
		 * @param minor il minor del beacon
		 * @param proximity la proximity del beacon
		 */
		public void add(String udid, int major, int minor, int proximity) { 
			super.add(new DeaBeacon(udid, major, minor, proximity)); 
		};
	}
	private Activity activity;
	
	/**
	 * Set while a range callback builds its list. Any callback that arrives meanwhile is dropped,
	 * not queued.
	 */
	private boolean locked;
	
	/**
	 * Set by stopService and cleared by startServiceInternal. While it is set, range results never
	 * reach the listener.
	 */
	private boolean stopPending;
	
	private IBeaconManager beaconManager;
	private OnBeaconDetected onBeaconDetected; 
	private List<Region> regions;
	
	/** 
	 * Costruttore del BeaconsManager
	 * @param activity L'activity chiamante
	 * @param beacons L'array di beacon di cui si vogliono catturare i segnali
	 */
	public BeaconsManager(Activity activity, BeaconList beacons){
		this.activity = activity;
		this.locked = false;
		this.stopPending = false;
		beaconManager = IBeaconManager.getInstanceForApplication(getApplicationContext());
		regions = new ArrayList<Region>();
		for (DeaBeacon beacon : beacons) {
			// The UDID is used both as the region UUID and as the region id, so beacons sharing a
			// UDID produce regions with the same id.
			addRegion(beacon.getUdid(), beacon.getUdid(), beacon.getMajor(), beacon.getMinor());	
		}
	}
	
	/**
	 * Metodo chiamato alla connessione del servizio: registra i notifier e avvia ranging e monitoring
	 */
	@Override
	public void onIBeaconServiceConnect() {
		
		// Monitoraggio per l'ingresso uscita di una regione
		beaconManager.setMonitorNotifier(new MonitorNotifier() {
			/**
			 * Metodo chiamato all'ingresso in una regione
			 */
			@Override
			public void didEnterRegion(Region arg0) {
			}

			/**
			 * Metodo chiamato all'uscita da una regione
			 */
			@Override
			public void didExitRegion(Region arg0) {
			}

			/**
			 * Metodo chiamato ad ogni variazione di stato
			 */
			@Override
			public void didDetermineStateForRegion(int i, Region arg0) {
			}
		});
		
		// Range notifier
		beaconManager.setRangeNotifier(new RangeNotifier() {
			
			@Override
			public void didRangeBeaconsInRegion(final Collection<IBeacon> iBeacons, Region region) {
				// Results arriving after stopService are discarded until the next start.
				if (BeaconsManager.this.isStopPending()) {
					return;
				} else if (BeaconsManager.this.isLocked()) {
					return;
				}
				// The lock covers only building the list. The listener is posted to the UI thread,
				// so it may still be running after the lock is released.
				BeaconsManager.this.setLocked(true);
				
				if (!iBeacons.isEmpty()){
					final BeaconList list = new BeaconList(iBeacons);
					if(BeaconsManager.this.onBeaconDetected!=null){
						BeaconsManager.this.activity.runOnUiThread(new Runnable(){
							public void run(){
								BeaconsManager.this.onBeaconDetected.beaconDetected(list);
							}
						});
					}
				}
				BeaconsManager.this.setLocked(false);
			}
		});
		
		// A RemoteException on one region is logged and the loop goes on with the others. Ranging
		// starts for every region before monitoring starts for any.
		for (Region region : regions) {
			try {
				beaconManager.startRangingBeaconsInRegion(region);
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
		}
		
		for (Region region : regions) {
			try {
				beaconManager.startMonitoringBeaconsInRegion(region);
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
		}
	}

	/**
	 * Ottieni il context dell'applicazione
	 */
	@Override
	public Context getApplicationContext() {
		return activity.getApplicationContext();
	}
	
	/**
	 * Chiama il bind service
	 */
	@Override
	public boolean bindService(Intent intent, ServiceConnection conn, int mode){
		return getApplicationContext().bindService(intent, conn, mode);
	}
	
	/**
	 * Chiama un unbind service
	 */
	@Override
	public void unbindService(ServiceConnection conn){
		getApplicationContext().unbindService(conn);
	}
	
	/**
	 * Imposta il lock
	 */
	private void setLocked(boolean locked){
		synchronized(lockThis){
			this.locked = locked;
		}
	}
	
	/**
	 * Si chiede se il blocco degli stop è pendente
	 * @return Vero se è pendente, falso altrimenti
	 */
	private boolean isStopPending() {
		return stopPending;
	}
	/**
	 * Imposta se il blocco degli stop è pendente
	 * @param stopPending Il valore da impostare
	 */
	private void setStopPending(boolean stopPending){
		synchronized(lockThis){
			this.stopPending = stopPending;
		}
	}

	/**
	 * Si chiede se il lock è attivo
	 * @return Vero se è attivo, falso altrimenti
	 */
	private boolean isLocked(){
		return locked;
	}
	
	/**
	 * Aggiunge una regione su cui monitorare il segnale
	 * @param uuid L'UUID del beacon attorno cui raggiungere il segnale
	 * @param id L'ID del beacon
	 * @param major Il major del beacon
	 * @param minor Il minor del beacon
	 */
	private void addRegion(String uuid, String id, int major, int minor){
		Region region = new Region(uuid, id, major, minor);
		regions.add(region);
	}
	
	/**
	 * Imposta l'evento da chiamare al riconoscimento del beacon
	 * @param onBeaconDetected L'evento da attivare alla rilevazione del beacon
	 */
	public void setOnBeaconDetected(OnBeaconDetected onBeaconDetected){
		this.onBeaconDetected = onBeaconDetected;
	}
	
	/**
	 * Avvia il servizio di ascolto dei beacon se hardware e permessi lo consentono
	 * @param setMode Se vero, avvia in modalità background
	 */
	public void startService(boolean setMode){
		// Checks run in this order: already bound, BLE feature, adapter present and enabled,
		// permissions. Any failure returns silently and nothing is started.
		if (beaconManager.isBound(this)){  										// Controllare se il bind è già stato fatto
			return;
		} else if (!getApplicationContext()										// Controllare se le carratteristiche hardware vengono supportate
				.getPackageManager()											// se non sono supportate chiudere subito
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			return;
		} else {
			BluetoothAdapter bluetoothAdapter  = 								// Valutare il profilo bluetooth
					BluetoothAdapter.getDefaultAdapter();
			if ((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled()) { 	// se non è presente o non è attivo non fare il bind
				return;
			}
		}
		if (!PermissionsUtils.checkForPermissionsBeacon(activity)){ 			// Controllo sui permessi
			return;
		}
		startServiceInternal(setMode);
	}
	
	private void startServiceInternal(boolean setMode){
		// Cleared before binding, so results from the new session are not discarded.
		setStopPending(false);
		activity.startService(									 	// Avvio del servizio che ascolta i beacon
			new Intent(activity, IBeaconService.class));
		
		//Imposta i tempi di rilevazione
		beaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);
		beaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
		beaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
		beaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);
		
		beaconManager.bind(this);
		// Takes effect only if isBound already reports true immediately after bind.
		setBackgroundMode(setMode); // Attiva la modalità di scan in base al parametro
	}
	
	/**
	 * Imposta la modalità di ascolto del beacon in base ad un parametro
	 * @param setMode Se vero, imposta la modalità di ascolto in background
	 */
	public void setBackgroundMode(boolean setMode){
		if (beaconManager.isBound(this)){	// Si considera setMode=true comando di set di modalità background
			beaconManager.setBackgroundMode(this, setMode);
		}
	}

	/**
	 * Stoppare entrambi i servizi (sia l'UnBind che il Background)
	 */
	public void stopService(){
		// Set before the bound check, so results stop reaching the listener even when the method
		// returns early.
		setStopPending(true);
		if (!beaconManager.isBound(this)) 											// Controllo sul bind
			return;
		
		try {																		// Tentativo di STOP RANGING
			// Unlike the start loops, here a RemoteException ends the loop and skips the remaining
			// regions.
			for (Region region : regions) {
				beaconManager.stopRangingBeaconsInRegion(region);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		try {																		// Tentativo di STOP MONITORING
			for (Region region : regions) {
				beaconManager.stopMonitoringBeaconsInRegion(region);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Any exception from unbinding or stopping the service is swallowed, so this step never
		// throws.
		try	{																		// Stoppa l'intero blocco di ascolto dei beacon
			if (beaconManager.isBound(this)) 
				beaconManager.unBind(this);
			activity.stopService(new Intent(activity, IBeaconService.class));
		}
		catch (Exception e) { }
		
	}
}
