package com.lornenix.nemoview.RFDuino;

import android.bluetooth.BluetoothDevice;

/**
 * Texts describing a device found by a LE scan.
 */
public class BluetoothHelper {

    /**
     * The log line of a scan result: name, address, RSSI and the scan record in hex.
     */
    public static String getDeviceInfoText(BluetoothDevice device, int rssi, byte[] scanRecord) {
        StringBuilder hex = new StringBuilder();
        // A null scan record leaves the hex part empty rather than failing.
        if (scanRecord != null) {
            for (byte b : scanRecord) {
                // %02X turns each byte into two uppercase hex digits, so a negative byte such as
                // -1 prints as FF.
                hex.append(String.format("%02X", b));
            }
        }
        return "Name: " + device.getName()
                + "  MAC: " + device.getAddress()
                + "  RSSI: " + rssi
                + "  Scan record: " + hex;
    }

    /**
     * The text that prefixes the title once the device is chosen: its name and RSSI.
     */
    public static String getDeviceNameText(BluetoothDevice device, int rssi, byte[] scanRecord) {
        return device.getName() + " (" + rssi + " dBm)";
    }
}
