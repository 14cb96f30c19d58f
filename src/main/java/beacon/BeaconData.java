package beacon;

/**
 * One iBeacon advertisement: its proximity UUID, major and minor, and the power measured at one
 * metre (dBm). A record that is no iBeacon has no uuid.
 */
public class BeaconData {
    private final String uuid, major, minor;
    private final int txPower;

    public BeaconData(String uuid, String major, String minor, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }
}
