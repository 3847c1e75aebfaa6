/*
 * Publishes a build for event 917 on the server, syncs through the splash, turns the check on and
 * builds Home. It then checks the offer alert, the updateAvailable preference, the store intent
 * and the process kill. The @After step republishes build 1, so later tests see the installed
 * build again.
 */
package com.raltalix.quavovel.activities;

import static com.raltalix.quavovel.activities.EventiActivityTest.shownAlert;
import static com.raltalix.quavovel.activities.EventiActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Home's check for a newer app build (event parameter CHECK_UPDATE) against the installed versionCode 1. */
@RunWith(RobolectricTestRunner.class)
public class HomeUpdateCheckTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @After
    public void publishTheInstalledBuildAgain() {
        // Arguments are the event id, the version code and a flag that is false in every call
        // here.
        TestApp.server().appVersion(917, 1, false);
    }

    /** Splash syncs the event (its parameters reset the configuration); then the update check is turned on. */
    private static Intent syncedHomeCheckingUpdates() {
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        Preferences.instance(app).pushAuthSupplied(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent home = next(HomeActivity.class);
        // Home must be built after this line, so callers build it from the returned intent.
        app.getConfigConstants().CHECK_UPDATE = true;
        return home;
    }

    @Test
    public void aNewerBuildOnTheServerMakesHomeOfferTheUpdateFromTheInstallationPage() {
        // Version code 2 is above the installed 1, so the check finds a newer build.
        TestApp.server().appVersion(917, 2, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, syncedHomeCheckingUpdates()).setup().get();

        assertTrue(TestApp.idleUntil(() -> shownAlert(home.getString(R.string.vuoi_aggiornare_app)) != null));
        // The preference is set as well as the alert being shown.
        assertTrue(Preferences.instance(home).updateAvailable());

        AlertDialog offer = shownAlert(home.getString(R.string.vuoi_aggiornare_app));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] page = new Intent[1];
        // The store page is started from the application context, so the application's shadow is
        // polled rather than the activity's.
        assertTrue(TestApp.idleUntil(() -> (page[0] = shadowOf(home.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, page[0].getAction());
        // The query carries the installed version name and the OS.
        assertEquals("https://play.google.com/store/apps/details?id=com.quavovel.bolton70th&QUAVOVEL_UPDATE=1.0&QUAVOVEL_OS=ANDROID",
                page[0].getDataString());
        // After starting the page the app kills its own process, which the shadow records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theInstalledBuildIsNotOfferedAndClearsAnEarlierOffer() {
        Intent intent = syncedHomeCheckingUpdates();
        // A stale offer is stored before Home is built, so the check can be seen clearing it when
        // the server's build equals the installed one.
        Preferences.instance(RuntimeEnvironment.getApplication()).updateAvailable(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();

        assertTrue(TestApp.idleUntil(() -> !Preferences.instance(home).updateAvailable()));
        assertNull(shownAlert(home.getString(R.string.vuoi_aggiornare_app)));
    }
}
