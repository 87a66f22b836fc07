// Stand-in for Radius Networks iBeacon com.radiusnetworks.ibeacon.RangeNotifier (not served by any registry).
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
