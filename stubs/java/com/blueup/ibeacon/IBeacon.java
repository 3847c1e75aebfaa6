// Stand-in for the BlueUp iBeacon library (com.blueup.ibeacon): one beacon as a scan reports it.
// Beacons are put in range with IBeaconManager.setInRange(beacon, true); equal by uuid, major and minor.
package com.blueup.ibeacon;

public class IBeacon {

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int proximity;

    public IBeacon(String proximityUuid, int major, int minor, int proximity) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getProximity() {
        return proximity;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IBeacon)) {
            return false;
        }
        IBeacon b = (IBeacon) o;
        return proximityUuid.equalsIgnoreCase(b.proximityUuid) && major == b.major && minor == b.minor;
    }

    @Override
    public int hashCode() {
        return (proximityUuid.toLowerCase().hashCode() * 31 + major) * 31 + minor;
    }
}
