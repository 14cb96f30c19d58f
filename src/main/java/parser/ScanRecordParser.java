package parser;

import beacon.BeaconData;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads an iBeacon out of a BLE advertisement. The record is a run of AD structures (length, type,
 * data). The iBeacon is the manufacturer data (type 0xFF) of company 0x004C, written little-endian,
 * that starts with 0x02 0x15; then come the UUID (16 bytes), major and minor (2 bytes each,
 * big-endian) and the measured power (one signed byte).
 */
public class ScanRecordParser {
    public BeaconData parse(byte[] record) {
        for (int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
            int length = record[i] & 0xff;
            int d = i + 2;
            if ((record[i + 1] & 0xff) == 0xff && length >= 26 && i + length < record.length
                    && record[d] == 0x4c && record[d + 1] == 0x00 && record[d + 2] == 0x02 && record[d + 3] == 0x15) {
                ByteBuffer uuid = ByteBuffer.wrap(record, d + 4, 16);
                return new BeaconData(new UUID(uuid.getLong(), uuid.getLong()).toString(),
                        String.valueOf(((record[d + 20] & 0xff) << 8) | (record[d + 21] & 0xff)),
                        String.valueOf(((record[d + 22] & 0xff) << 8) | (record[d + 23] & 0xff)),
                        record[d + 24]);
            }
        }
        return new BeaconData(null, null, null, 0);
    }
}
