/*
 * Application subclass that builds the process-wide services at startup and hands them out to the
 * rest of the app. onCreate installs a crash handler first, then creates the config and shared
 * data. It then fills that data from device settings and stored preferences, restores the saved
 * event, and sets up domain services and the image loader, in that order because later steps read
 * what earlier ones stored. Preferences and the database helper are created lazily under their own
 * locks, and logout and event change tear down the state held here. The protected getters and the
 * empty public hooks can be overridden by subclasses.
 */
package com.raltalix.quavovel;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.multidex.MultiDexApplication;

import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.providers.OneSignalProvider;
import com.garvezo.pushnotifications.providers.PushProvider;
import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.receivers.PushOpened;
import com.raltalix.quavovel.application.receivers.PushReceived;
import com.raltalix.quavovel.application.services.BackgroundService;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.services.DomainServiceFactory;
import com.raltalix.quavovel.domain.services.IDomainService;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.repositories.EventoRepository;
import com.raltalix.quavovel.ui.components.StatsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Quavovel extends MultiDexApplication {

    private ApplicationData_V2 applicationData;
    /**
     * There is one lock for the database helper and another for the preferences helper, so each is
     * built at most once even when several threads ask for it at the same time. Logout and event
     * change take the database lock too.
     */
    private final Object dbHelperLocker = new Object();
    private final Object prefHelperLocker = new Object();
    private Preferences preferencesHelper;
    private ConfigConstants configConstants;
    private DatabaseHelper databaseHelper;
    /**
     * Stays null until startBackgroundWatcher runs with the background service enabled;
     * stopBackgroundWatcher does nothing while it is null.
     */
    private BackgroundService.Watcher backgroundWatcher;
    private PushProvider pushProvider;
    private DomainServiceFactory domainServiceFactory;
    /**
     * This class only ever sets it to true: here in onCreate and again on every ON_STOP.
     */
    public boolean goneInBackground;

    public void onCreate() {
        super.onCreate();

        goneInBackground = true;

        // Installed before any other setup step, so a crash inside the remaining steps is still
        // logged and reported.
        initUncaughtExceptionHandler();

        configConstants = new ConfigConstants(this);
        // Must exist before the init steps below, which all write into it or read from it.
        applicationData = new ApplicationData_V2(this);

        initAppGeneral();
        initEventParams();
        initDomainServiceFactory();
        initNostraImageLoader();

        // Observes the whole process rather than one activity, so ON_START fires when the first
        // activity becomes visible and ON_STOP when the last one leaves.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver());
    }

    private void initAppGeneral() {
        // Built before anything reads it, such as the UDID that initPushProvider passes to the
        // push parameters later in onCreate.
        Utility.buildDeviceId(this);

        applicationData.FILES_DIR = getFilesDir().toString();

        // APPLICATION AND DEVICE GENERAL SETTINGS
        String lingua = Locale.getDefault().getLanguage().toUpperCase();
        // For example, a device set to Italian stores "IT".
        applicationData.LINGUA = lingua;

        applicationData.APP_FULL_VERSION = Utility.getAppFullVersion(this);

        // CHECK IF APP IS UPDATED
        if (getPrefHelper().currentAppVersion() < getCurrentAppVersion()) {
            // Runs only when the stored version is lower than the one this build reports; the new
            // number is saved right after, so the reset happens once per upgrade. Subclasses
            // report their version by overriding getCurrentAppVersion.
            onLogoutAction();

            getPrefHelper().currentAppVersion(getCurrentAppVersion());
        }
    }

    private void initUncaughtExceptionHandler() {
        // Handler Generale Delle Eccezioni (catch della Uncatched Exc.)
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, final Throwable paramThrowable) {
                // The trace is written to the local log file first, so it is kept even if the
                // upload below fails.
                String stackTrace = QuavovelLogUtils
                        .traceError(Quavovel.this, paramThrowable);

                // Payload for the remote log: an empty message, the full stack trace and the crash
                // time.
                LinkedTreeMap data = new LinkedTreeMap();
                data.put("Message", "");
                data.put("StackTrace", stackTrace);
                data.put("Timestamp", new Date());

                // The upload runs on a new thread because the crashing thread may be the main
                // thread, where Android rejects network calls.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Evento evento = applicationData.evento();

                            // Without a loaded event there are no keys to build the auth header,
                            // so nothing is sent.
                            if (evento == null) {
                                return;
                            }

                            // The basic-auth key is built from the event's app key and client key.
                            String _key = WebApiGateway.getBasicAuthKey(evento
                                    .getQuavovelAppKey(), evento.getQuavovelClientKey());

                            WebApiGateway.post(Quavovel.this, _key, "Logging/logException", data, new TypeToken<JsonElement>() {
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                // wait for the log upload before killing the process
                while (t.isAlive()) {
                }

                // The process is ended here, so the system's default crash handling is not run for
                // this crash.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    private void initDomainServiceFactory() {
        domainServiceFactory = new DomainServiceFactory(this);
    }

    private void initNostraImageLoader() {
        // The loader is a process-wide singleton, so it is configured only once per process.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).build();

            // Every image load goes through MyImageDownloader, which adds the auth cookie; images
            // are cached in memory and on disk by default.
            ImageLoaderConfiguration imgLoaderConfig = new ImageLoaderConfiguration.Builder(
                    getApplicationContext()).defaultDisplayImageOptions(options)
                    .imageDownloader(new MyImageDownloader(this)).build();

            ImageLoader.getInstance().init(imgLoaderConfig);
        }
    }

    /**
     * The base class reports -1; the upgrade check in initAppGeneral compares the stored version
     * against this value.
     */
    protected int getCurrentAppVersion() {
        return -1;
    }

    private void initEventParams() {
        applicationData.ID_CLIENTE(getIdCliente());

        long eventId = getPrefHelper().eventId();

        // One stored event id switches the three static server URLs to another host set. This must
        // happen before initPushProvider, which passes BASE_URL as the push API host.
        if (eventId == 822) {
            ApplicationData_V2.BASE_URL = "https://export.sample-event.example/";
            ApplicationData_V2.QUAVOVEL_API_URL = "https://cms.sample-event.example";
            ApplicationData_V2.WEB_API_URL = "https://webapi.sample-event.example/";
        }

        // A stored event is restored only when it matches the id this build expects; with the base
        // getEventId, which reads the same preference, any positive stored id matches. Otherwise
        // the expected id goes to the two-argument ID_EVENTO overload, and no push provider is set
        // up here.
        if (eventId > 0 && getEventId() == eventId) {
            applicationData.ID_EVENTO(eventId);

            EventoRepository _repository = EventoRepository.instance(this);
            // The first stored event row becomes the current event, which the date utilities and
            // the crash reporter read.
            Evento evt = _repository.getFirstOrDefault();

            applicationData.setEvento(evt);

            initPushProvider();
        } else {
            applicationData.ID_EVENTO(this, getEventId());
        }
    }

    public void initPushProvider() {
        // Reads the preferencesHelper field directly rather than through getPrefHelper, so it
        // needs that field to have been created earlier, as getPrefHelper does during onCreate.
        long eventId = preferencesHelper.eventId();
        String appKey = preferencesHelper.pushProviderAppKey();
        String clientKey = preferencesHelper.pushProviderRESTKey();
        String cookieToken = preferencesHelper.authCookie();

        PushParams params = new PushParams();
        params.setApiHost(ApplicationData_V2.BASE_URL)
                .setEventId(eventId)
                .setUserId(applicationData.ID_USER())
                .setUDID(Utility.getDeviceId(this))
                .setClientKey(clientKey)
                .setLanguage(applicationData.LINGUA)
                .setAuthCookie(cookieToken);

        // The app key is passed apart from the params; the device-id callback in getPushProvider
        // fills in the channels later.
        getPushProvider().initialize(appKey, params);
    }

    public void customizeEventParameters() {

    }

    public ApplicationData_V2 getApplicationData() {
        return applicationData;
    }

    public ConfigConstants getConfigConstants() {
        return configConstants;
    }

    public PushProvider getPushProvider() {
        if (pushProvider == null) {
            // Created on first use and reused afterwards. The callback below runs when the push
            // service reports this device's id.
            pushProvider = new OneSignalProvider(
                    this, "YOUR_PUSH_SENDER_ID",
                    new PushOpened(this), new PushReceived(this), new DeviceIdReceivedCallback() {
                @Override
                public void notify(String pushClientDeviceId) {
                    getPrefHelper().pushClientDeviceId(pushClientDeviceId);

                    // The channel list is rebuilt each time an id arrives and is stored on the
                    // provider's params before any subscription.
                    List<String> channels = Utility.buildPushChannel(Quavovel.this.getApplicationContext());

                    getPushProvider().getPushParams()
                            .setPushChannels(channels);

                    // A per-user chat channel, such as "chat_42" for user id 42, is set only when
                    // the user id is positive.
                    if (applicationData.ID_USER() > 0) {
                        getPushProvider().getPushParams()
                                .setChatChannel("chat_" + applicationData.ID_USER());
                    }

                    // Subscribing needs both a non-empty device id and push enabled in
                    // preferences; otherwise all channels are dropped. Turning push off therefore
                    // takes effect the next time the id is reported.
                    boolean canPush = !pushClientDeviceId.isEmpty() && getPrefHelper().pushEnabled();
                    if (canPush) {
                        getPushProvider().subscribeChannels(pushClientDeviceId, channels);
                    } else {
                        getPushProvider().unsubscribeAllChannels();
                    }
                }
            });
        }

        return pushProvider;
    }

    protected long getEventId() {
        // The base class reads the stored preference; a subclass can override this to fix one
        // event, and getIdCliente below works the same way.
        return getPrefHelper().eventId();
    }

    protected long getIdCliente() {
        return getPrefHelper().customerId();
    }

    public <T> T getService(Class<T> theClass) {
        // Delegates to the factory built in onCreate, so it must not be called before
        // initDomainServiceFactory has run.
        return domainServiceFactory.getDomainService(theClass);
    }

    public Collection<IDomainService> getDomainServiceList() {
        return domainServiceFactory.getDomainServiceList();
    }

    public DatabaseHelper getDbHelper() {
        // The lock makes the check and the creation one atomic step, so concurrent callers share
        // one DatabaseHelper.
        synchronized (dbHelperLocker) {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(this);
            }

            return databaseHelper;
        }
    }

    public Preferences getPrefHelper() {
        synchronized (prefHelperLocker) {
            if (preferencesHelper == null) {
                preferencesHelper = new Preferences(this);
            }

            return preferencesHelper;
        }
    }

    public void startBackgroundWatcher() {
        // The field is cleared first, so after a call with the flag off, stopBackgroundWatcher
        // does nothing.
        backgroundWatcher = null;
        if (getConfigConstants().ENABLE_BACKGROUND_SERVICE) {
            backgroundWatcher = new BackgroundService.Watcher();
            backgroundWatcher.startWatch(this);
        }
    }

    public void stopBackgroundWatcher() {
        if (backgroundWatcher != null) {
            backgroundWatcher.stopWatch(this);
        }
    }

    public void onLogoutAction() {
        // Resets privacy consent through Preferences.instance rather than getPrefHelper, stops
        // background work and drops all tables if a helper exists. The helper itself stays open
        // for reuse.
        Preferences.instance(this).privacyAgreed(false);
        stopBackgroundWatcher();

        synchronized (dbHelperLocker) {
            if (databaseHelper != null) {
                databaseHelper.dropAllTables();
            }
        }
    }

    public void onChangeEventAction() {
        // Besides logging out, it leaves every push channel, then closes and clears the database
        // helper so the next getDbHelper call opens a new one.
        onLogoutAction();
        getPushProvider().unsubscribeAllChannels();

        synchronized (dbHelperLocker) {
            if (databaseHelper != null) {
                databaseHelper.close();
                databaseHelper = null;
            }
        }
    }


    /**
     * Hooks and default values for subclasses to override; the base class does nothing, or returns
     * false, null or -1.
     */
    public void showInformativa() {

    }

    public void checkFunzioniBeforeRender(List<Funzione> funzioniAll) {

    }

    public boolean handleFunzioneClick(Activity activity, Funzione funzione) {
        return false;
    }

    public Drawable getBackgroundDrawable() {
        return null;
    }

    public int getActionBarCustomTextColor() {
        return -1;
    }

    public int getActionBarCustomFillColor() {
        return -1;
    }

    public int getPrivacyBundleResId() {
        return -1;
    }

    /**
     * Process-wide lifecycle listener, registered in onCreate.
     */
    class ApplicationObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onForeground() {
            // Each time the app comes to the foreground, an app-opening statistic is queued with
            // StatsManager, with zeros and UNKNOWN for the other fields.
            Statistica statistica = new Statistica(
                    (Quavovel) getApplicationContext(),
                    0,
                    StatsManager.StatsType.APPOPENING,
                    0,
                    StatsManager.StatsType.UNKNOWN);
            StatsManager.getInstance().addStats(statistica);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onBackground() {
            goneInBackground = true;
        }
    }

    private class MyImageDownloader extends BaseImageDownloader {

        MyImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection connection = super.createConnection(url, extra);
            // The cookie is read on every request, so a login or logout applies to the next image
            // without rebuilding the loader.
            String cookie = getPrefHelper().authCookie();
            // Image requests to the app's own hosts carry the stored auth cookie, so protected
            // images load with the user's session.
            if (ApplicationData_V2.isServerUrl(url)) {
                connection.addRequestProperty("Cookie", cookie);
            }

            return connection;
        }
    }
}
