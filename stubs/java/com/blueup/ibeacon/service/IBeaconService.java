// Stand-in for the BlueUp iBeacon library (com.blueup.ibeacon.service): the Bluetooth scanning service.
// There is no radio here; IBeaconManager delivers the beacons set in range, so the service does nothing.
package com.blueup.ibeacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IBeaconService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so a bind never connects, unlike the library's service.
        return null;
    }
}
