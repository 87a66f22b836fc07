// Stand-in for Radius Networks iBeacon com.radiusnetworks.ibeacon.IBeacon (not served by any registry).
package com.radiusnetworks.ibeacon;

public class IBeacon {
    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    protected String proximityUuid;
    protected int major;
    protected int minor;
    protected int rssi;
    protected int txPower;
    protected String bluetoothAddress;

    /** A beacon as one scan saw it: txPower is the calibrated RSSI at 1 m. */
    public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi, String bluetoothAddress) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.bluetoothAddress = bluetoothAddress;
    }

    protected IBeacon(IBeacon other) {
        this(other.proximityUuid, other.major, other.minor, other.txPower, other.rssi, other.bluetoothAddress);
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

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /** Estimated distance in metres from rssi and txPower; -1 when unknown. */
    public double getAccuracy() {
        if (rssi == 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / txPower;
        return ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    public int getProximity() {
        double accuracy = getAccuracy();
        if (accuracy < 0) {
            return PROXIMITY_UNKNOWN;
        }
        return accuracy < 0.5 ? PROXIMITY_IMMEDIATE : accuracy <= 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
    }

    /** Beacons are the same when UUID, major and minor match. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IBeacon)) {
            return false;
        }
        IBeacon b = (IBeacon) o;
        return major == b.major && minor == b.minor
                && (proximityUuid == null ? b.proximityUuid == null : proximityUuid.equals(b.proximityUuid));
    }

    @Override
    public int hashCode() {
        return minor;
    }
}
