package com.raltalix.quavovel.application.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.HtmlActivity;
import com.raltalix.quavovel.activities.SplashActivity;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.DeaBeacon;

import java.util.Date;
import java.util.List;

/**
 * Turns beacon detections into the event's beacon messages: each active, currently valid event
 * beacon that is detected close enough posts its message once as a notification (tapping it opens
 * the beacon's url, or the app). Sent messages are remembered in Preferences under the beacon's
 * save tag; HomeActivity's debug mode clears them to send them again.
 */
public class BackgroundBeaconDetected {

    private static final String CHANNEL_ID = "beacons";
    private static BackgroundBeaconDetected instance;

    private final Quavovel context;

    /**
     * Holds the application context so the single instance outlives no activity; the cast fails
     * unless the application is Quavovel.
     */
    private BackgroundBeaconDetected(Context context) {
        this.context = (Quavovel) context.getApplicationContext();
    }

    /**
     * Synchronized so two first calls still make one instance; the context of later calls is
     * ignored.
     */
    public static synchronized BackgroundBeaconDetected instance(Context context) {
        if (instance == null)
            instance = new BackgroundBeaconDetected(context);
        return instance;
    }

    public void beaconDetected(BeaconsManager.BeaconList detected) {
        List<Beacon> beacons = context.getApplicationData().getBeacons();
        // With nothing detected or no event beacons loaded yet, no message can be sent.
        if (detected == null || beacons == null)
            return;

        Preferences preferences = Preferences.instance(context);
        Date now = new Date();
        for (DeaBeacon found : detected) {
            for (Beacon beacon : beacons) {
                // A match needs the same uuid (any case), major and minor; inactive beacons or
                // beacons without a uuid never match.
                if (!beacon.isStato() || beacon.getUuid() == null || !beacon.getUuid().equalsIgnoreCase(found.getUdid())
                        || beacon.getMajor() != found.getMajor() || beacon.getMinor() != found.getMinor())
                    continue;
                // proximity: 1 immediate, 2 near, 3 far, 0 unknown; the beacon's value is the
                // farthest distance at which its message is sent (0 = any)
                if (found.getProximity() <= 0 || (beacon.getProximity() > 0 && found.getProximity() > beacon.getProximity()))
                    continue;
                // validity dates count only when the end year is past 2000, as in the save tag
                if (beacon.getValidoAl() != null && Utility.dammiAnno(beacon.getValidoAl()) > 2000
                        && ((beacon.getValidoDal() != null && now.before(beacon.getValidoDal())) || now.after(beacon.getValidoAl())))
                    continue;

                // The flag is kept per save tag, so beacons sharing a tag send one message between
                // them, and repeated detections in one batch send it once.
                String key = beacon.getPreferenceSaveTag();
                if (!preferences.beaconMessageSent(key)) {
                    notify(beacon);
                    // The flag is set even when notify could not post for lack of a
                    // NotificationManager, so that message is not tried again.
                    preferences.beaconMessageSent(key, true);
                }
            }
        }
    }

    private void notify(Beacon beacon) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        // Channels exist only from Android 8; creating the same channel id again on later calls
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        Intent open;
        if (beacon.getUrl() != null && !beacon.getUrl().trim().isEmpty()) {
            open = new Intent(context, HtmlActivity.class);
            open.putExtra(HtmlActivity.URL, beacon.getUrl());
        } else {
            open = new Intent(context, SplashActivity.class);
        }
        // Needed because the activity is started from the application context, outside any task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String title = beacon.getTitolo() == null || beacon.getTitolo().isEmpty() ? context.getString(R.string.app_name) : beacon.getTitolo();
        // An empty or missing title falls back to the app name; the message text is shown expanded
        // as well.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(beacon.getMessaggio())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(beacon.getMessaggio()))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, (int) beacon.getId(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The beacon id is both request code and notification id: each beacon keeps its own url
        // extra, and a new message from the same beacon replaces its notification.
        nm.notify((int) beacon.getId(), builder.build());
    }
}
