/*
 * Runs the launch flow that decides which screen the app opens first. With no event chosen, it
 * hands off to an event-selection screen. Otherwise a background task refreshes the event from the
 * network, or falls back to the locally saved copy, and stores it in the shared application data.
 * A push-permission dialog follows, then a second background task downloads content. Its
 * completion routes to a push target, a deep link, login, profile completion, a privacy dialog or
 * the home screen. Each later step reads the event from the application data, so the order
 * initializeEvent, then init, then routing must be kept.
 */
package com.raltalix.quavovel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.domain.services.EvtUserProfileService;
import com.raltalix.quavovel.domain.services.MediolanumWowButtonService;
import com.raltalix.quavovel.repositories.EventoRepository;
import com.raltalix.quavovel.synchro.ContentDownloader;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.StatsManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * All routing methods read the event, user and ids from the application data held by the Quavovel
 * application object rather than from fields of this activity.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Overlay made visible while content downloads, only when the SHOW_WAIT config flag is set.
     */
    private RelativeLayout progressOverlay;
    private ProgressBar pbProgress;
    private ImageView ivSplash;
    /**
     * Assigned in init only when the event has a non-blank analytics code, so it may be null when
     * startHomeActivity passes it on.
     */
    private GoogleAnalyticsTracker tracker;

    /**
     * Casts the application context, so the app's Application class must be Quavovel or this
     * throws ClassCastException.
     */
    private ApplicationData_V2 getApplicationData() {
        return ((Quavovel) getApplicationContext()).getApplicationData();
    }

    private ConfigConstants getConfigConstants() {
        return ((Quavovel) getApplicationContext()).getConfigConstants();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_splash);

        ivSplash = (ImageView) findViewById(R.id.iv_splash);

        progressOverlay = (RelativeLayout) findViewById(R.id.progress_overlay);
        pbProgress = (ProgressBar) findViewById(R.id.pbWait);

        // Bundled image shown until init swaps in the event's own splash image, if it has one.
        ivSplash.setImageResource(R.drawable.splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both Utility calls are made for their effect; their return values are not used here.
        Utility.getDisplaySize(this);
        Utility.getDensity(this);
        // Runs on every onStart, so coming back to this activity repeats the whole launch flow,
        // including network refresh and downloads.
        startUpQuavovel();
    }

    private void startUpQuavovel() {
        // An event id of zero means no event is selected yet; any other id loads that event.
        if (getApplicationData().ID_EVENTO() == 0)
            choiceEvent();
        else
            initializeEvent();
    }

    private void choiceEvent() {
        // Either config flag chooses SceltaEventoActivity, otherwise EventiActivity; both clear
        // the task so Back cannot return to the splash.
        if (getConfigConstants().EVENT_CODE || getConfigConstants().QUAVOVEL_READY) {
            Intent intent = new Intent(this, SceltaEventoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, EventiActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void initializeEvent() {

        // Loads the event off the main thread; the result is handled on the main thread in
        // onPostExecute.
        new AsyncTask<Void, Void, Evento>() {

            @Override
            protected Evento doInBackground(Void... params) {
                EventoRepository eventRepository = EventoRepository.instance((Quavovel) getApplicationContext());

                Evento evento = null;

                // The refresh steps run in order: login first, then cache control, event
                // parameters and the event itself. The push keys are stored before
                // initPushProvider so it can read them, and the repository is replaced with the
                // fresh event last.
                if (IoUtils.isNetworkConnected(getApplicationContext())) {
                    try {
                        IoUtils.login(SplashActivity.this);

                        Map<CacheControl.Sezione, Date> hmCacheControl =
                                ContentDownloader.readCache(getApplicationContext(), true, getApplicationData().ID_EVENTO());
                        getApplicationData().setCacheControl(hmCacheControl);
                        ContentDownloader.readParametriEvento(SplashActivity.this);

                        evento = ContentDownloader.readEvento(SplashActivity.this);
                        getApplicationData().setEvento(evento);

                        Preferences preferences = ((Quavovel) getApplicationContext()).getPrefHelper();
                        String pushAppId = evento.getOneSignalAppKey().trim();
                        String pushRESTKey = evento.getOneSignalRESTKey().trim();
                        preferences.pushProviderAppKey(pushAppId);
                        preferences.pushProviderRESTKey(pushRESTKey);

                        ((Quavovel) getApplicationContext()).initPushProvider();

                        eventRepository.clear();
                        eventRepository.addItem(evento);
                        eventRepository.save();

                    } catch (Exception e) {
                        // Any failure is only printed. If it happens after readEvento, the local
                        // evento is already set, so the repository fallback below is skipped and
                        // that event is used.
                        e.printStackTrace();
                    }
                }

                // Fallback for the offline case or a failure before readEvento: use the first
                // saved event, if the repository has one.
                if (evento == null && !eventRepository.isEmpty()) {
                    evento = eventRepository.getFirstOrDefault();
                    getApplicationData().setEvento(evento);
                }

                // Returns the application data's event rather than the local variable. When
                // neither path set one, this is whatever was stored earlier, possibly null; init
                // checks for null.
                return getApplicationData().evento();
            }

            @Override
            protected void onPostExecute(Evento evento) {
                // Both buttons set pushAuthSupplied to true, so this non-cancelable dialog appears
                // only on the first run that reaches here. Both buttons then continue to init.
                if (!Preferences.instance(SplashActivity.this).pushAuthSupplied()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
                    alertDialogBuilder
                            .setCancelable(false)
                            .setTitle(getString(R.string.app_name) + " " + getString(R.string.msg_title_allow_push_notifications))
                            .setMessage(R.string.msg_allow_push_notifications)
                            .setPositiveButton(R.string.authorize,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Preferences.instance(SplashActivity.this).pushAuthSupplied(true);
                                            Preferences.instance(SplashActivity.this).pushEnabled(true);
                                            init();
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.not_authorize,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Preferences.instance(SplashActivity.this).pushAuthSupplied(true);
                                            Preferences.instance(SplashActivity.this).pushEnabled(false);
                                            init();
                                        }
                                    }
                            );

                    alertDialogBuilder.create().show();
                } else {
                    init();
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void init() {
        // Offline with no local cache means there is nothing to show, so a toast is raised and the
        // process is ended.
        if (!IoUtils.isNetworkConnected((Quavovel) getApplicationContext())
                && !IoUtils.isLocalCacheBuilded((Quavovel) getApplicationContext())) {
            Toast.makeText(this, getString(R.string.no_data_no_internet), Toast.LENGTH_LONG).show();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // Replaces the bundled splash with the event's remote splash image through Universal
            // Image Loader.
            if (getApplicationData().evento() != null && getApplicationData().evento().hasSplashscreen())
                ImageLoader.getInstance().displayImage(getApplicationData().evento().getSplashscreen(), ivSplash);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    if (getConfigConstants().SHOW_WAIT && pbProgress != null) {
                        progressOverlay.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected Void doInBackground(Void... unused) {

                    // Downloads the content before any routing, because the routing below reads
                    // event and user data from the application data.
                    ContentDownloader.downloadAll(getApplicationContext(), false, false);

                    // Runs an extra media check only when the event id equals 453; a failure is
                    // printed and ignored so routing still happens.
                    if (getApplicationData().ID_EVENTO() == 453) {
                        try {
                            MediolanumWowButtonService.instance(SplashActivity.this).checkForMediaDownload();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {

                    // A null event after the downloads ends the app with the same toast used for
                    // no data and no connection.
                    if (getApplicationData().evento() != null) {

                        // The user may skip login when the event needs no authentication, when
                        // groups are already loaded, or when a non-zero user id is known;
                        // otherwise the else branch opens a login screen.
                        if (!getApplicationData().evento().isAutenticazione() ||
                                getApplicationData().GROUPS() != null ||
                                getApplicationData().ID_USER() != 0) {

                            // Routing priority: a TARGET_ACTIVITY extra (set for push opens) wins.
                            // Next comes the host of the intent's data URI, then a DEEP_LINK_HOST
                            // extra, then the default route.
                            String targetActivity = getIntent().getStringExtra("TARGET_ACTIVITY");
                            if (targetActivity != null && !targetActivity.isEmpty()) {
                                startTargetActivity(targetActivity);
                            } else {
                                String deepLink = "";

                                Uri appLinkData = getIntent().getData();
                                if (appLinkData != null) {
                                    // For a data URI whose host is networking, deepLink becomes
                                    // networking and NetworkingActivity opens; a URI with no host
                                    // gives null and falls to the default route.
                                    deepLink = appLinkData.getHost();
                                } else if (getIntent().hasExtra("DEEP_LINK_HOST")) {
                                    deepLink = getIntent().getStringExtra("DEEP_LINK_HOST");
                                }

                                if (deepLink != null && !deepLink.isEmpty())
                                    startActivityFromDeepLink(deepLink);
                                else
                                    startDefaultActivity();
                            }

                        } else {

                            Intent intent;

                            // Any of the three login-related config flags selects SigninActivity,
                            // otherwise LoginActivity; unlike the other routes, no task flags are
                            // set on this intent.
                            if (getConfigConstants().USE_QRCODE_LOGIN || getConfigConstants().USE_SOCIAL_LOGIN || getConfigConstants().ALLOW_NEW_USER) {
                                intent = new Intent(SplashActivity.this, SigninActivity.class);
                            } else {
                                intent = new Intent(SplashActivity.this, LoginActivity.class);
                            }

                            intent.putExtra("HIDE_ACTION_BAR", true);
                            // Passes this class's name to the login screen under the clazz key.
                            intent.putExtra("clazz", SplashActivity.class.getName());

                            // pass the deep link host on to the login flow
                            Uri appLinkData = getIntent().getData();
                            // Only a data-URI host is forwarded here; a DEEP_LINK_HOST extra
                            // received by this activity is not copied onto the login intent.
                            if (appLinkData != null) {
                                intent.putExtra("DEEP_LINK_HOST", appLinkData.getHost());
                            }

                            intent.putExtra("MOSTRA_ACTION_BNAR", false);
                            startActivity(intent);
                        }

                    } else {
                        Toast.makeText(SplashActivity.this, getString(R.string.no_data_no_internet), Toast.LENGTH_LONG).show();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }.execute();

            // Runs right after execute, on the main thread and before onPostExecute can run, so
            // the tracker is assigned before startHomeActivity can use it.
            if (getApplicationData().evento() != null) {
                String googleAnalitics = getApplicationData().evento().getGoogleAnalitics();

                if (googleAnalitics != null && googleAnalitics.trim().length() > 0) {
                    tracker = GoogleAnalyticsTracker.getInstance();
                    tracker.startNewSession(googleAnalitics, 20, this);
                    // Custom variable slots 1 to 4 carry the device id, the USER value, the app
                    // version and the event id, then the opening is logged as a page view.
                    tracker.setCustomVar(1, "UDID", Utility.getDeviceId((Quavovel) getApplicationContext()), 1);
                    tracker.setCustomVar(2, "iOS Version",
                            ((Quavovel) getApplicationContext()).getApplicationData().USER(),
                            1);
                    tracker.setCustomVar(3, "App Version", Utility.getAppVersion(SplashActivity.this),
                            1);
                    tracker.setCustomVar(4, "Event ID",
                            ((Quavovel) getApplicationContext()).getApplicationData().evento().getId() + "",
                            3);

                    tracker.trackPageView("App opening");
                }
            }
        }
    }

    /**
     * Handles push opens. MESSAGE and CHAT need a positive id extra, otherwise they take the
     * default route. SOCIAL passes its ids on, and any other value starts nothing, leaving the
     * splash on screen.
     */
    private void startTargetActivity(String destinationActivity) {
        Intent intent = null;

        switch (destinationActivity) {
            case "MESSAGE":
                long idMessage = getIntent().getLongExtra("message_ID", 0);

                if (idMessage > 0) {
                    intent = new Intent(this, MessaggioActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.putExtra("message_ID", idMessage);
                    intent.putExtra("HIDE_MENU_BUTTON", true);
                    intent.putExtra("OPEN_HOME_ON_BACK", true);
                } else {
                    startDefaultActivity();
                }

                break;

            case "SOCIAL":
                // Missing extras default to 0, which still passes startSocialActivity's
                // idTipoOggetto >= 0 check.
                long idToSocial = getIntent().getLongExtra("ID_TO", 0);
                long idWallSocial = getIntent().getLongExtra("ID_W", 0);
                long idPostSocial = getIntent().getLongExtra("ID_P", 0);

                // Passing false makes startSocialActivity use NEW_TASK and MULTIPLE_TASK flags.
                startSocialActivity((Quavovel) getApplicationContext(), idToSocial, idWallSocial, idPostSocial, false);
                break;

            case "CHAT":
                long idUser = getIntent().getLongExtra("idUser", 0);

                if (idUser > 0) {
                    intent = new Intent(this, ChatActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.putExtra("idUser", idUser);
                    intent.putExtra("HIDE_MENU_BUTTON", true);
                    intent.putExtra("OPEN_HOME_ON_BACK", true);
                } else {
                    startDefaultActivity();
                }

                break;

            default:
                // do nothing
                break;
        }

        if (intent != null) {
            // setFlags replaces the flags added in the cases above, so MESSAGE and CHAT screens
            // open with only NEW_TASK and CLEAR_TASK set.
            intent.putExtra("IS_FROM_PUSH", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void startActivityFromDeepLink(String deepLink) {
        Intent intent = null;

        // networking is the only host recognised; any other host starts nothing.
        switch (deepLink) {
            case "networking":
                intent = new Intent(this, NetworkingActivity.class);
                break;

            default:
                // do nothing
                break;
        }

        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * The privacy dialog is shown only for events that need authentication and only until it is
     * accepted. When it does not show, a profile with required empty fields opens ProfileActivity
     * with navigation locked, otherwise home.
     */
    private void startDefaultActivity() {
        if (getApplicationData().evento().isAutenticazione()) {

            if (!Preferences.instance(this).privacyAgreed()) {

                // An empty config text is replaced with a string resource for event id 454, or a
                // placeholder in DEBUG builds; otherwise it stays empty and no dialog is shown.
                String privacyText = getConfigConstants().PRIVACY_TEXT;

                if (privacyText.isEmpty()) {
                    if (getApplicationData().ID_EVENTO() == 454)
                        privacyText = getString(R.string.privacy_policy_saint_gobain);
                    else if (getApplicationData().DEBUG)
                        privacyText = "Testo informativa sulla privacy (se previsto).";
                }

                if (!privacyText.isEmpty()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
                    alertDialogBuilder
                            .setCancelable(false)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(privacyText)
                            .setPositiveButton(R.string.authorize,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Accepting records agreement and goes straight home,
                                            // without the required-fields profile check made in
                                            // the other branches.
                                            Preferences.instance(SplashActivity.this).privacyAgreed(true);
                                            startHomeActivity();
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.not_authorize,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Refusing shows one more alert whose button ends the
                                            // process, so the app cannot be used without
                                            // agreement.
                                            Utility.showAlert(SplashActivity.this, R.string.privacy_policy_saint_gobain_not_accepted,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface alertDialog, int which) {
                                                            android.os.Process.killProcess(android.os.Process.myPid());
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );

                    alertDialogBuilder.create().show();
                } else {
                    if (((Quavovel) getApplicationContext()).getService(EvtUserProfileService.class).
                            existsRequiredEmptyFields()) {
                        Intent intent = new Intent(this, ProfileActivity.class);
                        intent.putExtra("LOCK_NAVIGATION", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        startHomeActivity();
                    }
                }
            } else {
                if (((Quavovel) getApplicationContext()).getService(EvtUserProfileService.class).
                        existsRequiredEmptyFields()) {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    intent.putExtra("LOCK_NAVIGATION", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    startHomeActivity();
                }
            }
        } else {
            if (((Quavovel) getApplicationContext()).getService(EvtUserProfileService.class).
                    existsRequiredEmptyFields()) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("LOCK_NAVIGATION", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                startHomeActivity();
            }
        }
    }

    /**
     * Builds a WebViewActivity intent pointing at a fixed page URI, used as the home screen for
     * event id 862.
     */
    private Intent getHomeIntentEvt862() {
        Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
        intent.putExtra("PAGE_URI", "https://cms.events-app.example/public/862/Home/index.html");
        return intent;
    }

    /**
     * Exactly one home function opens that function directly; any other count, for example two,
     * opens HomeActivity with a cleared task.
     */
    protected void startHomeActivity() {
        List<Funzione> listaFunzioni = getApplicationData().findFunzioniHome();
        if (listaFunzioni.size() == 1) {
            Funzione funzione = listaFunzioni.get(0);
            Intent intent;
            Statistica stat;

            TipoOggetto to = null;
            // With exactly one object type, the first object's Id feeds the statistic. An empty
            // list, a missing key or a non-Long value throws, the exception is swallowed, and the
            // id stays 0.
            if (funzione.getTipiOggetto() != null && funzione.getTipiOggetto().size() == 1) {
                to = (TipoOggetto) funzione.getTipiOggetto().get(0);

                Long oggettoId = 0L;
                try {
                    oggettoId = (Long) ((Map) to.getOggetti().get(0)).get("Id");
                } catch (Exception e) {
                }

                if (getApplicationData().ID_EVENTO() == 862)
                    intent = getHomeIntentEvt862();
                else
                    intent = DeaActivity.createIntentForTO(tracker, SplashActivity.this, to);

                stat = new Statistica((Quavovel) getApplicationContext(), oggettoId,
                        StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
            } else {
                // With zero or several object types, the function's object-type list opens and the
                // statistic records the function id instead.
                intent = new Intent(SplashActivity.this, TipoOggettoListaActivity.class);
                intent.putExtra("IdFunzione", funzione.getId());

                stat = new Statistica((Quavovel) getApplicationContext(), funzione.getId(),
                        StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
            }

            // to is null on the list path; the statistic, the object type and the intent are all
            // handed to DeaActivity to start.
            DeaActivity.avviaActivity(SplashActivity.this, stat, to, intent);
        } else {
            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Also public and static, so it can be called with just the application object. It builds an
     * HtmlActivity intent from the object type's first object, and does nothing when idTipoOggetto
     * is negative.
     */
    public static void startSocialActivity(Quavovel application, long idTipoOggetto, long idWall, long idPost, boolean isFromInasLib) {
        if (idTipoOggetto >= 0) {
            Intent intent = new Intent(application, HtmlActivity.class);
            TipoOggetto tipoOggetto = application.getApplicationData().findTipoOggetto(idTipoOggetto);
            String titolo = "";
            if (tipoOggetto.getLabelTipoOggetto() != null)
                titolo = tipoOggetto.getLabelTipoOggetto();

            Map<String, Object> obj = (Map<String, Object>) tipoOggetto.getOggetti().get(0);
            // The title defaults to the type label, or an empty string. It is overridden by the
            // first key whose key plus @@titolo entry reads true, case-insensitive. For example,
            // Nome paired with a Nome@@titolo value of true gives Nome's value. A missing entry
            // becomes the string null and never matches.
            for (String key : obj.keySet()) {
                if ("true".equalsIgnoreCase("" + obj.get(key + "@@titolo"))) {
                    titolo = "" + obj.get(key);
                    break;
                }
            }
            intent.putExtra("titolo", titolo);
            intent.putExtra("isModuloSocial", true);
            intent.putExtra("ID_W", idWall);
            intent.putExtra("ID_P", idPost);
            intent.putExtra("OPEN_HOME_ON_BACK", true);
            intent.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(obj));

            // The URL is read from Url, falling back to url. A value not starting with http is
            // made absolute by prefixing BASE_URL.
            String url = (String) ((Map) tipoOggetto.getOggetti().get(0)).get("Url");
            if (url == null)
                url = (String) ((Map) tipoOggetto.getOggetti().get(0)).get("url");
            if (!url.startsWith("http"))
                url = ApplicationData_V2.BASE_URL + url;

            // ID_P and ID_W are added only when positive, so the default 0 from a missing push
            // extra leaves the URL without them.
            if (idPost > 0)
                url = Utility.checkUrlParameters(url, "ID_P", String.valueOf(idPost));

            if (idWall > 0)
                url = Utility.checkUrlParameters(url, "ID_W", String.valueOf(idWall));

            // With the SOCIAL_FILTER_POSTS flag set, UPO=1 is also added to the URL.
            if (application.getConfigConstants().SOCIAL_FILTER_POSTS)
                url = Utility.checkUrlParameters(url, "UPO", "1");


            intent.putExtra("url", url);
            // Calls flagged as coming from the library open without history; all other calls open
            // in a new task that may run alongside others.
            if (isFromInasLib) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            application.startActivity(intent);
        }
    }
}
