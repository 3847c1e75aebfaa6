/*
 * Tests of the beacon monitor screen, which lists the event's beacons by name together with their
 * range state. The IBeaconManager used here lets a test put a beacon in or out of range, and the
 * After step takes both test beacons out again so no range state leaks into the next test. Each
 * test first syncs the event and, through Robolectric shadows, turns on the Bluetooth LE feature,
 * the adapter and the location permissions. Range changes reach the list only as the main looper
 * runs. The tests therefore idle or move the looper's clock forward, then rebuild the list's
 * children before reading any rows.
 */
package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.blueup.ibeacon.IBeacon;
import com.blueup.ibeacon.IBeaconManager;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.TestApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MonitorBeaconActivityTest {

    /**
     * The two beacons share their first two values and differ only in the third. The screen names
     * the first Foyer and the second Exhibition.
     */
    private static final IBeacon FOYER = new IBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1, 1);
    private static final IBeacon EXHIBITION = new IBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 2, 1);

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @After
    public void beaconAway() {
        IBeaconManager.setInRange(FOYER, false);
        IBeaconManager.setInRange(EXHIBITION, false);
    }

    /**
     * Reads a row from the list's laid-out children, so populateItems must run first. The position
     * is the child index.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** The event synced, and the phone's Bluetooth LE radio on with location allowed. */
    private static void syncWithRadioOn() {
        // The sync comes first. The feature, adapter state and both location permissions are then
        // set on the synced application.
        Quavovel app = TestApp.sync();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void homesMonitorListsTheEventBeaconsAndMarksTheOneInRange() throws Exception {
        syncWithRadioOn();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The monitor is reached from home's button, and the test checks the intent before
        // building the screen.
        home.findViewById(R.id.btn_monitor_beacon).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MonitorBeaconActivity.class.getName(), next.getComponent().getClassName());
        MonitorBeaconActivity monitor = Robolectric.buildActivity(MonitorBeaconActivity.class, next).setup().get();
        ListView list = (ListView) monitor.findViewById(R.id.lvList);

        IBeaconManager.setInRange(FOYER, true);
        assertTrue(TestApp.idleUntil(() -> {
            // Rebuilds the laid-out children on each check, so the row reads see the adapter's
            // latest data.
            shadowOf(list).populateItems();
            // An in-range row carries its proximity in brackets. A beacon set in range here reads
            // as immediate.
            return row(list, 0, android.R.id.text2).contains("In range (immediate)");
        }));
        // Rows keep the event's beacon order whatever their range state: the beacon in range stays
        // first.
        assertEquals("Foyer", row(list, 0, android.R.id.text1));
        assertEquals("Exhibition", row(list, 1, android.R.id.text1));
        assertTrue(row(list, 1, android.R.id.text2).endsWith("Not in range"));
    }

    @Test
    public void eachBeaconTakenAwayShowsNotInRangeTheLastOneToo() {
        syncWithRadioOn();
        IBeaconManager.setInRange(FOYER, true);
        IBeaconManager.setInRange(EXHIBITION, true);
        // Built directly without going through home. Both beacons are in range before the screen
        // starts.
        ListView list = (ListView) Robolectric.buildActivity(MonitorBeaconActivity.class).setup().get().findViewById(R.id.lvList);
        assertTrue(TestApp.idleUntil(() -> {
            shadowOf(list).populateItems();
            return row(list, 0, android.R.id.text2).contains("In range") && row(list, 1, android.R.id.text2).contains("In range");
        }));

        // three seconds on the phone: the radio scans again every cycle, a report of the gone beacon grows old
        IBeaconManager.setInRange(FOYER, false);
        // Advances the main looper's clock by three seconds so later scan cycles run without the
        // removed beacon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(list).populateItems();
        assertTrue(row(list, 0, android.R.id.text2).endsWith("Not in range"));
        // The beacon still in range keeps its in-range state.
        assertTrue(row(list, 1, android.R.id.text2).contains("In range"));

        IBeaconManager.setInRange(EXHIBITION, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(list).populateItems();
        // Taking the last beacon away also resets its row, so a scan that finds no beacon still
        // updates the list.
        assertTrue(row(list, 1, android.R.id.text2).endsWith("Not in range"));
    }
}
