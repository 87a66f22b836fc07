// Stand-in for Radius Networks iBeacon com.radiusnetworks.ibeacon.Region (not served by any registry); null identifiers match any beacon.
package com.radiusnetworks.ibeacon;

import android.util.Log;

public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public boolean matchesIBeacon(IBeacon iBeacon) {
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid()))
                && (major == null || major == iBeacon.getMajor())
                && (minor == null || minor == iBeacon.getMinor());
    }

    /** Writes the region to the debug log. */
    public void print() {
        Log.d("Region", toString());
    }

    @Override
    public String toString() {
        return "id: " + uniqueId + " proximityUuid: " + proximityUuid + " major: " + major + " minor: " + minor;
    }
}
