// Stand-in for the BlueUp iBeacon library (com.blueup.ibeacon): told when a monitored region is entered or left.
package com.blueup.ibeacon;

public interface MonitorNotifier {

    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
