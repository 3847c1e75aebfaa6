package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.ui.adapters.navigation.NavigationDrawerManager;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens. setContentView puts the screen's layout inside a common frame
 * (dea_activity_frame): an action bar (back, side-menu, title, extra and share buttons) coloured
 * from the event, the event header image, the event background and the side menu built by
 * NavigationDrawerManager. Subclasses tune it through the hooks below. It also routes the local
 * broadcasts (push messages, NavigationDrawerManager.ACTION_UPDATE_UI) and opens the event's
 * functions and object types (createIntentForTO / avviaActivity).
 */
public class DeaActivity extends AppCompatActivity {

    /** Analytics tracker, set when the event has a Google Analytics code. */
    protected GoogleAnalyticsTracker tracker;
    /** Statistic of what this screen shows, parent of what it opens; null when none. */
    protected Statistica stat;

    private Handler handler;
    private DrawerLayout drawerLayout;
    private NavigationDrawerManager navigationDrawerManager;
    private CallbackManager fbCallbackManager;

    /**
     * Only the actions registered in onCreate arrive here, so anything that is neither
     * ACTION_UPDATE_UI nor one of the two RECEIVED actions is one of the two OPENED actions.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NavigationDrawerManager.ACTION_UPDATE_UI.equals(action))
                updateUI();
            else if (MessaggiActivity.ACTION_PUSH_MESSAGE_RECEIVED.equals(action) || ChatActivity.ACTION_CHAT_MESSAGE_RECEIVED.equals(action))
                onPushMessageReceived(context, intent);
            else
                onPushMessageOpened(context, intent);
        }
    };

    public Quavovel getQuavovelContext() {
        return (Quavovel) getApplicationContext();
    }

    public ApplicationData_V2 getApplicationData() {
        return getQuavovelContext().getApplicationData();
    }

    public ConfigConstants getConfigConstants() {
        return getQuavovelContext().getConfigConstants();
    }

    /** A handler on the main thread. */
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the frame has its own action bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        handler = new Handler(Looper.getMainLooper());

        Evento evento = getApplicationData().evento();
        // With no code, or only blanks, tracker stays null and createIntentForTO skips page
        // tracking.
        if (evento != null && evento.getGoogleAnalitics() != null && !evento.getGoogleAnalitics().trim().isEmpty())
            tracker = GoogleAnalyticsTracker.getInstance();

        IntentFilter filter = new IntentFilter(NavigationDrawerManager.ACTION_UPDATE_UI);
        filter.addAction(MessaggiActivity.ACTION_PUSH_MESSAGE_RECEIVED);
        filter.addAction(MessaggiActivity.ACTION_PUSH_MESSAGE_OPENED);
        filter.addAction(ChatActivity.ACTION_CHAT_MESSAGE_RECEIVED);
        filter.addAction(ChatActivity.ACTION_CHAT_MESSAGE_OPENED);
        // The receiver is registered for the whole life of the activity and removed only in
        // onDestroy, so screens in the back stack still receive updates and push messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // statistics collected so far go to the server
        StatsManager.getInstance().send(this);
    }

    /**
     * A Facebook callback manager for a share dialog started from this screen; the screen's
     * activity results are forwarded to it.
     */
    public CallbackManager createFbCallbackManager() {
        // Each call replaces the previous manager, so only the most recently created one receives
        // activity results.
        fbCallbackManager = CallbackManager.Factory.create();
        return fbCallbackManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that the Facebook manager consumes never reaches super or the subclass's
        // handling.
        if (fbCallbackManager != null && fbCallbackManager.onActivityResult(requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Inflates the screen's layout into the frame's content area, then builds the action bar, the
     * header, the background and the side menu.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The frame is inflated only on the first call. Later calls replace only the content area,
        // rebind the buttons and build a new NavigationDrawerManager on the same drawer.
        if (drawerLayout == null) {
            super.setContentView(R.layout.dea_activity_frame);
            drawerLayout = (DrawerLayout) findViewById(R.id.relativeLayoutMain);
        }
        ViewGroup content = (ViewGroup) findViewById(R.id.dea_content_frame);
        // Clearing first makes a second setContentView replace the screen's layout instead of
        // stacking a second one under it.
        content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, content, true);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    navigationDrawerManager.hide();
                else
                    navigationDrawerManager.show();
            }
        });
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildPopupMenu(v);
            }
        });

        navigationDrawerManager = new NavigationDrawerManager(this);
        navigationDrawerManager.build(drawerLayout);
        buildFrame();
    }

    /** Colours, title, buttons, header image and background from the current event. */
    private void buildFrame() {
        Quavovel app = getQuavovelContext();
        ViewGroup actionBar = (ViewGroup) findViewById(R.id.actionbar);

        if (hideActionBar()) {
            findViewById(R.id.actionbar_container).setVisibility(View.GONE);
        } else {
            // -1 means no custom colour is set, so the theme's colour is used.
            int fill = app.getActionBarCustomFillColor() != -1 ? app.getActionBarCustomFillColor() : ThemeSettings.ActionBar.fillColor(app);
            int text = app.getActionBarCustomTextColor() != -1 ? app.getActionBarCustomTextColor() : ThemeSettings.ActionBar.textColor(app);
            actionBar.setBackgroundColor(fill);

            TextView title = (TextView) findViewById(R.id.actionbar_title);
            title.setText(screenTitle());
            Utility.setTextViewTypeface(title);
            Utility.setViewGroupTextColor(actionBar, text);
            // The activity title mirrors the bar title so that buildPopupMenu shares the same
            // text. With the bar hidden this is skipped, and getTitle() keeps the activity's own
            // title.
            setTitle(title.getText());

            findViewById(R.id.back_button).setVisibility(showBackButton() ? View.VISIBLE : View.GONE);
            findViewById(R.id.share_button).setVisibility(showShareButton() ? View.VISIBLE : View.GONE);
        }

        ImageView header = (ImageView) findViewById(R.id.header_image);
        String headerUrl = showHeaderImage() ? getHeaderImageUrl() : null;
        // An empty or blank URL hides the header, and so does an image loader that is not
        // initialised yet.
        if (headerUrl != null && !headerUrl.trim().isEmpty() && ImageLoader.getInstance().isInited()) {
            header.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(Utility.drawableUrl(headerUrl), header);
        } else {
            header.setVisibility(View.GONE);
        }

        final View main = findViewById(R.id.dea_main);
        Drawable background = app.getBackgroundDrawable();
        String backgroundUrl = getEventBackgroundUrl();
        // The app's drawable wins over the event URL. With neither, the background is left as it
        // was. The URL image is set asynchronously once it has loaded.
        if (background != null) {
            main.setBackground(background);
        } else if (backgroundUrl != null && !backgroundUrl.trim().isEmpty() && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().loadImage(Utility.drawableUrl(backgroundUrl, 2), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    main.setBackground(new BitmapDrawable(getResources(), loadedImage));
                }
            });
        }

        // hideActionBar() is asked again here, so it must give the same answer within one build.
        onActionBarBuildComplete(hideActionBar() ? null : actionBar);
    }

    /** The configured top bar title, else the event name, else the app name. */
    private String screenTitle() {
        String title = getConfigConstants().APP_TOPBAR_TITLE;
        if (title != null && !title.trim().isEmpty())
            return title;
        // The event name is not trimmed, so a name of only spaces is still used as the title.
        Evento evento = getApplicationData().evento();
        if (evento != null && evento.getDenominazione() != null && !evento.getDenominazione().isEmpty())
            return evento.getDenominazione();
        return getString(R.string.app_name);
    }

    /**
     * Redraws the frame and the side menu from the current data (after a data update, through
     * NavigationDrawerManager.ACTION_UPDATE_UI). Subclasses add their own content.
     */
    protected void updateUI() {
        // A broadcast can arrive before setContentView has built the frame; until then there is
        // nothing to redraw.
        if (drawerLayout == null)
            return;
        buildFrame();
        navigationDrawerManager.refresh();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open side menu. Only a second back leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    //region [ Hooks ]

    /** Whether the event header image shows under the action bar. */
    public boolean showHeaderImage() {
        return true;
    }

    /** The header image: the inner pages' header of the event, else its main header. */
    public String getHeaderImageUrl() {
        Evento evento = getApplicationData().evento();
        if (evento == null)
            return null;
        // A blank inner header falls back to Header1, which may itself be empty; buildFrame then
        // hides the header.
        return evento.getHeaderInterne() != null && !evento.getHeaderInterne().trim().isEmpty() ? evento.getHeaderInterne() : evento.getHeader1();
    }

    /** The background: the inner pages' background of the event, else its main one; empty for none. */
    protected String getEventBackgroundUrl() {
        Evento evento = getApplicationData().evento();
        if (evento == null)
            return null;
        return evento.getSfondoInterne() != null && !evento.getSfondoInterne().trim().isEmpty() ? evento.getSfondoInterne() : evento.getSfondo();
    }

    /** Shown unless the screen was opened with BACK_BUTTON_VISIBLE set to a false value. */
    protected boolean showBackButton() {
        String visible = getIntent().getStringExtra("BACK_BUTTON_VISIBLE");
        // A missing or blank extra shows the button. Only a value that Utility.convertToBool reads
        // as false hides it, e.g. "false".
        return visible == null || visible.trim().isEmpty() || Utility.convertToBool(visible);
    }

    protected boolean showShareButton() {
        return false;
    }

    protected boolean hideActionBar() {
        return false;
    }

    /** Called once the action bar is built; null when hideActionBar() hid it. */
    protected void onActionBarBuildComplete(ViewGroup actionBar) {
    }

    /** The share button was tapped: by default the screen's title is shared. */
    protected void buildPopupMenu(View anchor) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, String.valueOf(getTitle()));
        startActivity(Intent.createChooser(share, getString(R.string.dea_share)));
    }

    /** A push message or chat message arrived (ACTION_PUSH_MESSAGE_RECEIVED, ACTION_CHAT_MESSAGE_RECEIVED). */
    protected void onPushMessageReceived(Context context, Intent intent) {
    }

    /** A push notification was opened (ACTION_PUSH_MESSAGE_OPENED, ACTION_CHAT_MESSAGE_OPENED). */
    protected void onPushMessageOpened(Context context, Intent intent) {
    }
    //endregion

    //region [ Opening functions and object types ]

    /**
     * The click listener of the function buttons (Home) and of the side menu's function entries:
     * the clicked view's tag is the Funzione to open.
     */
    public View.OnClickListener getFunzioniClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views whose tag is not a Funzione are ignored.
                if (!(v.getTag() instanceof Funzione))
                    return;
                Funzione funzione = (Funzione) v.getTag();
                // empty filler buttons and functions the app handles itself
                if (funzione.getId() == 0 || getQuavovelContext().handleFunzioneClick(DeaActivity.this, funzione))
                    return;

                // opening a module clears its counter badge
                Preferences preferences = Preferences.instance(DeaActivity.this);
                // The badge count is a single value. It is reset to 0 as soon as any of the
                // function's object types is listed in moduleToBadge.
                for (TipoOggetto to : funzione.getTipiOggetto()) {
                    if (preferences.moduleToBadge().contains(String.valueOf(to.getId())))
                        preferences.moduleToBadgeCount(0);
                }

                // The statistic's id depends on the function. With exactly one type it is the Id
                // of that type's first object, or 0 when there are no objects or the Id is not a
                // Long. Otherwise it is the function's id. Example: a function with id 12, one
                // type and a first object with Id 57 records 57.
                TipoOggetto to = funzione.getTipiOggetto().size() == 1 ? funzione.getTipiOggetto().get(0) : null;
                long idOggetto = funzione.getId();
                if (to != null) {
                    idOggetto = 0L;
                    if (!to.getOggetti().isEmpty() && to.getOggetti().get(0).get("Id") instanceof Long)
                        idOggetto = (Long) to.getOggetti().get(0).get("Id");
                }
                // Function clicks are recorded with parent 0 and parent type HOME, whichever
                // screen the click came from.
                Statistica statistica = new Statistica(getQuavovelContext(), idOggetto, StatsManager.StatsType.FUNZIONE, 0L, StatsManager.StatsType.HOME);
                avviaActivity(DeaActivity.this, statistica, to, createIntentForToFromFunzione(funzione));
            }
        };
    }

    /**
     * A function with one object type opens that type's screen, otherwise the list of its types.
     */
    protected Intent createIntentForToFromFunzione(Funzione funzione) {
        // A null type list, no types, or two or more types all open the type list, keyed by
        // IdFunzione.
        if (funzione.getTipiOggetto() != null && funzione.getTipiOggetto().size() == 1)
            return createIntentForTO(tracker, this, funzione.getTipiOggetto().get(0));
        Intent intent = new Intent(this, TipoOggettoListaActivity.class);
        intent.putExtra("IdFunzione", funzione.getId());
        return intent;
    }

    /**
     * The screen of an object type: chosen by its tag for the special modules, else by its base
     * type (Repository, Link Repository, Agenda); an ordinary type with one object opens that
     * object (one with a Flickr NSID its photos), with more objects their list.
     */
    public static Intent createIntentForTO(GoogleAnalyticsTracker tracker, Activity act, TipoOggetto to) {
        // The page view is tracked before any branch, so special modules and fallbacks are counted
        // too.
        if (tracker != null)
            tracker.trackPageView(to.getNomeTipoOggetto());

        List<Map<String, Object>> oggetti = to.getOggetti();
        Map<String, Object> first = oggetti != null && !oggetti.isEmpty() ? oggetti.get(0) : null;
        // The tag is upper-cased, so tags match regardless of case. A null tag becomes "" and
        // matches no case.
        String tag = to.getTag() == null ? "" : to.getTag().toUpperCase();
        String base = to.getTipoBaseTipoOggetto() == null ? "" : to.getTipoBaseTipoOggetto();
        Intent intent;

        switch (tag) {
            case "MESSAGES":
                return new Intent(act, MessaggiActivity.class);
            case "NETWORKING":
                return new Intent(act, NetworkingActivity.class);
            case "CREDITS":
                return new Intent(act, CreditsActivity.class);
            case "PROFILE":
                return new Intent(act, ProfileActivity.class);
            case "QRCODE":
                return new Intent(act, MyQrActivity.class);
            case "CHECKIN":
                return new Intent(act, BeaconSessionListActivity.class);
            case "MY_AGENDA":
                intent = new Intent(act, MyAgendaActivity_v2.class);
                intent.putExtra("titolo", to.getNomeTipoOggetto());
                return intent;
            case "FLASH":
                intent = new Intent(act, FlashActivity.class);
                intent.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
                return intent;
            case "SURVEY":
            case "SEND_QUESTIONS":
            case "BOOKING_SESSION":
            case "INSTANT_POLL":
            // The tag includes the space.
            case "MODULO WEB":
                // A web module without a first object that has a Url falls through to the
                // base-type rules below.
                if (first != null && first.get("Url") != null) {
                    intent = new Intent(act, HtmlActivity.class);
                    intent.putExtra(HtmlActivity.URL, first.get("Url").toString());
                    intent.putExtra(HtmlActivity.PARAM_TOOLBAR_POSITION, Utility.getHtmlToolbarPositionFromObjKeySet(first));
                    intent.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(first));
                    intent.putExtra("MOSTRA_HEADER", to.isMostraHeader());
                    // The HTML toolbar is hidden for every web module except MODULO WEB.
                    intent.putExtra("HIDE_HTML_TOOLBAR", !"MODULO WEB".equals(tag));
                    return intent;
                }
                break;
        }

        if ("Repository".equalsIgnoreCase(base)) {
            intent = new Intent(act, MediaActivity.class);
            intent.putExtra(MediaActivity.TITOLO, to.getNomeTipoOggetto());
            // A Repository always opens at parent 0, whatever its objects are.
            intent.putExtra(MediaActivity.ID_PARENT, 0L);
        } else if ("Link Repository".equalsIgnoreCase(base) && first != null) {
            intent = new Intent(act, MediaActivity.class);
            intent.putExtra(MediaActivity.TITOLO, to.getNomeTipoOggetto());
            // The keys are tried in this order and the first non-null one wins. If none is
            // present, MediaActivity gets no PATH.
            for (String key : new String[]{"Link Cartella", "Folder Link", "Link Carpeta"}) {
                if (first.get(key) != null) {
                    intent.putExtra(MediaActivity.PATH, first.get(key).toString());
                    break;
                }
            }
        } else if ("Agenda".equalsIgnoreCase(base)) {
            intent = new Intent(act, AgendaActivity.class);
            intent.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
            intent.putExtra("titolo", to.getNomeTipoOggetto());
        } else if (oggetti != null && oggetti.size() == 1 && first.get("NSID") != null && first.get("Id") instanceof Long) {
            intent = new Intent(act, FlickrActivity.class);
            intent.putExtra("id", (Long) first.get("Id"));
        } else if (oggetti != null && oggetti.size() == 1 && first.get("Id") instanceof Long) {
            intent = new Intent(act, OggettoActivity.class);
            intent.putExtra("IdOggetto", (Long) first.get("Id"));
        } else {
            // This also covers an object type with no objects, or one whose single object has an
            // Id that is not a Long.
            intent = new Intent(act, OggettoListaActivity.class);
            intent.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
        }
        return intent;
    }

    /**
     * Records the statistic and starts the screen. A type that needs a login, with nobody logged
     * in, goes through the login screen first, which then forwards to the screen ("clazz" and the
     * screen's extras). From the splash the screen starts a new task.
     */
    public static void avviaActivity(Activity act, Statistica statistica, TipoOggetto to, Intent intent) {
        // The statistic is recorded even when there is no intent to start.
        if (statistica != null)
            StatsManager.getInstance().addStats(statistica);
        if (intent == null)
            return;

        Quavovel app = (Quavovel) act.getApplicationContext();
        // ID_USER() <= 0 means nobody is logged in. An intent without an explicit component skips
        // the login step, because "clazz" could not name its target.
        if (to != null && to.isRichiedeLogin() && app.getApplicationData().ID_USER() <= 0 && intent.getComponent() != null) {
            ConfigConstants config = app.getConfigConstants();
            // SigninActivity is used when any of QR, social or new-user login is enabled;
            // otherwise LoginActivity is used.
            Intent login = new Intent(act, config.USE_QRCODE_LOGIN || config.USE_SOCIAL_LOGIN || config.ALLOW_NEW_USER
                    ? SigninActivity.class : LoginActivity.class);
            // The target's extras are copied onto the login intent so that the login screen can
            // pass them on to the target.
            if (intent.getExtras() != null)
                login.putExtras(intent.getExtras());
            login.putExtra("clazz", intent.getComponent().getClassName());
            intent = login;
        }

        // Starting from the splash clears its task, so back from the new screen does not return to
        // the splash.
        if (act instanceof SplashActivity)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
    }
    //endregion
}
