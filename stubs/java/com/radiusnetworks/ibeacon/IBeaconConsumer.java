// Stand-in for Radius Networks iBeacon com.radiusnetworks.ibeacon.IBeaconConsumer (not served by any registry).
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {

    /** Called once the beacon service is bound and ranging or monitoring may start. */
    void onIBeaconServiceConnect();
}
