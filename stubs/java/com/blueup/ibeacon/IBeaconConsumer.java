// Stand-in for the BlueUp iBeacon library (com.blueup.ibeacon): what binds to the beacon service.
package com.blueup.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {

    void onIBeaconServiceConnect();

    Context getApplicationContext();

    boolean bindService(Intent intent, ServiceConnection conn, int mode);

    void unbindService(ServiceConnection conn);
}
