/*
 * Holds the app-wide services for one Quavovel context: preferences, the event manager, the push
 * provider, the auth cookie and a cached device id. The constructor wires OneSignal push so that
 * each time a device id arrives, it is stored and channel subscriptions follow the user's push
 * setting. init must then be called to read the cookie and load events.
 */
package com.raltalix.quavovel;

import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.providers.OneSignalProvider;
import com.garvezo.pushnotifications.providers.PushProvider;
import com.google.android.gms.iid.InstanceID;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.receivers.PushOpened;
import com.raltalix.quavovel.application.receivers.PushReceived;
import com.raltalix.quavovel.managers.ManagerEventi;

import java.util.List;
import java.util.Random;

public class ApplicationManager {
    private long idCliente;
    private Preferences preferences;
    private Quavovel quavovelContext;
    private String authCookie;
    private ManagerEventi managerEventi;
    private PushProvider pushProvider;
    private String deviceId;

    public ApplicationManager(Quavovel quavovel) {
        quavovelContext = quavovel;
        idCliente = quavovel.getIdCliente();
        managerEventi = new ManagerEventi(this);
        preferences = new Preferences(quavovel);

        // The callback sets the channel list on the push params before branching, so the params
        // hold the current channels even when all channels are unsubscribed.
        pushProvider = new OneSignalProvider(quavovel, "YOUR_PUSH_SENDER_ID",
                new PushOpened(quavovel),
                new PushReceived(quavovel),
                new DeviceIdReceivedCallback() {
                    @Override
                    public void notify(String deviceId) {
                        ApplicationManager.this.preferences.pushClientDeviceId(deviceId);

                        List<String> channels = Utility.buildPushChannel(getQuavovelContext());
                        ApplicationManager.this.pushProvider.getPushParams().setPushChannels(channels);


                        // Subscribes only with a non-empty id and push enabled; otherwise every
                        // channel subscription is dropped.
                        if (!deviceId.isEmpty() && ApplicationManager.this.quavovelContext.getPrefHelper().pushEnabled()) {
                            ApplicationManager.this.pushProvider.subscribeChannels(deviceId, channels);
                        } else {
                            ApplicationManager.this.pushProvider.unsubscribeAllChannels();
                        }

                    }
                });


    }

    public Quavovel getQuavovelContext() {
        return quavovelContext;
    }


    public Preferences getPreferences() {
        return preferences;
    }


    /**
     * Returns a new helper on every call, so onUserLogout works on a fresh instance.
     */
    public DatabaseHelper getDbHelper() {
        return new DatabaseHelper(quavovelContext);
    }


    public String getAuthCookie() {
        return authCookie;
    }

    public ManagerEventi getManagerEventi() {
        return managerEventi;
    }

    public PushProvider getPushProvider() {
        return pushProvider;
    }

    public long getIdCliente() {
        return idCliente;
    }

    /**
     * The id is built on first use and rebuilt only while it is still null or empty.
     */
    public String getDeviceId() {
        if(deviceId == null || deviceId.isEmpty())
            this.deviceId = buildDeviceId();

        return this.deviceId;
    }

    private String buildDeviceId() {
        String deviceId = InstanceID.getInstance(quavovelContext).getId();

        // Falls back to a random long when no instance ID is available. A short value is
        // left-padded with zeros to ten characters: 12345 gets five zeros and becomes 0000012345.
        if(deviceId == null || deviceId.isEmpty()) {
            final String baseId = "0";
            deviceId = new Random().nextLong() + "";
            if (deviceId.length() < 9) {
                for (int p = deviceId.length(); p <= 9; p++) {
                    deviceId = baseId + deviceId;
                }
            }
        }

        return deviceId;
    }

    /**
     * authCookie stays null until this runs, so getAuthCookie is only meaningful after init.
     */
    public final void init() {
        authCookie = this.preferences.authCookie();

        this.managerEventi.load();
    }

    public void onUserLogout() {
        getDbHelper().dropAllTables();
    }

    public void onEventoChanged() {
        managerEventi.unload();
    }
}
