/*
 * Shows the event's configured beacons and their live scan status. onCreate builds an ArrayAdapter
 * whose rows ask stato for each beacon's status. It also builds a BeaconsManager over the same
 * beacons, whose detection callback records each report in three maps keyed by chiave and redraws
 * the list. Scanning runs only between onStart and onStop. A row shows a beacon as in range while
 * its last report is younger than IN_RANGE_MS; a delayed redraw after each report lets a stale one
 * fall back to "not in range".
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.DeaBeacon;
import com.raltalix.quavovel.utils.PermissionsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Beacon monitor (HomeActivity's debug button): lists the event's beacons and, while the screen is
 * shown, scans for them and marks each one reported within the last two scan cycles (BeaconsManager's 250 ms scan
 * and 1 s between) with its distance and the time it was last seen.
 */
public class MonitorBeaconActivity extends DeaActivity {

    /**
     * This is 2500 ms, so a beacon missed for that long counts as out of range.
     */
    private static final long IN_RANGE_MS = 2 * 1250;

    private BeaconsManager beaconManager;
    private ArrayAdapter<Beacon> adapter;
    /**
     * The three maps share one key per beacon. This one holds the last report, used for its
     * proximity.
     */
    private final Map<String, DeaBeacon> rilevati = new HashMap<String, DeaBeacon>();
    /**
     * Holds the wall-clock time of the last report, used only for the "HH:mm:ss" display.
     */
    private final Map<String, Date> orari = new HashMap<String, Date>();
    /**
     * Holds the uptime of the last report, which is used to measure its age because uptime does
     * not jump when the wall clock changes.
     */
    private final Map<String, Long> ultimiRilevamenti = new HashMap<String, Long>();
    /**
     * Only redraws the rows, so stato re-evaluates each report's age; no data changes.
     */
    private final Runnable aggiorna = new Runnable() {
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_list);

        List<Beacon> beacons = getApplicationData().getBeacons();
        // A null list is treated as empty: the title says there are none, and the manager gets an
        // empty list.
        if (beacons == null)
            beacons = new ArrayList<Beacon>();

        TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
        tvTitolo.setText(beacons.isEmpty() ? R.string.monitor_beacon_none : R.string.monitor_beacon_title);

        adapter = new ArrayAdapter<Beacon>(this, android.R.layout.simple_list_item_2, android.R.id.text1, beacons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Beacon b = getItem(position);
                // The row falls back to the uuid when the name is null or empty.
                String nome = b.getNome() != null && !b.getNome().isEmpty() ? b.getNome() : b.getUuid();
                ((TextView) row.findViewById(android.R.id.text1)).setText(nome);
                ((TextView) row.findViewById(android.R.id.text2)).setText(b.getUuid() + "  " + b.getMajor() + "/" + b.getMinor()
                        + "\n" + stato(chiave(b.getUuid(), b.getMajor(), b.getMinor())));
                return row;
            }
        };
        ((ListView) findViewById(R.id.lvList)).setAdapter(adapter);

        BeaconsManager.BeaconList list = new BeaconsManager.BeaconList();
        for (Beacon b : beacons)
            list.add(b.getUuid(), b.getMajor(), b.getMinor(), b.getProximity());
        beaconManager = new BeaconsManager(this, list);
        beaconManager.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
            @Override
            public void beaconDetected(BeaconsManager.BeaconList beacons) {
                Date now = new Date();
                for (DeaBeacon d : beacons) {
                    // Keys lower-case the uuid, so a detected id matches the configured one
                    // regardless of case; for example, "ABC" with major 1 and minor 2 gives
                    // "abc/1/2".
                    String key = chiave(d.getUdid(), d.getMajor(), d.getMinor());
                    rilevati.put(key, d);
                    orari.put(key, now);
                    // All three maps are written together, so ultimiRilevamenti has a key exactly
                    // when rilevati does. stato relies on this when it unboxes the value.
                    ultimiRilevamenti.put(key, SystemClock.uptimeMillis());
                }
                adapter.notifyDataSetChanged();
                // drawn again when these reports grow too old to count
                findViewById(R.id.lvList).postDelayed(aggiorna, IN_RANGE_MS);
            }
        });

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    private static String chiave(String uuid, int major, int minor) {
        // A null uuid becomes an empty string, giving keys such as "/1/2".
        return (uuid == null ? "" : uuid.toLowerCase(Locale.ROOT)) + "/" + major + "/" + minor;
    }

    private String stato(String key) {
        DeaBeacon d = rilevati.get(key);
        // For example, a beacon reported at uptime 10000 shows as in range at 12400 (age 2400) and
        // as not in range from 12500 (age 2500).
        if (d == null || SystemClock.uptimeMillis() - ultimiRilevamenti.get(key) >= IN_RANGE_MS)
            return getString(R.string.monitor_beacon_not_in_range);
        int distanza;
        // Proximity values 1, 2 and 3 map to the immediate, near and far labels; any other value
        // shows as unknown.
        switch (d.getProximity()) {
            case 1: distanza = R.string.monitor_beacon_immediate; break;
            case 2: distanza = R.string.monitor_beacon_near; break;
            case 3: distanza = R.string.monitor_beacon_far; break;
            default: distanza = R.string.monitor_beacon_unknown; break;
        }
        return getString(R.string.monitor_beacon_in_range, getString(distanza), sdf.format(orari.get(key)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        beaconManager.startService(false);
    }

    @Override
    protected void onStop() {
        beaconManager.stopService();
        // Pending redraws are removed, so none runs after the screen stops.
        findViewById(R.id.lvList).removeCallbacks(aggiorna);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Scanning starts once the beacon permission is granted; other request codes are passed to
        // the superclass.
        if (requestCode == PermissionsUtils.REQUEST_CODE_FOR_PERMISSION_BEACON) {
            if (PermissionsUtils.checkForPermissionsBeacon(this))
                beaconManager.startService(false);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
