/*
 * Wraps an IBeacon so that beacons compare by identity fields.
 */
package com.talnevex.yocard.entries.indoor;

import com.radiusnetworks.ibeacon.IBeacon;

public class MyIBeacon extends IBeacon {

    public MyIBeacon(IBeacon iBeacon) {
        super(iBeacon);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof MyIBeacon) {
            MyIBeacon b = (MyIBeacon) o;
            // Two beacons match when the UUID, major and minor match, whatever else differs; a
            // plain IBeacon never equals one.
            result = this.proximityUuid.equals(b.proximityUuid) && this.major == b.major && this.minor == b.minor;
        }
        return result;
    }

    public void print() {
    }
}
