// Stands in for the Zebra Link-OS SDK class com.zebra.sdk.printer.discovery.BluetoothDiscoverer (the SDK can't be had
// here). Discovery reports each device paired with Android's BluetoothAdapter as a printer, then finishes.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {
    public static void findPrinters(Context context, DiscoveryHandler handler) throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new ConnectionException("No bluetooth radio found");
        if (!adapter.isEnabled()) throw new ConnectionException("The bluetooth radio is not enabled");
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                handler.foundPrinter(new DiscoveredBluetoothPrinter(device.getAddress(), device.getName()));
            }
        } catch (SecurityException e) {
            handler.discoveryError(e.getMessage());
            return;
        }
        handler.discoveryFinished();
    }
}
