package com.zebra.sdk.printer.discovery;

/**
 * A Bluetooth printer whose properties map also records its MAC address and friendly name.
 */
public class DiscoveredBluetoothPrinter extends DiscoveredPrinter {

    public final String friendlyName;

    /**
     * Constructor for creating a DiscoveredBluetoothPrinter Object.
     * @param address The address of the Printer that is about to be created.
     * @param friendlyName The friendly name of the Printer that is about to be created.
     */
    public DiscoveredBluetoothPrinter(String address, String friendlyName) {
        super(address);
        this.friendlyName = friendlyName;
        this.properties.put("MAC_ADDRESS", address);
        this.properties.put("FRIENDLY_NAME", friendlyName);
    }
}
