// Stand-in for Radius Networks iBeacon com.radiusnetworks.ibeacon.MonitorNotifier (not served by any registry).
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
