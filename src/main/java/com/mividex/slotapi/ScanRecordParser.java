/*
 * Parses a BLE advertisement into its flags, local name and manufacturer-specific data, then
 * answers queries from fixed bytes of the manufacturer data. The constructor parses once, and each
 * query first checks isValid, which needs a record, a flags structure and non-empty manufacturer
 * data. The last manufacturer byte supplies the transport bit, the protocol nibble and the top
 * address bits. Byte 4 holds the auto-connect and name bits, and bytes 5 and 6 hold the connect
 * key.
 */
package com.mividex.slotapi;

import com.mividex.driver.util.ByteUtils;
import com.mividex.support.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class ScanRecordParser {

    private byte[] scanRecord = null;
    private byte[] flags = null;
    private byte[] localName = null;
    private byte[] manufacturerData = null;
    private byte[] connectKey = null;

    public enum TransportType {
        Unknown, BLE, Classic
    }

    public enum ProtocolType {
        Unknown, SPP, Justwork, Transmission
    }

    public ScanRecordParser(byte[] scanRecord) {
        this.scanRecord = scanRecord;
        parseScanRecord();
    }

    /**
     * For a random address, keeps the low six bits of the first byte, takes the top two bits from
     * the last manufacturer byte and inverts the second byte. Example: C5:12:34:56:78:9A with last
     * byte 0x40 gives 0x05 | 0x40 = 45 and ~0x12 = ED, so 45:ED:34:56:78:9A. The address must be
     * colon-separated two-digit hex because fixed substring offsets are used. An invalid record
     * returns null.
     */
    public String convertAddress(String address) {
        if (isValid()) {
            // Only addresses with both top bits of the first byte set are rewritten; all others
            // come back unchanged.
            if ((Integer.parseInt(address.substring(0, 2), 16) & 0xC0) != 0xC0) {
                Logger.info("EsScanRecord", "address is not random address, do not need to convertAddrss");
                return address;
            }

            int value = (Integer.parseInt(address.substring(0, 2), 16) & 0x3F)
                    | (manufacturerData[manufacturerData.length - 1] & 0xC0);

            String newAddress = String.format("%02X", value) + address.substring(2);

            value = ~Integer.parseInt(newAddress.substring(3, 5), 16) & 0xFF;

            newAddress = newAddress.substring(0, 3) + String.format("%02X", value) + newAddress.substring(5);

            return newAddress;
        }

        return null;
    }

    public boolean isValid() {
        if (scanRecord == null || flags == null || manufacturerData == null || manufacturerData.length == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Walks the length-type-data structures. Each length byte counts the type byte plus the data,
     * so the data is length - 1 bytes starting at i + 2, and the next structure starts at i +
     * length + 1. Example: 02 01 06 yields flags {06} and advances i by 3. A later structure of
     * the same type replaces an earlier one.
     */
    protected void parseScanRecord() {
        if (scanRecord != null) {
            int i = 0;
            while (i < scanRecord.length) {
                int length = scanRecord[i] & 0xFF;
                // A zero length ends the payload. A length running past the array stops parsing,
                // so arraycopy never reads out of bounds.
                if (length == 0) {
                    break;
                } else if (i + length + 1 > scanRecord.length) {
                    break;
                }

                byte type = scanRecord[i + 1];

                if (type == (byte) 0xFF) {
                    manufacturerData = new byte[length - 1];
                    Arrays.fill(manufacturerData, (byte) 0);
                    System.arraycopy(scanRecord, i + 2, manufacturerData, 0, manufacturerData.length);
                    Logger.info("manufacturerData.length: " + manufacturerData.length + ", data: "
                            + ByteUtils.toHex(manufacturerData));
                    // canAutoConnect needs flags already parsed, so the key is captured only if
                    // the flags structure comes before the manufacturer data and the data has at
                    // least 7 bytes.
                    if (canAutoConnect() && manufacturerData.length >= 7) {
                        Logger.info("can auto connect");
                        connectKey = new byte[2];
                        System.arraycopy(manufacturerData, 5, connectKey, 0, 2);

                    }
                } else if (type == (byte) 0x1) {
                    flags = new byte[length - 1];
                    Arrays.fill(flags, (byte) 0);
                    System.arraycopy(scanRecord, i + 2, flags, 0, flags.length);
                } else if (type == (byte) 0x9) {
                    localName = new byte[length - 1];
                    Arrays.fill(localName, (byte) 0);
                    System.arraycopy(scanRecord, i + 2, localName, 0, localName.length);
                }

                i += length + 1;
            }
        }
    }

    public boolean isConnectable() {
        if (isValid() == false) {
            return false;
        }

        if (manufacturerData.length <= 3) {
            return false;
        }

        // Bit 5 of manufacturer byte 3 clear means connectable; records of four bytes or fewer
        // count as not connectable.
        return (manufacturerData[3] & (1 << 5)) == 0;
    }

    public boolean isVendorDevice() {
        if (isValid()) {
            // Vendor records begin with the bytes C1 00.
            if (manufacturerData.length > 1
                    && manufacturerData[0] == (byte) 0xC1 && manufacturerData[1] == (byte) 0x00) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Returns null only for an invalid record; a valid record with neither usable name gives an
     * empty string.
     */
    public String getAdvertisementName() {
        Logger.info("getAdvertisementName()");

        String sn = "";

        if (isValid()) {
            int base = 5;

            Logger.info("manufacturerData.length: " + manufacturerData.length);

            // The manufacturer name is used only for vendor records with bit 1 of byte 4 set; if
            // bit 0 is also set, the key bytes 5 and 6 are skipped. Example: 19 bytes with byte 4
            // = 0x03 gives base 7 and a 12-byte name.
            if (isVendorDevice() && manufacturerData.length > base
                    && (manufacturerData[4] & (0x01 << 1)) != 0) {

                if ((manufacturerData[4] & 0x01) != 0) {
                    base += 2;
                }

                byte[] data = new byte[Math.max(0, manufacturerData.length - base)];
                Arrays.fill(data, (byte) 0);
                System.arraycopy(manufacturerData, base, data, 0, data.length);

                try {
                    sn = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    sn = new String(data);
                }

                Logger.info("use manufacturerData name, sn:" + sn);

                // A name failing the serial check falls through to the record's local name.
                if (SerialNumber.isValidSerial(sn)) {
                    return sn;
                }
            }

            Logger.info("use scan record name");

            sn = "";
            try {
                sn = new String(localName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                sn = new String(localName);
            } catch (NullPointerException e) {
                // no local name in the scan record, keep the empty name
            }
            return sn;
        }

        return null;
    }

    public TransportType getTransportType() {
        if (isValid() == false) {
            return TransportType.Unknown;
        }

        // Bit 4 of the last manufacturer byte clear means BLE; set means Classic.
        if ((manufacturerData[manufacturerData.length - 1] & 0x10) == 0) {
            return TransportType.BLE;
        }

        return TransportType.Classic;
    }

    public ProtocolType getProtocolType() {
        if (isValid() == false) {
            return ProtocolType.Unknown;
        }

        // The low four bits of the last manufacturer byte select the protocol; values 3 to 15 give
        // Unknown.
        switch (manufacturerData[manufacturerData.length - 1] & 0x0F) {
            case 0:
                return ProtocolType.Justwork;

            case 1:
                return ProtocolType.SPP;

            case 2:
                return ProtocolType.Transmission;

            default:
                return ProtocolType.Unknown;
        }
    }

    public boolean canAutoConnect() {
        // Requires a valid vendor record of at least five bytes, then reads bit 0 of byte 4.
        if (!isValid() || !isVendorDevice() || manufacturerData.length < 5) {
            return false;
        }

        if ((manufacturerData[4] & 0x01) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Still returns null when auto-connect is allowed but parsing captured no key.
     */
    public byte[] getConnectKey() {
        if (canAutoConnect()) {
            return connectKey;
        } else {
            return null;
        }
    }
}
