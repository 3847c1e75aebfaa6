/*
 * Exercises the beacon check-in screen for a logged-in, synced user, with the Bluetooth LE radio
 * switched on through Robolectric shadows and beacons put in range with IBeaconManager.setInRange.
 * Each test finds the beacon dialog by its positive button label, accepts it, waits for the status
 * text and reads the resulting movement back from the event server. The offline tests cut the
 * network so the movement is kept as a pending row, then restore the network and start
 * HomeActivity so the pending row is sent. The @After step takes both beacons out of range.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;
import com.google.gson.JsonObject;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.domain.models.PendingCheckIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconLoginStatusActivityTest {

    /**
     * The server returns this value for a movement time that is not set, so comparing against it
     * tells a recorded check-in or check-out from an empty one.
     */
    private static final String NO_DATE = "0001-01-01T00:00:00";
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /** The beacons of the sessions "Registration desk" (2001, check-out allowed) and "Gala dinner" (2002, no check-out). */
    private static final IBeacon DESK = new IBeacon(UUID, 100, 1, 1), GALA = new IBeacon(UUID, 100, 3, 1);
    /**
     * User ids for Alice and Bob, and the session ids of the two beacons; the server looks up
     * movements by user and session.
     */
    private static final long ALICE = 5001, BOB = 5002, DESK_ID = 2001, GALA_ID = 2002;

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @After
    public void beaconsAway() {
        IBeaconManager.setInRange(DESK, false);
        IBeaconManager.setInRange(GALA, false);
    }

    private static Quavovel app() {
        return (Quavovel) RuntimeEnvironment.getApplication();
    }

    /** The phone's Bluetooth LE radio on, with location allowed. */
    private static void radioOn() {
        // Detection needs all three: the LE feature, an enabled adapter and the location
        // permissions. The radio-off test skips this method and expects no dialog.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static BeaconLoginStatusActivity statusScreen(long idSessione) {
        Intent intent = new Intent(app(), BeaconLoginStatusActivity.class).putExtra("idSessione", idSessione);
        BeaconLoginStatusActivity status = Robolectric.buildActivity(BeaconLoginStatusActivity.class, intent).setup().get();
        // Waits until any progress dialog from the screen's start is gone or never appeared. The
        // result is ignored, so after ten seconds the test goes on regardless.
        TestApp.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        return status;
    }

    /** The beacon dialog on screen (its positive button offers check-in or check-out), or null. */
    private static AlertDialog beaconDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog back, skipping dismissed ones and progress dialogs,
        // so an old check-in dialog is not taken for the current check-out one.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                Button positive = ((AlertDialog) shown.get(i)).getButton(DialogInterface.BUTTON_POSITIVE);
                // A dialog with no positive button gives an empty label and is passed over.
                String label = positive == null ? "" : positive.getText().toString();
                if (label.equals("Check-in") || label.equals("Check-out")) {
                    return (AlertDialog) shown.get(i);
                }
            }
        }
        return null;
    }

    /** Waits for the beacon dialog, taps its positive button and returns that button's label. */
    private static String acceptBeaconDialog() {
        // The one-element array lets the lambda hand the found dialog out, because a captured
        // local variable must be effectively final.
        AlertDialog[] dialog = new AlertDialog[1];
        assertTrue("no beacon dialog", TestApp.idleUntil(() -> (dialog[0] = beaconDialog()) != null));
        Button positive = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
        String label = positive.getText().toString();
        // The label is read before the click, because the click may dismiss the dialog.
        positive.performClick();
        return label;
    }

    private static boolean shows(BeaconLoginStatusActivity status, int text) {
        return status.getString(text).equals(((TextView) status.findViewById(R.id.tvStatus)).getText().toString());
    }

    /** Lets the app's threads and the main looper run for a second. */
    private static void settle() {
        long end = System.currentTimeMillis() + 1000;
        // A condition based only on time keeps pumping the main looper for the full second, so
        // work posted in that time still runs, which a plain sleep would not allow.
        TestApp.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The movements waiting in the app's database to be sent. */
    private static int pending() {
        return (int) app().getDbHelper().getCount(PendingCheckIn.class);
    }

    @Test
    public void theSessionBeaconOffersCheckInThenCheckOutAndTheStandInHoldsEachMovement() throws Exception {
        TestApp.loginAndSync("alice@example.com", "alice70");
        radioOn();
        EventServer server = TestApp.server();
        BeaconLoginStatusActivity status = statusScreen(DESK_ID);
        // No beacon is in range yet, so no dialog may appear before one does.
        assertNull(beaconDialog());

        IBeaconManager.setInRange(DESK, true);
        assertEquals("Check-in", acceptBeaconDialog());
        assertTrue(TestApp.idleUntil(() -> shows(status, R.string.beacon_checkinok)));
        // After check-in the server has a DataIn for Alice at the desk, while DataOut still holds
        // the empty value.
        JsonObject movement = server.movement(ALICE, DESK_ID);
        assertNotEquals(NO_DATE, movement.get("DataIn").getAsString());
        assertEquals(NO_DATE, movement.get("DataOut").getAsString());

        // the desk allows check-out: scanning goes on and the beacon still in range offers it
        assertEquals("Check-out", acceptBeaconDialog());
        // After check-out the same movement also has a DataOut.
        assertTrue(TestApp.idleUntil(() -> shows(status, R.string.beacon_checkoutok)));
        assertNotEquals(NO_DATE, server.movement(ALICE, DESK_ID).get("DataOut").getAsString());

        // a new screen reads the last movement back from the stand-in
        assertTrue(shows(statusScreen(DESK_ID), R.string.beacon_checkoutok));
    }

    @Test
    public void withoutCheckOutTheSessionOffersNothingMoreAfterCheckIn() throws Exception {
        TestApp.loginAndSync("alice@example.com", "alice70");
        radioOn();
        // Here the beacon is in range before the screen opens, so the dialog comes from the first
        // scan.
        IBeaconManager.setInRange(GALA, true);
        BeaconLoginStatusActivity status = statusScreen(GALA_ID);

        assertEquals("Check-in", acceptBeaconDialog());
        assertTrue(TestApp.idleUntil(() -> shows(status, R.string.beacon_checkinok)));
        // settle gives the scan time to offer check-out again; for this session it must not.
        settle();
        assertNull(beaconDialog());
        assertEquals(NO_DATE, TestApp.server().movement(ALICE, GALA_ID).get("DataOut").getAsString());
    }

    @Test
    public void withTheRadioOffABeaconInRangeIsNotDetected() throws Exception {
        TestApp.loginAndSync("alice@example.com", "alice70");
        // radioOn is not called, so the beacon is in range but the radio is off.
        IBeaconManager.setInRange(DESK, true);
        statusScreen(DESK_ID);

        settle();
        assertNull(beaconDialog());
        // with the radio on, the same beacon offers check-in
        radioOn();
        // A second screen after radioOn detects the same beacon, which shows that the first
        // screen's silence came from the radio state.
        statusScreen(DESK_ID);
        assertTrue(TestApp.idleUntil(() -> beaconDialog() != null));
    }

    @Test
    public void offlineTheMovementWaitsAsPendingAndHomesWatcherSendsIt() throws Exception {
        TestApp.loginAndSync("bob@example.com", "bob70");
        radioOn();
        IBeaconManager.setInRange(DESK, true);
        EventServer server = TestApp.server();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved for restoring later. Setting it to null makes the app
        // see no connection, and stopping the server makes any request fail as well.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        try {
            BeaconLoginStatusActivity status = statusScreen(DESK_ID);
            assertEquals("Check-in", acceptBeaconDialog());
            assertTrue(TestApp.idleUntil(() -> shows(status, R.string.beacon_checkinok)));
            // The screen still reports a successful check-in, while one pending row is kept in the
            // local database.
            assertEquals(1, pending());
        } finally {
            // restart is in the finally block so that a failed assertion does not leave the server
            // down for later tests.
            server.restart();
        }
        // Right after the restart the server has no movement for Bob, which shows that nothing got
        // through while offline.
        assertNull(server.movement(BOB, DESK_ID));

        shadowOf(cm).setActiveNetworkInfo(online);
        // A one-second polling period lets the watcher started by HomeActivity send the pending
        // row well within idleUntil's ten-second limit.
        app().getConfigConstants().POLLING_FREQUENCY = 1000;
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(TestApp.idleUntil(() -> server.movement(BOB, DESK_ID) != null));
        assertEquals(NO_DATE, server.movement(BOB, DESK_ID).get("DataOut").getAsString());
        // Once the server has the movement, the pending row must also be cleared.
        assertTrue(TestApp.idleUntil(() -> pending() == 0));
    }

    @Test
    public void aPendingCheckInTheStandInAlreadyHoldsIsDroppedNotResent() throws Exception {
        TestApp.loginAndSync("bob@example.com", "bob70");
        radioOn();
        IBeaconManager.setInRange(GALA, true);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Only the network info is set to null here; the server stays up so the next step can
        // reach it directly.
        shadowOf(cm).setActiveNetworkInfo(null);
        BeaconLoginStatusActivity status = statusScreen(GALA_ID);
        assertEquals("Check-in", acceptBeaconDialog());
        assertTrue(TestApp.idleUntil(() -> shows(status, R.string.beacon_checkinok)));

        // meanwhile the gala desk checks Bob in on its own device
        EventServer server = TestApp.server();
        // A direct HTTP call to the check-in endpoint records the same movement on the server, as
        // another device would.
        try (InputStream in = new URL(server.url() + "api/checkin/checkin.ashx?m=setMovimentoBeacon&IdEvento=917&idUser="
                + BOB + "&idSessione=" + GALA_ID).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("\"status\": \"ok\""));
        }
        // The DataIn set by that call. After the pending check-in is handled it must be unchanged,
        // which shows the app's copy was dropped rather than sent over it.
        String deskTime = server.movement(BOB, GALA_ID).get("DataIn").getAsString();

        shadowOf(cm).setActiveNetworkInfo(online);
        app().getConfigConstants().POLLING_FREQUENCY = 1000;
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(TestApp.idleUntil(() -> pending() == 0));
        assertEquals(deskTime, server.movement(BOB, GALA_ID).get("DataIn").getAsString());
    }

    @Test
    public void aSessionThatRequiresTheUsersPhotoAsksForItAndYesOpensTheCameraWithThePhotosName() throws Exception {
        // Done before login and sync, so the app receives the user without that property.
        TestApp.server().user("alice@example.com").remove("PictureUrlCheckIn");   // no check-in photo stored
        TestApp.loginAndSync("alice@example.com", "alice70");
        BeaconLoginStatusActivity status = statusScreen(2003);   // the photo pass desk
        // Waits for an alert whose message is the photo prompt string, since another dialog may be
        // the latest one first.
        assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && status.getString(R.string.alert_checkin_beacon_foto).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString())));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] camera = new Intent[1];
        // Yes must start CameraCircleActivity with a file name built from the user id: 5001 gives
        // 5001_checkin_picture.jpg.
        assertTrue(TestApp.idleUntil(() -> (camera[0] = shadowOf(status).getNextStartedActivity()) != null));
        assertEquals(CameraCircleActivity.class.getName(), camera[0].getComponent().getClassName());
        assertEquals(ALICE + "_checkin_picture.jpg", camera[0].getStringExtra(CameraCircleActivity.SAVE_FILE_NAME));
    }
}
