/*
 * Builds the options list from getData, where each row is a map whose "case" integer the click
 * listener switches on. fillOptions rebuilds the adapter from scratch, so after a toggle each
 * label and icon follows the new preference. The notification toggle writes Preferences and the
 * push provider at once. The social toggle calls the provider on a background thread, then
 * refreshes on the UI thread. The static helpers log out, change event or open the password
 * change. Both exits reached through caseLogout clear the user's data, push channels and cache,
 * and restart in a fresh task at the splash or an event chooser.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvezo.pushnotifications.providers.PushProvider;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.TypefacedSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The options screen: a list of entries, each a map with "descrizione" (label), "icon-fa"
 * (FontAwesome glyph) and "case" (what a tap does). Subclasses offer their own entries through
 * getData and getOnItemClickListener. The static helpers log out, change event and open the
 * password change for the other screens too.
 */
public class OptionsActivity extends DeaActivity {

    /**
     * These codes are stored in each row's "case" entry and must stay distinct, because the
     * default listener switches on them.
     */
    private static final int CASE_PUSH = 1;
    private static final int CASE_SOCIAL_PUSH = 2;
    private static final int CASE_CHANGE_PASSWORD = 3;
    private static final int CASE_CHANGE_EVENT = 4;
    private static final int CASE_LOGOUT = 5;

    private ListView lvOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_options);

        ((TextView) findViewById(R.id.tvTitoloList)).setText(R.string.options);
        lvOptions = (ListView) findViewById(R.id.lvOptions);
        // The overridable listener is fetched once here, before the list is filled.
        lvOptions.setOnItemClickListener(getOnItemClickListener());
        fillOptions();
    }

    private void fillOptions() {
        // Called again after every toggle, so a new adapter reads the current preferences through
        // getData.
        String[] from = new String[]{"descrizione", "icon", "icon-fa"};
        int[] to = new int[]{R.id.tvSimpleDescrizione, R.id.ivFaIcon};
        lvOptions.setAdapter(new TypefacedSimpleAdapter(this, getData(), R.layout.com_raltalix_simple_row_layout, from, to));
    }

    /**
     * Notifications on/off, social notifications on/off and password change (for a logged user),
     * event change (multi-event apps) and logout (for a logged user).
     */
    protected List<Map<String, Object>> getData() {
        List<Map<String, Object>> data = new ArrayList<>();
        Preferences preferences = Preferences.instance(this);
        // "Logged" means a positive user id. Without one, only the notification toggle and, where
        // allowed, the event change appear.
        boolean logged = getApplicationData().ID_USER() > 0;

        boolean push = preferences.pushEnabled();
        // Both the label and the icon follow the current state: a bell when notifications are on,
        // a slashed bell when they are off.
        data.add(option(getString(push ? R.string.dea_push_on : R.string.dea_push_off), push ? R.string.dea_fa_bell : R.string.dea_fa_bell_slash, CASE_PUSH));
        if (logged) {
            boolean social = preferences.pushSocial();
            data.add(option(getString(social ? R.string.dea_social_push_on : R.string.dea_social_push_off), R.string.dea_fa_comments, CASE_SOCIAL_PUSH));
        }
        // The password entry needs a logged user, the CAMBIO_PWD config flag and the
        // allowEditPassword preference all at once.
        if (logged && getConfigConstants().CAMBIO_PWD && preferences.allowEditPassword())
            data.add(option(getString(R.string.dea_change_password), R.string.dea_fa_key, CASE_CHANGE_PASSWORD));
        // The event change appears in multi-event apps, and also in single-event apps when
        // QUAVOVEL_READY is set.
        if (!getConfigConstants().EVENTO_SINGOLO || getConfigConstants().QUAVOVEL_READY)
            data.add(option(getString(R.string.cambio_evento), R.string.fa_external_link, CASE_CHANGE_EVENT));
        if (logged)
            data.add(option(getString(R.string.logout), R.string.fa_sign_out, CASE_LOGOUT));
        return data;
    }

    /**
     * The icon is a string resource id, autoboxed into the map; the "case" value is autoboxed the
     * same way.
     */
    private static Map<String, Object> option(String descrizione, int icon, int caseValue) {
        Map<String, Object> map = new HashMap<>();
        map.put("descrizione", descrizione);
        map.put("icon-fa", icon);
        map.put("case", caseValue);
        return map;
    }

    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<?, ?> entry = (Map<?, ?>) parent.getItemAtPosition(position);
                final Preferences preferences = Preferences.instance(OptionsActivity.this);
                // The "case" value is unboxed; every row built by option carries one.
                switch ((Integer) entry.get("case")) {
                    case CASE_PUSH:
                        // The flag is flipped first, and the choice below uses the new value.
                        // Channels are subscribed only when notifications are now on and a push
                        // device id exists. Otherwise all channels are dropped, so turning
                        // notifications on before a device id exists leaves none subscribed.
                        preferences.pushEnabled(!preferences.pushEnabled());
                        PushProvider provider = getQuavovelContext().getPushProvider();
                        String deviceId = preferences.pushClientDeviceId();
                        if (preferences.pushEnabled() && !deviceId.isEmpty())
                            provider.subscribeChannels(deviceId, Utility.buildPushChannel(OptionsActivity.this));
                        else
                            provider.unsubscribeAllChannels();
                        fillOptions();
                        break;
                    case CASE_SOCIAL_PUSH:
                        // The new value and the user id are captured on the UI thread, so the
                        // background call uses the state at the moment of the tap.
                        final boolean social = !preferences.pushSocial();
                        final long userId = getApplicationData().ID_USER();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getQuavovelContext().getPushProvider().setSocialPushStatus(userId, social);
                                    // The preference is saved only when the server call returns
                                    // without an exception, so a failure keeps the old setting;
                                    // the list is refreshed either way.
                                    preferences.pushSocial(social);
                                } catch (Exception e) {
                                    Utility.showToast(OptionsActivity.this, getString(R.string.download_error));
                                }
                                // fillOptions touches views, so it is posted back to the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fillOptions();
                                    }
                                });
                            }
                        }).start();
                        break;
                    case CASE_CHANGE_PASSWORD:
                        cambioPassword(OptionsActivity.this);
                        break;
                    case CASE_CHANGE_EVENT:
                        cambiaEvento(OptionsActivity.this);
                        break;
                    case CASE_LOGOUT:
                        new AlertDialog.Builder(OptionsActivity.this).setTitle(R.string.app_name)
                                .setMessage(R.string.logout_confirm_message).setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Logs out but keeps the event, restarting from the
                                        // splash.
                                        caseLogout(OptionsActivity.this, false);
                                    }
                                }).setNegativeButton(android.R.string.no, null).show();
                        break;
                }
            }
        };
    }

    /**
     * Logs the user out: the user's data, cookie, push channels and local tables are dropped and
     * the app restarts from the splash (which then asks for a login when the event needs one).
     * With changeEvent the event is forgotten too and the event chooser opens instead.
     */
    public static void caseLogout(Activity activity, boolean changeEvent) {
        Quavovel app = (Quavovel) activity.getApplicationContext();
        ApplicationData_V2 data = app.getApplicationData();

        // The user's fields, cookie, push channels and cached files are cleared on both paths
        // before either intent is built.
        data.LOGGED = false;
        data.USER(null);
        data.PASSWORD(null);
        data.ID_USER(null);
        data.GROUPS(null, true);
        data.USER_FULL(null);
        data.USER_SCAD_PWD(null);
        data.USER_CESS(null);
        data.BEACONLOGOUT();
        app.getPrefHelper().authCookie("");
        app.getPushProvider().unsubscribeAllChannels();
        IoUtils.clearCache(app);

        Intent intent;
        if (changeEvent) {
            // The event id is set to 0 and every event dataset is nulled before
            // onChangeEventAction runs.
            data.ID_EVENTO(app, 0L);
            data.setEvento(null);
            data.setOggetti(null);
            data.setFunzioni(null);
            data.setGruppi(null);
            data.setRepository(null);
            data.setAgende(null);
            data.setSessioniCheckin(null);
            data.BEACON(false);
            app.onChangeEventAction();
            // Apps with EVENT_CODE or QUAVOVEL_READY go to SceltaEventoActivity; the others go to
            // the EventiActivity list.
            intent = new Intent(activity, app.getConfigConstants().EVENT_CODE || app.getConfigConstants().QUAVOVEL_READY
                    ? SceltaEventoActivity.class : EventiActivity.class);
        } else {
            app.onLogoutAction();
            intent = new Intent(activity, SplashActivity.class);
        }
        // The flags clear the task, so Back cannot return to screens that belonged to the
        // logged-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Leaves the current event (logging out) and opens the event chooser. */
    public static void cambiaEvento(Activity activity) {
        // Changing the event always logs the user out as well.
        caseLogout(activity, true);
    }

    /** Opens the password change for the logged user. */
    public static void cambioPassword(Activity activity) {
        ApplicationData_V2 data = ((Quavovel) activity.getApplicationContext()).getApplicationData();
        Intent intent = new Intent(activity, CambioPasswordActivity.class);
        // The user name and id go in the "user" and "idUser" extras.
        intent.putExtra("user", data.USER());
        intent.putExtra("idUser", data.ID_USER());
        activity.startActivity(intent);
    }
}
