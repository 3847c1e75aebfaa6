// Stand-in for the BlueUp iBeacon library (com.blueup.ibeacon): receives the beacons in range of a ranged region.
package com.blueup.ibeacon;

import java.util.Collection;

public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
